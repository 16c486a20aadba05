/*
 * Tests the client HUD and config screens through the example host. send packs a type byte and
 * then the fields written by its block into a channel payload, and the tests compare the drawn
 * texts with expected scaled-pixel positions. The companion writes a base config before starting
 * the host, joins, and registers the minimap mod id so minimap-dependent layout is active. The
 * config object is shared across tests, so tests restore the anchor, flags or minimap session they
 * change. Screen helpers find widgets by caption prefix and click their centres, and saved reads
 * the JSON file back to check what was written.
 */
package dev.dorravo.example

import com.google.gson.JsonParser
import dev.dorravo.client.audio.HfVoicePackSync
import dev.dorravo.client.claim.ClaimChunk
import dev.dorravo.client.config.DailyHudAnchor
import dev.dorravo.client.config.DailyHudAnchor.*
import dev.dorravo.client.config.HfClientConfig as Config
import dev.dorravo.client.config.HfClientConfigScreen
import dev.dorravo.client.config.HfHudEditScreen
import dev.dorravo.client.hud.HfChipSlider
import dev.dorravo.client.hud.HfDailyHudLayout
import dev.dorravo.client.network.HfClientChannel
import dev.dorravo.client.xaero.ClaimColor
import dev.dorravo.client.xaero.ClaimOpacityPreset
import dev.dorravo.client.xaero.HfClaimFilter
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.MouseButtonEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.lwjgl.glfw.GLFW
import xaero.hud.minimap.BuiltInHudModules
import xaero.hud.minimap.module.MinimapSession
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File

class HudScreensTest {
    companion object {
        /**
         * Resolved against the working directory, which is where the host reads the client config.
         */
        private val config = File("config/dorravo-client.json")
        /**
         * Holds only the voice-pack manifest address, which the voice sync test expects to fail to
         * fetch.
         */
        private const val BASE = """{"voicePackManifestUrl":"http://127.0.0.1:9/manifest.json"}"""
        /**
         * The file is written before start so the config loads it. Registering the minimap mod id
         * comes after start and join.
         */
        private val host by lazy {
            config.parentFile.mkdirs()
            config.writeText(BASE)
            ExampleHost().apply { start(); join(); FabricLoader.getInstance().registerMod("xaerominimap", "1") }
        }
        /**
         * Three quests: one in progress with a markup-tagged name, one complete but unclaimed, and
         * one already claimed. The first test expects the markup stripped to Mine and the claimed
         * one hidden.
         */
        private const val DAILY = """[{"name":"<gold>Mine</gold>","progress":3,"target":10,"complete":false,"claimed":false},
            {"name":"Chop","progress":5,"target":5,"complete":true,"claimed":false},
            {"name":"Fish","progress":2,"target":2,"complete":true,"claimed":true}]"""
    }

    /**
     * The type byte comes first and the block appends the fields. The bytes go to the client as
     * one payload.
     */
    private fun send(type: Int, write: DataOutputStream.() -> Unit) = host.payload(HfClientChannel.HfPayload(
        ByteArrayOutputStream().also { DataOutputStream(it).apply { writeByte(type); write() } }.toByteArray()))

    /**
     * Pairs each drawn text with its x and y, the form every position assertion compares against.
     */
    private fun GuiGraphicsExtractor.at() = texts.map { it.text() to (it.x() to it.y()) }
    private fun texts() = host.hud().at()
    private fun screen(): Screen = host.mc.gui.screen()!!
    /**
     * Takes the first widget whose caption starts with label, and throws NoSuchElementException if
     * there is none.
     */
    private fun widget(label: String) = screen().children().filterIsInstance<AbstractWidget>().first { it.message.string.startsWith(label) }
    private fun click(x: Double, y: Double) = screen().mouseClicked(MouseButtonEvent(x, y, 0), false)
    private fun click(label: String) = widget(label).let { click(it.x + it.width / 2.0, it.y + it.height / 2.0) }
    private fun saved() = JsonParser.parseString(config.readText()).asJsonObject
    /**
     * A size of 0 clears the current session, so the minimap is absent. Otherwise a square session
     * is set at x, y.
     */
    private fun minimap(x: Int, y: Int, size: Int) = BuiltInHudModules.MINIMAP.let { m ->
        m.currentSession = MinimapSession(m).takeIf { size > 0 }?.also { it.x = x; it.y = y; it.width = size; it.height = size }
    }

