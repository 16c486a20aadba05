package dev.dorravo.visual.mixin

import com.llamalad7.mixinextras.injector.ModifyReturnValue

import dev.dorravo.visual.SwayLights
import dev.dorravo.visual.SwayPhotonVoxels

import net.caffeinemc.mods.sodium.client.model.light.data.LightDataAccess

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At

/**
 * Replaces the block-light nibble of Sodium's computed light data with the live sway light,
 * clamped to 0..15, while the light propagation volume is inactive.
 */
@Mixin(value = [LightDataAccess::class], remap = false)
abstract class SodiumLightDataAccessMixin {
    @ModifyReturnValue(method = ["compute"], at = [At("RETURN")], remap = false)
    private fun swayBlockLight(packed: Int, x: Int, y: Int, z: Int): Int {
        try {
        if (!SwayLights.live || SwayPhotonVoxels.lpvActive()) return packed
        val bl = LightDataAccess.unpackBL(packed)
        // Clamped so the value fits the 4-bit block-light field.
        val s = SwayLights.brightness(x, y, z, bl).coerceIn(0, 15)
        // Unchanged light keeps packed as is; otherwise the low four bits are cleared and the new
        // level put in, e.g. level 7 raised to 12 leaves all other bits intact.
        return if (s == bl) packed else (packed and 0xF.inv()) or LightDataAccess.packBL(s)
        } catch (e: Exception) {
            // Never let a visual overlay break the mesher; keep the original light.
            return packed
        }
    }
}
