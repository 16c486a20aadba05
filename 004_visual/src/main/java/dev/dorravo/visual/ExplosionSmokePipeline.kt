/*
 * Registers the render pipeline and render type for explosion smoke. One shader serves both
 * stages, and vertices carry position, texture, colour and normal. Back faces are not culled and
 * output blends translucently. Both values are built when the object is first accessed.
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

internal object ExplosionSmokePipeline {
    private val shader = Identifier.fromNamespaceAndPath("dorravo-visual", "core/explosion")
    /**
     * Depth settings match FirePipeline except the second DepthStencilState argument, which is
     * true here and false there.
     */
    private val pipeline = RenderPipelines.register(
        RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("dorravo-visual", "pipeline/explosion_smoke"))
            .withVertexShader(shader)
            .withFragmentShader(shader)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
            .withCull(false)
            .withColorTargetState(ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(DepthStencilState(CompareOp.GREATER_THAN, true, -1.8f, -0.004f))
            .build()
    )

    /**
     * sortOnUpload is requested because translucent blending depends on draw order, unlike the
     * additive fire blend.
     */
    val type: RenderType = RenderType.create("dorravo_explosion_smoke", RenderSetup.builder(pipeline).sortOnUpload().createRenderSetup())
}
