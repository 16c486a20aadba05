/*
 * Simulates a banner as a Verlet cloth of COLS×ROWS points held in flat coordinate arrays, where
 * index `row * cols + col` puts row 0 at the pinned edge. `create` lays out a flat grid at rest,
 * with previous positions equal to current ones. `step` integrates the free rows, then runs
 * several constraint passes, each followed by the optional `project` callback and a re-pin of row
 * 0, and ends by clamping the hang. The collision, coupling and blast helpers move points through
 * world space with a `BannerClothFrame` and write only current positions, so their displacement
 * becomes velocity on the next step. `sample`, `sampleNormal` and `deform` read the grid for
 * rendering, and the remaining functions pick mesh segment counts.
 */
package dev.dorravo.visual

import unnamed.BlastImpulse
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Verlet cloth for banners. One fixed-size patch is simulated in the banner's local space.
 */
object BannerClothMath {
    const val COLS = 8
    const val ROWS = 12

    /** Rest size of the cloth body, in the same unit as cubes. */
    const val FLAG_W = 20f
    const val FLAG_H = 40f
    const val FLAG_T = 1f

    /**
     * The implied per-step velocity is scaled by this factor, so each step keeps 74% of the
     * previous motion.
     */
    const val DAMPING = 0.74f
    const val GRAVITY = 54f
    const val WIND_ACCEL = 11.0f
    const val WIND_LIFT = 0.12f
    const val ITERATIONS = 8
    /**
     * `satisfy` lets a link stretch to 103% of its rest length and compress to 92% before it
     * corrects the link.
     */
    const val MAX_STRETCH = 1.03f
    const val MASS = 1.25f
    const val COLLIDE_RADIUS = 0.08f
    const val MAX_PUSH = 0.35f
    const val MODEL_SCALE = 1f
    const val SHEET_U = 12
    const val SHEET_V = 20

    fun create(
        minX: Float = -FLAG_W * 0.5f,
        minY: Float = 0f,
        minZ: Float = -FLAG_T,
        maxX: Float = FLAG_W * 0.5f,
        maxY: Float = FLAG_H,
        maxZ: Float = 0f,
    ): BannerClothSim {
        // The defaults give restW = 20/7 ≈ 2.857, restH = 40/11 ≈ 3.636 and a diagonal of about
        // 4.62.
        val cols = COLS
        val rows = ROWS
        val n = cols * rows
        val x = FloatArray(n)
        val y = FloatArray(n)
        val z = FloatArray(n)
        // All points start in the mid-plane of the thickness, at -0.5 with the defaults, so the
        // cloth begins flat.
        val pinZ = (minZ + maxZ) * 0.5f
        val spanX = maxX - minX
        val spanY = maxY - minY
        val restW = spanX / (cols - 1)
        val restH = spanY / (rows - 1)
        val diag = sqrt(restW * restW + restH * restH)

        for (row in 0 until rows) {
            val v = row.toFloat() / (rows - 1).toFloat()
            for (col in 0 until cols) {
                val u = col.toFloat() / (cols - 1).toFloat()
                val i = row * cols + col
                x[i] = minX + spanX * u
                y[i] = minY + spanY * v
                z[i] = pinZ
            }
        }

        // Previous positions equal current ones, so the cloth starts with zero velocity.
        val px = x.copyOf()
        val py = y.copyOf()
        val pz = z.copyOf()

        // minY, minX and spanX are passed as pin data, so `pinTop` can rebuild row 0 exactly as it
        // is laid out here.
        return BannerClothSim(
            cols, rows, x, y, z, px, py, pz,
            restW, restH, diag,
            minY, pinZ, minX, spanX,
        )
    }

    fun frameFromBlock(
        blockX: Int,
        blockY: Int,
        blockZ: Int,
        standing: Boolean,
        angleDeg: Float,
        scale: Float = 1f,
    ): BannerClothFrame {
        // The angle is negated before it is converted to radians; every axis term below carries f
        // = scale/16.
        val yaw = -angleDeg * (Math.PI.toFloat() / 180f)
        val c = cos(yaw)
        val s = sin(yaw)
        val f = scale / 16f
        var ox = blockX + 0.5f
        var oy = blockY.toFloat()
        var oz = blockZ + 0.5f
        // Wall banners lower the origin by the sum of the two Y offsets and move it along the
        // yaw-rotated local Z by localZ.
        if (!standing) {
            oy -= 10f / 60f
            val localY = -0.3125f
            val localZ = -0.4375f
            oy += localY
            ox += s * localZ
            oz += c * localZ
        }
        return BannerClothFrame(
            ox, oy, oz,
            c * f, 0f, -s * f,
            0f, -f, 0f,
            -s * f, 0f, -c * f,
        )
    }

