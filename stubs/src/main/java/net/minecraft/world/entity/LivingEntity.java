// Stand-in for Minecraft's LivingEntity (no registry serves Minecraft): an entity that lives; only the members this program calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** How many times the arm-swing animation was advanced (host side, for reading). */
    public int swingTimeUpdates;

    /** Advances the arm-swing animation one tick; here it only counts. */
    protected void updateSwingTime() {
        swingTimeUpdates++;
    }
}
