/*
 * Simulates a hanging chain as Verlet particles. Node 0 is a fixed pivot and each later node
 * follows it through the rest lengths in rest, so the node arrays are one longer than rest.
 * Velocity is never stored: it is the gap between the current position (x/y/z) and the previous
 * one (px/py/pz). Every helper here either moves both positions, which keeps velocity, or moves
 * only the current one, which adds velocity. step integrates gravity and wind and then calls
 * constrain, which repeats solve, constrainBend and an optional project callback. The collision
 * helpers return push vectors, and callers apply them with project, displace or
 * rejectInwardVelocity3.
 */
package dev.dorravo.visual

import unnamed.BlastImpulse
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Verlet chain: fixed pivot, colliders, gravity+wind, and cross-entity coupling.
 */
object ChainPhysics {
  // --- Gravity / drag ---
  const val GRAVITY = 18.0f
  /**
   * Scales the implicit velocity once per step, so with no forces a per-step motion of 0.1 becomes
   * 0.091, then about 0.083, decaying geometrically.
   */
  const val DAMPING = 0.91f

  // --- Wind ---
  const val WIND_ACCEL = 16.0f  // wind force scale

  // --- Link limits and solver passes ---
  const val HANG_DROP_SLACK = 0.35f
  /**
   * solve leaves a link alone while its length is between rest*0.96 and rest*1.04. For a rest
   * length of 1.0, any length in 0.96..1.04 needs no correction.
   */
  const val MIN_LINK_FRACTION = 0.96f
  const val MAX_LINK_STRETCH = 1.04f
  /**
   * constrain clamps any requested pass count to 1..ITERATIONS, so asking for more than 6 passes
   * has no extra effect.
   */
  const val ITERATIONS = 6
  const val MID_ITERATIONS = 4
  const val FAR_ITERATIONS = 3

  // --- Collision / bump ---
  const val BUMP_IMPULSE = 0.9f
  /**
   * The default cap for a single sphere push. separateSpheres doubles it by default, and a
   * coincident pair of spheres is capped at this value.
   */
  const val MAX_COLLISION_PUSH = 0.38f
  /**
   * The default cap for capsule and whole-chain pushes, which is much larger than the sphere cap.
   */
  const val WORLD_MAX_PUSH = 4.0f
  /**
   * Added to every push so the shape ends just outside the surface instead of exactly touching it.
   */
  const val COLLISION_SKIN = 0.002f
  /**
   * clipMotion subtracts this from the hit fraction t, so it is a fraction of the motion rather
   * than a distance. isVerticalApproach also adds it to the radius as a distance margin.
   */
  const val CLIP_BACKOFF = 0.001f

  // --- Stalk ---
  const val STALK_LEAN = 0.58f
  /**
   * The default fraction for restoreStalk: each call removes 5% of a node's remaining horizontal
   * offset from the rest line.
   */
  const val STALK_RESTORE = 0.05f

  /**
   * Copies every array, so the result shares no array with the input and either one can be stepped
   * on its own.
   */
  fun copyOf(sim: ChainSim): ChainSim = ChainSim(
    sim.x.copyOf(), sim.y.copyOf(), sim.z.copyOf(),
    sim.px.copyOf(), sim.py.copyOf(), sim.pz.copyOf(), sim.rest.copyOf(),
  )

  /**
   * Node 0 is the pivot and node i+1 is centers[i], and each entry must hold at least three
   * floats. Each rest length is floored at 0.35. For example, a center 0.1 below the pivot still
   * gets rest 0.35, so solve later pushes it out to at least 0.336 (0.35*0.96).
   */
  fun create(pivotX: Float, pivotY: Float, pivotZ: Float, centers: List<FloatArray>): ChainSim {
    val n = centers.size + 1
    val x = FloatArray(n)
    val y = FloatArray(n)
    val z = FloatArray(n)
    x[0] = pivotX
    y[0] = pivotY
    z[0] = pivotZ
    for (i in centers.indices) {
      x[i + 1] = centers[i][0]
      y[i + 1] = centers[i][1]
      z[i + 1] = centers[i][2]
    }
    val rest = FloatArray(n - 1)
    for (i in 0 until n - 1) {
      rest[i] = dist(x[i], y[i], z[i], x[i + 1], y[i + 1], z[i + 1]).coerceAtLeast(0.35f)
    }
    // The previous positions start equal to the current ones, so the chain begins with zero
    // velocity.
    return ChainSim(x, y, z, x.copyOf(), y.copyOf(), z.copyOf(), rest)
  }

  /**
   * Weights wind by position along the chain, with t = node/(size-1) clamped to 0..1. For size 5
   * and node 2, t is 0.5, which gives 0.25 with spanWind and 0.675 without. Without spanWind even
   * node 0 gets 0.35, though step never applies wind to node 0. Size 1 divides by 1 instead of 0.
   */
  fun windAlong(node: Int, size: Int, spanWind: Boolean): Float {
    val last = (size - 1).coerceAtLeast(1)
    val t = (node.toFloat() / last).coerceIn(0f, 1f)
    return if (spanWind) t * t else 0.35f + 0.65f * t
  }

  /**
   * @param windX/windY/windZ wind direction (vertical part is weakened).
   * @param mass 0.35..2.6 — heavier limits acceleration.
   * @param drive 0.25..1.4 — scales the wind force.
   * @param spanWind true = wind grows quadratically toward the tip.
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
    iterations: Int = ITERATIONS,
    spanWind: Boolean = false,
    gravity: Float = GRAVITY,
  ) {
    val n = sim.size
    // Despite its name, invMass holds the clamped mass itself. Wind is divided by it, so mass 2.6
    // feels about 38% of the wind that mass 1 feels, and gravity is not scaled by it at all.
    val invMass = mass.coerceIn(0.35f, 2.6f)
    val d = drive.coerceIn(0.25f, 1.4f)
    // The pivot (node 0) is skipped; it is reset at the end instead of integrated.
    for (i in 1 until n) {
      // Verlet update: new = current + (current - previous)*DAMPING + acceleration*dt². Saving the
      // old current into previous before moving is what carries velocity to the next step.
      val vx = (sim.x[i] - sim.px[i]) * DAMPING
      val vy = (sim.y[i] - sim.py[i]) * DAMPING
      val vz = (sim.z[i] - sim.pz[i]) * DAMPING
      sim.px[i] = sim.x[i]
      sim.py[i] = sim.y[i]
      sim.pz[i] = sim.z[i]
      // For example, windStrength 1, drive 1, weight 1 and mass 1 give w = 16. With dt 0.05 (dt² =
      // 0.0025), a unit windX moves the node 0.04 per step on top of its carried velocity.
      val w = WIND_ACCEL * windStrength * d * windAlong(i, n, spanWind) / invMass
      sim.x[i] += vx + windX * w * dt * dt
      // Vertical wind is quartered relative to horizontal wind, and gravity always pulls toward
      // negative Y.
      sim.y[i] += vy + (-gravity + windY * w * 0.25f) * dt * dt
      sim.z[i] += vz + windZ * w * dt * dt
    }
    // Setting the pivot's previous position to its current one means the pivot never carries
    // implicit velocity into interpolation or later steps.
    sim.px[0] = sim.x[0]
    sim.py[0] = sim.y[0]
    sim.pz[0] = sim.z[0]
    // Link and bend constraints run only after every node has been integrated, so all nodes are
    // corrected from the same predicted pose.
    constrain(sim, swayMul = swayMul, project = project, bend = bend, iterations = iterations)
  }

  /** Extra constraint passes (call after external pull/stretch). */
  fun constrain(
    sim: ChainSim,
    swayMul: Float = 1f,
    project: (() -> Unit)? = null,
    bend: Float = 0.12f,
    iterations: Int = ITERATIONS,
  ) {
    // An iterations value of 0 or less still gives one pass, and 10 gives 6.
    val passes = iterations.coerceIn(1, ITERATIONS)
    // Each pass restores link lengths, then softens sharp bends, then lets the caller's project
    // callback push nodes, for example out of geometry. Repeating the cycle lets those corrections
    // settle against each other.
    repeat(passes) {
      solve(sim)
      if (bend > 0f) constrainBend(sim, bend)
      project?.invoke()
    }
    // A final link solve and callback run after the last bend nudge, so the pose ends with link
    // lengths corrected and the callback's rule applied last.
    solve(sim)
    project?.invoke()
  }

