/*
 * Makes hanging lantern states report a light emission of 0 while SwayLights.spoofingLive is set
 * and SwayPhotonVoxels.lpvActive() is true. In every other case, the vanilla emission is returned.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.HangingBlocks
import dev.dorravo.visual.SwayLights
import dev.dorravo.visual.SwayPhotonVoxels
import net.minecraft.world.level.block.state.BlockBehaviour
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(BlockBehaviour.BlockStateBase::class)
abstract class BlockStateBaseLightMixin {
    @Inject(method = ["getLightEmission"], at = [At("HEAD")], cancellable = true)
    private fun dorravoDimHangingLantern(cir: CallbackInfoReturnable<Int>) {
        // readingRawEmission lets SwayLights read the true emission without this hook zeroing it.
        // Spoofing being off also leaves the vanilla value.
        if (SwayLights.readingRawEmission() || !SwayLights.spoofingLive) {
            return
        }
        if (!SwayPhotonVoxels.lpvActive()) {
            return
        }
        if (HangingBlocks.isHangingLanternState(this)) {
            cir.returnValue = 0
        }
    }
}
