// Stand-in for Minecraft's SimpleParticleType (no registry serves Minecraft): only the members this program calls.
package net.minecraft.core.particles;

/** A particle type with no extra data: the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
