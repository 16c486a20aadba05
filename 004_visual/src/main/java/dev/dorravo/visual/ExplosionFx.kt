package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.max
import net.minecraft.client.Minecraft
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.sounds.SoundEvent

/**
 * Client-side cinematic explosions. Qualifying blasts are queued, merged with
 * nearby live blasts, and their debris, shake and dust are driven from the
 * player's own distance to each blast ([delaySec] on [LiveBlast]).
 */
object ExplosionFx {

    class LiveBlast(
        var x: Float, var y: Float, var z: Float,
        var radius: Float,
        var yield: Float,
        val bornTick: Long,
        var lastMergeTick: Long,
        val seed: Int,
        /** Wave delay in seconds, from the blast's distance to the player. */
        var delaySec: Float,
        val sound: SoundEvent,
        var crackPlayed: Boolean = false,
        var rumblePlayed: Boolean = false,
        /** Physical impulse ([ExplosionShake]); once per blast. */
        var shakePlayed: Boolean = false,
        /** Ground dust ([ExplosionDust]); once per blast. */
        var dustPlayed: Boolean = false,
        /** Debris ([ExplosionBurst]); once per blast. */
        var burstPlayed: Boolean = false
    )

    private class Seed(
        val x: Float, val y: Float, val z: Float,
        val radius: Float, val tick: Long, val sound: SoundEvent
    )

    /**
     * pending is a concurrent queue so queue may add while tick drains it. live is a plain list.
     */
    private val pending = ConcurrentLinkedQueue<Seed>()
    private val live = ArrayList<LiveBlast>(8)
    /**
     * Output buffer for mergeCenter, reused across merges.
     */
    private val scratch = FloatArray(3)

    /** Nesting depth of [beginSuppress] / [endSuppress] calls. */
    @Volatile
    private var suppressDepth = 0

    /**
     * Resetting the depth keeps an unmatched beginSuppress from hiding vanilla effects after
     * clear.
     */
    fun clear() {
        pending.clear()
        live.clear()
        suppressDepth = 0
        ExplosionShake.clear()
    }

    fun enabled(): Boolean = VisualConfig.effectsActive() && VisualConfig.cinematicExplosions()

    fun shouldHideForRadius(radius: Float): Boolean = enabled() && ExplosionMath.shouldReplace(radius)

    /**
     * Vanilla explosion visuals are hidden while suppression is active or any
     * blast is live, unless shaders are in use.
     */
    fun hideVanillaVisuals(): Boolean =
        enabled() && !GrassMesh.shadersInUse() && (suppressDepth > 0 || live.isNotEmpty())

    /** The vanilla explosion sound is hidden only while suppression is active. */
    fun hideVanillaSound(): Boolean = enabled() && suppressingVanilla()

    /** True between [beginSuppress] and the matching [endSuppress]. */
    fun suppressingVanilla(): Boolean = suppressDepth > 0

    fun beginSuppress() { suppressDepth++ }

    fun endSuppress() {
        // An unmatched endSuppress never drives the depth below zero.
        if (suppressDepth > 0) suppressDepth--
    }

    /**
     * Whether a vanilla particle should be hidden; the decision per particle
     * type is left to [ExplosionMath.hideVanillaParticle].
     */
    fun shouldHideParticle(options: ParticleOptions): Boolean {
        if (!hideVanillaVisuals()) return false
        // A particle type with no registry key is never hidden.
        val path = BuiltInRegistries.PARTICLE_TYPE.getKey(options.type)?.path ?: return false
        return ExplosionMath.hideVanillaParticle(path)
    }

    fun queue(x: Double, y: Double, z: Double, radius: Float, sound: SoundEvent) {
        if (!enabled() || !ExplosionMath.shouldReplace(radius)) return
        val level = Minecraft.getInstance().level
        // Without a level the seed is stamped at tick 0.
        val tick = level?.gameTime ?: 0L
        pending.add(Seed(x.toFloat(), y.toFloat(), z.toFloat(), radius, tick, sound))
    }

    fun tick() {
        val mc = Minecraft.getInstance()
        val player = mc.player
        val level = mc.level
        if (level == null) return
        val now = level.gameTime
        val partial = mc.deltaTracker.getGameTimeDeltaPartialTick(false)

        while (true) {
            val seed = pending.poll() ?: break
            // With no player, the seed's own position stands in, so distance is zero and the wave
            // delay matches a blast at the player.
            absorb(seed, player?.x?.toFloat() ?: seed.x, player?.y?.toFloat() ?: seed.y, player?.z?.toFloat() ?: seed.z)
        }

        // Shake still ticks with no live blasts or no player, so an earlier kick keeps playing
        // out.
        if (player == null || live.isEmpty()) {
            ExplosionShake.tick(now, partial)
            return
        }

        val px = player.x.toFloat()
        val py = player.y.toFloat()
        val pz = player.z.toFloat()
        var i = 0
        while (i < live.size) {
            val blast = live[i]
            val age = ageSec(blast, now, partial)
            val dist = ExplosionMath.distance(blast.x, blast.y, blast.z, px, py, pz)
            val lifeSec = ExplosionMath.shakeDurationSec(blast.yield)
            driveWave(blast, age, dist, px, py, pz)
            // Removing at i without advancing lets the next blast slide into slot i, so none is
            // skipped.
            if (!ExplosionMath.stillAlive(age, blast.delaySec, lifeSec)) live.removeAt(i) else i++
        }
        ExplosionShake.tick(now, partial)
    }

    /** Number of live blasts. */
    fun liveCount(): Int = live.size

