/*
 * Wraps every part the inner model collects in a FilteredSignPart carrying the same want value, so
 * quad filtering happens per part. The particle material and material flags are passed through
 * from the inner model unchanged.
 */
package dev.dorravo.visual

import net.minecraft.client.renderer.block.dispatch.BlockStateModel
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart
import net.minecraft.client.resources.model.sprite.Material
import net.minecraft.util.RandomSource

/**
 * Block-state model wrapper that wraps each part of the inner model in a [FilteredSignPart].
 */
class FilteredSignModel(
    private val inner: BlockStateModel,
    private val want: Int,
) : BlockStateModel {

    override fun collectParts(random: RandomSource, output: MutableList<BlockStateModelPart>) {
        // The inner parts go into a local buffer first, so output receives only the wrapped parts
        // and never the unfiltered ones.
        val buf = ArrayList<BlockStateModelPart>(2)
        inner.collectParts(random, buf)
        for (part in buf) {
            output.add(FilteredSignPart(part, want))
        }
    }

    override fun particleMaterial(): Material.Baked = inner.particleMaterial()

    override fun materialFlags(): Int = inner.materialFlags()
}
