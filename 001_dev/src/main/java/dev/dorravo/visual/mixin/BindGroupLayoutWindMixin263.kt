/*
 * Just before any bind group layout builder builds, adds a u_HfBlock uniform buffer slot when the
 * layout already declares u_Globals and u_BlockTex but not u_HfBlock. Layouts lacking either of
 * the first two are left unchanged.
 */
package dev.dorravo.visual.mixin

import com.mojang.renderpearl.api.pipeline.BindGroupLayout
import com.mojang.renderpearl.api.pipeline.UniformType

import org.spongepowered.asm.mixin.Final
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Shadow
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(targets = ["com.mojang.renderpearl.api.pipeline.BindGroupLayout\$Builder"], remap = false)
abstract class BindGroupLayoutWindMixin263 {

	@Shadow(remap = false)
	@Final
	private lateinit var uniforms: MutableList<BindGroupLayout.UniformDescription>

	@Shadow(remap = false)
	abstract fun withUniform(name: String, type: UniformType): BindGroupLayout.Builder

	@Inject(method = ["build"], at = [At("HEAD")], remap = false)
	private fun dorravoWindBlock(cir: CallbackInfoReturnable<BindGroupLayout>) {
		var globals = false
		var blockTex = false
		var wind = false
		for (uniform in uniforms) {
			when (uniform.name()) {
				"u_Globals" -> globals = true
				"u_BlockTex" -> blockTex = true
				"u_HfBlock" -> wind = true
			}
		}
		// The u_HfBlock check stops the slot from being added twice when a layout already declares
		// it.
		if (globals && blockTex && !wind) {
			withUniform("u_HfBlock", UniformType.UNIFORM_BUFFER)
		}
	}
}