    /** Calls [body] with each live blast and its age in seconds ([ageSec]). */
    fun forEachLive(body: (LiveBlast, Float) -> Unit) {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val now = level.gameTime
        val partial = mc.deltaTracker.getGameTimeDeltaPartialTick(false)
        for (i in 0 until live.size) {
            val b = live[i]
            body(b, ageSec(b, now, partial))
        }
    }

    fun shakeFlash(): Float {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return 0f
        val now = level.gameTime
        val player = mc.player
        val partial = mc.deltaTracker.getGameTimeDeltaPartialTick(false)
        var f = 0f
        for (i in 0 until live.size) {
            val blast = live[i]
            val age = ageSec(blast, now, partial)
            // With no player, a distance is rebuilt from the stored delay by a factor of 343.
            val dist = if (player == null) blast.delaySec * 343f else ExplosionMath.distance(
                blast.x, blast.y, blast.z,
                player.x.toFloat(), player.y.toFloat(), player.z.toFloat()
            )
            // The strongest flash across all live blasts wins.
            f = max(f, ExplosionMath.detonationFlash(age, dist, blast.yield))
            if (ExplosionMath.crackArrived(age, dist)) {
                // Short linear fade starting when the rumble arrives.
                val rumbleAt = ExplosionMath.delaySec(dist) + ExplosionMath.rumbleLagSec(blast.yield)
                val fade = 0.12f
                // For example, at 0.06 s past rumbleAt, u = 1 - 0.06 / 0.12 = 0.5, so half the
                // kick intensity shows.
                if (age in rumbleAt..(rumbleAt + fade)) {
                    val u = 1f - (age - rumbleAt) / fade
                    f = max(f, u * ExplosionMath.kickIntensity(blast.yield, dist))
                }
            }
        }
        return f
    }

    private fun absorb(seed: Seed, px: Float, py: Float, pz: Float) {
        for (i in live.indices) {
            val blast = live[i]
            if (!ExplosionMath.canMerge(blast.x, blast.y, blast.z, blast.lastMergeTick, seed.x, seed.y, seed.z, seed.tick)) continue
            val incomingYield = ExplosionMath.yieldOf(seed.radius)
            ExplosionMath.mergeCenter(blast.x, blast.y, blast.z, blast.yield, seed.x, seed.y, seed.z, incomingYield, scratch)
            blast.x = scratch[0]; blast.y = scratch[1]; blast.z = scratch[2]
            blast.yield = ExplosionMath.mergeYield(blast.yield, seed.radius)
            blast.radius = max(blast.radius, seed.radius)
            // bornTick stays put, so the age still counts from the first blast, while the merge
            // window counts from the latest merge.
            blast.lastMergeTick = seed.tick
            // Recompute the delay from the merged center.
            blast.delaySec = ExplosionMath.delaySec(ExplosionMath.distance(blast.x, blast.y, blast.z, px, py, pz))
            return
        }
        // At most six blasts are held, so a merge-free burst cannot grow the list unbounded.
        if (live.size >= 6) {
            // At capacity: drop the farthest blast, or reject the newcomer if it
            // is at least as far as all held blasts.
            var farIdx = 0
            // Starting below zero means the first blast is picked whenever its distance is zero or
            // more.
            var farDist = -1f
            for (j in 0 until live.size) {
                val d = ExplosionMath.distance(live[j].x, live[j].y, live[j].z, px, py, pz)
                if (d > farDist) { farDist = d; farIdx = j }
            }
            val incomingDist = ExplosionMath.distance(seed.x, seed.y, seed.z, px, py, pz)
            // On a tie the newcomer is rejected and the held blast kept.
            if (incomingDist >= farDist) return
            live.removeAt(farIdx)
        }
        val dist = ExplosionMath.distance(seed.x, seed.y, seed.z, px, py, pz)
        val delay = ExplosionMath.delaySec(dist)
        // The seed mixes the tick and the truncated x. Tick 100 at x 10.7 gives 100 * 13 + 10 * 7
        // = 1370, and larger values wrap as Int.
        live.add(
            LiveBlast(
                seed.x, seed.y, seed.z, seed.radius,
                ExplosionMath.yieldOf(seed.radius),
                seed.tick, seed.tick, seed.tick.toInt() * 13 + seed.x.toInt() * 7,
                delay, seed.sound
            )
        )
        // The blast just added is always last in the list.
        ExplosionAudio.schedule(live[live.lastIndex], dist)
    }

    private fun driveWave(blast: LiveBlast, ageSec: Float, dist: Float, px: Float, py: Float, pz: Float) {
        // Debris spawns shortly after detonation; shake and dust wait until the
        // wave has reached the player.
        if (!blast.burstPlayed && ageSec >= 0.05f) {
            // The flag is set before spawning, so each blast spawns debris once.
            blast.burstPlayed = true
            ExplosionBurst.spawn(blast, dist, live.size)
        }
        if (!blast.shakePlayed && ExplosionMath.crackArrived(ageSec, dist)) {
            blast.shakePlayed = true
            ExplosionShake.kick(blast.yield, dist, blast.seed)
        }
        if (!blast.dustPlayed && ExplosionMath.crackArrived(ageSec, dist)) {
            blast.dustPlayed = true
            ExplosionDust.burst(blast.yield, dist, px, py, pz)
        }
    }

    /**
     * Ticks become seconds at 20 per second. For example, 30 ticks after birth with partial 0.5
     * gives 30.5 / 20 = 1.525 s.
     */
    private fun ageSec(blast: LiveBlast, now: Long, partial: Float): Float =
        (now - blast.bornTick + partial) / 20f
}
