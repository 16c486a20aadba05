// Stand-in for Minecraft's SubmitNodeStorage (no registry serves Minecraft): a submit collector that records every submit in a public list; custom geometry is run into a vertex recorder. Nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.joml.Matrix4f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    /** Every submit of the frame, in order. */
    public final List<Submit> submits = new ArrayList<>();

    public sealed interface Submit permits MovingBlockSubmit, CustomGeometrySubmit, ShapeOutlineSubmit {
        /** Copy of the pose matrix at submit time. */
        Matrix4f pose();
    }

    /** The state is pooled by callers, so its position and block state are copied at submit time. */
    public record MovingBlockSubmit(Matrix4f pose, BlockPos blockPos, BlockState blockState, int order,
                                    MovingBlockRenderState state) implements Submit {
    }

    public record CustomGeometrySubmit(Matrix4f pose, RenderType renderType, List<Vertex> vertices) implements Submit {
    }

    public record ShapeOutlineSubmit(Matrix4f pose, VoxelShape shape, RenderType renderType, int color, float lineWidth,
                                     boolean flag) implements Submit {
    }

    /** One recorded vertex. */
    public static final class Vertex {
        public float x, y, z;
        public int color = -1;
        public float u, v;
        public int overlay;
        public int light;
        public float nx, ny, nz;
    }

    /** Collects the vertices a custom-geometry renderer writes. */
    public static final class VertexRecorder implements VertexConsumer {
        public final List<Vertex> vertices = new ArrayList<>();

        private Vertex current() {
            if (vertices.isEmpty()) throw new IllegalStateException("No vertex started");
            return vertices.get(vertices.size() - 1);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            Vertex v = new Vertex();
            v.x = x; v.y = y; v.z = z;
            vertices.add(v);
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) { current().color = argb; return this; }

        @Override
        public VertexConsumer setUv(float u, float v) { Vertex c = current(); c.u = u; c.v = v; return this; }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) { Vertex c = current(); c.nx = x; c.ny = y; c.nz = z; return this; }

        @Override
        public void addVertex(float x, float y, float z, int argb, float u, float v, int overlay, int light, float nx, float ny, float nz) {
            addVertex(x, y, z);
            Vertex c = current();
            c.color = argb; c.u = u; c.v = v; c.overlay = overlay; c.light = light; c.nx = nx; c.ny = ny; c.nz = nz;
        }
    }

    @Override
    public void submitMovingBlock(PoseStack pose, MovingBlockRenderState state, int order) {
        BlockPos pos = state.blockPos == null ? null : new BlockPos(state.blockPos.getX(), state.blockPos.getY(), state.blockPos.getZ());
        submits.add(new MovingBlockSubmit(new Matrix4f(pose.last().pose()), pos, state.blockState, order, state));
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer) {
        PoseStack.Pose last = pose.last();
        VertexRecorder recorder = new VertexRecorder();
        renderer.render(last, recorder);
        submits.add(new CustomGeometrySubmit(new Matrix4f(last.pose()), renderType, recorder.vertices));
    }

    @Override
    public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType renderType, int color, float lineWidth, boolean flag) {
        submits.add(new ShapeOutlineSubmit(new Matrix4f(pose.last().pose()), shape, renderType, color, lineWidth, flag));
    }

    /** Host side: drops the recorded submits before the next frame. */
    public void clear() {
        submits.clear();
    }
}
