/*
 * Adds motion to tagged vanilla particles from four sources: a wind sample at the player, a
 * per-block grid of air pushed by moving nearby living entities, short-lived blasts, and a flee
 * push that steers fireflies away from close entities. tag runs once per particle at spawn to
 * store its kind and spawn position on the particle. tick runs per particle and calls prepare,
 * which refreshes config flags, the player position and the entity-air grid once per game time.
 * endTick must run once per tick to move queued blasts into the live list and age them out. Only
 * pendingBlasts is a concurrent collection and only hot is volatile; all other state is
 * unsynchronized.
 */
package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import dev.dorravo.visual.mixin.ParticleMotionAccess

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.IdentityHashMap

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sqrt

import net.minecraft.client.Minecraft
import net.minecraft.client.particle.Particle
import net.minecraft.core.particles.ParticleOptions
import net.minecraft.core.particles.ParticleType
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.Entity

import unnamed.BlastImpulse

/**
 * Wind + entity-air + blasts on vanilla particles, driven by [VisualConfig] switches.
 */
object ParticleWind {
    /**
     * Grid half-extents in blocks around the player; the full grid is 24 cells in x and z and 16
     * in y, 9216 cells in all, one cell per block.
     */
    private const val AIR_HALF_XZ = 12
    private const val AIR_HALF_Y = 8
    private const val AIR_H = AIR_HALF_Y shl 1
    private const val AIR_SIDE = AIR_HALF_XZ shl 1

    /**
     * Blasts are [x, y, z, radius, age]. queueBlast may add to the queue from any thread, and only
     * drainPending moves entries into liveBlasts, which tick reads.
     */
    private val pendingBlasts = ConcurrentLinkedQueue<FloatArray>()
    private val liveBlasts = ArrayList<FloatArray>(4)
    /**
     * Reused by endTick as the filter target when liveBlasts is rebuilt.
     */
    private val keptBlasts = ArrayList<FloatArray>(4)

    /** particle type → kind; populated once per type on first tag. */
    private val kindByType = IdentityHashMap<ParticleType<*>, ParticleWindKind>()

    /**
     * Scratch outputs for the ParticleWindMath calls, shared by every particle and overwritten on
     * each use, so their contents hold only within one call.
     */
    private val air = FloatArray(3)
    private val delta = FloatArray(3)
    private val clipped = FloatArray(3)
    private val stamp = FloatArray(3)

    /**
     * Entity-air velocity per axis, indexed by airIndex in y, then z, then x order; cell (0,0,0)
     * is world block (airOx, airOy, airOz).
     */
    private val entAirX = FloatArray(AIR_H * AIR_SIDE * AIR_SIDE)
    private val entAirY = FloatArray(AIR_H * AIR_SIDE * AIR_SIDE)
    private val entAirZ = FloatArray(AIR_H * AIR_SIDE * AIR_SIDE)
    /**
     * Staging buffer for shiftAir, so cells are moved without reading entries already overwritten.
     */
    private val airScratch = FloatArray(entAirX.size)

    /** Any wind/entity/blast/flee effect on atmos particles. */
    @JvmField
    @Volatile
    var hot: Boolean = false

    /**
     * Game time of the last prepare; -1 makes the next tick prepare again. Particles store this
     * value as their wind tick, so each is pushed at most once per prepTick value.
     */
    private var prepTick = -1L
    /**
     * Config switches cached by prepare once per game time, so tick does not query VisualConfig
     * per particle.
     */
    private var windOn = true
    private var entOn = true
    private var fleeOn = true

    /**
     * World-block origin of the entity-air grid; airAny false means every cell may be taken as
     * zero, and tick then skips the grid lookup.
     */
    private var airOx = 0
    private var airOy = 0
    private var airOz = 0
    private var airAny = false
    /** True when [entAirX] contains entity swirl from the last stamp. */
    private var stamped = false

