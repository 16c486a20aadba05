// Stand-in for Minecraft's BlockEntityRenderState (no registry serves Minecraft): what is extracted from a block entity for one frame.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityRenderState {
    public BlockEntity blockEntity;
    public BlockPos blockPos;
    public BlockState blockState;
    public float partialTick;
}
