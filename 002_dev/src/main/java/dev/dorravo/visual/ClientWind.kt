package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BlockStateProperties

/**
 * Client-side wind resolution: the world wind ([WindField]), per-position
 * obstacle permeability ([WindPermeability]) read from the actual blocks, and
 * the directional flow solve ([WindFlowMath]) that carries wind around walls.
 *
 * Results are cached per cell and refreshed in place once older than [TTL] ticks.
 */
object ClientWind {

    /**
     * Mutable so a stale entry is refilled in place; callers holding the reference see the new
     * values on the next refresh.
     */
    private class Cached(
        var wind: WindSample,
        var shelter: WindShelterSample,
        /** Game time the entry was last confirmed live. */
        var tick: Long,
    )

    /** A blockstate's permeability and whether its collision box fills the whole cube. */
    private class StateWind(val perm: Float, val full: Boolean)

    /** Per-thread scratch for one block layer; refilled in place. */
    private class Layer(var perm: Float = 0f, var open: Boolean = false)

    private const val CELL_XZ = 0
    private const val COARSE_XZ = 1
    private const val TTL = 32
    private const val MAX = 384
    /** Bound on the blockstate wind cache (distinct states). */
    private const val STATE_MAX = 4096
    /** Heights above the position scanned for an opaque ceiling. */
    private const val CEILING_FROM = 1
    private const val CEILING_TO = 6

    private var global = WindSample(0f, 0.02f, 1f, 0f, 0f, WindMood.CALM)
    private var playerWind: WindSample = global
    private var playerExposure = 1f
    private var playerProbe: WindShelterSample = WindShelterSample.OPEN
    private var tick = 0L
    private val cache = ConcurrentHashMap<Long, Cached>()
    /** Entries for the 2-block grid, kept apart from the full-resolution cells. */
    private val coarseCache = ConcurrentHashMap<Long, Cached>()
    private val stateWind = ConcurrentHashMap<BlockState, StateWind>(256)
    /**
     * One cursor per thread, shared by fillLayer, permeabilityAt and isFullSolid; each call
     * overwrites it, so a position must be fully read before the next lookup.
     */
    private val cursors = ThreadLocal.withInitial { BlockPos.MutableBlockPos() }
    /** 5×5 regional cells around the probe. */
    private val grids = ThreadLocal.withInitial { FloatArray(25) }
    private val upwind = ThreadLocal.withInitial { IntArray(2) }
    /**
     * Three separate scratch layers, because cellColumn reads all three after filling them and a
     * single object would hold only the last layer.
     */
    private val belowLayer = ThreadLocal.withInitial { Layer() }
    private val hereLayer = ThreadLocal.withInitial { Layer() }
    private val aboveLayer = ThreadLocal.withInitial { Layer() }
    /** Shared answer for positions inside full solid blocks: calm, sealed. */
    private val sealedHold = Cached(
        WindSample(0f, 0.02f, 1f, 0f, 0f, WindMood.CALM),
        WindShelterSample.SEALED,
        Long.MAX_VALUE,
    )

    /** Drop all caches (disconnect / level swap). */
    fun clear() {
        cache.clear()
        coarseCache.clear()
        // State entries were computed from the old level's collision shapes.
        stateWind.clear()
        global = WindSample(0f, 0.02f, 1f, 0f, 0f, WindMood.CALM)
        playerWind = global
        playerExposure = 1f
        playerProbe = WindShelterSample.OPEN
    }

    /**
     * Refresh the global sample, the player's exposure, and evict stale entries.
     * Over capacity it drops the stale before the live.
     */
    fun tick(level: ClientLevel) {
        tick = level.gameTime
        global = WindField.sample(
            level.gameTime, level.isRaining, level.isThundering,
            VisualConfig.windIntensityF(), VisualConfig.windEnabled(),
        )
        val player = Minecraft.getInstance().player
        if (player != null) {
            // Full-resolution cell, so the player's reading is not merged with a neighbouring
            // block.
            val held = resolve(level, player.x, player.eyeY, player.z, cellShift = 0)
            playerWind = held.wind
            playerProbe = held.shelter
            playerExposure = held.shelter.exposure
        } else {
            playerExposure = 1f
            playerWind = global
            playerProbe = WindShelterSample.OPEN
        }
        // Eviction runs only here, so the cache can grow past MAX between ticks.
        if (cache.size > MAX || coarseCache.size > MAX) evictStale()
    }

