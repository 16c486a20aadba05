// Stand-in for Minecraft's BannerBlockEntity (no registry serves Minecraft): a banner's block entity; only the members this program calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    public BannerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
