// Stand-in for Minecraft's RenderSetup (no registry serves Minecraft): the pipeline and upload settings of a render type, only the members this program calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderSetup {
    public final RenderPipeline pipeline;
    public final boolean sortOnUpload;

    private RenderSetup(RenderPipeline pipeline, boolean sortOnUpload) {
        this.pipeline = pipeline;
        this.sortOnUpload = sortOnUpload;
    }

    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private boolean sortOnUpload;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder sortOnUpload() {
            this.sortOnUpload = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, sortOnUpload);
        }
    }
}
