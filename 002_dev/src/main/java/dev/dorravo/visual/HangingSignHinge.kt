package dev.dorravo.visual

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

/**
 * Hanging-sign pendulum: ceiling bar, chain cuboids, rigid board.
 *
 * World unit is 1 block. Model coordinates may be 0..1 or 0..16 per block.
 */
object HangingSignHinge {

    // --- Rigid board, hull, collision ----------------------------------------

    const val BOARD_TOP = 0.625f

    /** Board centre height in model units (blocks). */
    const val BOARD_CENTER = 5f / 16f

    /** Pivot height of a wall-mounted sign's bar, in model units (blocks). */
    const val BAR_CENTER = 15f / 16f

    const val CEILING = 1f

    /** Max swing from vertical. */
    const val MAX_ANGLE = 1.57f

    /** Max |angular velocity| in rad/s. */
    const val MAX_VEL = 5.4f

    /** Steady wind torque scale. */
    const val WIND_PUSH = 3.6f

    // Part ids returned by partOf.
    const val BAR = 1
    const val CHAINS = 2
    const val BOARD = 3

    /**
     * DRAW_BAR..DRAW_BOARD equal BAR..BOARD, so keepDrawPart compares want directly with partOf.
     */
    const val DRAW_ALL = 0
    const val DRAW_BAR = 1
    const val DRAW_CHAINS = 2
    const val DRAW_BOARD = 3

    /** Swing render: board + chains, never the static bar. */
    const val DRAW_SWING = 4

    /** Radians of chain tilt per radian of board swing; the chains track the board 1:1. */
    const val CHAIN_FOLLOW = 1f

    // Model Y thresholds per part: board below, bar on top, chains between.
    private const val BOARD_MID_MAX = 0.645f
    /**
     * Ids: below 0.645 is BOARD, 0.865 and above is BAR. In 0..16 units, 10 → 0.625 BOARD, 12 →
     * 0.75 CHAINS, 14 → 0.875 BAR.
     */
    private const val BAR_MID_MIN = 0.865f

    // Board cuboid extents in model space (blocks).
    private const val BOARD_MIN_X = 1f / 16f
    private const val BOARD_MAX_X = 15f / 16f
    private const val BOARD_MIN_Z = 7f / 16f
    private const val BOARD_MAX_Z = 9f / 16f

    /** Default horizontal padding added to the board hull (blocks). */
    private const val BOARD_HULL_SKIN = 0.006f

    /**
     * One rotation step: 22.5°, about 0.3927 rad.
     */
    private const val TAU_OVER_16 = 6.2831855f / 16f

    /**
     * Only the low four bits are used, so rotation 16 equals 0.
     */
    fun yawFromRotation(rotation: Int): Float = (rotation and 15) * TAU_OVER_16

    /** Rotate a model-space XZ point about the block centre by [yaw]. */
    fun applyModelYaw(x: Float, z: Float, yaw: Float): FloatArray {
        // A near-zero yaw returns the input exactly, with no trig rounding.
        if (abs(yaw) < 1e-8f) return floatArrayOf(x, z)
        val c = cos(yaw)
        val s = sin(yaw)
        val dx = x - 0.5f
        val dz = z - 0.5f
        // (0.5, 0.5) is the block centre in 0..1 units.
        return floatArrayOf(0.5f + dx * c - dz * s, 0.5f + dx * s + dz * c)
    }

    fun isBoard(midY: Float): Boolean = partOf(midY) == BOARD

    fun keepDrawPart(want: Int, midY: Float): Boolean =
        when (want) {
            DRAW_ALL -> true
            // Keeps chains and board, leaving the static bar out of the swinging render.
            DRAW_SWING -> partOf(midY) == CHAINS || partOf(midY) == BOARD
            else -> partOf(midY) == want
        }

    fun quadMidY(y0: Float, y1: Float, y2: Float, y3: Float): Float = (y0 + y1 + y2 + y3) * 0.25f

    /** Model-space Y of the swing pivot: the bar for wall signs, the ceiling otherwise. */
    fun modelPivotY(wall: Boolean): Float = if (wall) BAR_CENTER else CEILING

    /** Model units from pivot to board centre, the swing lever. */
    fun pendulumLength(wall: Boolean): Float = modelPivotY(wall) - BOARD_CENTER

    /** Chain tilt for a given board swing. */
    fun chainAngle(board: Float): Float = board * CHAIN_FOLLOW

    fun windTorque(windAlong: Float, strength: Float, timeSeconds: Float, phase: Float): Float {
        // The gust period is 2·pi/0.82 ≈ 7.7 s with amplitude 4.4·strength; the steady part scales
        // with windAlong.
        val gust = sin(timeSeconds * 0.82f + phase) * strength * 4.4f
        return gust + windAlong * strength * WIND_PUSH
    }

