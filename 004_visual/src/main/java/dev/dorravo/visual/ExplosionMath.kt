package dev.dorravo.visual

import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure math behind the explosion replacement: merging nearby blasts, sound
 * timing and loudness, camera shake, and the sizes and fades of the
 * fireball, shell, flash and smoke impostors.
 */
object ExplosionMath {

    /** Metres per second. */
    const val SOUND_SPEED = 343.0f

    /** Explosions below this radius are left to vanilla. */
    const val MIN_RADIUS = 2.0f

    /** Explosions within this distance and this many ticks of each other merge. */
    const val CLUSTER_DIST = 10.0f
    const val CLUSTER_TICKS = 10

    const val RUMBLE_LAG_SEC = 0.08f

    /** Expansion speed of the visible light shell, blocks per second. */
    const val VISUAL_SHELL_SPEED = 11.0f

    /** Upper bound of [overpressure]. */
    private const val MAX_OVERPRESSURE = 48.0f
    private const val TICKS_PER_SEC = 20.0f

    const val FIREBALL_LIFE_SEC = 1.15f
    const val SMOKE_LIFE_SEC = 4.5f
    /** Flash: short strong pop. */
    const val FLASH_LIFE_SEC = 0.18f
    /** Smoke appears this long after detonation. */
    const val SMOKE_START_SEC = 0.06f
    const val MAX_LIVE = 6
    const val DRAW_MAX = 4
    /** Impostors beyond this distance are not drawn. */
    const val DRAW_RANGE = 256.0f
    const val DRAW_NEAR_DIST = 80.0f
    const val BURST_MAX_DIST = 48.0f
    const val LINEAR_HEAR_BLOCKS = 16.0f
    const val QUALITY_MIN = 1
    const val QUALITY_MAX = 3
    const val KIND_FIREBALL = 1
    const val KIND_SHELL = 2
    const val KIND_SMOKE = 3
    const val KIND_FLASH = 4

    const val CEILING_MIN = 2
    const val CEILING_MAX = 16

    const val VANILLA_EXPLODE_VOLUME = 4.0f
    const val TNT_YIELD = 64.0f

    /** Is this explosion big enough to want to replace vanilla's? */
    fun shouldReplace(radius: Float): Boolean = radius >= MIN_RADIUS

    /** A blast's yield: the cube of its radius. */
    fun yieldOf(radius: Float): Float {
        // Negative radii count as zero yield. A radius of 4 gives 64, which is TNT_YIELD.
        val r = radius.coerceAtLeast(0f)
        return r * r * r
    }

    /** Whether two explosions are close enough in space and time to merge. */
    fun canMerge(
        ax: Float, ay: Float, az: Float, aTick: Long,
        bx: Float, by: Float, bz: Float, bTick: Long,
    ): Boolean {
        // Absolute tick gap without abs(); a gap of exactly CLUSTER_TICKS still merges.
        if ((if (aTick >= bTick) aTick - bTick else bTick - aTick) > CLUSTER_TICKS) return false
        val dx = ax - bx
        val dy = ay - by
        val dz = az - bz
        // Squared distances avoid a sqrt; blasts exactly 10 blocks apart still merge.
        return dx * dx + dy * dy + dz * dz <= CLUSTER_DIST * CLUSTER_DIST
    }

    /**
     * Yields add, not radii: two TNT blasts give 128, not the 512 of a radius-8 blast.
     */
    fun mergeYield(current: Float, addedRadius: Float): Float =
        current + yieldOf(addedRadius)

    /**
     * Yield-weighted centroid of two blasts, written into [out]. With no
     * yield on either side the first center is kept.
     */
    fun mergeCenter(
        x: Float, y: Float, z: Float, yield: Float,
        ox: Float, oy: Float, oz: Float, addYield: Float,
        out: FloatArray,
    ) {
        val w = yield + addYield
        // Guards the division below when both yields are zero.
        if (w <= 1e-6f) {
            out[0] = x
            out[1] = y
            out[2] = z
            return
        }
        // Example: (0,0,0) at yield 64 and (6,0,0) at yield 192 give x = 1152 / 256 = 4.5.
        out[0] = (x * yield + ox * addYield) / w
        out[1] = (y * yield + oy * addYield) / w
        out[2] = (z * yield + oz * addYield) / w
    }

    /** Sound travel time over [distance], seconds. */
    fun delaySec(distance: Float): Float = distance.coerceAtLeast(0f) / SOUND_SPEED

