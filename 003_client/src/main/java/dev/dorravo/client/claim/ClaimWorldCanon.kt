package dev.dorravo.client.claim

/**
 * Canonical dimension key + packed chunk key.
 *
 * World ids arrive in several shapes ("overworld", "world", "minecraft:the_nether", "end").
 * Canonicalizing them means Overworld/Nether/End never collide and every source renders the
 * same dimension.
 */
object ClaimWorldCanon {
    /** Lowercased tail after the last '/' and the last ':'. */
    fun normalize(key: String): String = key.substringAfterLast('/').substringAfterLast(':').lowercase()

    /**
     * Canonical world id: "overworld" | "the_nether" | "the_end", or the normalized
     * world otherwise (so unrecognized/modded dims still self-isolate without colliding).
     */
    fun canonical(world: String): String =
        when (val n = normalize(world)) {
            "the_end", "end" -> "the_end"
            "the_nether", "nether" -> "the_nether"
            "overworld", "world" -> "overworld"
            else -> n
        }

    /** Packs (chunkX, chunkZ) into one stable long key. */
    fun packChunk(chunkX: Int, chunkZ: Int): Long = (chunkX.toLong() shl 32) xor (chunkZ.toLong() and 0xFFFFFFFFL)
}
