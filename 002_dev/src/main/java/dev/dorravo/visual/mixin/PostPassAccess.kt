package dev.dorravo.visual.mixin

import com.mojang.blaze3d.buffers.GpuBuffer

import net.minecraft.client.renderer.PostPass

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

/**
 * Reads the custom-uniform [GpuBuffer]s of a vanilla [PostPass] from its
 * `customUniforms` map.
 */
@Mixin(PostPass::class)
interface PostPassAccess {
    /**
     * The map keys are the names under which the pass stored its custom uniform buffers.
     */
    @Accessor("customUniforms")
    fun `dorravo$customUniforms`(): Map<String, GpuBuffer>
}
