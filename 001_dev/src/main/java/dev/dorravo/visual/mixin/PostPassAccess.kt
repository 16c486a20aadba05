/*
 * Exposes a post pass's custom uniform buffers, keyed by name, as a mutable map; ShockwavePost
 * uses it to replace the ShockwaveConfig buffer in place.
 */
package dev.dorravo.visual.mixin

import com.mojang.renderpearl.api.buffers.GpuBuffer

import net.minecraft.client.renderer.PostPass

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

@Mixin(PostPass::class)
interface PostPassAccess {
	@Accessor("customUniforms")
	fun `dorravo$customUniforms`(): MutableMap<String, GpuBuffer>
}
