/*
 * Sorts swaying assemblies into NEAR, MID and FAR bands by squared distance and maps each band to
 * simulation and draw settings. classify carries the previous band forward so distances near a
 * boundary do not flip bands on each call. The other functions take a band or a squared distance
 * and return a stride, iteration count, collision switch or budget decision.
 */
package dev.dorravo.visual

import kotlin.math.min
import kotlin.math.sqrt
import unnamed.VineSheetMath

object SwayLodMath {
    const val DEFAULT_NEAR = 64
    const val DEFAULT_MID = 160
    const val DEFAULT_FAR = 320

    const val NEAR_MIN = 8
    const val NEAR_MAX = 128
    const val MID_MIN = 16
    const val MID_MAX = 384
    const val FAR_MIN = 24
    const val FAR_MAX = 512

    const val BAND_GAP = 8
    const val NEAR_HYST = 4
    const val MID_HYST = 6

    const val DRAW_KEEP = 32
    const val SKIP_DIRTY_CAP = 0
    const val SKIP_DIRTY_MOVING = 0
    const val SKIP_DIRTY_STRIDE = 2
    const val WALK_SPEED = 0.08f
    const val RANGE_STRIDE = 2
    const val TESR_SLEEP = 0.04f
    const val TESR_SLEEP2 = 0.0016f
    const val TESR_WAKE = TESR_SLEEP * 2f
    const val TESR_WAKE2 = 0.0064f
    const val TESR_HINGE_SLEEP = 0.04f
    const val TESR_HINGE_WAKE = TESR_HINGE_SLEEP * 2f
    const val TESR_WIND_WAKE = 0.36f
    const val TESR_PLAYER = 4
    const val TESR_PLAYER2 = 16.0

    /**
     * These equal the default radii squared: 64², 68², 160², 166² and 320².
     */
    const val NEAR_IN2 = 4096.0
    const val NEAR_OUT2 = 4624.0
    const val MID_IN2 = 25600.0
    const val MID_OUT2 = 27556.0
    const val SKIP2 = 102400.0
    const val DRAW_CAP = 256
    const val SHADOW_CAP = 32

    const val MAX_DRAW = 128
    const val MAX_SHADOW = 16
    const val MAX_VINE_DRAW = 256
    const val MAX_PHYSICS = 256
    const val OVERLAY = DRAW_CAP
    const val MAX_BANNER = 32
    const val DRAW_MIN = 4
    const val SHADOW_MIN = 2

    const val VIEW_MIN = 2
    const val VIEW_MAX = 64
    const val CHUNK_BLOCKS = 16

    const val MEDIUM_NEAR = 32
    const val MEDIUM_MID = 80
    const val MEDIUM_FAR = 128
    const val MEDIUM_DRAW = 16
    const val MEDIUM_SHADOW = 6

