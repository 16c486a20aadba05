package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor
import kotlin.math.hypot
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BlockStateProperties

/**
 * Lightweight client-side wind cache and wind-flow field.
 *
 * Permeability and door state come from block states; ceilings and wall masks
 * are client-side proxies. Reads never block: a cache miss queues a fill on
 * VisualWorkers and answers with the world sample until it lands.
 */
object ClientWind {
    /**
     * A shift of 0 keys every block separately. The coarse shift of 1 merges 2x2 XZ blocks into
     * one key, so x=4 and x=5 both map to 2.
     */
    private const val CELL_XZ = 0
    private const val COARSE_XZ = 1
    /**
     * An entry is fresh while fewer than 32 game ticks have passed since it was filled. Older
     * entries still answer, but they requeue a fill.
     */
    private const val TTL = 32
    private const val MAX = 384
    /**
     * Block states beyond this many are computed on each read and never stored.
     */
    private const val STATE_MAX = 4096
    /**
     * The ceiling test reads the single blocks 1 to 6 above the cell, not the cell itself.
     */
    private const val CEILING_FROM = 1
    private const val CEILING_TO = 6

    private var worldSample: WindSample = WindSample(0.0f, 0.02f, 1.0f, 0.0f, 0.0f, WindMood.CALM)
    private var playerWind: WindSample = worldSample
    private var playerExposure: Float = 1.0f
    private var playerProbe: WindShelterSample = WindShelterSample.OPEN
    private var tick: Long = 0L
    private val cache: ConcurrentHashMap<Long, Cached> = ConcurrentHashMap()
    /** Entries for the coarse key, kept apart from the per-block cells. */
    private val coarseCache: ConcurrentHashMap<Long, Cached> = ConcurrentHashMap()
    private val stateWind: ConcurrentHashMap<BlockState, StateWind> = ConcurrentHashMap(256)
    /** One reusable cursor per thread: fills run off the render thread. */
    private val cursors: ThreadLocal<BlockPos.MutableBlockPos> = ThreadLocal.withInitial { BlockPos.MutableBlockPos() }
    /**
     * 25 slots hold the 5x5 column grid around a cell.
     */
    private val grids: ThreadLocal<FloatArray> = ThreadLocal.withInitial { FloatArray(25) }
    /**
     * Holds the integer upwind step as x then z.
     */
    private val upwind: ThreadLocal<IntArray> = ThreadLocal.withInitial { IntArray(2) }

    /** Reusable per-thread (perm, open) slot for one vertical level of a column read,
     * so column fills allocate nothing. */
    private class Layer(var perm: Float = 0f, var open: Boolean = false)

    /**
     * Each vertical level needs its own slot, because one column read holds all three at once.
     */
    private val belowLayer = ThreadLocal.withInitial { Layer() }
    private val hereLayer = ThreadLocal.withInitial { Layer() }
    private val aboveLayer = ThreadLocal.withInitial { Layer() }
    /** Resolve-only scratch for sealed interiors. Callers use results immediately. */
    private val sealedHold = Cached(
        WindSample(0.0f, 0.02f, 1.0f, 0.0f, 0.0f, WindMood.CALM),
        WindShelterSample.SEALED,
        Long.MAX_VALUE,
    )
    /**
     * This one instance is shared by every first miss and rewritten on each miss. Callers must
     * copy or use it at once.
     */
    private val missFallback = Cached(
        WindSample(0.0f, 0.02f, 1.0f, 0.0f, 0.0f, WindMood.CALM),
        WindShelterSample.OPEN,
        0L,
    )
    /** Keys with an in-flight VisualWorkers fill: never double-submit one column. */
    private val pendingFills: ConcurrentHashMap.KeySetView<Long, Boolean> = ConcurrentHashMap.newKeySet()

    /** Drop every column, pending fill, and per-state entry, and reset the player reads. */
    fun clear() {
        cache.clear()
        coarseCache.clear()
        stateWind.clear()
        pendingFills.clear()
        worldSample = WindSample(0.0f, 0.02f, 1.0f, 0.0f, 0.0f, WindMood.CALM)
        playerWind = worldSample
        playerExposure = 1.0f
        playerProbe = WindShelterSample.OPEN
    }

