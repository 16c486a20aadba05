/*
 * Simulates a chain that hangs from a first node (the pivot) using position-based Verlet
 * integration, and provides the collision and overlap geometry that the chain and its callers use.
 * A ChainSim holds parallel arrays of current and previous coordinates plus one rest length per
 * link. Velocity is read as current minus previous, so any routine that shifts only the current
 * position adds velocity, while one that shifts both leaves velocity unchanged. step integrates
 * gravity and wind, then constrain alternates length solves, bend smoothing and an optional caller
 * projection. The geometric helpers return push or clip vectors, which callers apply through
 * project, displace or the velocity-rejection routines.
 */
package dev.dorravo.visual

import unnamed.BlastImpulse
import kotlin.math.min
import kotlin.math.sqrt

/** Verlet rope simulation. */
object ChainPhysics {
    /**
     * Acceleration values are multiplied by dt*dt in step. DAMPING scales the carried displacement
     * once per step, so a free node keeps 91% of its last step's motion whatever dt is.
     */
    const val GRAVITY = 18f
    const val DAMPING = 0.91f
    const val WIND_ACCEL = 16f
    /**
     * solve leaves a link alone while its length lies within [rest*MIN_LINK_FRACTION,
     * rest*MAX_LINK_STRETCH] and corrects only the excess beyond that band. For rest 1 the band is
     * 0.96 to 1.04.
     */
    const val MAX_LINK_STRETCH = 1.04f
    const val MIN_LINK_FRACTION = 0.96f
    /**
     * constrain runs this many solve rounds and then one more, giving seven length passes per
     * call.
     */
    const val ITERATIONS = 6
    /**
     * bump clamps each impulse component to ±0.45 before applying this scale, so a bumped node
     * moves at most 0.405 per axis.
     */
    const val BUMP_IMPULSE = 0.9f
    /**
     * Default cap for sphere and box pushes, so a deep overlap resolves over several calls instead
     * of in one jump.
     */
    const val MAX_COLLISION_PUSH = 0.38f
    /**
     * Larger default cap used by the capsule routines and by pushChainOutOfBoxes.
     */
    const val WORLD_MAX_PUSH = 4f
    /**
     * Extra clearance added to pushes so a resolved shape ends slightly outside rather than
     * exactly touching. Four times this value is the minimum overlap that separateSpheres and
     * deepestCapsuleHit react to.
     */
    const val COLLISION_SKIN = 0.002f
    /**
     * clipMotion subtracts this from the sweep parameter, which is a fraction of the move, so the
     * gap it leaves is this value times the move's length. isVerticalApproach uses it as a plain
     * distance.
     */
    const val CLIP_BACKOFF = 0.001f

    /**
     * Node 0 is placed at the pivot and node i+1 at centers[i]; each centre must hold at least
     * three values. Rest lengths are measured from these starting positions, so the chain's shape
     * at creation defines its link lengths. With an empty list the chain is only the pivot and has
     * no links.
     */
    fun create(
        pivotX: Float,
        pivotY: Float,
        pivotZ: Float,
        centers: List<FloatArray>,
    ): ChainSim {
        val n = centers.size + 1
        val x = FloatArray(n)
        val y = FloatArray(n)
        val z = FloatArray(n)
        x[0] = pivotX
        y[0] = pivotY
        z[0] = pivotZ
        centers.forEachIndexed { i, c ->
            x[i + 1] = c[0]
            y[i + 1] = c[1]
            z[i + 1] = c[2]
        }
        val rest = FloatArray(n - 1)
        for (i in 0 until n - 1) {
            // Links shorter than 0.35 get rest length 0.35. For example, a pivot at y 0 with a
            // first centre at y -0.2 starts with a 0.2 link, and solve then pushes that node out
            // to at least 0.336 (0.35*0.96).
            rest[i] = dist(x[i], y[i], z[i], x[i + 1], y[i + 1], z[i + 1]).coerceAtLeast(0.35f)
        }
        // Previous positions start as copies of the current ones, so every node starts with zero
        // velocity. Separate copies are needed because the two sets of arrays are mutated
        // independently.
        return ChainSim(x, y, z, x.copyOf(), y.copyOf(), z.copyOf(), rest)
    }

    /**
     * Runs one Verlet step. Each non-pivot node keeps its damped previous displacement, gravity
     * and wind times dt squared are added, and the chain is then re-constrained. mass is clamped
     * to 0.35..2.6 and drive to 0.25..1.4 before they scale the wind, so heavier chains sway less.
     */
    fun step(
        sim: ChainSim,
        dt: Float,
        windX: Float,
        windY: Float,
        windZ: Float,
        windStrength: Float,
        mass: Float = 1f,
        drive: Float = 1f,
        swayMul: Float = 1f,
        bend: Float = 0.12f,
        project: (() -> Unit)? = null,
    ) {
        val n = sim.size
        val inertia = mass.coerceIn(0.35f, 2.6f)
        val driveClamped = drive.coerceIn(0.25f, 1.4f)
        // The pivot (index 0) is not integrated. A chain with only the pivot skips this loop, so
        // the division by n - 1 below never sees zero.
        for (i in 1 until n) {
            val vx = (sim.x[i] - sim.px[i]) * DAMPING
            val vy = (sim.y[i] - sim.py[i]) * DAMPING
            val vz = (sim.z[i] - sim.pz[i]) * DAMPING
            // Current positions are saved as previous before being advanced, which is what makes x
            // - px the velocity for the next step.
            sim.px[i] = sim.x[i]
            sim.py[i] = sim.y[i]
            sim.pz[i] = sim.z[i]
            // Wind weight ramps linearly along the chain. With n = 5, node 1 gets 0.25*0.65+0.35 =
            // 0.5125 and node 4 gets 1.0, so the free end swings most.
            val along = i.toFloat() / (n - 1) * 0.65f + 0.35f
            val w = WIND_ACCEL * windStrength * driveClamped * along / inertia
            sim.x[i] += vx + windX * w * dt * dt
            // Gravity is scaled by neither mass nor wind, while vertical wind is quartered. With
            // dt 0.05, gravity alone lowers a node by 18*0.0025 = 0.045 per step on top of its
            // carried motion.
            sim.y[i] += vy + (-GRAVITY + windY * w * 0.25f) * dt * dt
            sim.z[i] += vz + windZ * w * dt * dt
        }
        // Setting the pivot's previous position equal to its current one means that a pivot moved
        // by the caller between steps carries no velocity of its own.
        sim.px[0] = sim.x[0]
        sim.py[0] = sim.y[0]
        sim.pz[0] = sim.z[0]
        constrain(sim, swayMul, project, bend)
    }

    /**
     * Runs ITERATIONS rounds of length solve, bend smoothing (only when bend > 0) and the caller's
     * projection, then one final solve and projection, so the callback runs seven times per call.
     * The final solve leaves link lengths as the last internal correction, and the caller's
     * projection gets the last change.
     */
    fun constrain(
        sim: ChainSim,
        swayMul: Float = 1f,
        project: (() -> Unit)? = null,
        bend: Float = 0.12f,
    ) {
        repeat(ITERATIONS) {
            solve(sim)
            if (bend > 0f) constrainBend(sim, bend)
            project?.invoke()
        }
        solve(sim)
        project?.invoke()
    }

    /**
     * Solves link lengths the given number of times. It then shifts each non-pivot node's previous
     * position by the same amount its current position moved, so the correction changes position
     * without appearing as velocity on the next step. A times value of zero or less leaves the
     * chain untouched.
     */
    fun relax(sim: ChainSim, times: Int = ITERATIONS) {
        val ox = sim.x.copyOf()
        val oy = sim.y.copyOf()
        val oz = sim.z.copyOf()
        repeat(times) { solve(sim) }
        for (i in 1 until sim.size) {
            sim.px[i] += sim.x[i] - ox[i]
            sim.py[i] += sim.y[i] - oy[i]
            sim.pz[i] += sim.z[i] - oz[i]
        }
    }

