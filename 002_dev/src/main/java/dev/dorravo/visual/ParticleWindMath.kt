/*
 * Supplies the math for pushing particles with wind. A particle's path picks a ParticleWindKind,
 * and each kind has its own drag, vertical scale, blast multiplier and per-step cap. Results go
 * into a caller-owned three-element FloatArray (x, y, z). entityAir and blastAccel add to it,
 * while windAccel, fireflyFlee, airFromWind and clipDelta overwrite it, so callers must seed the
 * array before the adding calls. clipDelta bounds the final change, and the tick helpers set how
 * often air is stamped or leaf wind runs.
 */
package dev.dorravo.visual

import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sqrt
import unnamed.BlastImpulse

object ParticleWindMath {
    /**
     * Full widths are twice each half extent, so the defaults give 24 × 16 × 24 = 9216 cells.
     */
    fun airGridCells(halfXz: Int = 12, halfY: Int = 8): Int {
        val w = halfXz * 2
        val h = halfY * 2
        return w * h * w
    }

    /**
     * A source at or above STAMP_FAST stamps on every tick, and slower ones stamp on every
     * STAMP_STRIDE-th tick. floorMod keeps negative ticks on the same even/odd pattern.
     */
    fun shouldStampAir(tick: Long, maxSpeed: Float): Boolean {
        if (maxSpeed >= STAMP_FAST) return true
        return Math.floorMod(tick, STAMP_STRIDE.toLong()) == 0L
    }

    const val WIND_RANGE = 64

    const val WIND_RANGE2 = WIND_RANGE * WIND_RANGE

    /**
     * Compares the squared distance with 64² = 4096, so no square root is needed.
     */
    fun inWindRange(dx: Double, dy: Double, dz: Double): Boolean =
        dx * dx + dy * dy + dz * dz <= WIND_RANGE2.toDouble()

    /**
     * With LEAF_STRIDE of 2 this is true on even ticks, negative ones included, because of
     * floorMod.
     */
    fun leafWindDue(tick: Long): Boolean = Math.floorMod(tick, LEAF_STRIDE.toLong()) == 0L

    /**
     * Tests run in order on the lowercased path and match substrings, so the first hit wins. A
     * path holding both "flame" and "smoke" becomes FLAME, and "cloud" counts as STEAM only when
     * it is the whole path.
     */
    fun kindOfPath(path: String): ParticleWindKind {
        val p = path.lowercase(Locale.ROOT)
        if (p.contains("firefly")) return ParticleWindKind.FIREFLY
        if (p == "cloud" || p.contains("steam") || p.contains("breath")) return ParticleWindKind.STEAM
        if (p.contains("flame")) return ParticleWindKind.FLAME
        if (p.contains("smoke")) return ParticleWindKind.SMOKE
        if (p.contains("leaves") || p.contains("leaf")) return ParticleWindKind.LEAF
        if (p.contains("spark") || p.contains("ember") || p.contains("ash")) return ParticleWindKind.SPARK
        if (p.contains("lava")) return ParticleWindKind.SPARK
        return ParticleWindKind.NONE
    }

    /** Same order as [ParticleWindKind.entries]. */
    fun kindFromOrdinal(ordinal: Int): ParticleWindKind =
        ParticleWindKind.entries.getOrElse(ordinal) { ParticleWindKind.NONE }

    /**
     * Drag factors returned by dragK; a larger value pulls the particle toward the air velocity
     * faster.
     */
    const val K_FLAME = 0.38f

    const val K_SMOKE = 0.12f

    const val K_SPARK = 0.40f

    const val K_LEAF = 0.16f

    const val K_FIREFLY = 0.06f

    const val K_STEAM = 0.05f

    /**
     * Used by windAccel on the vertical air pull only.
     */
    const val Y_MUL_FLAME = 0.18f

    const val Y_MUL_SMOKE = 0.32f

    const val Y_MUL_SPARK = 0.28f

    const val Y_MUL_LEAF = 0.30f

    const val Y_MUL_FIREFLY = 0.22f

    const val Y_MUL_STEAM = 0.20f

    /**
     * Caps on the length of one velocity change, enforced by clipDelta.
     */
    const val MAX_DELTA_FLAME = 0.07f

    const val MAX_DELTA_SMOKE = 0.14f

    const val MAX_DELTA_SPARK = 0.20f

    const val MAX_DELTA_LEAF = 0.06f

    const val MAX_DELTA_FIREFLY = 0.08f

    const val MAX_DELTA_STEAM = 0.06f

    /**
     * NONE maps to 0, which makes windAccel write a zero vector.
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
     * NONE's 0 makes clipDelta pass the delta through uncapped.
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

    const val REACH = 2.0f

    const val SPEED_EPS = 0.012f

    /** Drag toward the air velocity (air minus particle velocity); vertical part scaled by [yMul]. */
    fun windAccel(
        kind: ParticleWindKind,
        velX: Float, velY: Float, velZ: Float,
        airX: Float, airY: Float, airZ: Float,
        out: FloatArray,
    ) {
        // Horizontal terms close the gap between air and particle velocity. The vertical term uses
        // only the air's vertical speed, so the particle's own rise or fall is not damped. For
        // FLAME with velX 0 and airX 1, out[0] = 0.38, and with airY 1, out[1] = 0.38 × 0.18 =
        // 0.0684.
        val k = dragK(kind)
        if (k <= 0f) {
            out[0] = 0f; out[1] = 0f; out[2] = 0f
            return
        }
        out[0] = (airX - velX) * k
        out[1] = airY * k * yMul(kind)
        out[2] = (airZ - velZ) * k
    }

