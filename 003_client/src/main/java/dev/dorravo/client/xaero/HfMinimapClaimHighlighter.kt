/*
 * Draws clan claims on the Xaero minimap and adds hover tooltips for them. Every per-chunk query
 * goes through visibleClaim, which combines the config toggle, the claim lookup in
 * HfClaimHighlightSupport and HfClaimFilter. As a result, highlighting, colours, edges and
 * tooltips all agree on which claims are shown. regionHasHighlights works at region level and lets
 * the minimap skip regions with no passing claim. getColors checks the four neighbouring chunks to
 * decide where claim edges go.
 */
package dev.dorravo.client.xaero

import dev.dorravo.client.claim.ClaimChunk
import dev.dorravo.client.config.HfClientConfig
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level
import xaero.common.minimap.highlight.ChunkHighlighter
import xaero.hud.minimap.info.render.compile.InfoDisplayCompiler

class HfMinimapClaimHighlighter : ChunkHighlighter(true) {
    /**
     * Returns false while the toggle is off, so no claim lookup runs. Otherwise it returns true as
     * soon as one claim in the region passes the filter.
     */
    override fun regionHasHighlights(dimension: ResourceKey<Level>, regionX: Int, regionZ: Int): Boolean {
        if (!HfClientConfig.xaeroMinimapHighlights()) {
            return false
        }
        return HfClaimHighlightSupport.claimsInRegion(dimension, regionX, regionZ).any(HfClaimFilter::passes)
    }

    override fun chunkIsHighlit(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): Boolean =
        visibleClaim(dimension, chunkX, chunkZ) != null

    override fun getColors(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): IntArray? {
        val claim = visibleClaim(dimension, chunkX, chunkZ) ?: return null
        // Edges are drawn where the neighbouring chunk is not a visible claim of the same clan.
        return ClaimColor.chunkHighlightColors(
            claim.color,
            !sameVisibleClan(dimension, chunkX, chunkZ - 1, claim.clanId),
            !sameVisibleClan(dimension, chunkX + 1, chunkZ, claim.clanId),
            !sameVisibleClan(dimension, chunkX, chunkZ + 1, claim.clanId),
            !sameVisibleClan(dimension, chunkX - 1, chunkZ, claim.clanId),
        )
    }

    /**
     * Returns null when highlights are disabled, when no claim exists at the chunk, or when the
     * filter rejects the claim.
     */
    private fun visibleClaim(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): ClaimChunk? {
        if (!HfClientConfig.xaeroMinimapHighlights()) {
            return null
        }
        val claim = HfClaimHighlightSupport.findClaim(dimension, chunkX, chunkZ) ?: return null
        return claim.takeIf(HfClaimFilter::passes)
    }

    /**
     * A neighbour that is unclaimed, filtered out or owned by another clan yields false here,
     * because null?.clanId never equals a Long.
     */
    private fun sameVisibleClan(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int, clanId: Long): Boolean =
        visibleClaim(dimension, chunkX, chunkZ)?.clanId == clanId

    override fun addChunkHighlightTooltips(
        compiler: InfoDisplayCompiler,
        dimension: ResourceKey<Level>,
        chunkX: Int,
        chunkZ: Int,
        width: Int,
    ) {
        // The tooltip uses the same visibility rule as the highlight, so hidden claims show no
        // text.
        val claim = visibleClaim(dimension, chunkX, chunkZ) ?: return
        val relation = HfClaimFilter.relationLabel(claim.clanId)
        compiler.addLine(Component.literal("[${claim.clanTag}] ${claim.clanName} · $relation"))
        // The score line is added only when warVersus returns a war for this clan.
        HfClanRelationStore.warVersus(claim.clanId)?.let { war ->
            compiler.addLine(
                Component.literal(
                    "Война ${war.attackerTag} ${war.attackerScore}:${war.defenderScore} ${war.defenderTag}",
                ),
            )
        }
    }
}
