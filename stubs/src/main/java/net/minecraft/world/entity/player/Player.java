// Stand-in for Minecraft's Player (no registry serves Minecraft): a living entity that may be a spectator; only the members this program calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private boolean spectator;

    public Player(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isSpectator() { return spectator; }

    public void setSpectator(boolean spectator) { this.spectator = spectator; }
}