    /** Refresh once per tick: sample the raw field and approximate player shelter. */
    fun tick(level: ClientLevel) {
        // nothing consumes wind: drop the cache and reset to the calm baseline
        if (!VisualConfig.windEnabled() && !VisualConfig.hangingSway() && !VisualConfig.bannerCloth()
            && !VisualConfig.particleWindActive() && !VisualConfig.windTrails() && !VisualConfig.volumetricFire()
        ) {
            // Per-state entries and pending fills are kept here; only clear() drops them.
            if (cache.isNotEmpty()) cache.clear()
            if (coarseCache.isNotEmpty()) coarseCache.clear()
            worldSample = WindSample(0.0f, 0.02f, 1.0f, 0.0f, 0.0f, WindMood.CALM)
            playerWind = worldSample
            playerExposure = 1.0f
            playerProbe = WindShelterSample.OPEN
            return
        }
        // Cache ages are measured against this game time.
        tick = level.gameTime
        worldSample = WindField.sample(
            level.gameTime,
            level.isRaining,
            level.isThundering,
            VisualConfig.windIntensityF(),
            VisualConfig.windEnabled(),
        )
        val player = Minecraft.getInstance().player
        if (player != null) {
            // The player is read at eye height on the per-block key, so it can also be a miss that
            // answers with the world sample.
            val held = resolve(level, player.x, player.eyeY, player.z, CELL_XZ)
            playerWind = held.wind
            playerProbe = held.shelter
            playerExposure = held.shelter.exposure
        } else {
            playerExposure = 1.0f
            playerWind = worldSample
            playerProbe = WindShelterSample.OPEN
        }
        // Eviction runs only from tick and only once the cache is over 384 columns.
        if (cache.size > MAX) evictStale(cache)
        if (coarseCache.size > MAX) evictStale(coarseCache)
    }

    /** Bounded eviction: drop expired columns, then trim to half under a camera sweep. */
    private fun evictStale(cache: ConcurrentHashMap<Long, Cached>) {
        val cutoff = tick - TTL
        val it = cache.entries.iterator()
        while (it.hasNext()) if (it.next().value.tick < cutoff) it.remove()
        if (cache.size <= MAX) return
        // This trims to half of MAX. At 500 columns, 308 are dropped and 192 are left.
        // ConcurrentHashMap iteration order is arbitrary, so the dropped columns are not chosen by
        // age.
        val toDrop = cache.size - MAX / 2
        val drop = cache.entries.iterator()
        var dropped = 0
        while (dropped < toDrop && drop.hasNext()) {
            drop.next()
            drop.remove()
            dropped++
        }
    }

    fun world(): WindSample = worldSample

    fun atPlayer(): WindSample = playerWind

    fun playerExposure(): Float = playerExposure

    fun playerProbe(): WindShelterSample = playerProbe

    /** The wind at a position on the per-block key; a miss answers with the world
     * sample until the queued fill lands. */
    fun at(x: Double, y: Double, z: Double): WindSample {
        val level = Minecraft.getInstance().level ?: return worldSample
        return resolve(level, x, y, z, 0).wind
    }

    /** The wind on the coarse key: XZ is shifted so neighbouring blocks share one entry. */
    fun atCoarse(x: Double, y: Double, z: Double): WindSample {
        val level = Minecraft.getInstance().level ?: return worldSample
        return resolve(level, x, y, z, COARSE_XZ).wind
    }

    /** Approximate exposure at a continuous position. */
    fun exposure(x: Double, y: Double, z: Double): Float {
        val level = Minecraft.getInstance().level ?: return 1.0f
        return exposure(level, x, y, z)
    }

    /** [exposure] against an already-held level: no per-call Minecraft lookup in batch loops. */
    fun exposure(level: ClientLevel, x: Double, y: Double, z: Double): Float = exposure(
        level,
        floor(x).toInt(),
        floor(y).toInt(),
        floor(z).toInt(),
    )

    /** The hot path: integer block exposure for renderers that already own a level. */
    fun exposure(level: ClientLevel, x: Int, y: Int, z: Int): Float {
        return probe(level, x, y, z).exposure
    }