    /** One damped pendulum step; optionally couples the swing to a pushing body. */
    fun step(
        angle: Float,
        vel: Float,
        dt: Float,
        accel: Float,
        mass: Float,
        length: Float = pendulumLength(true),
        coupleAlong: Float = 0f,
        coupleAmount: Float = 0f,
    ): Pair<Float, Float> {
        // Mass is clamped to 0.35..2.6 so accel/m stays bounded; a mass of 0.1 acts as 0.35. The
        // default length is pendulumLength(true) = 15/16 - 5/16 = 0.625.
        val m = mass.coerceIn(0.35f, 2.6f)
        val len = length.coerceAtLeast(0.35f)
        var v = vel * 0.91f
        // Semi-implicit Euler: velocity gets 9% damping per call, then gravity and push, and the
        // new velocity moves the angle. Gravity is -18/len·sin(angle); with len 0.625 and angle
        // 0.5 that is -28.8·0.479 ≈ -13.8 rad/s².
        v += ((-18f / len) * sin(angle) + accel / m) * dt
        if (coupleAmount > 1e-5f) v = couple(v, coupleAlong, len, mass, coupleAmount, dt)
        val a = angle + v * dt
        return clampStep(a, v)
    }

    /** Signed velocity of a body along the swing tangent (perpendicular of the hinge axis). */
    fun coupleAlong(vx: Float, vz: Float, axisX: Float, axisZ: Float): Float {
        val tx = -axisZ   // tangent = perp of the hinge axis
        val tz = axisX
        // Negated so a positive result means motion toward -perp, the side a positive angle swings
        // the board.
        return -(vx * tx + vz * tz)
    }

    /** Blend the board tip's tangential speed toward the pushing body's speed, weighted by [amount] / mass. */
    fun couple(vel: Float, playerAlongPerTick: Float, length: Float, mass: Float, amount: Float, dt: Float): Float {
        val len = length.coerceAtLeast(0.35f)
        // Floors dt so the division back to rad/s never divides by zero.
        val step = dt.coerceAtLeast(1e-4f)
        // The weight is kept within 0.04..0.9, so a push always has some effect but never fully
        // replaces the board's own speed.
        val w = (amount / mass.coerceIn(0.35f, 2.6f)).coerceIn(0.04f, 0.9f)
        val tang = vel * step * len   // endpoint tangential travel per step
        // Moves the tip's per-step travel toward the body's by weight w. With vel 2, dt 0.05, len
        // 0.625: tang = 0.0625; with a body value of 0.2 and w 0.5, v0 = 0.13125, and 0.13125 /
        // 0.03125 gives 4.2 rad/s.
        val v0 = tang + (playerAlongPerTick - tang) * w
        return v0 / (step * len)
    }

    /** True when the body box is near the sign block or overlaps the swinging board. */
    fun bodyHits(
        minX: Float, minY: Float, minZ: Float, maxX: Float, maxY: Float, maxZ: Float,
        blockX: Int, blockY: Int, blockZ: Int,
        pivotX: Float, pivotY: Float, pivotZ: Float, angle: Float, axisX: Float, axisZ: Float, length: Float,
    ): Boolean {
        // An inclusive box 0.25 blocks wider and 0.2 taller on each side of the block cell.
        if (maxX >= blockX - 0.25f && minX <= blockX + 1.25f &&
            maxY >= blockY - 0.2f && minY <= blockY + 1.2f &&
            maxZ >= blockZ - 0.25f && minZ <= blockZ + 1.25f
        ) return true
        return boardHits(
            minX, minY, minZ, maxX, maxY, maxZ,
            pivotX, pivotY, pivotZ, angle, axisX, axisZ, length,
        )
    }

    /** Horizontal offset that shears a point at [localY] for a tilt of [angle]. */
    fun shearShift(localY: Float, angle: Float, perpX: Float, perpZ: Float): FloatArray {
        // tan grows without bound near ±pi/2; the ±2.5 cap stops shear at about 1.19 rad.
        val tc = tan(angle).coerceIn(-2.5f, 2.5f)
        return floatArrayOf(-localY * tc * perpX, -localY * tc * perpZ)
    }

