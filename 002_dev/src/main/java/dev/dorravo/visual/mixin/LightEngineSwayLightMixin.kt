package dev.dorravo.visual.mixin

import dev.dorravo.visual.SwayLights
import dev.dorravo.visual.SwayPhotonVoxels

import net.minecraft.core.BlockPos
import net.minecraft.world.level.lighting.LightEngine

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Adjusts the light value the light engine reads at a position through
 * [SwayLights.brightness].
 *
 * Gated on [SwayLights.live], and skipped while [SwayPhotonVoxels.lpvActive]
 * reports that the photon voxel grid has taken over.
 */
@Mixin(LightEngine::class)
abstract class LightEngineSwayLightMixin {

    /**
     * With require = 0 a missing getLightValue target does not fail loading. The adjustment is
     * just never applied.
     */
    @Inject(method = ["getLightValue"], at = [At("RETURN")], cancellable = true, require = 0)
    private fun `dorravo$swayLightValue`(pos: BlockPos, cir: CallbackInfoReturnable<Int>) {
        if (!SwayLights.live) return
        // Checked after live, so the voxel grid is only queried while sway lights are on.
        if (SwayPhotonVoxels.lpvActive()) return
        val next = SwayLights.brightness(pos.x, pos.y, pos.z, cir.returnValue)
        // The return value is written only when brightness changes it.
        if (next != cir.returnValue) cir.returnValue = next
    }
}