    /** Shelter probe at a block position (center +0.5). */
    fun probe(x: Double, y: Double, z: Double): WindShelterSample {
        val level = Minecraft.getInstance().level ?: return WindShelterSample.OPEN
        return probe(level, x, y, z)
    }

    /** Same probe for callers that already own the level. */
    fun probe(level: ClientLevel, x: Double, y: Double, z: Double): WindShelterSample = probe(
        level,
        floor(x).toInt(),
        floor(y).toInt(),
        floor(z).toInt(),
    )

    /** Hot integer building probe: never allocates a BlockPos for a client-side read. */
    fun probe(level: ClientLevel, x: Int, y: Int, z: Int): WindShelterSample {
        // The +0.5 offset lands on the block center, and resolve floors it back to the same block.
        return resolve(level, x + 0.5, y + 0.5, z + 0.5, CELL_XZ).shelter
    }

    private fun resolve(level: ClientLevel, x: Double, y: Double, z: Double, xzShift: Int): Cached {
        val ix = floor(x).toInt()
        val iy = floor(y).toInt()
        val iz = floor(z).toInt()
        // A point inside a full solid block is moved down to the first non-full block below it,
        // and the cache key uses that y.
        val sy = dropOutOfSolid(level, ix, iy, iz)
        // The cell is still solid after eight steps down, so it answers as sealed without any
        // cache entry or fill.
        if (isFullSolid(level, ix, sy, iz)) return sealed(level, ix, sy, iz)
        // coarse reads shift XZ so neighbouring blocks share a key
        val key = BlockPos.asLong(ix shr xzShift, sy, iz shr xzShift)
        val store = if (xzShift == COARSE_XZ) coarseCache else cache
        val held = store[key]
        // Example: at tick 100, an entry filled at tick 70 is 30 ticks old, which is under 32, so
        // it is still fresh.
        if (held != null && tick - held.tick < TTL.toLong()) return held
        requestFill(level, ix, sy, iz, key, store)
        // a stale entry still answers; a first miss shares one hold carrying the world sample
        if (held != null) return held
        missFallback.wind = worldSample
        missFallback.shelter = WindShelterSample.OPEN
        missFallback.tick = tick
        return missFallback
    }

    /** Queue one column's march off the render thread; the result lands in the
     * cache and the next frame reads it, the previous ones read worldSample. */
    private fun requestFill(level: ClientLevel, x: Int, y: Int, z: Int, key: Long, store: ConcurrentHashMap<Long, Cached>) {
        // add returns false when a fill for this key is already queued, so each key has at most
        // one fill in flight.
        if (!pendingFills.add(key)) return
        val gameTick = tick
        VisualWorkers.execute {
            try {
                // If the level was swapped or unloaded before the worker ran, the fill is dropped.
                if (Minecraft.getInstance().level != level) return@execute
                val created = Cached(
                    worldSample,
                    WindShelterSample.OPEN,
                    gameTick,
                )
                // fillWorld overwrites the tick with the game time it reads when it runs.
                fillWorld(level, x, y, z, created)
                store[key] = created
            } finally {
                // The key is released even if the fill throws, so a later miss can queue the
                // column again.
                pendingFills.remove(key)
            }
        }
    }

    private fun sealed(level: ClientLevel, x: Int, y: Int, z: Int): Cached {
        sealedHold.tick = tick
        return sealedHold
    }