    /**
     * Leaving a band needs the radius widened by NEAR_HYST or MID_HYST, entering needs the plain
     * radius. With defaults, d2 = 4500 stays NEAR if already NEAR (limit 68² = 4624) and stays MID
     * if MID (entry needs 64² = 4096). mid is forced above near.
     */
    fun classify(d2: Double, prev: SwayLod, near: Int = DEFAULT_NEAR, mid: Int = DEFAULT_MID): SwayLod {
        val n = near.coerceAtLeast(1)
        val m = mid.coerceAtLeast(n + 1)
        val nearIn = n.toDouble() * n
        val nearOut = (n + NEAR_HYST).toDouble() * (n + NEAR_HYST)
        val midIn = m.toDouble() * m
        val midOut = (m + MID_HYST).toDouble() * (m + MID_HYST)
        return when (prev) {
            SwayLod.NEAR -> if (d2 <= nearOut) SwayLod.NEAR else if (d2 <= midOut) SwayLod.MID else SwayLod.FAR
            SwayLod.MID -> if (d2 <= nearIn) SwayLod.NEAR else if (d2 <= midOut) SwayLod.MID else SwayLod.FAR
            SwayLod.FAR -> if (d2 <= nearIn) SwayLod.NEAR else if (d2 <= midIn) SwayLod.MID else SwayLod.FAR
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun drawsMoving(lod: SwayLod): Boolean = true

    @Suppress("UNUSED_PARAMETER")
    fun fullPhysics(lod: SwayLod): Boolean = true

    /**
     * A grabbed assembly is admitted even past the MAX_PHYSICS cap of 256.
     */
    fun admitPhysics(already: Int, grabbed: Boolean): Boolean {
        return grabbed || already < MAX_PHYSICS
    }

    /**
     * Clamped to 2..64 chunks, so 1 gives 32 blocks and 100 gives 1024.
     */
    fun viewRangeBlocks(viewChunks: Int): Int {
        val chunks = viewChunks.coerceIn(VIEW_MIN, VIEW_MAX)
        return chunks * CHUNK_BLOCKS
    }

    @Suppress("UNUSED_PARAMETER")
    fun allParts(lod: SwayLod): Boolean = true

    fun tickStride(lod: SwayLod): Int = when (lod) {
        SwayLod.NEAR -> 1
        SwayLod.MID -> 2
        SwayLod.FAR -> 3
    }

    fun chainIters(lod: SwayLod): Int = when (lod) {
        SwayLod.NEAR -> 4
        SwayLod.MID -> 3
        SwayLod.FAR -> 2
    }

    /**
     * True when the offset points against the look vector by more than slack; with a unit look
     * vector, slack is in blocks.
     */
    fun behindView(
        dx: Double, dy: Double, dz: Double,
        lx: Double, ly: Double, lz: Double,
        slack: Double = 8.0
    ): Boolean {
        val dot = dx * lx + dy * ly + dz * lz
        return dot < -slack
    }

    /**
     * far is at least 1; the default 320 gives a limit of 102400.
     */
    fun skipTick(d2: Double, far: Int = DEFAULT_FAR): Boolean {
        val f = far.coerceAtLeast(1)
        return d2 > f.toDouble() * f
    }

    fun keepDraw(d2: Double, nthD2: Double, keep: Int = DRAW_KEEP): Boolean {
        if (d2 < 0.0) return true
        // The margin is added to the distance, not the square: nthD2 10000 and keep 32 give 132² =
        // 17424.
        val nth = sqrt(nthD2.coerceAtLeast(0.0))
        val lim = nth + keep.coerceAtLeast(0)
        return d2 <= lim * lim
    }

    fun playerMoving(speed: Float): Boolean = speed >= WALK_SPEED

    fun skipDirtyBudget(speed: Float, tick: Long = 0L): Int {
        if (playerMoving(speed)) return SKIP_DIRTY_MOVING
        return SKIP_DIRTY_CAP
    }

    fun tesrShouldSleep(
        maxDisp2: Float,
        hingeAbs: Float,
        wasAsleep: Boolean,
        grabbed: Boolean,
        wind: Float,
        playerD2: Double,
        vine: Boolean = false,
        hinged: Boolean = false
    ): Boolean {
        // Vines, hinged or grabbed assemblies, and any with a player within 4 blocks (16 squared),
        // never sleep.
        if (vine || hinged || grabbed || playerD2 <= TESR_PLAYER2) return false
        // Waking needs more motion than falling asleep: awake sleeps below 0.0016 (0.04 squared)
        // with hinge below 0.04; asleep stays so until 0.0064 or hinge 0.08.
        val dispLimit = if (wasAsleep) TESR_WAKE2 else TESR_SLEEP2
        val hingeLimit = if (wasAsleep) TESR_HINGE_WAKE else TESR_HINGE_SLEEP
        return maxDisp2 < dispLimit && hingeAbs < hingeLimit
    }

    fun ignoreFarAssembly(
        d2: Double,
        prev: SwayLod,
        mid: Int,
        overlay: Int = OVERLAY
    ): Boolean {
        if (prev != SwayLod.FAR) return false
        // Only an assembly already FAR is dropped; the radius is the larger of overlay and mid, so
        // defaults give d2 > 65536.
        val o = overlay.coerceAtLeast(mid.coerceAtLeast(1))
        return d2 > o.toDouble() * o
    }

    /**
     * World and entity collision stop at FAR; pair collision runs only at NEAR.
     */
    fun collideWorld(lod: SwayLod): Boolean = lod != SwayLod.FAR

    @Suppress("UNUSED_PARAMETER")
    fun collideEntities(lod: SwayLod): Boolean = lod != SwayLod.FAR

    @Suppress("UNUSED_PARAMETER")
    fun collidePairs(lod: SwayLod): Boolean = lod == SwayLod.NEAR

    fun clothIters(lod: SwayLod): Int = when (lod) {
        SwayLod.NEAR -> 4
        SwayLod.MID -> 3
        SwayLod.FAR -> 2
    }

    /**
     * After VineSheetMath.clampGrid, NEAR keeps the grid, MID caps it at 2 and FAR uses 1.
     */
    fun vineDrawGrid(lod: SwayLod, configured: Int): Int {
        val grid = VineSheetMath.clampGrid(configured)
        return when (lod) {
            SwayLod.NEAR -> grid
            SwayLod.MID -> min(grid, 2)
            SwayLod.FAR -> 1
        }
    }

    fun vineDrawCap(drawMax: Int): Int = drawMax.coerceIn(0, MAX_VINE_DRAW)

    /**
     * A negative cap counts as 0, so then only grabbed vines are admitted.
     */
    fun admitVine(already: Int, vineCap: Int, grabbed: Boolean): Boolean =
        grabbed || already < vineCap.coerceAtLeast(0)
}
