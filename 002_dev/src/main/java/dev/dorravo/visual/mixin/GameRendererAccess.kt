/*
 * Exposes GameRenderer's resourcePool field through a Mixin accessor, so code can cast a
 * GameRenderer to this interface and read the pool.
 */
package dev.dorravo.visual.mixin

import com.mojang.blaze3d.resource.CrossFrameResourcePool
import net.minecraft.client.renderer.GameRenderer
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

@Mixin(GameRenderer::class)
interface GameRendererAccess {
    @Accessor("resourcePool")
    fun `dorravo$resourcePool`(): CrossFrameResourcePool
}
