package dev.dorravo.visual.mixin

import dev.dorravo.visual.ExplosionFx
import dev.dorravo.visual.FireSparks
import dev.dorravo.visual.ParticleWind

import net.minecraft.client.particle.Particle
import net.minecraft.client.particle.ParticleEngine
import net.minecraft.core.particles.ParticleOptions

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Sees every particle as the engine creates it, whether a level added it or a caller asked the engine
 * directly: vanilla explosion particles are dropped while the cinematic explosion replaces them, the rest
 * get their wind kind and flame particles are handed to the ember draw.
 */
@Mixin(ParticleEngine::class)
abstract class ParticleEngineCreateMixin {

    @Inject(method = ["createParticle"], at = [At("RETURN")])
    private fun `dorravo$onParticleCreated`(
        options: ParticleOptions,
        x: Double, y: Double, z: Double,
        xd: Double, yd: Double, zd: Double,
        cir: CallbackInfoReturnable<Particle?>,
    ) {
        // The engine returns null for particles it did not make.
        val particle = cir.returnValue ?: return
        if (ExplosionFx.shouldHideParticle(options)) {
            particle.remove()
            return
        }
        ParticleWind.tag(particle, options)
        FireSparks.watch(particle, options)
    }
}