    /**
     * Shifts a node and its previous position by the same offset, which moves the node without
     * changing its velocity. The pivot and out-of-range indices are ignored.
     */
    fun displace(sim: ChainSim, node: Int, dx: Float, dy: Float, dz: Float) {
        if (node <= 0 || node >= sim.size) return
        sim.x[node] += dx
        sim.y[node] += dy
        sim.z[node] += dz
        sim.px[node] += dx
        sim.py[node] += dy
        sim.pz[node] += dz
    }

    /** Moves a node without Verlet inertia carry. */
    fun project(sim: ChainSim, node: Int, dx: Float, dy: Float, dz: Float) {
        // Only the current position moves, so the offset also counts as velocity (x - px) on the
        // following step. Index 0 and out-of-range indices are ignored.
        if (node <= 0 || node >= sim.size) return
        sim.x[node] += dx
        sim.y[node] += dy
        sim.z[node] += dz
    }

    /**
     * Removes the horizontal velocity component pointing against (outX, outZ) by moving the
     * previous position; vertical and outward motion are kept. Example: out (1, 0) with velocity
     * (-0.3, 0) gives inward 0.3, px drops by 0.3, and the horizontal velocity becomes 0. A
     * direction shorter than 1e-5 does nothing.
     */
    fun rejectInwardVelocity(sim: ChainSim, node: Int, outX: Float, outZ: Float) {
        if (node <= 0 || node >= sim.size) return
        val len = kotlin.math.hypot(outX, outZ)
        if (len < 1e-5f) return
        val nx = outX / len
        val nz = outZ / len
        val vx = sim.x[node] - sim.px[node]
        val vz = sim.z[node] - sim.pz[node]
        val inward = -(vx * nx + vz * nz)
        if (inward > 0f) {
            sim.px[node] -= nx * inward
            sim.pz[node] -= nz * inward
        }
    }

    /** Sphere vs AABB; XZ when [xzOnly], else full 3D push-out. Returns dx,dy,dz to apply. */
    fun separateSphereFromAabb(
        px: Float,
        py: Float,
        pz: Float,
        radius: Float,
        minX: Float,
        minY: Float,
        minZ: Float,
        maxX: Float,
        maxY: Float,
        maxZ: Float,
        xzOnly: Boolean,
        maxPush: Float = MAX_COLLISION_PUSH,
        skipFloorCeiling: Boolean = false,
    ): FloatArray {
        val out = FloatArray(3)
        // Quick rejection: no push unless the sphere's bounding cube overlaps the box on all three
        // axes.
        if (px + radius < minX || px - radius > maxX) return out
        if (py + radius < minY || py - radius > maxY) return out
        if (pz + radius < minZ || pz - radius > maxZ) return out
        // With skipFloorCeiling, a centre inside the box's footprint and at or beyond the top or
        // bottom face (within 1e-4) gets no push.
        if (skipFloorCeiling &&
            px >= minX && px <= maxX && pz >= minZ && pz <= maxZ &&
            (py >= maxY - 1e-4f || py <= minY + 1e-4f)
        ) return out

        // q is the box point closest to the centre, and d2 is the squared distance to it, which is
        // zero when the centre is inside the box.
        val qx = px.coerceIn(minX, maxX)
        val qy = py.coerceIn(minY, maxY)
        val qz = pz.coerceIn(minZ, maxZ)
        val dx = px - qx
        val dy = py - qy
        val dz = pz - qz
        val d2 = dx * dx + dy * dy + dz * dz
        val xz2 = dx * dx + dz * dz

        // When the centre is outside the box, the push goes along the box-to-centre direction
        // until the surface is COLLISION_SKIN clear. Example: a unit box, centre (1.1, 0.5, 0.5)
        // and radius 0.2 give d 0.1 and push (0.102, 0, 0). With xzOnly the vertical part is
        // dropped, and a centre offset only vertically falls through to the face branch below.
        if (d2 > 1e-8f && (!xzOnly || xz2 >= 1e-8f)) {
            val d = sqrt(d2)
            if (d >= radius) return out
            val push = min(radius - d + COLLISION_SKIN, maxPush)
            val s = push / d
            out[0] = dx * s
            out[1] = if (xzOnly) 0f else dy * s
            out[2] = dz * s
            return out
        }

        // Center inside (or on) box — smallest penetration axis only.
        val left = px - minX
        // left through north are the centre's distances to the six faces. Pushing by a face
        // distance plus radius plus skin puts the sphere's surface just past that face, capped at
        // maxPush.
        val right = maxX - px
        val down = py - minY
        val up = maxY - py
        val south = pz - minZ
        val north = maxZ - pz
        if (xzOnly) {
            when {
                // Ties go to the earlier face in the order left, right, south, north. For example,
                // a centre exactly in the middle of a square footprint is pushed toward -X.
                left <= right && left <= south && left <= north ->
                    out[0] = -min(left + radius + COLLISION_SKIN, maxPush)
                right <= south && right <= north ->
                    out[0] = min(right + radius + COLLISION_SKIN, maxPush)
                south <= north ->
                    out[2] = -min(south + radius + COLLISION_SKIN, maxPush)
                else ->
                    out[2] = min(north + radius + COLLISION_SKIN, maxPush)
            }
            return out
        }
        // when picks the first face whose distance equals the minimum, in the order left, right,
        // down, up, south, north. Example: centre (0.5, 0.9, 0.5) in a unit box with radius 0.2
        // has up = 0.1 as the smallest distance and is pushed +Y by 0.302.
        val best = minOf(left, right, down, up, south, north)
        val push = min(best + radius + COLLISION_SKIN, maxPush)
        when (best) {
            left -> out[0] = -push
            right -> out[0] = push
            down -> out[1] = -push
            up -> out[1] = push
            south -> out[2] = -push
            else -> out[2] = push
        }
        return out
    }

    /** Push-out for box A away from overlapping box B. */
    fun separateAabbFromAabb(
        aMinX: Float, aMinY: Float, aMinZ: Float, aMaxX: Float, aMaxY: Float, aMaxZ: Float,
        bMinX: Float, bMinY: Float, bMinZ: Float, bMaxX: Float, bMaxY: Float, bMaxZ: Float,
        xzOnly: Boolean,
        maxPush: Float = MAX_COLLISION_PUSH,
    ): FloatArray {
        // Touching faces count as separated. The Y overlap is required even when only the XZ push
        // is wanted.
        val out = FloatArray(3)
        if (aMaxX <= bMinX || aMinX >= bMaxX) return out
        if (aMaxY <= bMinY || aMinY >= bMaxY) return out
        if (aMaxZ <= bMinZ || aMinZ >= bMaxZ) return out
        val overlapX = minOf(aMaxX - bMinX, bMaxX - aMinX)
        val overlapY = minOf(aMaxY - bMinY, bMaxY - aMinY)
        val overlapZ = minOf(aMaxZ - bMinZ, bMaxZ - aMinZ)
        val aCx = (aMinX + aMaxX) * 0.5f
        val aCy = (aMinY + aMaxY) * 0.5f
        val aCz = (aMinZ + aMaxZ) * 0.5f
        val bCx = (bMinX + bMaxX) * 0.5f
        val bCy = (bMinY + bMaxY) * 0.5f
        val bCz = (bMinZ + bMaxZ) * 0.5f
        // XZ mode pushes along the line between the two box centres rather than along an axis. The
        // push is both boxes' half-widths projected on that line, minus the centre distance.
        // Example: A spans x 0..1 and B spans x 0.8..1.8 with the same z, giving direction (-1,
        // 0), extent 1.0 and distance 0.8, so A is pushed -X by 0.202.
        if (xzOnly) {
            // Push apart on horizontal plane only.
            val dx = aCx - bCx
            val dz = aCz - bCz
            val len = sqrt(dx * dx + dz * dz)
            val aHalfX = (aMaxX - aMinX) * 0.5f
            val aHalfZ = (aMaxZ - aMinZ) * 0.5f
            val bHalfX = (bMaxX - bMinX) * 0.5f
            val bHalfZ = (bMaxZ - bMinZ) * 0.5f
            // Coincident centres have no direction, so A is pushed +X by the summed half-widths
            // plus skin, capped at maxPush.
            if (len < 1e-5f) {
                val push = min(aHalfX + bHalfX + COLLISION_SKIN, maxPush)
                out[0] = push
                return out
            }
            val nx = dx / len
            val nz = dz / len
            val extent = aHalfX * kotlin.math.abs(nx) + aHalfZ * kotlin.math.abs(nz) +
                bHalfX * kotlin.math.abs(nx) + bHalfZ * kotlin.math.abs(nz)
            val overlap = extent - len
            if (overlap <= 0f) return out
            val push = min(overlap + COLLISION_SKIN, maxPush)
            out[0] = nx * push
            out[2] = nz * push
            return out
        }
        // Full 3D mode pushes along the axis of least overlap, away from B's centre. Ties prefer
        // Y, then X, then Z, and equal centres push in the positive direction.
        val best = min(overlapX, min(overlapY, overlapZ))
        val push = min(best + COLLISION_SKIN, maxPush)
        when (best) {
            overlapY ->
                out[1] = if (aCy < bCy) -push else push
            overlapX ->
                out[0] = if (aCx < bCx) -push else push
            else ->
                out[2] = if (aCz < bCz) -push else push
        }
        return out
    }