  /**
   * Relax distances to rest lengths without gravity.
   * Velocity (px) is adjusted by the same per-joint delta the positions received.
   */
  fun relax(sim: ChainSim, times: Int = ITERATIONS) {
    // Snapshots the positions before solving, so the correction can be added to the previous
    // positions afterwards.
    val ox = sim.x.copyOf()
    val oy = sim.y.copyOf()
    val oz = sim.z.copyOf()
    repeat(times) { solve(sim) }
    val n = sim.size
    for (i in 1 until n) {
      // Moving the previous position by the same delta as the current one means relaxing changes
      // the shape but adds no velocity. Without it, each correction would become motion on the
      // next step.
      sim.px[i] += sim.x[i] - ox[i]
      sim.py[i] += sim.y[i] - oy[i]
      sim.pz[i] += sim.z[i] - oz[i]
    }
  }

  /** Instant offset — Verlet velocity is implicit in (prev vs current positions). */
  fun displace(sim: ChainSim, node: Int, dx: Float, dy: Float, dz: Float) {
    // Index 0 (the pivot) and out-of-range nodes are ignored. Because current and previous move
    // together, the node keeps its velocity.
    if (node <= 0 || node >= sim.size) return
    sim.x[node] += dx
    sim.y[node] += dy
    sim.z[node] += dz
    sim.px[node] += dx
    sim.py[node] += dy
    sim.pz[node] += dz
  }

  /**
   * Move a joint without moving its previous position, so the move also adds velocity.
   * Unlike [displace], which keeps velocity unchanged.
   */
  fun project(sim: ChainSim, node: Int, dx: Float, dy: Float, dz: Float) {
    // Ignores the pivot and out-of-range nodes. On the next step the shifted current minus the
    // untouched previous reads as extra velocity equal to (dx, dy, dz).
    if (node <= 0 || node >= sim.size) return
    sim.x[node] += dx
    sim.y[node] += dy
    sim.z[node] += dz
  }

  /** Cancel velocity component pointing into wall (inward) while keeping tangential slide. */
  fun rejectInwardVelocity(sim: ChainSim, node: Int, outX: Float, outZ: Float) {
    if (node <= 0 || node >= sim.size) return
    // The out vector is normalized in XZ, and a near-zero vector is ignored. Y velocity is never
    // touched here.
    val ol = hypot(outX.toDouble(), outZ.toDouble()).toFloat()
    if (ol < 1e-5f) return
    val oxn = outX / ol
    val ozn = outZ / ol
    val vx = sim.x[node] - sim.px[node]
    val vz = sim.z[node] - sim.pz[node]
    // inward is the speed along the negative out direction. Moving the previous position back by
    // normal*inward removes exactly that component. For example, normal (1,0) and velocity (-0.2,
    // 0.1) give inward 0.2, and the velocity becomes (0, 0.1).
    val inward = -(vx * oxn + vz * ozn)
    if (inward > 0f) {
      sim.px[node] -= oxn * inward
      sim.pz[node] -= ozn * inward
    }
  }

  /**
   * Push a sphere out of a collider AABB; returns the push.
   * [xzOnly] = horizontal push only.
   */
  fun separateSphereFromAabb(
    px: Float, py: Float, pz: Float,
    radius: Float,
    minX: Float, minY: Float, minZ: Float,
    maxX: Float, maxY: Float, maxZ: Float,
    xzOnly: Boolean,
    maxPush: Float = MAX_COLLISION_PUSH,
    skipFloorCeiling: Boolean = false,
  ): FloatArray {
    // The result is a fresh array each call, and all zeros means no push. These first tests reject
    // spheres whose bounding cube misses the box.
    val out = floatArrayOf(0f, 0f, 0f)
    if (px + radius < minX || px - radius > maxX) return out
    if (py + radius < minY || py - radius > maxY) return out
    if (pz + radius < minZ || pz - radius > maxZ) return out

    // Optionally leave spheres resting on the top or bottom face of the box alone.
    if (skipFloorCeiling &&
      px >= minX && px <= maxX &&
      pz >= minZ && pz <= maxZ &&
      (py >= maxY - 1e-4f || py <= minY + 1e-4f)
    ) {
      return out
    }

    // (cx, cy, cz) is the point of the box closest to the center, and (dx, dy, dz) points from
    // that point to the center. The vector is zero when the center is inside the box.
    val cx = px.coerceIn(minX, maxX)
    val cy = py.coerceIn(minY, maxY)
    val cz = pz.coerceIn(minZ, maxZ)
    val dx = px - cx
    val dy = py - cy
    val dz = pz - cz
    val dist2 = dx * dx + dy * dy + dz * dz
    val dxz2 = dx * dx + dz * dz

    // Center outside the box: push along the gap direction by radius - dist + skin, capped at
    // maxPush. With xzOnly, Y is dropped, and a purely vertical gap falls through to the inside
    // case. For example, a box with maxX 1, a center at x 1.1 and radius 0.3 give dist 0.1 and a
    // push of +0.202 in X.
    if (dist2 > 1e-8f && !(xzOnly && dxz2 < 1e-8f)) {
      val dist = sqrt(dist2)
      // The bounding test passes near edges and corners even when the real distance already clears
      // the radius, so this returns no push.
      if (dist >= radius) return out
      val overlap = (radius - dist + COLLISION_SKIN).coerceAtMost(maxPush)
      val s = overlap / dist
      val px2 = dx * s
      val py2 = if (xzOnly) 0f else dy * s
      val pz2 = dz * s
      out[0] = px2
      out[1] = py2
      out[2] = pz2
      return out
    }

    // Penetration depth from the center to each face, used when the center is inside the box or,
    // with xzOnly, directly above or below it.
    val penX1 = px - minX
    val penX2 = maxX - px
    val penY1 = py - minY
    val penY2 = maxY - py
    val penZ1 = pz - minZ
    val penZ2 = maxZ - pz
    if (xzOnly) {
      // Sphere center inside column — push out horizontally only.
      if (penX1 <= penX2 && penX1 <= penZ1 && penX1 <= penZ2) {
        out[0] = -(penX1 + radius + COLLISION_SKIN).coerceAtMost(maxPush)
      } else if (penX2 <= penZ1 && penX2 <= penZ2) {
        out[0] = (penX2 + radius + COLLISION_SKIN).coerceAtMost(maxPush)
      } else if (penZ1 <= penZ2) {
        out[2] = -(penZ1 + radius + COLLISION_SKIN).coerceAtMost(maxPush)
      } else {
        out[2] = (penZ2 + radius + COLLISION_SKIN).coerceAtMost(maxPush)
      }
      return out
    }

    // In 3D all six faces compete. when picks the first depth equal to the minimum in the order
    // -X, +X, -Y, +Y, -Z, so +Z wins only when it alone is smallest.
    val minPen = minOf(penX1, penX2, penY1, penY2, penZ1, penZ2)
    val pushOut = (minPen + radius + COLLISION_SKIN).coerceAtMost(maxPush)
    when (minPen) {
      penX1 -> out[0] = -pushOut
      penX2 -> out[0] = pushOut
      penY1 -> out[1] = -pushOut
      penY2 -> out[1] = pushOut
      penZ1 -> out[2] = -pushOut
      else -> out[2] = pushOut
    }
    return out
  }

