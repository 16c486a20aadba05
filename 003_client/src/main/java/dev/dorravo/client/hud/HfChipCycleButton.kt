/*
 * Implements a button that steps through a fixed list of values, one per press, and draws a panel,
 * a "title: label" line and an optional bordered colour square. onPress moves the index forward
 * with wrap-around, triggers the shared Motion punch, sets labelSlide to 1 and reports the new
 * value through onChange. Each call to extractContents ticks the same Motion and eases labelSlide
 * back toward 0, so the label jumps right after a press and settles back over the following
 * frames.
 */
package dev.dorravo.client.hud

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.input.InputWithModifiers
import net.minecraft.network.chat.Component

/**
 * Кнопка-цикл: по нажатию перебирает values, с hover-анимацией, коротким
 * слайдом лейбла и необязательным swatch предпросмотра. Фон рисуется через
 * HfUiChrome.drawPanel.
 */
class HfChipCycleButton<T>(
    x: Int, y: Int, width: Int, height: Int,
    private val title: String,
    private val values: List<T>,
    initial: T,
    private val labelOf: (T) -> String,
    private val swatchOf: ((T) -> Int)? = null,
    private val onChange: (T) -> Unit,
) : Button(x, y, width, height, Component.literal(title), {}, DEFAULT_NARRATION) {
    // indexOf returns -1 when initial is not in values, so the button then starts on the first
    // element; value() and onPress both need a non-empty list.
    private var index = values.indexOf(initial).coerceAtLeast(0)

    private val motion = HfUiAnim.Motion()

    // Короткое «скольжение» лейбла при смене значения — лейбл слегка сдвинут
    // вправо и плавно возвращается.
    private var labelSlide = 0f

    fun value(): T = values[index]

    override fun onPress(input: InputWithModifiers) {
        // The modulo wraps the index around: with three values, index 2 goes back to 0.
        index = (index + 1) % values.size
        motion.punch()
        // At 1 the label is drawn 6 px to the right, and the draw pass brings it back toward 0.
        labelSlide = 1f
        onChange(value())
    }

    override fun extractContents(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        motion.tick(isHoveredOrFocused)
        // Runs once per draw call, so the slide ends after a number of frames, not after a fixed
        // time.
        labelSlide = HfUiAnim.approach(labelSlide, 0f, 0.2f)

        val x0 = x
        val y0 = y
        val x1 = x + width
        val y1 = y + height

        HfUiChrome.drawPanel(graphics, x0, y0, x1, y1, motion.hover, flash = motion.flash)

        val font = Minecraft.getInstance().font
        val shownLabel = "$title: ${labelOf(value())}"
        // toInt truncates, so a slide of 0.5 gives 3 px and anything below about 0.17 gives 0.
        val slideOffset = (labelSlide * 6f).toInt()
        val labelColor = HfUiChrome.titleColor(motion.hover)
        // The vertical offset centres an 8 px tall line: with height 20 the text starts at y0 + 6.
        graphics.text(font, shownLabel, x0 + 10 + slideOffset, y0 + (height - 8) / 2, labelColor, false)

        // Цветовой swatch предпросмотра, если задан swatchOf.
        val swatch = swatchOf?.invoke(value())
        if (swatch != null) {
            // The square is 8 to 12 px: height 20 gives 12, and height 14 would give 6, which is
            // raised to 8.
            val size = (height - 8).coerceIn(8, 12)
            val sx = x0 + width - size - 8
            val sy = y0 + (height - size) / 2
            val swatchBorder = HfUiAnim.lerpArgb(0xFF243040.toInt(), 0xFF3A5060.toInt(), motion.hover)
            // The square is filled first, then four 1 px strips cover its outer ring with the
            // border colour.
            graphics.fill(sx, sy, sx + size, sy + size, swatch)
            graphics.fill(sx, sy, sx + size, sy + 1, swatchBorder)
            graphics.fill(sx, sy + size - 1, sx + size, sy + size, swatchBorder)
            graphics.fill(sx, sy, sx + 1, sy + size, swatchBorder)
            graphics.fill(sx + size - 1, sy, sx + size, sy + size, swatchBorder)
        }
    }
}
