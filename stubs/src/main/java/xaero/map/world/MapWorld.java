// Stand-in for Xaero's MapWorld (not served by any registry here): the map world and its current dimension, set by the host.
package xaero.map.world;

public class MapWorld {
    private MapDimension currentDimension;

    public MapDimension getCurrentDimension() { return currentDimension; }

    public void setCurrentDimension(MapDimension dimension) { currentDimension = dimension; }
}