    /**
     * At 20 ticks per second, 68.6 blocks of distance give a delay of 4 ticks.
     */
    fun delayTicks(distance: Float): Float = delaySec(distance) * TICKS_PER_SEC

    /** How far the rumble trails the crack; grows with yield. */
    fun rumbleLagSec(yield: Float = TNT_YIELD): Float =
        RUMBLE_LAG_SEC + 0.22f * yieldNorm(yield)

    /** Shake starts together with the crack. */
    fun shakeLagSec(): Float = 0f

    /** Has the sound wave front reached the player (ageSec after detonation)? */
    fun crackArrived(ageSec: Float, distance: Float): Boolean =
        ageSec >= delaySec(distance)

    /**
     * The rumble is due after the crack's travel time plus the yield-dependent lag. For TNT that
     * lag is about 0.08 + 0.22 * 0.27 ≈ 0.14 s.
     */
    fun rumbleArrived(ageSec: Float, distance: Float, yield: Float): Boolean =
        ageSec >= delaySec(distance) + rumbleLagSec(yield)

    // ---- predicted overpressure at the player ----------------------------------
    // Scales with yield, falls with square distance, capped at [MAX_OVERPRESSURE].
    fun overpressure(yield: Float, distance: Float): Float {
        // The +1 keeps distance 0 finite, where the result is the yield capped at 48. TNT at 7
        // blocks gives 64 / 64 = 1.
        val d = distance.coerceAtLeast(0f) + 1f
        return (yield.coerceAtLeast(0f) / (d * d)).coerceIn(0f, MAX_OVERPRESSURE)
    }

    // ---- crack -------------------------------------------------------------------
    /** Log-scaled yield in 0..1, reaching 1 at twelve TNT yields. */
    fun yieldNorm(yield: Float): Float {
        // Negative yields count as zero. TNT (64) gives ln 2 / ln 13 ≈ 0.27, and 768 gives 1.
        val t = ln(1f + yield.coerceAtLeast(0f) / TNT_YIELD)
        val ceiling = ln(1f + 768f / TNT_YIELD)
        return (t / ceiling).coerceIn(0f, 1f)
    }

    /**
     * Crack volume for a linear-attenuation point sound, so the value maps
     * to blocks of hearing range. Yield and occlusion only move it within a
     * narrow band.
     */
    fun crackVolume(yield: Float, distance: Float, highLoss: Float): Float {
        // sat ranges from 12.61 to 13. With up to 0.95 loss the occlusion factor falls to about
        // 0.83, and the result is clamped to 12..14.2.
        val sat = 13f * (0.97f + 0.03f * yieldNorm(yield))
        val occluded = 1f - highLoss.coerceIn(0f, 0.95f) * 0.18f
        return (sat * occluded).coerceIn(12f, 14.2f)
    }

    /** Native linear point-sound hearing radius implied by [crackVolume]. */
    fun crackLinearRange(volume: Float): Float = volume.coerceAtLeast(0f) * LINEAR_HEAR_BLOCKS

    // ---- rumble (the arriving wave) ---------------------------------------------
    fun rumbleVolume(yield: Float, distance: Float, highLoss: Float): Float {
        val body = 1.7f + 1.1f * yieldNorm(yield)
        val occluded = 1f - highLoss.coerceIn(0f, 0.95f) * 0.12f
        return (body * occluded).coerceIn(1.4f, 2.8f)
    }

    /** What loudness the rumble actually reaches the ear at; falls with distance. */
    fun rumbleHeard(yield: Float, distance: Float, highLoss: Float): Float {
        val body = 0.42f + 0.28f * yieldNorm(yield)
        // Halves at 110 blocks.
        val distFall = 1f / (1f + distance.coerceAtLeast(0f) / 110f)
        val occluded = 1f - highLoss.coerceIn(0f, 0.95f) * 0.22f
        return (body * distFall * occluded).coerceIn(0.05f, 0.85f)
    }

    /**
     * Higher yields give a lower pitch: 0.58 at norm 0 and 0.46 at norm 1.
     */
    fun rumblePitch(yield: Float): Float = (0.58f - 0.12f * yieldNorm(yield)).coerceIn(0.45f, 0.58f)

    /** Crack pitch, lowered by yield and by high-frequency loss. */
    fun crackPitch(yield: Float, highLoss: Float): Float {
        val base = 0.72f - 0.08f * yieldNorm(yield)
        return (base * (1f - highLoss.coerceIn(0f, 0.95f) * 0.18f)).coerceIn(0.52f, 0.78f)
    }

