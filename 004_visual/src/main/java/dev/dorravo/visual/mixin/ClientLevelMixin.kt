/*
 * Keeps several client visual indices in step with block changes in the client level. Before a
 * block is set or marked dirty, HangingLanternIndex receives the incoming state so it can hide a
 * hanging lantern early. After the change, HangingLanternIndex, BannerCloth and GrassMesh rescan
 * the changed position, and HeatAndFogVolumes is told that a block changed. Both setBlock and
 * setBlocksDirty are hooked, so a change that reaches both methods runs the pre-hide and rescan
 * steps once in each.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.BannerCloth
import dev.dorravo.visual.GrassMesh
import dev.dorravo.visual.HangingLanternIndex
import dev.dorravo.visual.atmosphere.HeatAndFogVolumes
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Hides incoming hanging lanterns before a client block change and rescans
 * the visual indices (lanterns, banners, grass, heat/fog volumes) after it.
 */
@Mixin(ClientLevel::class)
abstract class ClientLevelMixin {
    /**
     * At HEAD the new state has not been written yet, so the lantern index sees the incoming state
     * while the old block is still in place.
     */
    @Inject(
        method = ["setBlock"],
        at = [At("HEAD")],
    )
    private fun dorravoPreHideHanging(
        pos: BlockPos,
        blockState: BlockState,
        updateFlags: Int,
        updateLimit: Int,
        cir: CallbackInfoReturnable<Boolean>,
    ) {
        HangingLanternIndex.preHideIncomingClient(this, pos, blockState)
    }

    /**
     * require = 0 lets the mixin apply even when setBlocksDirty is not matched; the setBlock hooks
     * still cover block changes then.
     */
    @Inject(
        method = ["setBlocksDirty"],
        at = [At("HEAD")],
        require = 0,
    )
    private fun dorravoPreHideDirty(
        pos: BlockPos,
        oldState: BlockState,
        newState: BlockState,
        ci: CallbackInfo,
    ) {
        HangingLanternIndex.preHideIncomingClient(this, pos, newState)
    }

    @Inject(
        method = ["setBlocksDirty"],
        at = [At("TAIL")],
        require = 0,
    )
    /**
     * Runs the same rescan sequence as the setBlock tail hook; the indices receive only the level
     * and position, not oldState or newState.
     */
    private fun dorravoRescanDirty(
        pos: BlockPos,
        oldState: BlockState,
        newState: BlockState,
        ci: CallbackInfo,
    ) {
        HangingLanternIndex.onBlockChangedClient(this, pos)
        BannerCloth.onBlockChangedClient(this, pos)
        GrassMesh.onBlockChangedClient(this, pos)
        HeatAndFogVolumes.onBlockChanged()
    }

    @Inject(
        method = ["setBlock"],
        at = [At("TAIL")],
    )
    private fun dorravoRescanHangingLanterns(
        pos: BlockPos,
        blockState: BlockState,
        updateFlags: Int,
        updateLimit: Int,
        cir: CallbackInfoReturnable<Boolean>,
    ) {
        HangingLanternIndex.onBlockChangedClient(this, pos)
        BannerCloth.onBlockChangedClient(this, pos)
        GrassMesh.onBlockChangedClient(this, pos)
        HeatAndFogVolumes.onBlockChanged()
    }
}