    /** Strict AABB overlap (touching faces count as separated). */
    fun aabbOverlapsAabb(
        aMinX: Float, aMinY: Float, aMinZ: Float, aMaxX: Float, aMaxY: Float, aMaxZ: Float,
        bMinX: Float, bMinY: Float, bMinZ: Float, bMaxX: Float, bMaxY: Float, bMaxZ: Float,
    ): Boolean = aMaxX > bMinX && aMinX < bMaxX &&
        aMaxY > bMinY && aMinY < bMaxY &&
        aMaxZ > bMinZ && aMinZ < bMaxZ

    /**
     * Slab-sweep a sphere along its movement; earliest blocking hit wins.
     * With [wallsOnly], boxes approached from straight above or below are skipped.
     * Stops [CLIP_BACKOFF] short of the hit.
     */
    fun clipMotion(
        x0: Float,
        y0: Float,
        z0: Float,
        x1: Float,
        y1: Float,
        z1: Float,
        radius: Float,
        boxes: List<FloatArray>,
        skipEmbeddedStart: Boolean = true,
        wallsOnly: Boolean = false,
    ): FloatArray {
        // A move with squared length under 1e-10, or an empty box list, returns the end point
        // unchanged.
        val dx = x1 - x0
        val dy = y1 - y0
        val dz = z1 - z0
        if (dx * dx + dy * dy + dz * dz < 1e-10f || boxes.isEmpty()) {
            return floatArrayOf(x1, y1, z1)
        }
        var bestT = 1f
        var hit = false
        for (box in boxes) {
            // With wallsOnly, a box is skipped when the sphere starts clearly above it and moves
            // down, or clearly below it and moves up, so floors and ceilings do not stop the move.
            if (wallsOnly && isVerticalApproach(y0, y1, box[1], box[4], radius)) continue
            // By default a box already touching the start sphere is skipped, so a node that begins
            // embedded can move out. With skipEmbeddedStart false, the ray starts inside the
            // inflated box, gets t 0, and the node stays at its start.
            if (sphereHitsAabb(x0, y0, z0, radius, box[0], box[1], box[2], box[3], box[4], box[5])) {
                if (skipEmbeddedStart) continue
            }
            // Inflating the box by radius treats the sphere as a cube at box edges and corners, so
            // hits there come slightly earlier than for a true sphere.
            val t = rayAabbFirstT(
                x0, y0, z0, dx, dy, dz,
                box[0] - radius, box[1] - radius, box[2] - radius,
                box[3] + radius, box[4] + radius, box[5] + radius,
            )
            // bestT starts at 1, so only hits strictly before the end of the move count, and the
            // earliest hit over all boxes wins.
            if (t != null && t >= 0f && t < bestT) {
                bestT = t
                hit = true
            }
        }
        if (!hit) return floatArrayOf(x1, y1, z1)
        // Example: with radius 0.25, x moves from 0 to 2 toward a box whose min x is 1.5. The path
        // hits the inflated face at 1.25, which is t 0.625; after back-off t is 0.624 and the
        // result x is 1.248.
        val t = (bestT - CLIP_BACKOFF).coerceAtLeast(0f)
        return floatArrayOf(x0 + dx * t, y0 + dy * t, z0 + dz * t)
    }

    /** Sweep a node from its last Verlet pose; stops at the first blocking shapes. */
    fun sweepNode(
        sim: ChainSim,
        node: Int,
        radius: Float,
        boxes: List<FloatArray>,
        wallsOnly: Boolean = false,
    ): Boolean {
        // Sweeps from the previous position to the current one, skipping boxes the node starts
        // embedded in. Returns false for the pivot, for out-of-range indices, and when the clip
        // moved the node less than about 1e-5.
        if (node <= 0 || node >= sim.size) return false
        val clipped = clipMotion(
            sim.px[node], sim.py[node], sim.pz[node],
            sim.x[node], sim.y[node], sim.z[node],
            radius, boxes, wallsOnly = wallsOnly,
        )
        val mx = clipped[0] - sim.x[node]
        val my = clipped[1] - sim.y[node]
        val mz = clipped[2] - sim.z[node]
        if (mx * mx + my * my + mz * mz < 1e-10f) return false
        sim.x[node] = clipped[0]
        sim.y[node] = clipped[1]
        sim.z[node] = clipped[2]
        // The out direction points from the clipped point back to the previous one, so the whole
        // motion counts as inward. The previous position therefore ends up equal to the clipped
        // position, and the node's velocity becomes zero.
        rejectInwardVelocity3(sim, node, sim.px[node] - clipped[0], sim.py[node] - clipped[1], sim.pz[node] - clipped[2])
        return true
    }

    /**
     * Capsule AB vs AABB: strongest sphere push over samples along the segment.
     * Returns the push for A (0..2) and B (3..5); with [pinA] A stays put.
     */
    fun separateCapsuleFromAabb(
        ax: Float, ay: Float, az: Float,
        bx: Float, by: Float, bz: Float,
        radius: Float,
        minX: Float, minY: Float, minZ: Float,
        maxX: Float, maxY: Float, maxZ: Float,
        pinA: Boolean,
        maxPush: Float = WORLD_MAX_PUSH,
        xzOnly: Boolean = false,
        skipFloorCeiling: Boolean = false,
    ): FloatArray {
        // Candidate sphere centres are the segment point nearest the box plus seven evenly spaced
        // samples at t = 0, 1/6, ..., 1. Each is tested as a sphere and the largest push wins.
        // Without pinA, both ends get that same push, translating the link; with pinA, only B gets
        // it.
        val out = FloatArray(6)
        var bestMag = 0f
        var best = FloatArray(3)
        val span = dist(ax, ay, az, bx, by, bz).coerceAtLeast(1e-4f)
        // With a pinned start, contacts within one radius of it are ignored.
        val skipNearPin = if (pinA) radius + COLLISION_SKIN else 0f
        // Only the segment-side point (closest[0..2]) is used as a sphere centre, and segmentT
        // recovers its parameter for the pin-distance test.
        val closest = closestPointsSegmentAabb(ax, ay, az, bx, by, bz, minX, minY, minZ, maxX, maxY, maxZ)
        val tHit = segmentT(ax, ay, az, bx, by, bz, closest[0], closest[1], closest[2])
        if (!pinA || !(tHit * span < skipNearPin)) {
            val push = separateSphereFromAabb(
                closest[0], closest[1], closest[2], radius,
                minX, minY, minZ, maxX, maxY, maxZ, xzOnly, maxPush, skipFloorCeiling,
            )
            val mag = push[0] * push[0] + push[1] * push[1] + push[2] * push[2]
            if (mag > bestMag) {
                bestMag = mag
                best = push
            }
        }
        for (s in 0 until 7) {
            val t = s / 6f
            // Example: span 1.2 and radius 0.3 give skipNearPin 0.302. With pinA, the samples at t
            // 0 (distance 0) and 1/6 (distance 0.2) are skipped, and sampling starts at t 1/3
            // (distance 0.4).
            if (pinA && t * span < skipNearPin) continue
            val px = ax + (bx - ax) * t
            val py = ay + (by - ay) * t
            val pz = az + (bz - az) * t
            val push = separateSphereFromAabb(
                px, py, pz, radius,
                minX, minY, minZ, maxX, maxY, maxZ, xzOnly, maxPush, skipFloorCeiling,
            )
            val mag = push[0] * push[0] + push[1] * push[1] + push[2] * push[2]
            if (mag > bestMag) {
                bestMag = mag
                best = push
            }
        }
        if (bestMag < 1e-10f) return out
        out[3] = best[0]
        out[4] = best[1]
        out[5] = best[2]
        if (!pinA) {
            out[0] = best[0]
            out[1] = best[1]
            out[2] = best[2]
        }
        return out
    }

