/*
 * Brackets each renderLevel call. The terrain wind UBO is prepared on entry, before the level
 * draws. On return the atmosphere post runs and then the shockwave post, both receiving the
 * client's current DeltaTracker.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.TerrainWindUbo
import dev.dorravo.visual.atmosphere.AtmospherePost
import dev.dorravo.visual.atmosphere.ShockwavePost

import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.GameRenderer

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Prepares terrain wind before the level renders; runs the atmosphere and shockwave post chains after it.
 */
@Mixin(GameRenderer::class)
abstract class GameRendererAtmosphereMixin263 {

	@Inject(method = ["renderLevel"], at = [At("HEAD")])
	private fun dorravoTerrainWind(ci: CallbackInfo) {
		TerrainWindUbo.prepare()
	}

	@Inject(method = ["renderLevel"], at = [At("RETURN")])
	private fun dorravoAtmosphere(ci: CallbackInfo) {
		val delta: DeltaTracker = Minecraft.getInstance().deltaTracker
		AtmospherePost.afterLevel(this, delta)
		ShockwavePost.afterLevel(this, delta)
	}
}
