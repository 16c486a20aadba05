// Stand-in for Minecraft's ParticleOptions (no registry serves Minecraft): only the members this program calls.
package net.minecraft.core.particles;

/** What a particle is spawned as: its type plus any extra data. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
