package dev.dorravo.client.claim

/**
 * One claimed chunk with its clan metadata.
 */
data class ClaimChunk(
    val world: String,
    val chunkX: Int,
    val chunkZ: Int,
    val clanId: Long,
    val clanTag: String,
    val clanName: String,
    val color: String,
)
