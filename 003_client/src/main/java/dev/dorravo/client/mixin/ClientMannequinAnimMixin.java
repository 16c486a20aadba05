/*
 * After every client mannequin tick, calls LivingEntity's swing-time update through the invoker
 * interface, so the arm-swing animation timer keeps advancing.
 */
package dev.dorravo.client.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.entity.ClientMannequin")
public abstract class ClientMannequinAnimMixin {

	@Inject(method = "tick", at = @At("TAIL"))
	private void dorravo$playerLikeAnims(CallbackInfo ci) {
		// The cast only succeeds because the target class extends LivingEntity, where that invoker
		// interface is mixed in.
		LivingEntityAnimAccess self = (LivingEntityAnimAccess) this;
		self.dorravo$updateSwingTime();
	}
}