  /**
   * Separate two axis-aligned boxes.
   * Returns translation for box A.
   */
  fun separateAabbFromAabb(
    aMinX: Float, aMinY: Float, aMinZ: Float, aMaxX: Float, aMaxY: Float, aMaxZ: Float,
    bMinX: Float, bMinY: Float, bMinZ: Float, bMaxX: Float, bMaxY: Float, bMaxZ: Float,
    xzOnly: Boolean,
    maxPush: Float = MAX_COLLISION_PUSH,
  ): FloatArray {
    // Uses strict tests, so boxes that only share a face get no push.
    val out = floatArrayOf(0f, 0f, 0f)
    if (aMaxX <= bMinX || aMinX >= bMaxX) return out
    if (aMaxY <= bMinY || aMinY >= bMaxY) return out
    if (aMaxZ <= bMinZ || aMinZ >= bMaxZ) return out

    // Overlap depth along each axis, taken as the smaller of the two ways the boxes
    // interpenetrate.
    val ox = minOf(aMaxX - bMinX, bMaxX - aMinX)
    val oy = minOf(aMaxY - bMinY, bMaxY - aMinY)
    val oz = minOf(aMaxZ - bMinZ, bMaxZ - aMinZ)
    val acx = (aMinX + aMaxX) * 0.5f
    val acy = (aMinY + aMaxY) * 0.5f
    val acz = (aMinZ + aMaxZ) * 0.5f
    val bcx = (bMinX + bMaxX) * 0.5f
    val bcy = (bMinY + bMaxY) * 0.5f
    val bcz = (bMinZ + bMaxZ) * 0.5f

    // Horizontal mode separates along the line between the box centers. extent is the sum of both
    // boxes' half-widths projected onto that line. For example, half-widths of 0.5 on both boxes
    // and centers 0.8 apart in X give extent 1.0, overlap 0.2 and a push of +0.202 in X.
    if (xzOnly) {
      val dx = acx - bcx
      val dz = acz - bcz
      val len = sqrt(dx * dx + dz * dz)
      val halfAx = (aMaxX - aMinX) * 0.5f
      val halfAz = (aMaxZ - aMinZ) * 0.5f
      val halfBx = (bMaxX - bMinX) * 0.5f
      val halfBz = (bMaxZ - bMinZ) * 0.5f
      // When the centers coincide horizontally the direction is undefined, so A is pushed in +X by
      // both boxes' combined half-widths in X.
      if (len < 1e-5f) {
        out[0] = (halfAx + halfBx + COLLISION_SKIN).coerceAtMost(maxPush)
        return out
      }
      val nx = dx / len
      val nz = dz / len
      // Slab overlap along horizontal separation vector.
      val extent = halfAx * abs(nx) + halfAz * abs(nz) + halfBx * abs(nx) + halfBz * abs(nz)
      val overlap = extent - len
      if (overlap <= 0f) return out
      val push = (overlap + COLLISION_SKIN).coerceAtMost(maxPush)
      out[0] = nx * push
      out[2] = nz * push
      return out
    }

    // The when tries oy first, so ties prefer Y, then X, and otherwise Z. The sign moves A away
    // from B's center on the chosen axis.
    val minOverlap = minOf(ox, oy, oz)
    val push = (minOverlap + COLLISION_SKIN).coerceAtMost(maxPush)
    when (minOverlap) {
      oy -> out[1] = if (acy < bcy) -push else push
      ox -> out[0] = if (acx < bcx) -push else push
      else -> out[2] = if (acz < bcz) -push else push
    }
    return out
  }

  /**
   * Strict comparisons mean touching faces do not count as overlap.
   */
  fun aabbOverlapsAabb(
    aMinX: Float, aMinY: Float, aMinZ: Float, aMaxX: Float, aMaxY: Float, aMaxZ: Float,
    bMinX: Float, bMinY: Float, bMinZ: Float, bMaxX: Float, bMaxY: Float, bMaxZ: Float,
  ): Boolean = aMaxX > bMinX && aMinX < bMaxX &&
    aMaxY > bMinY && aMinY < bMaxY &&
    aMaxZ > bMinZ && aMinZ < bMaxZ

  /**
   * Swept sphere vs inflated AABB — stops before the first collision along (x0→x1).
   */
  fun clipMotion(
    x0: Float, y0: Float, z0: Float,
    x1: Float, y1: Float, z1: Float,
    radius: Float,
    boxes: List<FloatArray>,
    skipEmbeddedStart: Boolean = true,
    wallsOnly: Boolean = false,
  ): FloatArray {
    val dx = x1 - x0
    val dy = y1 - y0
    val dz = z1 - z0
    // A near-zero move or an empty box list returns the end point unchanged.
    if (dx * dx + dy * dy + dz * dz < 1e-10f || boxes.isEmpty()) {
      return floatArrayOf(x1, y1, z1)
    }

    // bestT starts at 1, so only hits strictly before the end of the motion count.
    var bestT = 1f
    var hit = false
    for (box in boxes) {
      // With wallsOnly, a box whose top or bottom is being approached is ignored, so only side
      // contacts clip the motion.
      if (wallsOnly && isVerticalApproach(y0, y1, box[1], box[4], radius)) continue
      // With skipEmbeddedStart, boxes the start sphere already touches are ignored, so a node that
      // starts inside a box can still move out of it.
      if (skipEmbeddedStart) {
        if (sphereHitsAabb(x0, y0, z0, radius, box[0], box[1], box[2], box[3], box[4], box[5])) continue
      }
      // Sweeping the sphere is turned into a ray test against the box grown by radius on every
      // side. Each box array is read as minX, minY, minZ, maxX, maxY, maxZ.
      val t = rayAabbFirstT(
        x0, y0, z0, dx, dy, dz,
        box[0] - radius, box[1] - radius, box[2] - radius, box[3] + radius, box[4] + radius, box[5] + radius,
      ) ?: continue
      if (t >= 0f && t < bestT) {
        bestT = t
        hit = true
      }
    }

    if (!hit) return floatArrayOf(x1, y1, z1)
    // Backs off a small fraction of the motion, floored at 0. For a move of length 2 that hits at
    // t 0.5, tSafe is 0.499 and the node stops at distance 0.998.
    val tSafe = (bestT - CLIP_BACKOFF).coerceAtLeast(0f)
    return floatArrayOf(x0 + dx * tSafe, y0 + dy * tSafe, z0 + dz * tSafe)
  }

  /** Swept motion of one node, for node > 0 (pivot unchanged). */
  fun sweepNode(
    sim: ChainSim,
    node: Int,
    radius: Float,
    boxes: List<FloatArray>,
    wallsOnly: Boolean = false,
  ): Boolean {
    if (node <= 0 || node >= sim.size) return false
    // The motion tested is the node's previous position to its current one, which is its travel
    // over the last step.
    val clip = clipMotion(sim.px[node], sim.py[node], sim.pz[node], sim.x[node], sim.y[node], sim.z[node], radius, boxes, wallsOnly = wallsOnly)
    val blockedX = sim.x[node] - clip[0]
    val blockedY = sim.y[node] - clip[1]
    val blockedZ = sim.z[node] - clip[2]
    // When the clip did not move the node, the sim is left unchanged and false is returned.
    if (blockedX * blockedX + blockedY * blockedY + blockedZ * blockedZ < 1e-10f) return false
    sim.x[node] = clip[0]
    sim.y[node] = clip[1]
    sim.z[node] = clip[2]
    // The out vector points from the clipped point back to the previous position, opposite to the
    // motion. Removing the inward part then sets the previous position equal to the clipped one,
    // so the node's velocity becomes zero.
    rejectInwardVelocity3(sim, node, sim.px[node] - clip[0], sim.py[node] - clip[1], sim.pz[node] - clip[2])
    return true
  }