    private fun evictStale() {
        val cutoff = tick - TTL
        for (cache in arrayOf(this.cache, coarseCache)) {
            // An entry aged exactly TTL survives this pass, but resolve treats it as stale and
            // refills it on its next read.
            cache.entries.removeIf { it.value.tick < cutoff }
            if (cache.size > MAX) {
                // Trims to half capacity rather than to MAX, so eviction does not repeat every tick.
                // With 400 entries left, 208 are dropped and 192 remain. ConcurrentHashMap iteration
                // order is arbitrary, so which live entries go is not based on age.
                val overflow = cache.size - MAX / 2
                var dropped = 0
                val it = cache.entries.iterator()
                while (dropped < overflow && it.hasNext()) {
                    it.next(); it.remove(); dropped++
                }
            }
        }
    }

    /** The global wind sample (no solid geometry). */
    fun global(): WindSample = global

    /** The wind where the player stands, steered around the walls between the player and the open. */
    fun atPlayer(): WindSample = playerWind

    /** The player's shelter exposure [0..1]. */
    fun playerExposure(): Float = playerExposure

    /** The player's directional shelter: obstacle-aware transmission, exposure and facings. */
    fun playerProbe(): WindShelterSample = playerProbe

    // --- wind at a position -----------------------------------------------

    /** Wind at a world position, flow-steered around walls. */
    fun at(x: Double, y: Double, z: Double): WindSample {
        val level = Minecraft.getInstance().level ?: return global
        return resolve(level, x, y, z, cellShift = 0).wind
    }

    /** Wind sampled on a 2-block grid, bounded by [TTL]/[MAX]. */
    fun atCoarse(x: Double, y: Double, z: Double): WindSample {
        val level = Minecraft.getInstance().level ?: return global
        return resolve(level, x, y, z, cellShift = COARSE_XZ).wind
    }

    // --- exposure ---------------------------------------------------------

    fun exposure(x: Double, y: Double, z: Double): Float {
        val level = Minecraft.getInstance().level ?: return 1f
        return exposure(level, x, y, z)
    }

    /**
     * floor, not toInt, so negative coordinates land in the right block: -0.5 gives -1, not 0.
     */
    fun exposure(level: ClientLevel, x: Double, y: Double, z: Double): Float =
        exposure(level, Math.floor(x).toInt(), Math.floor(y).toInt(), Math.floor(z).toInt())

    fun exposure(level: ClientLevel, x: Int, y: Int, z: Int): Float =
        probe(level, x, y, z).exposure

    // --- shelter probe ----------------------------------------------------

    fun probe(x: Double, y: Double, z: Double): WindShelterSample {
        val level = Minecraft.getInstance().level ?: return WindShelterSample.OPEN
        return probe(level, x, y, z)
    }

    fun probe(level: ClientLevel, x: Double, y: Double, z: Double): WindShelterSample =
        probe(level, Math.floor(x).toInt(), Math.floor(y).toInt(), Math.floor(z).toInt())

    fun probe(level: ClientLevel, x: Int, y: Int, z: Int): WindShelterSample {
        // The block centre floors back to the same integers inside resolve.
        return resolve(level, x + 0.5, y + 0.5, z + 0.5, cellShift = 0).shelter
    }

    // --- core resolution --------------------------------------------------

    /**
     * One reading of the environment at a world position: the shelter semantics
     * and the directional wind. Positions inside full blocks answer the shared
     * calm sample without any field work.
     */
    private fun resolve(level: ClientLevel, x: Double, y: Double, z: Double, cellShift: Int): Cached {
        val ix = Math.floor(x).toInt(); val iy = Math.floor(y).toInt(); val iz = Math.floor(z).toInt()
        // The stepped-down height is also the cache key, so buried positions in the same column
        // share an entry.
        val sy = dropOutOfSolid(level, ix, iy, iz)
        // A cell still inside a full solid block is calm and sealed.
        if (isFullSolid(level, ix, sy, iz)) return sealed(level, ix, sy, iz)
        // shr is arithmetic, so with cellShift 1 both x = -2 and x = -1 map to cell -1. Only x and
        // z are coarsened; y is not. The entry is filled from whichever position in the cell
        // created or refreshed it.
        val key = BlockPos.asLong(ix shr cellShift, sy, iz shr cellShift)
        val store = if (cellShift == 0) cache else coarseCache
        val held = store[key]
        // Fresh while younger than TTL game ticks.
        if (held != null && tick - held.tick < TTL) return held
        if (held != null) {
            fillWorld(level, ix, sy, iz, held) // stale: refresh in place
            return held
        }
        // Placeholder values that fillWorld overwrites before the entry is published.
        val created = Cached(global, WindShelterSample.OPEN, tick)
        fillWorld(level, ix, sy, iz, created)
        store[key] = created
        return created
    }

