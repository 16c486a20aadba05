/*
 * At the start of each falling particle's tick, applies ParticleWind only to leaf particles and
 * only while wind is active, first making sure the particle carries the LEAF kind.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.ParticleKindAccess
import dev.dorravo.visual.ParticleWind
import dev.dorravo.visual.ParticleWindKind

import net.minecraft.client.particle.FallingLeavesParticle
import net.minecraft.client.particle.FallingParticle
import net.minecraft.client.particle.Particle

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Client-side wind drift for falling leaf particles.
 */
@Mixin(FallingParticle::class)
abstract class FallingParticleLeafWindMixin263 {

	@Inject(method = ["tick"], at = [At("HEAD")])
	private fun dorravoApplyWind(ci: CallbackInfo) {
		// The mixin targets every FallingParticle, so other subclasses return here untouched.
		if (!FallingLeavesParticle::class.java.isInstance(this)) return
		if (!ParticleWind.hot) return
		val kindAccess = this as ParticleKindAccess
		// A kind of 0 is overwritten with LEAF, so ParticleWind.tick sees the tag even when the
		// constructor hook did not set it.
		if (kindAccess.`dorravo$getParticleKind`() == 0) {
			kindAccess.`dorravo$setParticleKind`(ParticleWindKind.LEAF.ordinal)
		}
		ParticleWind.tick(this as Particle)
	}
}
