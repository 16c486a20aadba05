/*
 * A settings button whose bounds and label mode come from a HfCornerChrome.Layout. On each frame,
 * extractContents advances a Motion from the hover or focus state and passes its hover and flash
 * values to the panel drawing. A press punches the motion and opens the client config screen, with
 * the screen the button sits on as its parent.
 */
package dev.dorravo.client.hud

import dev.dorravo.client.config.HfClientConfigScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.InputWithModifiers
import net.minecraft.network.chat.Component

/**
 * The action lambda passed here is empty, because the button overrides onPress directly.
 */
class HfSettingsButton(
    private val layout: HfCornerChrome.Layout,
    parent: Screen,
) : Button(
    layout.btnX,
    layout.btnY,
    layout.btnW,
    layout.btnH,
    Component.literal("Horizon Frontier"),
    { },
    DEFAULT_NARRATION,
) {
    private val motion = HfUiAnim.Motion()
    private val parentRef = parent

    override fun onPress(input: InputWithModifiers) {
        motion.punch()
        Minecraft.getInstance().gui.setScreen(HfClientConfigScreen(parentRef))
    }

    override fun extractContents(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        motion.tick(isHoveredOrFocused)
        // A slow 2.4 s pulse runs only while hover is below 0.2. The idle button breathes, and the
        // pulse stops once the hover animation takes over.
        val breath = if (motion.hover < 0.2f) HfUiAnim.breath(2400L, 0.15f) else 0f
        val x0 = x
        val y0 = y
        HfUiChrome.drawPanel(
            graphics,
            x0,
            y0,
            x0 + width,
            y0 + height,
            hover = motion.hover,
            flash = motion.flash,
            breath = breath,
        )
        val font = Minecraft.getInstance().font
        val (line1, line2) = HfCornerChrome.labels(layout.mode)
        // TALL mode stacks both labels at a left inset of 8 px, 10 px apart. Every other mode
        // shows only line1, centered, so line2 goes unused there.
        when (layout.mode) {
            HfCornerChrome.Mode.TALL -> {
                graphics.text(
                    font,
                    line1,
                    x0 + 8,
                    y0 + 4,
                    HfUiChrome.titleColor(motion.hover),
                    false,
                )
                graphics.text(
                    font,
                    line2,
                    x0 + 8,
                    y0 + 14,
                    HfUiChrome.mutedColor(motion.hover),
                    false,
                )
            }
            else ->
                HfUiChrome.drawCenteredLabel(
                    graphics,
                    font,
                    line1,
                    x0,
                    y0,
                    width,
                    height,
                    HfUiChrome.titleColor(motion.hover),
                )
        }
    }
}