    private fun sealed(level: ClientLevel, x: Int, y: Int, z: Int): Cached {
        sealedHold.tick = tick
        return sealedHold
    }

    /**
     * Build the answer for a position from the real block geometry: a 5×5
     * regional grid around it feeds the directional solve, which steers the
     * wind through open space and scales its strength by the transmission.
     */
    private fun fillWorld(level: ClientLevel, x: Int, y: Int, z: Int, dest: Cached) {
        val curled = WindField.sampleAt(
            x + 0.5, z + 0.5, level.gameTime, level.isRaining, level.isThundering,
            VisualConfig.windIntensityF(), VisualConfig.windEnabled(),
        )
        // Per-thread grid, overwritten on every call; it holds no state between calls.
        val perm = grids.get()
        for (dz in -2..2) for (dx in -2..2) {
            // The centre cell uses the block itself; the other 24 use the three-layer column.
            perm[WindFlowMath.index(dx, dz)] = if (dx == 0 && dz == 0) {
                permeabilityAt(level, x, y, z)
            } else {
                cellColumn(level, x + dx, y, z + dz)
            }
        }
        val flow = WindFlowMath.flow(
            curled.dirX,
            curled.dirZ,
            perm,
            worldMarch(level, x, y, z, curled.dirX, curled.dirZ),
        )
        val heading = WindField.headingFromDir(flow.dirX, flow.dirZ)
        // Strength scales with transmission, capped at 0.95.
        val strength = (curled.strength * flow.transmission).coerceIn(0f, 0.95f)
        val wind = WindSample(
            flow.dirX,
            curled.dirY,
            flow.dirZ,
            strength,
            heading,
            curled.mood,
        )
        // Horizontal directions with an opaque cell within 4 blocks.
        val mask = worldWallMask(level, x, y, z)
        var blocked = 0
        var bit = mask
        // Counts the set bits; mask 0b1011 gives 3 blocked directions.
        while (bit != 0) { blocked += bit and 1; bit = bit ushr 1 }
        val ceiling = opaqueCeiling(level, x, y, z)
        // Exposure follows the flow transmission.
        val exposure = flow.transmission.coerceIn(0f, 1f)
        val shelter = WindShelterSample(
            exposure,
            if (ceiling) 0 else 1,
            1,
            blocked,
            ceiling,
            mask,
        )
        dest.wind = wind
        dest.shelter = shelter
        // Marks the entry fresh for TTL more ticks.
        dest.tick = tick
    }

    /**
     * Permeability of one horizontal cell from the blocks directly below, at and
     * above the given height. An open door in any of them marks the column open.
     */
    private fun cellColumn(level: ClientLevel, x: Int, y: Int, z: Int): Float {
        fillLayer(level, x, y - 1, z, belowLayer.get())
        fillLayer(level, x, y, z, hereLayer.get())
        fillLayer(level, x, y + 1, z, aboveLayer.get())
        val below = belowLayer.get(); val here = hereLayer.get(); val above = aboveLayer.get()
        return WindPermeability.horizontal(
            below.perm, here.perm, above.perm,
            below.open || here.open || above.open,
        )
    }

    private fun fillLayer(level: ClientLevel, x: Int, y: Int, z: Int, dest: Layer) {
        val cursor = cursors.get().set(x, y, z)
        val state = level.getBlockState(cursor)
        dest.perm = permeabilityOf(state, level, cursor)
        dest.open = isOpenPassage(state)
    }

    /**
     * Transmission along the wind's approach: the product of the march factors
     * of the 4 cells upwind of the probe, cut to 0 once negligible.
     */
    private fun worldMarch(
        level: ClientLevel, x: Int, y: Int, z: Int,
        dirX: Float, dirZ: Float,
    ): Float {
        val len = Math.hypot(dirX.toDouble(), dirZ.toDouble()).toFloat()
        // A zero-length direction has no upwind side; no cells are read and transmission stays
        // full.
        if (len < 1e-5f) return 1f
        val step = upwind.get()
        // Normalised before conversion to an integer grid step.
        WindFlowMath.writeUpwind(dirX / len, dirZ / len, step)
        val stepX = step[0]
        val stepZ = step[1]
        var t = 1f
        for (i in 1..4) {
            // With step (1, 0), this reads the columns at x+1 through x+4.
            t *= WindPermeability.marchFactor(cellColumn(level, x + stepX * i, y, z + stepZ * i))
            // Once negligible, the remaining column reads are skipped.
            if (t < 1e-4f) return 0f
        }
        return t
    }

