/*
 * Builds and draws a settings screen for claim highlighting on Xaero's maps: two map toggles with
 * live previews, an opacity preset and two opacity sliders, a clan search box and four
 * relationship filters. init lays the controls out in one column, records each control's
 * unscrolled Y in scrollEntries and derives the scroll range; applyScroll then moves every
 * recorded widget by the scroll offset and decides whether it is visible and whether it can be
 * clicked. Rendering goes in a fixed order: the panel, then the scissored content and previews,
 * then the scrollbar, the header and the footer, so that the chrome lies over the moving content.
 * Every control writes straight to HfClientConfig and then calls
 * HfClaimHighlights.onVisualSettingsChanged. tick advances openT, which fades the widgets in and
 * sets the alpha used by every draw call.
 */
package dev.dorravo.client.config

import dev.dorravo.client.hud.HfChipButton
import dev.dorravo.client.hud.HfChipCheckbox
import dev.dorravo.client.hud.HfChipCycleButton
import dev.dorravo.client.hud.HfChipSlider
import dev.dorravo.client.hud.HfUiAnim
import dev.dorravo.client.hud.HfUiChrome
import dev.dorravo.client.xaero.ClaimOpacityPreset
import dev.dorravo.client.xaero.HfClaimHighlights
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * Отдельный экран в стиле HF (chip-кнопки, анимация, infographic preview).
 * Content scrolls within a clipped viewport for small screens.
 */
class HfXaeroSettingsScreen(private val parent: Screen?) : Screen(Component.literal("Xaero's · HF")) {

    /**
     * Panel rectangle in screen pixels; init sets it, the draw methods use it, and mouseScrolled
     * uses it for hit testing.
     */
    private var panelX0 = 0
    private var panelY0 = 0
    private var panelX1 = 0
    private var panelY1 = 0
    /**
     * These bound the scrolled viewport between header and footer, and are shared by applyScroll,
     * the scissor, the previews and mouseScrolled.
     */
    private var contentTop = 0
    private var contentBottom = 0
    /**
     * Open animation progress from 0 to 1; init resets it unless keepOpenOnRebuild is set.
     */
    private var openT = 0f

    // Scroll state
    private var contentPad = 14
    /**
     * Scroll offset in pixels; init never resets it and only clamps it to 0..maxScroll, so a
     * rebuild keeps the user's position.
     */
    private var scroll = 0
    private var contentHeight = 0
    private var maxScroll = 0

    /**
     * A value of -1 means no layout yet, and the preview drawing checks for >= 0 before it draws.
     */
    private var minimapPreviewBaseY = -1
    private var worldPreviewBaseY = -1
    private var previewLeft = 0
    private var previewSize = 40

    private var searchBoxBaseY = -1
    /**
     * The render and scroll code guards these with isInitialized, so those paths skip them until
     * init assigns them.
     */
    private lateinit var searchBox: EditBox
    private lateinit var backButton: HfChipButton

    /**
     * Pairs a widget with its Y before scrolling; applyScroll derives the on-screen Y from baseY
     * each time.
     */
    private data class ScrollEntry(val widget: AbstractWidget, val baseY: Int)
    private val scrollEntries = ArrayList<ScrollEntry>()

    /**
     * Set only around the preset rebuild, so that rebuild does not replay the open animation.
     */
    private var keepOpenOnRebuild = false

    private data class Metrics(
        val compact: Boolean,
        val contentW: Int,
        val pad: Int,
        val margin: Int,
        val header: Int,
        val row: Int,
        val sliderH: Int,
        val gap: Int,
        val section: Int,
    ) {
        companion object {
            fun forScreen(screenW: Int, screenH: Int): Metrics {
                // The layout is compact when either dimension is small. For example, on a 300x300
                // screen height < 320, so contentW = min(280, 300-32) = 268 and row = 18.
                val compact = screenH < 320 || screenW < 360
                return Metrics(
                    compact = compact,
                    contentW = (if (compact) 280 else 300).coerceAtMost(screenW - 32),
                    pad = if (compact) 10 else 14,
                    margin = if (screenH < 250) 4 else 8,
                    header = if (compact) 28 else 34,
                    row = if (compact) 18 else 22,
                    sliderH = if (compact) 24 else 28,
                    gap = if (compact) 4 else 6,
                    section = if (compact) 8 else 12,
                )
            }
        }
    }

