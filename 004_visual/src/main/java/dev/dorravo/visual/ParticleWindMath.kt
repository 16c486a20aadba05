/*
 * Turns wind, moving entities and blasts into per-tick particle accelerations, tuned per particle
 * kind. kindOfPath maps a particle's path to a ParticleWindKind, and that kind picks drag,
 * vertical multiplier, delta cap and blast multiplier from the constant tables. Vector results go
 * into a caller-supplied FloatArray of at least three elements. airFromWind, windAccel,
 * fireflyFlee and clipDelta overwrite it, while entityAir and blastAccel add to it, so the caller
 * must zero it before accumulating. The object holds no mutable state, and its tick helpers only
 * decide how often work happens.
 */
package dev.dorravo.visual

import unnamed.BlastImpulse
import java.util.Locale

object ParticleWindMath {
    const val WIND_TO_AIR = 0.5f

    const val K_FLAME = 0.38f
    const val K_SMOKE = 0.12f
    const val K_SPARK = 0.40f
    const val K_LEAF = 0.16f
    const val K_FIREFLY = 0.06f
    const val K_STEAM = 0.05f

    const val Y_MUL_FLAME = 0.18f
    const val Y_MUL_SMOKE = 0.32f
    const val Y_MUL_SPARK = 0.28f
    const val Y_MUL_LEAF = 0.30f
    const val Y_MUL_FIREFLY = 0.22f
    const val Y_MUL_STEAM = 0.20f

    const val MAX_DELTA_FLAME = 0.07f
    const val MAX_DELTA_SMOKE = 0.14f
    const val MAX_DELTA_SPARK = 0.20f
    const val MAX_DELTA_LEAF = 0.06f
    const val MAX_DELTA_FIREFLY = 0.08f
    const val MAX_DELTA_STEAM = 0.06f

    const val REACH = 2.0f
    const val SPEED_EPS = 0.012f

    /**
     * Half extents, in cells, of the air grid around the viewer that airGridCells sizes.
     */
    const val AIR_HALF_XZ = 8
    const val AIR_HALF_Y = 6
    const val STAMP_STRIDE = 2
    const val STAMP_FAST = 0.25f

    const val ENTRAIN = 0.90f
    const val PART = 0.50f
    const val WAKE = 0.75f
    const val SWIRL = 0.32f

    const val BLAST_FLAME = 0.28f
    const val BLAST_SMOKE = 0.55f
    const val BLAST_SPARK = 0.40f
    const val BLAST_LEAF = 0.22f
    const val BLAST_FIREFLY = 0.00f
    const val BLAST_STEAM = 0.00f

    const val FIREFLY_FLEE_RADIUS = 2.5f
    const val FIREFLY_SPAWN_LEASH = 4f
    const val FIREFLY_FLEE_IMPULSE = 0.085f
    const val FIREFLY_WIND_SCALE = 0.35f
    const val LEAF_WIND_SCALE = 0.45f
    const val LEAF_STRIDE = 2

    const val WIND_RANGE = 64
    const val WIND_RANGE2 = WIND_RANGE * WIND_RANGE

    fun airGridCells(
        halfXz: Int = AIR_HALF_XZ,
        halfY: Int = AIR_HALF_Y
    ): Int {
        // With the defaults this gives 16 * 12 * 16 = 3072 cells.
        val x = halfXz * 2
        val y = halfY * 2
        return x * y * x
    }

    // Fast movers stamp every tick, the rest only every STAMP_STRIDE ticks.
    fun shouldStampAir(tick: Long, maxSpeed: Float): Boolean =
        if (maxSpeed >= STAMP_FAST) true
        else Math.floorMod(tick, STAMP_STRIDE.toLong()) == 0L

    /**
     * Comparing squared distance against 64 * 64 = 4096 avoids a square root, and a point exactly
     * 64 away still counts as in range.
     */
    fun inWindRange(dx: Double, dy: Double, dz: Double): Boolean =
        dx * dx + dy * dy + dz * dz <= WIND_RANGE2.toDouble()

    /**
     * Leaves get wind only on even ticks, and floorMod keeps negative ticks consistent, so tick -1
     * gives 1 and returns false.
     */
    fun leafWindDue(tick: Long): Boolean =
        Math.floorMod(tick, LEAF_STRIDE.toLong()) == 0L

