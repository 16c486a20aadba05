// Stand-in for Minecraft's ParticleEngine (no registry serves Minecraft): only the members this program calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import org.jetbrains.annotations.Nullable;

/**
 * Creates particles and records them, with the options they were made from, in public lists.
 */
public class ParticleEngine {
    public final ParticleGroup particles = new ParticleGroup();
    public final List<ParticleOptions> created = new ArrayList<>();
    /** Makes each particle; the host may set one that makes its own particle class. */
    public ParticleFactory factory = (options, x, y, z, xd, yd, zd) -> new Particle(x, y, z, xd, yd, zd);

    @FunctionalInterface
    public interface ParticleFactory {
        Particle create(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd);
    }

    public @Nullable Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Particle particle = factory.create(options, x, y, z, xd, yd, zd);
        particles.add(particle);
        created.add(options);
        return particle;
    }

    public void tick() {
        particles.tickParticles();
    }
}
