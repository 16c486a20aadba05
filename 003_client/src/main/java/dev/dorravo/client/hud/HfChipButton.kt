/*
 * Wraps Button so that a press first kicks a HfUiAnim.Motion and then calls the caller's OnPress.
 * Every draw goes through paintChip, which advances the motion with the hover or focus state and
 * paints the panel and centred label from the motion's hover, flash and press values.
 */
package dev.dorravo.client.hud

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.input.InputWithModifiers
import net.minecraft.network.chat.Component

/**
 * A small rectangular button with animated hover and press feedback.
 */
internal class HfChipButton(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    message: Component,
    private val userPress: OnPress,
) : Button(x, y, width, height, message, { }, DEFAULT_NARRATION) {

    private val motion = HfUiAnim.Motion()

    // Button receives an empty handler, so this override is what runs punch before userPress.
    override fun onPress(input: InputWithModifiers) {
        motion.punch()
        userPress.onPress(this)
    }

    override fun extractContents(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        paintChip(graphics, mouseX, mouseY, delta)
    }

    fun paintChip(graphics: GuiGraphicsExtractor, @Suppress("UNUSED_PARAMETER") mouseX: Int, @Suppress("UNUSED_PARAMETER") mouseY: Int, @Suppress("UNUSED_PARAMETER") delta: Float) {
        // The motion advances only when the chip is drawn.
        motion.tick(isHoveredOrFocused)
        val x0 = x
        val y0 = y
        // Above a press value of 0.15 the panel is inset by one pixel on every side, so the chip
        // looks pushed in.
        val pressInset = if (motion.press > 0.15f) 1 else 0
        HfUiChrome.drawPanel(
            graphics,
            x0 + pressInset,
            y0 + pressInset,
            x0 + width - pressInset,
            y0 + height - pressInset,
            hover = motion.hover,
            flash = motion.flash,
        )
        HfUiChrome.drawCenteredLabel(
            graphics,
            Minecraft.getInstance().font,
            message.string,
            x0,
            y0 + pressInset / 2,
            width,
            height,
            HfUiChrome.titleColor(motion.hover),
        )
    }
}
