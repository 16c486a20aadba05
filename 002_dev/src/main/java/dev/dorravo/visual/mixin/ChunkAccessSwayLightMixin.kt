/*
 * While SwayLights.spoofingLive is set, lets SwayLights swap the block state a chunk returns for a
 * position. The hook runs at RETURN, after the vanilla lookup has produced its value.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.SwayLights
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.ChunkAccess
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(ChunkAccess::class)
abstract class ChunkAccessSwayLightMixin {
    @Inject(method = ["getBlockState"], at = [At("RETURN")], cancellable = true, require = 0)
    private fun dorravoSwayLightBlock(pos: BlockPos, cir: CallbackInfoReturnable<BlockState>) {
        if (!SwayLights.spoofingLive) {
            return
        }
        // A null from spoofState means no swap, and the vanilla state stands. require = 0 lets the
        // game run without this hook if it fails to apply.
        val next = SwayLights.spoofState(pos, cir.returnValue) ?: return
        cir.returnValue = next
    }
}
