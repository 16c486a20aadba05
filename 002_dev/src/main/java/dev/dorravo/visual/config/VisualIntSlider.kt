/*
 * A slider that edits an integer between min and max through the 0 to 1 slider position, labelled
 * as the title plus the formatted value, with each change reported through onChange.
 */
package dev.dorravo.visual.config

import net.minecraft.client.gui.components.AbstractSliderButton
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.network.chat.Component
import net.minecraft.util.Mth

class VisualIntSlider(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val title: Component,
    initial: Int,
    private val min: Int,
    private val max: Int,
    tooltip: Component? = null,
    private val format: (Int) -> String,
    private val onChange: (Int) -> Unit,
) : AbstractSliderButton(x, y, width, height, Component.empty(), toSlider(initial, min, max)) {

    init {
        if (tooltip != null) {
            setTooltip(Tooltip.create(tooltip))
        }
        updateMessage()
    }

    /**
     * Snaps the knob to the exact step of the rounded integer, so it never rests between steps.
     */
    override fun applyValue() {
        val current = current()
        value = toSlider(current, min, max)
        updateMessage()
        onChange(current)
    }

    override fun updateMessage() {
        message = title.copy().append(Component.literal(": ${format(current())}"))
    }

    /**
     * Rounds to the nearest step, and a range of at least 1 avoids division by zero when min
     * equals max. Example: min 2, max 10, position 0.3 gives floor(2.9) = 2, so the value is 4.
     */
    private fun current(): Int {
        val range = (max - min).coerceAtLeast(1)
        return min + Mth.floor(Mth.clamp(value, 0.0, 1.0) * range + 0.5).coerceIn(0, range)
    }

    companion object {
        /**
         * Lives in the companion because the superclass constructor call needs it before the
         * instance exists.
         */
        private fun toSlider(value: Int, min: Int, max: Int): Double {
            val range = (max - min).coerceAtLeast(1)
            return ((value.coerceIn(min, max) - min).toDouble() / range).coerceIn(0.0, 1.0)
        }
    }
}