    /** Alternating projection between segment AB and the box; returns the segment point, then the box point. */
    fun closestPointsSegmentAabb(
        ax: Float, ay: Float, az: Float,
        bx: Float, by: Float, bz: Float,
        minX: Float, minY: Float, minZ: Float,
        maxX: Float, maxY: Float, maxZ: Float,
    ): FloatArray {
        // Starts from A and alternates a fixed eight times: clamp the segment point into the box,
        // then project that box point back onto the segment with the parameter clamped to 0..1. If
        // the segment passes through the box, the two returned points coincide. For a zero-length
        // segment the numerator is zero, so t stays 0 and A is returned.
        var px = ax
        var py = ay
        var pz = az
        var qx = px.coerceIn(minX, maxX)
        var qy = py.coerceIn(minY, maxY)
        var qz = pz.coerceIn(minZ, maxZ)
        val abx = bx - ax
        val aby = by - ay
        val abz = bz - az
        val ab2 = (abx * abx + aby * aby + abz * abz).coerceAtLeast(1e-10f)
        repeat(8) {
            val t = ((qx - ax) * abx + (qy - ay) * aby + (qz - az) * abz) / ab2
            val tt = t.coerceIn(0f, 1f)
            px = ax + abx * tt
            py = ay + aby * tt
            pz = az + abz * tt
            qx = px.coerceIn(minX, maxX)
            qy = py.coerceIn(minY, maxY)
            qz = pz.coerceIn(minZ, maxZ)
        }
        return floatArrayOf(px, py, pz, qx, qy, qz)
    }

    /** Unclamped parameter of P projected onto AB. */
    fun segmentT(ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float, px: Float, py: Float, pz: Float): Float {
        // Unlike closestT the result is not clamped, so a point beyond B gives t above 1. A
        // zero-length segment returns 0.
        val abx = bx - ax
        val aby = by - ay
        val abz = bz - az
        val ab2 = abx * abx + aby * aby + abz * abz
        if (ab2 < 1e-10f) return 0f
        return ((px - ax) * abx + (py - ay) * aby + (pz - az) * abz) / ab2
    }

    /** Closest points between capsule segments [AB] and [CD] with clamped parameters in [0,1]. */
    fun closestPointsOnSegments(
        ax: Float, ay: Float, az: Float,
        bx: Float, by: Float, bz: Float,
        cx: Float, cy: Float, cz: Float,
        dx: Float, dy: Float, dz: Float,
    ): FloatArray {
        // Solves for s on AB and t on CD that minimise the distance, clamping s first and
        // re-solving s whenever t has to be clamped. Example: AB (0,0,0)-(1,0,0) and CD
        // (0.5,1,-1)-(0.5,1,1) give aa 1, ee 4, bb 0, cc -0.5 and ff 2, so s = 0.5 and t = 0.5,
        // with P (0.5,0,0) and Q (0.5,1,0).
        val abx = bx - ax; val aby = by - ay; val abz = bz - az
        val cdx = dx - cx; val cdy = dy - cy; val cdz = dz - cz
        val rx = ax - cx; val ry = ay - cy; val rz = az - cz
        val aa = abx * abx + aby * aby + abz * abz
        val ee = cdx * cdx + cdy * cdy + cdz * cdz
        val bb = abx * cdx + aby * cdy + abz * cdz
        val cc = abx * rx + aby * ry + abz * rz
        val ff = cdx * rx + cdy * ry + cdz * rz
        val eps = 1e-8f
        var s: Float
        var t: Float
        when {
            // If both segments are points, s and t are 0. If only one is a point, only the other
            // segment's parameter is solved.
            aa <= eps && ee <= eps -> { s = 0f; t = 0f }
            aa <= eps -> { s = 0f; t = (ff / ee).coerceIn(0f, 1f) }
            ee <= eps -> { t = 0f; s = (-cc / aa).coerceIn(0f, 1f) }
            else -> {
                val denom = aa * ee - bb * bb
                // Parallel segments (denom near zero) fix s at 0 and let t pick the matching
                // point, which gives one valid closest pair among many.
                s = if (denom > eps) ((bb * ff - cc * ee) / denom).coerceIn(0f, 1f) else 0f
                t = (bb * s + ff) / ee
                when {
                    t < 0f -> { t = 0f; s = (-cc / aa).coerceIn(0f, 1f) }
                    t > 1f -> { t = 1f; s = ((bb - cc) / aa).coerceIn(0f, 1f) }
                }
            }
        }
        return floatArrayOf(
            s, t,
            ax + abx * s, ay + aby * s, az + abz * s,
            cx + cdx * t, cy + cdy * t, cz + cdz * t,
        )
    }

    /**
     * Capsule–capsule push-out from the deepest overlap.
     * With [pinA]/[pinC] the start of that segment stays fixed and its end takes the push.
     */
    fun separateCapsules(
        ax: Float, ay: Float, az: Float,
        bx: Float, by: Float, bz: Float,
        ar: Float, massA: Float,
        cx: Float, cy: Float, cz: Float,
        dx: Float, dy: Float, dz: Float,
        br: Float, massB: Float,
        pinA: Boolean = false,
        pinC: Boolean = false,
        maxPush: Float = WORLD_MAX_PUSH,
    ): FloatArray {
        // Output is four XYZ triples in the order A, B, C, D. The deepest overlapping pair is
        // pushed apart as two spheres, split by inverse mass, and each segment's push is then
        // spread over its endpoints. Overlaps of 0.008 (4*COLLISION_SKIN) or less produce all
        // zeros.
        val out = FloatArray(12)
        val hit = deepestCapsuleHit(ax, ay, az, bx, by, bz, ar, cx, cy, cz, dx, dy, dz, br) ?: return out
        val s = hit[0]
        val t = hit[1]
        val n = separateSpheres(
            hit[2], hit[3], hit[4], ar, massA,
            hit[5], hit[6], hit[7], br, massB, maxPush,
        )
        val mag = n[0] * n[0] + n[1] * n[1] + n[2] * n[2] + n[3] * n[3] + n[4] * n[4] + n[5] * n[5]
        if (mag < 1e-12f) return out
        distributeCapsulePush(out, 0, s, n[0], n[1], n[2], pinA)
        distributeCapsulePush(out, 6, t, n[3], n[4], n[5], pinC)
        return out
    }

