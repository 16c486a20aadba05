/*
 * Attaches the grass shader setup to Sodium's GL draw context. Each time a context is set,
 * GrassMesh binds against the pipeline and uploads the wind clock. Each time region data is
 * updated, the wind uniform is uploaded with the camera transform and that region's origin.
 */
package dev.dorravo.visual.mixin

import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.systems.RenderPass
import dev.dorravo.visual.GrassMesh
import net.caffeinemc.mods.sodium.client.gpu.device.context.GLDrawContext
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * After Sodium sets its draw context: binds the grass program and uploads the wind clock.
 */
@Mixin(value = [GLDrawContext::class], remap = false)
abstract class SodiumGLDrawContextMixin {

    /**
     * At RETURN, Sodium's own context setup is complete before GrassMesh binds the pipeline.
     */
    @Inject(
        method = ["setContext"],
        at = [At("RETURN")],
        remap = false,
    )
    private fun dorravoBindGrassProgram(
        pass: RenderPass,
        pipeline: RenderPipeline,
        ci: CallbackInfo,
    ) {
        GrassMesh.bindPipeline(pipeline)
        GrassMesh.uploadWindClock()
    }

    /**
     * Uploads the wind uniform for the region origin; optional target (require = 0).
     */
    @Inject(
        method = ["updateData"],
        at = [At("RETURN")],
        remap = false,
        require = 0,
    )
    private fun dorravoUploadGrassWind(
        region: RenderRegion,
        camera: CameraTransform,
        ci: CallbackInfo,
    ) {
        // The upload repeats on each region update, with that region's origin.
        GrassMesh.uploadWindUniform(
            camera,
            region.originX,
            region.originY,
            region.originZ,
        )
    }
}
