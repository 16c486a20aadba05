// Stand-in for Minecraft's SoundInstance (no registry serves Minecraft): one playing sound, only the members this program calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getIdentifier();

    SoundSource getSource();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
