/*
 * Implements a chip button that shows "title: label" and a colour square for the current colorKey.
 * A press only plays the punch animation and calls onOpen; it never changes the colour. The caller
 * sets the new key through setColor, and the next draw reads it.
 */
package dev.dorravo.client.hud

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.input.InputWithModifiers
import net.minecraft.network.chat.Component

/**
 * Кнопка-chip с текущим цветом в виде простого квадратного swatch;
 * по нажатию вызывает onOpen.
 */
class HfColorChipButton(
    x: Int, y: Int, width: Int, height: Int,
    private val title: String,
    private var colorKey: String,
    private val labelOf: (String) -> String,
    private val swatchOf: (String) -> Int,
    private val onOpen: () -> Unit,
) : Button(x, y, width, height, Component.literal(title), {}, DEFAULT_NARRATION) {
    private val motion = HfUiAnim.Motion()

    // Nothing is redrawn here; the label and square read colorKey on every draw call, so the
    // change shows on the next frame.
    fun setColor(color: String) {
        colorKey = color
    }

    override fun onPress(input: InputWithModifiers) {
        motion.punch()
        onOpen()
    }

    override fun extractContents(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        motion.tick(isHoveredOrFocused)

        val x0 = x
        val y0 = y
        val x1 = x + width
        val y1 = y + height

        HfUiChrome.drawPanel(graphics, x0, y0, x1, y1, motion.hover, flash = motion.flash)

        val font = Minecraft.getInstance().font
        val shownLabel = "$title: ${labelOf(colorKey)}"
        graphics.text(font, shownLabel, x0 + 10, y0 + (height - 8) / 2, HfUiChrome.titleColor(motion.hover), false)

        // Uses the same size rule as the cycle button: height 20 gives a 12 px square, and small
        // heights are raised to 8.
        val size = (height - 8).coerceIn(8, 12)
        val sx = x0 + width - size - 8
        val sy = y0 + (height - size) / 2
        val swatchBorder = HfUiAnim.lerpArgb(0xFF243040.toInt(), 0xFF3A5060.toInt(), motion.hover)
        // swatchOf is called on every draw call; the border strips drawn next cover the outer
        // pixel ring of the fill.
        graphics.fill(sx, sy, sx + size, sy + size, swatchOf(colorKey))
        graphics.fill(sx, sy, sx + size, sy + 1, swatchBorder)
        graphics.fill(sx, sy + size - 1, sx + size, sy + size, swatchBorder)
        graphics.fill(sx, sy, sx + 1, sy + size, swatchBorder)
        graphics.fill(sx + size - 1, sy, sx + size, sy + size, swatchBorder)
    }
}