    override fun init() {
        // The layout is rebuilt from scratch, and scrollEntries must be cleared with the widgets
        // or applyScroll would keep moving removed widgets.
        clearWidgets()
        scrollEntries.clear()
        if (!keepOpenOnRebuild) openT = 0f

        val m = Metrics.forScreen(width, height)
        contentPad = m.pad
        val contentW = m.contentW
        // The panel is centred horizontally. For a width of 640, contentW 300 and pad 14, the
        // panel is 328 wide, so X0 = 156 and X1 = 484.
        panelX0 = (width - (contentW + m.pad * 2)) / 2
        panelY0 = m.margin
        panelX1 = panelX0 + contentW + m.pad * 2
        val footerH = m.row + m.pad
        // Height is capped at 280 (240 when compact). For a height of 480 that gives min(472, 288)
        // = 288; for a height of 250 in compact mode it gives min(242, 248) = 242.
        panelY1 = (height - m.margin).coerceAtMost(panelY0 + (if (m.compact) 240 else 280))

        // Viewport for scrollable content.
        contentTop = panelY0 + m.header
        // Non-compact example: contentTop = 8+34 = 42, footerH = 22+14 = 36, contentBottom =
        // 288-36 = 252, so the viewport is 210 pixels tall.
        contentBottom = panelY1 - footerH
        val viewportH = contentBottom - contentTop

        val left = panelX0 + m.pad
        var y = contentTop

        // Returns the current slot top and moves y past the slot plus one gap, so each call
        // reserves a vertical slot.
        fun next(h: Int = m.row): Int {
            val slot = y
            y += h + m.gap
            return slot
        }

        // Every scrolled widget must pass through here; anything added only with
        // addRenderableWidget is never moved by applyScroll.
        fun place(w: AbstractWidget, baseY: Int): AbstractWidget {
            scrollEntries += ScrollEntry(w, baseY)
            addRenderableWidget(w)
            return w
        }

        previewSize = if (m.compact) 34 else 40
        // The previews sit flush with the right edge, and the toggles shrink by the preview width
        // plus one gap to make room.
        previewLeft = left + contentW - previewSize
        val toggleW = contentW - previewSize - m.gap

        // The base Y is recorded before next() advances y, because the preview is drawn level with
        // its toggle.
        minimapPreviewBaseY = y
        place(
            HfChipCheckbox(
                left,
                y,
                toggleW,
                m.row,
                if (m.compact) "Minimap" else "Xaero's Minimap",
                HfClientConfig.xaeroMinimapHighlights(),
            ) { v ->
                HfClientConfig.setXaeroMinimapHighlights(v)
                HfClaimHighlights.onVisualSettingsChanged()
            }.apply { setTooltip(Tooltip.create(Component.literal("Приваты кланов на миникарте Xaero’s."))) },
            next(previewSize.coerceAtLeast(m.row)),
        )

        worldPreviewBaseY = y
        place(
            HfChipCheckbox(
                left,
                y,
                toggleW,
                m.row,
                if (m.compact) "World Map" else "Xaero's World Map",
                HfClientConfig.xaeroWorldMapHighlights(),
            ) { v ->
                HfClientConfig.setXaeroWorldMapHighlights(v)
                HfClaimHighlights.onVisualSettingsChanged()
            }.apply { setTooltip(Tooltip.create(Component.literal("Приваты кланов на карте мира Xaero’s."))) },
            next(previewSize.coerceAtLeast(m.row)),
        )

        y += m.section

        // CUSTOM is left out of the cycle, and a stored CUSTOM is shown as NORMAL.
        val presets = ClaimOpacityPreset.entries.filter { it != ClaimOpacityPreset.CUSTOM }
        val currentPreset = HfClientConfig.claimOpacityPreset().let {
            if (it == ClaimOpacityPreset.CUSTOM) ClaimOpacityPreset.NORMAL else it
        }
        place(
            HfChipCycleButton(left, y, contentW, m.row, "Пресет", presets, currentPreset, { it.labelRu }) { p ->
                HfClientConfig.setClaimOpacityPreset(p)
                HfClaimHighlights.onVisualSettingsChanged()
                // rebuildWidgets runs init again, so the sliders are recreated and read their
                // values from HfClientConfig afresh. The flag is cleared right after, so later
                // inits restart the animation.
                keepOpenOnRebuild = true
                rebuildWidgets()
                keepOpenOnRebuild = false
            }.apply { setTooltip(Tooltip.create(Component.literal("лёгкий / норма / ярко — заливка и границы сразу."))) },
            next(),
        )

        // The slider value from 0 to 255 is stored as is; the previews divide it by 255 to get an
        // alpha factor.
        place(
            HfChipSlider(
                left,
                y,
                contentW,
                m.sliderH,
                "Заливка",
                0,
                255,
                HfClientConfig.claimFillOpacity(),
            ) { v ->
                HfClientConfig.setClaimFillOpacity(v)
                HfClaimHighlights.onVisualSettingsChanged()
            }.apply { setTooltip(Tooltip.create(Component.literal("Заливка приватов кланов (0–255)."))) },
            next(m.sliderH),
        )

        place(
            HfChipSlider(
                left,
                y,
                contentW,
                m.sliderH,
                "Границы",
                0,
                255,
                HfClientConfig.claimBorderOpacity(),
            ) { v ->
                HfClientConfig.setClaimBorderOpacity(v)
                HfClaimHighlights.onVisualSettingsChanged()
            }.apply { setTooltip(Tooltip.create(Component.literal("Контур приватов кланов (0–255)."))) },
            next(m.sliderH),
        )

        y += m.section

        searchBoxBaseY = y
        // The box is inset 2 px on each side of its slot, and drawScrollableContent draws a panel
        // 2 px outside it to act as the border.
        searchBox = EditBox(
            font,
            left + 2,
            y + 2,
            contentW - 4,
            m.row - 4,
            Component.literal("Поиск клана"),
        ).apply {
            setMaxLength(48)
            setBordered(false)
            setTextColor(0xFFE8EEF4.toInt())
            // The value is set before the responder is attached, so loading the stored query does
            // not write it back or trigger a refresh.
            value = HfClientConfig.claimSearchQuery()
            setHint(Component.literal("тег / имя клана"))
            // Each edit saves the query and refreshes the highlights right away.
            setResponder { HfClientConfig.setClaimSearchQuery(it); HfClaimHighlights.onVisualSettingsChanged() }
            setTooltip(Tooltip.create(Component.literal("Фильтр приватов по тегу или имени.")))
        }
        place(searchBox, next(m.row + 2))

        // Two columns with one gap between them. For contentW 300 and gap 6, half = 147 and the
        // second column starts at left+153.
        val half = (contentW - m.gap) / 2
        // Both checkboxes of a row share rowY, so next() is called only once per row.
        var rowY = next()
        place(
            HfChipCheckbox(left, rowY, half, m.row, "Мой", HfClientConfig.showClaimMine()) { v ->
                HfClientConfig.setShowClaimMine(v)
                HfClaimHighlights.onVisualSettingsChanged()
            },
            rowY,
        )
        place(
            HfChipCheckbox(left + half + m.gap, rowY, half, m.row, "Союз", HfClientConfig.showClaimAlly()) { v ->
                HfClientConfig.setShowClaimAlly(v)
                HfClaimHighlights.onVisualSettingsChanged()
            },
            rowY,
        )
        rowY = next()
        place(
            HfChipCheckbox(left, rowY, half, m.row, "Враг", HfClientConfig.showClaimEnemy()) { v ->
                HfClientConfig.setShowClaimEnemy(v)
                HfClaimHighlights.onVisualSettingsChanged()
            },
            rowY,
        )
        place(
            HfChipCheckbox(left + half + m.gap, rowY, half, m.row, "Нейтрал", HfClientConfig.showClaimNeutral()) { v ->
                HfClientConfig.setShowClaimNeutral(v)
                HfClaimHighlights.onVisualSettingsChanged()
            },
            rowY,
        )

        // y already includes the gap left by the last next(). The pad adds space at the bottom.
        // For example, with y ending at 452 and contentTop 42, contentHeight is 424 and maxScroll
        // is 424-210 = 214.
        contentHeight = y - contentTop + m.pad
        maxScroll = (contentHeight - viewportH).coerceAtLeast(0)
        // If the layout shrank on a rebuild or resize, this pulls an old scroll value back into
        // range.
        scroll = scroll.coerceIn(0, maxScroll)

        // Back button sticky at the bottom (not scrolled).
        val backY = contentBottom + m.pad / 2
        backButton = HfChipButton(
            left,
            backY,
            contentW,
            m.row,
            Component.literal("Готово"),
        ) { onClose() }
        addRenderableWidget(backButton)

        // Places every scrolled widget for the current offset; without this call they would keep
        // their unscrolled Y.
        applyScroll()
    }