  /**
   * Push a capsule (segment + radius) out of an AABB.
   * Returns deltas for end A (0..2) and end B (3..5); A stays put when [pinA].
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
    // Tests the analytic closest point plus seven evenly spaced samples (t = 0, 1/6, ..., 1) as
    // spheres, and keeps the largest push.
    val out = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f)
    var bestM = 0f
    var bestPush = floatArrayOf(0f, 0f, 0f)
    val segLen = dist(ax, ay, az, bx, by, bz).coerceAtLeast(1e-4f)
    // Skip capsule samples within the radius of a pinned end.
    val pinGuard = if (pinA) radius + COLLISION_SKIN else 0f
    val closest = closestPointsSegmentAabb(ax, ay, az, bx, by, bz, minX, minY, minZ, maxX, maxY, maxZ)
    // mt is the closest point's unclamped position along AB, and mt*segLen is its distance from A.
    val mt = segmentT(ax, ay, az, bx, by, bz, closest[0], closest[1], closest[2])
    if (!pinA || !(mt * segLen < pinGuard)) {
      val primary = separateSphereFromAabb(
        closest[0], closest[1], closest[2], radius,
        minX, minY, minZ, maxX, maxY, maxZ, xzOnly, maxPush, skipFloorCeiling,
      )
      val mag = primary[0] * primary[0] + primary[1] * primary[1] + primary[2] * primary[2]
      if (mag > bestM) {
        bestM = mag
        bestPush = primary
      }
    }
    for (i in 0 until 7) {
      val t = i / 6f
      if (pinA && t * segLen < pinGuard) continue
      val px = ax + (bx - ax) * t
      val py = ay + (by - ay) * t
      val pz = az + (bz - az) * t
      val push = separateSphereFromAabb(
        px, py, pz, radius, minX, minY, minZ, maxX, maxY, maxZ, xzOnly, maxPush, skipFloorCeiling,
      )
      val mag = push[0] * push[0] + push[1] * push[1] + push[2] * push[2]
      if (mag > bestM) {
        bestM = mag
        bestPush = push
      }
    }
    if (bestM < 1e-10f) return out
    // End B always receives the winning push, and end A receives the same push unless it is
    // pinned, so an unpinned capsule is translated as a whole.
    out[3] = bestPush[0]
    out[4] = bestPush[1]
    out[5] = bestPush[2]
    if (!pinA) {
      out[0] = bestPush[0]
      out[1] = bestPush[1]
      out[2] = bestPush[2]
    }
    return out
  }

  /** Closest pair between AABB and segment (clamp → project → re-clamp iterations). */
  fun closestPointsSegmentAabb(
    ax: Float, ay: Float, az: Float,
    bx: Float, by: Float, bz: Float,
    minX: Float, minY: Float, minZ: Float,
    maxX: Float, maxY: Float, maxZ: Float,
  ): FloatArray {
    // Starts from A and alternates two steps eight times: project the box point onto the segment
    // (clamped to 0..1), then clamp that segment point into the box. The result holds the segment
    // point first and the box point second, and the two are equal when the segment passes through
    // the box.
    var mx = ax
    var my = ay
    var mz = az
    var cx = mx.coerceIn(minX, maxX)
    var cy = my.coerceIn(minY, maxY)
    var cz = mz.coerceIn(minZ, maxZ)
    val abx = bx - ax
    val aby = by - ay
    val abz = bz - az
    val ab2 = (abx * abx + aby * aby + abz * abz).coerceAtLeast(1e-10f)
    repeat(8) {
      val t = ((cx - ax) * abx + (cy - ay) * aby + (cz - az) * abz) / ab2
      val tc = t.coerceIn(0f, 1f)
      mx = ax + abx * tc
      my = ay + aby * tc
      mz = az + abz * tc
      cx = mx.coerceIn(minX, maxX)
      cy = my.coerceIn(minY, maxY)
      cz = mz.coerceIn(minZ, maxZ)
    }
    return floatArrayOf(mx, my, mz, cx, cy, cz)
  }

  /**
   * Unlike closestT, the result is not clamped, so it can fall outside 0..1. A zero-length segment
   * returns 0.
   */
  fun segmentT(
    ax: Float, ay: Float, az: Float,
    bx: Float, by: Float, bz: Float,
    px: Float, py: Float, pz: Float,
  ): Float {
    val abx = bx - ax
    val aby = by - ay
    val abz = bz - az
    val ab2 = abx * abx + aby * aby + abz * abz
    if (ab2 < 1e-10f) return 0f
    return ((px - ax) * abx + (py - ay) * aby + (pz - az) * abz) / ab2
  }

  /**
   * Treats each link as a capsule against each box, with link 0 pinned at the pivot. An inner node
   * can be pushed twice, as end B of one link and end A of the next. The pushes build up because
   * positions change inside the loop, so later links see earlier pushes.
   */
  fun pushChainOutOfBoxes(sim: ChainSim, boxes: List<FloatArray>, radius: Float, maxPush: Float = WORLD_MAX_PUSH): Boolean {
    var any = false
    for (box in boxes) {
      for (i in 0 until sim.rest.size) {
        val sep = separateCapsuleFromAabb(
          sim.x[i], sim.y[i], sim.z[i],
          sim.x[i + 1], sim.y[i + 1], sim.z[i + 1],
          radius, box[0], box[1], box[2], box[3], box[4], box[5],
          pinA = i == 0,
          maxPush = maxPush,
        )
        val magA = sep[0] * sep[0] + sep[1] * sep[1] + sep[2] * sep[2]
        val magB = sep[3] * sep[3] + sep[4] * sep[4] + sep[5] * sep[5]
        if (magA < 1e-8f && magB < 1e-8f) continue
        if (i > 0) {
          // The push is applied with project, so it also becomes velocity. Rejecting the inward
          // velocity along the push direction then keeps the node from moving straight back in.
          project(sim, i, sep[0], sep[1], sep[2])
          rejectInwardVelocity3(sim, i, sep[0], sep[1], sep[2])
        }
        project(sim, i + 1, sep[3], sep[4], sep[5])
        rejectInwardVelocity3(sim, i + 1, sep[3], sep[4], sep[5])
        any = true
      }
    }
    return any
  }
  /** Returns first t in [0,1] along ray hitting AABB, or null. */
  fun rayAabbFirstT(
    ox: Float, oy: Float, oz: Float,
    dx: Float, dy: Float, dz: Float,
    minX: Float, minY: Float, minZ: Float,
    maxX: Float, maxY: Float, maxZ: Float,
  ): Float? {
    // Slab clipping on each axis, with t limited to 0..1. When the origin is already inside the
    // box the result is 0.
    var tmin = 0f
    var tmax = 1f
    val sx = slabAxis(ox, dx, minX, maxX, tmin, tmax) ?: return null
    tmin = sx[0]; tmax = sx[1]
    val sy = slabAxis(oy, dy, minY, maxY, tmin, tmax) ?: return null
    tmin = sy[0]; tmax = sy[1]
    val sz = slabAxis(oz, dz, minZ, maxZ, tmin, tmax) ?: return null
    tmin = sz[0]; tmax = sz[1]
    if (tmax < 0f) return null
    return tmin
  }

  private fun slabAxis(
    o: Float, d: Float, min: Float, max: Float,
    tmin: Float, tmax: Float,
  ): FloatArray? {
    var a = tmin
    var b = tmax
    // A ray parallel to an axis hits only when its origin lies between that axis's planes; the t
    // range is then unchanged.
    if (abs(d) < 1e-8f) {
      return if (o < min || o > max) null else floatArrayOf(a, b)
    }
    // Entry and exit times are swapped when needed, so a negative direction works the same way.
    var t1 = (min - o) / d
    var t2 = (max - o) / d
    if (t1 > t2) {
      val s = t1
      t1 = t2
      t2 = s
    }
    a = maxOf(a, t1)
    b = minOf(b, t2)
    return if (a > b) null else floatArrayOf(a, b)
  }

