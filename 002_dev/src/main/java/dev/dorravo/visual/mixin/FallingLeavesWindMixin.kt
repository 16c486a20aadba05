/*
 * Tags falling leaf particles with the LEAF kind through ParticleKindAccess. While
 * ParticleWind.hot is set, it also runs ParticleWind.tick on each leaf before its vanilla tick
 * body. The kind is set at construction and set again on tick if it reads 0, so a leaf that missed
 * the tag is still treated as one.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.ParticleKindAccess
import dev.dorravo.visual.ParticleWind
import dev.dorravo.visual.ParticleWindKind
import net.minecraft.client.particle.FallingLeavesParticle
import net.minecraft.client.particle.Particle
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(FallingLeavesParticle::class)
abstract class FallingLeavesWindMixin {
    @Inject(method = ["<init>"], at = [At("RETURN")])
    private fun dorravoTagLeaf(ci: CallbackInfo) {
        (this as ParticleKindAccess).`dorravo$setParticleKind`(ParticleWindKind.LEAF.ordinal)
    }

    /**
     * HEAD placement means the wind update happens before the vanilla tick code of the same call.
     */
    @Inject(method = ["tick"], at = [At("HEAD")])
    private fun dorravoApplyWind(ci: CallbackInfo) {
        if (!ParticleWind.hot) {
            return
        }
        val kind = (this as ParticleKindAccess)
        // Untagged particles (kind 0) are treated as leaves
        if (kind.`dorravo$getParticleKind`() == 0) {
            kind.`dorravo$setParticleKind`(ParticleWindKind.LEAF.ordinal)
        }
        ParticleWind.tick(this as Particle)
    }
}
