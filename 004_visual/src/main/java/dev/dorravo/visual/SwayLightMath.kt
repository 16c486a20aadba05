/*
 * Computes block light from emitters whose visual position has drifted off their block, and
 * decides when a remesh is due. brightness removes the light an emitter stamped at its origin
 * cell, then takes the brighter of that and extra's light from the float position. movedEnough,
 * movedCell and sameVisualStamp compare current values with the last ones the caller kept. The
 * section helpers turn a block radius into packed 16-block section keys.
 */
package dev.dorravo.visual

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/** Shared smooth light/remesh stamp policy for swaying blocks. */
object SwayLightMath {
    const val RADIUS = 15
    const val REMESH_MOVE = 0.16f
    const val REMESH_SECTION_RADIUS = 0
    const val REMESH_COOLDOWN = 16
    const val VISUAL_SUBCELLS = 4

    @JvmStatic
    fun extra(x: Int, y: Int, z: Int, fx: FloatArray, fy: FloatArray, fz: FloatArray, em: IntArray): Int {
        // Only the first n entries count, n being the shortest array. Falloff is taxicab distance
        // from the block centre: block (0,0,0), emitter at (2.0,0.5,0.5), em 10 gives 10 - 1.5 =
        // 8.5, truncated to 8. Starting best at 0 drops negative values.
        val n = count(em.size, fx.size, fy.size, fz.size)
        if (n == 0) return 0
        var best = 0
        val cx = x + 0.5f
        val cy = y + 0.5f
        val cz = z + 0.5f
        for (i in 0 until n) {
            val dx = abs(cx - fx[i])
            val dy = abs(cy - fy[i])
            val dz = abs(cz - fz[i])
            val v = (em[i] - dx - dy - dz).toInt()
            if (v > best) best = v
        }
        return best
    }

    @JvmStatic
    fun extraOne(x: Int, y: Int, z: Int, fx: Float, fy: Float, fz: Float, em: Int): Int {
        val dx = abs(x + 0.5f - fx)
        val dy = abs(y + 0.5f - fy)
        val dz = abs(z + 0.5f - fz)
        // Unlike extra, this result is not clamped and can be negative.
        return (em - dx - dy - dz).toInt()
    }

    /**
     * Integer-cell version, floored at 0: em 14 at taxicab distance 3 gives 11.
     */
    @JvmStatic
    fun dimOne(
        x: Int, y: Int, z: Int,
        ox: Int, oy: Int, oz: Int, em: Int
    ): Int = (em - abs(x - ox) - abs(y - oy) - abs(z - oz)).coerceAtLeast(0)

    @JvmStatic
    fun brightness(
        x: Int, y: Int, z: Int, vanilla: Int,
        ox: IntArray, oy: IntArray, oz: IntArray,
        fx: FloatArray, fy: FloatArray, fz: FloatArray, em: IntArray
    ): Int {
        var v = vanilla
        val n = count(em.size, ox.size, oy.size, oz.size, fx.size, fy.size, fz.size)
        if (n == 0) return vanilla
        for (i in 0 until n) {
            val visX = floor(fx[i]).toInt()
            val visY = floor(fy[i]).toInt()
            val visZ = floor(fz[i]).toInt()
            // Nothing is removed for an emitter whose float position still floors to its origin
            // cell.
            if (ox[i] == visX && oy[i] == visY && oz[i] == visZ) continue
            val d = abs(x - ox[i]) + abs(y - oy[i]) + abs(z - oz[i])
            // Example: vanilla 12, em 14, query one block from the origin gives contrib 13, so v =
            // -1, clamped to 0 before the max with extra.
            val contrib = (em[i] - d).coerceAtLeast(0)
            if (contrib > 0) v -= contrib
        }
        v = v.coerceAtLeast(0)
        return max(v, extra(x, y, z, fx, fy, fz, em))
    }