    /**
     * Scores the exact closest pair plus five samples along each segment, each paired with its
     * nearest point on the other segment. It keeps the pair with the largest overlap (sum of radii
     * minus distance). Overlaps within 1e-5 of the best prefer parameters nearer both segments'
     * middles, which keeps the chosen contact stable when many pairs nearly tie. Returns null when
     * no candidate beats the starting threshold.
     */
    private fun deepestCapsuleHit(
        ax: Float, ay: Float, az: Float,
        bx: Float, by: Float, bz: Float,
        ar: Float,
        cx: Float, cy: Float, cz: Float,
        dx: Float, dy: Float, dz: Float,
        br: Float,
    ): FloatArray? {
        // Because best starts at 0.008 and bestS and bestT start at 0.5, the first accepted pair
        // must overlap by more than 0.008 + 1e-5. The closer-to-middle branch cannot fire first,
        // because bestMid starts at 0.
        var best = COLLISION_SKIN * 4f
        var bestS = 0.5f
        var bestT = 0.5f
        var chosen: FloatArray? = null

        fun consider(
            s: Float, t: Float,
            px: Float, py: Float, pz: Float,
            qx: Float, qy: Float, qz: Float,
        ) {
            val dist = sqrt(
                (px - qx) * (px - qx) + (py - qy) * (py - qy) + (pz - qz) * (pz - qz),
            )
            val overlap = ar + br - dist
            val closerToMid = kotlin.math.abs(s - 0.5f) + kotlin.math.abs(t - 0.5f)
            val bestMid = kotlin.math.abs(bestS - 0.5f) + kotlin.math.abs(bestT - 0.5f)
            if (overlap > best + 1e-5f ||
                (overlap >= best && closerToMid < bestMid)
            ) {
                best = overlap
                bestS = s
                bestT = t
                chosen = floatArrayOf(s, t, px, py, pz, qx, qy, qz)
            }
        }

        val close = closestPointsOnSegments(ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz)
        consider(close[0], close[1], close[2], close[3], close[4], close[5], close[6], close[7])

        for (i in 0 until 5) {
            val s = i / 4f
            val px = ax + (bx - ax) * s
            val py = ay + (by - ay) * s
            val pz = az + (bz - az) * s
            val t = closestT(cx, cy, cz, dx, dy, dz, px, py, pz)
            consider(s, t, px, py, pz, cx + (dx - cx) * t, cy + (dy - cy) * t, cz + (dz - cz) * t)
        }
        for (i in 0 until 5) {
            val t = i / 4f
            val qx = cx + (dx - cx) * t
            val qy = cy + (dy - cy) * t
            val qz = cz + (dz - cz) * t
            val s = closestT(ax, ay, az, bx, by, bz, qx, qy, qz)
            consider(s, t, ax + (bx - ax) * s, ay + (by - ay) * s, az + (bz - az) * s, qx, qy, qz)
        }
        return chosen
    }

    /**
     * Unpinned, the whole segment translates: start and end both get the push. Pinned, the start
     * stays put and the end gets push / param, because with a fixed start a point at param moves
     * param times as far as the end. For example, param 0.5 and push 0.1 move the end 0.2.
     * Contacts at param below 0.05 are dropped rather than producing very large end moves.
     */
    private fun distributeCapsulePush(
        out: FloatArray,
        offset: Int,
        param: Float,
        px: Float,
        py: Float,
        pz: Float,
        pinStart: Boolean,
    ) {
        if (pinStart) {
            if (param < 0.05f) return
            val inv = 1f / param
            out[offset + 3] = px * inv
            out[offset + 4] = py * inv
            out[offset + 5] = pz * inv
            return
        }
        out[offset] = px
        out[offset + 1] = py
        out[offset + 2] = pz
        out[offset + 3] = px
        out[offset + 4] = py
        out[offset + 5] = pz
    }

    /**
     * Returns A's push followed by B's, along the centre line, split by inverse mass with masses
     * clamped to 0.35..2.6. Example: overlap 0.3 with massA 1 and massB 2 gives weights 1 and 0.5,
     * so A moves 0.2 and B moves 0.1, together clearing the full overlap (capped at maxPush).
     */
    fun separateSpheres(
        ax: Float,
        ay: Float,
        az: Float,
        ar: Float,
        massA: Float,
        bx: Float,
        by: Float,
        bz: Float,
        br: Float,
        massB: Float,
        maxPush: Float = MAX_COLLISION_PUSH * 2f,
    ): FloatArray {
        val out = FloatArray(6)
        val dx = ax - bx
        val dy = ay - by
        val dz = az - bz
        val minDist = ar + br
        val d2 = dx * dx + dy * dy + dz * dz
        if (d2 > 1e-10f) {
            val dist = sqrt(d2)
            // No push until the spheres interpenetrate by more than 4*COLLISION_SKIN. Beyond that,
            // the push covers the whole overlap, not just the excess.
            if (dist >= minDist - COLLISION_SKIN * 4f) return out
            val overlap = min(minDist - dist, maxPush)
            val invA = 1f / massA.coerceIn(0.35f, 2.6f)
            val invB = 1f / massB.coerceIn(0.35f, 2.6f)
            val total = invA + invB
            val s = overlap / dist
            val wa = (invA / total) * s
            val wb = (invB / total) * s
            out[0] = dx * wa
            out[1] = dy * wa
            out[2] = dz * wa
            out[3] = -dx * wb
            out[4] = -dy * wb
            out[5] = -dz * wb
            return out
        }
        // Coincident centres have no direction, so they separate along X. The total separation is
        // twice the capped half radius sum, and this branch caps with MAX_COLLISION_PUSH
        // regardless of maxPush.
        val push = (minDist * 0.5f).coerceAtMost(MAX_COLLISION_PUSH)
        val invA = 1f / massA.coerceIn(0.35f, 2.6f)
        val invB = 1f / massB.coerceIn(0.35f, 2.6f)
        val total = invA + invB
        out[0] = push * (invA / total) * 2f
        out[3] = -push * (invB / total) * 2f
        return out
    }

    /**
     * Looks only at Y. Returns true when the start is at least radius + CLIP_BACKOFF above the box
     * and moving down, or that far below it and moving up; horizontal position is not checked.
     */
    private fun isVerticalApproach(
        y0: Float,
        y1: Float,
        minY: Float,
        maxY: Float,
        radius: Float,
    ): Boolean {
        val pad = radius + CLIP_BACKOFF
        return (y0 >= maxY + pad && y1 < y0) || (y0 <= minY - pad && y1 > y0)
    }

    /** Earliest [0,1] param where origin + dir*t is inside the AABB (slab method). */
    fun rayAabbFirstT(
        ox: Float, oy: Float, oz: Float,
        dx: Float, dy: Float, dz: Float,
        minX: Float, minY: Float, minZ: Float,
        maxX: Float, maxY: Float, maxZ: Float,
    ): Float? {
        // t is limited to the segment from the origin (t 0) to origin + dir (t 1). Each axis
        // narrows [tmin, tmax] to where the point lies inside that axis's slab, and an empty
        // interval means no hit. A start inside the box returns 0. Example: origin x 0, dir x 2
        // and slab 1.25..1.75 narrow the interval to 0.625..0.875.
        var tmin = 0f
        var tmax = 1f
        fun slabAxis(origin: Float, dir: Float, min: Float, max: Float): Boolean {
            // An axis with no motion cannot enter or leave its slab, so the ray misses unless the
            // origin already lies in that slab.
            if (kotlin.math.abs(dir) < 1e-8f) return origin in min..max
            var t1 = (min - origin) / dir
            var t2 = (max - origin) / dir
            if (t1 > t2) { val s = t1; t1 = t2; t2 = s }
            tmin = maxOf(tmin, t1)
            tmax = minOf(tmax, t2)
            return tmin <= tmax
        }
        if (!slabAxis(ox, dx, minX, maxX)) return null
        if (!slabAxis(oy, dy, minY, maxY)) return null
        if (!slabAxis(oz, dz, minZ, maxZ)) return null
        if (tmax < 0f) return null
        return tmin
    }

