/*
 * Tests the visual settings screen, the quality presets and config loading, and the logging and
 * cleanup tied to the hanging fixtures. Tests run in @Order sequence because they share the host,
 * VisualConfig and the config file. The first begins from a deleted file, and the later ones rely
 * on the settings left behind, such as the LOW defaults and the ULTRA-to-CUSTOM steps. logged
 * captures stderr around a block so log lines can be counted. click presses and releases a widget
 * and then runs queued client tasks so that screen switches take effect.
 */
package dev.dorravo.example

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.dorravo.visual.HangingLanternIndex
import dev.dorravo.visual.HangingQuadBake
import dev.dorravo.visual.VisualQuality
import dev.dorravo.visual.config.VisualConfig
import dev.dorravo.visual.config.VisualConfigScreen
import dev.dorravo.visual.config.VisualSettingsButtons
import net.fabricmc.fabric.api.resource.v1.ResourceLoader
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.renderer.SubmitNodeStorage.MovingBlockSubmit
import net.minecraft.client.renderer.block.dispatch.BlockStateModel
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart
import net.minecraft.core.BlockPos
import net.minecraft.server.packs.PackType
import net.minecraft.util.RandomSource
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class VisualSettingsTest {
    companion object {
        // A first start: no config file yet, so the program writes the defaults.
        private val host by lazy {
            // The file is deleted before start, so this first start has to write the defaults.
            ExampleHost().also { Files.deleteIfExists(FabricLoader.getInstance().configDir.resolve("dorravo-visual.json")); it.start() }
        }
    }

    private val file = FabricLoader.getInstance().configDir.resolve("dorravo-visual.json")

    /**
     * Reads the file from disk, which shows what was actually saved rather than the in-memory
     * value.
     */
    private fun saved(): JsonObject = JsonParser.parseString(Files.readString(file)).asJsonObject

    /** Runs [block] and returns what the program logged meanwhile (slf4j-simple writes to System.err). */
    private fun logged(block: () -> Unit): String {
        val err = System.err
        val log = ByteArrayOutputStream()
        System.setErr(PrintStream(log, true, Charsets.UTF_8))
        // stderr is restored in finally, so a failing block does not leave later output captured.
        try { block() } finally { System.setErr(err) }
        return log.toString(Charsets.UTF_8)
    }

    private fun screen(): Screen = host.mc.gui.screen()!!

    /** Presses and releases the left button in the middle of the visible widget whose caption starts with [caption]. */
    private fun click(caption: String) {
        // Only visible widgets are considered, because rows hidden by the search field keep their
        // captions.
        val w = screen().children().filterIsInstance<AbstractWidget>().first { it.visible && it.message.string.startsWith(caption) }
        val event = MouseButtonEvent(w.x + w.width / 2.0, w.y + w.height / 2.0, 0)
        val s = screen()
        s.mouseClicked(event, false)
        s.mouseReleased(event)
        // Runs the client tasks queued by the click, such as opening another screen.
        host.mc.runTasks()
    }

    /** A lantern on a two-link chain under stone, in a loaded chunk, and ticks until it is indexed (or not, while Off). */
    private fun scene(indexed: Int = 1) {
        val stone = Blocks.STONE.defaultBlockState()
        val chain = Blocks.IRON_CHAIN.defaultBlockState()
        host.join(at = BlockPos(4, 64, 6))
        host.loadChunk(0, 0, mapOf(BlockPos(4, 70, 8) to stone, BlockPos(4, 69, 8) to chain, BlockPos(4, 68, 8) to chain, BlockPos(4, 67, 8) to lantern))
        val end = System.currentTimeMillis() + 15_000
        // Ticks at least once, then stops when the index holds the expected count or 15 s have
        // passed. The assertion after it reports a mismatch.
        do { host.tick(); Thread.sleep(5) } while (HangingLanternIndex.size() != indexed && System.currentTimeMillis() < end)
        assertEquals(indexed, HangingLanternIndex.size())
    }

    private val lantern = Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true)

    private fun search(text: String) {
        // Replaces the single search box's text, which filters the visible rows.
        screen().children().filterIsInstance<EditBox>().single().value = text
    }

    @Test
    @Order(1)
    fun `the settings screen opened from the pause button and from ModMenu edits, saves and resets the settings`() {
        host.join()
        host.openScreen(HostPauseScreen())
        val pause = screen()
        VisualSettingsButtons.attach(pause) // what PauseScreenVisualMixin does once the pause screen's init returns
        click("Visual")
        val settings = screen() as VisualConfigScreen
        for (w in settings.children().filterIsInstance<AbstractWidget>()) { // every row of every section, with its tooltip
            // Neither captions nor tooltips may show a raw dorravo-visual. translation key.
            listOfNotNull(w.message, w.tooltip?.message()).forEach { assertFalse(it.string.contains("dorravo-visual."), it.string) }
        }
        val frame = host.screenFrame()
        assertTrue(frame.texts.any { it.text() == "DorraVo Visual Settings" })
        assertTrue(frame.texts.any { it.text().startsWith("Low") })
        assertFalse(frame.texts.any { it.text().contains("dorravo-visual.") })
        assertTrue(frame.blits.isNotEmpty())
        // Every texture drawn must exist as a resource on the classpath.
        frame.blits.forEach { assertNotNull(javaClass.classLoader.getResource("assets/${it.texture().namespace}/${it.texture().path}")) }

        search("Wind Trails")
        // Clicking the toggle turns wind trails on and saves true at once.
        click("Wind Trails: OFF")
        assertTrue(VisualConfig.windTrails())
        assertTrue(saved()["windTrails"].asBoolean)
        search("Full Detail")
        // One click on the distance row sets lodNear to 28, both in memory and in the file.
        click("Full Detail Distance")
        assertEquals(28, VisualConfig.lodNear())
        assertEquals(28, saved()["lodNear"].asInt)
        search("zzzz")
        assertTrue(host.screenFrame().texts.any { it.text() == "No settings match your search" })
        search("")
        // The Off profile saves windEnabled as false.
        click("Off")
        assertEquals(VisualQuality.OFF, VisualConfig.matchingQuality())
        assertFalse(saved()["windEnabled"].asBoolean)
        click("Done")
        // Done returns to the very pause screen the settings were opened from.
        assertSame(pause, screen())
        // The Off message is logged on the next tick, not when the screen closes.
        assertTrue(logged { host.tick() }.contains("Visual profile Off — effects silenced"))

        host.openScreen(host.modMenuScreens(pause).single { it is VisualConfigScreen })
        click("Defaults")
        assertTrue(screen() is ConfirmScreen)
        click("Yes")
        // Confirming the reset reopens a new settings screen, not the earlier instance, and
        // restores the LOW defaults.
        assertTrue(screen() is VisualConfigScreen && screen() !== settings)
        assertEquals(VisualQuality.LOW, VisualConfig.matchingQuality())
        assertTrue(saved()["windEnabled"].asBoolean)
        host.disconnect()
    }

    @Test
    @Order(2)
    fun `each named preset sets the values it names and reads back as itself, OFF silences effects`() {
        for (quality in VisualQuality.named) {
            VisualConfig.applyQuality(quality)
            val preset = quality.preset()!!
            assertEquals(quality, VisualConfig.matchingQuality())
            assertEquals(preset.near, saved()["lodNear"].asInt)
            assertEquals(preset.drawMax, saved()["drawMax"].asInt)
            assertEquals(preset.windEnabled, saved()["windEnabled"].asBoolean)
            assertEquals(preset.hangingSway, saved()["hangingSway"].asBoolean)
            // Effects are active for every named preset except OFF.
            assertEquals(quality != VisualQuality.OFF, VisualConfig.effectsActive())
        }
        VisualConfig.applyQuality(VisualQuality.CUSTOM) // no preset: nothing changes
        // The last preset applied in the loop stays in force.
        assertEquals(VisualQuality.ULTRA, VisualConfig.matchingQuality())
        VisualConfig.setWindIntensity(50)
        // Changing a single value off the preset makes the profile read as CUSTOM.
        assertEquals(VisualQuality.CUSTOM, VisualConfig.matchingQuality())
        VisualConfig.resetToDefaults()
        assertEquals(VisualQuality.LOW, VisualConfig.matchingQuality())
    }

    @Test
    @Order(3)
    fun `a config file with missing keys loads with the defaults for them, one with no profile becomes Low`() {
        Files.writeString(file, """{ "lodNear": 12, "windEnabled": false }""")
        VisualConfig.load()
        assertEquals(12, VisualConfig.lodNear())
        assertFalse(VisualConfig.windEnabled())
        assertTrue(VisualConfig.hangingSway())
        // Keys missing from the file take defaults: wind intensity 35, drawMax 18 and sway on.
        assertEquals(35, VisualConfig.windIntensity())
        assertEquals(18, VisualConfig.drawMax())
        // Loading writes the missing keys back to the file.
        assertEquals(35, saved()["windIntensity"].asInt)

        // A file with no profile-defining keys reads back as the LOW profile.
        Files.writeString(file, """{ "windIntensity": 90 }""")
        VisualConfig.load()
        assertEquals(VisualQuality.LOW, VisualConfig.matchingQuality())
    }

    @Test
    @Order(4)
    fun `the perf line is logged every 100 ticks while fixtures are drawn and not while idle`() {
        scene()
        val drawn = logged { repeat(200) { host.frame(); host.tick() } }
        // 200 frames with a tick after each give exactly two perf lines, one per 100 ticks.
        assertEquals(2, Regex("visual-perf frames=").findAll(drawn).count(), drawn)
        assertTrue(Regex("tesr=[1-9]").containsMatchIn(drawn))
        // Without frames, nothing is drawn, so the next 100 logged ticks must produce no perf
        // line.
        host.tick(100)
        assertFalse(logged { host.tick(100) }.contains("visual-perf"))
        host.disconnect()
    }

    @Test
    @Order(5)
    fun `the Off profile silences effects, a disconnect resets the world state, a resource reload clears the baked quads`() {
        scene()
        assertTrue(host.frame().submits.any { it is MovingBlockSubmit })
        host.disconnect()
        // A disconnect empties the lantern index.
        assertEquals(0, HangingLanternIndex.size())
        VisualConfig.applyQuality(VisualQuality.OFF)
        val off = Regex("Visual profile Off — effects silenced")
        // Under OFF the lantern is not indexed, and a join plus three ticks logs the Off message
        // exactly once.
        assertEquals(1, off.findAll(logged { scene(indexed = 0); host.tick(3) }).count())
        assertTrue(host.frame().submits.none { it is MovingBlockSubmit })
        host.disconnect()
        // A fresh join logs it once again, so the message is tied to each join.
        assertEquals(1, off.findAll(logged { host.join(); host.tick(3) }).count())
        host.disconnect()

        // Bakes the hanging lantern from a model with no parts, so the identity of the result is
        // all that is compared.
        val bake = {
            HangingQuadBake.model(lantern, 0L, 0) {
                object : BlockStateModel {
                    override fun collectParts(random: RandomSource, output: MutableList<BlockStateModelPart>) {}
                    override fun particleMaterial() = error("unused")
                    override fun materialFlags() = 0
                }
            }
        }
        val baked = bake()
        // A second bake with the same arguments returns the cached instance.
        assertSame(baked, bake())
        ResourceLoader.get(PackType.CLIENT_RESOURCES).reloadAll(host.mc.resourceManager)
        // Reloading client resources drops the cache, so the next bake builds a new instance.
        assertNotSame(baked, bake())
        // Resets the shared config, leaving the defaults for whatever runs next.
        VisualConfig.resetToDefaults()
    }
}
