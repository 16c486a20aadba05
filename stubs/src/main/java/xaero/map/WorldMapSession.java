// Stand-in for Xaero's WorldMapSession (not served by any registry here): the current session and its map processor, set by the host.
package xaero.map;

public class WorldMapSession {
    private static WorldMapSession current;
    private final MapProcessor mapProcessor = new MapProcessor();

    public static WorldMapSession getCurrentSession() { return current; }

    /** Host side: the session of the world now joined, or null. */
    public static void setCurrentSession(WorldMapSession session) { current = session; }

    public MapProcessor getMapProcessor() { return mapProcessor; }
}
