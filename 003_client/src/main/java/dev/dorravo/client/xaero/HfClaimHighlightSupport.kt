/*
 * Maps chunk coordinates to 32×32-chunk highlight regions and reads claims from the client claim
 * store by canonical dimension, either for one chunk or for a whole region. regionHash folds a
 * region's claims into a single value.
 */
package dev.dorravo.client.xaero

import dev.dorravo.client.DorraVoClientMod
import dev.dorravo.client.claim.ClaimChunk
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level

internal object HfClaimHighlightSupport {

    internal const val REGION_CHUNKS = 32

    /**
     * floorDiv rounds negative values down: chunk 31 maps to region 0, chunk 32 to region 1, and
     * chunk -1 to region -1.
     */
    fun regionX(chunkX: Int): Int = Math.floorDiv(chunkX, REGION_CHUNKS)
    fun regionZ(chunkZ: Int): Int = Math.floorDiv(chunkZ, REGION_CHUNKS)

    fun findClaim(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): ClaimChunk? =
        DorraVoClientMod.claimStore.get(ClaimWorldKeys.canonicalDimension(dimension), chunkX, chunkZ)

    fun claimsInRegion(dimension: ResourceKey<Level>, regionX: Int, regionZ: Int): List<ClaimChunk> {
        // The bounds are inclusive, so region -1 spans chunks -32..-1.
        val minChunkX = regionX * REGION_CHUNKS
        val maxChunkX = minChunkX + REGION_CHUNKS - 1
        val minChunkZ = regionZ * REGION_CHUNKS
        val maxChunkZ = minChunkZ + REGION_CHUNKS - 1
        return DorraVoClientMod.claimStore.claimsInRegion(
            ClaimWorldKeys.canonicalDimension(dimension),
            minChunkX,
            maxChunkX,
            minChunkZ,
            maxChunkZ
        )
    }

    /**
     * The result depends on the order in which the store returns claims, and Int overflow wraps.
     * Region (1, 2) with no claims hashes to 33.
     */
    fun regionHash(dimension: ResourceKey<Level>, regionX: Int, regionZ: Int): Int {
        var hash = regionX * 31 + regionZ
        for (claim in claimsInRegion(dimension, regionX, regionZ)) {
            hash = hash * 31 + claim.chunkX
            hash = hash * 31 + claim.chunkZ
            hash = hash * 31 + claim.color.hashCode()
        }
        return hash
    }
}
