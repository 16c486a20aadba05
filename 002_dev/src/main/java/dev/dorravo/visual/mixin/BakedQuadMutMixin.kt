/*
 * Lets other code overwrite the four packed UV values of a BakedQuad after it is built. The mixin
 * makes BakedQuad implement BakedQuadMut, so a caller casts a quad to that interface and calls one
 * setter per field.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.BakedQuadMut
import net.minecraft.client.resources.model.geometry.BakedQuad
import org.spongepowered.asm.mixin.Final
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Mutable
import org.spongepowered.asm.mixin.Shadow

@Mixin(BakedQuad::class)
abstract class BakedQuadMutMixin : BakedQuadMut {
    @Mutable @Shadow @Final private var packedUV0: Long = 0L
    @Mutable @Shadow @Final private var packedUV1: Long = 0L
    @Mutable @Shadow @Final private var packedUV2: Long = 0L
    @Mutable @Shadow @Final private var packedUV3: Long = 0L

    override fun `dorravo$setPackedUV0`(value: Long) {
        packedUV0 = value
    }

    override fun `dorravo$setPackedUV1`(value: Long) {
        packedUV1 = value
    }

    override fun `dorravo$setPackedUV2`(value: Long) {
        packedUV2 = value
    }

    override fun `dorravo$setPackedUV3`(value: Long) {
        packedUV3 = value
    }
}