    @Test
    fun `daily, pass and boss bar payloads draw on the HUD below the minimap`() {
        // Naming host forces the lazy start before the anchor is set.
        host; Config.setAnchor(BELOW_MINIMAP)
        // With the minimap from y 10 to 110, the quest lines start at y 128 under it, and their x
        // follows the minimap's x = 10.
        minimap(10, 10, 100)
        send(0x08) { writeUTF(DAILY) }
        // Expiry is now plus 48 h plus 30 min. The pass line shows 2 days 0 hours, so the extra
        // half hour is not shown.
        send(0x0B) { writeUTF("""{"enabled":true,"expiresAt":${System.currentTimeMillis() + 48 * 3_600_000L + 1_800_000L}}""") }
        // A count byte, then for each bar three strings and a float progress of 0.5 and 0.25.
        send(0x10) { writeByte(2); for ((skin, p) in listOf("dragon_core" to 0.5f, "wither" to 0.25f)) { writeUTF(skin); writeUTF(skin); writeUTF(skin); writeFloat(p) } }

        val hud = host.hud()
        // Quest lines step 10 px apart, at 128 and 138, and the pass line sits 12 px lower, at
        // 150.
        assertTrue(hud.at().containsAll(listOf("Mine: 3/10" to (10 to 128), "Chop: готово" to (10 to 138), "Проходка: 2 дн. 0 ч." to (10 to 150))))
        assertTrue(hud.at().none { it.first.startsWith("Fish") })
        // Keeps only texture names containing _f, which leaves the fill and frame of each bar in
        // draw order.
        assertEquals(listOf("dragon_core_fill", "dragon_core_frame", "wither_fill", "wither_frame"),
            hud.blits.map { it.texture().path.substringAfterLast('/').removeSuffix(".png") }.filter { "_f" in it })
        // Fill clipped to the progress inside the well: 208 px * 0.5 for the full bar, 104 px * 0.25 for the half one.
        assertTrue(hud.scissors.map { it.x1() - it.x0() }.containsAll(listOf(104, 26)))
        // Clears the minimap session so later tests lay out without it.
        minimap(0, 0, 0)
    }

    @Test
    fun `pass and daily payload rules`() {
        host; send(0x0B) { writeUTF("""{"enabled":true,"expiresAt":null}""") }
        // A null expiry draws the none line in the colour given.
        assertTrue(host.hud().texts.any { it.text() == "Проходка: нет" && it.color() == 0xE0FF6B6B.toInt() })
        send(0x0B) { writeUTF("""{"enabled":false}""") }
        // Five open quests, with Q1 claimed.
        send(0x08) { writeUTF((1..5).joinToString(",", "[", "]") { """{"name":"Q$it","progress":0,"target":1,"complete":false,"claimed":${it == 1}}""" }) }
        // Q1 is hidden because it is claimed and Q5 is left out, so three quest lines remain.
        assertEquals(listOf("Q2: 0/1", "Q3: 0/1", "Q4: 0/1"), texts().map { it.first }.filter { it.startsWith("Q") })
        // The disabled pass payload removes the pass line.
        assertTrue(texts().none { it.first.startsWith("Проходка") })
    }

