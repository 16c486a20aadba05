// Stand-in for Minecraft's ParticleGroup (no registry serves Minecraft): only the members this program calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

/** The live particles of one render group; each tick ticks every particle and drops the dead. */
public class ParticleGroup {
    public final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) {
        particles.add(particle);
    }

    public void tickParticles() {
        for (Particle particle : particles) tickParticle(particle);
        particles.removeIf(p -> !p.isAlive());
    }

    public void tickParticle(Particle particle) {
        particle.tick();
    }
}