    /**
     * Same values as the airGridCells defaults.
     */
    const val AIR_HALF_XZ = 12

    const val AIR_HALF_Y = 8

    const val STAMP_STRIDE = 2

    /**
     * Entity speed at or above which shouldStampAir stamps on every tick.
     */
    const val STAMP_FAST = 0.25f

    /** Moving entities: carried air, parting to the sides, wake and swirl behind. */
    const val ENTRAIN = 0.90f

    const val PART = 0.50f

    const val WAKE = 0.75f

    const val SWIRL = 0.32f

    fun entityAir(
        px: Float, py: Float, pz: Float,
        minX: Float, minY: Float, minZ: Float,
        maxX: Float, maxY: Float, maxZ: Float,
        vx: Float, vy: Float, vz: Float,
        out: FloatArray,
    ) {
        // Clamping into the box gives its nearest point, so d is the distance to the box and is 0
        // inside it. Beyond REACH, or below SPEED_EPS, out is left untouched.
        val cx0 = px.coerceIn(minX, maxX)
        val cy0 = py.coerceIn(minY, maxY)
        val cz0 = pz.coerceIn(minZ, maxZ)
        val dx = px - cx0
        val dy = py - cy0
        val dz = pz - cz0
        val d = sqrt(dx * dx + dy * dy + dz * dz)
        if (d > REACH) return
        // Vertical speed counts at half weight. (fx, fz) is divided by this mixed speed, so it is
        // shorter than unit length when the entity also moves vertically.
        val sSq = vx * vx + vy * vy * 0.25f + vz * vz
        val s = sqrt(sSq)
        if (s < SPEED_EPS) return
        val invS = 1f / s
        val fx = vx * invS
        val fz = vz * invS
        // Falloff is quadratic in the remaining reach: at d = 1, t = 0.5 and tSq = 0.25.
        val t = 1f - d / REACH
        val tSq = t * t
        val cbx = (minX + maxX) * 0.5f
        val cbz = (minZ + maxZ) * 0.5f
        // Body radius is the larger horizontal half-width, at least 0.25. A 0.6-wide box gives
        // half 0.3 and rBody 0.42.
        val half = max((maxX - minX) * 0.5f, max((maxZ - minZ) * 0.5f, 0.25f))
        val rBody = half + 0.12f
        val rx = px - cbx
        val rz = pz - cbz
        // along is the offset from the box center along the travel direction, negative behind the
        // body. (perpX, perpZ) is the sideways remainder.
        val along = rx * fx + rz * fz
        val perpX = rx - fx * along
        val perpZ = rz - fz * along
        val side = sqrt(perpX * perpX + perpZ * perpZ)
        val entrain = ENTRAIN * tSq
        out[0] += vx * entrain
        out[1] += vy * entrain * 0.35f
        out[2] += vz * entrain
        // gate is 1 level with the body center and falls linearly to 0 at |along| = rBody + 0.9,
        // which is 1.32 for rBody 0.42.
        val gate = 1f - (abs(along) / (rBody + 0.9f)).coerceIn(0f, 1f)
        // Parting pushes outward from the travel line. Side offsets at or below 0.04 are skipped,
        // so the 1/side normalization never divides by near zero.
        if (side > 0.04f && gate > 0f) {
            val part = PART * s * tSq * gate
            val inv = 1f / side
            out[0] += perpX * inv * part
            out[2] += perpZ * inv * part
        }
        if (along < 0f) {
            val rw = rBody * 1.15f
            // The wake falls off as a Gaussian in the side offset. behind ramps from 0 at the body
            // center to 1 at rBody + 1.1 back.
            val lateral = exp(-(side * side) / (rw * rw + 1e-4f))
            val behind = (-along / (rBody + 1.1f)).coerceIn(0f, 1f)
            val wake = WAKE * tSq * lateral * behind
            out[0] += vx * wake
            out[1] += vy * wake * 0.30f
            out[2] += vz * wake
            if (side > 0.04f) {
                val sw = SWIRL * s * tSq * lateral * behind
                // (lx, lz) is the travel direction turned 90°. side2 is a 2D cross product, and
                // its sign reverses the swirl push between the two sides of the line.
                val lx = -fz
                val lz = fx
                val side2 = perpX * fz - perpZ * fx
                val signX = if (side2 >= 0f) 1f else -1f
                out[0] += lx * sw * signX
                out[2] += lz * sw * signX
            }
        }
    }

    /** Per-kind blast multiplier. */
    const val BLAST_FLAME = 0.28f
    const val BLAST_SMOKE = 0.55f
    const val BLAST_SPARK = 0.40f
    const val BLAST_LEAF = 0.22f
    const val BLAST_FIREFLY = 0.0f
    const val BLAST_STEAM = 0.0f