    @Test
    fun `voice sync bar shows on the HUD and the status card on the title screen`() {
        val t0 = System.currentTimeMillis()
        host.openScreen(host.modMenuScreens(HostTitleScreen()).single { it is HfClientConfigScreen })
        click("Обновить")
        // Waits while the sync is still active or its banner ends before t0 + 8 s, for at most 10
        // s.
        while (HfVoicePackSync.state().let { it.active || it.bannerUntilMs < t0 + 8000 } && System.currentTimeMillis() < t0 + 10_000) Thread.sleep(20)
        // On the default 854x480 window at scale 2, the failure banner is drawn at (123, 188).
        assertTrue(texts().contains("Не удалось получить manifest" to (123 to 188)))
        // At 1920x1080 and scale 2 the title screen lays out its status card at the positions
        // checked below.
        host.mc.window.setSize(1920, 1080, 2.0)
        try {
            host.openScreen(HostTitleScreen())
            val title = host.screenFrame().at()
            assertTrue(title.containsAll(listOf("голоса: ошибка" to (862 to 40), "HF Client" to (830 to 10), "Не удалось получить manifest" to (300 to 488))))
            // A resize builds the title screen again; the status card stays, drawn once.
            host.resize(1920, 1080, 2.0)
            assertEquals(1, host.screenFrame().at().count { it == "голоса: ошибка" to (862 to 40) })
        } finally {
            host.mc.window.setSize(854, 480, 2.0)
            host.openScreen(null)
        }
    }

    @Test
    fun `hello give-up shows its action-bar status once`() {
        host.tick(210)
        // The sync give-up message must appear in the action-bar history exactly once after 210
        // ticks.
        assertEquals(1, host.mc.gui.hud.overlayMessages.count { it.string == "Mod сервера не синхронизирован — обновите сборку или перезайдите" })
    }

    @Test
    fun `the HF button on the pause screen opens client settings whose toggle hides the daily HUD`() {
        host; send(0x08) { writeUTF(DAILY) }
        host.openScreen(HostPauseScreen())
        // The pause-screen button sits at (385, 6).
        assertEquals(385 to 6, widget("Horizon Frontier").let { it.x to it.y })
        click("Horizon Frontier")
        assertTrue(screen() is HfClientConfigScreen)
        // Toggles the daily HUD option. Closing the screen then leaves it saved as false and the
        // quest line undrawn.
        click("HUD ежедневник")
        host.openScreen(null)
        assertEquals(false, saved()["showDailyHud"].asBoolean)
        assertTrue(texts().none { it.first == "Mine: 3/10" })
        // Turns the daily HUD back on for the tests that follow.
        Config.setShowDailyHud(true)
    }

    @Test
    fun `HUD edit screen drags and saves on done, keeps on cancel, resets below the minimap`() {
        host; send(0x08) { writeUTF(DAILY) }
        Config.setAnchor(TOP_LEFT)
        host.openScreen(HfClientConfigScreen(null))
        click("Переместить HUD")
        // The current custom position is where the quest block is drawn, so pressing 2 px inside
        // it starts a drag.
        val (x0, y0) = Config.customX() to Config.customY()
        click(x0 + 2.0, y0 + 2.0)
        // Drags by 40, 30. Pressing Done then saves CUSTOM with the origin moved by exactly that
        // amount.
        screen().mouseDragged(MouseButtonEvent(x0 + 42.0, y0 + 32.0, 0), 40.0, 30.0)
        click("Готово")
        assertEquals(listOf("CUSTOM", "${x0 + 40}", "${y0 + 30}"), listOf("dailyHudAnchor", "dailyHudX", "dailyHudY").map { saved()[it].asString })
        host.openScreen(null)
        assertTrue(texts().contains("Mine: 3/10" to (x0 + 40 to y0 + 30)))

        host.openScreen(HfHudEditScreen(null))
        // A second edit session drags 50 px right and releases, then picks below-minimap.
        click(x0 + 42.0, y0 + 32.0)
        screen().mouseDragged(MouseButtonEvent(x0 + 92.0, y0 + 32.0, 0), 50.0, 0.0)
        screen().mouseReleased(MouseButtonEvent(x0 + 92.0, y0 + 32.0, 0))
        click("Под миникартой")
        // Cancel discards both the drag and the anchor choice, so the first saved position stays.
        click("Отмена")
        assertEquals(Triple(CUSTOM, x0 + 40, y0 + 30), Triple(Config.anchor(), Config.customX(), Config.customY()))
        host.openScreen(HfHudEditScreen(null))
        // In a fresh session, picking below-minimap changes the anchor at once, without Done.
        click("Под миникартой")
        assertEquals(BELOW_MINIMAP, Config.anchor())
    }

