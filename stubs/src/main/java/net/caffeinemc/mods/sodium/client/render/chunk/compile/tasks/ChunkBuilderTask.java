// Stand-in for Sodium's ChunkBuilderTask (no registry serves Sodium): only the members this program calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

/** Sodium's base of the tasks that build one chunk section; the program reads its section by accessor. */
public abstract class ChunkBuilderTask {
    /** The section this task builds. */
    protected final RenderSection render;

    protected ChunkBuilderTask(RenderSection render) {
        this.render = render;
    }
}