    private fun fillWorld(level: ClientLevel, x: Int, y: Int, z: Int, dest: Cached) {
        // field read at the column center, done once per fill
        val curled = WindField.sampleAt(
            x + 0.5,
            z + 0.5,
            level.gameTime,
            level.isRaining,
            level.isThundering,
            VisualConfig.windIntensityF(),
            VisualConfig.windEnabled(),
        )
        // flow: the 5x5 column grid around the cell feeds the deflection
        val perm = grids.get()
        for (dz in -2..2) {
            for (dx in -2..2) {
                // The center cell uses its single block. The neighbours use the three-level
                // column.
                perm[WindFlowMath.index(dx, dz)] = if (dx == 0 && dz == 0) permeabilityAt(level, x, y, z) else cellColumn(level, x + dx, y, z + dz)
            }
        }
        val dirX = curled.dirX
        val dirZ = curled.dirZ
        // The upwind march follows the field direction before the flow deflects it.
        val flow = WindFlowMath.flow(dirX, dirZ, perm, marchFactorWorld(level, x, y, z, curled.dirX, curled.dirZ))
        val heading = WindField.headingFromDir(flow.dirX, flow.dirZ)
        // Strength is capped at 0.95 even when transmission is 1.
        val strength = (curled.strength * flow.transmission).coerceIn(0.0f, 0.95f)
        val wind = WindSample(flow.dirX, curled.dirY, flow.dirZ, strength, heading, curled.mood)
        val mask = wallMaskWorld(level, x, y, z)
        // This counts the set bits of the mask, giving the number of walled sides from 0 to 4. For
        // example, mask 0b1011 gives 3.
        var blocked = 0
        var bit = mask
        while (bit != 0) {
            blocked += bit and 1
            bit = bit ushr 1
        }
        val ceiling = opaqueCeiling(level, x, y, z)
        // exposure is the flow transmission; the sky field is the single ceiling check
        val exposure = flow.transmission.coerceIn(0.0f, 1.0f)
        // The sky field is a single sample: 0 of 1 under a ceiling, 1 of 1 otherwise.
        val skyHits = if (ceiling) 0 else 1
        val skyTotal = 1
        val shelter = WindShelterSample(
            exposure,
            skyHits,
            skyTotal,
            blocked,
            ceiling,
            mask,
        )
        dest.wind = wind
        dest.shelter = shelter
        dest.tick = tick
    }

    /** One column's permeability from the levels below, at and above y. */
    private fun cellColumn(level: ClientLevel, x: Int, y: Int, z: Int): Float {
        val below = belowLayer.get()
        val here = hereLayer.get()
        val above = aboveLayer.get()
        fillLayer(level, x, y - 1, z, below)
        fillLayer(level, x, y, z, here)
        fillLayer(level, x, y + 1, z, above)
        return WindPermeability.horizontal(below.perm, here.perm, above.perm, below.open || here.open || above.open)
    }

    /** One reused cursor moved through the three vertical levels: three block reads,
     * no pooled object and no per-cell allocation. */
    private fun fillLayer(level: ClientLevel, x: Int, y: Int, z: Int, dest: Layer) {
        val cursor = cursors.get()
        cursor.set(x, y, z)
        val state = level.getBlockState(cursor)
        dest.perm = permeabilityOf(state, level, cursor)
        dest.open = isOpenPassage(state)
    }

    /** Accumulated motion factor along the flow: the product of march factors over
     * up to four upwind column steps, cut to zero once it is negligible. */
    private fun marchFactorWorld(level: ClientLevel, x: Int, y: Int, z: Int, dirX: Float, dirZ: Float): Float {
        val len = hypot(dirX.toDouble(), dirZ.toDouble()).toFloat()
        // A direction of near-zero length has no upwind, so there is no attenuation and no
        // division by zero.
        if (len < 1e-5f) return 1.0f
        val step = upwind.get()
        WindFlowMath.writeUpwind(dirX / len, dirZ / len, step)
        val stepX = step[0]
        val stepZ = step[1]
        var t = 1.0f
        var i = 1
        // This marches the columns 1 to 4 steps upwind.
        while (i < 5) {
            t *= WindPermeability.marchFactor(cellColumn(level, x + stepX * i, y, z + stepZ * i))
            // Once the product falls below 1e-4 it is treated as fully blocked.
            if (t < 1.0e-4f) return 0.0f
            i++
        }
        return t
    }

    /** Directional building proxy: which sides have an opaque column within four blocks. */
    private fun wallMaskWorld(level: ClientLevel, x: Int, y: Int, z: Int): Int {
        var m = 0
        if (opaqueAlong(level, x, y, z, 1, 0)) m = m or 1 // +X
        if (opaqueAlong(level, x, y, z, -1, 0)) m = m or 2 // -X
        if (opaqueAlong(level, x, y, z, 0, 1)) m = m or 4 // +Z
        if (opaqueAlong(level, x, y, z, 0, -1)) m = m or 8 // -Z
        return m
    }

    private fun opaqueAlong(level: ClientLevel, x: Int, y: Int, z: Int, dx: Int, dz: Int): Boolean {
        var dist = 1
        // This checks the columns at distances 1 to 4 on that side.
        while (dist < 5) {
            if (WindPermeability.isOpaque(cellColumn(level, x + dx * dist, y, z + dz * dist))) return true
            dist++
        }
        return false
    }

