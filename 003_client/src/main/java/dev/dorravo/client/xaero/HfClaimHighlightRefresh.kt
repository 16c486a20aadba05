/*
 * Schedules and repeats redraws of Xaero world map claim highlights and of the minimap after claim
 * data changes. Public entry points merge affected chunks into shared volatile state, then open a
 * 40-tick retry window and refresh at once. onClientTick counts the window down, re-runs
 * refreshNow every fifth tick, and clears the pending state when the window ends. Each run happens
 * at most once per game tick while a level is loaded. A run clears cached hashes for the
 * 32×32-chunk regions around the claims or border chunks, queues nearby leaf regions, requests
 * highlight-only texture uploads and flags the minimap to reset its image.
 */
package dev.dorravo.client.xaero

import dev.dorravo.client.DorraVoClientMod
import dev.dorravo.client.claim.ClaimChunk
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicInteger
import net.minecraft.client.Minecraft
import org.slf4j.LoggerFactory
import xaero.common.minimap.MinimapProcessor
import xaero.map.MapProcessor
import xaero.map.WorldMapSession
import xaero.map.highlight.DimensionHighlighterHandler
import xaero.map.highlight.MapRegionHighlightsPreparer
import xaero.map.region.MapRegion

/**
 * Refreshes Xaero world map highlight leaf regions and resets the minimap image after claim changes.
 */
internal object HfClaimHighlightRefresh {

    /**
     * An empty collection marks every claim in the current dimension for refresh, so calling
     * schedule() with no argument sets includeAllClaims.
     */
    fun schedule(affected: Collection<ClaimChunk> = emptyList()) {
        noteAffected(affected, allClaims = affected.isEmpty())
        startRefreshCycle()
    }

    private val log = LoggerFactory.getLogger("DorraVoClient")

    /**
     * With 40 and 5, onClientTick refreshes when the pre-decrement count is 40, 35, 30, 25, 20,
     * 15, 10 or 5. That gives eight retries after the immediate run.
     */
    private const val RETRY_TICKS = 40
    private const val RETRY_INTERVAL_TICKS = 5

    /** Neighbouring chunks on each side whose highlight regions are invalidated. */
    private const val HIGHLIGHT_NEIGHBOR_RADIUS = 1

    /** Extra leaf regions on each side of a claim/border chunk. */
    private const val LEAF_NEIGHBOR_RADIUS = 1

    /** Xaero map leaf region texture grid size (8×8 tiles per leaf). */
    private const val LEAF_TEXTURE_TILES = 8

    /**
     * Zero or below means no refresh cycle is active.
     */
    private val pendingTicks = AtomicInteger(0)
    /**
     * Accumulates across calls until the retry window expires, with no duplicates by world and
     * chunk coordinates.
     */
    @Volatile private var pendingAffected: List<ClaimChunk> = emptyList()
    @Volatile private var includeAllClaims = false
    @Volatile private var refreshBorders = false
    /**
     * Holds the level gameTime of the last run, so shouldRunThisTick can drop a second call within
     * the same tick.
     */
    @Volatile private var lastRefreshGameTick = -1L

    @Volatile private var minimapSessionMethod: Method? = null
    @Volatile private var minimapProcessorMethod: Method? = null
    /**
     * Records that the session lookup was attempted, so a lookup that found nothing is not
     * repeated on later refreshes.
     */
    @Volatile private var minimapSessionResolved = false

    /**
     * Takes the same path as schedule, with no default argument.
     */
    fun scheduleUrgent(affected: Collection<ClaimChunk>) {
        noteAffected(affected, allClaims = affected.isEmpty())
        startRefreshCycle()
    }

    /**
     * Forces a redraw of all claims and the border perimeter without adding any chunks to
     * pendingAffected.
     */
    fun scheduleVisualSettingsChanged() {
        includeAllClaims = true
        refreshBorders = true
        startRefreshCycle()
    }

    /**
     * The flag is only ever set here and is cleared by onClientTick. When one chunk is reported
     * twice, distinctBy keeps the first entry.
     */
    private fun noteAffected(affected: Collection<ClaimChunk>, allClaims: Boolean) {
        if (affected.isNotEmpty()) {
            pendingAffected =
                (pendingAffected + affected).distinctBy { "${it.world}:${it.chunkX}:${it.chunkZ}" }
        }
        if (allClaims) includeAllClaims = true
    }

    /**
     * Resetting to the full window on every call extends an active cycle instead of starting a
     * parallel one.
     */
    private fun startRefreshCycle() {
        pendingTicks.set(RETRY_TICKS)
        refreshNow()
    }

