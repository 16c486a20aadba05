/*
 * Gives outside code read access to the private passes list of a PostChain.
 */
package dev.dorravo.visual.mixin

import net.minecraft.client.renderer.PostChain
import net.minecraft.client.renderer.PostPass

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

/** Exposes the `passes` list of a [PostChain]. */
@Mixin(PostChain::class)
interface PostChainAccess {
    /**
     * The getter returns the field's own list, not a copy.
     */
    @Accessor("passes")
    fun `dorravo$passes`(): List<PostPass>
}