    /**
     * The 3D counterpart of rejectInwardVelocity: the velocity component heading against the out
     * direction is removed by moving the previous position, so outward and sideways motion
     * survive.
     */
    fun rejectInwardVelocity3(
        sim: ChainSim,
        node: Int,
        outX: Float,
        outY: Float,
        outZ: Float,
    ) {
        if (node <= 0 || node >= sim.size) return
        val len = sqrt(outX * outX + outY * outY + outZ * outZ)
        if (len < 1e-5f) return
        val nx = outX / len
        val ny = outY / len
        val nz = outZ / len
        val vx = sim.x[node] - sim.px[node]
        val vy = sim.y[node] - sim.py[node]
        val vz = sim.z[node] - sim.pz[node]
        val inward = -(vx * nx + vy * ny + vz * nz)
        if (inward > 0f) {
            sim.px[node] -= nx * inward
            sim.py[node] -= ny * inward
            sim.pz[node] -= nz * inward
        }
    }

    /** Blends a node's horizontal velocity toward (vx, vz), weighted by amount over mass. */
    fun couple(sim: ChainSim, node: Int, vx: Float, vz: Float, mass: Float, amount: Float) {
        // Moves the current position so the node's per-step horizontal displacement x - px goes a
        // fraction w of the way toward (vx, vz); vx and vz are therefore distances per step. w is
        // clamped to 0.04..0.9, so even amount 0 couples 4%. Example: a node at rest with vx 0.5,
        // amount 0.3 and mass 1 gets w 0.3 and a new velocity of 0.15.
        if (node <= 0 || node >= sim.size) return
        val w = (amount / mass.coerceIn(0.35f, 2.6f)).coerceIn(0.04f, 0.9f)
        val nvx = sim.x[node] - sim.px[node]
        val nvz = sim.z[node] - sim.pz[node]
        sim.x[node] += (vx - nvx) * w
        sim.z[node] += (vz - nvz) * w
    }

    fun pullToward(sim: ChainSim, node: Int, hx: Float, hy: Float, hz: Float, mass: Float) {
        // The offset from GrabMath.pullOffset is added to the current position only, so the pull
        // also becomes velocity on the next step.
        if (node <= 0 || node >= sim.size) return
        val (dx, dy, dz) = GrabMath.pullOffset(
            sim.x[node], sim.y[node], sim.z[node],
            hx, hy, hz, mass,
        )
        sim.x[node] += dx
        sim.y[node] += dy
        sim.z[node] += dz
    }

    /**
     * Pushes the node by the impulse, the next node by 40%, and the previous node by 28% unless
     * that node is the pivot, then re-constrains with the default bend and no projection. Only
     * current positions change, so the impulse carries into the next step as velocity.
     */
    fun yank(sim: ChainSim, node: Int, ix: Float, iy: Float, iz: Float) {
        if (node <= 0 || node >= sim.size) return
        sim.x[node] += ix
        sim.y[node] += iy
        sim.z[node] += iz
        if (node + 1 < sim.size) {
            sim.x[node + 1] += ix * 0.4f
            sim.y[node + 1] += iy * 0.4f
            sim.z[node + 1] += iz * 0.4f
        }
        if (node - 1 > 0) {
            sim.x[node - 1] += ix * 0.28f
            sim.y[node - 1] += iy * 0.28f
            sim.z[node - 1] += iz * 0.28f
        }
        constrain(sim)
    }

    /** Horizontal knockback on a node and its neighbours, applied on the first contact only. */
    fun bump(sim: ChainSim, node: Int, impulseX: Float, impulseZ: Float, first: Boolean) {
        // Contacts other than the first are ignored, so a continuing contact does not keep adding
        // impulse.
        if (node <= 0 || node >= sim.size) return
        if (!first) return
        // The node and its neighbours get the same 40% and 28% shares as in yank, and only X and Z
        // move.
        val ix = impulseX.coerceIn(-0.45f, 0.45f) * BUMP_IMPULSE
        val iz = impulseZ.coerceIn(-0.45f, 0.45f) * BUMP_IMPULSE
        apply(sim, node, ix, iz)
        if (node + 1 < sim.size) apply(sim, node + 1, ix * 0.4f, iz * 0.4f)
        if (node - 1 > 0) apply(sim, node - 1, ix * 0.28f, iz * 0.28f)
        constrain(sim)
    }

    /** Radial impulse from an origin, falling off with distance. */
    fun blast(
        sim: ChainSim,
        originX: Float,
        originY: Float,
        originZ: Float,
        radius: Float = 8.5f,
        maxImpulse: Float = 1.55f,
        mass: Float = 1f,
        swayMul: Float = 1f,
    ): Boolean {
        // A chain with no links returns false. Returns true only when at least one node got an
        // impulse, in which case the chain is re-constrained.
        val n = sim.size
        if (n < 2) return false
        val inertia = mass.coerceIn(0.35f, 2.6f)
        var any = false
        for (i in 1 until n) {
            var dx = sim.x[i] - originX
            var dy = sim.y[i] - originY
            var dz = sim.z[i] - originZ
            var dist = sqrt(dx * dx + dy * dy + dz * dz)
            // A node within 0.12 of the origin uses its horizontal direction from the pivot
            // instead, with falloff evaluated at that horizontal distance. If that distance is
            // also under 0.12, the node is pushed along +X as if at distance 1.
            if (dist < 0.12f) {
                // Node sits on the origin — push away from the pivot in XZ instead.
                dx = sim.x[i] - sim.x[0]
                dy = 0f
                dz = sim.z[i] - sim.z[0]
                dist = sqrt(dx * dx + dz * dz)
                if (dist < 0.12f) {
                    dx = 1f
                    dy = 0f
                    dz = 0f
                    dist = 1f
                }
            }
            // A falloff at or below zero skips the node, leaving it untouched.
            val falloff = BlastImpulse.falloff(dist, radius)
            if (falloff <= 0f) continue
            // The impulse ramps from near 0.4 at node 1 to 1.0 at the tail and is divided by the
            // clamped mass; the vertical part is cut to 35%. Example: maxImpulse 1.55, falloff
            // 0.5, the tail node and mass 1 give 0.775 along the push direction.
            val along = i.toFloat() / (n - 1) * 0.6f + 0.4f
            val scale = maxImpulse * falloff * along / inertia
            val inv = 1f / dist
            sim.x[i] += dx * inv * scale
            sim.y[i] += dy * inv * scale * 0.35f
            sim.z[i] += dz * inv * scale
            any = true
        }
        if (!any) return false
        constrain(sim, swayMul)
        return true
    }

    /**
     * Returns true when any coordinate is NaN or infinite, or when any node is more than 18 units
     * horizontally from the pivot (checked by comparing the squared distance with 324). Vertical
     * distance is not checked.
     */
    fun isBroken(sim: ChainSim): Boolean {
        for (i in 0 until sim.size) {
            if (!sim.x[i].isFinite() || !sim.y[i].isFinite() || !sim.z[i].isFinite()) return true
            val dx = sim.x[i] - sim.x[0]
            val dz = sim.z[i] - sim.z[0]
            if (dx * dx + dz * dz > 18f * 18f) return true
        }
        return false
    }

    /** Detects sharp horizontal folds between neighbouring links. */
    fun isKinked(sim: ChainSim): Boolean {
        // Needs at least two links. Links whose horizontal length is under 0.14 (nearly vertical
        // ones) are skipped. A normalised dot below -0.2 means the horizontal direction turns by
        // more than about 101.5 degrees.
        if (sim.rest.size < 2) return false
        for (i in 1 until sim.rest.size) {
            val ax = sim.x[i] - sim.x[i - 1]
            val az = sim.z[i] - sim.z[i - 1]
            val bx = sim.x[i + 1] - sim.x[i]
            val bz = sim.z[i + 1] - sim.z[i]
            val la = kotlin.math.hypot(ax, az)
            val lb = kotlin.math.hypot(bx, bz)
            if (la < 0.14f || lb < 0.14f) continue
            val dot = (ax * bx + az * bz) / (la * lb)
            if (dot < -0.2f) return true
        }
        return false
    }