    /** Coarse box test around the swung board centre. */
    fun boardHits(
        minX: Float, minY: Float, minZ: Float, maxX: Float, maxY: Float, maxZ: Float,
        pivotX: Float, pivotY: Float, pivotZ: Float, angle: Float, axisX: Float, axisZ: Float, length: Float,
    ): Boolean {
        val perpX = -axisZ
        val perpZ = axisX
        val s = sin(angle)
        val c = cos(angle)
        // A positive angle moves the board centre toward -perp. At angle 0 the centre sits length
        // below the pivot.
        val cx = pivotX - s * perpX * length
        val cy = pivotY - c * length
        val cz = pivotZ - s * perpZ * length
        // Looser extents than boardHitsSolid's 0.18 and 0.34.
        val half = 0.55f
        val halfY = 0.5f
        return maxX >= cx - half && minX <= cx + half &&
            maxY >= cy - halfY && minY <= cy + halfY &&
            maxZ >= cz - half && minZ <= cz + half
    }

    /** Tighter box test around the swung board centre. */
    fun boardHitsSolid(
        minX: Float, minY: Float, minZ: Float, maxX: Float, maxY: Float, maxZ: Float,
        pivotX: Float, pivotY: Float, pivotZ: Float, angle: Float, axisX: Float, axisZ: Float, length: Float,
    ): Boolean {
        val perpX = -axisZ
        val perpZ = axisX
        val s = sin(angle)
        val c = cos(angle)
        val cx = pivotX - s * perpX * length
        val cy = pivotY - c * length
        val cz = pivotZ - s * perpZ * length
        val half = 0.18f
        val halfY = 0.34f
        return maxX >= cx - half && minX <= cx + half &&
            maxY >= cy - halfY && minY <= cy + halfY &&
            maxZ >= cz - half && minZ <= cz + half
    }

    /** Axis-aligned box around the swung board centre, as [minX, minY, minZ, maxX, maxY, maxZ]. */
    fun boardBox(
        pivotX: Float, pivotY: Float, pivotZ: Float, angle: Float, axisX: Float, axisZ: Float, length: Float,
    ): FloatArray {
        val perpX = -axisZ
        val perpZ = axisX
        val s = sin(angle)
        val c = cos(angle)
        val cx = pivotX - s * perpX * length
        val cy = pivotY - c * length
        val cz = pivotZ - s * perpZ * length
        // Half-extents along the hinge axis, across it, and vertically.
        val HSX = 0.5f
        val HSZ = 0.22f
        val HSY = 0.42f
        // Projects the box extents onto world axes. Axis (1, 0) gives hx 0.5, hz 0.22; a diagonal
        // axis gives 0.72·0.707 ≈ 0.509 for both.
        val hx = HSX * abs(axisX) + HSZ * abs(perpX)
        val hz = HSX * abs(axisZ) + HSZ * abs(perpZ)
        return floatArrayOf(cx - hx, cy - HSY, cz - hz, cx + hx, cy + HSY, cz + hz)
    }

    /** World AABB of the posed board corners, padded horizontally by [skin]. */
    fun boardHull(
        originX: Float, originY: Float, originZ: Float, pivotYLocal: Float, angle: Float,
        axisX: Float, axisZ: Float, skin: Float = BOARD_HULL_SKIN, modelYaw: Float = 0f,
    ): FloatArray {
        val chain = chainAngle(angle)
        var tminX = Float.POSITIVE_INFINITY; var tminY = Float.POSITIVE_INFINITY; var tminZ = Float.POSITIVE_INFINITY
        var tmaxX = Float.NEGATIVE_INFINITY; var tmaxY = Float.NEGATIVE_INFINITY; var tmaxZ = Float.NEGATIVE_INFINITY
        for (x in floatArrayOf(BOARD_MIN_X, BOARD_MAX_X)) {
            for (y in floatArrayOf(0f, BOARD_TOP)) {
                for (z in floatArrayOf(BOARD_MIN_Z, BOARD_MAX_Z)) {
                    val p = boardPointWorld(x, y, z, originX, originY, originZ, pivotYLocal, chain, angle, axisX, axisZ, modelYaw)
                    tminX = min(tminX, p[0])
                    tminY = min(tminY, p[1])
                    tminZ = min(tminZ, p[2])
                    tmaxX = max(tmaxX, p[0])
                    tmaxY = max(tmaxY, p[1])
                    tmaxZ = max(tmaxZ, p[2])
                }
            }
        }
        // Padding is horizontal only; the Y extent is the exact corner range.
        return floatArrayOf(tminX - skin, tminY, tminZ - skin,
            tmaxX + skin, tmaxY, tmaxZ + skin)
    }

