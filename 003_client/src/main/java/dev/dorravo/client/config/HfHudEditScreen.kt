/*
 * Lets the player move the daily-task HUD block by dragging a preview of it on a dedicated screen.
 * Preview text comes from the live overlays, or sample lines when they have nothing to show, and
 * stays fixed while the screen is open. init() has the layout store the block's current spot as
 * the custom position and seeds liveX/liveY from it. The mouse handlers then move liveX/liveY, and
 * each frame draws the preview and an outline there. Releasing a drag or pressing Done writes
 * liveX/liveY to the config.
 */
package dev.dorravo.client.config

import dev.dorravo.client.hud.HfChipButton
import dev.dorravo.client.hud.HfDailyHudLayout
import dev.dorravo.client.hud.HfDailyHudOverlay
import dev.dorravo.client.hud.HfHudBlockBounds
import dev.dorravo.client.hud.HfPassHudOverlay
import dev.dorravo.client.hud.HfUiAnim
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component

/** Перетаскивание блока HUD мышью. */
class HfHudEditScreen(private val parent: Screen?) :
    Screen(Component.literal("Перемещение HUD")) {

    private val previewDaily: List<String>
    private val previewPass: String

    private var dragging = false
    /**
     * Cursor offset from the block's top-left at press time, so the block does not jump to the
     * cursor: a press at (130,60) on a block at (100,50) gives 30,10, and a cursor at (200,90)
     * then puts the block at (170,80).
     */
    private var dragOffX = 0
    private var dragOffY = 0
    /**
     * Position drawn and hit-tested on this screen; it only reaches the config through
     * commitLive().
     */
    private var liveX = 0
    private var liveY = 0
    /**
     * Fade-in progress from 0 to 1, raised by 0.1 per tick, so it is fully faded in after ten
     * ticks.
     */
    private var openT = 0f
    private var hoverOutline = 0f
    /**
     * Snapshot of the config from when the screen object is built, before init() overwrites the
     * custom position.
     */
    private val savedAnchor = HfClientConfig.anchor()
    private val savedX = HfClientConfig.customX()
    private val savedY = HfClientConfig.customY()

    init {
        val liveDaily = HfDailyHudOverlay.activeLines()
        val livePass = HfPassHudOverlay.currentLine()
        // Sample lines make sure there is always a block to grab, even when no daily tasks are
        // active.
        previewDaily = if (liveDaily.isNotEmpty()) {
            liveDaily
        } else {
            listOf(
                "Каменолом: 0/32",
                "Новое имя: 0/1",
                "Мастер чар: 0/5"
            )
        }
        previewPass = livePass ?: "Проходка: 14 дн. 18 ч."
    }

    override fun init() {
        clearWidgets()
        openT = 0f
        // Must run before reading customX/customY so liveX/liveY start where the HUD currently
        // sits.
        HfDailyHudLayout.captureCurrentAsCustom(previewDaily, previewPass)
        liveX = HfClientConfig.customX()
        liveY = HfClientConfig.customY()

        // Three 100-pixel buttons with 4-pixel gaps, spanning cx-154 to cx+154.
        val cx = width / 2
        addRenderableWidget(
            HfChipButton(cx - 154, height - 28, 100, 20, Component.literal("Готово")) {
                commitLive()
                onClose()
            }
        )
        addRenderableWidget(
            HfChipButton(cx - 50, height - 28, 100, 20, Component.literal("Под миникартой")) {
                // Ends any drag in progress so a held mouse cannot move the block off the snapped
                // spot.
                dragging = false
                HfClientConfig.setAnchor(DailyHudAnchor.BELOW_MINIMAP)
                // Bounds are resolved after the anchor change, so they give the below-minimap
                // placement.
                val b = HfDailyHudLayout.resolveBlockBounds(previewDaily, previewPass)
                liveX = b.x
                liveY = b.y
            }
        )
        addRenderableWidget(
            HfChipButton(cx + 54, height - 28, 100, 20, Component.literal("Отмена")) {
                // Puts back the position and anchor the config held when the screen opened.
                HfClientConfig.setCustomPosition(savedX, savedY)
                HfClientConfig.setAnchor(savedAnchor)
                onClose()
            }
        )
    }

    override fun tick() {
        super.tick()
        openT = (openT + 0.1f).coerceAtMost(1f)
        fadeWidgets(HfUiAnim.easeOutCubic(openT))
    }

    override fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        extractMenuBackground(graphics)
        val a = HfUiAnim.easeOutCubic(openT)
        val titleA = HfUiAnim.withAlpha(-1511692, a)
        val muted = HfUiAnim.withAlpha(-6641739, a)
        val accent = -12660801
        graphics.centeredText(font, Component.literal("Перетащите блок ежедневок ЛКМ"), width / 2, 16, titleA)
        graphics.centeredText(font, Component.literal("x=$liveX  y=$liveY  ·  ${HfClientConfig.anchor().displayName()}"), width / 2, 28, muted)

        val lines = previewDaily + previewPass
        HfDailyHudLayout.drawStackBackdrop(graphics, font, lines, liveX, liveY)

        // Stacks the daily lines one line height apart, then adds stackGap before the pass line.
        var yy = liveY
        val lineH = HfDailyHudLayout.lineHeight()
        for (line in previewDaily) {
            graphics.text(font, line, liveX, yy, HfUiAnim.withAlpha(-520093697, a), true)
            yy += lineH
        }
        yy += HfDailyHudLayout.stackGap()
        graphics.text(font, previewPass, liveX, yy, HfUiAnim.withAlpha(-529793142, a), true)

        // The outline uses the same padded box as the click test in mouseClicked, so the
        // highlighted area is exactly the grabbable area.
        val hit = currentHitBounds()
        val padded = hit.padded(HfDailyHudLayout.panelPadX(), HfDailyHudLayout.panelPadY())
        val hovered = padded.contains(mouseX, mouseY) || dragging
        hoverOutline = HfUiAnim.approach(hoverOutline, if (hovered) 1f else 0f, 0.3f)
        val edge = HfUiAnim.lerpArgb(-12955552, accent, hoverOutline)
        // While dragging, the edge also pulses up to halfway toward the accent colour.
        val drag = if (dragging) HfUiAnim.breath(700) else 0f
        val edge2 = HfUiAnim.lerpArgb(edge, accent, drag * 0.5f)
        // Four 1-pixel fills draw the top, bottom, left and right edges.
        graphics.fill(padded.x, padded.y, padded.x + padded.width, padded.y + 1, edge2)
        graphics.fill(padded.x, padded.y + padded.height - 1, padded.x + padded.width, padded.y + padded.height, edge2)
        graphics.fill(padded.x, padded.y, padded.x + 1, padded.y + padded.height, edge2)
        graphics.fill(padded.x + padded.width - 1, padded.y, padded.x + padded.width, padded.y + padded.height, edge2)

        // Called last so the buttons draw over the preview.
        super.extractRenderState(graphics, mouseX, mouseY, delta)
    }

    override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
        if (event.button() == 0) {
            val hit = currentHitBounds().padded(HfDailyHudLayout.panelPadX(), HfDailyHudLayout.panelPadY())
            if (hit.contains(event.x(), event.y())) {
                dragging = true
                dragOffX = event.x().toInt() - liveX
                dragOffY = event.y().toInt() - liveY
                return true
            }
        }
        return super.mouseClicked(event, doubleClick)
    }

    override fun mouseDragged(event: MouseButtonEvent, dx: Double, dy: Double): Boolean {
        if (dragging && event.button() == 0) {
            // Clamped at zero so the block's left and top edges cannot go negative.
            liveX = (event.x().toInt() - dragOffX).coerceAtLeast(0)
            liveY = (event.y().toInt() - dragOffY).coerceAtLeast(0)
            return true
        }
        return super.mouseDragged(event, dx, dy)
    }

    override fun mouseReleased(event: MouseButtonEvent): Boolean {
        if (dragging && event.button() == 0) {
            dragging = false
            // Saves on every release, so the position is kept even if the screen is later left
            // without Done.
            commitLive()
            return true
        }
        return super.mouseReleased(event)
    }

    override fun onClose() {
        minecraft.gui.setScreen(parent)
    }

    private fun commitLive() {
        HfClientConfig.setCustomPosition(liveX, liveY)
    }

    private fun currentHitBounds(): HfHudBlockBounds {
        // Only the size is taken from the layout; the position is replaced by the live drag
        // position.
        val b = HfDailyHudLayout.resolveBlockBounds(previewDaily, previewPass)
        return b.copy(x = liveX, y = liveY)
    }
}
