/*
 * Exposes LivingEntity's updateSwingTime so other mixins can call it directly.
 */
package dev.dorravo.client.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net.minecraft.world.entity.LivingEntity")
public interface LivingEntityAnimAccess {
	@Invoker("updateSwingTime")
	void dorravo$updateSwingTime();
}
