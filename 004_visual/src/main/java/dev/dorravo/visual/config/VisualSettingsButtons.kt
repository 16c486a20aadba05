/*
 * attach puts a fixed 72x20 button at (6,6) in the top-left corner of the given screen, adding it
 * through the ScreenAddWidgetAccess mixin accessor. A click opens VisualConfigScreen and passes
 * the current screen as its parent.
 */
package dev.dorravo.visual.config

import dev.dorravo.visual.mixin.ScreenAddWidgetAccess
import dev.dorravo.visual.ui.obsidian.ObsidianButton

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/** Adds the Visual Settings button to a screen. */
object VisualSettingsButtons {
    fun attach(screenObj: Any) {
        // The cast throws if screenObj is not a Screen, so callers must pass one.
        val screen = screenObj as Screen
        val access = screen as ScreenAddWidgetAccess
        val label = Component.translatable("dorravo-visual.config.visual_button")
        val btn = ObsidianButton(6, 6, 72, 20, label) {
            Minecraft.getInstance().gui.setScreen(VisualConfigScreen(screen))
        }
        btn.setTooltip(Tooltip.create(Component.translatable("dorravo-visual.config.visual_button.tooltip")))
        access.invokeAddRenderableWidget(btn)
    }
}
