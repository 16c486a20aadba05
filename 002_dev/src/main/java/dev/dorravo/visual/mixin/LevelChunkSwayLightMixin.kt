package dev.dorravo.visual.mixin

import dev.dorravo.visual.SwayLights

import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunk

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Lets sway light sources show up to the world light engine by spoofing the
 * [BlockState] a chunk reports.
 *
 * Only runs while [SwayLights.spoofingLive] is set. [SwayLights.spoofState]
 * returns `null` for positions that need no spoofing, and the vanilla state is
 * then handed back untouched.
 */
@Mixin(LevelChunk::class)
abstract class LevelChunkSwayLightMixin {

    /**
     * With require = 0 the mod still loads if no getBlockState is found to inject into. The hook
     * then never runs.
     */
    @Inject(method = ["getBlockState"], at = [At("RETURN")], cancellable = true, require = 0)
    private fun `dorravo$swayLightBlock`(pos: BlockPos, cir: CallbackInfoReturnable<BlockState>) {
        if (!SwayLights.spoofingLive) return
        // A null from spoofState means this position keeps the vanilla state, so the return value
        // stays as vanilla set it.
        val out = SwayLights.spoofState(pos, cir.returnValue) ?: return
        cir.returnValue = out
    }
}
