// Stand-in for Minecraft's DeltaTracker (no registry serves Minecraft): the frame's partial tick, set by the host, only the members this program calls.
package net.minecraft.client;

public class DeltaTracker {
    /** Fraction of the current game tick that has passed, 0..1. */
    public float partialTick;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }

    /** Game ticks passed since the previous frame, set by the host. */
    public float deltaTicks;

    public float getGameTimeDeltaTicks() {
        return deltaTicks;
    }
}
