package dev.dorravo.visual

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * Pure cosmetic torch light for swaying blocks.
 *
 * Light falls off linearly with Manhattan distance from each sample.
 * Occlusion is not modelled.
 */
object SwayLightMath {
    /**
     * Default reach for addSectionsAround. It covers every sample whose emission is at most this,
     * because light reaches zero at Manhattan distance em.
     */
    const val RADIUS = 15
    /** Minimum movement (in blocks) before cloth republishes lights. */
    const val REMESH_MOVE = 0.08f

    /** Section radius around swaying blocks to rebuild when lights move. */
    const val REMESH_SECTION_RADIUS = 0

    /** Rebuild cooldown for client-side light ownership. */
    const val REMESH_COOLDOWN = 8

    /** Each world block is divided into this many visual subcells per axis. */
    const val VISUAL_SUBCELLS = 4

    /** Strongest temporary sway light at [x], [y], [z]; never below zero. */
    @JvmStatic
    fun extra(
        x: Int, y: Int, z: Int,
        fx: FloatArray, fy: FloatArray, fz: FloatArray,
        em: IntArray,
    ): Int {
        // count() gives the shortest array length, so mismatched arrays only read their common
        // prefix. Any empty array means no extra light.
        val n = count(fx.size, fy.size, fz.size, em.size)
        if (n == 0) return 0
        var best = 0
        // Distances are measured to the block centre. A sample at (10.5, 64.5, 3.5) with em 12
        // gives block (12, 64, 3) the value 12 - 2 = 10.
        val cx = x + 0.5f; val cy = y + 0.5f; val cz = z + 0.5f
        for (i in 0 until n) {
            // toInt() truncates toward zero, so 11.7 becomes 11. Negative results never beat best
            // = 0.
            val v = (em[i] - abs(cx - fx[i]) - abs(cy - fy[i]) - abs(cz - fz[i])).toInt()
            if (v > best) best = v
        }
        return best
    }

    /** Temporary sway light of a single continuous particle position at a block center. */
    @JvmStatic
    fun extraOne(
        x: Int, y: Int, z: Int,
        fx: Float, fy: Float, fz: Float,
        em: Int,
    ): Int {
        // Not clamped, so this goes negative once the distance exceeds em.
        return (em - abs(x + 0.5f - fx) - abs(y + 0.5f - fy) - abs(z + 0.5f - fz)).toInt()
    }

    /** Light a stamp at its old cell still contributes at one block position. */
    @JvmStatic
    fun dimOne(
        x: Int, y: Int, z: Int,
        ox: Int, oy: Int, oz: Int, em: Int,
    ): Int = (em - abs(x - ox) - abs(y - oy) - abs(z - oz)).coerceAtLeast(0)

    /**
     * Vanilla light minus the contributions of stamps that left their old
     * cell, then the brighter of that and the current sway light.
     */
    @JvmStatic
    fun brightness(
        x: Int, y: Int, z: Int,
        vanilla: Int,
        ox: IntArray, oy: IntArray, oz: IntArray,
        fx: FloatArray, fy: FloatArray, fz: FloatArray,
        em: IntArray,
    ): Int {
        var dark = vanilla
        val n = count(ox.size, oy.size, oz.size, fx.size, fy.size, fz.size, em.size)
        if (n == 0) return vanilla

        for (i in 0 until n) {
            val visX = floor(fx[i]).toInt()
            val visY = floor(fy[i]).toInt()
            val visZ = floor(fz[i]).toInt()
            // A stamp still in its old cell is already part of vanilla light, so nothing is
            // subtracted.
            if (ox[i] == visX && oy[i] == visY && oz[i] == visZ) continue
            // Integer Manhattan distance from the old cell, the same formula as dimOne.
            val d = abs(x - ox[i]) + abs(y - oy[i]) + abs(z - oz[i])
            val old = (em[i] - d).coerceAtLeast(0)
            if (old > 0) dark -= old
        }
        // Several moved stamps can subtract more than vanilla held.
        dark = dark.coerceAtLeast(0)

        // Example: vanilla 10 and a stamp that left (0, 64, 0) with em 8. Block (1, 64, 0) loses
        // 7, leaving 3. A current sway light of 6 then wins.
        return max(dark, extra(x, y, z, fx, fy, fz, em))
    }

