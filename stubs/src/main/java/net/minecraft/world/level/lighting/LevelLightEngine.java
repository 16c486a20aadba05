// Stand-in for Minecraft's LevelLightEngine (no registry serves Minecraft): the level's block and sky light layers; positions asked to be re-checked are recorded (no light propagation). Only the members this program calls.
package net.minecraft.world.level.lighting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    private final LightEngine blockLight;
    private final LightEngine skyLight;
    /** Every position passed to checkBlock, in order. */
    public final List<BlockPos> checked = new CopyOnWriteArrayList<>();

    public LevelLightEngine(LightEngine blockLight, LightEngine skyLight) {
        this.blockLight = blockLight;
        this.skyLight = skyLight;
    }

    public void checkBlock(BlockPos pos) {
        checked.add(pos.immutable());
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return (layer == LightLayer.SKY ? skyLight : blockLight).getLightValue(pos);
    }
}
