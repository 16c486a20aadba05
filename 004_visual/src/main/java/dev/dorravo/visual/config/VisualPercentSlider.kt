/*
 * A slider for a whole percent from 0 to 100, stored as percent/100 in the 0..1 value of
 * AbstractSliderButton. The label shows the rounded percent, and applyValue only passes that
 * percent to onChange; unlike VisualIntSlider, it leaves the raw value unsnapped. Its drawing
 * matches VisualIntSlider: a panel, the label and a filled track.
 */
package dev.dorravo.visual.config

import dev.dorravo.visual.ui.obsidian.Obsidian

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractSliderButton
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.network.chat.Component
import net.minecraft.util.Mth

/** Horizon Frontier config slider for a 0–100 percent value. */
class VisualPercentSlider(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    val title: Component,
    initialPercent: Int,
    tooltip: Component? = null,
    private val onChange: (Int) -> Unit,
) : AbstractSliderButton(x, y, width, height, Component.empty(), initialPercent.coerceIn(0, 100) / 100.0) {
    init {
        tooltip?.let { setTooltip(Tooltip.create(it)) }
        updateMessage()
    }

    override fun updateMessage() {
        setMessage(title.copy().append(Component.literal(": ${percent()}%")))
    }

    override fun applyValue() {
        onChange(percent())
    }

    /**
     * Rounds half up; for example, a value of 0.426 gives 42.6+0.5=43.1, which floors to 43.
     */
    private fun percent(): Int = Mth.floor(Mth.clamp(value, 0.0, 1.0) * 100.0 + 0.5)

    override fun extractWidgetRenderState(g: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        Obsidian.panel(g, x, y, x + width, y + height, if (active && isHoveredOrFocused) 1f else 0f)
        val col = if (active) 0xFFE8EDE8.toInt() else 0xFFA0ADA9.toInt()
        Obsidian.label(g, message, x + 8, y + 4, width - 16, col)
        val track = y + height - 6
        g.fill(x + 8, track, x + width - 8, track + 2, 0xFF34434B.toInt())
        // The filled width follows the raw unsnapped value, so it can sit between whole-percent
        // positions.
        val fw = x + 8 + ((width - 16) * this.value.coerceIn(0.0, 1.0)).toInt()
        val fill = if (active) 0xFF51DDB8.toInt() else 0xFFA0ADA9.toInt()
        g.fill(x + 8, track, fw, track + 2, fill)
    }
}
