/*
 * Registers, once on first access to the object, the render pipeline and render type that FireDraw
 * uses for flame pieces. Properties initialize top to bottom, so the shader identifier feeds the
 * pipeline and the pipeline feeds the type.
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
 * Render type de las llamas: mezcla LIGHTNING, sin culling y con desplazamiento de
 * profundidad (−1.8, −0.004).
 */
object FirePipeline {
    private val SHADER = Identifier.fromNamespaceAndPath("dorravo-visual", "core/fire")

    /**
     * The POSITION_TEX_COLOR_NORMAL binding matches FireDraw.emitVert, which puts the packed fire
     * attributes in color, the piece's semi-axes in uv and the local [-1,1]³ corner in normal.
     */
    private val pipeline: RenderPipeline = RenderPipelines.register(
        RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("dorravo-visual", "pipeline/fire"))
            .withVertexShader(SHADER)
            .withFragmentShader(SHADER)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
            .withCull(false) // cartas de dos caras
            .withColorTargetState(ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(DepthStencilState(CompareOp.GREATER_THAN, false, -1.8f, -0.004f))
            .build(),
    )

    /**
     * FireDraw.emitFlame submits each flame piece under this type.
     */
    val type: RenderType = RenderType.create("dorravo_fire", RenderSetup.builder(pipeline).createRenderSetup())
}
