/*
 * Gives Mod Menu a factory that opens VisualConfigScreen with the calling screen as its parent.
 */
package dev.dorravo.visual.config

import com.terraformersmc.modmenu.api.ConfigScreenFactory
import com.terraformersmc.modmenu.api.ModMenuApi

class VisualModMenuIntegration : ModMenuApi {
    override fun getModConfigScreenFactory(): ConfigScreenFactory<*> = ConfigScreenFactory { parent -> VisualConfigScreen(parent) }
}
