package dev.dorravo.visual

import kotlin.math.sin

/**
 * Pure wind model for swaying blocks. It has no Minecraft dependencies,
 * so the amplitude curve and hashed phase offsets stay testable.
 */
object SwayMath {
    /** Clear-weather baseline strength in [0, 1]. */
    const val CLEAR_STRENGTH = 0.32f

    /** Rain moves more; thunder peaks at full strength. */
    const val RAIN_STRENGTH = 0.72f
    const val THUNDER_STRENGTH = 1.0f

    @JvmStatic
    fun windStrength(raining: Boolean, thundering: Boolean): Float =
        if (thundering) THUNDER_STRENGTH else if (raining) RAIN_STRENGTH else CLEAR_STRENGTH

    /** ~2.2° breeze to ~16° storm amplitude. */
    @JvmStatic
    fun maxAngleRadians(strength: Float): Float =
        Math.toRadians((2.2f + 13.8f * strength).toDouble()).toFloat()

    /** Deterministic phase in about 0..2π so neighbouring blocks do not move in lockstep. */
    @JvmStatic
    fun phase(x: Int, y: Int, z: Int): Float {
        // Int multiplication wraps, which gives a fixed scrambled value per position.
        var h = x * 374761393 + y * 668265263 + z * -1640531535
        h = (h xor (h ushr 13)) * 1274126177
        // The low 16 bits span 0..65535. 65535 × 9.5875264e-05 ≈ 6.283, so the result stays just
        // under about 2π.
        return ((h and 0xFFFF) * 9.5875264e-05f)
    }

    @JvmStatic
    fun angleX(timeSeconds: Float, strength: Float, phase: Float): Float {
        // Stronger wind also sways faster. Clear weather gives 1.15 + 0.55 × 0.32 ≈ 1.326.
        val speed = 1.15f + 0.55f * strength
        return sin((timeSeconds * speed + phase).toDouble()).toFloat() * maxAngleRadians(strength)
    }

    @JvmStatic
    fun angleZ(timeSeconds: Float, strength: Float, phase: Float): Float {
        val speed = 1.15f + 0.55f * strength
        // A 0.73 frequency factor and a 1.17 offset keep Z out of step with X. Its amplitude is
        // 62% of X.
        return sin((timeSeconds * speed * 0.73f + phase + 1.17f).toDouble()).toFloat() *
            maxAngleRadians(strength) * 0.62f
    }
}
