package dev.dorravo.visual.mixin

import dev.dorravo.visual.ArrowSway
import dev.dorravo.visual.HangingLanternIndex
import dev.dorravo.visual.config.VisualConfig

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.projectile.Projectile

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Clears the `inGround` latch of sway projectiles stuck at a hanging lantern
 * position, at the end of each tick, so they keep moving with the swaying block.
 *
 * Only runs when both hanging sway and arrow sway are enabled.
 */
@Mixin(Projectile::class)
abstract class ProjectileSwayMixin {

    /**
     * At TAIL, so vanilla has already updated inGround this tick before the latch is cleared.
     */
    @Inject(method = ["tick"], at = [At("TAIL")])
    private fun `dorravo$unstickHanging`(ci: CallbackInfo) {
        if (!(VisualConfig.hangingSway() && VisualConfig.arrowSway())) return
        val self = this as Entity
        if (!ArrowSway.isSwayProjectile(self)) return
        val host = self.blockPosition()
        // Only act where the mesh is skipped or a hanging assembly exists.
        if (!((HangingLanternIndex.shouldSkipMesh(host)) || HangingLanternIndex.assemblyAt(self.blockPosition()) != null)) return
        // Any sway projectile can reach this point, but only arrows get the latch cleared.
        if (ArrowSway.isArrow(self) && ArrowSway.isInGround(self)) {
            ArrowSway.setInGround(self, false)
            // A nearly stopped arrow gets a small downward nudge.
            val v = self.deltaMovement
            // A squared length below 1.0e-6 means a speed under 0.001 blocks per tick. Such an
            // arrow gets -0.05 added to its y motion.
            if (v.lengthSqr() < 1.0e-6) self.deltaMovement = v.add(0.0, -0.05, 0.0)
        }
    }
}
