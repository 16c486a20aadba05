/*
 * Rewrites the block-light value Level.getBrightness returns, letting SwayLights.brightness adjust
 * it per position while SwayLights.live is set. Sky light is never changed. This hook acts only
 * while SwayPhotonVoxels.lpvActive() is false, the opposite of the emission hook in
 * BlockStateBaseLightMixin.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.SwayLights
import dev.dorravo.visual.SwayPhotonVoxels
import net.minecraft.core.BlockPos
import net.minecraft.world.level.LightLayer
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(targets = ["net.minecraft.world.level.Level"])
abstract class LevelBlockLightMixin {
    @Inject(method = ["getBrightness"], at = [At("RETURN")], cancellable = true, require = 0)
    private fun dorravoSwayBlockLight(
        layer: LightLayer,
        pos: BlockPos,
        cir: CallbackInfoReturnable<Int>,
    ) {
        if (layer != LightLayer.BLOCK) {
            return
        }
        // When sway lights are not live, or the SwayPhotonVoxels path is active, the vanilla
        // brightness is kept.
        if (!SwayLights.live || SwayPhotonVoxels.lpvActive()) {
            return
        }
        val next = SwayLights.brightness(pos.x, pos.y, pos.z, cir.returnValue)
        // The value is written back only when brightness returns something different; an equal
        // result leaves the callback untouched.
        if (next != cir.returnValue) {
            cir.returnValue = next
        }
    }
}
