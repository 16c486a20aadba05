/*
 * Runs inside the world map session's init just before it calls end() on its highlighter registry,
 * and passes the session to HfClaimHighlights.tryRegisterWorldMapFromSession.
 */
package dev.dorravo.client.mixin.xaero;

import dev.dorravo.client.xaero.HfClaimHighlights;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "xaero.map.WorldMapSession", remap = false)
public class WorldMapSessionMixin {

	/**
	 * The injection matches only init with this exact descriptor and only the end() call, so
	 * changing either one removes the hook.
	 */
	@Inject(
			method = "init(Lnet/minecraft/client/multiplayer/ClientPacketListener;J)V",
			at = @At(value = "INVOKE", target = "Lxaero/map/highlight/HighlighterRegistry;end()V", shift = At.Shift.BEFORE),
			remap = false
	)
	private void dorravo$beforeRegistryFreeze(CallbackInfo ci) {
		HfClaimHighlights.tryRegisterWorldMapFromSession(this);
	}
}
