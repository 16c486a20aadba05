package dev.dorravo.visual

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

/**
 * Pure wind-flow math around one floor tile. Operates on a 5×5 wall permeability
 * grid (local coords: +X east, +Z south, centre (0,0)) so it is unit-testable with
 * plain arrays, no Minecraft classes.
 *
 * Given the wind direction and the tiles the wind arrives from, computes how much
 * reaches the centre and along which redirected direction it then travels.
 */
object WindFlowMath {

    const val SIZE = 5
    const val CENTER = 2
    const val CELLS = SIZE * SIZE
    /** Upper bound on transmission; a gap may focus air slightly above 1. */
    const val VENTURI_CAP = 1.15f
    const val MARCH_STEPS = 4

    /** perm index for local (dx,dz), each in [-2,2]. */
    fun index(dx: Int, dz: Int): Int =
        (dz + CENTER).coerceIn(0, SIZE - 1) * SIZE + (dx + CENTER).coerceIn(0, SIZE - 1)

    fun flow(dirX: Float, dirZ: Float, perm: FloatArray, marched: Float? = null): WindFlow {
        // Throws IllegalArgumentException unless the grid is exactly 5×5.
        require(perm.size == CELLS)
        val len = hypot(dirX.toDouble(), dirZ.toDouble()).toFloat()
        // A zero-length direction falls back to north (dirZ -1) with only the centre permeability.
        if (len < 1e-5f) return WindFlow(0f, -1f, perm[index(0, 0)].coerceIn(0f, VENTURI_CAP))
        val gx = dirX / len
        val gz = dirZ / len

        // front = one of the four cardinal neighbours (dx,dz)
        val fdx: Int
        val fdz: Int
        // Exact diagonals resolve to the X axis.
        if (abs(gx) >= abs(gz)) {
            fdx = if (gx >= 0f) 1 else -1
            fdz = 0
        } else {
            fdx = 0
            fdz = if (gz >= 0f) 1 else -1
        }
        val pCenter = perm[index(0, 0)]
        val pFront = perm[index(fdx, fdz)]
        // pA and pB are the two side neighbours. For an east front, pA is north and pB is south.
        val pA = perm[index(fdz, -fdx)]
        val pB = perm[index(-fdz, fdx)]

        // Deflect around the wall toward the more permeable diagonal (funnel through a doorway).
        var ox = gx
        var oz = gz
        if (WindPermeability.isOpaque(pFront)) {
            // Deflection is up to 0.85 toward the more open side. The 0.05 dead band leaves
            // near-equal sides undeflected.
            val mix = (1f - pFront).coerceIn(0f, 1f) * 0.85f
            if (pA > pB + 0.05f) {
                ox += fdz * mix
                oz += -fdx * mix
            } else if (pB > pA + 0.05f) {
                ox += -fdz * mix
                oz += fdx * mix
            }
        }
        val n = hypot(ox.toDouble(), oz.toDouble()).toFloat()
            .coerceAtLeast(1e-5f)
        ox /= n
        oz /= n

        var speed = 1f
        val sideMin = minOf(pA, pB)
        // A centre more open than its sides speeds flow up. Centre 1 with sides 0 gives 1.6,
        // capped at 1.15.
        if (pCenter > sideMin + 0.15f) {
            speed = (1f + 0.6f * (pCenter - sideMin).coerceIn(0f, 1f)).coerceAtMost(VENTURI_CAP)
        }

        // A caller may pass a precomputed march result to skip the march.
        val along = (marched ?: march(gx, gz, perm)) * pCenter
        val transmission = (along * speed).coerceIn(0f, VENTURI_CAP)
        return WindFlow(ox, oz, transmission)
    }

    /**
     * Upwind step (stepX, stepZ), each in {-1,0,1}. Matches [march]'s blocking geometry.
     * Writes to [out] in place.
     */
    fun writeUpwind(gx: Float, gz: Float, out: IntArray) {
        // The upwind step opposes the wind. An axis counts only if |g| ≥ 0.35, and both counting
        // gives a diagonal. The fallback below runs only for non-unit input.
        val sx = if (abs(gx) >= 0.35f) (if (gx > 0f) -1 else 1) else 0
        val sz = if (abs(gz) >= 0.35f) (if (gz > 0f) -1 else 1) else 0
        out[0] = if (sx == 0 && sz == 0) {
            if (abs(gx) >= abs(gz)) (if (gx > 0f) -1 else 1) else 0
        } else sx
        out[1] = if (sx == 0 && sz == 0) {
            if (abs(gx) < abs(gz)) (if (gz > 0f) -1 else 1) else 0
        } else sz
    }

    /** Allocating variant of [writeUpwind]. */
    fun upwindStep(gx: Float, gz: Float): Pair<Int, Int> {
        val sx = if (abs(gx) >= 0.35f) (if (gx > 0f) -1 else 1) else 0
        val sz = if (abs(gz) >= 0.35f) (if (gz > 0f) -1 else 1) else 0
        val stepX = if (sx == 0 && sz == 0) (if (abs(gx) >= abs(gz)) (if (gx > 0f) -1 else 1) else 0) else sx
        val stepZ = if (sx == 0 && sz == 0) (if (abs(gx) < abs(gz)) (if (gz > 0f) -1 else 1) else 0) else sz
        return stepX to stepZ
    }

    private fun march(gx: Float, gz: Float, perm: FloatArray): Float {
        val sx = if (abs(gx) >= 0.35f) (if (gx > 0f) -1 else 1) else 0
        val sz = if (abs(gz) >= 0.35f) (if (gz > 0f) -1 else 1) else 0
        val stepX = if (sx == 0 && sz == 0) (if (abs(gx) >= abs(gz)) (if (gx > 0f) -1 else 1) else 0) else sx
        val stepZ = if (sx == 0 && sz == 0) (if (abs(gx) < abs(gz)) (if (gz > 0f) -1 else 1) else 0) else sz
        var t = 1f
        // Multiplies factors at distances 1..2, the upwind cells inside the grid, each applied once.
        for (i in 1..CENTER) t *= WindPermeability.marchFactor(perm[index(stepX * i, stepZ * i)])
        return t
    }

    /** Matches [WindDebugMath.WALL_EAST] and the other WALL_* masks. */
    fun wallMask(perm: FloatArray): Int {
        var m = 0
        // Bits 1 E, 2 W, 4 S, 8 N, matching WindDebugMath's WALL_* values.
        if (cardinalOpaque(perm, 1, 0)) m = m or 1
        if (cardinalOpaque(perm, -1, 0)) m = m or 2
        if (cardinalOpaque(perm, 0, 1)) m = m or 4
        if (cardinalOpaque(perm, 0, -1)) m = m or 8
        return m
    }

    private fun cardinalOpaque(perm: FloatArray, dx: Int, dz: Int): Boolean {
        val a = perm[index(dx, dz)]
        val b = perm[index(dx * 2, dz * 2)]
        // A side counts as walled if either its near or far cell is opaque.
        return WindPermeability.isOpaque(min(a, b))
    }
}
