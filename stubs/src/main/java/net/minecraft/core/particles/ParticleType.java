// Stand-in for Minecraft's ParticleType (no registry serves Minecraft): only the members this program calls.
package net.minecraft.core.particles;

/** A kind of particle; instances are compared by identity. */
public class ParticleType<T extends ParticleOptions> {
}
