// Stand-in for Minecraft's SimpleSoundInstance (no registry serves Minecraft): a sound with volume, pitch and position held in public fields, only the members this program calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    public final Identifier location;
    public final SoundSource source;
    public final float volume;
    public final float pitch;
    public final boolean looping;
    public final int delay;
    public final Attenuation attenuation;
    public final double x;
    public final double y;
    public final double z;
    /** True for a sound that follows the listener (UI sounds). */
    public final boolean relative;

    public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, Attenuation attenuation, double x, double y, double z, boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    /** A positioned, linearly attenuated sound. */
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random,
                               double x, double y, double z) {
        this(sound.location(), source, volume, pitch, random, false, 0, Attenuation.LINEAR, x, y, z, false);
    }

    /** A sound heard at the listener, not positioned in the world. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float volume, float pitch) {
        return new SimpleSoundInstance(sound.location(), SoundSource.NEUTRAL, volume, pitch, RandomSource.create(),
                false, 0, Attenuation.NONE, 0.0, 0.0, 0.0, true);
    }

    @Override
    public Identifier getIdentifier() { return location; }

    @Override
    public SoundSource getSource() { return source; }
}