    /** An OPEN=true block is a passage only when its path is door-like. */
    private fun isOpenPassage(state: BlockState): Boolean {
        // getValue throws for a state that lacks the property, so its presence is checked first.
        if (state.hasProperty(BlockStateProperties.OPEN)) {
            return state.getValue(BlockStateProperties.OPEN) &&
                WindPermeability.isDoorLike(blockPath(state))
        }
        return false
    }

    private fun opaqueCeiling(level: ClientLevel, x: Int, y: Int, z: Int): Boolean {
        for (dy in CEILING_FROM..CEILING_TO) {
            if (WindPermeability.isOpaque(permeabilityAt(level, x, y + dy, z))) return true
        }
        return false
    }

    private fun permeabilityAt(level: ClientLevel, x: Int, y: Int, z: Int): Float {
        val cursor = cursors.get()
        cursor.set(x, y, z)
        val state = level.getBlockState(cursor)
        return permeabilityOf(state, level, cursor)
    }

    // The whole per-state classification is memoized in stateWind instead of
    // recomputing shape facts for every neighbouring cell.
    private fun permeabilityOf(state: BlockState, level: ClientLevel, pos: BlockPos): Float =
        windOf(state, level, pos).perm

    private class StateWind(val perm: Float, val full: Boolean)

    /** One collision-shape read per state: path classification and the real
     * shape feed permeability and the full-solid seal test together. */
    private fun windOf(state: BlockState, level: ClientLevel, pos: BlockPos): StateWind {
        val cached = stateWind[state]
        if (cached != null) return cached
        val computed = computeWind(state, level, pos)
        /**
         * Two threads can compute the same state at once, and both store equal results.
         */
        if (stateWind.size < STATE_MAX) stateWind[state] = computed
        return computed
    }

    private fun computeWind(state: BlockState, level: ClientLevel, pos: BlockPos): StateWind {
        val path = blockPath(state)
        // The value is null when the state has no OPEN property.
        val open = if (state.hasProperty(BlockStateProperties.OPEN)) state.getValue(BlockStateProperties.OPEN) else null
        // air/ignorable paths are open without paying for the collision query.
        if (state.isAir || WindShelterMath.passThrough(path)) {
            return StateWind(WindPermeability.of(path, open, 0.0f), false)
        }
        // The memo is keyed by state alone, so the shape read at the first position stands for
        // every position with that state.
        val shape = state.getCollisionShape(level, pos)
        if (shape.isEmpty) {
            return StateWind(WindPermeability.of(path, open, 0.0f), false)
        }
        val aabb = shape.bounds()
        val volume = WindPermeability.volumeFraction(aabb.minX, aabb.minY, aabb.minZ, aabb.maxX, aabb.maxY, aabb.maxZ)
        // Fullness is judged on the shape itself: only a shape that fills the whole cube counts
        // as full.
        val full = Block.isShapeFullBlock(shape)
        return StateWind(WindPermeability.of(path, open, volume), full)
    }

    /** Step the cell down out of full solid blocks, at most eight times. */
    private fun dropOutOfSolid(level: ClientLevel, x: Int, y: Int, z: Int): Int {
        var sy = y
        var guard = 0
        // guard runs from 0 to 7, so sy drops by at most 8. Example: inside a 3-block-thick solid,
        // sy ends at y-3.
        while (guard++ < 8 && isFullSolid(level, x, sy, z)) sy--
        return sy
    }

    /** Full-cube collision only: partial collision shapes are not solid here. */
    private fun isFullSolid(level: ClientLevel, x: Int, y: Int, z: Int): Boolean {
        val cursor = cursors.get()
        cursor.set(x, y, z)
        val state = level.getBlockState(cursor)
        return windOf(state, level, cursor).full
    }

    private fun blockPath(state: BlockState): String = RegistryPathCache.blockPath(state.block)

    /** One cached column: its wind, its shelter probe, and the tick it was filled. */
    private class Cached(
        var wind: WindSample,
        var shelter: WindShelterSample,
        var tick: Long,
    )
}
