/*
 * Supplies clan-claimed chunks to the Xaero World Map highlighter: it answers per-region checks, a
 * region hash, per-chunk colors and tooltips. Every per-chunk answer goes through visibleClaim,
 * which returns nothing unless the world-map toggle is on, a claim exists at that chunk and the
 * claim passes HfClaimFilter. getColors checks the four neighbouring chunks through the same gate,
 * so borders appear wherever a chunk's clan area ends as currently shown. calculateRegionHash
 * mixes in every config value and clan relation that these answers read.
 */
package dev.dorravo.client.xaero

import dev.dorravo.client.claim.ClaimChunk
import dev.dorravo.client.config.HfClientConfig
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level
import xaero.map.highlight.ChunkHighlighter

/**
 * Обводка границ и заливка чанков по клану в Xaero World Map.
 */
class HfWorldMapClaimHighlighter : ChunkHighlighter(true) {

    /**
     * A region counts only when the toggle is on and at least one of its claims passes the filter,
     * so a region with no claims or only filtered-out claims reports false.
     */
    override fun regionHasHighlights(dimension: ResourceKey<Level>, regionX: Int, regionZ: Int): Boolean {
        if (!HfClientConfig.xaeroWorldMapHighlights()) return false
        return HfClaimHighlightSupport.claimsInRegion(dimension, regionX, regionZ)
            .any(HfClaimFilter::passes)
    }

    /**
     * Each input is folded in as hash * 31 + value, so the order of the steps matters. Turning off
     * highlights, changing an opacity, the search text, a show flag or the ally, enemy or own clan
     * ids all feed a different value into the result.
     */
    override fun calculateRegionHash(dimension: ResourceKey<Level>, regionX: Int, regionZ: Int): Int {
        var hash = HfClaimHighlightSupport.regionHash(dimension, regionX, regionZ)
        hash = hash * 31 + if (HfClientConfig.xaeroWorldMapHighlights()) 1 else 0
        hash = hash * 31 + HfClientConfig.claimFillOpacity()
        hash = hash * 31 + HfClientConfig.claimBorderOpacity()
        hash = hash * 31 + HfClientConfig.claimSearchQuery().hashCode()
        // The four show toggles are packed into one small number, so switching any single one
        // changes this input.
        hash = hash * 31 + filterFlagsHash()
        hash = hash * 31 + HfClanRelationStore.current().allyClanIds.hashCode()
        hash = hash * 31 + HfClanRelationStore.current().enemyClanIds.hashCode()
        hash = hash * 31 + (HfClanRelationStore.current().myClanId?.hashCode() ?: 0)
        return hash
    }

    override fun chunkIsHighlit(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): Boolean {
        return visibleClaim(dimension, chunkX, chunkZ) != null
    }

    /**
     * The four flags are, in order, north (z - 1), east (x + 1), south (z + 1) and west (x - 1); a
     * flag is true when that neighbour is not a visible chunk of the same clan. For example, a
     * chunk whose west neighbour is unclaimed has only its last flag set.
     */
    override fun getColors(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): IntArray? {
        val chunk = visibleClaim(dimension, chunkX, chunkZ) ?: return null
        return ClaimColor.chunkHighlightColors(
            chunk.color,
            !sameVisibleClan(dimension, chunkX, chunkZ - 1, chunk.clanId),
            !sameVisibleClan(dimension, chunkX + 1, chunkZ, chunk.clanId),
            !sameVisibleClan(dimension, chunkX, chunkZ + 1, chunk.clanId),
            !sameVisibleClan(dimension, chunkX - 1, chunkZ, chunk.clanId),
        )
    }

    private fun visibleClaim(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): ClaimChunk? {
        if (!HfClientConfig.xaeroWorldMapHighlights()) return null
        val chunk = HfClaimHighlightSupport.findClaim(dimension, chunkX, chunkZ) ?: return null
        return if (HfClaimFilter.passes(chunk)) chunk else null
    }

    /**
     * A neighbour that is unclaimed, hidden by the filter, or shown while the toggle is off all
     * count as a different clan. Borders are therefore drawn along the edge of the filtered area,
     * not just between clans.
     */
    private fun sameVisibleClan(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int, clanId: Long): Boolean {
        val neighbor = visibleClaim(dimension, chunkX, chunkZ)
        return neighbor != null && neighbor.clanId == clanId
    }

    /**
     * Builds "[tag] name · relation", adding the online count only when a clan brief is cached.
     * Unclaimed or hidden chunks get an empty component.
     */
    override fun getChunkHighlightBluntTooltip(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): Component {
        val chunk = visibleClaim(dimension, chunkX, chunkZ) ?: return Component.empty()
        val rel = HfClaimFilter.relationLabel(chunk.clanId)
        val brief = HfClanRelationStore.brief(chunk.clanId)
        val online = brief?.let { " · онлайн ${it.onlineCount}" } ?: ""
        return Component.literal("[${chunk.clanTag}] ${chunk.clanName} · $rel$online")
    }

    /**
     * A war against the chunk's clan replaces the generic hint with both tags and the current
     * score.
     */
    override fun getChunkHighlightSubtleTooltip(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): Component {
        val chunk = visibleClaim(dimension, chunkX, chunkZ) ?: return Component.empty()
        val war = HfClanRelationStore.warVersus(chunk.clanId)
        if (war != null) {
            return Component.literal(
                "Война ${war.attackerTag} ${war.attackerScore}:${war.defenderScore} ${war.defenderTag} · ПКМ → карточка",
            )
        }
        return Component.literal("ПКМ по карте → карточка клана")
    }

    override fun addMinimapBlockHighlightTooltips(
        list: MutableList<Component>,
        dimension: ResourceKey<Level>,
        blockX: Int,
        blockZ: Int,
        width: Int,
    ) {
        // floorDiv keeps negative coordinates in the right chunk: block -1 gives chunk -1, where
        // plain division would give 0.
        val chunkX = Math.floorDiv(blockX, 16)
        val chunkZ = Math.floorDiv(blockZ, 16)
        val blunt = getChunkHighlightBluntTooltip(dimension, chunkX, chunkZ)
        // Empty components are skipped, so blocks outside visible claims add no tooltip lines.
        if (!blunt.string.isNullOrEmpty()) list.add(blunt)
        val subtle = getChunkHighlightSubtleTooltip(dimension, chunkX, chunkZ)
        if (!subtle.string.isNullOrEmpty()) list.add(subtle)
    }

    /**
     * Mine, ally, enemy and neutral take bits 1, 2, 4 and 8, so the result is 0 to 15; showing
     * only mine and enemy gives 5.
     */
    private fun filterFlagsHash(): Int {
        var h = 0
        if (HfClientConfig.showClaimMine()) h = h or 1
        if (HfClientConfig.showClaimAlly()) h = h or 2
        if (HfClientConfig.showClaimEnemy()) h = h or 4
        if (HfClientConfig.showClaimNeutral()) h = h or 8
        return h
    }
}
