/*
 * Simulates a hanging banner as a grid of Verlet points whose top row is pinned, and samples that
 * grid to bend model vertices. create builds a flat grid. Each frame, step integrates gravity and
 * wind, alternates constrain with pinTop, runs the optional project callback, then pins again and
 * clamps with limitHang. collideAabb, couple and applyBlast change live positions but not previous
 * ones, so their shifts carry into the next step as velocity. sample, sampleNormal and deform read
 * the grid, blending previous and live positions by partial. The remaining helpers pick
 * tessellation counts, and scratch arrays held by the object are reused across calls.
 */
package dev.dorravo.visual

import unnamed.BlastImpulse
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Shared cloth integration for banner models (CPU), with solid-block collision. */
object BannerClothMath {
    /**
     * Grid of 8 by 12 points, stored row-major as row * COLS + col in create; indices below cols
     * form the pinned top row, so every per-point loop starts at sim.cols.
     */
    const val COLS = 8
    const val ROWS = 12

    const val FLAG_W = 20f   // wide fabric face (local X)
    const val FLAG_H = 40f   // pole edge (local Y)
    const val FLAG_T = 1f    // slight thickness (local Z)

    /**
     * Fraction of the last step's displacement kept as velocity each step: a free point that moved
     * 1 unit coasts about 0.74 in the next step before forces are added.
     */
    const val DAMPING = 0.74f
    const val GRAVITY = 54f
    const val WIND_ACCEL = 11f
    /**
     * Scales only the local Y part of the wind in step, after the world-to-local transform, so
     * wind mostly pushes across and out rather than along the hang.
     */
    const val WIND_LIFT = 0.12f
    const val ITERATIONS = 8
    /**
     * Upper bound in satisfy on link length relative to rest; the lower bound there is 0.92, so
     * links range from 92% to 103% of rest.
     */
    const val MAX_STRETCH = 1.03f

    const val MASS = 1.25f

    /** Free-point collision sphere radius / max per-point push (keeps it off blocks). */
    const val COLLIDE_RADIUS = 0.08f
    /**
     * Cap on the length of one separatePoint correction; a point deeper than this is only partly
     * moved out by one call.
     */
    const val MAX_PUSH = 0.35f

    const val MODEL_SCALE = 1f
    /**
     * Upper caps for tessellation counts in qualitySheet and sheetSegments.
     */
    const val SHEET_U = 8
    const val SHEET_V = 12

    /** Tessellation per grid level 1..4 (columns, rows). */
    private val GRID_SHEETS = arrayOf(
        intArrayOf(4, 6),
        intArrayOf(6, 10),
        intArrayOf(8, 12),
        intArrayOf(8, 12)
    )

    /**
     * Places the grid flat in the box's X/Y face at the middle Z, with row 0 at minY. With the
     * defaults, restW = 20/7 ≈ 2.857, restH = 40/11 ≈ 3.636 and restDiag ≈ 4.624, and the pin row
     * spans X -10..10 at Z -0.5.
     */
    fun create(
        minX: Float = -10f,
        minY: Float = 0f,
        minZ: Float = -1f,
        maxX: Float = 10f,
        maxY: Float = 40f,
        maxZ: Float = 0f
    ): BannerClothSim {
        val n = COLS * ROWS
        val x = FloatArray(n)
        val y = FloatArray(n)
        val z = FloatArray(n)
        val pz = (minZ + maxZ) * 0.5f
        val pinX0 = minX
        val pinSpan = maxX - minX
        val pinY = minY
        val pinZ = pz
        val restW = pinSpan / (COLS - 1)
        val restH = (maxY - minY) / (ROWS - 1)
        val restDiag = sqrt(restW * restW + restH * restH)

        for (row in 0 until ROWS) {
            val v = row / (ROWS - 1f)
            for (col in 0 until COLS) {
                val u = col / (COLS - 1f)
                val i = row * COLS + col
                x[i] = pinX0 + pinSpan * u
                y[i] = minY + (maxY - minY) * v
                z[i] = pz
            }
        }

        // Previous positions start equal to current ones, so the first step sees zero velocity.
        val px = x.copyOf()
        val py = y.copyOf()
        val pzPrev = z.copyOf()

        return BannerClothSim(
            cols = COLS,
            rows = ROWS,
            x = x,
            y = y,
            z = z,
            px = px,
            py = py,
            pz = pzPrev,
            restW = restW,
            restH = restH,
            restDiag = restDiag,
            pinY = pinY,
            pinZ = pinZ,
            pinX0 = pinX0,
            pinSpan = pinSpan
        )
    }

