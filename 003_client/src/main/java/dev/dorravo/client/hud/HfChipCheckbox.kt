package dev.dorravo.client.hud

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.input.InputWithModifiers
import net.minecraft.network.chat.Component

/**
 * A compact rectangular toggle. [checked] is flipped locally the moment a click lands and the
 * new state is passed to [onChange].
 *
 * The checked state is an animated mark: the box fill eases in, a small check fades in once
 * the box is mostly filled, and the label and box edge brighten with hover, all driven by
 * [HfUiAnim].
 */
internal class HfChipCheckbox(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val label: String,
    initial: Boolean,
    private val onChange: (Boolean) -> Unit,
) : Button(x, y, width, height, Component.literal(label), { }, DEFAULT_NARRATION) {

    // Flipped before onChange runs, so the callback receives the new state.
    private var checked = initial
    private val motion = HfUiAnim.Motion()
    // Starts at its end value so the initial state is shown without animating in.
    private var checkT = if (initial) 1f else 0f

    fun checked(): Boolean = checked

    override fun onPress(input: InputWithModifiers) {
        checked = !checked
        motion.punch()
        onChange(checked)
    }

    override fun extractContents(graphics: GuiGraphicsExtractor, @Suppress("UNUSED_PARAMETER") mouseX: Int, @Suppress("UNUSED_PARAMETER") mouseY: Int, @Suppress("UNUSED_PARAMETER") delta: Float) {
        motion.tick(isHoveredOrFocused)
        // Moves toward the target on every draw, not on ticks.
        checkT = HfUiAnim.approach(checkT, if (checked) 1f else 0f, 0.32f)
        val x0 = x
        val y0 = y
        HfUiChrome.drawPanel(graphics, x0, y0, x0 + width, y0 + height, hover = motion.hover, flash = motion.flash)

        val font = Minecraft.getInstance().font
        val box = 9
        val bx = x0 + 10
        // A 9-pixel box, 10 pixels in from the left and centred vertically. A height of 20 puts it
        // 5 pixels down.
        val by = y0 + (height - box) / 2
        // The box fill eases from the empty to the filled colour as checkT rises.
        val edge = HfUiAnim.lerpArgb(0xFF243040.toInt(), 0xFF3A5060.toInt(), motion.hover)
        val empty = 0xFF1A222C.toInt()
        val filled = HfUiAnim.lerpArgb(0xFF2AA198.toInt(), 0xFF3ECFBF.toInt(), motion.hover)
        val fill = HfUiAnim.lerpArgb(empty, filled, HfUiAnim.smoothstep(checkT))
        graphics.fill(bx, by, bx + box, by + box, fill)
        // One-pixel border drawn over the fill on all four sides.
        graphics.fill(bx, by, bx + box, by + 1, edge)
        graphics.fill(bx, by + box - 1, bx + box, by + box, edge)
        graphics.fill(bx, by, bx + 1, by + box, edge)
        graphics.fill(bx + box - 1, by, bx + box, by + box, edge)
        if (checkT > 0.2f) {
            // Alpha runs from 0 at checkT 0.2 to 1 at checkT 1.0, so 0.6 gives 0.5.
            val a = ((checkT - 0.2f) / 0.8f).coerceIn(0f, 1f)
            val mark = HfUiAnim.withAlpha(0xFFF5F8FB.toInt(), a)
            // Three small rectangles that together form the check, all inside the 9-pixel box.
            graphics.fill(bx + 2, by + 4, bx + 4, by + 6, mark)
            graphics.fill(bx + 3, by + 5, bx + 7, by + 7, mark)
            graphics.fill(bx + 5, by + 2, bx + 7, by + 5, mark)
        }
        // Label sits 8 pixels right of the box, centred for an 8-pixel text height.
        graphics.text(font, label, bx + box + 8, y0 + (height - 8) / 2, HfUiChrome.titleColor(motion.hover), false)
    }
}