    private fun applyScroll() {
        for (e in scrollEntries) {
            // For example, baseY 200 with scroll 30 puts the widget at Y 170.
            val screenY = e.baseY - scroll
            e.widget.y = screenY
            // A widget stays visible while any part of it overlaps the viewport, and the scissor
            // clips the rest. It is only clickable once it lies wholly between contentTop and
            // contentBottom, so a row half hidden under the header or the footer cannot be hit.
            val visible = screenY + e.widget.height > contentTop && screenY < contentBottom
            e.widget.visible = visible
            e.widget.active = visible && screenY >= contentTop && screenY + e.widget.height <= contentBottom
        }
        // The loop moved the box to its slot top, so the 2 px inset from construction is added
        // back here.
        if (::searchBox.isInitialized) {
            searchBox.y = searchBoxBaseY - scroll + 2
        }
    }

    override fun tick() {
        super.tick()
        // Steps of 0.09 reach 1 on the twelfth tick (11 steps give 0.99, and the clamp stops the
        // next one at 1).
        openT = (openT + 0.09f).coerceAtMost(1f)
        fadeWidgets(HfUiAnim.easeOutCubic(openT))
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // The wheel is taken only when there is something to scroll and the cursor is over the
        // viewport; otherwise the event goes to the default handling.
        if (maxScroll > 0 && mouseX >= panelX0 && mouseX <= panelX1 && mouseY >= contentTop && mouseY <= contentBottom) {
            // Each notch moves 14 px, and wheel-up (positive scrollY) lowers the offset. For
            // example, scroll 20 with one notch up gives 6, and another notch clamps it to 0.
            scroll = (scroll - (scrollY * 14).toInt()).coerceIn(0, maxScroll)
            applyScroll()
            return true
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
    }

    override fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        extractMenuBackground(graphics)

        val t = HfUiAnim.easeOutCubic(openT)
        // The whole screen fades from 0.4 to full opacity as the eased progress goes from 0 to 1.
        val alpha = (0.4f + 0.6f * t).coerceIn(0f, 1f)
        // The pulse is multiplied by t, so it is at zero when the screen opens and reaches its
        // full 0.25 scale once the animation ends.
        val breath = HfUiAnim.breath(3200L) * 0.25f * t

        HfUiChrome.drawPanel(
            graphics, panelX0, panelY0, panelX1, panelY1,
            breath = breath, alpha = alpha,
        )

        val dividerColor = HfUiAnim.withAlpha(0xFF243040.toInt(), alpha * 0.8f)
        // Dividers at the top and bottom edges of the viewport.
        graphics.fill(panelX0 + 8, contentTop - 1, panelX1 - 4, contentTop, dividerColor)
        graphics.fill(panelX0 + 8, contentBottom, panelX1 - 4, contentBottom + 1, dividerColor)

        // Draw content (scroll-aware widgets + previews) inside scissor.
        drawScrollableContent(graphics, mouseX, mouseY, delta, alpha)

        // Scrollbar.
        if (maxScroll > 0) drawScrollBar(graphics, alpha)

        // Header drawn after content so opaque chrome masks moving widgets.
        drawHeaderOverlay(graphics, alpha)

        // Footer with Back button, drawn after content so the button is never occluded.
        drawFooter(graphics, mouseX, mouseY, delta, alpha)
    }