    /** Snap previous positions to live — no jump on model rebuild. */
    fun holdPose(sim: BannerClothSim) {
        // Setting previous equal to live zeroes the implicit Verlet velocity, so the next step
        // starts the cloth from rest in its current shape.
        sim.x.copyInto(sim.px)
        sim.y.copyInto(sim.py)
        sim.z.copyInto(sim.pz)
    }

    /**
     * Deep-copies every position array so the copy and the original can be stepped independently;
     * rest lengths and pin values are plain floats.
     */
    fun copyOf(sim: BannerClothSim): BannerClothSim = BannerClothSim(
        cols = sim.cols,
        rows = sim.rows,
        x = sim.x.copyOf(),
        y = sim.y.copyOf(),
        z = sim.z.copyOf(),
        px = sim.px.copyOf(),
        py = sim.py.copyOf(),
        pz = sim.pz.copyOf(),
        restW = sim.restW,
        restH = sim.restH,
        restDiag = sim.restDiag,
        pinY = sim.pinY,
        pinZ = sim.pinZ,
        pinX0 = sim.pinX0,
        pinSpan = sim.pinSpan
    )

    /** World frame for vanilla standing/wall banner model space. */
    fun frameFromBlock(
        blockX: Int,
        blockY: Int,
        blockZ: Int,
        standing: Boolean,
        angleDeg: Float,
        scale: Float = MODEL_SCALE
    ): BannerClothFrame {
        // Negates the angle and converts it to radians; s turns 1/16-block model units into blocks
        // at scale 1.
        val rad = -angleDeg * (Math.PI.toFloat() / 180f)
        val cosA = cos(rad)
        val sinA = sin(rad)
        val s = scale / 16f
        // The frame origin is the block's centre in X and Z and its base in Y.
        var tx = blockX + 0.5f
        var ty = blockY.toFloat()
        var tz = blockZ + 0.5f
        // Wall banners lower the anchor and shift it by m02 through sinA and cosA, so the offset
        // turns with the banner's angle.
        if (!standing) {
            ty -= 0.166666666f
            // Wall banner flag anchor offset (model space).
            val m00 = -0.3125f
            val m02 = -0.4375f
            ty += m00
            tx += sinA * m02
            tz += cosA * m02
        }
        return BannerClothFrame(
            tx, ty, tz,
            xx = cosA * s, xy = 0f, xz = -sinA * s,
            yx = 0f, yy = -s, yz = 0f,
            zx = -sinA * s, zy = 0f, zz = -cosA * s
        )
    }

    /**
     * Rewrites the top row onto the straight line from pinX0 to pinX0 + pinSpan at pinY and pinZ.
     * It also sets previous equal to current, so pinned points never carry velocity into the next
     * step.
     */
    fun pinTop(sim: BannerClothSim) {
        val cols = sim.cols
        for (col in 0 until cols) {
            val u = col / (sim.cols - 1f)
            val i = col
            sim.x[i] = sim.pinX0 + sim.pinSpan * u
            sim.y[i] = sim.pinY
            sim.z[i] = sim.pinZ
            sim.px[i] = sim.x[i]
            sim.py[i] = sim.y[i]
            sim.pz[i] = sim.z[i]
        }
    }

