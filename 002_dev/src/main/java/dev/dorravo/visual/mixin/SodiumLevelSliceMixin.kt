package dev.dorravo.visual.mixin

import com.llamalad7.mixinextras.injector.ModifyReturnValue

import dev.dorravo.visual.HangingLanternIndex
import dev.dorravo.visual.MeshCompileFrame
import dev.dorravo.visual.SwayLights
import dev.dorravo.visual.SwayPhotonVoxels

import net.minecraft.core.BlockPos
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Intercepts mesh-compile block state reads: records the position being read and swaps in AIR
 * for states MeshCompileFrame hides from the slice. ModifyReturnValue lets other mods layer
 * their own modifications alongside.
 */
@Mixin(targets = ["net.caffeinemc.mods.sodium.client.world.LevelSlice"], remap = false)
abstract class SodiumLevelSliceMixin {
    @ModifyReturnValue(method = ["getBlockState(III)Lnet/minecraft/world/level/block/state/BlockState;"], at = [At("RETURN")], remap = false)
    private fun airHanging(original: BlockState, x: Int, y: Int, z: Int): BlockState {
        // While skipEmpty is set, reads pass through untouched and no position is recorded.
        if (HangingLanternIndex.skipEmpty) return original
        // The position is recorded before the hide check, so it is stored whether or not this
        // state is hidden.
        MeshCompileFrame.set(x, y, z)
        if (MeshCompileFrame.hideFromSlice(original, x, y, z)) {
            // Hidden states reach the mesher as plain AIR.
            return Blocks.AIR.defaultBlockState()
        }
        return original
    }

    /**
     * Only records the position at HEAD; the state this overload returns is not changed here.
     */
    @Inject(method = ["getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"], at = [At("HEAD")], remap = false)
    private fun captureMeshBlockPos(pos: BlockPos, cir: CallbackInfoReturnable<BlockState>) {
        if (HangingLanternIndex.skipEmpty) return
        MeshCompileFrame.set(pos.x, pos.y, pos.z)
    }

    /**
     * Applies the live sway light to block-light reads while the light propagation volume is
     * inactive. Any failure falls back to the original brightness.
     */
    @ModifyReturnValue(method = ["getBrightness"], at = [At("RETURN")], remap = false)
    private fun swayBrightness(original: Int, type: LightLayer, pos: BlockPos): Int {
        // Only block light is altered; sky light, inactive sway lights or an active propagation
        // volume return the original unchanged.
        if (type != LightLayer.BLOCK || !SwayLights.live || SwayPhotonVoxels.lpvActive()) return original
        // Any exception from the sway lookup yields the original brightness, so light reads never
        // fail here.
        val s = try {
            SwayLights.brightness(pos.x, pos.y, pos.z, original)
        } catch (e: Exception) {
            original
        }
        return s
    }
}
