/*
 * Draws the shared look of the HF panels: paired base and hot colors, a bordered panel with a left
 * accent strip, a HUD backdrop and centered labels. The float drawPanel mixes each base color
 * toward its hot variant from hover, flash and breath, and can scale the alpha channels. It then
 * fills background, border, accent and sheen in that order, so each later fill paints over the
 * earlier ones.
 */
package dev.dorravo.client.hud

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Единый визуальный стиль для всех HF-панелей.
 */
object HfUiChrome {
    const val BG: Int = 0xB0101820.toInt()
    const val BG_HOT: Int = 0xD0182430.toInt()
    const val BG_PANEL: Int = 0xC0101820.toInt()
    const val BG_HUD: Int = 0x90101820.toInt()

    const val EDGE: Int = 0xFF243040.toInt()
    const val EDGE_HOT: Int = 0xFF3A5060.toInt()

    const val ACCENT: Int = 0xFF2AA199.toInt()
    const val ACCENT_HOT: Int = 0xFF3ECFBF.toInt()

    const val TITLE: Int = 0xFFE8EEF4.toInt()
    const val TITLE_HOT: Int = 0xFFF5F8FB.toInt()

    const val MUTED: Int = 0xFF9AAAB5.toInt()
    const val MUTED_HOT: Int = 0xFFB8C4D0.toInt()

    fun drawPanel(
        graphics: GuiGraphicsExtractor,
        x0: Int, y0: Int, x1: Int, y1: Int,
        hot: Boolean = false,
        accentWidth: Int = 2,
    ) {
        // A hot panel gets hover 1 with no flash or breath.
        drawPanel(graphics, x0, y0, x1, y1, if (hot) 1f else 0f, accentWidth)
    }

    fun drawPanel(
        graphics: GuiGraphicsExtractor,
        x0: Int, y0: Int, x1: Int, y1: Int,
        hover: Float = 0f,
        accentWidth: Int = 2,
        flash: Float = 0f,
        breath: Float = 0f,
        alpha: Float = 1f,
    ) {
        val h = HfUiAnim.smoothstep(hover)
        val f = flash.coerceIn(0f, 1f)
        // Flash adds up to 0.55 on top of hover, capped at 1, so hover 0 and flash 1 give 0.55.
        val blend = (h + f * 0.55f).coerceAtMost(1f)
        val bg = HfUiAnim.lerpArgb(BG, BG_HOT, blend)
        val edge = HfUiAnim.lerpArgb(EDGE, EDGE_HOT, blend)
        // Breath affects only the accent; hover 0, breath 1 and flash 1 give 0.75.
        val accent = HfUiAnim.lerpArgb(
            ACCENT,
            ACCENT_HOT,
            (h + breath * 0.45f + f * 0.3f).coerceAtMost(1f),
        )

        // Scales the color's existing alpha channel, so a channel of 255 with alpha 0.5 becomes
        // 0.5; near-full alpha skips this step.
        val bg2 = if (alpha < 0.999f) HfUiAnim.withAlpha(bg, (bg ushr 24 and 0xFF) / 255f * alpha) else bg
        val ed2 = if (alpha < 0.999f) HfUiAnim.withAlpha(edge, (edge ushr 24 and 0xFF) / 255f * alpha) else edge
        val ac2 = if (alpha < 0.999f) HfUiAnim.withAlpha(accent, (accent ushr 24 and 0xFF) / 255f * alpha) else accent

        graphics.fill(x0, y0, x1, y1, bg2)
        graphics.fill(x0, y0, x1, y0 + 1, ed2)
        graphics.fill(x0, y1 - 1, x1, y1, ed2)
        graphics.fill(x0, y0, x0 + 1, y1, ed2)
        graphics.fill(x1 - 1, y0, x1, y1, ed2)
        if (accentWidth > 0) {
            // A flash above 0.4 widens the strip by one pixel, so the default 2 becomes 3.
            val aw = accentWidth + if (f > 0.4f) 1 else 0
            graphics.fill(x0, y0, x0 + aw, y1, ac2)
        }

        // лёгкая внутренняя подсветка при hover/flash
        if (blend > 0.05f) {
            val sheen = HfUiAnim.withAlpha(0x40FFFFFF, 0.08f * blend * alpha)
            // The sheen starts past the accent strip, on the row just under the top border.
            val inset = accentWidth.coerceAtLeast(1)
            graphics.fill(x0 + inset, y0 + 1, x1 - 1, y0 + 2, sheen)
        }
    }

    /** Лёгкая подложка для компактного HUD. */
    fun drawHudBackdrop(
        graphics: GuiGraphicsExtractor,
        x: Int, y: Int,
        textW: Int, blockH: Int,
        padX: Int = 4, padY: Int = 3,
    ) {
        val x0 = x - padX
        val y0 = y - padY
        val x1 = x + textW + padX
        val y1 = y + blockH + padY
        val breath = HfUiAnim.breath(2800L)
        // Only up to 0.35 of the breath value moves the strip toward ACCENT_HOT.
        val accent = HfUiAnim.lerpArgb(ACCENT, ACCENT_HOT, breath * 0.35f)
        graphics.fill(x0, y0, x1, y1, BG_HUD)
        graphics.fill(x0, y0, x0 + 2, y1, accent)
    }

    fun titleColor(hot: Boolean): Int = if (hot) TITLE_HOT else TITLE
    fun titleColor(hotT: Float): Int = HfUiAnim.lerpArgb(TITLE, TITLE_HOT, HfUiAnim.smoothstep(hotT))
    fun mutedColor(hot: Boolean): Int = if (hot) MUTED_HOT else MUTED
    fun mutedColor(hotT: Float): Int = HfUiAnim.lerpArgb(MUTED, MUTED_HOT, HfUiAnim.smoothstep(hotT))

    fun drawCenteredLabel(
        graphics: GuiGraphicsExtractor,
        font: Font,
        text: String,
        x0: Int, y0: Int, width: Int, height: Int,
        color: Int,
    ) {
        val tw = font.width(text)
        // The offset is floored at 6, so width 100 with text 120 gives -10, raised to 6, and wide
        // text starts inside the box.
        val tx = x0 + ((width - tw) / 2).coerceAtLeast(6)
        // Centers an 8-pixel line, so height 20 gives an offset of 6.
        val ty = y0 + (height - 8) / 2
        graphics.text(font, text, tx, ty, color, false)
    }
}