    /**
     * Returns true when any link exceeds 1.18 times its rest length, well past the 1.04 band that
     * solve corrects to.
     */
    fun isStretched(sim: ChainSim): Boolean {
        for (i in sim.rest.indices) {
            val d = dist(
                sim.x[i], sim.y[i], sim.z[i],
                sim.x[i + 1], sim.y[i + 1], sim.z[i + 1],
            )
            if (d > sim.rest[i] * 1.18f) return true
        }
        return false
    }

    /**
     * Treats each link as a capsule of the given radius and pushes it out of every box in turn,
     * applying each push straight away so later links and boxes see the moved positions. The first
     * link is pinned at the pivot, so only node 1 moves for it. Each pushed node also loses its
     * velocity component heading back into the box. Returns true if any node was pushed.
     */
    fun pushChainOutOfBoxes(sim: ChainSim, boxes: List<FloatArray>, radius: Float, maxPush: Float = WORLD_MAX_PUSH): Boolean {
        var moved = false
        for (box in boxes) {
            for (i in sim.rest.indices) {
                val push = separateCapsuleFromAabb(
                    sim.x[i], sim.y[i], sim.z[i],
                    sim.x[i + 1], sim.y[i + 1], sim.z[i + 1],
                    radius, box[0], box[1], box[2], box[3], box[4], box[5], pinA = i == 0,
                    maxPush = maxPush,
                )
                val magA = push[0] * push[0] + push[1] * push[1] + push[2] * push[2]
                val magB = push[3] * push[3] + push[4] * push[4] + push[5] * push[5]
                if (magA < 1e-8f && magB < 1e-8f) continue
                // Links after the first get the same push at both ends, and node i + 1 can be
                // pushed again as the start of the following link.
                if (i > 0) {
                    project(sim, i, push[0], push[1], push[2])
                    rejectInwardVelocity3(sim, i, push[0], push[1], push[2])
                }
                project(sim, i + 1, push[3], push[4], push[5])
                rejectInwardVelocity3(sim, i + 1, push[3], push[4], push[5])
                moved = true
            }
        }
        return moved
    }

    /** Clamped parameter of the point on segment AB closest to point P. */
    fun closestT(ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float, px: Float, py: Float, pz: Float): Float {
        // A segment with squared length under 1e-8 returns 0.
        val abx = bx - ax
        val aby = by - ay
        val abz = bz - az
        val len2 = abx * abx + aby * aby + abz * abz
        if (len2 < 1e-8f) return 0f
        val apx = px - ax
        val apy = py - ay
        val apz = pz - az
        val t = (apx * abx + apy * aby + apz * abz) / len2
        return t.coerceIn(0f, 1f)
    }

    /** Segment vs axis-aligned box with radius (capsule test). */
    fun segmentHitsBox(
        ax: Float, ay: Float, az: Float,
        bx: Float, by: Float, bz: Float,
        minX: Float, minY: Float, minZ: Float,
        maxX: Float, maxY: Float, maxZ: Float,
        radius: Float,
    ): Boolean {
        // First rejects when the segment's bounds, grown by radius, miss the box on any axis.
        // Otherwise it tests a single point: the segment point closest to the box centre, clamped
        // into the box, must lie within radius (inclusive).
        val r = radius
        if (maxX < minOf(ax, bx) - r || minX > maxOf(ax, bx) + r) return false
        if (maxY < minOf(ay, by) - r || minY > maxOf(ay, by) + r) return false
        if (maxZ < minOf(az, bz) - r || minZ > maxOf(az, bz) + r) return false
        val cx = (minX + maxX) * 0.5f
        val cy = (minY + maxY) * 0.5f
        val cz = (minZ + maxZ) * 0.5f
        val t = closestT(ax, ay, az, bx, by, bz, cx, cy, cz)
        val px = ax + (bx - ax) * t
        val py = ay + (by - ay) * t
        val pz = az + (bz - az) * t
        val qx = px.coerceIn(minX, maxX)
        val qy = py.coerceIn(minY, maxY)
        val qz = pz.coerceIn(minZ, maxZ)
        val dx = qx - px
        val dy = qy - py
        val dz = qz - pz
        return dx * dx + dy * dy + dz * dz <= r * r
    }

    /** True when segments AB and CD come within [radius] of each other. */
    fun segmentsCloserThan(
        ax: Float, ay: Float, az: Float,
        bx: Float, by: Float, bz: Float,
        cx: Float, cy: Float, cz: Float,
        dx: Float, dy: Float, dz: Float,
        radius: Float,
    ): Boolean {
        // Uses the same clamped closest-point solve as closestPointsOnSegments and compares the
        // squared gap with radius squared, so a gap of exactly radius counts as true.
        val abx = bx - ax; val aby = by - ay; val abz = bz - az
        val cdx = dx - cx; val cdy = dy - cy; val cdz = dz - cz
        val acx = ax - cx; val acy = ay - cy; val acz = az - cz
        val a = abx * abx + aby * aby + abz * abz
        val e = cdx * cdx + cdy * cdy + cdz * cdz
        val b = abx * cdx + aby * cdy + abz * cdz
        val c = abx * acx + aby * acy + abz * acz
        val f = cdx * acx + cdy * acy + cdz * acz
        val eps = 1e-8f
        var s: Float
        var t: Float
        if (a <= eps && e <= eps) {
            s = 0f; t = 0f
        } else if (a <= eps) {
            s = 0f; t = (f / e).coerceIn(0f, 1f)
        } else if (e <= eps) {
            t = 0f; s = (-c / a).coerceIn(0f, 1f)
        } else {
            val denom = a * e - b * b
            s = if (denom > eps) ((b * f - c * e) / denom).coerceIn(0f, 1f) else 0f
            t = (b * s + f) / e
            when {
                t < 0f -> { t = 0f; s = (-c / a).coerceIn(0f, 1f) }
                t > 1f -> { t = 1f; s = ((b - c) / a).coerceIn(0f, 1f) }
            }
        }
        val px = ax + abx * s - (cx + cdx * t)
        val py = ay + aby * s - (cy + cdy * t)
        val pz = az + abz * s - (cz + cdz * t)
        return px * px + py * py + pz * pz <= radius * radius
    }

    fun sphereHitsAabb(
        px: Float,
        py: Float,
        pz: Float,
        radius: Float,
        minX: Float,
        minY: Float,
        minZ: Float,
        maxX: Float,
        maxY: Float,
        maxZ: Float,
    ): Boolean {
        // Clamps the centre into the box to get the nearest box point. A centre inside the box
        // gives zero distance and true, and a sphere touching at exactly radius also counts.
        val qx = px.coerceIn(minX, maxX)
        val qy = py.coerceIn(minY, maxY)
        val qz = pz.coerceIn(minZ, maxZ)
        val dx = qx - px
        val dy = qy - py
        val dz = qz - pz
        return dx * dx + dy * dy + dz * dz <= radius * radius
    }