    /**
     * Inclusive world-block bounds of all cells touched by the last stamp; max below min is an
     * empty region, which clearStampRegion ignores.
     */
    private var stampMinX = 0
    private var stampMinY = 0
    private var stampMinZ = 0
    private var stampMaxX = -1
    private var stampMaxY = -1
    private var stampMaxZ = -1

    /**
     * Player position from the last prepare; left as before when there is no player.
     */
    private var playerX = 0.0
    private var playerY = 0.0
    private var playerZ = 0.0

    /**
     * prepare recomputes hot the same way while also caching each switch.
     */
    fun refreshHot() {
        hot = VisualConfig.particleWindActive()
            || VisualConfig.particleEntities()
            || VisualConfig.fireflyFlee()
    }

    /**
     * True when no effect is enabled and no blast is queued or live.
     */
    fun idle(): Boolean = !hot && pendingBlasts.isEmpty() && liveBlasts.isEmpty()

    /**
     * Resetting prepTick makes the next tick rebuild flags and grid from current config.
     */
    fun clear() {
        pendingBlasts.clear()
        liveBlasts.clear()
        keptBlasts.clear()
        entAirX.fill(0f)
        entAirY.fill(0f)
        entAirZ.fill(0f)
        airAny = false
        stamped = false
        prepTick = -1L
        refreshHot()
    }

    /**
     * A queued blast starts at age 0 and has no effect until the next endTick drains it.
     */
    fun queueBlast(x: Double, y: Double, z: Double, radius: Float = 8.5f) {
        pendingBlasts.add(floatArrayOf(x.toFloat(), y.toFloat(), z.toFloat(), radius, 0f))
    }

    /**
     * Aging trace: a blast drained here goes from age 0 to 1, then rises by one per call, and is
     * dropped when it reaches this check at 16, so tick sees each blast at ages 1 through 16, 16
     * ticks in all.
     */
    fun endTick() {
        drainPending()
        keptBlasts.clear()
        for (b in liveBlasts) {
            val age = b[4].toInt()
            if (age < 16) {
                b[4] = age + 1f
                keptBlasts.add(b)
            }
        }
        liveBlasts.clear()
        liveBlasts.addAll(keptBlasts)
        refreshHot()
    }

    private fun drainPending() {
        while (true) {
            val b = pendingBlasts.poll() ?: break
            liveBlasts.add(b)
        }
    }

    /** One-time per particle: assign kind, cache spawn for firefly flee. */
    fun tag(particle: Particle, options: ParticleOptions) {
        // The kind is resolved from the registry path once per type; NONE is cached too, so
        // unmatched types skip the lookup afterwards. NONE particles are left untouched, and tick
        // treats ordinal 0 as having no kind.
        val type = options.type
        var kind = kindByType[type]
        if (kind == null) {
            kind = BuiltInRegistries.PARTICLE_TYPE.getKey(type)
                ?.let { ParticleWindMath.kindOfPath(it.path) }
                ?: ParticleWindKind.NONE
            kindByType[type] = kind
        }
        if (kind == ParticleWindKind.NONE) return
        val accessed = particle as ParticleKindAccess
        accessed.`dorravo$setParticleKind`(kind.ordinal)
        val motion = particle as ParticleMotionAccess
        // The spawn position is passed to fireflyFlee on every later tick of this particle.
        accessed.`dorravo$setSpawn`(
            motion.particleX.toFloat(),
            motion.particleY.toFloat(),
            motion.particleZ.toFloat(),
        )
    }