    /** Model-space board point + pose -> world point (board rotates at its top, then with the chain at the pivot). */
    fun boardPointWorld(
        localX: Float, localY: Float, localZ: Float, originX: Float, originY: Float, originZ: Float,
        pivotYLocal: Float, chainAngle: Float, boardAngle: Float, axisX: Float, axisZ: Float, yaw: Float = 0f,
    ): FloatArray {
        val a2 = applyModelYaw(localX, localZ, yaw)
        // The board turns about its top by the difference from the chain. With CHAIN_FOLLOW 1 this
        // is 0, and rotateAroundHinge returns the point unchanged.
        val dA = boardAngle - chainAngle
        // Order matters: the board-local turn happens first, then the whole assembly turns about
        // the pivot.
        val q1 = rotateAroundHinge(a2[0], localY, a2[1], BOARD_TOP, dA, axisX, axisZ)
        val q2 = rotateAroundHinge(q1[0], q1[1], q1[2], pivotYLocal, chainAngle, axisX, axisZ)
        return floatArrayOf(originX + q2[0], originY + q2[1], originZ + q2[2])
    }

    fun hullOverlaps(originX: Float, originY: Float, originZ: Float, pivotYLocal: Float, angle: Float, axisX: Float, axisZ: Float, box: FloatArray, yaw: Float = 0f): Boolean =
        boardTouchesBox(originX, originY, originZ, pivotYLocal, angle, axisX, axisZ, box, yaw)

    /** True when any board corner lies inside [box]. */
    fun boardTouchesBox(originX: Float, originY: Float, originZ: Float, pivotYLocal: Float, angle: Float, axisX: Float, axisZ: Float, box: FloatArray, yaw: Float = 0f): Boolean {
        // Pad 0 tests the exact board. Only the eight corners are checked, so a box that a face or
        // edge crosses without holding a corner returns false.
        val c = boardCorners(originX, originY, originZ, pivotYLocal, angle, axisX, axisZ, 0f, yaw)
        for (k in c) if (k[0] >= box[0] && k[0] <= box[3] && k[1] >= box[1] && k[1] <= box[4] && k[2] >= box[2] && k[2] <= box[5]) return true
        return false
    }

    /** OBB-vs-AABB test (SAT) for the board cuboid. */
    fun boardOverlapsBox(originX: Float, originY: Float, originZ: Float, pivotYLocal: Float, angle: Float, axisX: Float, axisZ: Float, box: FloatArray, pad: Float = 0.004f, yaw: Float = 0f): Boolean =
        obbOverlapsAabb(boardCorners(originX, originY, originZ, pivotYLocal, angle, axisX, axisZ, pad, yaw), box)

    /** Board corners followed by the midpoints of its 12 edges. */
    fun boardSamples(originX: Float, originY: Float, originZ: Float, pivotYLocal: Float, angle: Float, axisX: Float, axisZ: Float): Array<FloatArray> {
        val c = boardCorners(originX, originY, originZ, pivotYLocal, angle, axisX, axisZ, 0f)
        val edges = arrayOf(
            intArrayOf(0, 1), intArrayOf(2, 3), intArrayOf(4, 5), intArrayOf(6, 7),
            intArrayOf(0, 2), intArrayOf(1, 3), intArrayOf(4, 6), intArrayOf(5, 7),
            intArrayOf(0, 4), intArrayOf(1, 5), intArrayOf(2, 6), intArrayOf(3, 7),
        )
        // Result holds 20 points: 8 corners, then 12 edge midpoints.
        return Array(c.size + edges.size) { i ->
            if (i < c.size) c[i] else {
                val e = edges[i - c.size]
                floatArrayOf((c[e[0]][0] + c[e[1]][0]) * 0.5f, (c[e[0]][1] + c[e[1]][1]) * 0.5f, (c[e[0]][2] + c[e[1]][2]) * 0.5f)
            }
        }
    }

    /** The 8 world corners of the posed board, ordered x, then y, then z. */
    fun boardCorners(originX: Float, originY: Float, originZ: Float, pivotYLocal: Float, angle: Float, axisX: Float, axisZ: Float, pad: Float = 0.004f, yaw: Float = 0f): Array<FloatArray> {
        val cY = chainAngle(angle)
        val xs = floatArrayOf(BOARD_MIN_X, BOARD_MAX_X)
        val ys = floatArrayOf(0f, BOARD_TOP)
        // Padding thickens only the board's Z extent, in model units before yaw.
        val zs = floatArrayOf(BOARD_MIN_Z - pad, BOARD_MAX_Z + pad)
        val out = Array(8) { FloatArray(3) }
        var i = 0
        // Corner index is ix·4 + iy·2 + iz. Edges between indices that differ in one bit are
        // cuboid edges, which obbOverlapsAabb and boardSamples rely on.
        for (ix in xs) for (iy in ys) for (iz in zs) {
            out[i] = boardPointWorld(ix, iy, iz, originX, originY, originZ, pivotYLocal, cY, angle, axisX, axisZ, yaw)
            i++
        }
        return out
    }

