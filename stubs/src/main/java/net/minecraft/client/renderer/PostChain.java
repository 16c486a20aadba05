// Stand-in for Minecraft's PostChain (no registry serves Minecraft): a list of post passes that adds itself to a frame graph, only the members this program calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class PostChain {
    public static final Identifier MAIN_TARGET_ID = Identifier.fromNamespaceAndPath(Identifier.DEFAULT_NAMESPACE, "main");

    public final Identifier id;
    public final List<PostPass> passes;

    public PostChain(Identifier id, List<PostPass> passes) {
        this.id = id;
        this.passes = new ArrayList<>(passes);
    }

    /** Adds one frame-graph pass per post pass, named chain/pass. */
    public void addToFrame(FrameGraphBuilder frame, int width, int height, TargetBundle targets) {
        if (targets.get(MAIN_TARGET_ID) == null) throw new IllegalArgumentException("No main target");
        for (PostPass pass : passes) {
            frame.addPass(id + "/" + pass.name, () -> pass.runs++);
        }
    }

    public static final class TargetBundle {
        private final Map<Identifier, ResourceHandle<RenderTarget>> targets;

        private TargetBundle(Map<Identifier, ResourceHandle<RenderTarget>> targets) {
            this.targets = targets;
        }

        public static TargetBundle of(Identifier id, ResourceHandle<RenderTarget> handle) {
            return new TargetBundle(Map.of(id, handle));
        }

        public ResourceHandle<RenderTarget> get(Identifier id) { return targets.get(id); }
    }
}
