package dev.dorravo.visual.mixin

import dev.dorravo.visual.MeshCompileFrame

import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Opens the mesh-compile frame for the section at the start of each Sodium mesh build and closes
 * it at the end, so a position recorded in SodiumLevelSliceMixin never carries over between builds.
 */
@Mixin(value = [ChunkBuilderMeshingTask::class], remap = false)
abstract class SodiumMeshingTaskMixin {
    /**
     * beginSection clears first, so a build never starts with a position left by an earlier build.
     */
    @Inject(method = ["execute"], at = [At("HEAD")], remap = false)
    private fun beginMesh(cir: CallbackInfoReturnable<*>) =
        (this as ChunkBuilderTaskAccess).`dorravo$render`().let { MeshCompileFrame.beginSection(it.originX, it.originY, it.originZ) }

    /**
     * RETURN covers only normal returns; if execute throws, the HEAD clear of the next build
     * resets the frame.
     */
    @Inject(method = ["execute"], at = [At("RETURN")], remap = false)
    private fun endMesh(cir: CallbackInfoReturnable<*>) = MeshCompileFrame.endSection()
}