    /**
     * Row 0 is rewritten to its evenly spaced rest layout with previous equal to current, so
     * pinned points never gain velocity. `step` calls this after every pass so that constraint
     * corrections cannot drift the pins.
     */
    fun pinTop(sim: BannerClothSim) {
        for (col in 0 until sim.cols) {
            val u = col.toFloat() / (sim.cols - 1).toFloat()
            sim.x[col] = sim.pinX0 + sim.pinSpan * u
            sim.y[col] = sim.pinY
            sim.z[col] = sim.pinZ
            sim.px[col] = sim.x[col]
            sim.py[col] = sim.y[col]
            sim.pz[col] = sim.z[col]
        }
    }

    fun step(
        sim: BannerClothSim,
        dt: Float,
        windX: Float,
        windY: Float,
        windZ: Float,
        windStrength: Float,
        frame: BannerClothFrame,
        project: (() -> Unit)? = null,
        iterations: Int = ITERATIONS,
    ) {
        val mass = MASS
        val gravity = FloatArray(3)
        val wind = FloatArray(3)
        // Gravity and wind are converted into the cloth's local space on every call, so a rotated
        // frame changes which local axis they act on.
        frame.worldVecToLocal(0f, -GRAVITY, 0f, gravity)
        frame.worldVecToLocal(windX, windY, windZ, wind)
        // Only the vertical wind component is damped by WIND_LIFT.
        wind[1] *= WIND_LIFT
        val n = sim.size

        // The loop starts at sim.cols, so the pinned row is never integrated.
        for (i in sim.cols until n) {
            val row = i / sim.cols
            val v = row.toFloat() / (sim.rows - 1).toFloat()

            val vx = (sim.x[i] - sim.px[i]) * DAMPING
            val vy = (sim.y[i] - sim.py[i]) * DAMPING
            val vz = (sim.z[i] - sim.pz[i]) * DAMPING

            sim.px[i] = sim.x[i]
            sim.py[i] = sim.y[i]
            sim.pz[i] = sim.z[i]

            // Wind grows down the cloth: with windStrength 1 it is 11 × 0.28 / 1.25 ≈ 2.46 at v =
            // 0 and 11 / 1.25 = 8.8 at v = 1.
            val exposedWind = WIND_ACCEL * windStrength * (0.28f + 0.72f * v) / mass
            val dt2 = dt * dt
            sim.x[i] += vx + (gravity[0] + wind[0] * exposedWind) * dt2
            sim.y[i] += vy + (gravity[1] + wind[1] * exposedWind) * dt2
            sim.z[i] += vz + (gravity[2] + wind[2] * exposedWind) * dt2
        }

        pinTop(sim)

        // Iterations are clamped to 2..8, and the extra pass below makes 3 to 9 constraint passes
        // in total.
        val loops = iterations.coerceIn(2, ITERATIONS)
        repeat(loops) {
            constrain(sim)
            project?.invoke()
            pinTop(sim)
        }
        constrain(sim)
        project?.invoke()
        pinTop(sim)
        // The hang clamp runs after the last projection, so its limits win over the constraints.
        limitHang(sim)
    }

    /** True when any free point moved more than epsilon since the last step. */
    fun moving(sim: BannerClothSim, epsilon: Float = 0.004f): Boolean {
        // Previous positions hold the state from before the last step, so this measures that
        // step's displacement against 0.004² = 1.6e-5.
        val e2 = epsilon * epsilon
        for (i in sim.cols until sim.size) {
            val dx = sim.x[i] - sim.px[i]
            val dy = sim.y[i] - sim.py[i]
            val dz = sim.z[i] - sim.pz[i]
            if (dx * dx + dy * dy + dz * dz > e2) return true
        }
        return false
    }

