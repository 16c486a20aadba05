/*
 * Adds a button at the top-left of a given screen that opens VisualConfigScreen with that screen
 * as its parent.
 */
package dev.dorravo.visual.config

import dev.dorravo.visual.mixin.ScreenAddWidgetAccess

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

object VisualSettingsButtons {
    /**
     * The argument must be a Screen that also implements ScreenAddWidgetAccess, otherwise a cast
     * throws ClassCastException; the button is added through that accessor.
     */
    fun attach(screenObj: Any) {
        val screen = screenObj as Screen
        val access = screen as ScreenAddWidgetAccess
        val btn = Button.builder(Component.translatable("dorravo-visual.config.visual_button")) {
            Minecraft.getInstance().gui.setScreen(VisualConfigScreen(screen))
        }.bounds(6, 6, 72, 20).build()
        btn.setTooltip(Tooltip.create(Component.translatable("dorravo-visual.config.visual_button.tooltip")))
        access.invokeAddRenderableWidget(btn)
    }
}