    private fun drawScrollableContent(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float, alpha: Float) {
        // Footer button is painted later (outside scissor); keep it hidden here to avoid double-draw.
        val backWasVisible = if (::backButton.isInitialized) backButton.visible else false
        if (::backButton.isInitialized) backButton.visible = false

        // Scissor to the viewport between header and footer.
        graphics.enableScissor(panelX0 + 1, contentTop, panelX1 - 1, contentBottom)
        // try/finally makes sure the scissor is disabled and the button's visibility restored even
        // if drawing throws.
        try {
            if (::searchBox.isInitialized && searchBox.visible) {
                HfUiChrome.drawPanel(graphics, searchBox.x - 2, searchBox.y - 2, searchBox.x + searchBox.width + 2, searchBox.y + searchBox.height + 2, alpha = alpha)
            }

            // Previews aligned to scrolled widget Y.
            val minimapY = minimapPreviewBaseY - scroll
            val worldY = worldPreviewBaseY - scroll
            // The previews use the same partial overlap test as applyScroll, so they appear and
            // disappear together with their toggles.
            if (minimapPreviewBaseY >= 0 && minimapY + previewSize > contentTop && minimapY < contentBottom) {
                drawMinimapPreview(graphics, previewLeft, minimapY, previewSize, alpha)
            }
            if (worldPreviewBaseY >= 0 && worldY + previewSize > contentTop && worldY < contentBottom) {
                drawWorldMapPreview(graphics, previewLeft, worldY, previewSize, alpha)
            }

            // Draw all widgets inside the scissor (filtered by scroll Y within viewport).
            super.extractRenderState(graphics, mouseX, mouseY, delta)
        } finally {
            graphics.disableScissor()
            // Restore button visibility for the footer paint pass.
            if (::backButton.isInitialized) backButton.visible = backWasVisible
        }
    }

