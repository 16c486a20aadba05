// Stand-in for Minecraft's Projectile (no registry serves Minecraft): an entity that flies; only the members this program calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Projectile extends Entity {
    public Projectile(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Mixin target (ProjectileSwayMixin injects at its tail); the stand-in moves nothing. */
    public void tick() {
    }
}
