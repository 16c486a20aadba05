// Stand-in for Minecraft's BlockEntityRenderDispatcher (no registry serves Minecraft): extracts block-entity render states and records what is submitted; nothing is drawn. Only the members this program calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

public class BlockEntityRenderDispatcher {
    /** One recorded block-entity submit: the state, a copy of the pose matrix, the collector and camera. */
    public record Submitted(BlockEntityRenderState state, Matrix4f pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    public final List<Submitted> submitted = new ArrayList<>();

    public @Nullable BlockEntityRenderState tryExtractRenderState(BlockEntity blockEntity, float partialTick,
                                                                 @Nullable Object breakProgress, boolean force) {
        if (blockEntity == null) return null;
        BlockEntityRenderState state = new BlockEntityRenderState();
        state.blockEntity = blockEntity;
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = blockEntity.getBlockState();
        state.partialTick = partialTick;
        return state;
    }

    public void submit(BlockEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        submitted.add(new Submitted(state, new Matrix4f(pose.last().pose()), collector, camera));
    }
}
