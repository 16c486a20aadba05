// Stand-in for Iris's WorldRenderingSettings (no registry serves Iris): the pack's block-state id map, or null; only the members this program calls.
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.world.level.block.state.BlockState;

public final class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();

    private Object2IntMap<BlockState> blockStateIds;

    private WorldRenderingSettings() {
    }

    /** Pack material ids by block state, or null without a pack. */
    public Object2IntMap<BlockState> getBlockStateIds() { return blockStateIds; }

    /** Host side. */
    public void setBlockStateIds(Object2IntMap<BlockState> ids) { this.blockStateIds = ids; }
}
