// Stand-in for Minecraft's WeighedSoundEvents (no registry serves Minecraft): a sound event the sound manager knows, by id.
package net.minecraft.client.sounds;

import net.minecraft.resources.Identifier;

public final class WeighedSoundEvents {
    private final Identifier location;

    public WeighedSoundEvents(Identifier location) {
        this.location = location;
    }

    public Identifier location() { return location; }
}
