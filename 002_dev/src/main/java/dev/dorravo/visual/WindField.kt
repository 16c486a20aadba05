/*
 * Derives a deterministic wind sample from game time, weather flags and a user intensity, with no
 * stored state. moodAt picks a strength category that holds for each 1,200-tick shift, headingRad
 * gives a slowly turning and wobbling direction, and gust modulates strength over time. sample
 * multiplies these into a clamped strength plus a direction vector. sampleAt then bends the
 * heading by position-based value noise, and shelter scales the result by an exposure value.
 */
package dev.dorravo.visual

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Living wind: gentle mood drift, gusts, weather boosts.
 */
object WindField {

    /**
     * Base strength for each mood, read by moodStrength.
     */
    const val CALM = 0.080f
    const val LIGHT = 0.160f
    const val BREEZE = 0.240f
    const val WINDY = 0.360f
    const val GALE = 0.520f

    /** Strength multipliers for rain and thunder. */
    const val RAIN_MUL = 1.35f
    const val THUNDER_MUL = 1.70f

    fun moodAt(gameTime: Long): WindMood {
        val blocksPerShift = 1_200L
        // Example: gameTime 2,500 gives shift 2 and cycle 2, so every tick in 2,400..3,599 gets
        // the same mood.
        val shift = gameTime / blocksPerShift
        val cycle = (shift and 7L).toInt()
        val bias = hash01((shift * 17L).toInt())
        return when {
            bias < 0.18f -> WindMood.CALM
            bias < 0.40f -> WindMood.LIGHT
            bias < 0.70f -> WindMood.BREEZE
            bias < 0.90f -> WindMood.WINDY
            // A bias of 0.90 or more gives GALE only on shifts where shift mod 8 is 3; otherwise
            // it falls back to BREEZE.
            cycle != 3 -> WindMood.BREEZE
            else -> WindMood.GALE
        }
    }

    fun moodStrength(mood: WindMood): Float = when (mood) {
        WindMood.CALM -> CALM
        WindMood.LIGHT -> LIGHT
        WindMood.BREEZE -> BREEZE
        WindMood.WINDY -> WINDY
        WindMood.GALE -> GALE
    }

    fun weatherMul(raining: Boolean, thundering: Boolean): Float = when {
        thundering -> THUNDER_MUL
        raining -> RAIN_MUL
        else -> 1f
    }

    fun headingRad(gameTime: Long): Float {
        // hash01(91) is a fixed input, so base is the same offset on every call. Drift turns 0.011
        // rad per 20 ticks, and meander stays within ±0.73 rad.
        val base = hash01(91) * (PI * 2.0).toFloat()
        val drift = (gameTime / 20f) * 0.011f
        val meander = sin(gameTime / 280f) * 0.55f + sin(gameTime / 91f) * 0.18f
        return base + drift + meander
    }

    fun gust(gameTime: Long): Float {
        // slow ranges 0.10..1.00. spike adds up to 0.22 only while mid is above 0.72, and the
        // final clamp lifts quiet moments to 0.35.
        val slow = 0.55f + 0.45f * sin(gameTime / 47f)
        val mid = sin(gameTime / 13f)
        val spike = if (mid > 0.72f) 0.22f * ((mid - 0.72f) / 0.28f) else 0f
        return (slow + spike).coerceIn(0.35f, 1.25f)
    }

    fun sample(
        gameTime: Long,
        raining: Boolean,
        thundering: Boolean,
        intensity: Float,
        windEnabled: Boolean,
    ): WindSample {
        // The disabled path still returns the real heading with zero strength, so direction stays
        // continuous when wind is switched back on.
        if (!windEnabled || intensity <= 0.001f) {
            val h = headingRad(gameTime)
            return WindSample(
                dirX = sin(h),
                dirY = 0.02f,
                dirZ = -cos(h),
                strength = 0f,
                headingRad = h,
                mood = WindMood.CALM,
            )
        }
        // Thunder forces GALE, and rain raises the mood to at least BREEZE through the file-level
        // maxOf.
        val mood = if (thundering) WindMood.GALE else if (raining) maxOf(moodAt(gameTime), WindMood.BREEZE) else moodAt(gameTime)
        val h = headingRad(gameTime)
        // Example: BREEZE 0.24 × rain 1.35 × gust 1.0 × intensity 1.0 = 0.324. The largest
        // product, 0.52 × 1.70 × 1.25 × 1.5 ≈ 1.66, is clamped to 0.85.
        var strength = moodStrength(mood) * weatherMul(raining, thundering) * gust(gameTime) * intensity.coerceIn(0f, 1.5f)
        strength = strength.coerceIn(0f, 0.85f)

        val dirX = sin(h)
        val dirZ = -cos(h)
        val dirY = 0.04f + 0.06f * strength
        return WindSample(dirX, dirY, dirZ, strength, h, mood)
    }