    /**
     * Passes run in place (Gauss–Seidel), so each constraint sees the corrections made by the ones
     * before it.
     */
    fun constrain(sim: BannerClothSim) {
        val cMax = sim.cols - 1
        val rMax = sim.rows - 1
        // Horizontal links between neighbours in each row.
        for (row in 0..rMax)
            for (c in 0 until cMax)
                satisfy(sim, sim.index(c, row), sim.index(c + 1, row), sim.restW)
        // Vertical links between neighbouring rows.
        for (r in 0 until rMax)
            for (col in 0..cMax)
                satisfy(sim, sim.index(col, r), sim.index(col, r + 1), sim.restH)
        // Both shear diagonals of every cell.
        for (r in 0 until rMax)
            for (c in 0 until cMax) {
                satisfy(sim, sim.index(c, r), sim.index(c + 1, r + 1), sim.restDiag)
                satisfy(sim, sim.index(c + 1, r), sim.index(c, r + 1), sim.restDiag)
            }
        // Bend links span two rows (r to r+2, up to 9 to 11) and resist folding in each column.
        for (r in 0 until rMax - 1)
            for (col in 0..cMax)
                satisfy(sim, sim.index(col, r), sim.index(col, r + 2), sim.restH * 2f)
    }

    fun limitHang(sim: BannerClothSim) {
        // bodyHeight equals the grid's total rest span, 40 with the defaults.
        val bodyHeight = sim.restH * (sim.rows - 1)
        for (i in sim.cols until sim.size) {
            val row = i / sim.cols
            val v = row.toFloat() / (sim.rows - 1).toFloat()
            // Free points may not rise above the pinned row's local Y.
            if (sim.y[i] < sim.pinY) sim.y[i] = sim.pinY
            // Allowed Z displacement grows from 4.5 at v = 0 to 14 at v = 1. The cap, 16.8 with
            // the defaults, only applies to taller cloths.
            val maxBillow = (4.5f + 9.5f * v).coerceAtMost(bodyHeight * 0.42f)
            val dz = sim.z[i] - sim.pinZ
            sim.z[i] = sim.pinZ + dz.coerceIn(-maxBillow, maxBillow)
        }
    }

    /** Write interpolated local-space position into `[x,y,z]`. Zero-allocation. */
    fun sample(sim: BannerClothSim, u: Float, v: Float, out: FloatArray, partial: Float = 1f) {
        // This is bilinear interpolation over the grid: u = 0.5 gives fu = 3.5, so c0 = 3 and tc =
        // 0.5.
        val fu = u.coerceIn(0f, 1f) * (sim.cols - 1)
        val fv = v.coerceIn(0f, 1f) * (sim.rows - 1)
        // Clamping to cols-2 keeps c0+1 in range, so u = 1 gives c0 = 6 and tc = 1 and lands on
        // the last column.
        val c0 = fu.toInt().coerceIn(0, sim.cols - 2)
        val r0 = fv.toInt().coerceIn(0, sim.rows - 2)
        val tc = fu - c0
        val tr = fv - r0
        val p00 = sim.index(c0, r0)
        val p10 = sim.index(c0 + 1, r0)
        val p01 = sim.index(c0, r0 + 1)
        val p11 = sim.index(c0 + 1, r0 + 1)
        out[0] = lerp(lerp(px(sim, p00, partial), px(sim, p10, partial), tc), lerp(px(sim, p01, partial), px(sim, p11, partial), tc), tr)
        out[1] = lerp(lerp(py(sim, p00, partial), py(sim, p10, partial), tc), lerp(py(sim, p01, partial), py(sim, p11, partial), tc), tr)
        out[2] = lerp(lerp(pz(sim, p00, partial), pz(sim, p10, partial), tc), lerp(pz(sim, p01, partial), pz(sim, p11, partial), tc), tr)
    }

    /**
     * A partial of 0 returns the previous position and 1 returns the current one.
     */
    private fun px(sim: BannerClothSim, i: Int, partial: Float): Float =
        sim.px[i] + (sim.x[i] - sim.px[i]) * partial

    private fun py(sim: BannerClothSim, i: Int, partial: Float): Float =
        sim.py[i] + (sim.y[i] - sim.py[i]) * partial

    private fun pz(sim: BannerClothSim, i: Int, partial: Float): Float =
        sim.pz[i] + (sim.z[i] - sim.pz[i]) * partial

