package dev.dorravo.visual;

/** Hanging-sign bake marker. */
public interface HangingBakeAccess {
    /**
     * The dorravo$ prefix keeps these names clear of the implementing class's own members.
     */
    boolean dorravo$isHangingBake();
    void dorravo$setHangingBake(boolean v);
}
