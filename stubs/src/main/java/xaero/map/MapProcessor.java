// Stand-in for Xaero's MapProcessor (not served by any registry here): the loaded leaf regions, the highlights preparer, and the regions queued for refresh.
package xaero.map;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import xaero.map.highlight.MapRegionHighlightsPreparer;
import xaero.map.region.MapRegion;
import xaero.map.world.MapWorld;

public class MapProcessor {
    private MapWorld mapWorld;
    private final MapRegionHighlightsPreparer mapRegionHighlightsPreparer = new MapRegionHighlightsPreparer();
    /** Loaded leaf regions by "caveLayer:x:z". */
    public final Map<String, MapRegion> leafRegions = new ConcurrentHashMap<>();
    public final List<MapRegion> refreshQueue = new CopyOnWriteArrayList<>();

    public MapWorld getMapWorld() { return mapWorld; }

    public void setMapWorld(MapWorld world) { mapWorld = world; }

    public MapRegionHighlightsPreparer getMapRegionHighlightsPreparer() { return mapRegionHighlightsPreparer; }

    /** The loaded leaf region, or null; when create is true a missing one is made. */
    public MapRegion getLeafMapRegion(int caveLayer, int regionX, int regionZ, boolean create) {
        String key = caveLayer + ":" + regionX + ":" + regionZ;
        return create ? leafRegions.computeIfAbsent(key, k -> new MapRegion(regionX, regionZ)) : leafRegions.get(key);
    }

    public void addToRefresh(MapRegion region, boolean prepareHighlights) {
        refreshQueue.add(region);
    }
}
