package dev.dorravo.visual.mixin;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to vanilla {@link Particle}'s position and velocity, and setters that
 * write the `xd/yd/zd` and `gravity` fields directly.
 * Java, so Kotlin callers may use both the getter/setter calls and the property form
 * ({@code particleXd += d}).
 */
@Mixin(Particle.class)
public interface ParticleMotionAccess {
    @Accessor("x")
    double getParticleX();

    @Accessor("y")
    double getParticleY();

    @Accessor("z")
    double getParticleZ();

    @Accessor("xd")
    double getParticleXd();

    @Accessor("yd")
    double getParticleYd();

    @Accessor("zd")
    double getParticleZd();

    /**
     * The getter above uses the same field name. Mixin tells the getter from the setter by its
     * signature, so both map onto xd.
     */
    @Accessor("xd")
    void setParticleXd(double value);

    @Accessor("yd")
    void setParticleYd(double value);

    @Accessor("zd")
    void setParticleZd(double value);

    /** Replaces the gravity value outright. */
    @Accessor("gravity")
    void setParticleGravity(float value);
}
