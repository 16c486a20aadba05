/*
 * Hooks the end of two Sodium draw-context calls. After setContext it binds the grass program for
 * the given pipeline and uploads the wind clock. After updateData it uploads the grass wind
 * uniform using the camera and the render region's origin coordinates.
 */
package dev.dorravo.visual.mixin

import com.mojang.renderpearl.api.commands.RenderPass
import com.mojang.renderpearl.api.pipeline.RenderPipeline

import dev.dorravo.visual.GrassMesh

import net.caffeinemc.mods.sodium.client.gpu.device.context.GLDrawContext
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Binds the grass program when Sodium sets its draw context and uploads grass wind per render region.
 */
@Mixin(value = [GLDrawContext::class], remap = false)
abstract class SodiumGLDrawContextMixin {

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
	 * require = 0 lets loading continue if updateData is not found, in which case no per-region
	 * wind upload happens.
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
		GrassMesh.uploadWindUniform(
			camera,
			region.getOriginX(),
			region.getOriginY(),
			region.getOriginZ(),
		)
	}
}