    /** Push in XZ only so the sphere surface clears the box; a centre resting on the top or bottom face is left alone. */
    fun slideOutOfAabb(
        px: Float,
        py: Float,
        pz: Float,
        radius: Float,
        minX: Float,
        minY: Float,
        minZ: Float,
        maxX: Float,
        maxY: Float,
        maxZ: Float,
        maxPush: Float = MAX_COLLISION_PUSH,
    ): FloatArray {
        // Same bounding-cube rejection as separateSphereFromAabb.
        val out = FloatArray(3)
        if (px + radius < minX || px - radius > maxX) return out
        if (py + radius < minY || py - radius > maxY) return out
        if (pz + radius < minZ || pz - radius > maxZ) return out

        // A centre inside the footprint and on or beyond the top or bottom face (within 1e-4) is
        // left alone, so a node resting on a box is not shoved sideways.
        if (px >= minX && px <= maxX && pz >= minZ && pz <= maxZ) {
            if (py >= maxY - 1e-4f) return out
            if (py <= minY + 1e-4f) return out
        }

        val qx = px.coerceIn(minX, maxX)
        val qz = pz.coerceIn(minZ, maxZ)
        var dx = px - qx
        var dz = pz - qz
        var xzDist = sqrt(dx * dx + dz * dz)
        // For a centre inside the footprint, the push goes out from the box centre along the
        // horizontal line through the node. Its size is the box half-extents grown by radius,
        // projected on that line, minus the centre distance. Example: a unit box, centre at x 0.9
        // and z 0.5, and radius 0.2 give distance 0.4 and extent 0.7, so the push is +X by 0.302.
        // A centre exactly over the box centre has no direction and is pushed +X.
        if (xzDist < 1e-5f) {
            val cx = (minX + maxX) * 0.5f
            val cz = (minZ + maxZ) * 0.5f
            dx = px - cx
            dz = pz - cz
            xzDist = sqrt(dx * dx + dz * dz)
            val halfX = (maxX - minX) * 0.5f + radius
            val halfZ = (maxZ - minZ) * 0.5f + radius
            if (xzDist < 1e-5f) {
                out[0] = min(halfX, maxPush)
                return out
            }
            val nx = dx / xzDist
            val nz = dz / xzDist
            val extent = halfX * kotlin.math.abs(nx) + halfZ * kotlin.math.abs(nz)
            val overlap = extent - xzDist
            if (overlap <= 0f) return out
            val push = min(overlap + COLLISION_SKIN, maxPush)
            out[0] = nx * push
            out[2] = nz * push
            return out
        }

        // Outside the footprint, the push only grows the horizontal gap to radius plus skin.
        // Example: a centre at x 1.1 next to a box ending at x 1, with radius 0.2, has a gap of
        // 0.1 and gets a +X push of 0.102.
        val skin = radius
        if (xzDist >= skin) return out
        val push = min(skin - xzDist + COLLISION_SKIN, maxPush)
        out[0] = dx / xzDist * push
        out[2] = dz / xzDist * push
        return out
    }

    /**
     * Linear blend: partial 0 gives prev and 1 gives cur; values outside 0..1 extrapolate.
     */
    fun interpolate(prev: Float, cur: Float, partial: Float): Float =
        prev + (cur - prev) * partial

    /** Worst squared distance to rest slots along the chain. */
    fun maxJointDisp2(
        x: FloatArray,
        y: FloatArray,
        z: FloatArray,
        px: FloatArray,
        py: FloatArray,
        pz: FloatArray,
        restX: FloatArray,
        restY: FloatArray,
        restZ: FloatArray,
        n: Int,
        partial: Float,
    ): Float {
        // Works on at most n joints and never past the shortest array, and n of zero or less
        // returns 0. Joint 0 is included, and each joint is blended between previous and current
        // by partial. The result is squared, so compare it with a squared threshold.
        val joints = n.coerceAtMost(minOf(x.size, y.size, z.size, px.size, py.size, pz.size, restX.size, restY.size, restZ.size))
        var max = 0f
        for (i in 0 until joints) {
            val jx = interpolate(px[i], x[i], partial)
            val jy = interpolate(py[i], y[i], partial)
            val jz = interpolate(pz[i], z[i], partial)
            val dx = jx - restX[i]
            val dy = jy - restY[i]
            val dz = jz - restZ[i]
            val d2 = dx * dx + dy * dy + dz * dz
            if (d2 > max) max = d2
        }
        return max
    }

    /**
     * For each interior node whose incoming and outgoing links bend too sharply (normalised dot
     * below minDot; 0.2 means more than about 78.5 degrees), moves the node the fraction amount
     * toward the midpoint of its neighbours. Pivot and tail are never moved, links shorter than
     * 0.08 are skipped, and nodes are updated in order so later nodes see earlier changes.
     * Example: amount 0.12 moves a node that is 0.5 from the midpoint by 0.06.
     */
    fun constrainBend(sim: ChainSim, amount: Float = 0.12f, minDot: Float = 0.2f) {
        if (sim.size < 3 || amount <= 0f) return
        val t = amount.coerceIn(0f, 1f)
        for (i in 1 until sim.size - 1) {
            val ax = sim.x[i] - sim.x[i - 1]
            val ay = sim.y[i] - sim.y[i - 1]
            val az = sim.z[i] - sim.z[i - 1]
            val bx = sim.x[i + 1] - sim.x[i]
            val by = sim.y[i + 1] - sim.y[i]
            val bz = sim.z[i + 1] - sim.z[i]
            val la = len(ax, ay, az)
            val lb = len(bx, by, bz)
            if (la < 0.08f || lb < 0.08f) continue
            val dot = (ax * bx + ay * by + az * bz) / (la * lb)
            if (dot >= minDot) continue
            val mx = (sim.x[i - 1] + sim.x[i + 1]) * 0.5f
            val my = (sim.y[i - 1] + sim.y[i + 1]) * 0.5f
            val mz = (sim.z[i - 1] + sim.z[i + 1]) * 0.5f
            sim.x[i] += (mx - sim.x[i]) * t
            sim.y[i] += (my - sim.y[i]) * t
            sim.z[i] += (mz - sim.z[i]) * t
        }
    }

    /**
     * Same smoothing as constrainBend, using its default minDot of 0.2.
     */
    fun straighten(sim: ChainSim, amount: Float) {
        constrainBend(sim, amount)
    }

    /**
     * Horizontal-only shift of the current position, used by bump; the shift becomes velocity on
     * the next step.
     */
    private fun apply(sim: ChainSim, i: Int, ix: Float, iz: Float) {
        sim.x[i] += ix
        sim.z[i] += iz
    }

    /**
     * Makes one pass over the links from the pivot outward, correcting each in place so later
     * links see earlier fixes. A link within [0.96, 1.04] of rest is untouched; any other link is
     * moved back to the nearest band edge. Example: rest 1 and length 1.2 give target 1.04 and
     * frac 0.133, which is a 0.16 correction along the link.
     */
    private fun solve(sim: ChainSim) {
        for (i in sim.rest.indices) {
            val ax = sim.x[i]
            val ay = sim.y[i]
            val az = sim.z[i]
            val bx = sim.x[i + 1]
            val by = sim.y[i + 1]
            val bz = sim.z[i + 1]
            val dx = bx - ax
            val dy = by - ay
            val dz = bz - az
            // Flooring at 1e-4 avoids division by zero; coincident nodes then have zero dx, dy and
            // dz, so they stay coincident.
            val d = dist(ax, ay, az, bx, by, bz).coerceAtLeast(1e-4f)
            val rest = sim.rest[i]
            val maxLen = rest * MAX_LINK_STRETCH
            val target = d.coerceIn(rest * MIN_LINK_FRACTION, maxLen)
            val frac = (d - target) / d
            val nx = dx * frac
            val ny = dy * frac
            val nz = dz * frac
            // Link 0 starts at the pivot, which stays fixed, so node 1 takes the whole correction.
            // Other links split it half to each end, which is 0.08 each in the example above.
            if (i == 0) {
                sim.x[i + 1] -= nx
                sim.y[i + 1] -= ny
                sim.z[i + 1] -= nz
            } else {
                sim.x[i] += nx * 0.5f
                sim.y[i] += ny * 0.5f
                sim.z[i] += nz * 0.5f
                sim.x[i + 1] -= nx * 0.5f
                sim.y[i + 1] -= ny * 0.5f
                sim.z[i + 1] -= nz * 0.5f
            }
        }
    }

    /**
     * Unlike len, this is not floored; create and solve apply their own floors.
     */
    private fun dist(ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float): Float {
        val dx = bx - ax
        val dy = by - ay
        val dz = bz - az
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    /**
     * Floored at 1e-5, so callers that divide by the result never divide by zero.
     */
    fun len(x: Float, y: Float, z: Float): Float =
        sqrt(x * x + y * y + z * z).coerceAtLeast(1e-5f)
}
