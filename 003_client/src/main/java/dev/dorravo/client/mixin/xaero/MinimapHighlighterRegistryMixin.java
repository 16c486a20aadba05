/*
 * Hooks the end of each minimap highlighter registry constructor and passes the new registry to
 * HfClaimHighlights.ensureMinimapRegistered, so claim highlighting can be set up before other code
 * gets the instance.
 */
package dev.dorravo.client.mixin.xaero;

import dev.dorravo.client.xaero.HfClaimHighlights;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "xaero.common.minimap.highlight.HighlighterRegistry", remap = false)
public class MinimapHighlighterRegistryMixin {

	@Inject(method = "<init>", at = @At("RETURN"), remap = false)
	private void dorravo$onRegistryCreated(CallbackInfo ci) {
		HfClaimHighlights.ensureMinimapRegistered(this);
	}
}
