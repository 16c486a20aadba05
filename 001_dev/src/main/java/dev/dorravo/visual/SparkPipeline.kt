/*
 * Registers, on first access, the pipeline and render type that FireDraw.emitSpark uses for one
 * billboard per live ember. It reuses FirePipeline's builder chain with its own shader and
 * location, and only this type sorts on upload.
 */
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
 * Render type de las brasas: mismo estado que FirePipeline, pero ordenado al subir.
 */
object SparkPipeline {
    /**
     * Used for both the vertex and fragment stages of the spark pipeline.
     */
    private val SHADER = Identifier.fromNamespaceAndPath("dorravo-visual", "core/spark")

    /**
     * The binding matches FireDraw.emitSparkVert: color holds the packed attribute, and uv and
     * normal both hold the billboard corner in [-1,1].
     */
    private val pipeline: RenderPipeline = RenderPipelines.register(
        RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("dorravo-visual", "pipeline/spark"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
            .withCull(false)
            .withColorTargetState(ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(DepthStencilState(CompareOp.GREATER_THAN, false, -1.8f, -0.004f))
            .build(),
    )

    /**
     * Every ember quad from FireDraw.submitSparks is submitted under this type.
     */
    val type: RenderType = RenderType.create(
        "dorravo_spark",
        // sortOnUpload: los quads se ordenan antes de subirse.
        RenderSetup.builder(pipeline).sortOnUpload().createRenderSetup(),
    )
}