    /** Compare against the last lit snapshot: true when the sample count
     *  changed or any sample moved at least [minMove] blocks. */
    fun movedEnough(
        fx: FloatArray, fy: FloatArray, fz: FloatArray,
        lastX: FloatArray, lastY: FloatArray, lastZ: FloatArray,
        minMove: Float = REMESH_MOVE,
    ): Boolean {
        // Different lengths mean the sample count changed. That always counts as moved.
        if (fx.size != lastX.size || fy.size != lastY.size || fz.size != lastZ.size) return true
        // Compares squared distances, so no sqrt is needed. 0.08 blocks becomes 0.0064.
        val min2 = minMove * minMove
        val n = count(fx.size, fy.size, fz.size, lastX.size, lastY.size, lastZ.size)
        for (i in 0 until n) {
            val dx = fx[i] - lastX[i]
            val dy = fy[i] - lastY[i]
            val dz = fz[i] - lastZ[i]
            if (dx * dx + dy * dy + dz * dz >= min2) return true
        }
        return false
    }

    /** Quantized cosmetic-light coordinate. */
    fun visualCell(x: Float): Int = floor(x * VISUAL_SUBCELLS).toInt()

    /** True when the current stamp matches the last one: same count and the
     *  same visual cells, origins and emission for every sample. */
    fun sameVisualStamp(
        n: Int,
        qx: IntArray, qy: IntArray, qz: IntArray,
        ox: IntArray, oy: IntArray, oz: IntArray, em: IntArray,
        lastN: Int,
        lastQx: IntArray, lastQy: IntArray, lastQz: IntArray,
        lastOx: IntArray, lastOy: IntArray, lastOz: IntArray, lastEm: IntArray,
    ): Boolean {
        if (n != lastN) return false
        // Any array shorter than n makes the stamps unequal, so no index runs past an array end.
        if (count(n, qx.size, qy.size, qz.size, ox.size, oy.size, oz.size, em.size) != n) return false
        if (count(lastN, lastQx.size, lastQy.size, lastQz.size, lastOx.size, lastOy.size, lastOz.size, lastEm.size) != n) return false
        for (i in 0 until n) {
            if (qx[i] != lastQx[i] || qy[i] != lastQy[i] || qz[i] != lastQz[i] ||
                ox[i] != lastOx[i] || oy[i] != lastOy[i] || oz[i] != lastOz[i] ||
                em[i] != lastEm[i]
            ) return false
        }
        return true
    }

    /**
     * True when the sample count changed or any sample entered a different
     * world block.
     */
    fun movedCell(
        fx: FloatArray, fy: FloatArray, fz: FloatArray,
        lastX: FloatArray, lastY: FloatArray, lastZ: FloatArray,
    ): Boolean {
        if (fx.size != lastX.size || fy.size != lastY.size || fz.size != lastZ.size) return true
        val n = count(fx.size, fy.size, fz.size, lastX.size, lastY.size, lastZ.size)
        for (i in 0 until n) {
            // Only a change of floor() counts. Movement inside the same block is ignored.
            if (floor(fx[i]) != floor(lastX[i]) ||
                floor(fy[i]) != floor(lastY[i]) ||
                floor(fz[i]) != floor(lastZ[i])
            ) return true
        }
        return false
    }

    /**
     * Returns the smallest size. With no arguments the MAX_VALUE sentinel survives and 0 is
     * returned.
     */
    private fun count(vararg sizes: Int): Int {
        var n = Int.MAX_VALUE
        for (s in sizes) if (s < n) n = s
        return if (n == Int.MAX_VALUE) 0 else n
    }

    /**
     * floorDiv rounds negatives down. Block -1 is in section -1, 15 in section 0, 16 in section 1.
     */
    fun sectionCoord(block: Int): Int = Math.floorDiv(block, 16)

    /**
     * Packs x into bits 0-21, z into bits 22-43 and y into bits 44-63. Each axis is masked, so
     * coordinates outside 22 (or 20) signed bits alias other sections.
     */
    fun sectionKey(sx: Int, sy: Int, sz: Int): Long =
        (sx.toLong() and 0x3FFFFF) or
            ((sz.toLong() and 0x3FFFFF) shl 22) or
            ((sy.toLong() and 0xFFFFF) shl 44)

    /** Add every chunk section that can receive a sway-light contribution. */
    fun addSectionsAround(
        x: Int, y: Int, z: Int,
        into: MutableSet<Long>,
        radius: Int = RADIUS,
    ) {
        // An axis-aligned box of ±radius encloses the Manhattan diamond the light can reach.
        // Example: x = 20, radius 15 gives sections 0..2.
        val minX = sectionCoord(x - radius)
        val maxX = sectionCoord(x + radius)
        val minY = sectionCoord(y - radius)
        val maxY = sectionCoord(y + radius)
        val minZ = sectionCoord(z - radius)
        val maxZ = sectionCoord(z + radius)
        for (sx in minX..maxX)
            for (sy in minY..maxY)
                for (sz in minZ..maxZ)
                    into.add(sectionKey(sx, sy, sz))
    }
}
