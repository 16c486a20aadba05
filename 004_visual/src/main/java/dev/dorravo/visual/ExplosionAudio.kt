package dev.dorravo.visual

import net.minecraft.client.Minecraft
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.sounds.SoundSource
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

/**
 * Schedules the two-part blast sound at one trigger point: a positional crack delayed by
 * [ExplosionMath.delayTicks], and an unattenuated rumble that follows it after [ExplosionMath.rumbleLagSec].
 * A blocked line of sight (one raycast, shared by both) feeds [ExplosionMath.highLoss], which shapes the
 * crack's volume and pitch and the rumble's heard volume.
 */
object ExplosionAudio {

    fun schedule(blast: ExplosionFx.LiveBlast, distance: Float) {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val sm = mc.soundManager
        val rand = level.random
        val highLoss = highLoss(blast, distance)

        // Delays are in ticks; clamped to 0..160 ticks (8 s at 20 ticks per second) so a far blast
        // never queues a sound indefinitely.
        val delay = ExplosionMath.delayTicks(distance).toInt().coerceIn(0, 160)
        val crack = SimpleSoundInstance(
            blast.sound,
            SoundSource.BLOCKS,
            ExplosionMath.crackVolume(blast.yield, distance, highLoss),
            ExplosionMath.crackPitch(blast.yield, highLoss),
            rand,
            blast.x.toDouble(), blast.y.toDouble(), blast.z.toDouble(),
        )
        // A delay of zero plays at once rather than going through playDelayed.
        if (delay <= 0) sm.play(crack) else sm.playDelayed(crack, delay)

        // Rumble lag converts seconds to ticks and is at least 2, so the rumble always starts
        // after the crack: a 0.5 s lag on an 8-tick crack gives 8 + 10 = 18 ticks.
        val rumbleDelay = delay + (ExplosionMath.rumbleLagSec(blast.yield) * 20f).toInt().coerceAtLeast(2)
        // Attenuation.NONE stops the engine scaling by distance, so rumbleHeard alone sets how
        // loud it is at this range.
        val rumble = SimpleSoundInstance(
            blast.sound.location(),
            SoundSource.BLOCKS,
            ExplosionMath.rumbleHeard(blast.yield, distance, highLoss),
            ExplosionMath.rumblePitch(blast.yield),
            rand,
            false, 0, SoundInstance.Attenuation.NONE,
            blast.x.toDouble(), blast.y.toDouble(), blast.z.toDouble(),
            false,
        )
        sm.playDelayed(rumble, rumbleDelay)
    }

    /** One line-of-sight raycast (only between 6 and 120 blocks) → [ExplosionMath.highLoss]. */
    private fun highLoss(blast: ExplosionFx.LiveBlast, distance: Float): Float {
        // Outside 6..120 blocks no raycast runs and the blast counts as unblocked.
        val blocked = distance > 6f && distance < 120f && occluded(blast.x, blast.y, blast.z)
        return ExplosionMath.highLoss(distance, blocked)
    }

    /** Ray from the player's eyes to just above the blast; counts as blocked only when it hits a block
     *  more than 8 blocks away from the blast. */
    private fun occluded(x: Float, y: Float, z: Float): Boolean {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return false
        val player = mc.player ?: return false
        val start = Vec3(player.x, player.eyeY, player.z)
        // Aiming 1.5 above the blast keeps the ground the blast sits on from blocking the ray.
        val end = Vec3(x.toDouble(), y + 1.5, z.toDouble())
        val hit = level.clip(ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
        if (hit.type != HitResult.Type.BLOCK) return false
        val p = hit.location
        val dx = p.x - x; val dy = p.y - y; val dz = p.z - z
        // Squared distances avoid a sqrt; hits within 8 blocks count as the blast's own
        // surroundings, not cover.
        return dx * dx + dy * dy + dz * dz > 8f * 8f
    }
}
