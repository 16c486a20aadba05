// Stand-in for Minecraft's LivingEntity (no registry serves Minecraft): an entity that lives; only the members this program calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