  /** Closest points on segments AB and CD. Returns s,t,px,py,pz,qx,qy,qz. */
  fun closestPointsOnSegments(
    ax: Float, ay: Float, az: Float,
    bx: Float, by: Float, bz: Float,
    cx: Float, cy: Float, cz: Float,
    dx: Float, dy: Float, dz: Float,
  ): FloatArray {
    // u and v are the segment directions and w is the offset between their starts. a and e are
    // squared lengths, b is u·v, and c and f are dot products with w. A degenerate segment
    // (length² ≤ 1e-8) is treated as a point.
    val ux = bx - ax
    val uy = by - ay
    val uz = bz - az
    val vx = dx - cx
    val vy = dy - cy
    val vz = dz - cz
    val wx = ax - cx
    val wy = ay - cy
    val wz = az - cz
    val a = ux * ux + uy * uy + uz * uz
    val e = vx * vx + vy * vy + vz * vz
    val b = ux * vx + uy * vy + uz * vz
    val c = ux * wx + uy * wy + uz * wz
    val f = vx * wx + vy * wy + vz * wz
    val EPS = 1e-8f
    var s: Float
    var t: Float
    when {
      a <= EPS && e <= EPS -> {
        s = 0f
        t = 0f
      }
      a <= EPS -> {
        s = 0f
        t = (f / e).coerceIn(0f, 1f)
      }
      e <= EPS -> {
        t = 0f
        s = (-c / a).coerceIn(0f, 1f)
      }
      else -> {
        // denom is near zero for parallel segments, and then s is fixed at 0. In every case t is
        // derived from s, and when t falls outside 0..1 it is clamped and s is recomputed from the
        // clamped t.
        val denom = a * e - b * b
        s = if (denom > EPS) ((b * f - c * e) / denom).coerceIn(0f, 1f) else 0f
        t = (b * s + f) / e
        if (t < 0f) {
          t = 0f
          s = (-c / a).coerceIn(0f, 1f)
        } else if (t > 1f) {
          t = 1f
          s = ((b - c) / a).coerceIn(0f, 1f)
        }
      }
    }
    val px = ax + ux * s
    val py = ay + uy * s
    val pz = az + uz * s
    val qx = cx + vx * t
    val qy = cy + vy * t
    val qz = cz + vz * t
    return floatArrayOf(s, t, px, py, pz, qx, qy, qz)
  }

  /**
   * Push two capsules apart.
   * Returns deltas for a, b, c, d (three floats each); [pinA]/[pinC] keep the start points fixed.
   */
  fun separateCapsules(
    ax: Float, ay: Float, az: Float,
    bx: Float, by: Float, bz: Float,
    ar: Float,
    massA: Float,
    cx: Float, cy: Float, cz: Float,
    dx: Float, dy: Float, dz: Float,
    br: Float,
    massB: Float,
    pinA: Boolean = false,
    pinC: Boolean = false,
    maxPush: Float = WORLD_MAX_PUSH,
  ): FloatArray {
    val deltas = FloatArray(12)
    // No overlap deeper than the threshold in deepestCapsuleHit returns all zeros. Otherwise the
    // two deepest points are separated as spheres, and that push is then spread onto the segment
    // ends.
    val hit = deepestCapsuleHit(ax, ay, az, bx, by, bz, ar, cx, cy, cz, dx, dy, dz, br) ?: return deltas
    val s = hit[0]
    val t = hit[1]
    val px = hit[2]
    val py = hit[3]
    val pz = hit[4]
    val qx = hit[5]
    val qy = hit[6]
    val qz = hit[7]
    val pushBase = separateSpheres(px, py, pz, ar, massA, qx, qy, qz, br, massB, maxPush)
    val pushMag = pushBase[0] * pushBase[0] + pushBase[1] * pushBase[1] + pushBase[2] * pushBase[2] +
      pushBase[3] * pushBase[3] + pushBase[4] * pushBase[4] + pushBase[5] * pushBase[5]
    if (pushMag < 1e-12f) return deltas
    distributeCapsulePush(deltas, 0, s, pushBase[0], pushBase[1], pushBase[2], pinA)
    distributeCapsulePush(deltas, 6, t, pushBase[3], pushBase[4], pushBase[5], pinC)
    return deltas
  }

  /** Deepest overlap between two capsules, sampling the closest pair and points along both segments. */
  private fun deepestCapsuleHit(
    ax: Float, ay: Float, az: Float,
    bx: Float, by: Float, bz: Float,
    ar: Float,
    cx: Float, cy: Float, cz: Float,
    dx: Float, dy: Float, dz: Float,
    br: Float,
  ): FloatArray? {
    // An overlap must beat 0.008 by more than 1e-5 to be accepted at all. After that, a candidate
    // wins by being deeper by more than 1e-5, or by being at least as deep and closer to the
    // middles of both segments.
    var bestOverlap = 0.008f
    var bestS = 0.5f
    var bestT = 0.5f
    var bestHit: FloatArray? = null

    fun consider(s: Float, t: Float, px: Float, py: Float, pz: Float, qx: Float, qy: Float, qz: Float) {
      val ddx = px - qx
      val ddy = py - qy
      val ddz = pz - qz
      val dist = sqrt(ddx * ddx + ddy * ddy + ddz * ddz)
      val overlap = ar + br - dist
      val centerDist = abs(s - 0.5f) + abs(t - 0.5f)
      val bestCenterDist = abs(bestS - 0.5f) + abs(bestT - 0.5f)
      if (overlap > bestOverlap + 1e-5f || (overlap >= bestOverlap && centerDist < bestCenterDist)) {
        bestOverlap = overlap
        bestS = s
        bestT = t
        bestHit = floatArrayOf(s, t, px, py, pz, qx, qy, qz)
      }
    }

    // The candidates are the analytic closest pair, five points along AB each paired with its
    // nearest point on CD, and five points along CD paired the same way.
    val base = closestPointsOnSegments(ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz)
    consider(base[0], base[1], base[2], base[3], base[4], base[5], base[6], base[7])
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
    return bestHit
  }

  /** Pinned start: scale the push onto the free end by 1/u (skipped near the pin). */
  private fun distributeCapsulePush(
    deltas: FloatArray,
    offset: Int,
    u: Float,
    pushX: Float,
    pushY: Float,
    pushZ: Float,
    pinU: Boolean,
  ) {
    // For a pinned start, only the free end moves, scaled by 1/u so the contact point moves by
    // about the push. For example, u 0.5 and a push of 0.1 move the end by 0.2. Contacts with u
    // below 0.05 produce no push.
    if (pinU) {
      if (u < 0.05f) return
      val inv = 1f / u
      deltas[offset + 3] = pushX * inv
      deltas[offset + 4] = pushY * inv
      deltas[offset + 5] = pushZ * inv
    } else {
      // For an unpinned capsule, both ends get the same delta, which translates the segment.
      deltas[offset] = pushX
      deltas[offset + 1] = pushY
      deltas[offset + 2] = pushZ
      deltas[offset + 3] = pushX
      deltas[offset + 4] = pushY
      deltas[offset + 5] = pushZ
    }
  }

