package unnamed

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Pure math for bendy vine sheets.
 *
 * Degenerate tangents and near-parallel frames fall back to safe values.
 */
object VineSheetMath {
    /** Bounds for grid segments per side. */
    const val MIN_SEGS = 1
    const val MAX_SEGS = 4

    fun clampGrid(n: Int) = n.coerceIn(MIN_SEGS, MAX_SEGS)

    /**
     * A non-positive count counts as 1, so 0 gives 1 cell and 3 gives 9.
     */
    fun tessCells(segs: Int) = segs.coerceAtLeast(1) * segs.coerceAtLeast(1)

    /** Fewer than 2 segs means one flat quad; ≥2 means a tessellated patch. */
    fun tessellates(segs: Int) = segs > 1

    /** Maps quality 0..100 to grid 1..4. */
    fun qualitySegs(quality: Int): Int {
        // Out-of-range quality is clamped. The bands are 0–24 → 1, 25–61 → 2, 62–86 → 3 and 87–100
        // → 4, so the default 50 gives 2.
        val q = quality.coerceIn(0, 100)
        return when {
            q < 25 -> 1
            q < 62 -> 2
            q < 87 -> 3
            else -> MAX_SEGS
        }
    }

    /** Explicit grid wins; otherwise derive from quality (default 50). */
    fun segsFromConfig(grid: Int?, quality: Int?): Int =
        if (grid != null) clampGrid(grid) else qualitySegs(quality ?: 50)

    fun qualitySquares(quality: Int): Int {
        val s = qualitySegs(quality)
        return s * s
    }

    /** Catmull–Rom interpolation for t in [0,1]. */
    fun catmull(p0: Float, p1: Float, p2: Float, p3: Float, t: Float): Float {
        val t2 = t * t
        val t3 = t2 * t
        return 0.5f * (
            2f * p1
                + (-p0 + p2) * t
                + (2f * p0 - 5f * p1 + 4f * p2 - p3) * t2
                + (-p0 + 3f * p1 - 3f * p2 + p3) * t3
            )
    }

    /** [x],[y],[z] may be oversized scratch arrays; only [0, count) is read. */
    fun sampleChain(x: FloatArray, y: FloatArray, z: FloatArray, s: Float, out: FloatArray, count: Int = -1) {
        // An explicit count is kept between 1 and the shortest array. A negative count uses the
        // whole shortest array.
        val n = if (count >= 0) {
            count.coerceIn(1, minOf(x.size, y.size, z.size))
        } else {
            minOf(x.size, y.size, z.size)
        }
        val last = n - 1
        // A single-point chain returns that point. This also keeps coerceIn(0, last - 1) below
        // from getting an empty range, which would throw.
        if (last <= 0) {
            out[0] = x[0]
            out[1] = y[0]
            out[2] = z[0]
            return
        }
        val sc = s.coerceIn(0f, last.toFloat())
        // The index is capped at last - 1 so the end is still reachable. s = last gives i = last -
        // 1 and t = 1, which lands on the final joint.
        val i = sc.toInt().coerceIn(0, last - 1)
        val t = sc - i
        // At the chain ends the missing neighbours repeat the end joint, so Catmull–Rom always has
        // four points.
        val i0 = (i - 1).coerceAtLeast(0)
        val i1 = i
        val i2 = (i + 1).coerceAtMost(last)
        val i3 = (i + 2).coerceAtMost(last)
        out[0] = catmull(x[i0], x[i1], x[i2], x[i3], t)
        out[1] = catmull(y[i0], y[i1], y[i2], y[i3], t)
        out[2] = catmull(z[i0], z[i1], z[i2], z[i3], t)
    }

    /** Central-difference tangent at a joint; falls back to straight down when degenerate. */
    fun tangentAt(x: FloatArray, y: FloatArray, z: FloatArray, joint: Int, out: FloatArray, count: Int = -1) {
        val n = if (count >= 0) {
            count.coerceIn(1, minOf(x.size, y.size, z.size))
        } else {
            minOf(x.size, y.size, z.size)
        }
        val last = n - 1
        // End joints use a one-sided difference. With one point a == b, the result is zero and
        // falls back to down.
        val a = (joint - 1).coerceAtLeast(0)
        val b = (joint + 1).coerceAtMost(last)
        out[0] = x[b] - x[a]
        out[1] = y[b] - y[a]
        out[2] = z[b] - z[a]
        if (len2(out[0], out[1], out[2]) < 1e-8f) {
            out[0] = 0f
            out[1] = -1f
            out[2] = 0f
        }
    }

    /**
     * Rotates v by the rotation taking straight down onto the target direction.
     * Nearly parallel and antipodal targets are handled without a rotation axis.
     */
    fun applyFromDown(vx: Float, vy: Float, vz: Float, toX: Float, toY: Float, toZ: Float, out: FloatArray) {
        val tl = sqrt(len2(toX, toY, toZ)).coerceAtLeast(1e-6f)
        val tx = toX / tl
        val ty = toY / tl
        val tz = toZ / tl
        // c is the cosine between down (0,-1,0) and the target, since their dot product is -ty.
        val c = -ty
        if (c > 0.9995f) {
            out[0] = vx
            out[1] = vy
            out[2] = vz
            return
        }
        if (c < -0.9995f) {
            out[0] = -vx
            out[1] = vy
            out[2] = -vz
            return
        }
        // The axis is down × target = (-tz, 0, tx), which is always horizontal, so ay stays 0.
        var ax = -tz
        var ay = 0f
        val az = tx
        val al = sqrt(len2(ax, ay, az)).coerceAtLeast(1e-6f)
        ax /= al
        ay /= al
        val nz = az / al
        val z = nz
        // The clamp absorbs rounding that would push 1 - c² slightly below zero.
        val s = sqrt((1f - c * c).coerceAtLeast(0f))
        val ic = 1f - c
        // Rodrigues' rotation matrix for unit axis (ax, ay, z) with cosine c and sine s.
        out[0] = (c + ax * ax * ic) * vx + (ax * ay * ic - z * s) * vy + (ax * z * ic + ay * s) * vz
        out[1] = (ay * ax * ic + z * s) * vx + (c + ay * ay * ic) * vy + (ay * z * ic - ax * s) * vz
        out[2] = (z * ax * ic - ay * s) * vx + (z * ay * ic + ax * s) * vy + (c + z * z * ic) * vz
    }

