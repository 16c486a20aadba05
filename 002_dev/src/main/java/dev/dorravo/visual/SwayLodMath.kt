package dev.dorravo.visual

import unnamed.VineSheetMath

/**
 * Pure policy for sway draw cadence and budgets.
 */
object SwayLodMath {
    /** Default Near→Mid boundary, in blocks. */
    const val DEFAULT_NEAR = 16

    /** Default Mid→Far boundary, in blocks. */
    const val DEFAULT_MID = 40

    /** Default far edge / skip-tick boundary, in blocks. */
    const val DEFAULT_FAR = 54

    /** Configurable boundary ranges. */
    const val NEAR_MIN = 8
    const val NEAR_MAX = 48
    const val MID_MIN = 16
    const val MID_MAX = 80
    const val FAR_MIN = 24
    const val FAR_MAX = 128

    /** Minimum gap kept between configured rings. */
    const val BAND_GAP = 8

    /** Hysteresis applied when the player moves across configured boundaries. */
    const val NEAR_HYST = 4
    const val MID_HYST = 6

    /** Extra blocks beyond the nth draw distance that still keep drawing. */
    const val DRAW_KEEP = 16

    /** Dirty share is always zero. */
    const val SKIP_DIRTY_CAP = 0
    const val SKIP_DIRTY_MOVING = 0
    const val SKIP_DIRTY_STRIDE = 2
    /** Player speed treated as walking / in fast motion. */
    const val WALK_SPEED = 0.08f

    /** Range tiers refresh on this stride of client ticks. */
    const val RANGE_STRIDE = 2

    /** TESR asleep/wake motion thresholds. */
    const val TESR_SLEEP = 0.04f
    /**
     * Squared so it can be compared with maxDisp2 without a sqrt. Sleep is 0.0016 and wake is
     * 0.0064.
     */
    const val TESR_SLEEP2 = TESR_SLEEP * TESR_SLEEP
    const val TESR_WAKE = 0.08f
    const val TESR_WAKE2 = TESR_WAKE * TESR_WAKE
    const val TESR_HINGE_SLEEP = 0.04f
    const val TESR_HINGE_WAKE = 0.08f
    const val TESR_WIND_WAKE = 0.36f
    const val TESR_PLAYER = 4
    /**
     * 4 blocks squared is 16.0, which matches playerD2 directly.
     */
    const val TESR_PLAYER2 = (TESR_PLAYER * TESR_PLAYER).toDouble()

    // Squared default gate / draw boundaries.
    const val NEAR_IN2 = 256.0      // 16
    const val NEAR_OUT2 = 400.0     // 20
    const val MID_IN2 = 1600.0      // 40
    const val MID_OUT2 = 2116.0     // 46
    const val SKIP2 = 2916.0        // 54

    /** Draw, shadow, vine, physics and banner budgets. */
    const val DRAW_CAP = 32
    const val SHADOW_CAP = 16
    const val MAX_DRAW = 18
    const val MAX_SHADOW = 8
    const val MAX_VINE_DRAW = 32
    const val MAX_PHYSICS = 20
    const val MAX_BANNER = 18

    const val DRAW_MIN = 4
    const val SHADOW_MIN = 2

    /** Medium-scene (base gates) budgets when strictly idle. */
    const val MEDIUM_NEAR = 12
    const val MEDIUM_MID = 24
    const val MEDIUM_FAR = 36
    const val MEDIUM_DRAW = 10
    const val MEDIUM_SHADOW = 4

    /**
     * Next tier for [d2] (squared blocks). Hysteresis on prev only.
     * Uses 16/40 baseline when near/mid at defaults.
     */
    fun classify(
        d2: Double,
        prev: SwayLod,
        near: Int = DEFAULT_NEAR,
        mid: Int = DEFAULT_MID,
    ): SwayLod {
        // Keeps the rings ordered: near is at least 1 and mid lies strictly beyond near.
        val n = near.coerceAtLeast(1)
        val m = mid.coerceAtLeast(n + 1)
        // With defaults, nIn2 = 256, nOut2 = 400, mIn2 = 1600 and mOut2 = 2116.
        val nIn2 = sq(n); val nOut2 = sq(n + NEAR_HYST)
        val mIn2 = sq(m); val mOut2 = sq(m + MID_HYST)
        return when (prev) {
            // NEAR is kept out to near + 4. At 18 blocks (324) a NEAR stays NEAR, but a MID only
            // re-enters NEAR at 16 or less.
            SwayLod.NEAR -> when {
                d2 <= nOut2 -> SwayLod.NEAR
                d2 <= mOut2 -> SwayLod.MID
                else -> SwayLod.FAR
            }
            SwayLod.MID -> when {
                d2 <= nIn2 -> SwayLod.NEAR
                d2 <= mOut2 -> SwayLod.MID
                else -> SwayLod.FAR
            }
            // FAR re-enters MID only inside mid itself, not mid + 6. This gives the band its
            // hysteresis.
            SwayLod.FAR -> when {
                d2 <= nIn2 -> SwayLod.NEAR
                d2 <= mIn2 -> SwayLod.MID
                else -> SwayLod.FAR
            }
        }
    }

