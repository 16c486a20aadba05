/*
 * Runs ParticleWind on particles just before ParticleGroup ticks each one, so the vanilla tick
 * then moves the particle from whatever the wind changed.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.ParticleKindAccess
import dev.dorravo.visual.ParticleWind

import net.minecraft.client.particle.Particle
import net.minecraft.client.particle.ParticleGroup

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Applies [ParticleWind.tick] to particles with a non-zero kind before vanilla
 * ticks them, while [ParticleWind.hot] is set.
 */
@Mixin(ParticleGroup::class)
abstract class ParticleTickMixin {

    @Inject(method = ["tickParticle"], at = [At("HEAD")])
    private fun `dorravo$applyWind`(particle: Particle, ci: CallbackInfo) {
        // While hot is false, every particle ticks as vanilla.
        if (!ParticleWind.hot) return
        // Kind 0 is the default from ParticleKindMixin, so particles never given a kind get no
        // wind.
        if ((particle as ParticleKindAccess).`dorravo$getParticleKind`() == 0) return
        ParticleWind.tick(particle)
    }
}
