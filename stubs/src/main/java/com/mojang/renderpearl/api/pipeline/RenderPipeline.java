// Stand-in for Minecraft's RenderPipeline (no registry serves Minecraft): a data holder for a pipeline's settings and the builder that records them; nothing is compiled or drawn.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    public final List<Snippet> snippets;
    public final Identifier location;
    public final Identifier vertexShader;
    public final Identifier fragmentShader;
    public final Map<Integer, VertexFormat> vertexBindings;
    public final boolean cull;
    public final ColorTargetState colorTargetState;
    public final DepthStencilState depthStencilState;

    private RenderPipeline(Builder b) {
        this.snippets = b.snippets;
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.vertexBindings = Map.copyOf(b.vertexBindings);
        this.cull = b.cull;
        this.colorTargetState = b.colorTargetState;
        this.depthStencilState = b.depthStencilState;
    }

    public static Builder builder(Snippet... snippets) {
        return new Builder(List.of(snippets));
    }

    /** A named set of shared pipeline settings that a builder starts from. */
    public record Snippet(String name) {
    }

    public static final class Builder {
        private final List<Snippet> snippets;
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final Map<Integer, VertexFormat> vertexBindings = new LinkedHashMap<>();
        private boolean cull = true;
        private ColorTargetState colorTargetState;
        private DepthStencilState depthStencilState;

        private Builder(List<Snippet> snippets) {
            this.snippets = snippets;
        }

        public Builder withLocation(Identifier location) { this.location = location; return this; }

        public Builder withVertexShader(Identifier shader) { this.vertexShader = shader; return this; }

        public Builder withFragmentShader(Identifier shader) { this.fragmentShader = shader; return this; }

        public Builder withVertexBinding(int slot, VertexFormat format) { vertexBindings.put(slot, format); return this; }

        public Builder withCull(boolean cull) { this.cull = cull; return this; }

        public Builder withColorTargetState(ColorTargetState state) { this.colorTargetState = state; return this; }

        public Builder withDepthStencilState(DepthStencilState state) { this.depthStencilState = state; return this; }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("Pipeline has no location");
            return new RenderPipeline(this);
        }
    }
}
