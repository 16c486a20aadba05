package dev.dorravo.client.claim

/** Clan label and chunk-space center for a connected claim cluster. */
data class ClaimClusterLabel(
    val world: String,
    val clanId: Long,
    val label: String,
    val centerChunkX: Double,
    val centerChunkZ: Double,
    val chunkCount: Int,
)
