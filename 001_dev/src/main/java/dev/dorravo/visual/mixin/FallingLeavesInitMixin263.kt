/*
 * Tags every falling-leaves particle with the LEAF wind kind as soon as its constructor returns,
 * storing the enum ordinal through ParticleKindAccess.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.ParticleKindAccess
import dev.dorravo.visual.ParticleWindKind

import net.minecraft.client.particle.FallingLeavesParticle

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(FallingLeavesParticle::class)
abstract class FallingLeavesInitMixin263 {

	@Inject(method = ["<init>"], at = [At("RETURN")])
	private fun dorravoTagLeaf(ci: CallbackInfo) {
		(this as ParticleKindAccess)
			.`dorravo$setParticleKind`(ParticleWindKind.LEAF.ordinal)
	}
}