    fun faceNormal(avgX: Float, avgZ: Float, scale: Float, out: FloatArray) {
        // Offset from the cell centre. The larger horizontal offset picks the axis, and ties go to
        // X. For example, 14 and 9 at scale 16 give 0.375 vs 0.0625, so the normal is +X.
        val hx = avgX / scale - 0.5f
        val hz = avgZ / scale - 0.5f
        if (abs(hx) >= abs(hz)) {
            out[0] = if (hx >= 0f) 1f else -1f
            out[1] = 0f
            out[2] = 0f
        } else {
            out[0] = 0f
            out[1] = 0f
            out[2] = if (hz >= 0f) 1f else -1f
        }
    }

    /** Models in 0..16 units scale by 16; 0..1 models by 1. */
    fun modelScale(maxAbs: Float): Float = if (maxAbs > 2f) 16f else 1f

    /**
     * Maps sheet coordinate ([u], [v]) of segment [index] onto the spine.
     * v = 1 sits at joint [index], v = 0 at the next joint; u spreads across the width.
     * [restNx],[restNz] are the rest normal in the horizontal plane.
     * Temps: [tmpTan] tangent, [tmpN]/[tmpW] normal/width axis, [tmpP] spine point — no allocs.
     */
    fun warp(
        u: Float, v: Float, restNx: Float, restNz: Float,
        x: FloatArray, y: FloatArray, z: FloatArray, index: Int,
        tmpTan: FloatArray, tmpN: FloatArray, tmpW: FloatArray, tmpP: FloatArray,
        out: FloatArray, count: Int = -1,
    ) {
        val n = if (count >= 0) {
            count.coerceIn(1, minOf(x.size, y.size, z.size))
        } else {
            minOf(x.size, y.size, z.size)
        }
        val last = n - 1
        // Spine point on the smoothed chain.
        val sv = index + (1f - v.coerceIn(0f, 1f))
        sampleChain(x, y, z, sv, tmpP, n)

        // Frames at the two neighbouring joints, blended by the fraction of [sv].
        val i0 = sv.toInt().coerceIn(0, last)
        val i1 = (i0 + 1).coerceAtMost(last)
        val w = (sv - i0).coerceIn(0f, 1f)
        // The second axesAt call overwrites tmpN and tmpW, so the first frame is copied out
        // beforehand.
        axesAt(x, y, z, i0, restNx, restNz, tmpTan, tmpN, tmpW, n)
        val n0x = tmpN[0]; val n0y = tmpN[1]; val n0z = tmpN[2]
        val w0x = tmpW[0]; val w0y = tmpW[1]; val w0z = tmpW[2]
        axesAt(x, y, z, i1, restNx, restNz, tmpTan, tmpN, tmpW, n)

        val nx = n0x + (tmpN[0] - n0x) * w; val ny = n0y + (tmpN[1] - n0y) * w; val nz = n0z + (tmpN[2] - n0z) * w
        val wx = w0x + (tmpW[0] - w0x) * w; val wy = w0y + (tmpW[1] - w0y) * w; val wz = w0z + (tmpW[2] - w0z) * w
        val uu = u.coerceIn(0f, 1f) - 0.5f
        // The sheet is pushed half a unit along the normal, and u spans ±0.5 of the width.
        out[0] = tmpP[0] + nx * 0.5f + wx * uu
        out[1] = tmpP[1] + ny * 0.5f + wy * uu
        out[2] = tmpP[2] + nz * 0.5f + wz * uu
    }

    /** Packs the raw bits of (u,v) into one Long. */
    fun packUv(u: Float, v: Float): Long =
        (u.toRawBits().toLong() shl 32) or (v.toRawBits().toLong() and 0xFFFF_FFFFL)

    /**
     * ushr keeps u's sign bit from spreading into the result.
     */
    fun unpackU(packed: Long): Float = Float.fromBits((packed ushr 32).toInt())

    fun unpackV(packed: Long): Float = Float.fromBits(packed.toInt())

    /**
     * Corners run a, b, c, d around the quad: (s,t) = (0,0) gives a, (1,0) gives b, (1,1) gives c
     * and (0,1) gives d.
     */
    fun lerp4(a: Float, b: Float, c: Float, d: Float, s: Float, t: Float): Float {
        val ab = a + (b - a) * s
        val dc = d + (c - d) * s
        return ab + (dc - ab) * t
    }

    private fun axesAt(
        x: FloatArray, y: FloatArray, z: FloatArray, joint: Int, restNx: Float, restNz: Float,
        tan: FloatArray, outN: FloatArray, outW: FloatArray, count: Int = -1,
    ) {
        tangentAt(x, y, z, joint, tan, count)
        applyFromDown(restNx, 0f, restNz, tan[0], tan[1], tan[2], outN)
        // The width axis is the rest normal turned a quarter-turn about Y. Both get the same
        // rotation, so they stay perpendicular.
        applyFromDown(-restNz, 0f, restNx, tan[0], tan[1], tan[2], outW)
    }

    private fun len2(x: Float, y: Float, z: Float) = x * x + y * y + z * z
}
