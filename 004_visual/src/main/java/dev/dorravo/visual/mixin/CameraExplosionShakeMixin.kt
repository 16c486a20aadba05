/*
 * Adds an explosion shake to the camera after the game has placed it for the frame. While
 * ExplosionShake reports an active shake, its yaw and pitch offsets are added to the camera's
 * current angles and its dx, dy and dz offsets to the camera position, all through the shadowed
 * Camera getters and setters.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.ExplosionShake
import net.minecraft.client.Camera
import net.minecraft.client.DeltaTracker
import net.minecraft.world.phys.Vec3
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Shadow
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Explosion camera shake — rotation + position, applied at the end of [Camera.update].
 */
@Mixin(Camera::class)
abstract class CameraExplosionShakeMixin {
    @Shadow protected abstract fun setRotation(yRot: Float, xRot: Float)
    @Shadow protected abstract fun setPosition(x: Double, y: Double, z: Double)

    @Shadow abstract fun xRot(): Float
    @Shadow abstract fun yRot(): Float
    @Shadow abstract fun position(): Vec3

    /**
     * Runs at TAIL so the offsets are added to the pose that update has just set; if they were
     * applied earlier, later positioning inside update would overwrite them.
     */
    @Inject(method = ["update"], at = [At("TAIL")])
    private fun dorravoBlastShake(delta: DeltaTracker, ci: CallbackInfo) {
        if (!ExplosionShake.active()) return
        setRotation(yRot() + ExplosionShake.yaw(), xRot() + ExplosionShake.pitch())
        // The position is read after setRotation, and the offsets are added to that vector.
        val pos = position()
        setPosition(
            pos.x + ExplosionShake.dx(),
            pos.y + ExplosionShake.dy(),
            pos.z + ExplosionShake.dz(),
        )
    }
}