    private fun drawFooter(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float, alpha: Float) {
        // The footer is skipped entirely if the button has not been created or is hidden.
        if (!::backButton.isInitialized || !backButton.visible) return
        val accentFill = HfUiAnim.withAlpha(0xC0101820.toInt(), 0.7529412f * alpha)
        // Covers the strip from contentBottom to the panel bottom before the button is drawn,
        // painting over any content that reaches it.
        graphics.fill(panelX0 + 3, contentBottom, panelX1, panelY1, accentFill)
        graphics.fill(panelX0, contentBottom, panelX0 + 3, panelY1, HfUiAnim.withAlpha(0xFF2AA198.toInt(), alpha))
        graphics.fill(panelX0 + 8, contentBottom, panelX1 - 4, contentBottom + 1, HfUiAnim.withAlpha(0xFF243040.toInt(), alpha * 0.8f))
        // The button is drawn here directly, because it was hidden during the super pass.
        backButton.paintChip(graphics, mouseX, mouseY, delta)
    }

    private fun drawHeaderOverlay(graphics: GuiGraphicsExtractor, alpha: Float) {
        val accentFill = HfUiAnim.withAlpha(0xC0101820.toInt(), 0.7529412f * alpha)
        // Covers the header strip down to contentTop, with an accent bar on the left and a top
        // edge line; the title goes at panelY0+8 and the subtitle 10 px below it.
        graphics.fill(panelX0 + 3, panelY0, panelX1, contentTop, accentFill)
        graphics.fill(panelX0, panelY0, panelX0 + 3, contentTop, HfUiAnim.withAlpha(0xFF2AA198.toInt(), alpha))
        graphics.fill(panelX0, panelY0, panelX1, panelY0 + 1, HfUiAnim.withAlpha(0xFF243040.toInt(), alpha))
        val ty = panelY0 + 8
        graphics.centeredText(font, title, width / 2, ty, HfUiAnim.withAlpha(0xFFE8EEF4.toInt(), alpha))
        graphics.centeredText(
            font,
            Component.literal("Интеграция с картами"),
            width / 2,
            ty + 10,
            HfUiAnim.withAlpha(0xFF9AA7B5.toInt(), alpha),
        )
        val dividerColor = HfUiAnim.withAlpha(0xFF243040.toInt(), alpha * 0.8f)
        graphics.fill(panelX0 + 8, contentTop - 1, panelX1 - 4, contentTop, dividerColor)
    }