    /** Per-tick hot path: one pull for matched kinds only. */
    fun tick(particle: Particle) {
        if (!hot) return
        val kindOrd = (particle as ParticleKindAccess).`dorravo$getParticleKind`()
        if (kindOrd == 0) return
        val kind = ParticleWindMath.kindFromOrdinal(kindOrd)
        if (kind == ParticleWindKind.NONE) return

        val motion = particle as ParticleMotionAccess
        // prepare runs before the per-particle check so prepTick already holds the current game
        // time; the first particle of a tick pays for the grid bake.
        prepare()
        val accessed = particle as ParticleKindAccess
        // A particle already handled at this game time is skipped, so a second tick call in the
        // same game tick adds no second push.
        if (accessed.`dorravo$getWindTick`() == prepTick) return
        accessed.`dorravo$setWindTick`(prepTick)

        val px = motion.particleX
        val py = motion.particleY
        val pz = motion.particleZ
        // Range is tested on the offset from the cached player position.
        if (!ParticleWindMath.inWindRange(px - playerX, py - playerY, pz - playerZ)) return
        if (kind == ParticleWindKind.LEAF && !ParticleWindMath.leafWindDue(prepTick)) return

        // Fireflies get flee plus wind at 35 percent strength and never entity air or blasts; the
        // return keeps them out of the path below.
        if (kind == ParticleWindKind.FIREFLY) {
            if (fleeOn) applyFireflyFlee(accessed, motion, px, py, pz)
            if (windOn) {
                val w = cellWind()
                ParticleWindMath.airFromWind(w.dirX, w.dirY, w.dirZ, w.strength * 0.35f, air)
                ParticleWindMath.windAccel(
                    kind,
                    motion.particleXd.toFloat(),
                    motion.particleYd.toFloat(),
                    motion.particleZd.toFloat(),
                    air[0],
                    air[1],
                    air[2],
                    delta,
                )
                ParticleWindMath.clipDelta(kind, delta[0], delta[1], delta[2], clipped)
                if (clipped[0] != 0f || clipped[1] != 0f || clipped[2] != 0f) {
                    motion.particleXd += clipped[0]
                    motion.particleYd += clipped[1]
                    motion.particleZd += clipped[2]
                }
            }
            return
        }

        // air is shared, so it is zeroed before wind and grid air accumulate into it.
        air[0] = 0f
        air[1] = 0f
        air[2] = 0f

        if (windOn) {
            val w = cellWind()
            // Leaves feel 45 percent of the wind strength.
            val bias = if (kind == ParticleWindKind.LEAF) w.strength * 0.45f else w.strength
            ParticleWindMath.airFromWind(w.dirX, w.dirY, w.dirZ, bias, air)
        }

        // Grid air is added on top of the wind only while the bake has left nonzero cells.
        if (entOn && airAny) addGridAir(px, py, pz)

        ParticleWindMath.windAccel(
            kind,
            motion.particleXd.toFloat(),
            motion.particleYd.toFloat(),
            motion.particleZd.toFloat(),
            air[0],
            air[1],
            air[2],
            delta,
        )

        // Blasts push every kind except steam and fireflies
        if (windOn && liveBlasts.isNotEmpty() && kind != ParticleWindKind.STEAM && kind != ParticleWindKind.FIREFLY) {
            // delta is not reset here, so blastAccel receives the windAccel result and is called
            // for each live blast in turn; the blast age picks its power through
            // BlastImpulse.grassPower.
            var i = 0
            val n = liveBlasts.size
            while (i < n) {
                val b = liveBlasts[i]
                ParticleWindMath.blastAccel(
                    px.toFloat(), py.toFloat(), pz.toFloat(),
                    b[0], b[1], b[2], b[3],
                    BlastImpulse.grassPower(b[4].toInt()),
                    kind,
                    delta,
                )
                i++
            }
        }

        ParticleWindMath.clipDelta(kind, delta[0], delta[1], delta[2], clipped)
        // Steam keeps rising: if the new vertical speed would fall below 0.012, the y change is
        // replaced so it lands on 0.012. Example: particleYd 0.002 and clipped y -0.005 give vy
        // -0.003, so clipped y becomes 0.010 and the new speed is 0.012.
        if (kind == ParticleWindKind.STEAM) {
            val vy = motion.particleYd + clipped[1]
            if (vy < 0.012) clipped[1] = (0.012 - motion.particleYd).toFloat()
        }
        if (clipped[0] == 0f && clipped[1] == 0f && clipped[2] == 0f) return
        motion.particleXd += clipped[0]
        motion.particleYd += clipped[1]
        motion.particleZd += clipped[2]
    }

