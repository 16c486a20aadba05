// Stand-in for Minecraft's LocalPlayer (no registry serves Minecraft): the client's own player, with its profile and play connection. Only the members this program calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final GameProfile gameProfile;
    public final ClientPacketListener connection;

    public LocalPlayer(EntityType<?> type, ClientLevel level, GameProfile gameProfile, ClientPacketListener connection) {
        super(type, level);
        this.gameProfile = gameProfile;
        this.connection = connection;
    }

    public GameProfile getGameProfile() { return gameProfile; }
}