    fun movedEnough(
        fx: FloatArray, fy: FloatArray, fz: FloatArray,
        lastX: FloatArray, lastY: FloatArray, lastZ: FloatArray,
        minMove: Float = REMESH_MOVE
    ): Boolean {
        // Differing lengths count as moved; otherwise any entry moving at least minMove (0.16 by
        // default, 0.0256 squared) does.
        if (fx.size != lastX.size || fy.size != lastY.size || fz.size != lastZ.size) return true
        val minSq = minMove * minMove
        val n = count(fx.size, fy.size, fz.size, lastX.size, lastY.size, lastZ.size)
        for (i in 0 until n) {
            val dx = fx[i] - lastX[i]
            val dy = fy[i] - lastY[i]
            val dz = fz[i] - lastZ[i]
            if (dx * dx + dy * dy + dz * dz >= minSq) return true
        }
        return false
    }

    /**
     * Four sub-cells per block: 1.3 gives 5 and -0.1 gives -1, because floor rounds down.
     */
    fun visualCell(x: Float): Int = floor(x * VISUAL_SUBCELLS.toFloat()).toInt()

    fun sameVisualStamp(
        n: Int,
        qx: IntArray, qy: IntArray, qz: IntArray,
        ox: IntArray, oy: IntArray, oz: IntArray, em: IntArray,
        lastN: Int,
        lastQx: IntArray, lastQy: IntArray, lastQz: IntArray,
        lastOx: IntArray, lastOy: IntArray, lastOz: IntArray, lastEm: IntArray
    ): Boolean {
        if (n != lastN) return false
        // count(n, sizes) equals n only when every array holds at least n entries.
        val curCount = count(n, qx.size, qy.size, qz.size, ox.size, oy.size, oz.size, em.size)
        if (curCount != n) return false
        val lastCount = count(lastN, lastQx.size, lastQy.size, lastQz.size, lastOx.size, lastOy.size, lastOz.size, lastEm.size)
        if (lastCount != n) return false
        for (i in 0 until n) {
            if (qx[i] != lastQx[i] || qy[i] != lastQy[i] || qz[i] != lastQz[i] ||
                ox[i] != lastOx[i] || oy[i] != lastOy[i] || oz[i] != lastOz[i] || em[i] != lastEm[i]
            ) return false
        }
        return true
    }

    fun movedCell(
        fx: FloatArray, fy: FloatArray, fz: FloatArray,
        lastX: FloatArray, lastY: FloatArray, lastZ: FloatArray
    ): Boolean {
        if (fx.size != lastX.size || fy.size != lastY.size || fz.size != lastZ.size) return true
        val n = count(fx.size, fy.size, fz.size, lastX.size, lastY.size, lastZ.size)
        for (i in 0 until n) {
            // True once any coordinate crosses a whole-block boundary, however small the move.
            if (floor(fx[i]) != floor(lastX[i]) ||
                floor(fy[i]) != floor(lastY[i]) ||
                floor(fz[i]) != floor(lastZ[i])
            ) return true
        }
        return false
    }

    private fun count(vararg sizes: Int): Int {
        var n = Int.MAX_VALUE
        for (s in sizes) if (s < n) n = s
        // Returns the smallest size, or 0 when none are passed.
        return if (n == Int.MAX_VALUE) 0 else n
    }

    fun sectionCoord(block: Int): Int = Math.floorDiv(block, 16)

    /**
     * x takes bits 0-21, z bits 22-43 and y bits 44-63; masking keeps the low bits of negatives,
     * so keys stay distinct only while coordinates fit those widths.
     */
    fun sectionKey(sx: Int, sy: Int, sz: Int): Long =
        (sx.toLong() and 0x3FFFFFL) or
                ((sz.toLong() and 0x3FFFFFL) shl 22) or
                ((sy.toLong() and 0xFFFFFL) shl 44)

    /**
     * With RADIUS 15 around x = 0, blocks -15..15 span sections -1..0, giving 8 sections in all;
     * the set drops duplicates.
     */
    fun addSectionsAround(x: Int, y: Int, z: Int, into: MutableSet<Long>, radius: Int = RADIUS) {
        val minX = sectionCoord(x - radius)
        val maxX = sectionCoord(x + radius)
        val minY = sectionCoord(y - radius)
        val maxY = sectionCoord(y + radius)
        val minZ = sectionCoord(z - radius)
        val maxZ = sectionCoord(z + radius)
        for (sx in minX..maxX) for (sy in minY..maxY) for (sz in minZ..maxZ) {
            into.add(sectionKey(sx, sy, sz))
        }
    }
}
