package dev.dorravo.visual.mixin

import net.minecraft.client.particle.Particle

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

/**
 * Read access to vanilla [Particle]'s position and velocity, and setters that
 * write the `xd/yd/zd` and `gravity` fields directly.
 */
@Mixin(Particle::class)
interface ParticleMotionAccess {
    @Accessor("x")
    fun getParticleX(): Double

    @Accessor("y")
    fun getParticleY(): Double

    @Accessor("z")
    fun getParticleZ(): Double

    @Accessor("xd")
    fun getParticleXd(): Double

    @Accessor("yd")
    fun getParticleYd(): Double

    @Accessor("zd")
    fun getParticleZd(): Double

    /**
     * The getter above uses the same field name. Mixin tells the getter from the setter by its
     * signature, so both map onto xd.
     */
    @Accessor("xd")
    fun setParticleXd(value: Double)

    @Accessor("yd")
    fun setParticleYd(value: Double)

    @Accessor("zd")
    fun setParticleZd(value: Double)

    /** Replaces the gravity value outright. */
    @Accessor("gravity")
    fun setParticleGravity(value: Float)
}
