/*
 * Works out where the corner button and its status text go for a given screen size. The mode comes
 * from fixed width and height thresholds, and a title menu narrower than 780 px is forced to
 * COMPACT. The button width comes from the font width of the labels for that mode. The button is
 * right-aligned, and it is pinned either to the top or, in the title menu, above the bottom edge,
 * with the status line placed next to it.
 */
package dev.dorravo.client.hud

import dev.dorravo.client.DorraVoClientMod

import net.minecraft.client.Minecraft

/**
 * Геометрия и лейблы угловой кнопки «HF Client». При узком окне кнопка
 * становится компактной ("HF"); в title-меню она может крепиться к низу экрана.
 */
object HfCornerChrome {
    data class Layout(
        val mode: Mode,
        val btnW: Int,
        val btnH: Int,
        val btnX: Int,
        val btnY: Int,
        val statusY: Int,
        val statusMaxW: Int,
        val bottomAnchor: Boolean,
    )

    /** Геометрия кнопки и статуса по размеру экрана; ширина считается по шрифту клиента. */
    fun layout(screenW: Int, screenH: Int, titleMenu: Boolean = false): Layout {
        val pad = 6
        /**
         * Either dimension alone can lower the mode: 500×600 is SINGLE and 400×900 is COMPACT.
         */
        var mode =
            if (screenW < 420 || screenH < 260) Mode.COMPACT
            else if (screenW < 560 || screenH < 320) Mode.SINGLE
            else Mode.TALL
        if (titleMenu && screenW < 780) {
            mode = Mode.COMPACT
        }
        val (label1, label2) = labels(mode)
        val font = Minecraft.getInstance().font
        val btnW = when (mode) {
            // "HF" plus 16 px padding is raised to at least 36 px.
            Mode.COMPACT -> (font.width(label1) + 16).coerceIn(36, 56)
            Mode.SINGLE -> (font.width(label1) + 18).coerceIn(88, 140)
            Mode.TALL -> {
                val tw1 = font.width(label1)
                val tw2 = font.width(label2)
                (maxOf(tw1, tw2) + 18).coerceIn(108, 150)
            }
        }
        val btnH = if (mode == Mode.TALL) 26 else 16
        /**
         * In the title menu only a TALL button on a screen at least 900 px wide stays at the top;
         * at 850 px it is still anchored to the bottom.
         */
        val bottomAnchor = titleMenu && (mode != Mode.TALL || screenW < 900)
        val btnX = screenW - pad - btnW
        val copyrightClearance = 28
        /**
         * Leaves 28 px below the button; on very short screens coerceAtLeast keeps it at least pad
         * from the top. Example: height 300 with a 16 px button gives y 250.
         */
        val btnY = if (bottomAnchor) (screenH - pad - btnH - copyrightClearance).coerceAtLeast(pad) else pad
        /**
         * When anchored to the bottom the status line sits above the button, with a 16 px row and
         * a 4 px gap; otherwise it sits 4 px below.
         */
        val statusY = if (bottomAnchor) {
            (btnY - 4 - 16).coerceAtLeast(pad)
        } else {
            btnY + btnH + 4
        }
        /**
         * The status width is a third of the screen, kept between 80 and 160: width 300 gives 100,
         * and 600 gives 160.
         */
        return Layout(mode, btnW, btnH, btnX, btnY, statusY, statusMaxW = (screenW / 3).coerceIn(80, 160), bottomAnchor)
    }

    /**
     * Only TALL has a second line; the other modes return an empty second string, which layout
     * does not read for them.
     */
    fun labels(mode: Mode): Pair<String, String> {
        val ver = DorraVoClientMod.MOD_VERSION
        return when (mode) {
            Mode.COMPACT -> "HF" to ""
            Mode.SINGLE -> "HF Client  v$ver" to ""
            Mode.TALL -> "HF Client" to "v$ver  · настройки"
        }
    }

    enum class Mode { COMPACT, SINGLE, TALL }
}