    private fun drawScrollBar(graphics: GuiGraphicsExtractor, alpha: Float) {
        val barW = 3
        // Centres the 3 px bar inside the right padding column. With a pad of 14 that is panelX1 -
        // 14 + 5 = panelX1 - 9.
        val barX = panelX1 - contentPad + (contentPad - barW) / 2
        val trackTop = contentTop + 2
        val trackBot = contentBottom - 2
        val trackH = (trackBot - trackTop).coerceAtLeast(1)
        val visH = contentBottom - contentTop
        // The thumb is proportional to the visible share of the content but at least 14 px. For
        // example, track 206, view 210 and content 424 give 102.
        val thumbH = (trackH.toFloat() * visH / contentHeight.toFloat()).toInt().coerceIn(14, trackH)
        val frac = if (maxScroll > 0) scroll.toFloat() / maxScroll else 0f
        // The thumb slides across the free track in proportion to the scroll. For example, at half
        // of maxScroll with track 206 and thumb 102, it sits 52 px below trackTop.
        val thumbY = trackTop + ((trackH - thumbH) * frac).toInt()

        graphics.fill(barX, trackTop, barX + barW, trackBot, HfUiAnim.withAlpha(0xFF243040.toInt(), alpha * 0.45f))
        graphics.fill(barX, thumbY, barX + barW, thumbY + thumbH, HfUiAnim.withAlpha(0xFF2AA198.toInt(), alpha))
    }

    override fun onClose() {
        // Returns to the screen this one was opened from.
        minecraft.gui.setScreen(parent)
    }

    private fun drawMinimapPreview(graphics: GuiGraphicsExtractor, x: Int, y: Int, size: Int, alpha: Float) {
        val on = HfClientConfig.xaeroMinimapHighlights()
        // When this map's highlights are off, the whole preview is drawn at 35% of the screen
        // alpha.
        val dim = if (on) 1f else 0.35f
        val a = alpha * dim

        val cx = x + size / 2
        val cy = y + size / 2
        // For size 40 the radius is 19, so the disc spans 39 pixels.
        val r = size / 2 - 1

        for (py in -r..r) {
            for (px in -r..r) {
                // The disc is drawn one pixel at a time. The test ((px + py*3) and 7) < 3 picks
                // the first colour for 3 of every 8 values, which forms diagonal stripes; for
                // example (0,0) gives 0 and the first colour, while (3,0) gives 3 and the second
                // colour.
                if (px * px + py * py <= r * r) {
                    val terrain = if ((px + py * 3) and 7 < 3) 0xFF3A5A3A.toInt() else 0xFF2A4060.toInt()
                    graphics.fill(cx + px, cy + py, cx + px + 1, cy + py + 1, HfUiAnim.withAlpha(terrain, a))
                }
            }
        }

        if (on) {
            // Stored opacities are turned into factors; for example, 128 gives about 0.5.
            val fill = HfClientConfig.claimFillOpacity() / 255f
            val border = HfClientConfig.claimBorderOpacity() / 255f
            val rgb = 0xFFFF5555.toInt()
            // The claim marker is an 11x10 rectangle just off centre. Its fill is scaled by 0.85,
            // and its four 1 px edges use the border opacity.
            val mx0 = cx - 6
            val my0 = cy - 4
            val mx1 = cx + 5
            val my1 = cy + 6
            graphics.fill(mx0, my0, mx1, my1, HfUiAnim.withAlpha(rgb, a * fill * 0.85f))
            graphics.fill(mx0, my0, mx1, my0 + 1, HfUiAnim.withAlpha(rgb, a * border))
            graphics.fill(mx0, my1 - 1, mx1, my1, HfUiAnim.withAlpha(rgb, a * border))
            graphics.fill(mx0, my0, mx0 + 1, my1, HfUiAnim.withAlpha(rgb, a * border))
            graphics.fill(mx1 - 1, my0, mx1, my1, HfUiAnim.withAlpha(rgb, a * border))
        }

        // A small 3x3 mark near the top of the disc, drawn even when highlights are off.
        graphics.fill(cx - 1, cy - r + 3, cx + 2, cy - r + 6, HfUiAnim.withAlpha(0xFFE8EEF4.toInt(), a))
    }

