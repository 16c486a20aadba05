/*
 * Runs AtmospherePost.afterLevel, passing the renderer and the frame's DeltaTracker, at every
 * return of renderLevel, so the atmosphere pass follows each level draw.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.atmosphere.AtmospherePost
import net.minecraft.client.DeltaTracker
import net.minecraft.client.renderer.GameRenderer
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(GameRenderer::class)
abstract class GameRendererAtmosphereMixin {
    @Inject(method = ["renderLevel"], at = [At("RETURN")])
    private fun dorravoAtmosphere(delta: DeltaTracker, ci: CallbackInfo) {
        AtmospherePost.afterLevel(this, delta)
    }
}
