// Stand-in for Minecraft's SoundSource (no registry serves Minecraft): the volume category of a sound, only the constants this program uses.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS,
    NEUTRAL
}