    fun kindOfPath(path: String): ParticleWindKind {
        val p = path.lowercase(Locale.ROOT)
        // The first matching test wins, so order matters: "flame_smoke" becomes FLAME because
        // flame is tested before smoke. "cloud" must match exactly, but the other words match
        // anywhere in the path.
        return when {
            p.contains("firefly") -> ParticleWindKind.FIREFLY
            p == "cloud" || p.contains("steam") || p.contains("breath") -> ParticleWindKind.STEAM
            p.contains("flame") -> ParticleWindKind.FLAME
            p.contains("smoke") -> ParticleWindKind.SMOKE
            p.contains("leaves") || p.contains("leaf") -> ParticleWindKind.LEAF
            p.contains("spark") || p.contains("ember") || p.contains("ash") -> ParticleWindKind.SPARK
            p.contains("lava") -> ParticleWindKind.SPARK
            else -> ParticleWindKind.NONE
        }
    }

    /**
     * Negative or too-large ordinals fall back to NONE instead of throwing.
     */
    fun kindFromOrdinal(ordinal: Int): ParticleWindKind =
        ParticleWindKind.entries.getOrElse(ordinal) { ParticleWindKind.NONE }

    /**
     * NONE returns 0, which windAccel treats as a signal to output zero.
     */
    fun dragK(kind: ParticleWindKind): Float = when (kind) {
        ParticleWindKind.NONE -> 0f
        ParticleWindKind.FLAME -> K_FLAME
        ParticleWindKind.SMOKE -> K_SMOKE
        ParticleWindKind.SPARK -> K_SPARK
        ParticleWindKind.LEAF -> K_LEAF
        ParticleWindKind.FIREFLY -> K_FIREFLY
        ParticleWindKind.STEAM -> K_STEAM
    }

    fun yMul(kind: ParticleWindKind): Float = when (kind) {
        ParticleWindKind.NONE -> 0f
        ParticleWindKind.FLAME -> Y_MUL_FLAME
        ParticleWindKind.SMOKE -> Y_MUL_SMOKE
        ParticleWindKind.SPARK -> Y_MUL_SPARK
        ParticleWindKind.LEAF -> Y_MUL_LEAF
        ParticleWindKind.FIREFLY -> Y_MUL_FIREFLY
        ParticleWindKind.STEAM -> Y_MUL_STEAM
    }

    /**
     * A zero cap for NONE makes clipDelta pass the delta through unchanged.
     */
    fun maxDelta(kind: ParticleWindKind): Float = when (kind) {
        ParticleWindKind.NONE -> 0f
        ParticleWindKind.FLAME -> MAX_DELTA_FLAME
        ParticleWindKind.SMOKE -> MAX_DELTA_SMOKE
        ParticleWindKind.SPARK -> MAX_DELTA_SPARK
        ParticleWindKind.LEAF -> MAX_DELTA_LEAF
        ParticleWindKind.FIREFLY -> MAX_DELTA_FIREFLY
        ParticleWindKind.STEAM -> MAX_DELTA_STEAM
    }

    /**
     * FIREFLY and STEAM use 0, so blastAccel adds zero for them.
     */
    fun blastMul(kind: ParticleWindKind): Float = when (kind) {
        ParticleWindKind.NONE -> 0f
        ParticleWindKind.FLAME -> BLAST_FLAME
        ParticleWindKind.SMOKE -> BLAST_SMOKE
        ParticleWindKind.SPARK -> BLAST_SPARK
        ParticleWindKind.LEAF -> BLAST_LEAF
        ParticleWindKind.FIREFLY -> BLAST_FIREFLY
        ParticleWindKind.STEAM -> BLAST_STEAM
    }

