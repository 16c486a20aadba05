/*
 * Starts a new ExampleHost and checks what the client entrypoints did on start. Both mod classes
 * come back among the started entrypoints, the visual config file now exists, and both mod ids are
 * loaded. The main channel receiver and at least one HUD element are registered.
 */
package dev.dorravo.example

import dev.dorravo.client.DorraVoClientMod
import dev.dorravo.visual.DorraVoVisualMod
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.loader.api.FabricLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun `the client entrypoints of fabric mod json load and initialise against the stand-ins`() {
        // start returns the entrypoint instances it created and initialised.
        val mods = ExampleHost().start()

        assertTrue(mods.any { it is DorraVoVisualMod })
        assertTrue(mods.any { it is DorraVoClientMod })
        assertTrue(FabricLoader.getInstance().configDir.resolve("dorravo-visual.json").toFile().isFile)
        assertEquals("1.0.0", DorraVoClientMod.MOD_VERSION)
        assertTrue(FabricLoader.getInstance().isModLoaded("dorravo-visual"))
        assertTrue(FabricLoader.getInstance().isModLoaded("dorravo"))
        assertTrue(ClientPlayNetworking.RECEIVERS.keys.any { it.id().toString() == "dorravo:main" })
        assertTrue(HudElementRegistry.ELEMENTS.isNotEmpty())
    }
}
