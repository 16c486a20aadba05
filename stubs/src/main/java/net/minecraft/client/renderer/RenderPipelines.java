// Stand-in for Minecraft's RenderPipelines (no registry serves Minecraft): the pipeline registry as a list, only the snippets and pipelines this program names.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    /** Every registered pipeline, in order. */
    public static final List<RenderPipeline> REGISTERED = new ArrayList<>();

    public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET = new RenderPipeline.Snippet("debug_filled");
    public static final RenderPipeline.Snippet GUI_SNIPPET = new RenderPipeline.Snippet("gui");
    public static final RenderPipeline.Snippet LINES_SNIPPET = new RenderPipeline.Snippet("lines");

    public static final RenderPipeline GUI_TEXTURED = register(RenderPipeline.builder(GUI_SNIPPET)
        .withLocation(Identifier.fromNamespaceAndPath(Identifier.DEFAULT_NAMESPACE, "pipeline/gui_textured"))
        .build());

    public static final RenderPipeline LINES_TRANSLUCENT = register(RenderPipeline.builder(LINES_SNIPPET)
        .withLocation(Identifier.fromNamespaceAndPath(Identifier.DEFAULT_NAMESPACE, "pipeline/lines_translucent"))
        .build());

    private RenderPipelines() {}

    public static RenderPipeline register(RenderPipeline pipeline) {
        REGISTERED.add(pipeline);
        return pipeline;
    }
}
