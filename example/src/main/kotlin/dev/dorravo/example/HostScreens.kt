package dev.dorravo.example

import dev.dorravo.visual.mixin.ScreenAddWidgetAccess
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.events.GuiEventListener
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.TitleScreen

/**
 * The title and pause screens as the game has them once the mixins are applied: the ScreenAddWidgetAccess invoker
 * (mixed into every Screen) hands a widget on to the screen's own addRenderableWidget.
 */
class HostTitleScreen : TitleScreen(), ScreenAddWidgetAccess {
    override fun invokeAddRenderableWidget(widget: GuiEventListener): GuiEventListener = addRenderableWidget(widget as AbstractWidget)
}

class HostPauseScreen : PauseScreen(), ScreenAddWidgetAccess {
    override fun invokeAddRenderableWidget(widget: GuiEventListener): GuiEventListener = addRenderableWidget(widget as AbstractWidget)
}
