/*
 * Registers a custom render pipeline for sparks and wraps it in a RenderType, both built once when
 * the object is first used. The pipeline starts from the debug-filled snippet and draws
 * position/texture/colour/normal vertices with culling off. It uses lightning blending and a
 * GREATER_THAN depth comparison.
 */
package dev.dorravo.visual

import com.mojang.blaze3d.pipeline.BlendFunction
import com.mojang.blaze3d.pipeline.ColorTargetState
import com.mojang.blaze3d.pipeline.DepthStencilState
import com.mojang.blaze3d.pipeline.RenderPipeline
import com.mojang.blaze3d.platform.CompareOp
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.rendertype.RenderSetup
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.resources.Identifier

object SparkPipeline {
    /**
     * One identifier names both the vertex and the fragment shader.
     */
    private val id = Identifier.fromNamespaceAndPath("dorravo-visual", "core/spark")
    /**
     * Registration happens during object initialisation, so the pipeline exists before type is
     * first read.
     */
    private val pipeline: RenderPipeline = RenderPipelines.register(
        RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("dorravo-visual", "pipeline/spark"))
            .withVertexShader(id)
            .withFragmentShader(id)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
            .withCull(false)
            .withColorTargetState(ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(DepthStencilState(CompareOp.GREATER_THAN, false, -1.8f, -4.0e-3f))
            .build()
    )
    /**
     * Vertices are sorted on upload, because blended quads depend on draw order.
     */
    val type: RenderType = RenderType.create(
        "dorravo_spark",
        RenderSetup.builder(pipeline).sortOnUpload().createRenderSetup()
    )
}