    fun drawsMoving(lod: SwayLod): Boolean = lod != SwayLod.FAR
    fun fullPhysics(lod: SwayLod): Boolean = lod != SwayLod.FAR
    fun allParts(lod: SwayLod): Boolean = lod != SwayLod.FAR

    /** Cosmetic cloth/strip substeps this tick. */
    fun tickStride(lod: SwayLod): Int = when (lod) {
        SwayLod.NEAR -> 1
        SwayLod.MID -> 2
        SwayLod.FAR -> 3
    }

    /** Skips cloth strip sim beyond [far] blocks. */
    fun skipTick(d2: Double, far: Int = DEFAULT_FAR): Boolean {
        val f = far.coerceAtLeast(1)
        // Strictly beyond. Exactly 54 blocks still ticks.
        return d2 > sq(f)
    }

    /**
     * Keeps drawing while within [keep] blocks beyond the nth draw distance.
     * A negative [d2] always draws.
     */
    fun keepDraw(d2: Double, nthD2: Double, keep: Int = DRAW_KEEP): Boolean {
        if (d2 < 0.0) return true
        // The limit is built in linear blocks and then squared. nthD2 400 gives 20 + 16 = 36, so
        // the limit is 1296.
        val nth = Math.sqrt(nthD2.coerceAtLeast(0.0))
        val limit = nth + keep.coerceAtLeast(0)
        return d2 <= limit * limit
    }

    /** True while the local player is walking/sprinting fast enough. */
    fun playerMoving(speed: Float): Boolean = speed >= WALK_SPEED

    /** Skip-dirty share; currently zero both while moving and while idle. */
    fun skipDirtyBudget(speed: Float, tick: Long = 0L): Int {
        if (playerMoving(speed)) {
            return SKIP_DIRTY_MOVING
        }
        return SKIP_DIRTY_CAP
    }

    /**
     * TESR asleep/wake hysteresis. Vines, hinged or grabbed blocks, strong
     * wind and a nearby player keep it awake; otherwise displacement and
     * hinge motion are checked against sleep or wake thresholds.
     */
    fun tesrShouldSleep(
        maxDisp2: Float,
        hingeAbs: Float,
        wasAsleep: Boolean,
        grabbed: Boolean,
        wind: Float,
        playerD2: Double,
        vine: Boolean = false,
        hinged: Boolean = false,
    ): Boolean {
        // Any of these forces awake regardless of wasAsleep.
        if (vine || hinged || grabbed || wind >= TESR_WIND_WAKE || playerD2 <= TESR_PLAYER2) return false
        // The wake threshold exceeds the sleep threshold, so a sleeping block stays asleep until
        // motion clearly resumes. maxDisp2 is squared, but hingeAbs is compared linearly.
        val dispTh = if (wasAsleep) TESR_WAKE2 else TESR_SLEEP2
        val hingeTh = if (wasAsleep) TESR_HINGE_WAKE else TESR_HINGE_SLEEP
        return maxDisp2 < dispTh && hingeAbs < hingeTh
    }

    /** Chunk-drop IGNORE rule: only prune assemblies already in FAR. */
    fun ignoreFarAssembly(d2: Double, prev: SwayLod, mid: Int): Boolean {
        if (prev != SwayLod.FAR) return false
        val m = mid.coerceAtLeast(1)
        // Uses the bare mid boundary, not mid + MID_HYST.
        return d2 > m.toDouble() * m
    }

    // ── Cloth physics tier axes (do not change stored prev LOD) ─────────

    fun collideWorld(lod: SwayLod): Boolean = lod != SwayLod.FAR
    fun collideEntities(lod: SwayLod): Boolean = lod != SwayLod.FAR
    fun collidePairs(lod: SwayLod): Boolean = lod == SwayLod.NEAR

    fun clothIters(lod: SwayLod): Int = when (lod) {
        SwayLod.NEAR -> 8
        SwayLod.MID -> 5
        SwayLod.FAR -> 3
    }

    /**
     * Vine grid follows the configured target in Near. Mid caps it at 2,
     * and Far always draws as a single cell.
     */
    fun vineDrawGrid(lod: SwayLod, configured: Int): Int {
        val g = VineSheetMath.clampGrid(configured)
        return when (lod) {
            SwayLod.NEAR -> g
            // Applied after clamping, so a configured grid below 2 is kept as is.
            SwayLod.MID -> minOf(g, 2)
            SwayLod.FAR -> 1
        }
    }

    fun vineDrawCap(drawMax: Int): Int = drawMax.coerceIn(0, MAX_VINE_DRAW)

    /** Grabbed vines are always admitted regardless of the cap. */
    fun admitVine(already: Int, vineCap: Int, grabbed: Boolean): Boolean {
        if (grabbed) return true
        // A negative cap admits no ungrabbed vines.
        return already < vineCap.coerceAtLeast(0)
    }

    private fun sq(blocks: Int): Double {
        val d = blocks.toDouble()
        return d * d
    }
}
