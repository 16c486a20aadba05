/*
 * An integer slider that maps the range min..max onto the 0..1 value of AbstractSliderButton.
 * toSlider turns an int into a fraction, and current turns the fraction back into the nearest int.
 * On a drag, applyValue snaps the knob to that int, refreshes the label and reports it through
 * onChange. The draw code shows a panel, the label and a track whose filled part follows the
 * value.
 */
package dev.dorravo.visual.config

import dev.dorravo.visual.ui.obsidian.Obsidian

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractSliderButton
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.network.chat.Component
import net.minecraft.util.Mth

/** Minimal int slider drawn in the Obsidian style. */
class VisualIntSlider(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    val title: Component,
    initial: Int,
    private val min: Int,
    private val max: Int,
    tooltip: Component? = null,
    private val format: (Int) -> String,
    private val onChange: (Int) -> Unit,
) : AbstractSliderButton(x, y, width, height, Component.empty(), toSlider(initial, min, max)) {
    init {
        tooltip?.let { setTooltip(Tooltip.create(it)) }
        updateMessage()
    }

    override fun updateMessage() {
        setMessage(title.copy().append(Component.literal(": ${format(current())}")))
    }

    override fun applyValue() {
        val v = current()
        // Snaps the knob to whole steps; for example, with min 0, max 4 and value 0.6,
        // 0.6*4+0.5=2.9 floors to 2, so value becomes 0.5.
        this.value = toSlider(v, min, max)
        updateMessage()
        onChange(v)
    }

    override fun extractWidgetRenderState(g: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        Obsidian.panel(g, x, y, x + width, y + height, if (active && isHoveredOrFocused) 1f else 0f)
        val col = if (active) 0xFFE8EDE8.toInt() else 0xFFA0ADA9.toInt()
        Obsidian.label(g, message, x + 8, y + 4, width - 16, col)
        val track = y + height - 6
        g.fill(x + 8, track, x + width - 8, track + 2, 0xFF34434B.toInt())
        // The fill runs from the left padding across a share of the inner width (width-16) equal
        // to value, clamped to 0..1.
        val fw = x + 8 + ((width - 16) * this.value.coerceIn(0.0, 1.0)).toInt()
        val fill = if (active) 0xFF51DDB8.toInt() else 0xFFA0ADA9.toInt()
        g.fill(x + 8, track, fw, track + 2, fill)
    }

    private fun current(): Int {
        // Forcing span to at least 1 keeps toSlider from dividing by zero when min equals max.
        val span = (max - min).coerceAtLeast(1)
        return min + Mth.floor(Mth.clamp(value, 0.0, 1.0) * span + 0.5).coerceIn(0, span)
    }

    companion object {
        private fun toSlider(value: Int, min: Int, max: Int): Double {
            val span = (max - min).coerceAtLeast(1)
            // For example, 7 in 0..10 becomes 0.7, and 15 is first clamped to 10 and gives 1.0.
            return ((value.coerceIn(min, max) - min).toDouble() / span).coerceIn(0.0, 1.0)
        }
    }
}
