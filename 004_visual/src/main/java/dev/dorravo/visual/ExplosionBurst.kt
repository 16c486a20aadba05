/*
 * Computes one shared density scale from the live-blast count and distance, then runs three
 * separate particle loops: flames, lava and alternating smoke. Each loop's count is the
 * yield-and-quality base count multiplied by that scale. Every particle is placed at a random
 * offset around the blast, within a spread derived from the starting fireball size.
 */
package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig

import net.minecraft.client.Minecraft
import net.minecraft.core.particles.ParticleTypes

/**
 * Vanilla flame, lava and smoke particles around a live blast. Counts follow the explosion quality
 * setting and are thinned by [ExplosionMath.burstScale] for distance and the number of live blasts.
 */
object ExplosionBurst {

    /** Spawns the particles; skipped entirely when the [liveCount]/distance scale drops below 0.05. */
    fun spawn(blast: ExplosionFx.LiveBlast, distance: Float, liveCount: Int) {
        val level = Minecraft.getInstance().level ?: return
        val rand = level.random
        val quality = VisualConfig.explosionQuality()
        val scale = ExplosionMath.burstScale(liveCount, distance)
        if (scale < 0.05f) return
        // Age 0 gives the fireball's starting size, and 0.55 of it is the half-width used to
        // jitter every particle position below.
        val spread = ExplosionMath.fireballScale(blast.radius, blast.yield, 0f) * 0.55f
        // toInt truncates, so a base count of 10 at scale 0.25 yields 2 flames. Flames sit mostly
        // above the blast and drift upward at 0.12 to 0.57.
        repeat((ExplosionMath.burstFlames(blast.yield, quality) * scale).toInt()) {
            level.addParticle(
                ParticleTypes.FLAME,
                blast.x + (rand.nextDouble() - 0.5) * spread * 2, blast.y + (rand.nextDouble() - 0.2) * spread * 1.6,
                blast.z + (rand.nextDouble() - 0.5) * spread * 2,
                (rand.nextDouble() - 0.5) * 0.55, 0.12 + rand.nextDouble() * 0.45, (rand.nextDouble() - 0.5) * 0.55,
            )
        }
        // Lava gets zero velocity and stays between the blast height and 0.6 of the spread above
        // it.
        repeat((ExplosionMath.burstLava(blast.yield, quality) * scale).toInt()) {
            level.addParticle(
                ParticleTypes.LAVA,
                blast.x + (rand.nextDouble() - 0.5) * spread * 1.6,
                blast.y + rand.nextDouble() * spread * 0.6,
                blast.z + (rand.nextDouble() - 0.5) * spread * 1.6,
                0.0, 0.0, 0.0,
            )
        }
        repeat((ExplosionMath.burstSmoke(blast.yield, quality) * scale).toInt()) {
            // Even iterations use LARGE_SMOKE and odd ones CAMPFIRE_COSY_SMOKE, so an odd count
            // gives one extra LARGE_SMOKE.
            val p = if (it % 2 == 0) ParticleTypes.LARGE_SMOKE else ParticleTypes.CAMPFIRE_COSY_SMOKE
            level.addParticle(
                p,
                blast.x + (rand.nextDouble() - 0.5) * spread * 2.2,
                blast.y + (rand.nextDouble() - 0.1) * spread,
                blast.z + (rand.nextDouble() - 0.5) * spread * 2.2,
                (rand.nextDouble() - 0.5) * 0.08, 0.04 + rand.nextDouble() * 0.08, (rand.nextDouble() - 0.5) * 0.08,
            )
        }
    }
}
