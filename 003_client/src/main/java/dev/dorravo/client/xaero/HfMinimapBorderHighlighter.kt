/*
 * Plugs the spawn square and world border circle into the Xaero minimap, handing every decision to
 * HfMapBorderSupport. The region check lets Xaero skip whole regions first. Per chunk, spawn
 * colours take precedence over world border colours.
 */
package dev.dorravo.client.xaero

import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level
import xaero.common.minimap.highlight.ChunkHighlighter
import xaero.hud.minimap.info.render.compile.InfoDisplayCompiler

/**
 * Границы спавна / мира на миникарте Xaero.
 */
class HfMinimapBorderHighlighter : ChunkHighlighter(true) {

    override fun regionHasHighlights(dimension: ResourceKey<Level>, regionX: Int, regionZ: Int): Boolean =
        HfMapBorderSupport.regionHasSpawn(dimension, regionX, regionZ) ||
            HfMapBorderSupport.regionHasWorldBorder(dimension, regionX, regionZ)

    /**
     * chunkIsHighlit and getColors both call colorsFor, so a chunk asked about twice has its
     * colours computed twice.
     */
    override fun chunkIsHighlit(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): Boolean =
        colorsFor(dimension, chunkX, chunkZ) != null

    override fun getColors(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): IntArray? =
        colorsFor(dimension, chunkX, chunkZ)

    /**
     * Falls back to the world border only when spawnColors is null, so a chunk touched by both
     * shows the spawn colours.
     */
    private fun colorsFor(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): IntArray? =
        HfMapBorderSupport.spawnColors(dimension, chunkX, chunkZ)
            ?: HfMapBorderSupport.worldBorderColors(dimension, chunkX, chunkZ)

    override fun addChunkHighlightTooltips(
        compiler: InfoDisplayCompiler,
        dimension: ResourceKey<Level>,
        chunkX: Int,
        chunkZ: Int,
        width: Int,
    ) {
        // The tooltip uses the same spawn-first order as colorsFor, so its label matches the
        // colours shown.
        if (HfMapBorderSupport.spawnColors(dimension, chunkX, chunkZ) != null) {
            compiler.addLine(Component.literal("Спавн"))
        } else if (HfMapBorderSupport.worldBorderColors(dimension, chunkX, chunkZ) != null) {
            compiler.addLine(Component.literal("Граница мира"))
        }
    }
}
