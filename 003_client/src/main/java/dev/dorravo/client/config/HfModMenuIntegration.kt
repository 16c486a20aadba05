/*
 * Registers the client config screen with Mod Menu, which opens it with the calling screen as
 * parent.
 */
package dev.dorravo.client.config

import com.terraformersmc.modmenu.api.ConfigScreenFactory
import com.terraformersmc.modmenu.api.ModMenuApi

class HfModMenuIntegration : ModMenuApi {
    override fun getModConfigScreenFactory(): ConfigScreenFactory<*> = ConfigScreenFactory { parent ->
        HfClientConfigScreen(parent)
    }
}
