// Stand-in for Xaero's World Map HighlighterRegistry (not served by any registry here): the highlighters registered until end() freezes the list.
package xaero.map.highlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HighlighterRegistry {
    private List<ChunkHighlighter> highlighters = new ArrayList<>();

    /** Throws UnsupportedOperationException after end(). */
    public void register(ChunkHighlighter highlighter) {
        highlighters.add(highlighter);
    }

    public void end() {
        highlighters = Collections.unmodifiableList(highlighters);
    }

    public List<ChunkHighlighter> getHighlighters() { return highlighters; }
}
