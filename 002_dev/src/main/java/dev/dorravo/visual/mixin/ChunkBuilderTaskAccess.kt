package dev.dorravo.visual.mixin

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

/**
 * Reads the section of a Sodium build task; `render` is declared on [ChunkBuilderTask], where a
 * subclass mixin's @Shadow cannot reach it.
 */
@Mixin(value = [ChunkBuilderTask::class], remap = false)
interface ChunkBuilderTaskAccess {
    @Accessor("render", remap = false)
    fun `dorravo$render`(): RenderSection
}
