/*
 * Filters an inner model part's quads for each face direction, keeping a quad only when
 * HangingSignHinge.keepDrawPart accepts, for want, the mid height quadMidY computes from the
 * quad's four vertex y values. Ambient occlusion, particle material and material flags are
 * delegated to the inner part.
 */
package dev.dorravo.visual

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart
import net.minecraft.client.resources.model.geometry.BakedQuad
import net.minecraft.client.resources.model.sprite.Material
import net.minecraft.core.Direction

/** [BlockStateModelPart] filter keeping the quads whose mid height [HangingSignHinge] selects for [want]. */
internal class FilteredSignPart(
    private val inner: BlockStateModelPart,
    private val want: Int,
) : BlockStateModelPart {

    override fun getQuads(direction: Direction?): List<BakedQuad> {
        val quads = inner.getQuads(direction)
        // An empty list is returned as is, which skips building a filtered copy.
        if (quads.isEmpty()) return quads
        // A new filtered list is built on every call, since nothing here caches the result.
        return quads.filter { quad ->
            HangingSignHinge.keepDrawPart(want, HangingSignHinge.quadMidY(
                quad.position0().y(), quad.position1().y(),
                quad.position2().y(), quad.position3().y()))
        }
    }

    override fun useAmbientOcclusion(): Boolean = inner.useAmbientOcclusion()

    override fun particleMaterial(): Material.Baked = inner.particleMaterial()

    override fun materialFlags(): Int = inner.materialFlags()
}
