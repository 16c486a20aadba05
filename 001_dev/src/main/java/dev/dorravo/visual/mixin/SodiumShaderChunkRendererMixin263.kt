package dev.dorravo.visual.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation
import com.mojang.renderpearl.api.pipeline.RenderPipeline

import net.caffeinemc.mods.sodium.client.render.chunk.ShaderChunkRenderer
import net.minecraft.resources.Identifier

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At

/**
 * Swaps the vertex shader of Sodium's opaque terrain for the mod's wind shader.
 * All other shaders stay Sodium's.
 */
@Mixin(value = [ShaderChunkRenderer::class], remap = false)
abstract class SodiumShaderChunkRendererMixin263 {

	@WrapOperation(
		method = ["createShader"],
		at = [At(
			value = "INVOKE",
			target = "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline\$Builder;withVertexShader(Lnet/minecraft/resources/Identifier;)Lcom/mojang/renderpearl/api/pipeline/RenderPipeline\$Builder;",
			remap = false,
		)],
		remap = false,
	)
	private fun dorravoGrassWindShader(
		builder: RenderPipeline.Builder,
		id: Identifier,
		original: Operation<RenderPipeline.Builder>,
	): RenderPipeline.Builder {
		// Only the opaque block layer is redirected. The path is kept and only the namespace
		// changes, so a shader must exist at dorravo-visual:blocks/block_layer_opaque.
		val next = if (id.path == "blocks/block_layer_opaque") {
			Identifier.fromNamespaceAndPath("dorravo-visual", id.path)
		} else {
			id
		}
		// Calling through original keeps any other wrappers on this call in the chain.
		return original.call(builder, next)
	}
}
