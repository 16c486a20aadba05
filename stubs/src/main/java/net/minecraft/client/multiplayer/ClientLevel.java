// Stand-in for Minecraft's ClientLevel (no registry serves Minecraft): the client's level; block states in chunks, entities and time live in Level. Only the members this program calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.CardinalLighting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, int minY, int height) {
        super(dimension, minY, height);
    }

    /** Sections passed to setSectionDirtyWithNeighbors, as {x, y, z}, in order (read by the host). */
    public final java.util.List<int[]> dirtySections = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Marks a section (and, in the game, its neighbours) for a remesh; the stand-in records it. */
    public void setSectionDirtyWithNeighbors(int x, int y, int z) { dirtySections.add(new int[] {x, y, z}); }

    /** A sound played at a position on this client only. */
    public record LocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    /** Sounds passed to playLocalSound, in order (read by the host). */
    public final java.util.List<LocalSound> localSounds = new java.util.concurrent.CopyOnWriteArrayList<>();

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        localSounds.add(new LocalSound(x, y, z, sound, source, volume, pitch, distanceDelay));
    }

    /** The per-face block shading of this level. */
    public CardinalLighting cardinalLighting() { return CardinalLighting.DEFAULT; }

    /** Spawns the particle through the client's particle engine, which records it. */
    public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, xd, yd, zd);
    }
}