    private fun prepare() {
        // Without a level nothing is refreshed and prepTick keeps its old value.
        val world = Minecraft.getInstance().level ?: return
        val t = world.gameTime
        if (t == prepTick) return
        prepTick = t

        windOn = VisualConfig.particleWindActive()
        entOn = VisualConfig.particleEntities()
        fleeOn = VisualConfig.fireflyFlee()
        hot = windOn || entOn || fleeOn

        val player = Minecraft.getInstance().player
        if (player != null) {
            playerX = player.x
            playerY = player.y
            playerZ = player.z
        }

        // With entity air off, the grid is zeroed once and then left alone until entity air is on
        // again.
        if (!entOn) {
            if (airAny) {
                entAirX.fill(0f)
                entAirY.fill(0f)
                entAirZ.fill(0f)
                airAny = false
                stamped = false
            }
            return
        }
        bakeEntityAir()
    }

    private fun cellWind(): WindSample = ClientWind.atPlayer()

    private fun bakeEntityAir() {
        val player = Minecraft.getInstance().player ?: return
        // The origin snaps to a multiple of 4 and backs off by the half size, so the grid moves in
        // 4-block steps. Example: x 13.7 floors to 13, masks to 12, origin 0, covering blocks 0 to
        // 23; x -1.2 floors to -2, masks to -4, origin -16.
        val ox = (floor(player.x).toInt() and 3.inv()) - AIR_HALF_XZ
        val oy = (floor(player.y).toInt() and 3.inv()) - AIR_HALF_Y
        val oz = (floor(player.z).toInt() and 3.inv()) - AIR_HALF_XZ
        val originMoved = ox != airOx || oy != airOy || oz != airOz

        val ents = VisualNearby.living()
        val reach = 2.0f

        // The fastest nearby entity decides whether any stamping happens this tick.
        var maxSpeed = 0.0f
        for (e in ents) {
            val s = entitySpeed(e).toFloat()
            if (s > maxSpeed) maxSpeed = s
        }

        // No entity moves fast enough: the origin still follows the player, and any old stamp is
        // wiped so the grid ends all zero.
        if (maxSpeed < 0.012f) {
            if (originMoved) rebaseAir(ox, oy, oz) else {
                airOx = ox
                airOy = oy
                airOz = oz
            }
            if (stamped) clearStampRegion()
            airAny = false
            stamped = false
            return
        }

        // A moved origin shifts the grid contents first; the old stamp is then cleared by its
        // world bounds, which still match the shifted cells.
        if (originMoved) {
            rebaseAir(ox, oy, oz)
            if (stamped) {
                clearStampRegion()
                airAny = false
                stamped = false
            }
        } else {
            airOx = ox
            airOy = oy
            airOz = oz
        }

        // The previous stamp is kept when shouldStampAir declines, provided one exists and the
        // grid did not move.
        if (!ParticleWindMath.shouldStampAir(prepTick, maxSpeed) && stamped && !originMoved) {
            return
        }

        if (stamped) {
            clearStampRegion()
            airAny = false
        }
        // Bounds start inverted so the first stampEntity sets them; if no entity stamps, they stay
        // an empty region.
        stampMinX = Int.MAX_VALUE; stampMinY = Int.MAX_VALUE; stampMinZ = Int.MAX_VALUE
        stampMaxX = Int.MIN_VALUE; stampMaxY = Int.MIN_VALUE; stampMaxZ = Int.MIN_VALUE
        for (e in ents) stampEntity(e, reach)
        // stamped follows airAny, so a stamp whose contributions were all zero counts as none.
        stamped = airAny
    }