    /** [frame] maps local cloth space → world space. */
    fun step(
        sim: BannerClothSim,
        dt: Float,
        windX: Float,
        windY: Float,
        windZ: Float,
        windStrength: Float,
        frame: BannerClothFrame,
        project: (() -> Unit)? = null,
        iterations: Int = ITERATIONS
    ) {
        // gScratch and wScratch are shared by all calls; their contents only hold meaning within a
        // single step call.
        val gLocal = gScratch
        val wLocal = wScratch
        frame.worldVecToLocal(0f, -GRAVITY, 0f, gLocal)
        frame.worldVecToLocal(windX, windY, windZ, wLocal)
        wLocal[1] *= WIND_LIFT

        // Position Verlet on free points only: velocity is the last displacement times DAMPING,
        // and forces add acceleration times dt squared.
        for (i in sim.cols until sim.size) {
            val row = i / sim.cols
            val rowT = row / (sim.rows - 1f)
            val vx = (sim.x[i] - sim.px[i]) * DAMPING
            val vy = (sim.y[i] - sim.py[i]) * DAMPING
            val vz = (sim.z[i] - sim.pz[i]) * DAMPING

            sim.px[i] = sim.x[i]
            sim.py[i] = sim.y[i]
            sim.pz[i] = sim.z[i]

            // Wind weight grows from 0.28 near the pin to 1.0 at the last row. With windStrength
            // 1, the last row gets sway = 11 * 1.0 / 1.25 = 8.8, and row 1 gets about 8.8 * 0.345
            // ≈ 3.0. Gravity is not weighted.
            val radialWeight = 0.28f + 0.72f * rowT
            val sway = WIND_ACCEL * windStrength * radialWeight / MASS
            val inv = dt * dt
            sim.x[i] += vx + (gLocal[0] + wLocal[0] * sway) * inv
            sim.y[i] += vy + (gLocal[1] + wLocal[1] * sway) * inv
            sim.z[i] += vz + (gLocal[2] + wLocal[2] * sway) * inv
        }

        pinTop(sim)

        // Iterations are clamped to 2..8, so 20 runs 8 passes and 0 runs 2; one more constrain
        // follows the loop, before project.
        val iters = iterations.coerceIn(2, ITERATIONS)
        repeat(iters) {
            constrain(sim)
            pinTop(sim)
        }
        constrain(sim)
        // project may move points, so pinTop and limitHang run after it to repin and clamp
        // whatever it produced.
        project?.invoke()
        pinTop(sim)
        limitHang(sim)
    }

    /**
     * Compares squared displacement with epsilon squared to skip sqrt; the default 0.004 gives
     * 1.6e-5. Only free points are checked, and the first one over the threshold returns true.
     */
    fun moving(sim: BannerClothSim, epsilon: Float = 0.004f): Boolean {
        val eps2 = epsilon * epsilon
        for (i in sim.cols until sim.size) {
            val dx = sim.x[i] - sim.px[i]
            val dy = sim.y[i] - sim.py[i]
            val dz = sim.z[i] - sim.pz[i]
            if (dx * dx + dy * dy + dz * dz > eps2) return true
        }
        return false
    }

    /**
     * Relaxes links one at a time, each seeing earlier corrections in the same pass: horizontal
     * neighbours, vertical neighbours, both diagonals of each cell, then bend links spanning two
     * rows.
     */
    fun constrain(sim: BannerClothSim) {
        val lastCol = sim.cols - 1
        val lastRow = sim.rows - 1

        for (row in 0..lastRow) {
            for (col in 0 until lastCol) {
                satisfy(sim, sim.index(col, row), sim.index(col + 1, row), sim.restW)
            }
        }
        for (row in 0 until lastRow) {
            for (col in 0..lastCol) {
                satisfy(sim, sim.index(col, row), sim.index(col, row + 1), sim.restH)
            }
        }
        for (row in 0 until lastRow) {
            for (col in 0 until lastCol) {
                satisfy(sim, sim.index(col, row), sim.index(col + 1, row + 1), sim.restDiag)
                satisfy(sim, sim.index(col + 1, row), sim.index(col, row + 1), sim.restDiag)
            }
        }
        // Bend links join rows r and r + 2 at twice restH, running only down columns, which
        // stiffens folds between rows.
        val bendH = sim.restH * 2f
        for (row in 0 until lastRow - 1) {
            for (col in 0..lastCol) {
                satisfy(sim, sim.index(col, row), sim.index(col, row + 2), bendH)
            }
        }
    }

