// Stand-in for Minecraft's LightEngine (no registry serves Minecraft): light levels by position as the host sets them (no light propagation); only the members this program calls.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import net.minecraft.core.BlockPos;

public class LightEngine {
    private final Long2IntOpenHashMap levels = new Long2IntOpenHashMap();

    /** 0..15; 0 where the host set nothing. */
    public synchronized int getLightValue(BlockPos pos) { return levels.get(pos.asLong()); }

    /** Host side. */
    public synchronized void setLightValue(BlockPos pos, int value) { levels.put(pos.asLong(), value); }
}