    /**
     * FIREFLY and STEAM return 0, so blastAccel adds zeros for them.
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

    /** Radial accel at particle xyz from one blast. */
    fun blastAccel(
        px: Float, py: Float, pz: Float,
        bx: Float, by: Float, bz: Float,
        radius: Float, power: Float,
        kind: ParticleWindKind,
        out: FloatArray,
    ) {
        // Adds to out; NONE or a non-positive power contributes nothing.
        if (kind == ParticleWindKind.NONE || power <= 0f) return
        val dx = px - bx
        val dy = py - by
        val dz = pz - bz
        val d = sqrt(dx * dx + dy * dy + dz * dz)
        val profile = BlastImpulse.falloff(d, radius) * power
        if (profile <= 0f) return
        val accel = profile * blastMul(kind)
        // At the blast point there is no direction, so the whole push goes straight up.
        if (d < 1e-4f) {
            out[1] += accel
            return
        }
        // Dividing by d makes (dx, dy, dz) a unit vector pointing away from the blast, then scales
        // it to accel.
        val inv = accel / d
        out[0] += dx * inv
        out[1] += dy * inv
        out[2] += dz * inv
    }

    fun clipDelta(kind: ParticleWindKind, dx: Float, dy: Float, dz: Float, out: FloatArray) {
        // Shrinks the vector to length cap and keeps its direction. SPARK (0.3, 0.4, 0) has length
        // 0.5, so s = 0.4 and the result is (0.12, 0.16, 0). A zero cap or a near-zero length
        // copies the input unchanged.
        val cap = maxDelta(kind)
        val len = sqrt(dx * dx + dy * dy + dz * dz)
        if (cap <= 0f || len <= cap || len < 1e-8f) {
            out[0] = dx; out[1] = dy; out[2] = dz
            return
        }
        val s = cap / len
        out[0] = dx * s
        out[1] = dy * s
        out[2] = dz * s
    }

    const val FIREFLY_WIND_SCALE = 0.35f

    fun fireflyFlee(
        px: Float, py: Float, pz: Float,
        spawnX: Float, spawnY: Float, spawnZ: Float,
        entityX: Float, entityY: Float, entityZ: Float,
        out: FloatArray,
    ) {
        val ax = px - entityX
        val ay = py - entityY
        val az = pz - entityZ
        val dist = sqrt(ax * ax + ay * ay + az * az)
        // out becomes zero when the entity is beyond FIREFLY_FLEE_RADIUS or nearly on the
        // particle. The next check also zeroes it when the firefly is FIREFLY_SPAWN_LEASH or more
        // from spawn.
        if (dist > FIREFLY_FLEE_RADIUS || dist < 1e-4f) {
            out[0] = 0f; out[1] = 0f; out[2] = 0f
            return
        }
        val lx = px - spawnX
        val ly = py - spawnY
        val lz = pz - spawnZ
        val spawnDist = sqrt(lx * lx + ly * ly + lz * lz)
        if (spawnDist >= FIREFLY_SPAWN_LEASH) {
            out[0] = 0f; out[1] = 0f; out[2] = 0f
            return
        }
        // The x and z pushes are components of the unit vector away from the entity times
        // FIREFLY_FLEE_IMPULSE, and the lift is a fixed 0.35 of the impulse. All are scaled by
        // leash × t². For example, spawnDist 3.3 gives leash 1 − 0.7/1.4 = 0.5, and dist 1.25
        // gives t = 0.5, so tSq = 0.125 and out[1] ≈ 0.0037.
        val inv = FIREFLY_FLEE_IMPULSE / dist
        val soft = 2.6f
        val leash = if (spawnDist > soft) {
            1f - ((spawnDist - soft) /
                (FIREFLY_SPAWN_LEASH - soft))
        } else {
            1f
        }
        val t = 1f - dist / FIREFLY_FLEE_RADIUS
        val tSq = leash * t * t
        out[0] = ax * inv * tSq
        out[1] = FIREFLY_FLEE_IMPULSE * 0.35f * tSq
        out[2] = az * inv * tSq
    }

    const val FIREFLY_FLEE_RADIUS = 2.5f

    /** Spawn leash — no fleeing beyond it; the flee fades out past 2.6 from spawn. */
    const val FIREFLY_SPAWN_LEASH = 4.0f

    const val FIREFLY_FLEE_IMPULSE = 0.085f

    const val LEAF_WIND_SCALE = 0.45f

    const val LEAF_STRIDE = 2

    /** Scale from wind strength to air velocity. */
    const val WIND_TO_AIR = 0.5f

    /**
     * Overwrites out with the direction scaled by strength × 0.5, so strength 2 copies a unit
     * direction unchanged.
     */
    fun airFromWind(dirX: Float, dirY: Float, dirZ: Float, strength: Float, out: FloatArray) {
        val c = strength * WIND_TO_AIR
        out[0] = dirX * c; out[1] = dirY * c; out[2] = dirZ * c
    }
}