    /** Unit local normal into `[x,y,z]`; +Z when the surface is degenerate. */
    fun sampleNormal(sim: BannerClothSim, u: Float, v: Float, out: FloatArray) {
        // The tangents are central differences one cell apart, clamped at the edges.
        val du = 1f / (sim.cols - 1)
        val dv = 1f / (sim.rows - 1)
        val a = FloatArray(3)
        val b = FloatArray(3)
        // The samples use partial 0, so the normal comes from the previous positions whatever
        // partial the caller renders with.
        sample(sim, (u - du).coerceIn(0f, 1f), v, a, 0f)
        sample(sim, (u + du).coerceIn(0f, 1f), v, b, 0f)
        val ux = b[0] - a[0]; val uy = b[1] - a[1]; val uz = b[2] - a[2]
        sample(sim, u, (v - dv).coerceIn(0f, 1f), a, 0f)
        sample(sim, u, (v + dv).coerceIn(0f, 1f), b, 0f)
        val vx = b[0] - a[0]; val vy = b[1] - a[1]; val vz = b[2] - a[2]
        // The normal is the cross product of the u tangent and the v tangent; a flat rest grid
        // gives +Z or -Z depending on the frame's winding.
        var nx = uy * vz - uz * vy
        var ny = uz * vx - ux * vz
        var nz = ux * vy - uy * vx
        val len = sqrt(nx * nx + ny * ny + nz * nz)
        if (len < 1e-5f) {
            out[0] = 0f; out[1] = 0f; out[2] = 1f
        } else {
            out[0] = nx / len; out[1] = ny / len; out[2] = nz / len
        }
    }

    /**
     * Deform a rigid-box vertex onto the cloth. The vertex follows the sampled cloth surface and
     * its thickness is offset along the sampled normal.
     */
    fun deform(
        sim: BannerClothSim,
        lx: Float,
        ly: Float,
        lz: Float,
        minX: Float,
        minY: Float,
        minZ: Float,
        maxX: Float,
        maxY: Float,
        maxZ: Float,
        out: FloatArray,
        partial: Float = 1f,
    ) {
        // Widths are floored at 1e-4 so a zero-size box cannot divide by zero.
        val width = (maxX - minX).coerceAtLeast(1e-4f)
        val height = (maxY - minY).coerceAtLeast(1e-4f)
        val u = (lx - minX) / width
        val v = (ly - minY) / height
        sample(sim, u, v, out, partial)
        val centreZ = (minZ + maxZ) * 0.5f
        // The vertex's offset from the box's mid-depth becomes a push along the cloth normal,
        // which keeps the thickness on a bent sheet.
        val thickness = lz - centreZ
        if (abs(thickness) > 1e-4f) {
            val n = FloatArray(3)
            sampleNormal(sim, u, v, n)
            out[0] += n[0] * thickness
            out[1] += n[1] * thickness
            out[2] += n[2] * thickness
        }
    }

    /**
     * Edges shorter than 2.4 get 1 segment, edges shorter than 28 get cols-1 (7 by default), and
     * longer ones get rows-1 (11), never fewer than 2.
     */
    fun edgeSegments(len: Float, cols: Int = 8, rows: Int = 12): Int =
        if (len < 2.4f) 1 else (if (len < 28f) cols - 1 else rows - 1).coerceAtLeast(2)

    fun qualitySheet(quality: Int): IntArray {
        // Quality 50 gives q = 0.5, which yields 12 by 19.
        val q = quality.coerceIn(0, 100) / 100f
        return intArrayOf(
            (4f + q * 16f).toInt().coerceIn(4, 20),
            (6f + q * 26f).toInt().coerceIn(6, 32),
        )
    }

    /**
     * Out-of-range grid values are clamped, so 0 behaves like 1 and 9 like 4.
     */
    fun gridSheet(grid: Int): IntArray = when (grid.coerceIn(1, 4)) {
        1 -> intArrayOf(4, 6)
        2 -> intArrayOf(8, 12)
        3 -> intArrayOf(12, 20)
        else -> intArrayOf(20, 32)
    }

    /**
     * MID caps the grid at 2 and FAR always uses 1.
     */
    fun gridForLod(grid: Int, lod: SwayLod): Int = when (lod) {
        SwayLod.NEAR -> grid.coerceIn(1, 4)
        SwayLod.MID -> min(grid.coerceIn(1, 4), 2)
        SwayLod.FAR -> 1
    }

    fun gridLabel(grid: Int): String {
        val sheet = gridSheet(grid)
        // For example, grid 2 gives "8×12".
        return "${sheet[0]}\u00d7${sheet[1]}"
    }

