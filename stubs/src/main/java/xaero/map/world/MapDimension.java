// Stand-in for Xaero's MapDimension (not served by any registry here): one dimension of the map world and its highlighter handler.
package xaero.map.world;

import xaero.map.highlight.DimensionHighlighterHandler;

public class MapDimension {
    private final DimensionHighlighterHandler highlightHandler = new DimensionHighlighterHandler();

    public DimensionHighlighterHandler getHighlightHandler() { return highlightHandler; }
}
