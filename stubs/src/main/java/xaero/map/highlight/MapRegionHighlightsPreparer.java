// Stand-in for Xaero's MapRegionHighlightsPreparer (not served by any registry here): records the regions it was asked to prepare.
package xaero.map.highlight;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import xaero.map.region.MapRegion;

public class MapRegionHighlightsPreparer {
    public final List<MapRegion> prepared = new CopyOnWriteArrayList<>();

    public void prepare(MapRegion region, boolean force) {
        prepared.add(region);
    }
}