    /** Separating-axis test of the board's oriented box (8 corners) against an axis-aligned box. */
    fun obbOverlapsAabb(corners: Array<FloatArray>, box: FloatArray): Boolean {
        // With the index order above, 4-0 is the x edge, 2-0 the y edge and 1-0 the z edge. These
        // are the board's face normals because the posed board is a rigid transform of a cuboid.
        val u = axisOf(corners[4], corners[0])
        val v = axisOf(corners[2], corners[0])
        val w = axisOf(corners[1], corners[0])
        val world = arrayOf(floatArrayOf(1f, 0f, 0f), floatArrayOf(0f, 1f, 0f), floatArrayOf(0f, 0f, 1f))
        val local = arrayOf(u, v, w)
        for (axis in world) if (separatedOn(corners, box, axis)) return false
        for (axis in local) if (separatedOn(corners, box, axis)) return false
        // The nine edge-edge cross axes complete the 15-axis test. Parallel pairs give zero-length
        // axes, which separatedOn ignores.
        for (a in world) for (b in local) if (separatedOn(corners, box, cross(a, b))) return false
        return true
    }

    private fun axisOf(to: FloatArray, from: FloatArray): FloatArray =
        floatArrayOf(to[0] - from[0], to[1] - from[1], to[2] - from[2])

