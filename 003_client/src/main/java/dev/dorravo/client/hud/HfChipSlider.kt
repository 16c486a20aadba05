/*
 * Implements an integer slider that extends Button but does its own mouse handling. A left click
 * inside the widget sets dragging and jumps the value to the pointer, drags keep updating it, and
 * release clears the flag. Both the click and the drag paths go through setValue, which clamps the
 * value and calls onChange only on a real change. The drawing code and applyMouse each compute the
 * same 10 px track insets, so they must stay in step or the thumb will not line up with the
 * pointer.
 */
package dev.dorravo.client.hud

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component

/**
 * Слайдер целого значения в диапазоне [min, max]. Мышь обрабатывается
 * самостоятельно через mouseClicked/mouseDragged/mouseReleased.
 */
class HfChipSlider(
    x: Int, y: Int, width: Int, height: Int,
    private val title: String,
    private val min: Int,
    private val max: Int,
    initial: Int,
    private val onChange: (Int) -> Unit,
) : Button(x, y, width, height, Component.literal(title), {}, DEFAULT_NARRATION) {
    // coerceIn throws IllegalArgumentException when min > max, so the range must be ordered.
    private var value = initial.coerceIn(min, max)
    private var dragging = false

    private val motion = HfUiAnim.Motion()

    fun value(): Int = value

    // With notify = false, callers can sync the slider to outside state without onChange calling
    // back into them.
    fun setValue(v: Int, notify: Boolean = true) {
        val clamped = v.coerceIn(min, max)
        // Skipping unchanged values stops a drag that stays on one integer from firing onChange on
        // every mouse move.
        if (clamped == value) return
        value = clamped
        if (notify) onChange(value)
    }

    override fun extractContents(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        // Including dragging keeps the highlight while the pointer leaves the widget during a
        // drag.
        motion.tick(isHoveredOrFocused || dragging)

        val x0 = this.x
        val y0 = this.y
        val x1 = this.x + width
        val y1 = this.y + height

        HfUiChrome.drawPanel(graphics, x0, y0, x1, y1, motion.hover, flash = motion.flash)

        val font = Minecraft.getInstance().font
        val shownLabel = "$title: $value"
        graphics.text(font, shownLabel, x0 + 10, y0 + 4, HfUiChrome.titleColor(motion.hover), false)

        // Трек слайдера под лейблом, у нижнего края кнопки.
        val trackLeft = x0 + 10
        val trackRight = x0 + width - 10
        val trackY = y0 + height - 8
        val trackH = 3
        graphics.fill(trackLeft, trackY, trackRight, trackY + trackH, 0xFF1A222C.toInt())
        graphics.fill(trackLeft, trackY, trackRight, trackY + 1, 0xFF243040.toInt())

        // This gives the value's position as a fraction of the range: 0..10 with value 5 gives
        // 0.5. The min == max case avoids dividing by zero.
        val t = if (max == min) 0f else (value - min).toFloat() / (max - min).toFloat()
        val thumbW = 6
        // The thumb moves across the track width minus its own width, so it stays inside the
        // track: on a 100 px track with t = 0.5 it starts 47 px from the left.
        val thumbX = (trackLeft + (trackRight - trackLeft - thumbW) * t).toInt()
        val fill = HfUiAnim.lerpArgb(0xFF2AA198.toInt(), 0xFF3ECFBF.toInt(), motion.hover)
        // The filled part of the track ends at the centre of the thumb.
        graphics.fill(trackLeft, trackY, thumbX + thumbW / 2, trackY + trackH, fill)
        graphics.fill(thumbX, trackY - 2, thumbX + thumbW, trackY + trackH + 2, fill)
    }

    override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
        if (!active || !visible) return false
        // Only button 0, the primary button, starts a drag.
        if (event.button() != 0) return false
        if (!isMouseOver(event.x(), event.y())) return false
        dragging = true
        motion.punch()
        applyMouse(event.x())
        return true
    }

    override fun mouseDragged(event: MouseButtonEvent, dx: Double, dy: Double): Boolean {
        // Returns false for drags that did not start on this slider, so other widgets can handle
        // them.
        if (!dragging) return false
        applyMouse(event.x())
        return true
    }

    override fun mouseReleased(event: MouseButtonEvent): Boolean {
        if (!dragging) return false
        dragging = false
        return true
    }

    private fun applyMouse(mouseX: Double) {
        val trackLeft = (x + 10).toDouble()
        val trackRight = (x + width - 10).toDouble()
        // Keeps the divisor positive when the widget is 20 px wide or less.
        val w = (trackRight - trackLeft).coerceAtLeast(1.0)
        // Clamping pins the value to min or max when the pointer goes past either end of the
        // track.
        val t = ((mouseX - trackLeft) / w).coerceIn(0.0, 1.0)
        // toInt truncates, so max is reached only at the right end. With 0..10, t = 0.99 gives 9.
        // Mouse input goes through setValue, so onChange fires whenever the value changes.
        setValue((min + (max - min) * t).toInt())
    }
}
