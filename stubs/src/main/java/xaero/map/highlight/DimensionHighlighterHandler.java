// Stand-in for Xaero's DimensionHighlighterHandler (not served by any registry here): cached region hashes of one dimension; records which were cleared.
package xaero.map.highlight;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DimensionHighlighterHandler {
    /** Cached hashes by region key; the host fills it. */
    public final Map<Long, Integer> cachedHashes = new ConcurrentHashMap<>();
    /** Region keys cleared, in order. */
    public final List<Long> cleared = new CopyOnWriteArrayList<>();

    /** One long holding both region coordinates. */
    public static long getKey(int regionX, int regionZ) {
        return ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
    }

    public void clearCachedHash(int regionX, int regionZ) {
        long key = getKey(regionX, regionZ);
        cachedHashes.remove(key);
        cleared.add(key);
    }
}