    /**
     * Moves the origin while keeping existing air at the same world blocks. A shift of a full side
     * or more on any axis leaves no overlap, so the grid is cleared instead.
     */
    private fun rebaseAir(ox: Int, oy: Int, oz: Int) {
        val dx = ox - airOx
        val dy = oy - airOy
        val dz = oz - airOz
        airOx = ox
        airOy = oy
        airOz = oz
        if (!airAny || (dx == 0 && dy == 0 && dz == 0)) return
        if (abs(dx) >= AIR_SIDE || abs(dy) >= AIR_H || abs(dz) >= AIR_SIDE) {
            entAirX.fill(0f)
            entAirY.fill(0f)
            entAirZ.fill(0f)
            airAny = false
            stamped = false
            return
        }
        shiftAir(entAirX, dx, dy, dz)
        shiftAir(entAirY, dx, dy, dz)
        shiftAir(entAirZ, dx, dy, dz)
    }

    /**
     * Cell l of the new grid takes cell l + d of the old one, since new origin + l equals old
     * origin + l + d; sources outside the old grid leave zeros. Example: dx 4 moves old x 4..23 to
     * new x 0..19 and zeroes 20..23.
     */
    private fun shiftAir(src: FloatArray, dx: Int, dy: Int, dz: Int) {
        airScratch.fill(0f)
        for (ly in 0 until AIR_H) {
            val sy = ly + dy
            if (sy !in 0 until AIR_H) continue
            val dyRow = ly * AIR_SIDE * AIR_SIDE
            for (lz in 0 until AIR_SIDE) {
                val sz = lz + dz
                if (sz !in 0 until AIR_SIDE) continue
                val dzRow = dyRow + lz * AIR_SIDE
                for (lx in 0 until AIR_SIDE) {
                    val sx = lx + dx
                    if (sx !in 0 until AIR_SIDE) continue
                    airScratch[dzRow + lx] = src[sy * AIR_SIDE * AIR_SIDE + sz * AIR_SIDE + sx]
                }
            }
        }
        System.arraycopy(airScratch, 0, src, 0, src.size)
    }

    /**
     * Picks the nearest living entity whose mid-height lies within 2.5 blocks, then passes a point
     * at 45 percent of its height to fireflyFlee together with the stored spawn position.
     */
    private fun applyFireflyFlee(accessed: ParticleKindAccess, motion: ParticleMotionAccess, px: Double, py: Double, pz: Double) {
        val ents = VisualNearby.living()
        if (ents.isEmpty()) return
        var best: Entity? = null
        var bestD2 = 6.25 // 2.5 blocks
        for (e in ents) {
            val dx = e.x - px
            val dy = e.y + e.bbHeight * 0.5 - py
            val dz = e.z - pz
            val d2 = dx * dx + dy * dy + dz * dz
            if (d2 < bestD2) {
                bestD2 = d2
                best = e
            }
        }
        if (best == null) return
        ParticleWindMath.fireflyFlee(
            px.toFloat(),
            py.toFloat(),
            pz.toFloat(),
            accessed.`dorravo$getSpawnX`(),
            accessed.`dorravo$getSpawnY`(),
            accessed.`dorravo$getSpawnZ`(),
            best.x.toFloat(),
            (best.y + best.bbHeight * 0.45).toFloat(),
            best.z.toFloat(),
            delta,
        )
        // fireflyFlee writes into the shared delta; all zero means no push.
        if (delta[0] == 0f && delta[1] == 0f && delta[2] == 0f) return
        ParticleWindMath.clipDelta(ParticleWindKind.FIREFLY, delta[0], delta[1], delta[2], clipped)
        motion.particleXd += clipped[0]
        motion.particleYd += clipped[1]
        motion.particleZd += clipped[2]
    }

    /**
     * The vertical component is scaled by 0.25 when squared, so it counts at half. Example:
     * velocity (0.3, 0.4, 0) gives sqrt(0.09 + 0.04), about 0.36.
     */
    private fun entitySpeed(entity: Entity): Double {
        val v = entity.deltaMovement
        return sqrt(v.x * v.x + v.y * v.y * 0.25 + v.z * v.z)
    }

