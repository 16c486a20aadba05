// Stand-in for Minecraft's ChunkSource (no registry serves Minecraft): the loaded chunks of a level by chunk x and z; only the members this program calls.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;

public class ChunkSource {
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

    private static long key(int x, int z) { return ((long) x & 0xFFFFFFFFL) | (((long) z & 0xFFFFFFFFL) << 32); }

    public synchronized boolean hasChunk(int x, int z) { return chunks.containsKey(key(x, z)); }

    /** The loaded chunk, or null. */
    public synchronized LevelChunk getChunkNow(int x, int z) { return chunks.get(key(x, z)); }

    /** Host side: a chunk arrives. */
    public synchronized void put(LevelChunk chunk) { chunks.put(key(chunk.getPos().x, chunk.getPos().z), chunk); }

    /** Host side: a chunk leaves; returns it, or null. */
    public synchronized LevelChunk remove(int x, int z) { return chunks.remove(key(x, z)); }

    public synchronized List<LevelChunk> loaded() { return new ArrayList<>(chunks.values()); }
}
