/*
 * Computes where the stacked daily-quest lines and the pass line sit on the scaled GUI screen, and
 * paints the shared panel behind them. Both overlays ask this object for an origin: the daily
 * block starts at the resolved origin, and the pass line is moved down past the daily block's
 * height. Placement depends on the configured anchor, the margin, the screen size, the widest text
 * and, for the minimap anchor, the reported minimap rectangle. The last result is cached in
 * volatile fields, keyed by a string built from those inputs. resolveBlockBounds and
 * captureCurrentAsCustom reuse the same math to report or store the block's position, optionally
 * with preview text.
 */
package dev.dorravo.client.hud

import dev.dorravo.client.config.DailyHudAnchor
import dev.dorravo.client.config.HfClientConfig
import dev.dorravo.client.xaero.XaeroMinimapBounds
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

object HfDailyHudLayout {
    private const val LINE_HEIGHT = 10

    /**
     * Key of the last origin computed by resolveBlockOrigin; a call whose key matches returns
     * originX and originY without recomputing.
     */
    @Volatile
    private var originKey: String = ""

    @Volatile
    private var originX = 0

    @Volatile
    private var originY = 0

    fun lineHeight(): Int = LINE_HEIGHT

    fun stackGap(): Int = STACK_GAP

    fun panelPadX(): Int = PANEL_PAD_X

    fun panelPadY(): Int = PANEL_PAD_Y

    fun resolveOrigin(lines: List<String>): Pair<Int, Int> {
        // When the pass line is also drawn, its 12 extra pixels count toward the block height, so
        // bottom anchors and clamping keep both parts on screen.
        val passExtra = if (HfPassHudOverlay.isShowing()) 12 else 0
        return resolveBlockOrigin(lines, passExtra)
    }

    /**
     * Starts from the daily block's origin and moves down past the daily lines plus a 2-pixel gap,
     * so 3 daily lines give y + 32. With daily lines present it passes the same arguments
     * resolveOrigin uses while the pass is showing, so both reach the same cached origin. With no
     * daily lines the pass line itself is the block.
     */
    fun resolvePassOrigin(passLine: String): Pair<Int, Int> {
        val dailyLines = HfDailyHudOverlay.activeLines()
        val dailyExtra = if (dailyLines.isEmpty()) 0 else 12
        val (x, y) = resolveBlockOrigin(dailyLines.ifEmpty { listOf(passLine) }, dailyExtra)
        val dailyBlockH = if (dailyLines.isEmpty()) 0 else dailyLines.size * LINE_HEIGHT + 2
        return Pair(x, y + dailyBlockH)
    }

