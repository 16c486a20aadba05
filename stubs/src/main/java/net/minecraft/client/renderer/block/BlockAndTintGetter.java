// Stand-in for Minecraft's BlockAndTintGetter (no registry serves Minecraft): the level view a block is tesselated against, only the members this program calls.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

public interface BlockAndTintGetter {
    int getBrightness(LightLayer layer, BlockPos pos);
}