    /**
     * Clamps free points in local space: Y no smaller than pinY, and Z within maxBillow of pinZ.
     * maxBillow grows from 4.5 toward 14 at the last row and is capped at 42% of the full hang
     * length. With create's defaults maxDrop is 40 and the cap is 16.8, so only the row formula
     * applies.
     */
    fun limitHang(sim: BannerClothSim) {
        val maxDrop = sim.restH * (sim.rows - 1)
        for (i in sim.cols until sim.size) {
            val row = i / sim.cols
            val rowT = row / (sim.rows - 1f)
            if (sim.y[i] < sim.pinY) sim.y[i] = sim.pinY
            val maxBillow = (4.5f + 9.5f * rowT).coerceAtMost(maxDrop * 0.42f)
            val dz = sim.z[i] - sim.pinZ
            sim.z[i] = sim.pinZ + dz.coerceIn(-maxBillow, maxBillow)
        }
    }

    /** Bilinear position on cloth; [partial] blends previous→live. */
    fun sample(sim: BannerClothSim, u: Float, v: Float, out: FloatArray, partial: Float = 1f) {
        // u and v map to fractional grid coordinates. The cell index is clamped to the second-last
        // column or row, so u = 1 still has a right neighbour. With 8 columns, u = 0.5 gives cu
        // 3.5, x0 3 and tx 0.5, while u = 1 gives cu 7, x0 6 and tx 1.
        val cu = u.coerceIn(0f, 1f) * (sim.cols - 1)
        val cv = v.coerceIn(0f, 1f) * (sim.rows - 1)
        val x0 = cu.toInt().coerceIn(0, sim.cols - 2)
        val y0 = cv.toInt().coerceIn(0, sim.rows - 2)
        val tx = cu - x0
        val ty = cv - y0
        val i00 = sim.index(x0, y0)
        val i10 = sim.index(x0 + 1, y0)
        val i01 = sim.index(x0, y0 + 1)
        val i11 = sim.index(x0 + 1, y0 + 1)

        // Each corner is first blended previous→live by partial, then interpolated along u and
        // then along v.
        out[0] = lerp(lerp(atX(sim, i00, partial), atX(sim, i10, partial), tx), lerp(atX(sim, i01, partial), atX(sim, i11, partial), tx), ty)
        out[1] = lerp(lerp(atY(sim, i00, partial), atY(sim, i10, partial), tx), lerp(atY(sim, i01, partial), atY(sim, i11, partial), tx), ty)
        out[2] = lerp(lerp(atZ(sim, i00, partial), atZ(sim, i10, partial), tx), lerp(atZ(sim, i01, partial), atZ(sim, i11, partial), tx), ty)
    }

    /**
     * Scratch buffers for sampleNormal and deform, shared across calls.
     */
    private val nA = FloatArray(3)
    private val nB = FloatArray(3)
    private val nN = FloatArray(3)

    /** Surface normal from the cloth quad. */
    fun sampleNormal(sim: BannerClothSim, u: Float, v: Float, out: FloatArray) {
        // Takes central differences one grid cell apart in u and v, clamped at the edges, and
        // normalises their cross product. A near-zero cross product, as from a collapsed cell,
        // falls back to +Z. Samples use partial 1, so the normal always comes from live positions.
        val du = 1f / (sim.cols - 1f)
        val dv = 1f / (sim.rows - 1f)
        sample(sim, (u - du).coerceIn(0f, 1f), v, nA)
        sample(sim, (u + du).coerceIn(0f, 1f), v, nB)
        var tux = nB[0] - nA[0]; var tuy = nB[1] - nA[1]; var tuz = nB[2] - nA[2]
        sample(sim, u, (v - dv).coerceIn(0f, 1f), nA)
        sample(sim, u, (v + dv).coerceIn(0f, 1f), nB)
        var tvx = nB[0] - nA[0]; var tvy = nB[1] - nA[1]; var tvz = nB[2] - nA[2]
        var nx = tuy * tvz - tuz * tvy
        var ny = tuz * tvx - tux * tvz
        var nz = tux * tvy - tuy * tvx
        val len = sqrt(nx * nx + ny * ny + nz * nz)
        if (len < 1e-5f) {
            out[0] = 0f; out[1] = 0f; out[2] = 1f
            return
        }
        out[0] = nx / len; out[1] = ny / len; out[2] = nz / len
    }

