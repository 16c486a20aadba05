/*
 * Feeds GrassMesh state taken from Sodium's GLDrawContext: the GL program current when setContext
 * returns, and the camera transform each time updateData returns. Both hooks run after the
 * original method body, so GrassMesh sees the context after Sodium has finished its own setup.
 */
package dev.dorravo.visual.mixin

import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.systems.RenderPass

import dev.dorravo.visual.GrassMesh

import net.caffeinemc.mods.sodium.client.gpu.device.context.GLDrawContext
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform

import org.lwjgl.opengl.GL20C
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Hands the currently bound chunk program to the grass mesh after every context switch, and
 * uploads the wind uniform after each region's data update.
 */
@Mixin(value = GLDrawContext::class, remap = false)
abstract class SodiumGLDrawContextMixin {
    @Inject(method = ["setContext"], at = [At("RETURN")], remap = false)
    private fun bindGrassProgram(pass: RenderPass, pipeline: RenderPipeline, ci: CallbackInfo) {
        // Reading GL_CURRENT_PROGRAM at RETURN captures whatever program is bound once setContext
        // completes, including any binding setContext made itself.
        GrassMesh.bindChunkProgram(GL20C.glGetInteger(GL20C.GL_CURRENT_PROGRAM))
    }

    @Inject(method = ["updateData"], at = [At("RETURN")], remap = false)
    private fun uploadGrassWind(region: RenderRegion, camera: CameraTransform, ci: CallbackInfo) {
        // Runs once per updateData call and uses only that call's camera; the region argument is
        // ignored.
        GrassMesh.uploadWindUniform(camera)
    }
}
