/*
 * Runs the atmosphere post pass and then the shockwave post pass once level rendering returns,
 * passing each the renderer and the frame delta.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.atmosphere.AtmospherePost
import dev.dorravo.visual.atmosphere.ShockwavePost
import net.minecraft.client.DeltaTracker
import net.minecraft.client.renderer.GameRenderer
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Atmosphere and shockwave post passes, run when [GameRenderer.renderLevel] returns.
 */
@Mixin(GameRenderer::class)
abstract class GameRendererAtmosphereMixin {
    @Inject(method = ["renderLevel"], at = [At("RETURN")])
    private fun dorravoAtmosphere(delta: DeltaTracker, ci: CallbackInfo) {
        // The order is fixed: the atmosphere pass runs first, then the shockwave pass.
        AtmospherePost.afterLevel(this, delta)
        ShockwavePost.afterLevel(this, delta)
    }
}