    @Test
    fun `Xaero settings sliders, preset, search and relation filters save and steer highlights`() {
        host; Config.setClaimOpacityPreset(ClaimOpacityPreset.NORMAL)
        host.openScreen(HfClientConfigScreen(null))
        click("Xaero")
        val fill = screen().children().filterIsInstance<HfChipSlider>().first { it.message.string == "Заливка" }
        // The press lands 10 px in from the left edge of the track. The drag moves it to the
        // track's midpoint, since the track spans width - 20.
        click(fill.x + 10.0, fill.y + 2.0)
        screen().mouseDragged(MouseButtonEvent(fill.x + 10 + (fill.width - 20) / 2.0, fill.y + 2.0, 0), 130.0, 0.0)
        // The midpoint gives a fill of 127, and moving a slider by hand switches the preset to
        // CUSTOM.
        assertEquals(127 to "CUSTOM", saved()["claimFillOpacity"].asInt to saved()["claimOpacityPreset"].asString)
        // The chunk highlight colour is rebuilt with the new fill opacity.
        assertEquals(ClaimColor.toXaeroHighlightColor("red", 127), ClaimColor.chunkHighlightColors("red")[0])

        // From CUSTOM, pressing the preset button sets fill 230 and border 255, and the slider
        // shows 230.
        click("Пресет")
        assertEquals(listOf(230, 255), listOf(Config.claimFillOpacity(), Config.claimBorderOpacity()))
        assertTrue(screen().children().filterIsInstance<HfChipSlider>().any { it.value() == 230 })

        val zed = ClaimChunk("minecraft:overworld", 0, 0, 7L, "ZED", "Zedland", "red")
        // Inserting into the only edit box saves the search query straight away.
        screen().children().filterIsInstance<EditBox>().single().insertText("zed")
        assertEquals("zed", saved()["claimSearchQuery"].asString)
        // The query matches this claim's tag or name, ZED and Zedland, but not a claim tagged ABC.
        assertEquals(true to false, HfClaimFilter.passes(zed) to HfClaimFilter.passes(zed.copy(clanTag = "ABC", clanName = "Abc")))
        screen().mouseScrolled(fill.x + 5.0, fill.y + 5.0, 0.0, -10.0)
        // After the neutral toggle, the same claim no longer passes the filter.
        click("Нейтрал")
        assertEquals(false, HfClaimFilter.passes(zed))
    }

    @Test
    fun `H cycles the anchor and Shift+arrows nudge the custom position`() {
        // With no screen open, the held keys reach the in-game key handling on tick.
        host.openScreen(null)
        Config.setAnchor(TOP_LEFT)
        val keys = host.mc.window.keysDown
        // Holding H for two ticks moves the anchor from TOP_LEFT to BELOW_MINIMAP. The keys are
        // cleared so they do not act again.
        keys += GLFW.GLFW_KEY_H
        host.tick(2)
        keys.clear()
        assertEquals(BELOW_MINIMAP, Config.anchor())
        Config.setCustomPosition(20, 40)
        // Shift+Up moves the custom y from 40 to 35 and leaves the anchor on CUSTOM.
        keys += listOf(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_UP)
        host.tick(2)
        keys.clear()
        assertEquals(Triple(CUSTOM, 20, 35), Triple(Config.anchor(), Config.customX(), Config.customY()))
        assertTrue(host.mc.gui.hud.overlayMessages.map { it.string }.containsAll(listOf("Ежедневки HUD: под миникартой", "Ежедневки HUD: x=20, y=35")))
    }