    /**
     * Reports the whole stacked block's rectangle. A non-null previewDaily replaces the live daily
     * lines and suppresses the live pass line unless previewPass is given. A blank previewPass
     * means no pass line. An empty previewDaily falls back to two fixed lines, so the box is never
     * empty.
     */
    fun resolveBlockBounds(previewDaily: List<String>? = null, previewPass: String? = null): HfHudBlockBounds {
        val font = Minecraft.getInstance().font
        val dailyLines = previewDaily ?: HfDailyHudOverlay.activeLines()
        val passLine = if (previewPass != null) {
            previewPass.ifBlank { null }
        } else if (previewDaily != null) {
            null
        } else {
            HfPassHudOverlay.currentLine()
        }
        val visualDaily = when {
            dailyLines.isNotEmpty() -> dailyLines
            previewDaily != null -> listOf(
                "\u041a\u0430\u043c\u0435\u043d\u043e\u043b\u043e\u043c: 0/32",
                "\u041d\u043e\u0432\u043e\u0435 \u0438\u043c\u044f: 0/1",
            )
            else -> emptyList()
        }
        // A fixed pass line is added only when previewDaily is an empty list and no previewPass
        // was given.
        val visualPass = passLine ?: if (previewDaily != null && previewPass == null && dailyLines.isEmpty()) {
            "\u041f\u0440\u043e\u0445\u043e\u0434\u043a\u0430: 14 \u0434\u043d. 18 \u0447."
        } else {
            null
        }
        // The pass line adds LINE_HEIGHT plus a 2-pixel gap when daily lines sit above it: 12 with
        // daily lines, 10 without.
        val passExtra = if (visualPass != null) LINE_HEIGHT + if (visualDaily.isEmpty()) 0 else 2 else 0
        // With no daily lines, the pass text, or a single space if there is none, is measured
        // instead.
        val seed = if (visualDaily.isEmpty()) listOf(visualPass ?: " ") else visualDaily
        val (x, y) = resolveBlockOrigin(seed, passExtra)
        // Width is the widest shown line, at least 40. Height adds the 2-pixel gap only when both
        // parts exist, so 2 daily lines and a pass give 20 + 2 + 10 = 32.
        val textW = measureTextWidth(font, buildList {
            addAll(visualDaily)
            visualPass?.let(::add)
        }).coerceAtLeast(40)
        val dailyHeight = visualDaily.size * LINE_HEIGHT
        val passHeight = if (visualPass != null) LINE_HEIGHT else 0
        val gap = if (dailyHeight > 0 && passHeight > 0) 2 else 0
        val textH = (dailyHeight + gap + passHeight).coerceAtLeast(LINE_HEIGHT)
        return HfHudBlockBounds(x, y, textW, textH)
    }

    /**
     * Stores the block's current top-left, so the CUSTOM anchor starts from the point it occupies
     * now, before clamping.
     */
    fun captureCurrentAsCustom(previewDaily: List<String>? = null, previewPass: String? = null) {
        val bounds = resolveBlockBounds(previewDaily, previewPass)
        HfClientConfig.setCustomPosition(bounds.x, bounds.y)
    }

    /**
     * Builds a key from every placement input and returns the cached origin on a match. Otherwise
     * it picks the anchor position, clamps it inside the margins and caches the clamped value. The
     * margin is raised to at least 2.
     */
    private fun resolveBlockOrigin(dailyLines: List<String>, passExtra: Int): Pair<Int, Int> {
        val client = Minecraft.getInstance()
        val font = client.font
        val margin = HfClientConfig.margin().coerceAtLeast(2)
        val screenW = client.window.guiScaledWidth
        val screenH = client.window.guiScaledHeight

        val lineCount = dailyLines.size
        val dailyBlockH = lineCount * LINE_HEIGHT
        val blockH = (dailyBlockH + passExtra).coerceAtLeast(LINE_HEIGHT)
        // With no lines, the width falls back to that of a fixed literal string.
        val maxTextW = dailyLines.maxOfOrNull(font::width) ?: font.width("\u041f\u0440\u043e\u0445\u043e\u0434\u043a\u0430: 00 \u0434\u043d. 00 \u0447.")

        // The minimap rectangle is queried only for BELOW_MINIMAP and goes into the key, so the
        // block follows the minimap when it moves.
        val minimapRect = if (HfClientConfig.anchor() == DailyHudAnchor.BELOW_MINIMAP) {
            XaeroMinimapBounds.query()
        } else {
            null
        }
        // The origin is only recomputed when one of the inputs that affect placement changes.
        val cacheKey = buildString {
            append(dailyLines.hashCode()).append('|')
            append(passExtra).append('|')
            append(HfClientConfig.anchor()).append('|')
            append(margin).append('|')
            append(screenW).append('x').append(screenH).append('|')
            append(maxTextW).append('|')
            append(HfClientConfig.customX()).append(',').append(HfClientConfig.customY()).append('|')
            if (minimapRect != null) {
                append(minimapRect.x).append(',').append(minimapRect.y).append(',').append(minimapRect.bottom)
            }
        }
        if (cacheKey == originKey) return Pair(originX, originY)

        // Right and bottom anchors subtract the text size and the margin; for example, screenW
        // 480, text 100 and margin 4 give x = 376.
        val (x, y) = when (HfClientConfig.anchor()) {
            DailyHudAnchor.TOP_LEFT -> margin to margin
            DailyHudAnchor.BELOW_MINIMAP -> belowMinimap(
                margin = margin,
                screenW = screenW,
                screenH = screenH,
                textW = maxTextW,
                textH = blockH,
                minimapRect = minimapRect,
            )
            DailyHudAnchor.TOP_RIGHT -> screenW - maxTextW - margin to margin
            DailyHudAnchor.BOTTOM_LEFT -> margin to screenH - blockH - margin
            DailyHudAnchor.BOTTOM_RIGHT -> screenW - maxTextW - margin to screenH - blockH - margin
            DailyHudAnchor.CUSTOM -> HfClientConfig.customX() to HfClientConfig.customY()
        }
        // The clamp applies to every anchor, including CUSTOM and the minimap result.
        val clamped = clamp(x, y, maxTextW, blockH, margin, screenW, screenH)
        originKey = cacheKey
        originX = clamped.first
        originY = clamped.second
        return clamped
    }