    /** Large yields get a second rumble layer. */
    fun rumbleLayers(yield: Float): Int = if (yieldNorm(yield) > 0.55f) 2 else 1

    fun rumbleDurationSec(yield: Float): Float = 0.28f + 1.55f * yieldNorm(yield)

    /** High-frequency loss from air distance plus an optional wall, capped at 0.95. */
    fun highLoss(distance: Float, blocked: Boolean): Float {
        // Air loss reaches its 0.85 cap at 153 blocks. A wall adds 0.45, and the total stops at
        // 0.95.
        val air = (distance.coerceAtLeast(0f) / 180f).coerceIn(0f, 0.85f)
        val wall = if (blocked) 0.45f else 0f
        return (air + wall).coerceAtMost(0.95f)
    }

    // ---- camera shake --------------------------------------------------------------
    fun shakeIntensity(overpressure: Float): Float =
        (overpressure / 14f).coerceIn(0f, 1f)

    /**
     * Shake strength from the overpressure model, with a small yield-based
     * minimum so large far blasts still shake a little.
     */
    fun kickIntensity(yield: Float, distance: Float): Float {
        // TNT at 7 blocks has overpressure 1, so wave ≈ 0.071, while the floor is only ≈ 0.016.
        val wave = shakeIntensity(overpressure(yield, distance))
        val floor = 0.06f * yieldNorm(yield)
        return maxOf(wave, floor)
    }

    /** How long a shake lasts; grows with yield. */
    fun shakeDurationSec(yield: Float): Float = 0.12f + 0.28f * yieldNorm(yield)

    /**
     * Deterministic shake offsets at [ageSec], fading out quadratically over
     * [durationSec]. Returned as offsets for the caller to apply, not as an
     * accumulated rotation.
     *
     * `out = [yaw, pitch, dx, dy, dz]`.
     */
    fun shakeSample(intensity: Float, ageSec: Float, durationSec: Float, seed: Int, out: FloatArray) {
        // A non-positive intensity, a zero duration or an age outside [0, duration) zeroes every
        // offset.
        if (intensity <= 0.0001f || durationSec <= 0.0001f || ageSec < 0f || ageSec >= durationSec) {
            out[0] = 0f; out[1] = 0f; out[2] = 0f; out[3] = 0f; out[4] = 0f
            return
        }
        val t = 1f - (ageSec / durationSec)
        val envelope = t * t * intensity
        // The low three seed bits pick a frequency from 18 to about 32.7 rad/s, so overlapping
        // kicks don't move in step.
        val w = 18f + (seed and 7) * 2.1f
        val n1 = sin(ageSec * w + seed * 0.17f)
        val n2 = sin(ageSec * (w * 1.37f) + 1.7f)
        val n3 = sin(ageSec * (w * 0.71f) + 2.4f)
        out[0] = n1 * envelope * 4.8f                 // yaw
        out[1] = n2 * envelope * 2.8f                 // pitch
        out[2] = n3 * envelope * 0.045f               // dx
        // dy reuses n1, so vertical bob follows yaw.
        out[3] = n1 * envelope * 0.028f               // dy
        out[4] = n2 * envelope * 0.045f               // dz
    }

    /** Enclosed if there is a ceiling 2–16 blocks above. */
    fun enclosed(blocksAbove: Int): Boolean = blocksAbove in 2..16

    /** Dust particle count for the given overpressure; none below a small threshold. */
    fun dustCount(overpressure: Float): Int = if (overpressure < 0.08f) 0 else
        (3f + overpressure * 1.6f).toInt().coerceIn(3, 28)

    /**
     * Scale of the fireball quad: grows with yield and pulses over its life,
     * peaking early.
     */
    fun fireballScale(radius: Float, yield: Float, ageSec: Float): Float {
        val grow = 1f + yieldNorm(yield) * 0.42f
        val life = FIREBALL_LIFE_SEC * (0.85f + 0.35f * yieldNorm(yield))
        val u = (ageSec / life).coerceIn(0f, 1f)
        // The pulse peaks at 1.16 when u = 0.14 and falls to 0.88 by u = 1.
        val pulse = 0.88f + 0.28f * (1f - ((u - 0.14f) * (u - 0.14f) * 1.45f).coerceIn(0f, 1f))
        // Radii below about 2.98 use the 7-block minimum.
        return maxOf(radius * 2.35f, 7.0f) * grow * pulse
    }