    /** [sample] plus a slow spatial curl so flow direction shifts with position. */
    fun sampleAt(
        x: Double,
        z: Double,
        gameTime: Long,
        raining: Boolean,
        thundering: Boolean,
        intensity: Float,
        windEnabled: Boolean,
    ): WindSample {
        val base = sample(gameTime, raining, thundering, intensity, windEnabled)
        // A calm sample is returned unchanged, with no curl applied.
        if (base.strength <= 0.001f) return base
        val h = base.headingRad + curlRad(x, z, gameTime)
        return base.copy(dirX = sin(h), dirZ = -cos(h), headingRad = h)
    }

    /** Slow spatial noise (radians) added to the heading. */
    fun curlRad(x: Double, z: Double, gameTime: Long): Float {
        val t = gameTime / 20.0
        // This sums two noise octaves, each in [-1,1], so the curl stays within ±0.77 rad.
        val n = valueNoise(x * 0.028, z * 0.028, t * 0.004)
        val n2 = valueNoise(x * 0.11, z * 0.11, t * 0.011)
        return n * 0.55f + n2 * 0.22f
    }

    /** Horizontal unit → mod heading (matches [sample] dirX/dirZ). */
    fun headingFromDir(dirX: Float, dirZ: Float): Float = kotlin.math.atan2(dirX, -dirZ)

    /** Spawn chance for wind trail particles. */
    fun trailSpawnChance(strength: Float): Float {
        // Example: strength 0.5 gives (0.38 × 0.22) ≈ 0.084. The 0.12 cap is reached near strength
        // 0.665.
        if (strength < 0.12f) return 0f
        return ((strength - 0.12f) * 0.22f).coerceIn(0f, 0.12f)
    }

    private fun hash01(n: Int): Float {
        var h = n * -1640531535
        h = h xor (h ushr 13)
        h *= 1274126177
        // Keeps 24 bits and divides by 2^24−1, giving a value in [0,1].
        return ((h ushr 8) and 0xFFFFFF) / 16_777_215f
    }

    private fun hash3(ix: Int, iz: Int, it: Int): Float {
        var h = ix * 374761393 + iz * 668265263 + it * 1274126177
        h = h xor (h ushr 13)
        h *= 1274126177
        // Same 24-bit scaling, then remapped to [-1,1].
        return ((h ushr 8) and 0xFFFFFF) / 16_777_215f * 2f - 1f
    }

    /**
     * Smoothstep has zero slope at 0 and 1, so the noise shows no creases at lattice cell borders.
     */
    private fun fade(t: Float): Float = t * t * (3f - 2f * t)

    /**
     * Trilinear interpolation over x, z and time between hashed values at the eight surrounding
     * lattice corners.
     */
    private fun valueNoise(x: Double, z: Double, t: Double): Float {
        fun lerp(a: Float, b: Float, w: Float): Float = a + (b - a) * w

        val x0 = kotlin.math.floor(x).toInt()
        val z0 = kotlin.math.floor(z).toInt()
        val t0 = kotlin.math.floor(t).toInt()
        val fx = fade((x - kotlin.math.floor(x)).toFloat())
        val fz = fade((z - kotlin.math.floor(z)).toFloat())
        val ft = fade((t - kotlin.math.floor(t)).toFloat())
        val n000 = hash3(x0, z0, t0)
        val n100 = hash3(x0 + 1, z0, t0)
        val n010 = hash3(x0, z0 + 1, t0)
        val n110 = hash3(x0 + 1, z0 + 1, t0)
        val n001 = hash3(x0, z0, t0 + 1)
        val n101 = hash3(x0 + 1, z0, t0 + 1)
        val n011 = hash3(x0, z0 + 1, t0 + 1)
        val n111 = hash3(x0 + 1, z0 + 1, t0 + 1)
        val x00 = lerp(n000, n100, fx)
        val x10 = lerp(n010, n110, fx)
        val x01 = lerp(n001, n101, fx)
        val x11 = lerp(n011, n111, fx)
        val z0v = lerp(x00, x10, fz)
        val z1v = lerp(x01, x11, fz)
        return lerp(z0v, z1v, ft)
    }

    /** Scales strength by shelter exposure; returns [sample] itself when unchanged. */
    fun shelter(sample: WindSample, exposure: Float): WindSample {
        val s = WindShelterMath.apply(sample.strength, exposure)
        // Exact float equality; an unchanged strength returns the same instance without a copy.
        return if (s == sample.strength) sample else sample.copy(strength = s)
    }

    fun hypot3(x: Float, y: Float, z: Float): Float = sqrt(x * x + y * y + z * z)

}

/**
 * Relies on WindMood being declared weakest first, so ordinal order matches strength order.
 */
private fun maxOf(a: WindMood, b: WindMood): WindMood =
    if (a.ordinal >= b.ordinal) a else b