    fun measureTextWidth(font: Font, lines: List<String>): Int =
        lines.maxOfOrNull(font::width) ?: 0

    /**
     * Paints one panel sized to the widest line and the total line height, padded by PANEL_PAD_X
     * and PANEL_PAD_Y. An empty list draws nothing.
     */
    fun drawStackBackdrop(
        graphics: GuiGraphicsExtractor,
        font: Font,
        textLines: List<String>,
        originX: Int,
        originY: Int,
    ) {
        if (textLines.isEmpty()) return
        val textW = measureTextWidth(font, textLines)
        val textH = textLines.size * LINE_HEIGHT
        HfUiChrome.drawHudBackdrop(
            graphics,
            originX,
            originY,
            textW,
            textH,
            PANEL_PAD_X,
            PANEL_PAD_Y,
        )
    }

    /**
     * Without a minimap rectangle, places the block at the left margin and at margin + 134 down.
     * Otherwise it starts at the minimap's left edge, BELOW_MAP_GAP under its bottom.
     */
    private fun belowMinimap(
        margin: Int,
        screenW: Int,
        screenH: Int,
        textW: Int,
        textH: Int,
        minimapRect: XaeroMinimapBounds.Rect?,
    ): Pair<Int, Int> {
        if (minimapRect == null) {
            return margin to margin + 134
        }
        var x = minimapRect.x
        var y = minimapRect.bottom + BELOW_MAP_GAP
        // Not enough room below the minimap: place the block above it instead.
        if (y + textH > screenH - margin) {
            // The block's bottom then lands 4 pixels above the minimap's top; a top of 10 and a
            // height of 32 give y = -26, which the later clamp raises to the margin.
            y = minimapRect.y - textH - 4
        }
        // coerceAtLeast keeps the range non-empty, since coerceIn throws when the maximum is below
        // the minimum.
        x = x.coerceIn(margin, (screenW - textW - margin).coerceAtLeast(margin))
        return x to y
    }

    private fun clamp(
        x: Int,
        y: Int,
        textW: Int,
        textH: Int,
        margin: Int,
        screenW: Int,
        screenH: Int,
    ): Pair<Int, Int> {
        // On a screen too small for the block, both maxima drop to the margin, so the block pins
        // to the top-left margin instead of coerceIn throwing.
        val maxX = (screenW - textW - margin).coerceAtLeast(margin)
        val maxY = (screenH - textH - margin).coerceAtLeast(margin)
        return x.coerceIn(margin, maxX) to y.coerceIn(margin, maxY)
    }

    private const val BELOW_MAP_GAP = 18
    private const val STACK_GAP = 2
    private const val PANEL_PAD_X = 4
    private const val PANEL_PAD_Y = 3
}