    // Pushes a firefly away from a nearby entity, fading out as it nears its spawn leash.
    fun fireflyFlee(
        px: Float, py: Float, pz: Float,
        spawnX: Float, spawnY: Float, spawnZ: Float,
        entityX: Float, entityY: Float, entityZ: Float,
        out: FloatArray
    ) {
        var ax = 0f
        var ay = 0f
        var az = 0f
        val dx = px - entityX
        val dy = py - entityY
        val dz = pz - entityZ
        val dist = Math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
        // No push outside the 2.5 radius, or when the firefly sits almost on the entity and the
        // direction is undefined.
        if (dist > FIREFLY_FLEE_RADIUS || dist < 0.0001f) {
            out[0] = 0f
            out[1] = 0f
            out[2] = 0f
            return
        }
        val ldx = px - spawnX
        val ldy = py - spawnY
        val ldz = pz - spawnZ
        val leashDist = Math.sqrt((ldx * ldx + ldy * ldy + ldz * ldz).toDouble()).toFloat()
        // A firefly already 4 or more from its spawn gets no push, so fleeing never drags it past
        // the leash.
        if (leashDist >= FIREFLY_SPAWN_LEASH) {
            out[0] = 0f
            out[1] = 0f
            out[2] = 0f
            return
        }
        // Dividing by dist makes dx * fleeInv a unit direction scaled by 0.085.
        val fleeInv = FIREFLY_FLEE_IMPULSE / dist
        var leashFade = 1f
        // The push fades linearly from 2.6 (65% of the leash) to zero at 4. For example, leashDist
        // 3.3 gives 1 - 0.7 / 1.4 = 0.5.
        if (leashDist > FIREFLY_SPAWN_LEASH * 0.65f) {
            leashFade = 1f - (leashDist - FIREFLY_SPAWN_LEASH * 0.65f) /
                (FIREFLY_SPAWN_LEASH - FIREFLY_SPAWN_LEASH * 0.65f)
        }
        // Quadratic closeness falloff: dist 1.25 gives fd 0.5 and fd² 0.25, so with the fade above
        // fleeT = 0.125.
        val fd = 1f - dist / FIREFLY_FLEE_RADIUS
        val fleeT = leashFade * fd * fd
        ax += dx * fleeInv * fleeT
        // The vertical part is a fixed lift rather than dy, so the firefly rises whatever the
        // entity's height.
        ay += 0.02975f * fleeT
        az += dz * fleeInv * fleeT
        out[0] = ax
        out[1] = ay
        out[2] = az
    }

    fun airFromWind(dirX: Float, dirY: Float, dirZ: Float, strength: Float, out: FloatArray) {
        // Air speed is half the wind strength: strength 2 along a unit direction gives air speed
        // 1.
        val s = strength * WIND_TO_AIR
        out[0] = dirX * s
        out[1] = dirY * s
        out[2] = dirZ * s
    }

    fun windAccel(
        kind: ParticleWindKind,
        velX: Float, velY: Float, velZ: Float,
        airX: Float, airY: Float, airZ: Float,
        out: FloatArray
    ) {
        val k = dragK(kind)
        if (k <= 0f) {
            out[0] = 0f
            out[1] = 0f
            out[2] = 0f
            return
        }
        // Horizontally, drag pulls velocity toward the air: FLAME with airX 1 and velX 0.2 gives
        // 0.8 * 0.38 = 0.304. Vertically, velY is ignored and the air pushes, scaled again by
        // yMul.
        out[0] = (airX - velX) * k
        out[1] = airY * k * yMul(kind)
        out[2] = (airZ - velZ) * k
    }

