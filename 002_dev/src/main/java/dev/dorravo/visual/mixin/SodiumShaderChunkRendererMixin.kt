package dev.dorravo.visual.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation
import com.mojang.blaze3d.pipeline.RenderPipeline

import net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer
import net.minecraft.resources.Identifier

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At

/**
 * Swaps the vertex shader the chunk-opaque pipeline compiles for our program carrying the
 * wind sway. Other shader ids pass through unchanged.
 */
@Mixin(value = ShaderChunkRenderer::class, remap = false)
abstract class SodiumShaderChunkRendererMixin {
    /**
     * Wraps only the withVertexShader call inside createShader; every other builder call is left
     * alone.
     */
    @WrapOperation(
        method = ["createShader"],
        at = [At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/pipeline/RenderPipeline\$Builder;withVertexShader(Lnet/minecraft/resources/Identifier;)Lcom/mojang/blaze3d/pipeline/RenderPipeline\$Builder;",
            remap = false
        )],
        remap = false
    )
    private fun grassWindShader(
        builder: RenderPipeline.Builder,
        id: Identifier,
        original: Operation<RenderPipeline.Builder>
    ): RenderPipeline.Builder {
        // Only the opaque block layer is redirected into our namespace, keeping its path.
        val remapped = if (id.path == "blocks/block_layer_opaque")
            // Exact path match; the shader is then loaded from
            // dorravo-visual:blocks/block_layer_opaque.
            Identifier.fromNamespaceAndPath("dorravo-visual", id.path) else id
        // Calling the original operation keeps the chain intact, so other wrappers of this call
        // still run.
        return original.call(builder, remapped)
    }
}
