/*
 * Keeps HangingLanternIndex and BannerCloth in step with client-side block changes. Before
 * setBlock or setBlocksDirty runs, the incoming state goes to preHideIncomingClient, while the
 * level still holds the old state. After setBlock, both indexes are told the position changed, so
 * their rescan sees the new state.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.BannerCloth
import dev.dorravo.visual.HangingLanternIndex
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(ClientLevel::class)
abstract class ClientLevelMixin {

    @Inject(method = ["setBlock"], at = [At("HEAD")])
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
     * setBlocksDirty supplies both the old and the new state; only the new one is forwarded,
     * matching what the setBlock hook passes. require = 0 makes this hook optional.
     */
    @Inject(method = ["setBlocksDirty"], at = [At("HEAD")], require = 0)
    private fun dorravoPreHideDirty(
        pos: BlockPos,
        oldState: BlockState,
        newState: BlockState,
        ci: CallbackInfo,
    ) {
        HangingLanternIndex.preHideIncomingClient(this, pos, newState)
    }

    /**
     * TAIL targets the last return of setBlock, so calls that leave through an earlier return do
     * not reach this rescan.
     */
    @Inject(method = ["setBlock"], at = [At("TAIL")])
    private fun dorravoRescanHangingLanterns(
        pos: BlockPos,
        blockState: BlockState,
        updateFlags: Int,
        updateLimit: Int,
        cir: CallbackInfoReturnable<Boolean>,
    ) {
        HangingLanternIndex.onBlockChangedClient(this, pos)
        BannerCloth.onBlockChangedClient(this, pos)
    }
}
