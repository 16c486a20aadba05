/*
 * Runs inside the minimap session constructor just before it calls end() on its highlighter
 * registry, and passes the session to HfClaimHighlights.tryRegisterMinimapFromSession.
 */
package dev.dorravo.client.mixin.xaero;

import dev.dorravo.client.xaero.HfClaimHighlights;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "xaero.hud.minimap.module.MinimapSession", remap = false)
public class MinimapSessionMixin {

	/**
	 * The full constructor descriptor and the BEFORE shift pin this hook to a single spot, so a
	 * change to the constructor signature or to the end() call stops the injection from matching.
	 */
	@Inject(
			method = "<init>(Lxaero/common/HudMod;Lxaero/hud/module/HudModule;Lnet/minecraft/client/multiplayer/ClientPacketListener;)V",
			at = @At(value = "INVOKE", target = "Lxaero/common/minimap/highlight/HighlighterRegistry;end()V", shift = At.Shift.BEFORE),
			remap = false
	)
	private void dorravo$beforeRegistryFreeze(CallbackInfo ci) {
		HfClaimHighlights.tryRegisterMinimapFromSession(this);
	}
}