    /**
     * Horizontal obstacle ring at the probe's own height: bits for +x/-x/+z/-z
     * (1/2/4/8) set where an opaque cell lies within 4 blocks.
     */
    private fun worldWallMask(level: ClientLevel, x: Int, y: Int, z: Int): Int {
        var mask = 0
        if (opaqueAlong(level, x, y, z, 1, 0)) mask = mask or 1
        if (opaqueAlong(level, x, y, z, -1, 0)) mask = mask or 2
        if (opaqueAlong(level, x, y, z, 0, 1)) mask = mask or 4
        if (opaqueAlong(level, x, y, z, 0, -1)) mask = mask or 8
        return mask
    }

    private fun opaqueAlong(level: ClientLevel, x: Int, y: Int, z: Int, dx: Int, dz: Int): Boolean {
        for (d in 1..4) {
            // Stops at the first opaque column; farther cells are not read.
            if (WindPermeability.isOpaque(cellColumn(level, x + dx * d, y, z + dz * d))) return true
        }
        return false
    }

    /** An open door-like block at the position. */
    private fun isOpenPassage(state: BlockState): Boolean =
        state.hasProperty(BlockStateProperties.OPEN) &&
            state.getValue(BlockStateProperties.OPEN) &&
            WindPermeability.isDoorLike(blockPath(state))

    private fun opaqueCeiling(level: ClientLevel, x: Int, y: Int, z: Int): Boolean {
        for (dy in CEILING_FROM..CEILING_TO) {
            // Single blocks from y+1 to y+6, not three-layer columns.
            if (WindPermeability.isOpaque(permeabilityAt(level, x, y + dy, z))) return true
        }
        return false
    }

    /** The block-level permeability of the state at a position (allocation-free cursor). */
    private fun permeabilityAt(level: ClientLevel, x: Int, y: Int, z: Int): Float {
        val cursor = cursors.get().set(x, y, z)
        val state = level.getBlockState(cursor)
        return permeabilityOf(state, level, cursor)
    }

    private fun permeabilityOf(state: BlockState, level: ClientLevel, pos: BlockPos): Float =
        windOf(state, level, pos).perm

    /** The block-level permeability of a whole blockstate, cached per state ([STATE_MAX]). */
    private fun windOf(state: BlockState, level: ClientLevel, pos: BlockPos): StateWind {
        // Keyed by state alone, so the collision shape read at the first position stands for every
        // position with that state. At STATE_MAX entries, new states are recomputed on each call
        // and never stored. Two threads may compute the same state; both results are equivalent.
        return stateWind[state] ?: computeWind(state, level, pos).also {
            if (stateWind.size < STATE_MAX) stateWind[state] = it
        }
    }

    private fun computeWind(state: BlockState, level: ClientLevel, pos: BlockPos): StateWind {
        val path = blockPath(state)
        val open = if (state.hasProperty(BlockStateProperties.OPEN))
            state.getValue(BlockStateProperties.OPEN) else null
        // Air and pass-through blocks have zero volume and never count as full.
        if (state.isAir || WindShelterMath.passThrough(path)) return StateWind(WindPermeability.of(path, open, 0f), false)
        val shape = state.getCollisionShape(level, pos)
        if (shape.isEmpty) return StateWind(WindPermeability.of(path, open, 0f), false)
        // Uses the bounding box, so any shape whose extents reach all six faces counts as full,
        // even one with gaps.
        val box = shape.bounds()
        val volume = WindPermeability.volumeFraction(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ)
        // The 1e-4 tolerance absorbs floating-point error at the cube faces.
        val full = box.minX <= 1e-4 && box.maxX >= 1 - 1e-4 &&
            box.minY <= 1e-4 && box.maxY >= 1 - 1e-4 &&
            box.minZ <= 1e-4 && box.maxZ >= 1 - 1e-4
        return StateWind(WindPermeability.of(path, open, volume), full)
    }

    /**
     * Step a position that sits inside a full solid block down, at most 8 blocks,
     * to the first cell that is not a full solid block.
     */
    private fun dropOutOfSolid(level: ClientLevel, x: Int, y: Int, z: Int): Int {
        var sy = y
        var guard = 0
        // At most 8 steps: y = 70 under 10 solid blocks returns 62, which is still solid and
        // answers sealed.
        while (guard++ < 8 && isFullSolid(level, x, sy, z)) sy--
        return sy
    }

    /** True only for a block whose collision box fills the whole cube. */
    private fun isFullSolid(level: ClientLevel, x: Int, y: Int, z: Int): Boolean {
        val cursor = cursors.get().set(x, y, z)
        val state = level.getBlockState(cursor)
        val w = windOf(state, level, cursor)
        return w.full
    }

    private fun blockPath(state: BlockState): String =
        RegistryPathCache.blockPath(state.block)
}
