/*
 * Hooks the end of each world map highlighter registry constructor and passes the new registry to
 * HfClaimHighlights.ensureWorldMapRegistered for claim highlight setup.
 */
package dev.dorravo.client.mixin.xaero;

import dev.dorravo.client.xaero.HfClaimHighlights;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "xaero.map.highlight.HighlighterRegistry", remap = false)
public class WorldMapHighlighterRegistryMixin {

	@Inject(method = "<init>", at = @At("RETURN"), remap = false)
	private void dorravo$onRegistryCreated(CallbackInfo ci) {
		HfClaimHighlights.ensureWorldMapRegistered(this);
	}
}
