/*
 * Hooks the return of TitleScreen.init so VisualSettingsButtons.attach gets the screen after its
 * own widgets are set up.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.config.VisualSettingsButtons

import net.minecraft.client.gui.screens.TitleScreen

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** Adds the visual settings buttons to the title screen. */
@Mixin(TitleScreen::class)
abstract class TitleScreenVisualMixin {
    @Inject(method = ["init"], at = [At("RETURN")])
    private fun addVisualSettings(ci: CallbackInfo) {
        // Passes the mixed-in TitleScreen instance; attach runs again every time init returns.
        VisualSettingsButtons.attach(this)
    }
}
