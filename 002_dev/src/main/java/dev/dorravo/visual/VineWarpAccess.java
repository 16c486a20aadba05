package dev.dorravo.visual;

/**
 * Opaque, type-erased holder for a vine warp value.
 */
public interface VineWarpAccess {
    /**
     * Readers must cast the value back to its stored type; a mismatched cast throws
     * ClassCastException.
     */
    Object dorravo$getVineWarp();
    void dorravo$setVineWarp(Object warp);
}
