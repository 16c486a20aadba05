package dev.dorravo.client

import dev.dorravo.client.audio.HfVoicePackSync
import dev.dorravo.client.claim.ClaimMapStore
import dev.dorravo.client.config.HfClientConfig
import dev.dorravo.client.config.HfClientKeybinds
import dev.dorravo.client.hud.HfBossBarHudOverlay
import dev.dorravo.client.hud.HfDailyHudOverlay
import dev.dorravo.client.hud.HfPassHudOverlay
import dev.dorravo.client.hud.HfQuickAccessButtons
import dev.dorravo.client.hud.HfTitleStatusOverlay
import dev.dorravo.client.hud.HfVoicePackOverlay
import dev.dorravo.client.network.HfClientChannel
import dev.dorravo.client.server.HfServerListAutoAdd
import dev.dorravo.client.xaero.XaeroClaimOverlay
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.TitleScreen
import org.slf4j.LoggerFactory

/**
 * Horizon Frontier client shell.
 */
class DorraVoClientMod : ClientModInitializer {
    private val log = LoggerFactory.getLogger("DorraVoClient")

    companion object {
        // Falls back to "0.0.0" when no mod container with id dorravo is loaded, so the
        // version is never null.
        val MOD_VERSION: String =
            FabricLoader.getInstance()
                .getModContainer("dorravo")
                .map { it.metadata.version.toString() }
                .orElse("0.0.0")

        /** Claim zone store shared with the Xaero overlay. */
        lateinit var claimStore: ClaimMapStore
            private set
    }

    override fun onInitializeClient() {
        log.info("DorraVoClient {} initializing (xaero HighlighterRegistry hook)", MOD_VERSION)
        // Created before any registration, so hooks registered below find it assigned.
        claimStore = ClaimMapStore()
        HfClientConfig.load()
        HfClientChannel.register()
        HfDailyHudOverlay.register()
        HfPassHudOverlay.register()
        HfBossBarHudOverlay.register()
        HfVoicePackOverlay.register()
        HfTitleStatusOverlay.register()
        // The HF button goes on the screens HfCornerChrome lays it out for: the title menu and the pause menu.
        ScreenEvents.AFTER_INIT.register { _, screen, _, _ ->
            if (screen is TitleScreen || screen is PauseScreen) HfQuickAccessButtons.attach(screen)
        }
        HfClientKeybinds.register()
        HfServerListAutoAdd.register()
        XaeroClaimOverlay.register()
        // Deferred until the client has fully started, after every registration above has run.
        ClientLifecycleEvents.CLIENT_STARTED.register {
            XaeroClaimOverlay.logIntegrationStatus(claimStore)
            HfVoicePackSync.startBackgroundSync()
        }
    }
}
