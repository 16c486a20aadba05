// Stand-in for Minecraft's explosion packet (no registry serves Minecraft): blast centre, radius and sound, as the host hands it to the client; only the members this program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.phys.Vec3;

public record ClientboundExplodePacket(Vec3 center, float radius, Holder<SoundEvent> explosionSound) {
}
