/*
 * On each title screen init, hooks a post-draw listener onto the screen. The listener paints a
 * voice-pack status card in the top-right corner and, when enabled, the voice-pack bottom bar. The
 * card is skipped when the status option is off or the layout is COMPACT. Its text comes from the
 * sync state first and the cached index second.
 */
package dev.dorravo.client.hud

import dev.dorravo.client.audio.HfVoicePackCache
import dev.dorravo.client.audio.HfVoicePackSync
import dev.dorravo.client.config.HfClientConfig
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.TitleScreen

/**
 * Статус голосов и нижняя панель на [TitleScreen] через [ScreenEvents.afterExtract].
 */
object HfTitleStatusOverlay {
    fun register() {
        ScreenEvents.AFTER_INIT.register { _, screen, _, _ ->
            if (screen !is TitleScreen) return@register
            // Screen events are reset on every init, such as on resize, so the extract listener
            // is added again each time.
            ScreenEvents.afterExtract(screen).register { _, graphics, _, _, _ ->
                drawTitleChrome(graphics, screen)
            }
        }
    }

    private fun drawTitleChrome(graphics: GuiGraphicsExtractor, screen: TitleScreen) {
        val showStatus = HfClientConfig.showTitleStatus()
        val showVoice = HfVoicePackOverlay.shouldDraw()
        val layout = HfCornerChrome.layout(screen.width, screen.height, titleMenu = true)

        if (showStatus && layout.mode != HfCornerChrome.Mode.COMPACT) {
            val font = screen.getFont()
            val pad = 6
            val sync = HfVoicePackSync.state()
            val index = HfVoicePackCache.loadIndex()
            // An active sync wins over a stored error, and a stored error wins over a known
            // manifest version. So a failed sync shows the error even when a cached version
            // exists.
            val voiceBit = when {
                sync.active -> "\u0441\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f…"
                sync.lastError.isNotBlank() -> "\u0433\u043e\u043b\u043e\u0441\u0430: \u043e\u0448\u0438\u0431\u043a\u0430"
                index.manifestVersion.isNotBlank() -> "\u0433\u043e\u043b\u043e\u0441\u0430 v" + index.manifestVersion
                else -> "\u0433\u043e\u043b\u043e\u0441\u0430 \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u044b"
            }
            val line = voiceBit
            // The width is the text plus 8 px padding on each side, capped at statusMaxW and then
            // raised to at least 72. If statusMaxW is below 72, the minimum wins.
            val cardW = (font.width(line) + 16).coerceAtMost(layout.statusMaxW).coerceAtLeast(72)
            // The card is right-aligned 6 px from the GUI edge and is 16 px tall, with its text
            // inset 8 px across and 4 px down.
            val x1 = graphics.guiWidth() - pad
            val x0 = x1 - cardW
            val y = layout.statusY
            HfUiChrome.drawPanel(graphics, x0, y, x1, y + 16, false)
            graphics.text(font, line, x0 + 8, y + 4, 0xFF9AA7B5.toInt(), false)
        }

        if (showVoice) {
            HfVoicePackOverlay.drawBottomBar(graphics, graphics.guiWidth(), graphics.guiHeight())
        }
    }
}