    /** Deform one vertex from box-local coordinates onto the cloth surface. */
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
        partial: Float = 1f
    ) {
        // Maps the vertex's X and Y within the box to u and v on the cloth; widths are floored at
        // 1e-4 so a flat box does not divide by zero.
        val dx = (maxX - minX).coerceAtLeast(1e-4f)
        val dy = (maxY - minY).coerceAtLeast(1e-4f)
        val u = (lx - minX) / dx
        val v = (ly - minY) / dy
        sample(sim, u, v, out, partial)
        // The vertex's Z offset from the box middle becomes an offset along the cloth normal,
        // keeping the model's thickness; vertices on the middle plane skip the normal sample.
        val mid = (minZ + maxZ) * 0.5f
        val thick = lz - mid
        if (abs(thick) > 1e-4f) {
            sampleNormal(sim, u, v, nN)
            out[0] += nN[0] * thick
            out[1] += nN[1] * thick
            out[2] += nN[2] * thick
        }
    }

    /** Long edges get more points, short edges collapse. */
    fun edgeSegments(len: Float, cols: Int = COLS, rows: Int = ROWS): Int = when {
        // Edges shorter than 2.4 get one segment, edges from 28 up get rows - 1, and all others
        // get cols - 1, each at least 2. With the defaults, length 1 gives 1, 10 gives 7 and 30
        // gives 11.
        len < 2.4f -> 1
        len >= 28f -> (rows - 1).coerceAtLeast(2)
        else -> (cols - 1).coerceAtLeast(2)
    }

    /** Ribbon quality bundle: 0=min … 100=max. */
    fun qualitySheet(quality: Int): IntArray {
        // Linear in quality, truncated and then clamped: 0 gives 4×6, 25 gives 6×9, and 50 or more
        // reach the 8×12 caps.
        val t = quality.coerceIn(0, 100) / 100f
        val nx = (4f + 8f * t).toInt().coerceIn(4, SHEET_U)
        val ny = (6f + 12f * t).toInt().coerceIn(6, SHEET_V)
        return intArrayOf(nx, ny)
    }

    /** Map grid (1..4) to tessellation — pair with [gridForLod] for distance. */
    fun gridSheet(grid: Int): IntArray = GRID_SHEETS[grid.coerceIn(1, 4) - 1]

    /** Camera distance LOD: NEAR=full grid, MID=capped at 2, FAR=1. */
    fun gridForLod(grid: Int, lod: SwayLod): Int = when (lod) {
        // Out-of-range grids are clamped first, so the result is always a valid gridSheet input.
        SwayLod.NEAR -> grid.coerceIn(1, 4)
        SwayLod.MID -> grid.coerceIn(1, 2)
        SwayLod.FAR -> 1
    }

    fun gridLabel(grid: Int): String {
        // Grid 3 reads "8×12". gridSheet returns the table's own array, so callers must not modify
        // it.
        val (nx, ny) = gridSheet(grid)
        return "${nx}×$ny"
    }

    /** Per-face quality for unified cube sway. */
    fun sheetSegments(
        absNx: Float, absNy: Float, absNz: Float,
        cubeW: Float, cubeH: Float, cubeD: Float,
        dSy: Float, dTy: Float,
        sheetU: Int = SHEET_U,
        sheetV: Int = SHEET_V
    ): IntArray {
        // Chooses by the largest normal component, with ties favouring Z, then Y. A Z-facing face
        // with width * height of at least 8 gets the full grid, swapped to (maxV, maxU) when dSy
        // exceeds dTy. A Y-facing face with area of at least 2 gets (maxU, 1). Otherwise, a cubeH
        // * cubeD area of at least 2 gives (1, maxV), and anything else gives (1, 1).
        val areaFB = cubeW * cubeH
        val areaRL = cubeW * cubeD
        val areaTB = cubeH * cubeD
        // Caller-supplied sheet sizes are clamped to 4..8 and 6..12.
        val maxU = sheetU.coerceIn(4, SHEET_U)
        val maxV = sheetV.coerceIn(6, SHEET_V)
        return when {
            absNz >= absNx && absNz >= absNy && areaFB >= 8f ->
                if (dTy >= dSy) intArrayOf(maxU, maxV) else intArrayOf(maxV, maxU)
            absNy >= absNx && absNy >= absNz && areaRL >= 2f -> intArrayOf(maxU, 1)
            areaTB >= 2f -> intArrayOf(1, maxV)
            else -> intArrayOf(1, 1)
        }
    }

    /** Bilinear blend: a→b along [s] at t=0, d→c along [s] at t=1. */
    fun lerp4(a: Float, b: Float, c: Float, d: Float, s: Float, t: Float): Float {
        // With s = t = 0.5 this averages all four corners; with s = 1 and t = 1 it returns c.
        val bot = a + (b - a) * s
        val top = d + (c - d) * s
        return bot + (top - bot) * t
    }

    /**
     * Point vs axis-aligned block (world space AABB, inflated by [radius]).
     * Mutates [sim] vertices in local cloth space using world→local push directions.
     */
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
        maxPush: Float = MAX_PUSH
    ): Boolean {
        // Each free point is moved to world space, pushed out by separatePoint, converted back and
        // stored. Previous positions are left alone, so the push also shows up as velocity in the
        // next step. Returns true if any point moved.
        var moved = false
        val worldBuf = FloatArray(3)
        val localPush = FloatArray(3)
        for (i in sim.cols until sim.size) {
            frame.toWorld(sim.x[i], sim.y[i], sim.z[i], worldBuf)
            val wx = worldBuf[0]
            val wy = worldBuf[1]
            val wz = worldBuf[2]
            val push = separatePoint(
                wx, wy, wz,
                minX, minY, minZ, maxX, maxY, maxZ,
                radius, maxPush
            ) ?: continue
            worldBuf[0] = wx + push[0]
            worldBuf[1] = wy + push[1]
            worldBuf[2] = wz + push[2]
            frame.toLocal(worldBuf[0], worldBuf[1], worldBuf[2], localPush)
            sim.x[i] = localPush[0]
            sim.y[i] = localPush[1]
            sim.z[i] = localPush[2]
            moved = true
        }
        return moved
    }

    /** Coupling: world velocity → cloth push in local space, stronger toward the free end. */
    fun couple(
        sim: BannerClothSim,
        frame: BannerClothFrame,
        vx: Float,
        vy: Float,
        vz: Float,
        amount: Float
    ) {
        val vLocal = FloatArray(3)
        frame.worldVecToLocal(vx, vy, vz, vLocal)
        // amount is clamped to 0.04..0.90, so even 0 still nudges the cloth. Weight runs from j *
        // 0.35 near the pin to j at the last row; with amount 0.5, the last row moves by half the
        // local velocity vector.
        val j = amount.coerceIn(0.04f, 0.90f)
        val wvx = vLocal[0]
        val wvy = vLocal[1]
        val wvz = vLocal[2]
        for (i in sim.cols until sim.size) {
            val row = i / sim.cols
            val rowT = row / (sim.rows - 1f)
            val weight = j * (0.35f + 0.65f * rowT)
            sim.x[i] += wvx * weight
            sim.y[i] += wvy * weight
            sim.z[i] += wvz * weight
        }
    }

    /**
     * Reused by step for local gravity and wind.
     */
    private val gScratch = FloatArray(3)
    private val wScratch = FloatArray(3)

    /** Blast wave coupling: radial world impulse → cloth local (mutates [sim]). */
    fun applyBlast(
        sim: BannerClothSim,
        frame: BannerClothFrame,
        bx: Float,
        by: Float,
        bz: Float,
        radius: Float
    ) {
        // Each free point is pushed straight away from the blast centre by 1.55 * falloff world
        // units, then converted back to local space. Points with no falloff are skipped, and
        // previous positions are untouched, so the push carries on as velocity.
        val world = FloatArray(3)
        val localPush = FloatArray(3)
        for (i in sim.cols until sim.size) {
            frame.toWorld(sim.x[i], sim.y[i], sim.z[i], world)
            val dx = world[0] - bx
            val dy = world[1] - by
            val dz = world[2] - bz
            val d = sqrt(dx * dx + dy * dy + dz * dz)
            val fall = BlastImpulse.falloff(d, radius)
            if (fall <= 0f) continue
            // A point within 1e-4 of the centre has no direction and is not moved.
            val inv = if (d > 1e-4f) 1f / d else 0f
            val push = 1.55f * fall
            world[0] += dx * inv * push
            world[1] += dy * inv * push
            world[2] += dz * inv * push
            frame.toLocal(world[0], world[1], world[2], localPush)
            sim.x[i] = localPush[0]
            sim.y[i] = localPush[1]
            sim.z[i] = localPush[2]
        }
    }

    /**
     * Position correction (not impulses) so cloth stays off the solid cell.
     * Returns axis push in world space, or null if outside the safety box.
     */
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
        maxPush: Float
    ): FloatArray? {
        // Works on the box grown by radius on every side; points outside the grown box return
        // null.
        val eminX = minX - radius
        val eminY = minY - radius
        val eminZ = minZ - radius
        val emaxX = maxX + radius
        val emaxY = maxY + radius
        val emaxZ = maxZ + radius
        if (px < eminX || px > emaxX || py < eminY || py > emaxY || pz < eminZ || pz > emaxZ) {
            return null
        }
        val dLeft = px - eminX
        val dRight = emaxX - px
        val dBottom = py - eminY
        val dTop = emaxY - py
        val dBack = pz - eminZ
        val dFront = emaxZ - pz
        // The nearest grown face picks a single axis, and the push puts the point exactly on that
        // face. Ties resolve in the order left, right, bottom, top, back, front. Example: for box
        // 0..1 with radius 0.08, point (0.02, 0.5, 0.5) gives dLeft 0.1, so the push is (-0.1, 0,
        // 0) and the point lands at x = -0.08.
        val min = minOf(dLeft, dRight, dBottom, dTop, dBack, dFront)
        val push = FloatArray(3)
        when (min) {
            dLeft -> push[0] = -dLeft
            dRight -> push[0] = dRight
            dBottom -> push[1] = -dBottom
            dTop -> push[1] = dTop
            dBack -> push[2] = -dBack
            else -> push[2] = dFront
        }
        val mag = sqrt(push[0] * push[0] + push[1] * push[1] + push[2] * push[2])
        // Long pushes are scaled down to maxPush: a point at the centre of a unit box needs 0.58
        // but moves only 0.35 by default, so it stays inside.
        if (mag > maxPush && mag > 1e-5f) {
            val s = maxPush / mag
            push[0] *= s
            push[1] *= s
            push[2] *= s
        }
        return push
    }

    /**
     * Moves both ends along their link until its length lies within 0.92 to 1.03 times rest;
     * lengths already in that band are untouched. A pinned end stays put and the free end takes
     * the whole correction; links with two pinned ends or coincident points are skipped. Example:
     * rest 4 and length 5 give target 4.12 and correction 0.176, so each free end moves 0.44.
     */
    private fun satisfy(sim: BannerClothSim, a: Int, b: Int, rest: Float) {
        var dx = sim.x[b] - sim.x[a]
        var dy = sim.y[b] - sim.y[a]
        var dz = sim.z[b] - sim.z[a]
        var d = sqrt(dx * dx + dy * dy + dz * dz)
        if (d < 1e-5f) return

        val maxLen = rest * MAX_STRETCH
        val target = d.coerceIn(rest * 0.92f, maxLen)
        val correction = (d - target) / d

        val aPinned = a < sim.cols
        val bPinned = b < sim.cols
        if (aPinned && bPinned) return

        dx *= correction
        dy *= correction
        dz *= correction

        when {
            aPinned -> {
                sim.x[b] -= dx
                sim.y[b] -= dy
                sim.z[b] -= dz
            }
            bPinned -> {
                sim.x[a] += dx
                sim.y[a] += dy
                sim.z[a] += dz
            }
            else -> {
                sim.x[a] += dx * 0.5f
                sim.y[a] += dy * 0.5f
                sim.z[a] += dz * 0.5f
                sim.x[b] -= dx * 0.5f
                sim.y[b] -= dy * 0.5f
                sim.z[b] -= dz * 0.5f
            }
        }
    }

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
    /**
     * partial 0 returns the previous position, 1 the live one and 0.5 their midpoint.
     */
    private fun atX(sim: BannerClothSim, i: Int, partial: Float) =
        sim.px[i] + (sim.x[i] - sim.px[i]) * partial
    private fun atY(sim: BannerClothSim, i: Int, partial: Float) =
        sim.py[i] + (sim.y[i] - sim.py[i]) * partial
    private fun atZ(sim: BannerClothSim, i: Int, partial: Float) =
        sim.pz[i] + (sim.z[i] - sim.pz[i]) * partial
}
