/*
 * Draws a voice-pack sync progress bar near the bottom of the HUD from the state HfVoicePackSync
 * reports. register places render before the chat element, and render skips the title screen
 * before calling drawBottomBar. drawBottomBar reads the state once, gates on shouldDraw and picks
 * progress, color and label from that same snapshot.
 */
package dev.dorravo.client.hud

import dev.dorravo.client.audio.HfVoicePackSync
import dev.dorravo.client.config.HfClientConfig
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.resources.Identifier
import kotlin.math.PI
import kotlin.math.sin

object HfVoicePackOverlay {
    private val ELEMENT_ID: Identifier = Identifier.fromNamespaceAndPath("dorravo", "voice_pack_sync")

    fun register() {
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, ELEMENT_ID) { graphics, tickCounter ->
            render(graphics, tickCounter)
        }
    }

    /**
     * Hidden when the config flag is off; otherwise shown while syncing or until bannerUntilMs
     * passes, so a result can stay visible after the sync stops.
     */
    fun shouldDraw(state: HfVoicePackSync.SyncState = HfVoicePackSync.state()): Boolean {
        if (!HfClientConfig.showVoiceSyncHud()) {
            return false
        }
        if (state.active) {
            return true
        }
        if (state.bannerUntilMs > System.currentTimeMillis()) {
            return true
        }
        return false
    }

    fun progressOf(state: HfVoicePackSync.SyncState): Float = when {
        // A known total gives the completed share, for example 3 of 12 is 0.25, and the clamp
        // keeps it in 0..1.
        state.total > 0 -> (state.completed.toFloat() / state.total).coerceIn(0f, 1f)
        state.active && state.phase == "manifest" -> {
            // Неопределённая фаза (сверка голосов): бегущий индикатор.
            val t = ((System.currentTimeMillis() % 1200L).toFloat() / 1200f)
            // With no total in the manifest phase, a sine with a 1200 ms period sweeps the fill
            // between 0.15 and 0.5.
            0.15f + 0.35f * ((sin(t * PI.toFloat() * 2f) + 1f) / 2f)
        }
        state.active -> 0.5f
        // Once inactive the bar is full whether or not there was an error; color and label tell
        // the cases apart.
        state.lastError.isNotBlank() -> 1f
        else -> 1f
    }

    fun drawBottomBar(graphics: GuiGraphicsExtractor, screenW: Int, screenH: Int) {
        val state = HfVoicePackSync.state()
        if (!shouldDraw(state)) {
            return
        }
        val mc = Minecraft.getInstance()
        val font = mc.font
        // Uses 42% of the width, clamped to 180..360, so width 480 gives 201 and width 1000 is
        // capped at 360.
        val barW = (screenW * 0.42f).toInt().coerceIn(180, 360)
        val x = (screenW - barW) / 2
        val y = screenH - 40
        val progress = progressOf(state)
        val accent = when {
            // An error counts only when no sync is active, and the label below uses the same rule.
            state.lastError.isNotBlank() && !state.active -> 0xFFE05A5A.toInt()
            state.active -> HfUiChrome.ACCENT
            else -> 0xFF3DEC37.toInt()
        }

        val label = when {
            state.lastError.isNotBlank() && !state.active ->
                state.message.ifBlank { "Голоса: ошибка" }
            state.active && state.total > 0 ->
                "Голоса NPC  ${state.completed}/${state.total}"
            state.active && state.phase == "manifest" ->
                "Проверка голосов NPC…"
            state.active -> "Голоса NPC…"
            else -> state.message.ifBlank { "Голоса NPC" }
        }

        // The panel spans from 16 above y to 12 below it, enclosing the label row at y-12 and the
        // 6-pixel bar at y.
        HfUiChrome.drawPanel(graphics, x - 8, y - 16, x + barW + 8, y + 12, hot = false)

        graphics.text(font, label, x, y - 12, HfUiChrome.TITLE, true)

        // фон полосы
        graphics.fill(x, y, x + barW, y + 6, 0xFF2A3038.toInt())
        // While active, at least 6 pixels are filled so early progress shows; barW 200 at 0.01
        // gives 2, raised to 6.
        val fill = (barW * progress).toInt().coerceAtLeast(if (state.active) 6 else 0).coerceAtMost(barW)
        if (fill > 0) {
            graphics.fill(x, y, x + fill, y + 6, accent)
        }
        if (state.active && state.total > 0) {
            val pct = "${(progress * 100).toInt()}%"
            val tw = font.width(pct)
            // The percentage is right-aligned on the label row.
            graphics.text(font, pct, x + barW - tw, y - 12, HfUiChrome.MUTED, true)
        }
    }

    private fun render(graphics: GuiGraphicsExtractor, tickCounter: DeltaTracker) {
        val mc = Minecraft.getInstance()
        val screen: Screen? = mc.gui.screen()
        // На стартовом экране полосу не рисуем.
        if (screen is TitleScreen) {
            return
        }
        drawBottomBar(graphics, mc.window.guiScaledWidth, mc.window.guiScaledHeight)
    }
}