    /** Fireball fade — bright early, gone at the end of its life. */
    fun fireballAlpha(ageSec: Float, yield: Float): Float {
        // The fireball lasts about 0.98 s at yield 0 and about 1.38 s at norm 1.
        val life = FIREBALL_LIFE_SEC * (0.85f + 0.35f * yieldNorm(yield))
        if (ageSec >= life) return 0f
        val u = (ageSec / life).coerceIn(0f, 1f)
        return (1f - u * u) * (0.75f + 0.25f * yieldNorm(yield))
    }

    /** Radius of the visible expanding light shell; separate from the real sound delay. */
    fun shellRadius(ageSec: Float, radius: Float): Float =
        maxOf(radius * 1.35f, 4.2f) + ageSec * VISUAL_SHELL_SPEED

    /** Fade of the light shell — reads as "wave passing", not a standing globe. */
    fun shellAlpha(ageSec: Float, yield: Float): Float {
        val life = 0.55f + 0.18f * yieldNorm(yield)
        if (ageSec >= life) return 0f
        val u = (ageSec / life).coerceIn(0f, 1f)
        return (1f - u) * (0.55f + 0.25f * yieldNorm(yield))
    }

    /** Smoke grows as it ages. */
    fun smokeScale(radius: Float, yield: Float, ageSec: Float): Float {
        val u = (ageSec / SMOKE_LIFE_SEC).coerceIn(0f, 1f)
        return maxOf(radius * 2.15f, 6.2f) * (1.10f + yieldNorm(yield) * 0.45f) * (0.95f + u * 0.9f)
    }

    fun flashScale(radius: Float, yield: Float): Float =
        maxOf(radius * 0.85f, 2.6f) * (1f + yieldNorm(yield) * 0.18f)

    /** Far flash quad: a larger fireball. */
    fun farFlashScale(radius: Float, yield: Float, ageSec: Float): Float =
        fireballScale(radius, yield, ageSec) * 1.55f

    /** Full opacity on impact, then a very short fast decay. */
    fun flashAlpha(ageSec: Float): Float {
        if (ageSec >= FLASH_LIFE_SEC) return 0f
        // Halfway through the 0.18 s, alpha is 0.25.
        val u = 1f - ageSec / FLASH_LIFE_SEC
        return u * u
    }

    /** Screen flash strength: the flash pop, weaker with distance, stronger with yield. */
    fun detonationFlash(ageSec: Float, distance: Float, yield: Float): Float {
        val pop = flashAlpha(ageSec)
        if (pop <= 0f) return 0f
        // Roughly halved at 83 blocks.
        val near = 1f / (1f + distance.coerceAtLeast(0f) * 0.012f)
        return (pop * near * (0.55f + 0.45f * yieldNorm(yield))).coerceIn(0f, 1f)
    }

    /** Smoke waits until the initial detonation flash is over, then rises and fades. */
    fun smokeAlpha(ageSec: Float): Float {
        if (ageSec < SMOKE_START_SEC || ageSec >= SMOKE_LIFE_SEC) return 0f
        val u = ((ageSec - SMOKE_START_SEC) / (SMOKE_LIFE_SEC - SMOKE_START_SEC)).coerceIn(0f, 1f)
        // Fades in over the first 12% of the smoke's remaining life, about 0.53 s.
        val rise = (u / 0.12f).coerceIn(0f, 1f)
        return rise * (1f - u) * (1f - u) * 0.92f
    }

    // ---- deterministic multi-puff layout ----------------------------------------------
    // Integer hash of (seed, index, lane) mapped to 0..1.
    fun puffHash(seed: Int, index: Int, lane: Int): Float {
        // Int multiplication wraps on overflow, and the mixing depends on those wrapped bits.
        var x = seed * 374761393 + index * 668265263 + lane * 1442695041
        x = x xor (x ushr 13)
        x *= 1274126177
        // Keeps bits 8..15, so only 256 distinct values come out.
        return ((x ushr 8) and 0xff) / 255f
    }

    /** A stable offset for one puff, biased upward by [up]. */
    fun puffOffset(seed: Int, index: Int, spread: Float, up: Float, out: FloatArray) {
        val ux = puffHash(seed, index, 1) * 2f - 1f
        // Vertical spread runs from -0.35 to 1.35, so puffs lean upward.
        val uy = puffHash(seed, index, 2) * 1.7f - 0.35f
        val uz = puffHash(seed, index, 3) * 2f - 1f
        out[0] = ux * spread
        out[1] = uy * spread + up
        out[2] = uz * spread
    }

    fun puffSize(spread: Float, seed: Int, index: Int, fat: Float): Float =
        spread * (fat + puffHash(seed, index, 4) * 0.32f)

