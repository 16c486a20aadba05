/*
 * Highlights the spawn area and the world border on the Xaero world map. All geometry and colour
 * decisions are delegated to HfMapBorderSupport. Spawn takes precedence over the world border in
 * both colours and tooltips, so a chunk inside both shows as spawn. The region hash mixes both
 * sources, so a change in either one changes the value.
 */
package dev.dorravo.client.xaero

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level
import xaero.map.highlight.ChunkHighlighter

class HfWorldMapBorderHighlighter : ChunkHighlighter(true) {
    override fun regionHasHighlights(dimension: ResourceKey<Level>, regionX: Int, regionZ: Int): Boolean =
        HfMapBorderSupport.regionHasSpawn(dimension, regionX, regionZ) ||
            HfMapBorderSupport.regionHasWorldBorder(dimension, regionX, regionZ)

    /**
     * Computes spawnHash * 31 + borderHash with wrapping Int arithmetic. For example, a spawn hash
     * of 2 and a border hash of 5 give 67.
     */
    override fun calculateRegionHash(dimension: ResourceKey<Level>, regionX: Int, regionZ: Int): Int =
        HfMapBorderSupport.spawnRegionHash(dimension, regionX, regionZ) * 31 +
            HfMapBorderSupport.worldBorderRegionHash(dimension, regionX, regionZ)

    override fun chunkIsHighlit(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): Boolean =
        colorsFor(dimension, chunkX, chunkZ) != null

    override fun getColors(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): IntArray? =
        colorsFor(dimension, chunkX, chunkZ)

    /**
     * The world-border colours are looked up only when the spawn lookup returns null.
     */
    private fun colorsFor(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): IntArray? =
        HfMapBorderSupport.spawnColors(dimension, chunkX, chunkZ)
            ?: HfMapBorderSupport.worldBorderColors(dimension, chunkX, chunkZ)

    /**
     * Uses the same precedence as colorsFor. A chunk with no highlight gets an empty component.
     */
    override fun getChunkHighlightBluntTooltip(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): Component =
        when {
            HfMapBorderSupport.spawnColors(dimension, chunkX, chunkZ) != null -> Component.literal("Спавн")
            HfMapBorderSupport.worldBorderColors(dimension, chunkX, chunkZ) != null -> Component.literal("Граница мира")
            else -> Component.empty()
        }

    override fun getChunkHighlightSubtleTooltip(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): Component =
        getChunkHighlightBluntTooltip(dimension, chunkX, chunkZ)

    override fun addMinimapBlockHighlightTooltips(
        list: MutableList<Component>,
        dimension: ResourceKey<Level>,
        blockX: Int,
        blockZ: Int,
        width: Int,
    ) {
        // floorDiv rounds toward negative infinity, so block -1 maps to chunk -1, whereas -1 / 16
        // would give 0.
        val cx = Math.floorDiv(blockX, 16)
        val cz = Math.floorDiv(blockZ, 16)
        val tip = getChunkHighlightBluntTooltip(dimension, cx, cz)
        // An empty tooltip means the chunk has no highlight, so nothing is added to the list.
        if (tip.string.isNotEmpty()) {
            list.add(tip)
        }
    }
}