    /**
     * getAndDecrement returns the value before the decrement. After a reset to 40, the first tick
     * sees 40 and refreshes, and the tick that sees 0 clears the state. Once idle, every tick
     * keeps clearing it.
     */
    fun onClientTick() {
        val remaining = pendingTicks.getAndDecrement()
        if (remaining <= 0) {
            pendingAffected = emptyList()
            includeAllClaims = false
            refreshBorders = false
            return
        }
        if (remaining % RETRY_INTERVAL_TICKS != 0) return
        refreshNow()
    }

    /**
     * Can also be called outside a cycle, and then uses whatever pending state is present.
     */
    fun refreshNow() {
        if (!shouldRunThisTick()) return
        refreshWorldMap(pendingAffected, includeAllClaims)
        refreshMinimap()
    }

    /**
     * With no level loaded this returns true, and refreshWorldMap then exits at its own level
     * check.
     */
    private fun shouldRunThisTick(): Boolean {
        val level = Minecraft.getInstance().level
        if (level != null) {
            val gameTick = level.gameTime
            if (gameTick == lastRefreshGameTick) return false
            lastRefreshGameTick = gameTick
        }
        return true
    }

    /**
     * A null anywhere from the session to the preparer ends the run quietly, and a later retry in
     * the window tries again.
     */
    private fun refreshWorldMap(affected: Collection<ClaimChunk>, allClaims: Boolean) {
        val level = Minecraft.getInstance().level ?: return
        val session = WorldMapSession.getCurrentSession() ?: return
        val processor: MapProcessor = session.mapProcessor ?: return
        val mapWorld = processor.mapWorld ?: return
        val dimension = mapWorld.currentDimension ?: return
        val highlightHandler = dimension.highlightHandler ?: return
        val preparer = processor.mapRegionHighlightsPreparer ?: return

        // A full-claims request takes precedence over the affected list, and affected chunks from
        // other worlds are filtered out.
        val claimsInDimension = when {
            allClaims -> DorraVoClientMod.claimStore
                .forCanonicalWorld(ClaimWorldKeys.canonicalDimension(level.dimension()))
            affected.isNotEmpty() -> affected.filter { ClaimWorldKeys.matches(it.world, level) }
            else -> emptyList()
        }

        val borderChunks = when {
            refreshBorders || allClaims -> HfMapBorderSupport.perimeterChunksForRefresh()
            else -> emptyList()
        }

        if (claimsInDimension.isEmpty() && borderChunks.isEmpty()) return

        // Cached hashes are cleared before the leaf regions below are prepared.
        if (claimsInDimension.isNotEmpty()) {
            invalidateHighlightHashes(highlightHandler, claimsInDimension)
        }
        if (borderChunks.isNotEmpty()) {
            invalidateChunkHashes(highlightHandler, borderChunks)
        }

        // One leaf may be queued by both the claim pass and the border pass. Collecting the leaves
        // in this set means each one is uploaded once.
        val refreshedLeaves = mutableSetOf<MapRegion>()

        if (claimsInDimension.isNotEmpty()) {
            refreshedLeaves += queueClaimLeafRegions(processor, preparer, claimsInDimension)
        }
        if (borderChunks.isNotEmpty()) {
            refreshedLeaves += queueChunkLeafRegions(processor, preparer, borderChunks)
        }

        requestHighlightUploads(refreshedLeaves)
        log.debug(
            "Claim map refresh: {} leaf regions, {} claim chunk(s), {} border chunk(s)",
            refreshedLeaves.size,
            claimsInDimension.size,
            borderChunks.size,
        )
    }

    private fun invalidateHighlightHashes(
        highlightHandler: DimensionHighlighterHandler,
        claims: Collection<ClaimChunk>,
    ) {
        invalidateChunkHashes(
            highlightHandler,
            claims.map { it.chunkX to it.chunkZ },
        )
    }

    /** Highlight/border cells live in 32×32 chunk regions; clear once per affected region. */
    private fun invalidateChunkHashes(
        highlightHandler: DimensionHighlighterHandler,
        chunks: Collection<Pair<Int, Int>>,
    ) {
        // Chunk (31, 0) with radius 1 covers chunks 30..32 by -1..1, which gives region x 0 and 1
        // and region z -1 and 0. That is four regions. seenKeys stops any region from being
        // cleared twice across all input chunks.
        val seenKeys = HashSet<Long>()
        for ((chunkX, chunkZ) in chunks) {
            for (dx in -HIGHLIGHT_NEIGHBOR_RADIUS..HIGHLIGHT_NEIGHBOR_RADIUS) {
                for (dz in -HIGHLIGHT_NEIGHBOR_RADIUS..HIGHLIGHT_NEIGHBOR_RADIUS) {
                    val rx = HfClaimHighlightSupport.regionX(chunkX + dx)
                    val rz = HfClaimHighlightSupport.regionZ(chunkZ + dz)
                    val key = DimensionHighlighterHandler.getKey(rx, rz)
                    if (seenKeys.add(key)) {
                        highlightHandler.clearCachedHash(rx, rz)
                    }
                }
            }
        }
    }

