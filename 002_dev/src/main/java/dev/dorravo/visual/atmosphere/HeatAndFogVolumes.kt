/*
 * Keeps a small set of nearby heat sources as parallel position, radius and strength arrays for
 * the haze effect to read. tick is the only entry point. It runs at most every 15 game ticks, and
 * it rescans only when there is no earlier scan or the player's block position fails the
 * same-origin test; otherwise it keeps the last result. A rescan resets the count, walks a box of
 * columns around the player in scanVolume, then samples blocks along the view ray. Both paths feed
 * consider, which filters each block, rates it through heatOf and inserts it.
 */
package dev.dorravo.visual.atmosphere

import dev.dorravo.visual.AtmosphereMath
import dev.dorravo.visual.GrassMesh
import dev.dorravo.visual.RegistryPathCache
import dev.dorravo.visual.config.VisualConfig

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.tags.FluidTags
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.level.chunk.LevelChunk

import kotlin.math.floor

object HeatAndFogVolumes {
    /**
     * Parallel arrays indexed from 0 until heatCount hold each source's center x, y, z, radius and
     * strength; AtmosphereMath.insertHeat decides which entries are kept.
     */
    val heatX = FloatArray(8)
    val heatY = FloatArray(8)
    val heatZ = FloatArray(8)
    val heatR = FloatArray(8)
    val heatS = FloatArray(8)
    /**
     * Volatile so readers see the latest count; entries at or past it are stale.
     */
    @Volatile
    var heatCount = 0
        private set

    /**
     * Game time of the last scan, with -1 meaning none. clear resets it and the origin fields so
     * that the next tick rescans.
     */
    private var lastScan = -1L
    private var lastOriginX = Int.MIN_VALUE
    private var lastOriginY = Int.MIN_VALUE
    private var lastOriginZ = Int.MIN_VALUE
    /**
     * Shared by consider and heatOf; heatOf reads the position consider just set, so it must only
     * run right after cursor.set.
     */
    private val cursor = BlockPos.MutableBlockPos()

    fun clear() {
        heatCount = 0
        lastScan = -1L
        lastOriginX = Int.MIN_VALUE
        lastOriginY = Int.MIN_VALUE
        lastOriginZ = Int.MIN_VALUE
    }

    fun active(): Boolean = heatCount > 0

    fun tick(level: ClientLevel, player: Entity) {
        // With shaders active or the option off, the list is emptied so that active() reports
        // false.
        if (GrassMesh.shadersInUse() || !VisualConfig.heatHaze()) {
            clear()
            return
        }

        val now = level.gameTime
        // For example, a scan at time 100 blocks further work until time 115.
        if (lastScan >= 0L && now - lastScan < 15L) return

        val pos = player.blockPosition()
        if (
            lastScan < 0L ||
            !AtmosphereMath.sameHeatOrigin(lastOriginX, lastOriginY, lastOriginZ, pos.x, pos.y, pos.z)
        ) {
            lastScan = now
            lastOriginX = pos.x
            lastOriginY = pos.y
            lastOriginZ = pos.z
            heatCount = 0
            scanVolume(level, pos)

            // vzorky po blocích podél směru pohledu z očí hráče
            val look = player.getViewVector(1f)
            val eye = player.eyePosition
            for (step in 1 until 19) {
                val sx = eye.x + look.x * step
                val sy = eye.y + look.y * step
                val sz = eye.z + look.z * step
                consider(level, floor(sx).toInt(), floor(sy).toInt(), floor(sz).toInt())
            }
            return
        }

        // When the origin is unchanged, the old sources stay and only the 15-tick wait restarts.
        lastScan = now
    }

    /** Sloupcová krychle kolem hráče přes chunk API; prázdné sekce se přeskakují. */
    private fun scanVolume(level: ClientLevel, origin: BlockPos) {
        // Covers 13 by 13 columns, from 6 above to 4 below the player and clamped to the world; a
        // player at y 64 is scanned from 70 down to 60.
        val near = 6
        val worldMin = level.minY
        val worldMax = worldMin + level.height - 1
        val minY = (origin.y - 4).coerceAtLeast(worldMin)
        val maxY = (origin.y + 6).coerceAtMost(worldMax)
        if (maxY < minY) return

        var lastCx = Int.MIN_VALUE
        var lastCz = Int.MIN_VALUE
        var chunk: LevelChunk? = null

        for (dx in -near..near) {
            for (dz in -near..near) {
                val wx = origin.x + dx
                val wz = origin.z + dz
                val cx = wx shr 4
                val cz = wz shr 4
                // A chunk is fetched only when a column crosses into another chunk; columns in
                // chunks that are not loaded are skipped.
                if (cx != lastCx || cz != lastCz) {
                    chunk = if (level.chunkSource.hasChunk(cx, cz)) level.getChunk(cx, cz) else null
                    lastCx = cx
                    lastCz = cz
                }
                val held = chunk ?: continue
                var y = maxY
                while (y >= minY) {
                    val section = held.getSection(held.getSectionIndex(y))
                    if (section.hasOnlyAir()) {
                        // An all-air section is skipped at once, and heatEmptySectionNextY gives
                        // the next y to test.
                        y = AtmosphereMath.heatEmptySectionNextY(y)
                        continue
                    }
                    consider(level, wx, y, wz)
                    y--
                }
            }
        }
    }

    private fun consider(level: ClientLevel, x: Int, y: Int, z: Int) {
        cursor.set(x, y, z)
        val state = level.getBlockState(cursor)
        if (state.isAir) return

        val lava = state.`is`(Blocks.LAVA) || level.getFluidState(cursor).`is`(FluidTags.LAVA)
        val path = RegistryPathCache.blockPath(state.block)
        // Lava is accepted even when heatCandidate rejects it.
        if (!AtmosphereMath.heatCandidate(false, state.lightEmission, lava, path) && !lava) return

        val source = heatOf(level, state) ?: return
        heatCount = AtmosphereMath.insertHeat(
            heatX, heatY, heatZ, heatR, heatS, heatCount,
            x + 0.5f, y + 0.5f, z + 0.5f, source.radius, source.strength,
        )
    }

    private fun heatOf(level: ClientLevel, state: BlockState): AtmosphereMath.HeatSource? {
        if (level.getFluidState(cursor).`is`(FluidTags.LAVA) || state.`is`(Blocks.LAVA)) {
            return AtmosphereMath.heatOfPath("lava")
        }
        val path = RegistryPathCache.blockPath(state.block)
        // An unlit campfire gives no heat; any other block gets whatever heatOfPath returns, and a
        // null result drops the block.
        if (
            path.contains("campfire") &&
            state.hasProperty(BlockStateProperties.LIT) &&
            !state.getValue(BlockStateProperties.LIT)
        ) return null
        return AtmosphereMath.heatOfPath(path)
    }
}
