/*
 * Draws a button as an Obsidian panel with a label and eases a hover value each frame toward 1
 * while hovered or focused, and toward 0 otherwise. Presses go to action only while active,
 * because the base button receives an empty handler.
 */
package dev.dorravo.visual.ui.obsidian

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.input.InputWithModifiers
import net.minecraft.network.chat.Component

internal class ObsidianButton(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    message: Component,
    private val action: (Button) -> Unit,
) : Button(x, y, width, height, message, {}, DEFAULT_NARRATION) {
    var selected: Boolean = false

    private var hover = 0f

    // Set at construction, so the first frame's elapsed time may be large, but step is clamped to
    // 1.
    private var previous = System.nanoTime()

    override fun onPress(input: InputWithModifiers) {
        if (active) action(this)
    }

    override fun extractContents(
        g: GuiGraphicsExtractor,
        mouseX: Int,
        mouseY: Int,
        delta: Float,
    ) {
        val now = System.nanoTime()
        // Step is elapsed time as a fraction of HOVER_MS, so 50 ms gives 0.5.
        val step = ((now - previous) / 1_000_000f / Obsidian.HOVER_MS).coerceIn(0f, 1f)
        previous = now
        val target = if (active && isHoveredOrFocused) 1f else 0f
        hover =
            if (!Obsidian.animations()) {
                target
            } else if (target > hover) {
                minOf(target, hover + step)
            } else {
                maxOf(target, hover - step)
            }
        Obsidian.panel(
            g,
            x,
            y,
            x + width,
            y + height,
            hot = if (selected) 1f else hover,
            surface = if (hover > 0f) Obsidian.RAISED else Obsidian.SURFACE,
        )
        // Centres 8 px text vertically (height 20 gives y + 6), with 8 px padding on each side.
        Obsidian.label(g, message, x + 8, y + (height - 8) / 2, width - 16, if (active) Obsidian.TEXT else Obsidian.MUTED)
    }
}