    private fun queueClaimLeafRegions(
        processor: MapProcessor,
        preparer: MapRegionHighlightsPreparer,
        claims: Collection<ClaimChunk>,
    ): Set<MapRegion> = queueChunkLeafRegions(
        processor,
        preparer,
        claims.map { it.chunkX to it.chunkZ },
    )

    private fun queueChunkLeafRegions(
        processor: MapProcessor,
        preparer: MapRegionHighlightsPreparer,
        chunks: Collection<Pair<Int, Int>>,
    ): Set<MapRegion> {
        val refreshedLeaves = linkedSetOf<MapRegion>()
        for ((chunkX, chunkZ) in chunks) {
            // shr 3 floors toward negative infinity, so each leaf spans 8 chunks: chunk 17 maps to
            // leaf 2 and chunk -1 maps to leaf -1.
            val centerLeafX = chunkX shr 3
            val centerLeafZ = chunkZ shr 3
            for (dx in -LEAF_NEIGHBOR_RADIUS..LEAF_NEIGHBOR_RADIUS) {
                for (dz in -LEAF_NEIGHBOR_RADIUS..LEAF_NEIGHBOR_RADIUS) {
                    // Leaves not returned are skipped.
                    val leaf = processor.getLeafMapRegion(0, centerLeafX + dx, centerLeafZ + dz, false)
                        ?: continue
                    // Within one call, each leaf is prepared and queued for refresh only once.
                    if (refreshedLeaves.add(leaf)) {
                        preparer.prepare(leaf, true)
                        processor.addToRefresh(leaf, true)
                    }
                }
            }
        }
        return refreshedLeaves
    }

    private fun requestHighlightUploads(regions: Collection<MapRegion>) {
        for (leaf in regions) {
            for (texX in 0 until LEAF_TEXTURE_TILES) {
                for (texZ in 0 until LEAF_TEXTURE_TILES) {
                    // Tiles that are missing are skipped. A failed upload request is swallowed, so
                    // the remaining tiles still get their request.
                    leaf.getTexture(texX, texZ)?.let { texture ->
                        runCatching { texture.requestHighlightOnlyUpload() }
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the minimap processor cannot be resolved.
     */
    private fun refreshMinimap() {
        val processor = resolveMinimapProcessor() ?: return
        processor.setToResetImage(true)
    }

    /**
     * Goes from the player to the session and then to the processor through reflection. Methods
     * are reused from the cache once found, and any null or reflection failure yields null.
     */
    private fun resolveMinimapProcessor(): MinimapProcessor? {
        val player = Minecraft.getInstance().player ?: return null
        val sessionMethod = minimapSessionMethod ?: resolveMinimapSessionMethod(player.javaClass) ?: return null
        val session = runCatching { sessionMethod.invoke(player) }.getOrNull() ?: return null
        val processorMethod = minimapProcessorMethod ?: resolveMinimapProcessorMethod(session.javaClass) ?: return null
        return runCatching { processorMethod.invoke(session) as? MinimapProcessor }.getOrNull()
    }

    /**
     * Accepts either of two public zero-argument method names. The result is stored even when it
     * is null.
     */
    private fun resolveMinimapSessionMethod(playerClass: Class<*>): Method? {
        if (minimapSessionResolved && minimapSessionMethod == null) return null
        val method = playerClass.methods.firstOrNull { method ->
            (method.name == "getXaero_minimapSession" || method.name == "xaero_hud_getMinimapSession") &&
                method.parameterCount == 0
        }
        minimapSessionMethod = method
        minimapSessionResolved = true
        method?.isAccessible = true
        return method
    }

    /**
     * Unlike the session lookup, a failed lookup here is not remembered, so it is retried on every
     * call.
     */
    private fun resolveMinimapProcessorMethod(sessionClass: Class<*>): Method? {
        minimapProcessorMethod?.let { return it }
        val method = sessionClass.methods.firstOrNull { method ->
            method.name == "getProcessor" && method.parameterCount == 0
        } ?: return null
        method.isAccessible = true
        minimapProcessorMethod = method
        return method
    }
}