    fun firePuffs(quality: Int): Int = 1

    /** Smoke puffs per blast by quality level. */
    fun smokePuffs(quality: Int): Int =
        when (quality.coerceIn(QUALITY_MIN, QUALITY_MAX)) {
            1 -> 2
            2 -> 3
            else -> 4
        }

    /** Burst particle scale: none past [BURST_MAX_DIST], smaller with more live blasts. */
    fun burstScale(liveCount: Int, distance: Float): Float {
        if (distance > BURST_MAX_DIST) return 0f
        // Four live blasts give 0.5. Nine or more hit the 0.35 floor. A count of zero or less
        // counts as one.
        val crowd = 1f / sqrt(liveCount.coerceAtLeast(1).toFloat())
        return crowd.coerceIn(0.35f, 1f)
    }

    fun shouldDraw(distance: Float): Boolean = distance <= DRAW_RANGE

    fun shouldDrawNear(distance: Float): Boolean = distance <= DRAW_NEAR_DIST

    fun shouldDrawSmoke(distance: Float, liveCount: Int): Boolean =
        shouldDrawNear(distance) && liveCount <= 5

    fun sparkPuffs(quality: Int): Int = 0

    /** Flame particle count from yield and quality. */
    fun burstFlames(yield: Float, quality: Int = 2): Int {
        val base = 12f + yieldNorm(yield) * 16f
        // Quality 1..3 scales the base by 0.95, 1.35 or 1.75. TNT at quality 2 gives about 22.
        return (base * (0.55f + quality.coerceIn(QUALITY_MIN, QUALITY_MAX) * 0.40f)).toInt().coerceIn(8, 48)
    }

    fun burstSmoke(yield: Float, quality: Int = 2): Int {
        val base = 10f + yieldNorm(yield) * 12f
        return (base * (0.55f + quality.coerceIn(QUALITY_MIN, QUALITY_MAX) * 0.40f)).toInt().coerceIn(8, 36)
    }

    fun burstLava(yield: Float, quality: Int = 2): Int {
        val base = 6f + yieldNorm(yield) * 8f
        return (base * (0.50f + quality.coerceIn(QUALITY_MIN, QUALITY_MAX) * 0.40f)).toInt().coerceIn(4, 22)
    }

    fun stillDrawing(ageSec: Float): Boolean = ageSec < SMOKE_LIFE_SEC

    /** Alive while smoke is visible or the sound and shake are still due. */
    fun stillAlive(ageSec: Float, delaySec: Float, shakeDuration: Float): Boolean {
        // The sound keeps a blast alive past its smoke only once the delay passes about 4.1 s,
        // roughly 1400 blocks.
        val acoustic = delaySec + shakeDuration + 0.25f
        return ageSec < maxOf(SMOKE_LIFE_SEC, acoustic)
    }

    fun distance(ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float): Float {
        val dx = ax - bx; val dy = ay - by; val dz = az - bz
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /** True for vanilla explosion, gust emitter and poof particle ids, which get hidden. */
    fun hideVanillaParticle(path: String): Boolean {
        // Any id containing "explosion" matches, whatever its namespace.
        val id = path.lowercase()
        return id.contains("explosion") || id == "gust_emitter" || id.endsWith("/gust_emitter") ||
            id == "poof" || id.endsWith("/poof")
    }

    /** Packs kind, age, yield norm and seed into one int, one byte each. */
    fun packAttr(kind: Int, age01: Float, yieldNorm: Float, seed: Int): Int {
        // Kind sits in the top byte, and the unpacking uses ushr so kinds of 128 and above don't
        // sign-extend.
        val a = kind.coerceIn(0, 255)
        val r = (age01.coerceIn(0f, 1f) * 255f).toInt().coerceIn(0, 255)
        val g = (yieldNorm.coerceIn(0f, 1f) * 255f).toInt().coerceIn(0, 255)
        // Only the low byte of the seed is kept.
        val b = seed and 0xff
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }

    fun unpackKind(attr: Int): Int = (attr ushr 24) and 0xff

    fun unpackAge01(attr: Int): Float = ((attr ushr 16) and 0xff) / 255f

    fun unpackYieldNorm(attr: Int): Float = ((attr ushr 8) and 0xff) / 255f

    /** Strength of the camera post effect from shake and flash. */
    fun postStrength(shakeIntensity: Float, flash: Float): Float =
        (shakeIntensity * 0.45f + flash.coerceIn(0f, 1f) * 0.92f).coerceIn(0f, 1f)
}
