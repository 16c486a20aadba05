/*
 * Adds the visual settings controls to vanilla's pause screen.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.config.VisualSettingsButtons

import net.minecraft.client.gui.screens.PauseScreen

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Attaches the visual settings buttons to vanilla's pause screen after it
 * initialises.
 */
@Mixin(PauseScreen::class)
abstract class PauseScreenVisualMixin {

    /**
     * At RETURN vanilla has already built its own widgets. Init can run more than once per screen,
     * and attach is called on each run.
     */
    @Inject(method = ["init"], at = [At("RETURN")])
    private fun `dorravo$addVisualSettings`(ci: CallbackInfo) = VisualSettingsButtons.attach(this)
}
