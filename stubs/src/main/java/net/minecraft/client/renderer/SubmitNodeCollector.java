// Stand-in for Minecraft's SubmitNodeCollector (no registry serves Minecraft): what a frame's draws are submitted to, only the members this program calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface SubmitNodeCollector {
    /** A block drawn at the pose, away from its grid position. */
    void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int order);

    /** Geometry written by [renderer] into a buffer of the render type, under the pose. */
    void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer);

    void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType renderType, int color, float lineWidth, boolean flag);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }
}
