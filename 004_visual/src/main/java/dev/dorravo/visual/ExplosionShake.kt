package dev.dorravo.visual

import net.minecraft.client.Minecraft

/**
 * Camera shake as a *displacement* applied each frame, never as an absolute
 * rotation. Up to [MAX] overlapping kicks are summed.
 */
object ExplosionShake {

    private class Kick(val intensity: Float, val durationSec: Float, val seed: Int, val bornTick: Long)

    private val kicks = ArrayList<Kick>(4)
    private val sample = FloatArray(5)
    private val combined = FloatArray(5)

    private const val MAX = 4

    /**
     * Also zeroes the summed offsets, so the next frame shows no leftover shake.
     */
    fun clear() { kicks.clear(); combined.fill(0f) }

    fun kick(yield: Float, distance: Float, seed: Int) {
        val intensity = ExplosionMath.kickIntensity(yield, distance)
        // Kicks weaker than 0.01 are never queued.
        if (intensity < 0.01f) return
        val now = currentTick()
        // When full, the oldest kick is evicted first.
        if (kicks.size >= MAX) kicks.removeAt(0)
        kicks.add(Kick(intensity, ExplosionMath.shakeDurationSec(yield), seed, now))
    }

    /**
     * Sum the currently-live kicks for this render frame, dropping expired
     * ones. `partial` is the tick's partial progress so rendering interpolates
     * smoothly between simulation steps.
     */
    fun tick(now: Long, partial: Float) {
        // Offsets are rebuilt from zero each frame, so they never accumulate.
        combined.fill(0f)
        if (kicks.isEmpty()) return
        var i = 0
        while (i < kicks.size) {
            val k = kicks[i]
            // Ticks are converted to seconds at 20 per second. partial adds the fraction of the
            // current tick.
            val age = (now - k.bornTick + partial) / 20f
            // i is not advanced after a removal, because the next kick shifts into slot i.
            if (age >= k.durationSec) { kicks.removeAt(i); continue }
            ExplosionMath.shakeSample(k.intensity, age, k.durationSec, k.seed, sample)
            for (j in 0 until 5) combined[j] += sample[j]
            i++
        }
    }

    fun yaw(): Float = combined[0]
    fun pitch(): Float = combined[1]
    fun dx(): Float = combined[2]
    fun dy(): Float = combined[3]
    fun dz(): Float = combined[4]
    /**
     * Reports the strongest live kick, not the sum, capped at 1.
     */
    fun intensity(): Float { var m = 0f; for (k in kicks) m = maxOf(m, k.intensity); return m.coerceAtMost(1f) }
    fun active(): Boolean = kicks.isNotEmpty()

    /**
     * Returns 0 when no level is loaded.
     */
    private fun currentTick(): Long = Minecraft.getInstance().level?.gameTime ?: 0L
}
