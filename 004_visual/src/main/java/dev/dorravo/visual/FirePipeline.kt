/*
 * Registers the render pipeline and render type FireDraw uses for flame cards. The core/fire
 * shader serves both stages, vertices carry position, UV, colour and normal as emitVert writes
 * them, and culling is off.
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

internal object FirePipeline {
    private val shader = Identifier.fromNamespaceAndPath("dorravo-visual", "core/fire")
    /**
     * Depth settings match ExplosionSmokePipeline except the second DepthStencilState argument,
     * which is false here.
     */
    private val pipeline = RenderPipelines.register(
        RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("dorravo-visual", "pipeline/fire"))
            .withVertexShader(shader)
            .withFragmentShader(shader)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
            .withCull(false)
            // Additive blend: overlapping flame cards brighten each other.
            .withColorTargetState(ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(DepthStencilState(CompareOp.GREATER_THAN, false, -1.8f, -0.004f))
            .build()
    )

    /**
     * No sortOnUpload is requested, since additive blending gives the same result in any draw
     * order.
     */
    val type: RenderType = RenderType.create("dorravo_fire",
        RenderSetup.builder(pipeline).createRenderSetup())
}