    // Adds the air motion caused by a moving entity box: entrainment, parting to the sides, and a swirling wake.
    fun entityAir(
        px: Float, py: Float, pz: Float,
        minX: Float, minY: Float, minZ: Float,
        maxX: Float, maxY: Float, maxZ: Float,
        vx: Float, vy: Float, vz: Float,
        out: FloatArray
    ) {
        // Clamping gives the nearest point on the box, so dist is 0 for a particle inside it.
        val cx = px.coerceIn(minX, maxX)
        val cy = py.coerceIn(minY, maxY)
        val cz = pz.coerceIn(minZ, maxZ)
        val ddx = px - cx
        val ddy = py - cy
        val ddz = pz - cz
        val dist = Math.sqrt((ddx * ddx + ddy * ddy + ddz * ddz).toDouble()).toFloat()
        if (dist > REACH) {
            return
        }
        // vy² is weighted by 0.25, so vertical motion counts at half: vy 0.2 alone gives speed
        // 0.1.
        val speed = Math.sqrt((vx * vx + vy * vy * 0.25f + vz * vz).toDouble()).toFloat()
        if (speed < SPEED_EPS) {
            return
        }
        // speed includes vy, so (ux, uz) has unit length only when vy is 0.
        val inv = 1f / speed
        val ux = vx * inv
        val uz = vz * inv
        // Linear falloff from 1 at the box to 0 at REACH, then squared: dist 1 gives w 0.5 and
        // wNear 0.25.
        val w = 1f - dist / REACH
        val wNear = w * w

        val bcx = (minX + maxX) * 0.5f
        val bcz = (minZ + maxZ) * 0.5f
        // A box 0.6 wide gives halfW 0.3 and rBody 0.42. The 0.25 floor keeps thin boxes from
        // having no body radius.
        val halfW = maxOf((maxX - minX) * 0.5f, (maxZ - minZ) * 0.5f, 0.25f)
        val rBody = halfW + 0.12f
        val rx = px - bcx
        val rz = pz - bcz
        // along is the offset from the box centre projected on the motion direction, positive
        // ahead. latX and latZ are the sideways remainder.
        val along = rx * ux + rz * uz
        val latX = rx - ux * along
        val latZ = rz - uz * along
        val lat = Math.sqrt((latX * latX + latZ * latZ).toDouble()).toFloat()

        // Entrainment drags air along with the entity, with the vertical part cut to 35%.
        val entrain = ENTRAIN * wNear
        out[0] += vx * entrain
        out[1] += vy * entrain * 0.35f
        out[2] += vz * entrain

        // Parting is strongest beside the middle of the body and gone once |along| reaches rBody +
        // 0.9 (1.32 for the 0.6 box). The lat threshold avoids dividing by a near-zero lateral
        // distance.
        val lengthSpan = rBody + 0.9f
        val midBody = 1f - (Math.abs(along) / lengthSpan).coerceIn(0f, 1f)
        if (lat > 0.04f && midBody > 0f) {
            val part = PART * speed * wNear * midBody
            val il = 1f / lat
            out[0] += latX * il * part
            out[2] += latZ * il * part
        }

        // The wake exists only behind the entity. It falls off as a Gaussian sideways and ramps up
        // with distance behind, reaching full strength at rBody + 1.1.
        if (along < 0f) {
            val wakeWidth = rBody * 1.15f
            val outWake = Math.exp(
                (-(lat * lat) / (wakeWidth * wakeWidth + 0.0001f)).toDouble()
            ).toFloat()
            val wakeT = (-along / (rBody + 1.1f)).coerceIn(0f, 1f)
            val wakeK = WAKE * wNear * outWake * wakeT
            out[0] += vx * wakeK
            out[1] += vy * wakeK * 0.30f
            out[2] += vz * wakeK
            if (lat > 0.04f) {
                val swirl = SWIRL * speed * wNear * outWake * wakeT
                // The sign of the 2D cross product tells which side of the motion line the
                // particle is on, and the swirl pushes along (-uz, ux) accordingly.
                val side = if (latX * uz - latZ * ux >= 0f) 1f else -1f
                out[0] += (-uz) * swirl * side
                out[2] += ux * swirl * side
            }
        }
    }

    fun blastAccel(
        px: Float, py: Float, pz: Float,
        bx: Float, by: Float, bz: Float,
        radius: Float, power: Float,
        kind: ParticleWindKind,
        out: FloatArray
    ) {
        // Nothing is added for unaffected kinds or a blast with no power.
        if (kind == ParticleWindKind.NONE || power <= 0f) {
            return
        }
        val dx = px - bx
        val dy = py - by
        val dz = pz - bz
        val dist = Math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
        // The falloff from BlastImpulse, scaled by power; a result of zero or less means no push.
        val t = BlastImpulse.falloff(dist, radius) * power
        if (t <= 0f) {
            return
        }
        val mul = blastMul(kind)
        val punch = t * mul
        // At the blast centre there is no direction, so the whole punch goes straight up.
        if (dist < 0.0001f) {
            out[1] += punch
            return
        }
        // punch / dist turns the offset into a radial push whose length is punch.
        val inv = punch / dist
        out[0] += dx * inv
        out[1] += dy * inv
        out[2] += dz * inv
    }

    fun clipDelta(kind: ParticleWindKind, dx: Float, dy: Float, dz: Float, out: FloatArray) {
        val cap = maxDelta(kind)
        val len = Math.sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
        // Passes the delta through when the kind has no cap, when it is already short enough, or
        // when it is nearly zero.
        if (cap <= 0f || len <= cap || len < 0.00000001f) {
            out[0] = dx
            out[1] = dy
            out[2] = dz
            return
        }
        // Scales to the cap while keeping direction. SPARK with (0.3, 0, 0.4), length 0.5, gets s
        // 0.4 and becomes (0.12, 0, 0.16).
        val s = cap / len
        out[0] = dx * s
        out[1] = dy * s
        out[2] = dz * s
    }
}