    private fun cross(a: FloatArray, b: FloatArray): FloatArray =
        floatArrayOf(
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0],
        )

    /** True when the corner set and the box projections onto [axis] don't overlap; degenerate axes never separate. */
    private fun separatedOn(corners: Array<FloatArray>, box: FloatArray, axis: FloatArray): Boolean {
        val len = Math.hypot(axis[0].toDouble(), Math.hypot(axis[1].toDouble(), axis[2].toDouble())).toFloat()
        // A degenerate axis has no direction to project on, so it cannot prove separation.
        if (len < 1e-6f) return false
        val nx = axis[0] / len
        val ny = axis[1] / len
        val nz = axis[2] / len
        var cMin = Float.POSITIVE_INFINITY
        var cMax = Float.NEGATIVE_INFINITY
        for (corner in corners) {
            val d = corner[0] * nx + corner[1] * ny + corner[2] * nz
            cMin = min(cMin, d)
            cMax = max(cMax, d)
        }
        var bMin = Float.POSITIVE_INFINITY
        var bMax = Float.NEGATIVE_INFINITY
        for (x in floatArrayOf(box[0], box[3])) {
            for (y in floatArrayOf(box[1], box[4])) {
                for (z in floatArrayOf(box[2], box[5])) {
                    val d = x * nx + y * ny + z * nz
                    bMin = min(bMin, d)
                    bMax = max(bMax, d)
                }
            }
        }
        // Strict comparison: projections that only touch count as overlapping.
        return cMax < bMin || bMax < cMin
    }

    /**
     * Limit the swing so the board doesn't enter any of [boxes], by reducing only its angle.
     * Boxes already touched at rest, or skipped by [skipsWorldBox], are ignored. Each contacted box
     * bisects the angle magnitude inward and damps or reverses the velocity.
     */
    fun limitAngleByHulls(
        angle: Float, vel: Float,
        originX: Float, originY: Float, originZ: Float, pivotYLocal: Float, axisX: Float, axisZ: Float,
        boxes: List<FloatArray>, ceiling: Boolean = false, yaw: Float = 0f,
    ): Pair<Float, Float> {
        var a = angle
        var v = vel
        for (box in boxes) {
            // Boxes wholly at or below the block base, or above its top when ceiling is set, are
            // never considered.
            if (skipsWorldBox(box[1], box[4], originY, ceiling)) continue
            // Boxes the board already touches at angle 0 are ignored, so a sign resting against a
            // block is not pinned at zero.
            if (boardTouchesBox(originX, originY, originZ, pivotYLocal, 0f, axisX, axisZ, box, yaw)) continue
            if (!boardTouchesBox(originX, originY, originZ, pivotYLocal, a, axisX, axisZ, box, yaw)) continue
            // Binary search for the largest angle magnitude that still touches the box.
            val dir = if (a >= 0f) 1f else -1f
            // Invariant: lo = 0 does not touch (rest contact was skipped above) and hi = |a|
            // touches. Each pass halves the gap, so after 12 passes hi is within |a|/4096 of first
            // contact, e.g. 1.2 rad gives ~0.0003 rad, on the touching side.
            var lo = 0f; var hi = abs(a)
            repeat(12) {
                val mid = (lo + hi) * 0.5f
                if (boardTouchesBox(originX, originY, originZ, pivotYLocal, dir * mid, axisX, axisZ, box, yaw)) hi = mid else lo = mid
            }
            a = dir * hi
            // Same sign means still swinging into the box, so velocity is reversed at 22% (v 3 →
            // -0.66); otherwise it is kept at 55%. This applies once per contacted box, so several
            // contacts compound.
            v = if (a * v > 0f) (-v * 0.22f) else v * 0.55f  // bounce back when moving into the box, else bleed
        }
        return clampStep(a, v)
    }

    /**
     * Should a world-Y range be skipped by the board solid filter? Boxes wholly at or below the
     * origin are skipped; with [ceiling], boxes starting at or above the block top are skipped too.
     */
    fun skipsWorldBox(minY: Float, maxY: Float, originY: Float, ceiling: Boolean = false): Boolean =
        maxY <= originY + 0.001f ||
            (ceiling && minY >= originY + CEILING - 0.001f)

    /** True when an entity [body] box overlaps the padded swinging board or the sign's own block cell. */
    fun entityHitsHangingSign(
        originX: Float, originY: Float, originZ: Float, pivotYLocal: Float,
        angle: Float, axisX: Float, axisZ: Float, body: FloatArray, yaw: Float = 0f,
    ): Boolean {
        // The 0.12 pad thickens the board for entity contact. Strict inequalities mean a body only
        // touching a cell face does not count.
        return boardOverlapsBox(originX, originY, originZ, pivotYLocal, angle,
            axisX, axisZ, body, 0.12f, yaw) ||
            (body[3] > originX && body[0] < originX + 1f &&
                body[4] > originY && body[1] < originY + 1f &&
                body[5] > originZ && body[2] < originZ + 1f)
    }

    /** Snap the chain onto a rigid arc using the end node's current angle and inter-step angular velocity. */
    fun snapToArc(
        sim: ChainSim, pivotX: Float, pivotY: Float, pivotZ: Float,
        axisX: Float, axisZ: Float, length: Float, dt: Float,
    ) {
        val last = sim.size - 1
        // Needs at least two nodes; the end node's angle drives the whole chain.
        if (last < 1) return
        val angle = angleFromOffset(sim.x[last] - pivotX, sim.y[last] - pivotY, sim.z[last] - pivotZ, axisX, axisZ)
        val prev = angleFromOffset(sim.px[last] - pivotX, sim.py[last] - pivotY, sim.pz[last] - pivotZ, axisX, axisZ)
        val dtSafe = dt.coerceAtLeast(1e-4f)
        // The wrapped difference stays within [-pi, pi] before dividing by the step.
        val omega = wrapAngleDelta(angle, prev) / dtSafe
        val (a, v) = clampStep(angle, omega)
        applyVel(sim, pivotX, pivotY, pivotZ, axisX, axisZ, a, v, dtSafe, length)
    }

    /** Swing angle of an offset from the pivot; 0 is straight down. */
    fun angleFromOffset(dx: Float, dy: Float, dz: Float, axisX: Float, axisZ: Float): Float {
        val lx = -axisZ
        val lz = axisX
        val dotL = dx * lx + dz * lz
        // An offset at or above the pivot is read as horizontal, so the result stays within
        // (-pi/2, pi/2). The negation inverts applyAngle's placement, pivot - sin·perp·dist.
        val dotY = (-dy).coerceAtLeast(1e-4f)
        return -atan2(dotL, dotY)
    }

    /** Difference of two angles wrapped into [-pi, pi]. */
    fun wrapAngleDelta(now: Float, prev: Float): Float {
        var d = now - prev
        val pi = 3.1415927f
        while (d > pi) d -= 2f * pi
        while (d < -pi) d += 2f * pi
        return d
    }

    /**
     * Horizontal push that moves the board away from a box, along the swing tangent. When the
     * board is nearly centred on the box, the side is chosen from the current [angle].
     */
    fun swingAwayDelta(
        boardCx: Float, boardCz: Float,
        boxCx: Float, boxCz: Float,
        axisX: Float, axisZ: Float,
        angle: Float, distance: Float,
    ): FloatArray {
        val perpX = -axisZ
        val perpZ = axisX
        var along = (boardCx - boxCx) * perpX + (boardCz - boxCz) * perpZ
        // When nearly centred, the push opposes the current swing side. Near rest it defaults to
        // +perp.
        if (abs(along) < 0.03f) along = if (angle > 0.04f) -1f else if (angle < -0.04f) 1f else 1f
        val s = if (along >= 0f) 1f else -1f
        // The push is limited to 0.04..0.38 blocks.
        val d = distance.coerceIn(0.04f, 0.38f)
        return floatArrayOf(perpX * s * d, perpZ * s * d)
    }

    /**
     * Sign follows the angle convention; a shorter lever gives more spin. Along 0.1, punch 2 and
     * length 0.625 give -0.32.
     */
    fun torqueFromAlong(alongPerp: Float, length: Float, punch: Float): Float =
        -alongPerp * punch / length.coerceAtLeast(0.35f)

    /** Place the chain at [angle] and set previous positions so the Verlet velocity matches [vel] (rad/s). */
    fun applyVel(
        sim: ChainSim, pivotX: Float, pivotY: Float, pivotZ: Float,
        axisX: Float, axisZ: Float, angle: Float, vel: Float, dt: Float, length: Float,
    ) {
        applyAngle(sim, pivotX, pivotY, pivotZ, axisX, axisZ, angle, length)

        // Offset each node's previous position along the arc tangent, proportional to its distance from the pivot.
        val perpX = -axisZ
        val perpZ = axisX
        // Tip arc travel per step. For example, vel 2, dt 0.05 and length 0.625 give 0.0625.
        val drift = vel * dt * length
        val c = cos(angle); val s = sin(angle)
        // Floored at 1 so a single-node chain does not divide by zero.
        val last = (sim.size - 1).coerceAtLeast(1)
        for (i in 1 until sim.size) {
            val along = drift * (i.toFloat() / last)
            // The previous position is one step back along the arc, so x - px equals the forward
            // move vel·dt·dist: (-cos·perp, +sin) scaled by along.
            sim.px[i] = sim.x[i] + c * along * perpX
            sim.py[i] = sim.y[i] - s * along
            sim.pz[i] = sim.z[i] + c * along * perpZ
        }
    }

    /** Place the chain as a straight line at swing [angle], at rest. */
    fun applyAngle(
        sim: ChainSim, pivotX: Float, pivotY: Float, pivotZ: Float,
        axisX: Float, axisZ: Float, angle: Float, length: Float,
    ) {
        val perpX = -axisZ
        val perpZ = axisX
        val s = sin(angle)
        val c = cos(angle)

        // Node 0 is pinned to the pivot with zero Verlet velocity.
        sim.x[0] = pivotX; sim.y[0] = pivotY; sim.z[0] = pivotZ
        sim.px[0] = pivotX; sim.py[0] = pivotY; sim.pz[0] = pivotZ
        val last = (sim.size - 1).coerceAtLeast(1)
        for (i in 1 until sim.size) {
            val dist = length * (i.toFloat() / last)
            val px = pivotX - s * perpX * dist
            val py = pivotY - c * dist
            val pz = pivotZ - s * perpZ * dist
            sim.x[i] = px; sim.y[i] = py; sim.z[i] = pz
            sim.px[i] = px; sim.py[i] = py; sim.pz[i] = pz
        }
    }

    /** Clamp angle/velocity to the swing limits, damping the velocity at a limit. */
    fun clampStep(angle: Float, vel: Float): Pair<Float, Float> {
        var a = angle
        var v = vel
        when {
            // At a limit, only velocity pointing back inward survives, at 12%. Above MAX_ANGLE, v
            // 2 becomes 0 and v -3 becomes -0.36.
            a > MAX_ANGLE -> { a = MAX_ANGLE; v = min(0f, v) * 0.12f }
            a < -MAX_ANGLE -> { a = -MAX_ANGLE; v = max(0f, v) * 0.12f }
        }
        v = v.coerceIn(-MAX_VEL, MAX_VEL)
        return a to v
    }

    /**
     * Rotate a model point about a horizontal hinge axis through (0.5, [pivotY], 0.5).
     * Degenerate axis or zero angle returns the point unchanged. Coordinates above 1.5 are treated
     * as 0..16 model units.
     */
    fun rotateAroundHinge(x: Float, y: Float, z: Float, pivotY: Float, angle: Float, axisX: Float, axisZ: Float): FloatArray {
        val len = Math.hypot(axisX.toDouble(), axisZ.toDouble()).toFloat()
        if (len < 1e-4f || abs(angle) < 1e-8f) return floatArrayOf(x, y, z)
        // The unit scale is chosen per point from its largest-magnitude coordinate: (8, 2, 8) uses
        // 16, (0.5, 0.3, 0.5) uses 1. The pivot is scaled to match.
        val m = max(abs(x), max(abs(y), abs(z)))
        val scale = if (m > 1.5f) 16f else 1f
        val pivotX = 0.5f * scale
        val pivotZ = 0.5f * scale
        val py = pivotY * scale
        val Lx = axisX / len
        val Lz = axisZ / len

        val px = x - pivotX
        val py2 = y - py
        val pz = z - pivotZ

        val ca = cos(angle)
        val sa = sin(angle)
        val oneMinusC = 1f - ca
        val d = px * Lx + pz * Lz

        // Rodrigues rotation with a horizontal axis (Ly = 0).
        val rx = -Lz * py2
        val ry = Lz * px - Lx * pz
        val rz = Lx * py2
        val rx2 = px * ca + rx * sa + Lx * d * oneMinusC
        val ry2 = py2 * ca + ry * sa
        val rz2 = pz * ca + rz * sa + Lz * d * oneMinusC

        return floatArrayOf(pivotX + rx2, py + ry2, pivotZ + rz2)
    }

    /** Part id by model Y. Half-open so 0.645 lands in CHAINS, not BOARD. */
    fun partOf(midY: Float): Int {
        // Fold 0..16 model units into 0..1 so one threshold set classifies both.
        val y = if (midY > 1.5f) midY / 16f else midY
        return when {
            y < BOARD_MID_MAX -> BOARD
            y >= BAR_MID_MIN -> BAR
            else -> CHAINS
        }
    }

    /** Map the sign rotation (0..15, 22.5° each) to a canonical horizontal unit axis. */
    fun axisFromRotation(rotation: Int): FloatArray {
        // Rotation 4 is pi/2, giving cos ≈ 0, sin 1, so the axis is (0, 1).
        val angle = (rotation and 15) * TAU_OVER_16
        return canonical(cos(angle), sin(angle))
    }

    /** Horizontal axis perpendicular to a facing step (stepX, stepZ). */
    fun axisFromFacing(stepX: Int, stepZ: Int): FloatArray = canonical(-stepZ.toFloat(), stepX.toFloat())

    /** Remove the component of a horizontal offset along the axis and return the perpendicular residual. */
    fun pinOffset(dx: Float, dz: Float, axisX: Float, axisZ: Float): FloatArray {
        // Expects a unit axis; pinSim normalises before calling.
        val along = dx * axisX + dz * axisZ
        return floatArrayOf(dx - along * axisX, dz - along * axisZ)
    }

    /** Keep every chain node in the swing plane through the first node. */
    fun pinSim(sim: ChainSim, axisX: Float, axisZ: Float) {
        val len = Math.hypot(axisX.toDouble(), axisZ.toDouble()).toFloat()
        if (len < 1e-4f) return
        val Lx = axisX / len
        val Lz = axisZ / len

        val ox = sim.x[0]
        // Only x and z are constrained, relative to node 0; y is left as simulated.
        val oz = sim.z[0]
        for (i in 1 until sim.size) {
            pinNode(sim, i, ox, oz, Lx, Lz)
        }
    }

    /** Swing angle of a world-space offset from the pivot; 0 is straight down. */
    fun swingAngle(dx: Float, dy: Float, dz: Float, axisX: Float, axisZ: Float): Float =
        angleFromOffset(dx, dy, dz, axisX, axisZ)

    private fun pinNode(sim: ChainSim, i: Int, ox: Float, oz: Float, Lx: Float, Lz: Float) {
        val dx = sim.x[i] - ox
        val dz = sim.z[i] - oz
        val p = pinOffset(dx, dz, Lx, Lz)
        sim.x[i] = ox + p[0]
        sim.z[i] = oz + p[1]

        // Previous positions are projected too, so the Verlet velocity gains no out-of-plane part.
        val pvx = sim.px[i] - ox
        val pvz = sim.pz[i] - oz
        val prev = pinOffset(pvx, pvz, Lx, Lz)
        sim.px[i] = ox + prev[0]
        sim.pz[i] = oz + prev[1]
    }

    /** Normalise to a unit vector with a fixed sign (x > 0, or z >= 0 when x is ~0). */
    private fun canonical(x: Float, z: Float): FloatArray {
        val len = Math.hypot(x.toDouble(), z.toDouble()).toFloat()
        // A near-zero vector falls back to the x axis.
        if (len < 0.0001f) return floatArrayOf(1f, 0f)
        var nx = x / len
        var nz = z / len
        // Opposite vectors map to one axis, so rotations r and r+8 give the same hinge; rotation 8
        // gives (-1, ~0), which becomes (1, 0).
        if (nx < -1e-4f || abs(nx) <= 1e-4f && nz < 0f) {
            nx = -nx
            nz = -nz
        }
        return floatArrayOf(nx, nz)
    }
}