    private fun drawWorldMapPreview(graphics: GuiGraphicsExtractor, x: Int, y: Int, size: Int, alpha: Float) {
        val on = HfClientConfig.xaeroWorldMapHighlights()
        val dim = if (on) 1f else 0.35f
        val a = alpha * dim

        // A square background with horizontal bands every 3 px, each band 2 px tall and inset 2 px
        // from the sides. The band colour alternates because gy/3 counts 0, 1, 2 and so on.
        graphics.fill(x, y, x + size, y + size, HfUiAnim.withAlpha(0xFF1A2430.toInt(), a))
        var gy = 0
        while (gy < size) {
            val col = if ((gy / 3) % 2 == 0) 0xFF355A38.toInt() else 0xFF2C4A68.toInt()
            graphics.fill(x + 2, y + gy + 2, x + size - 2, y + gy + 4, HfUiAnim.withAlpha(col, a * 0.9f))
            gy += 3
        }

        if (on) {
            val fill = HfClientConfig.claimFillOpacity() / 255f
            val border = HfClientConfig.claimBorderOpacity() / 255f
            val rgb = 0xFF55FFFF.toInt()
            // The marker's inset depends on size. For size 40 it spans x+10..x+32 and y+12..y+30,
            // with fill scaled by 0.75.
            val mx0 = x + 10
            val my0 = y + 12
            val mx1 = x + size - 8
            val my1 = y + size - 10
            graphics.fill(mx0, my0, mx1, my1, HfUiAnim.withAlpha(rgb, a * fill * 0.75f))
            graphics.fill(mx0, my0, mx1, my0 + 1, HfUiAnim.withAlpha(rgb, a * border))
            graphics.fill(mx0, my1 - 1, mx1, my1, HfUiAnim.withAlpha(rgb, a * border))
            graphics.fill(mx0, my0, mx0 + 1, my1, HfUiAnim.withAlpha(rgb, a * border))
            graphics.fill(mx1 - 1, my0, mx1, my1, HfUiAnim.withAlpha(rgb, a * border))
        }

        // A 1 px frame drawn last, so it sits over the bands and the marker.
        graphics.fill(x, y, x + size, y + 1, HfUiAnim.withAlpha(0xFF243040.toInt(), a))
        graphics.fill(x, y + size - 1, x + size, y + size, HfUiAnim.withAlpha(0xFF243040.toInt(), a))
        graphics.fill(x, y, x + 1, y + size, HfUiAnim.withAlpha(0xFF243040.toInt(), a))
        graphics.fill(x + size - 1, y, x + size, y + size, HfUiAnim.withAlpha(0xFF243040.toInt(), a))
    }
}
