package dev.dorravo.visual

import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.renderpearl.api.pipeline.BlendFunction
import com.mojang.renderpearl.api.pipeline.ColorTargetState
import com.mojang.renderpearl.api.pipeline.CompareOp
import com.mojang.renderpearl.api.pipeline.DepthStencilState
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.rendertype.RenderSetup
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.resources.Identifier

/**
 * Render pipeline and render type for the explosion impostor quads, using the
 * `dorravo-visual:core/explosion` shader with translucent blending,
 * no culling and a biased depth test.
 */
object ExplosionPipeline {
    private val shader: Identifier = Identifier.fromNamespaceAndPath("dorravo-visual", "core/explosion")

    private val pipeline: RenderPipeline = RenderPipelines.register(
        RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("dorravo-visual", "pipeline/explosion"))
            .withVertexShader(shader).withFragmentShader(shader)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
            .withCull(false)
            .withColorTargetState(ColorTargetState(BlendFunction.TRANSLUCENT))
            // Depth-tested and depth-writing, with a depth bias.
            .withDepthStencilState(DepthStencilState(CompareOp.GREATER_THAN, true, -1.8f, -0.004f))
            .build(),
    )

    /**
     * Callers draw the impostor quads through this type. It is created once, together with the
     * pipeline it wraps.
     */
    val type: RenderType = RenderType.create(
        "dorravo_explosion",
        // The translucent quads overlap, so they are sorted on upload.
        RenderSetup.builder(pipeline).sortOnUpload().createRenderSetup(),
    )
}