    @Test
    fun `anchors place and clamp the block, custom positions stay at or above zero`() {
        host; send(0x0B) { writeUTF("""{"enabled":false}""") }
        // A single ten-character line.
        val lines = listOf("x".repeat(10))
        fun at(anchor: DailyHudAnchor) = Config.setAnchor(anchor).let { HfDailyHudLayout.resolveOrigin(lines) }
        // The scaled screen is 427x240, so with the 8 px margin the right x is 427 - 8 - 60 and
        // the bottom y is 240 - 8 - 10 for this line.
        assertEquals(listOf(8 to 8, 359 to 8, 8 to 222, 359 to 222),
            listOf(TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT).map(::at))
        minimap(0, 0, 0)
        // With no minimap, below-minimap resolves to (8, 142).
        assertEquals(8 to 142, at(BELOW_MINIMAP))
        minimap(400, 180, 40)
        // A minimap at x 400 would push the block off screen, so x is held at the right-corner
        // value 359.
        assertEquals(359 to 166, at(BELOW_MINIMAP))
        minimap(0, 0, 0)
        Config.setCustomPosition(1000, -5)
        // The negative y is stored as 0 while x = 1000 is kept as given.
        assertEquals(1000 to 0, Config.customX() to Config.customY())
        // When drawn, the custom x of 1000 is clamped to the right edge at 359.
        assertEquals(359 to 8, at(CUSTOM))
    }

    @Test
    fun `opacity presets, slider mapping and config load with missing keys`() {
        host
        Config.setClaimOpacityPreset(ClaimOpacityPreset.LIGHT)
        // The light preset sets fill 70 and border 170.
        assertEquals(70 to 170, Config.claimFillOpacity() to Config.claimBorderOpacity())
        Config.setClaimFillOpacity(180); Config.setClaimBorderOpacity(255)
        // Fill 180 with border 255 reads back as NORMAL, so the preset is recognised from the
        // values.
        assertEquals(ClaimOpacityPreset.NORMAL, Config.claimOpacityPreset())

        val changes = mutableListOf<Int>()
        // A 120-px slider over 0..10, starting at 5, that records each value it reports.
        val slider = HfChipSlider(0, 0, 120, 20, "t", 0, 10, 5) { changes += it }
        slider.mouseClicked(MouseButtonEvent(109.0, 5.0, 0), false)
        for (x in listOf(500.0, -5.0)) slider.mouseDragged(MouseButtonEvent(x, 5.0, 0), 0.0, 0.0)
        // The press near the right end gives 9. Dragging past either end gives 10 and then 0,
        // which are clamped to the range.
        assertEquals(listOf(9, 10, 0), changes)

        // An out-of-range fill, a blank preset, a lowercase anchor and an empty search.
        // showDailyHud is missing.
        config.writeText("""{"claimFillOpacity":999,"claimOpacityPreset":" ","dailyHudAnchor":"top_right","claimSearchQuery":""}""")
        Config.load()
        // The fill is clamped to 255, the blank preset falls back to NORMAL, the lowercase anchor
        // parses, and the missing flag defaults to true.
        assertEquals(listOf(255, ClaimOpacityPreset.NORMAL, TOP_RIGHT, true),
            listOf(Config.claimFillOpacity(), Config.claimOpacityPreset(), Config.anchor(), Config.showDailyHud()))
        // Loading writes the file back with the keys it lacked.
        assertTrue(saved().has("showClaimNeutral"))
        config.writeText("[1]")
        Config.load()
        // A JSON array is not an object, so the defaults apply and the file is left as written.
        assertEquals(BELOW_MINIMAP to "[1]", Config.anchor() to config.readText())
        // Restores the base config for the other tests.
        config.writeText(BASE)
        Config.load()
    }
}
