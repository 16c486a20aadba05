/*
 * A slider for a whole percent from 0 to 100, labelled as the title plus the percent, with each
 * change reported through onChange. Unlike the integer slider, it does not snap its position.
 */
package dev.dorravo.visual.config

import net.minecraft.client.gui.components.AbstractSliderButton
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.network.chat.Component
import net.minecraft.util.Mth

class VisualPercentSlider(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val title: Component,
    initialPercent: Int,
    tooltip: Component? = null,
    private val onChange: (Int) -> Unit,
) : AbstractSliderButton(x, y, width, height, Component.empty(), initialPercent.coerceIn(0, 100) / 100.0) {

    init {
        if (tooltip != null) setTooltip(Tooltip.create(tooltip))
        updateMessage()
    }

    override fun applyValue() {
        onChange(percent())
    }

    override fun updateMessage() {
        message = title.copy().append(Component.literal(": ${percent()}%"))
    }

    /**
     * Rounds to the nearest percent, so a position of 0.456 gives floor(46.1) = 46.
     */
    private fun percent(): Int = Mth.floor(Mth.clamp(value, 0.0, 1.0) * 100.0 + 0.5)
}
