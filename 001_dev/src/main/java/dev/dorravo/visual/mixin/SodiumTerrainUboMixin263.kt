/*
 * Binds the terrain wind UBO to the RenderPass at the end of every setContext call, whatever
 * pipeline is passed. The grass mixin hooks the same method and point.
 */
package dev.dorravo.visual.mixin

import com.mojang.renderpearl.api.commands.RenderPass
import com.mojang.renderpearl.api.pipeline.RenderPipeline

import dev.dorravo.visual.TerrainWindUbo

import net.caffeinemc.mods.sodium.client.gpu.device.context.GLDrawContext

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * After Sodium sets its draw context, binds the terrain wind UBO to the pass.
 */
@Mixin(value = [GLDrawContext::class], remap = false)
abstract class SodiumTerrainUboMixin263 {
	@Inject(
		method = ["setContext"],
		at = [At("RETURN")],
		remap = false,
	)
	private fun dorravoTerrainWind(
		pass: RenderPass,
		pipeline: RenderPipeline,
		ci: CallbackInfo,
	) {
		TerrainWindUbo.bind(pass)
	}
}