    /**
     * Zeroes only cells inside the last stamp bounds that fall in the current grid, rather than
     * the whole grid.
     */
    private fun clearStampRegion() {
        if (stampMaxX < stampMinX) return
        for (wx in stampMinX..stampMaxX) {
            for (wy in stampMinY..stampMaxY) {
                for (wz in stampMinZ..stampMaxZ) {
                    val idx = airIndex(wx, wy, wz)
                    if (idx < 0) continue
                    entAirX[idx] = 0f
                    entAirY[idx] = 0f
                    entAirZ[idx] = 0f
                }
            }
        }
    }

    /**
     * Stamps air into every grid cell within reach blocks of the entity box, with the same speed
     * measure and 0.012 cutoff as entitySpeed. Several entities add up in one cell, and the stamp
     * bounds grow to the full reach box even where it lies outside the grid.
     */
    private fun stampEntity(entity: Entity, reach: Float) {
        val v = entity.deltaMovement
        val speed = sqrt(v.x * v.x + v.y * v.y * 0.25 + v.z * v.z)
        if (speed < 0.012f.toDouble()) return
        val box = entity.boundingBox
        val minX = floor(box.minX - reach).toInt()
        val maxX = floor(box.maxX + reach).toInt()
        val minY = floor(box.minY - reach).toInt()
        val maxY = floor(box.maxY + reach).toInt()
        val minZ = floor(box.minZ - reach).toInt()
        val maxZ = floor(box.maxZ + reach).toInt()

        stampMinX = minOf(stampMinX, minX)
        stampMinY = minOf(stampMinY, minY)
        stampMinZ = minOf(stampMinZ, minZ)
        stampMaxX = maxOf(stampMaxX, maxX)
        stampMaxY = maxOf(stampMaxY, maxY)
        stampMaxZ = maxOf(stampMaxZ, maxZ)

        val vx = v.x.toFloat()
        val vy = v.y.toFloat()
        val vz = v.z.toFloat()
        val bx0 = box.minX.toFloat()
        val by0 = box.minY.toFloat()
        val bz0 = box.minZ.toFloat()
        val bx1 = box.maxX.toFloat()
        val by1 = box.maxY.toFloat()
        val bz1 = box.maxZ.toFloat()

        for (wx in minX..maxX) {
            for (wy in minY..maxY) {
                for (wz in minZ..maxZ) {
                    val idx = airIndex(wx, wy, wz)
                    if (idx < 0) continue
                    stamp[0] = 0f; stamp[1] = 0f; stamp[2] = 0f
                    // entityAir is sampled at the cell centre.
                    ParticleWindMath.entityAir(
                        wx + 0.5f, wy + 0.5f, wz + 0.5f,
                        bx0, by0, bz0, bx1, by1, bz1,
                        vx, vy, vz,
                        stamp,
                    )
                    if (stamp[0] == 0f && stamp[1] == 0f && stamp[2] == 0f) continue
                    entAirX[idx] += stamp[0]
                    entAirY[idx] += stamp[1]
                    entAirZ[idx] += stamp[2]
                    airAny = true
                }
            }
        }
    }

    /**
     * Particles outside the grid get no entity air.
     */
    private fun addGridAir(px: Double, py: Double, pz: Double) {
        val idx = airIndex(floor(px).toInt(), floor(py).toInt(), floor(pz).toInt())
        if (idx < 0) return
        air[0] += entAirX[idx]
        air[1] += entAirY[idx]
        air[2] += entAirZ[idx]
    }

    /**
     * Returns -1 for blocks outside the grid. Example: with origin (0,0,0), block (5,2,3) maps to
     * 2*576 + 3*24 + 5 = 1229.
     */
    private fun airIndex(wx: Int, wy: Int, wz: Int): Int {
        val lx = wx - airOx
        val ly = wy - airOy
        val lz = wz - airOz
        if (lx !in 0 until AIR_SIDE || ly !in 0 until AIR_H || lz !in 0 until AIR_SIDE) return -1
        return ly * AIR_SIDE * AIR_SIDE + lz * AIR_SIDE + lx
    }
}
