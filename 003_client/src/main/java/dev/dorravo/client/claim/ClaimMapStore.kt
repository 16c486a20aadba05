package dev.dorravo.client.claim

import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe in-memory claim index with O(1) chunk lookup and region queries.
 *
 * Primary index: [world:chunkX:chunkZ] string key.
 * Secondary index: canonical dimension -> packed chunk key -> claim.
 * All writes (snapshot / delta) go through ConcurrentHashMap.
 */
class ClaimMapStore {
    private val chunks = ConcurrentHashMap<String, ClaimChunk>()

    /** canonical world -> (packed(chunkX,chunkZ) -> claim) for fast chunk + region lookups. */
    private val byWorld = ConcurrentHashMap<String, ConcurrentHashMap<Long, ClaimChunk>>()

    /**
     * Clearing and then refilling is not atomic, so concurrent readers can see an empty or partial
     * store in between.
     */
    fun replaceAll(entries: Collection<ClaimChunk>) {
        chunks.clear()
        byWorld.clear()
        entries.forEach(::put)
    }

    fun applyDelta(
        add: Collection<ClaimChunk>,
        remove: Collection<ClaimChunk>,
    ) {
        // Removals run first, so a chunk listed in both add and remove ends up present.
        remove.forEach(::removeEntry)
        add.forEach(::put)
    }

    /**
     * Recolor every stored claim owned by [clanId] to [color]. Returns the updated claims.
     */
    fun updateClanColor(
        clanId: Long,
        color: String,
    ): List<ClaimChunk> {
        val updated = mutableListOf<ClaimChunk>()
        // Writing existing keys while iterating a ConcurrentHashMap is allowed and never throws
        // ConcurrentModificationException.
        chunks.forEach { (key, claim) ->
            if (claim.clanId == clanId) {
                val next = claim.copy(color = color)
                chunks[key] = next
                worldIndex(claim.world)[ClaimWorldCanon.packChunk(claim.chunkX, claim.chunkZ)] = next
                updated += next
            }
        }
        return updated
    }

    /**
     * The packed key holds chunkX in the high 32 bits and chunkZ in the low 32, so (1, -1) packs
     * to 0x00000001FFFFFFFF.
     */
    fun get(
        canonicalWorld: String,
        chunkX: Int,
        chunkZ: Int,
    ): ClaimChunk? = byWorld[canonicalWorld]?.get(ClaimWorldCanon.packChunk(chunkX, chunkZ))

    /**
     * All claims in the inclusive region [minChunkX..maxChunkX] x [minChunkZ..maxChunkZ] for a
     * canonical world. Iterates the region (not all claims) with O(1) lookups.
     */
    fun claimsInRegion(
        canonicalWorld: String,
        minChunkX: Int,
        maxChunkX: Int,
        minChunkZ: Int,
        maxChunkZ: Int,
    ): List<ClaimChunk> {
        val index = byWorld[canonicalWorld] ?: return emptyList()
        val result = ArrayList<ClaimChunk>()
        var cz = minChunkZ
        // Cost grows with region area, not claim count: a 10x10 region takes 100 lookups even if
        // it is empty.
        while (cz <= maxChunkZ) {
            var cx = minChunkX
            while (cx <= maxChunkX) {
                index[ClaimWorldCanon.packChunk(cx, cz)]?.let(result::add)
                cx++
            }
            cz++
        }
        return result
    }

    /** Claims whose canonical world matches [canonicalWorld]. */
    fun forCanonicalWorld(canonicalWorld: String): Collection<ClaimChunk> = byWorld[canonicalWorld]?.values ?: emptyList()

    /**
     * Live view of the primary map, keyed by raw world, not a snapshot.
     */
    fun all(): Collection<ClaimChunk> = chunks.values

    fun labels(): List<ClaimClusterLabel> = ClaimClusterLabeler.computeLabels(all())

    private fun put(entry: ClaimChunk) {
        // The primary key uses the raw world and the secondary index uses the canonical one. So
        // "world" and "overworld" at the same chunk make two primary entries but share one indexed
        // slot.
        chunks[key(entry.world, entry.chunkX, entry.chunkZ)] = entry
        worldIndex(entry.world)[ClaimWorldCanon.packChunk(entry.chunkX, entry.chunkZ)] = entry
    }

    private fun removeEntry(entry: ClaimChunk) {
        chunks.remove(key(entry.world, entry.chunkX, entry.chunkZ))
        val packed = ClaimWorldCanon.packChunk(entry.chunkX, entry.chunkZ)
        val index = byWorld[ClaimWorldCanon.canonical(entry.world)] ?: return
        val existing = index[packed]
        if (existing != null &&
            existing.chunkX == entry.chunkX && existing.chunkZ == entry.chunkZ &&
            ClaimWorldCanon.canonical(existing.world) == ClaimWorldCanon.canonical(entry.world)
        ) {
            index.remove(packed)
            // The two-argument remove drops the map only if it is still this same instance.
            if (index.isEmpty()) byWorld.remove(ClaimWorldCanon.canonical(entry.world), index)
        }
    }

    private fun worldIndex(world: String): ConcurrentHashMap<Long, ClaimChunk> =
        byWorld.computeIfAbsent(ClaimWorldCanon.canonical(world)) { ConcurrentHashMap() }

    private fun key(world: String, chunkX: Int, chunkZ: Int): String = "$world:$chunkX:$chunkZ"
}