    /**
     * Segment counts for a cloth-replaced cube face. Thin sides contribute no segments, avoiding
     * zero-width cloth.
     */
    fun sheetSegments(
        absNx: Float, absNy: Float, absNz: Float,
        cubeW: Float, cubeH: Float, cubeD: Float,
        dSy: Float, dTy: Float,
        sheetU: Int = SHEET_U, sheetV: Int = SHEET_V,
    ): IntArray {
        // px, py and pz are the areas of the faces whose normals point along Z, Y and X
        // respectively.
        val px = cubeW * cubeH
        val py = cubeW * cubeD
        val pz = cubeH * cubeD
        val su = sheetU.coerceIn(4, 20)
        val sv = sheetV.coerceIn(6, 32)
        val nu: Int
        val nv: Int
        when {
            // The branches are tried in order. A Z-facing face needs at least 8 area for a full
            // sheet, and the two counts swap when dSy exceeds dTy.
            absNz >= absNx && absNz >= absNy && px >= 8f -> {
                if (dTy >= dSy) { nu = su; nv = sv } else { nu = sv; nv = su }
            }
            // A Y-facing face gets only U segments, while the X fallback below gets only V
            // segments.
            absNy >= absNx && absNy >= absNz && py >= 2f -> { nu = su; nv = 1 }
            pz >= 2f -> { nu = 1; nv = sv }
            else -> { nu = 1; nv = 1 }
        }
        return intArrayOf(nu, nv)
    }

    /**
     * This is bilinear interpolation: s runs a→b on one edge and d→c on the other, and t blends
     * the two edges.
     */
    fun lerp4(a: Float, b: Float, c: Float, d: Float, s: Float, t: Float): Float {
        val ab = a + (b - a) * s
        val dc = d + (c - d) * s
        return ab + (dc - ab) * t
    }

    /** Pushes free points out of a block AABB. Returns whether a point moved. */
    fun collideAabb(
        sim: BannerClothSim,
        frame: BannerClothFrame,
        minX: Float,
        minY: Float,
        minZ: Float,
        maxX: Float,
        maxY: Float,
        maxZ: Float,
        radius: Float = COLLIDE_RADIUS,
        maxPush: Float = MAX_PUSH,
    ): Boolean {
        var hit = false
        val world = FloatArray(3)
        val local = FloatArray(3)
        // Only current positions change, so each push also adds velocity on the next `step`.
        for (i in sim.cols until sim.size) {
            frame.toWorld(sim.x[i], sim.y[i], sim.z[i], world)
            val push = separatePoint(world[0], world[1], world[2], minX, minY, minZ, maxX, maxY, maxZ, radius, maxPush)
                ?: continue
            world[0] += push[0]
            world[1] += push[1]
            world[2] += push[2]
            frame.toLocal(world[0], world[1], world[2], local)
            sim.x[i] = local[0]; sim.y[i] = local[1]; sim.z[i] = local[2]
            hit = true
        }
        return hit
    }

    /** Move every free vertex with the owner block, scaled by its distance from the pinned hem. */
    fun couple(sim: BannerClothSim, frame: BannerClothFrame, vx: Float, vy: Float, vz: Float, amount: Float) {
        val local = FloatArray(3)
        frame.worldVecToLocal(vx, vy, vz, local)
        // Each free row moves by a share of the motion, from 0.35k in row 0's position to k at the
        // bottom, where k is clamped to 0.04..0.9.
        val k = amount.coerceIn(0.04f, 0.9f)
        for (i in sim.cols until sim.size) {
            val row = i / sim.cols
            val v = row.toFloat() / (sim.rows - 1).toFloat()
            val s = k * (0.35f + 0.65f * v)
            sim.x[i] += local[0] * s
            sim.y[i] += local[1] * s
            sim.z[i] += local[2] * s
        }
    }

