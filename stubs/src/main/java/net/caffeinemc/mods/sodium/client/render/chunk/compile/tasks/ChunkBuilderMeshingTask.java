// Stand-in for Sodium's ChunkBuilderMeshingTask (no registry serves Sodium): only the members this program calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

/** Sodium's task that meshes one chunk section; the program only hooks it by mixin. */
public class ChunkBuilderMeshingTask extends ChunkBuilderTask {
    public ChunkBuilderMeshingTask(RenderSection render) {
        super(render);
    }
}
