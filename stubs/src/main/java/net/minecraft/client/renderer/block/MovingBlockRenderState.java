// Stand-in for Minecraft's MovingBlockRenderState (no registry serves Minecraft): the block, positions, biome and lighting of one block drawn away from its grid cell; it is also the level view the block is tesselated against.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class MovingBlockRenderState implements BlockAndTintGetter {
    /** Where the block is drawn. */
    public BlockPos blockPos;
    /** The position its model's random seed is taken from. */
    public BlockPos randomSeedPos;
    public BlockState blockState;
    public Holder<Biome> biome;
    public CardinalLighting cardinalLighting;
    public LevelLightEngine lightEngine;

    /** Light from the light engine; 0 while none is set. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return lightEngine == null ? 0 : lightEngine.getBrightness(layer, pos);
    }
}