    /** Explosion response; direction is from blast centre to cloth point. */
    fun applyBlast(
        sim: BannerClothSim,
        frame: BannerClothFrame,
        bx: Float,
        by: Float,
        bz: Float,
        radius: Float,
    ) {
        val world = FloatArray(3)
        val local = FloatArray(3)
        for (i in sim.cols until sim.size) {
            frame.toWorld(sim.x[i], sim.y[i], sim.z[i], world)
            val dx0 = world[0] - bx
            val dy0 = world[1] - by
            val dz0 = world[2] - bz
            // Each point is pushed outward by 1.55 × falloff in world units, and points whose
            // falloff is zero or less are skipped.
            val d = sqrt(dx0 * dx0 + dy0 * dy0 + dz0 * dz0)
            val w = BlastImpulse.falloff(d, radius)
            if (w <= 0f) continue
            // A point at the blast centre has no direction, so inv = 0 leaves it in place.
            val inv = if (d > 1e-4f) 1f / d else 0f
            val pushAmount = 1.55f * w
            world[0] += dx0 * inv * pushAmount
            world[1] += dy0 * inv * pushAmount
            world[2] += dz0 * inv * pushAmount
            frame.toLocal(world[0], world[1], world[2], local)
            sim.x[i] = local[0]; sim.y[i] = local[1]; sim.z[i] = local[2]
        }
    }

    /** Shortest correction vector pushing a cloth point out of an inflated block AABB. */
    fun separatePoint(
        px: Float,
        py: Float,
        pz: Float,
        minX: Float,
        minY: Float,
        minZ: Float,
        maxX: Float,
        maxY: Float,
        maxZ: Float,
        radius: Float,
        maxPush: Float,
    ): FloatArray? {
        // The box is inflated by radius, and points on its boundary still count as inside.
        val bminX = minX - radius; val bminY = minY - radius; val bminZ = minZ - radius
        val bmaxX = maxX + radius; val bmaxY = maxY + radius; val bmaxZ = maxZ + radius
        if (px < bminX || px > bmaxX || py < bminY || py > bmaxY || pz < bminZ || pz > bmaxZ) return null

        val leftX = px - bminX
        val rightX = bmaxX - px
        val fromBottom = py - bminY
        val fromTop = bmaxY - py
        val frontZ = pz - bminZ
        val backZ = bmaxZ - pz
        // The exit is through the face of smallest depth. On ties, the first matching branch below
        // wins, in the order left, right, bottom, top, front, back.
        val leastFace = minOf(leftX, rightX, fromBottom, fromTop, frontZ, backZ)

        val push = FloatArray(3)
        when (leastFace) {
            leftX -> push[0] = -leftX
            rightX -> push[0] = rightX
            fromBottom -> push[1] = -fromBottom
            fromTop -> push[1] = fromTop
            frontZ -> push[2] = -frontZ
            else -> push[2] = backZ
        }
        val length = sqrt(push[0] * push[0] + push[1] * push[1] + push[2] * push[2])
        // The push length is clamped to maxPush: a depth of 0.5 with maxPush 0.35 is scaled down
        // to 0.35.
        if (length > maxPush && length > 1e-5f) {
            val s = maxPush / length
            push[0] *= s; push[1] *= s; push[2] *= s
        }
        return push
    }

    private fun satisfy(sim: BannerClothSim, a: Int, b: Int, rest: Float) {
        val dx = sim.x[b] - sim.x[a]
        val dy = sim.y[b] - sim.y[a]
        val dz = sim.z[b] - sim.z[a]
        val d = sqrt(dx * dx + dy * dy + dz * dz)
        // Points that coincide have no direction to correct along.
        if (d < 1e-5f) return
        val maxDistance = rest * MAX_STRETCH
        // Lengths inside [0.92, 1.03] × rest leave corr at 0. For rest 3.636 and d = 4, target ≈
        // 3.745 and corr ≈ 0.064.
        val target = d.coerceIn(rest * 0.92f, maxDistance)
        val corr = (d - target) / d
        val ca = a < sim.cols
        val cb = b < sim.cols
        // A link whose ends are both in the pinned row is never corrected.
        if (ca && cb) return
        val ax = dx * corr
        val ay = dy * corr
        val az = dz * corr
        when {
            // When one end is pinned, the free end takes the whole correction; otherwise each end
            // moves half of it toward or away from the other.
            ca -> {
                sim.x[b] -= ax; sim.y[b] -= ay; sim.z[b] -= az
            }
            cb -> {
                sim.x[a] += ax; sim.y[a] += ay; sim.z[a] += az
            }
            else -> {
                val halfX = ax * 0.5f
                val halfY = ay * 0.5f
                val halfZ = az * 0.5f
                sim.x[a] += halfX; sim.y[a] += halfY; sim.z[a] += halfZ
                sim.x[b] -= halfX; sim.y[b] -= halfY; sim.z[b] -= halfZ
            }
        }
    }

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
}