  /** Push two spheres apart, split by inverse mass. Returns deltas for A (0..2) and B (3..5). */
  fun separateSpheres(
    ax: Float, ay: Float, az: Float, ar: Float, massA: Float,
    bx: Float, by: Float, bz: Float, br: Float, massB: Float,
    maxPush: Float = MAX_COLLISION_PUSH * 2f,
  ): FloatArray {
    val out = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f)
    val dx = ax - bx
    val dy = ay - by
    val dz = az - bz
    val minDist = ar + br
    val d2 = dx * dx + dy * dy + dz * dz
    // Coincident centers have no direction, so A is pushed +X and B -X, each by 2*push times its
    // mass share. Equal masses give each one half the combined radius, capped at
    // MAX_COLLISION_PUSH.
    if (!(d2 > 1e-10f)) {
      val push = (minDist * 0.5f).coerceAtMost(MAX_COLLISION_PUSH)
      val invA = 1f / massA.coerceIn(0.35f, 2.6f)
      val invB = 1f / massB.coerceIn(0.35f, 2.6f)
      val total = invA + invB
      out[0] = push * (invA / total) * 2f
      out[3] = -push * (invB / total) * 2f
      return out
    }
    val dist = sqrt(d2)
    // Spheres within 0.008 of touching are left alone.
    if (dist >= minDist - 0.008f) return out
    val overlap = (minDist - dist).coerceAtMost(maxPush)
    // Masses are clamped and inverted, so the lighter sphere moves more. massA 1 and massB 2 give
    // A 2/3 and B 1/3 of the capped overlap.
    val invA = 1f / massA.coerceIn(0.35f, 2.6f)
    val invB = 1f / massB.coerceIn(0.35f, 2.6f)
    val total = invA + invB
    val s = overlap / dist
    val pa = invA / total * s
    val pb = invB / total * s
    out[0] = dx * pa
    out[1] = dy * pa
    out[2] = dz * pa
    out[3] = -dx * pb
    out[4] = -dy * pb
    out[5] = -dz * pb
    return out
  }

  /**
   * The same as rejectInwardVelocity but in 3D. When the out vector is the direction of the node's
   * own travel reversed, this zeroes the velocity entirely.
   */
  fun rejectInwardVelocity3(sim: ChainSim, node: Int, outX: Float, outY: Float, outZ: Float) {
    if (node <= 0 || node >= sim.size) return
    val ol = sqrt(outX * outX + outY * outY + outZ * outZ)
    if (ol < 1e-5f) return
    val oxn = outX / ol
    val oyn = outY / ol
    val ozn = outZ / ol
    val vx = sim.x[node] - sim.px[node]
    val vy = sim.y[node] - sim.py[node]
    val vz = sim.z[node] - sim.pz[node]
    val inward = -(vx * oxn + vy * oyn + vz * ozn)
    if (inward > 0f) {
      sim.px[node] -= oxn * inward
      sim.py[node] -= oyn * inward
      sim.pz[node] -= ozn * inward
    }
  }

  /**
   * Blend a node's horizontal velocity toward (vx, vz).
   * @param mass heavier → less displacement (0.35..2.6).
   */
  fun couple(sim: ChainSim, node: Int, vx: Float, vz: Float, mass: Float, amount: Float) {
    if (node <= 0 || node >= sim.size) return
    // w is the share of the velocity difference applied, clamped to 0.04..0.9, so even amount 0
    // moves a little. With a previous horizontal velocity of 0, a target of 0.2 and w 0.5, the
    // node shifts 0.1 and its velocity becomes 0.1. Only the current position moves, and Y is
    // untouched.
    val w = (amount / mass.coerceIn(0.35f, 2.6f)).coerceIn(0.04f, 0.9f)
    val prevVx = sim.x[node] - sim.px[node]
    val prevVz = sim.z[node] - sim.pz[node]
    sim.x[node] += (vx - prevVx) * w
    sim.z[node] += (vz - prevVz) * w
  }

  /** Pull one node toward a target position. */
  fun pullToward(sim: ChainSim, node: Int, hx: Float, hy: Float, hz: Float, mass: Float) {
    if (node <= 0 || node >= sim.size) return
    // Only the current position is moved, so the offset from GrabMath.pullOffset also becomes
    // velocity on the next step.
    val pull = GrabMath.pullOffset(sim.x[node], sim.y[node], sim.z[node], hx, hy, hz, mass)
    sim.x[node] += pull[0]
    sim.y[node] += pull[1]
    sim.z[node] += pull[2]
  }

  /**
   * Impulsive pull on one joint + cascade to its neighbours, then re-solve the links.
   */
  fun yank(sim: ChainSim, node: Int, ix: Float, iy: Float, iz: Float) {
    // The node gets the full impulse, the next node 40% and the previous node 28%, but the pivot
    // is never moved. Only current positions change, so all of it becomes velocity, and constrain
    // then restores the link lengths.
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

  /** Impulse on one joint + light cascade. */
  fun bump(sim: ChainSim, node: Int, impulseX: Float, impulseZ: Float, first: Boolean) {
    // Acts only when first is true. Each axis is clamped to ±0.45 and then scaled by 0.9, so one
    // bump moves a node at most 0.405 per axis, and only horizontally.
    if (node <= 0 || node >= sim.size || !first) return
    val ix = impulseX.coerceIn(-0.45f, 0.45f) * BUMP_IMPULSE
    val iz = impulseZ.coerceIn(-0.45f, 0.45f) * BUMP_IMPULSE
    apply(sim, node, ix, iz)
    if (node + 1 < sim.size) apply(sim, node + 1, ix * 0.4f, iz * 0.4f)
    if (node - 1 > 0) apply(sim, node - 1, ix * 0.28f, iz * 0.28f)
    constrain(sim)
  }

  /**
   * Impulsive outward blast from a world point, stronger toward the tip.
   * @return true if any segment received blast force
   */
  fun blast(
    sim: ChainSim,
    originX: Float, originY: Float, originZ: Float,
    radius: Float = 8.5f,
    maxImpulse: Float = 1.55f,
    mass: Float = 1f,
    swayMul: Float = 1f,
  ): Boolean {
    val n = sim.size
    if (n < 2) return false
    val invMass = mass.coerceIn(0.35f, 2.6f)
    var any = false
    for (i in 1 until n) {
      var dx = sim.x[i] - originX
      var dy = sim.y[i] - originY
      var dz = sim.z[i] - originZ
      // A node within 0.12 of the origin uses its horizontal direction from the pivot instead, and
      // falls back to +X if that is also too short.
      var dist = sqrt(dx * dx + dy * dy + dz * dz)
      if (dist < 0.12f) {
        dx = sim.x[i] - sim.x[0]
        dy = 0f
        dz = sim.z[i] - sim.z[0]
        dist = sqrt(dx * dx + dz * dz)
        if (dist < 0.12f) { dx = 1f; dz = 0f; dist = 1f }
      }
      val fall = BlastImpulse.falloff(dist, radius)
      if (fall <= 0f) continue
      // The tip-ward weight is 0.4 + 0.6*i/(n-1). In a 5-node chain, node 1 gets 0.55 and the tip
      // gets 1.0. The result is divided by the clamped mass.
      val along = i.toFloat() / (n - 1)
      val s = maxImpulse * fall * (0.4f + 0.6f * along) / invMass
      val inv = 1f / dist
      // Vertical push is cut to 35%. Only current positions move, so the blast becomes velocity.
      sim.x[i] += dx * inv * s
      sim.y[i] += dy * inv * s * 0.35f
      sim.z[i] += dz * inv * s
      any = true
    }
    if (!any) return false
    constrain(sim, swayMul = swayMul)
    return true
  }

  /**
   * Reports any non-finite coordinate, or any node more than 18 units from the pivot horizontally
   * (324 = 18²).
   */
  fun isBroken(sim: ChainSim): Boolean {
    for (i in 0 until sim.size) {
      if (!sim.x[i].isFinite() || !sim.y[i].isFinite() || !sim.z[i].isFinite()) return true
      // Allow wide swing: detect only true physics explosions (~18+ blocks).
      val dx = sim.x[i] - sim.x[0]
      val dz = sim.z[i] - sim.z[0]
      if (dx * dx + dz * dz > 324f) return true
    }
    return false
  }

  /** Rest Y of the pivot; a stalk sits one block higher. */
  fun hangRestY(stalk: Boolean, partY: Int): Float = if (stalk) partY + 1f else partY.toFloat()

  /**
   * Pull every segment toward the idle rest line (pivot stays fixed).
   * [amount] 0..1 per frame — smaller = gentler idle correction.
   */
  fun restoreStalk(sim: ChainSim, restX: Float, restZ: Float, amount: Float = STALK_RESTORE) {
    // A horizontal lerp toward the rest column. With amount 0.05, an offset of 1 becomes 0.95
    // after one call and about 0.36 after 20 calls. Only current positions move, so the pull also
    // adds velocity toward the rest line.
    val t = amount.coerceIn(0f, 1f)
    if (t <= 1e-4f) return
    for (i in 1 until sim.size) {
      sim.x[i] += (restX - sim.x[i]) * t
      sim.z[i] += (restZ - sim.z[i]) * t
    }
  }

  /**
   * Cap horizontal lean from the rest line (linear: allowed offset grows 0→maxTip by node).
   */
  fun clampStalkLean(sim: ChainSim, restX: Float, restZ: Float, maxTip: Float = STALK_LEAN) {
    // The cap grows linearly from 0 at the pivot to maxTip at the last node. With 5 nodes and
    // 0.58, node 2 may lean 0.29. An offset over the cap is scaled back along its own direction,
    // and previous positions are left as they are.
    val last = (sim.size - 1).coerceAtLeast(1)
    val capTip = maxTip.coerceAtLeast(0.05f)
    for (i in 1 until sim.size) {
      val cap = capTip * (i.toFloat() / last)
      val dx = sim.x[i] - restX
      val dz = sim.z[i] - restZ
      val off = hypot(dx.toDouble(), dz.toDouble()).toFloat()
      if (off <= cap || off < 1e-4f) continue
      val s = cap / off
      sim.x[i] = restX + dx * s
      sim.z[i] = restZ + dz * s
    }
  }

  /** Forbid segments falling more than [slack] below the idle hang line. */
  fun clampHangDrop(sim: ChainSim, restY: FloatArray, slack: Float = HANG_DROP_SLACK) {
    // restY is indexed per node, and extra entries on either side are ignored. Clamping the
    // previous Y as well keeps the clamp from turning into upward velocity.
    val n = minOf(sim.size, restY.size)
    for (i in 1 until n) {
      val minY = restY[i] - slack
      if (sim.y[i] < minY) sim.y[i] = minY
      if (sim.py[i] < minY) sim.py[i] = minY
    }
  }

  /**
   * Checks only the XZ projection. A turn whose cosine is below -0.2 (more than about 101°) counts
   * as a kink. Links shorter than 0.14 horizontally, such as nearly vertical ones, are skipped.
   */
  fun isKinked(sim: ChainSim): Boolean {
    if (sim.rest.size < 2) return false
    for (i in 1 until sim.rest.size) {
      val ax = sim.x[i] - sim.x[i - 1]
      val az = sim.z[i] - sim.z[i - 1]
      val bx = sim.x[i + 1] - sim.x[i]
      val bz = sim.z[i + 1] - sim.z[i]
      val la = hypot(ax.toDouble(), az.toDouble()).toFloat()
      val lb = hypot(bx.toDouble(), bz.toDouble()).toFloat()
      if (la < 0.14f || lb < 0.14f) continue
      if ((ax * bx + az * bz) / (la * lb) < -0.2f) return true
    }
    return false
  }

  fun isStretched(sim: ChainSim): Boolean {
    for (i in 0 until sim.rest.size) {
      // Flags any link longer than 1.18 times its rest length.
      val d = dist(sim.x[i], sim.y[i], sim.z[i], sim.x[i + 1], sim.y[i + 1], sim.z[i + 1])
      if (d > sim.rest[i] * 1.18f) return true
    }
    return false
  }

  // --- Swept hit detection ---

  fun segmentHitsBox(
    ax: Float, ay: Float, az: Float,
    bx: Float, by: Float, bz: Float,
    minX: Float, minY: Float, minZ: Float,
    maxX: Float, maxY: Float, maxZ: Float,
    radius: Float,
  ): Boolean {
    val r = radius
    // Reject early when the box misses the segment's bounding box grown by r.
    if (maxX < minOf(ax, bx) - r || minX > maxOf(ax, bx) + r) return false
    if (maxY < minOf(ay, by) - r || minY > maxOf(ay, by) + r) return false
    if (maxZ < minOf(az, bz) - r || minZ > maxOf(az, bz) + r) return false
    // Point on the segment closest to the box center, then its distance to the box.
    val cx = (minX + maxX) * 0.5f
    val cy = (minY + maxY) * 0.5f
    val cz = (minZ + maxZ) * 0.5f
    val t = closestT(ax, ay, az, bx, by, bz, cx, cy, cz)
    val px = ax + (bx - ax) * t
    val py = ay + (by - ay) * t
    val pz = az + (bz - az) * t
    val dx = px.coerceIn(minX, maxX) - px
    val dy = py.coerceIn(minY, maxY) - py
    val dz = pz.coerceIn(minZ, maxZ) - pz
    return dx * dx + dy * dy + dz * dz <= r * r
  }

  fun closestT(
    ax: Float, ay: Float, az: Float,
    bx: Float, by: Float, bz: Float,
    px: Float, py: Float, pz: Float,
  ): Float {
    val abx = bx - ax; val aby = by - ay; val abz = bz - az
    val len2 = abx * abx + aby * aby + abz * abz
    if (len2 < 1e-8f) return 0f
    // The result is clamped to 0..1, and segments shorter than 1e-4 return 0.
    return (((px - ax) * abx + (py - ay) * aby + (pz - az) * abz) / len2).coerceIn(0f, 1f)
  }

  /**
   * Uses the same clamped closest-pair calculation as closestPointsOnSegments, and compares the
   * squared gap with radius². Touching counts as closer.
   */
  fun segmentsCloserThan(
    ax: Float, ay: Float, az: Float,
    bx: Float, by: Float, bz: Float,
    cx: Float, cy: Float, cz: Float,
    dx: Float, dy: Float, dz: Float,
    radius: Float,
  ): Boolean {
    val ux = bx - ax; val uy = by - ay; val uz = bz - az
    val vx = dx - cx; val vy = dy - cy; val vz = dz - cz
    val wx = ax - cx; val wy = ay - cy; val wz = az - cz
    val a = ux * ux + uy * uy + uz * uz
    val e = vx * vx + vy * vy + vz * vz
    val b = ux * vx + uy * vy + uz * vz
    val c = ux * wx + uy * wy + uz * wz
    val f = vx * wx + vy * wy + vz * wz

    var s: Float; var t: Float
    val eps = 1e-8f

    when {
      a <= eps && e <= eps -> { s = 0f; t = 0f }
      a <= eps -> { s = 0f; t = (f / e).coerceIn(0f, 1f) }
      e <= eps -> { t = 0f; s = (-c / a).coerceIn(0f, 1f) }
      else -> {
        val denom = a * e - b * b
        s = if (denom > eps) ((b * f - c * e) / denom).coerceIn(0f, 1f) else 0f
        t = (b * s + f) / e
        when {
          t < 0f -> { t = 0f; s = (-c / a).coerceIn(0f, 1f) }
          t > 1f -> { t = 1f; s = ((b - c) / a).coerceIn(0f, 1f) }
        }
      }
    }

    val px = (ax + ux * s) - (cx + vx * t)
    val py = (ay + uy * s) - (cy + vy * t)
    val pz = (az + uz * s) - (cz + vz * t)
    return px * px + py * py + pz * pz <= radius * radius
  }

  fun sphereHitsAabb(
    px: Float, py: Float, pz: Float, radius: Float,
    minX: Float, minY: Float, minZ: Float, maxX: Float, maxY: Float, maxZ: Float,
  ): Boolean {
    val cx = px.coerceIn(minX, maxX)
    val cy = py.coerceIn(minY, maxY)
    val cz = pz.coerceIn(minZ, maxZ)
    val dx = px - cx
    val dy = py - cy
    val dz = pz - cz
    // A distance exactly equal to the radius counts as a hit.
    return dx * dx + dy * dy + dz * dz <= radius * radius
  }

  /**
   * Horizontal slide-out from a box.
   * Caller applies to [px,py,pz]; velocity is not projected.
   */
  fun slideOutOfAabb(
    px: Float, py: Float, pz: Float, radius: Float,
    minX: Float, minY: Float, minZ: Float, maxX: Float, maxY: Float, maxZ: Float,
    maxPush: Float = MAX_COLLISION_PUSH,
  ): FloatArray {
    val out = floatArrayOf(0f, 0f, 0f)
    if (px + radius < minX || px - radius > maxX) return out
    if (py + radius < minY || py - radius > maxY) return out
    if (pz + radius < minZ || pz - radius > maxZ) return out

    // Always skips a center resting on the top or bottom face, and never returns a Y push.
    if (px >= minX && px <= maxX && pz >= minZ && pz <= maxZ &&
      (py >= maxY - 1e-4f || py <= minY + 1e-4f)
    ) return out

    val cx = px.coerceIn(minX, maxX)
    val cz = pz.coerceIn(minZ, maxZ)
    var dx = px - cx
    var dz = pz - cz
    var dist = sqrt(dx * dx + dz * dz)
    // When the center is inside the footprint, the push follows the direction from the box center,
    // with the half-widths grown by radius. For example, a 1×1 box, radius 0.3 and a center 0.2
    // off in X give extent 0.8 and a push of 0.602.
    if (dist < 1e-5f) {
      val bcx = (minX + maxX) * 0.5f
      val bcz = (minZ + maxZ) * 0.5f
      dx = px - bcx
      dz = pz - bcz
      dist = sqrt(dx * dx + dz * dz)
      val halfX = (maxX - minX) * 0.5f + radius
      val halfZ = (maxZ - minZ) * 0.5f + radius
      // A center exactly on the box's middle column is pushed +X by the grown half-width, without
      // skin.
      if (dist < 1e-5f) {
        out[0] = halfX.coerceAtMost(maxPush)
        return out
      }
      val nx = dx / dist
      val nz = dz / dist
      val extent = halfX * abs(nx) + halfZ * abs(nz)
      val overlap = extent - dist
      if (overlap <= 0f) return out
      val push = (overlap + COLLISION_SKIN).coerceAtMost(maxPush)
      out[0] = nx * push
      out[2] = nz * push
      return out
    }

    if (dist >= radius) return out
    // Outside the footprint, the push is along the horizontal gap, sized to bring the gap to
    // radius plus skin.
    val push = (radius - dist + COLLISION_SKIN).coerceAtMost(maxPush)
    out[0] = dx / dist * push
    out[2] = dz / dist * push
    return out
  }

  /**
   * partial 0 gives prev and 1 gives cur; values outside 0..1 extrapolate.
   */
  fun interpolate(prev: Float, cur: Float, partial: Float): Float =
    prev + (cur - prev) * partial

  /** Set prev == current so interpolation yields current (held pose). */
  fun  holdPose(sim: ChainSim) {
    // Covers every node, the pivot included, so all velocity is zeroed as well.
    sim.x.copyInto(sim.px)
    sim.y.copyInto(sim.py)
    sim.z.copyInto(sim.pz)
  }

  /** Largest squared distance between the interpolated pose and the rest pose. */
  fun maxJointDisp2(
    x: FloatArray, y: FloatArray, z: FloatArray,
    px: FloatArray, py: FloatArray, pz: FloatArray,
    restX: FloatArray, restY: FloatArray, restZ: FloatArray,
    n: Int, partial: Float,
  ): Float {
    var max = 0f
    // Stops at the shortest of n and all nine arrays, so mismatched lengths never index past an
    // array. The result is squared, so compare it with a squared threshold.
    for (i in 0 until minOf(n, x.size, y.size, z.size, px.size, py.size, pz.size, restX.size, restY.size, restZ.size)) {
      val sx = interpolate(px[i], x[i], partial)
      val sy = interpolate(py[i], y[i], partial)
      val sz = interpolate(pz[i], z[i], partial)
      val dx = sx - restX[i]
      val dy = sy - restY[i]
      val dz = sz - restZ[i]
      val d2 = dx * dx + dy * dy + dz * dz
      if (d2 > max) max = d2
    }
    return max
  }

  /**
   * Soft 3-point bend limit: sharply bent interior nodes (i=1..n-2) move toward
   * the midpoint of their neighbours.
   */
  fun constrainBend(sim: ChainSim, amount: Float = 0.12f, minDot: Float = 0.2f) {
    // Acts only on interior nodes of chains with at least three nodes. The default minDot 0.2
    // treats turns sharper than about 78° as too sharp.
    if (sim.size < 3 || amount <= 0f) return
    val w = amount.coerceIn(0f, 1f)
    for (i in 1 until sim.size - 1) {
      val ax = sim.x[i] - sim.x[i - 1]
      val ay = sim.y[i] - sim.y[i - 1]
      val az = sim.z[i] - sim.z[i - 1]
      val bx = sim.x[i + 1] - sim.x[i]
      val by = sim.y[i + 1] - sim.y[i]
      val bz = sim.z[i + 1] - sim.z[i]
      val la = len(ax, ay, az)
      val lb = len(bx, by, bz)
      // Links shorter than 0.08 are skipped because their direction is unreliable.
      if (la < 0.08f || lb < 0.08f) continue
      val dot = (ax * bx + ay * by + az * bz) / (la * lb)
      if (dot >= minDot) continue
      val mx = (sim.x[i - 1] + sim.x[i + 1]) * 0.5f
      val my = (sim.y[i - 1] + sim.y[i + 1]) * 0.5f
      val mz = (sim.z[i - 1] + sim.z[i + 1]) * 0.5f
      // Moves only the current position, by a fraction w toward the neighbours' midpoint, so
      // straightening also adds velocity. A full fold (dot -1) with w 0.12 closes 12% of the gap
      // per call.
      sim.x[i] += (mx - sim.x[i]) * w
      sim.y[i] += (my - sim.y[i]) * w
      sim.z[i] += (mz - sim.z[i]) * w
    }
  }

  /** Same as [constrainBend] with the default minimum dot. */
  fun straighten(sim: ChainSim, amount: Float) = constrainBend(sim, amount)

  /**
   * No bounds check here; bump has already checked the index, and Y is never touched.
   */
  private fun apply(sim: ChainSim, i: Int, ix: Float, iz: Float) {
    sim.x[i] += ix
    sim.z[i] += iz
  }

  /**
   * Verlet link constraints. The pivot link is corrected by moving only [i+1].
   */
  private fun solve(sim: ChainSim) {
    // A single forward sweep: each link is corrected in turn using positions that earlier links
    // have already moved.
    for (i in sim.rest.indices) {
      val ax = sim.x[i]; val ay = sim.y[i]; val az = sim.z[i]
      val bx = sim.x[i + 1]; val by = sim.y[i + 1]; val bz = sim.z[i + 1]
      val dx = bx - ax; val dy = by - ay; val dz = bz - az
      val d = dist(ax, ay, az, bx, by, bz).coerceAtLeast(1e-4f)
      // For rest 1 and length 1.1, the target is 1.04 and the total correction is 0.06. An inner
      // link splits it 0.03 per end, while link 0 moves only its child so the pivot stays fixed.
      val target = d.coerceIn(sim.rest[i] * MIN_LINK_FRACTION, sim.rest[i] * MAX_LINK_STRETCH)
      // The length is floored at 1e-4, so coincident nodes avoid division by zero but get no
      // useful direction.
      val diff = (d - target) / d
      val mx = dx * diff
      val my = dy * diff
      val mz = dz * diff
      if (i == 0) {
        sim.x[i + 1] -= mx
        sim.y[i + 1] -= my
        sim.z[i + 1] -= mz
      } else {
        sim.x[i] += mx * 0.5f; sim.y[i] += my * 0.5f; sim.z[i] += mz * 0.5f
        sim.x[i + 1] -= mx * 0.5f; sim.y[i + 1] -= my * 0.5f; sim.z[i + 1] -= mz * 0.5f
      }
    }
  }

  /**
   * True when the start is beyond the box's top or bottom by more than radius+backoff and the
   * motion heads toward that face.
   */
  private fun isVerticalApproach(y0: Float, y1: Float, minY: Float, maxY: Float, r: Float): Boolean {
    val skin = r + CLIP_BACKOFF
    if (y0 >= maxY + skin && y1 < y0) return true
    if (y0 <= minY - skin && y1 > y0) return true
    return false
  }

  private fun dist(ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float): Float {
    val dx = bx - ax; val dy = by - ay; val dz = bz - az
    return sqrt(dx * dx + dy * dy + dz * dz)
  }

  /**
   * The result is floored at 1e-5, so dividing by it never divides by zero, but a zero vector
   * reports a tiny length.
   */
  fun len(x: Float, y: Float, z: Float): Float = sqrt(x * x + y * y + z * z).coerceAtLeast(1e-5f)
}
