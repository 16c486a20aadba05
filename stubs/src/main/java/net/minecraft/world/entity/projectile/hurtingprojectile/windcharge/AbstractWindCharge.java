// Stand-in for Minecraft's AbstractWindCharge (no registry serves Minecraft): the wind-charge projectile; only the members this program calls.
package net.minecraft.world.entity.projectile.hurtingprojectile.windcharge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class AbstractWindCharge extends Projectile {
    public AbstractWindCharge(EntityType<?> type, Level level) {
        super(type, level);
    }
}
