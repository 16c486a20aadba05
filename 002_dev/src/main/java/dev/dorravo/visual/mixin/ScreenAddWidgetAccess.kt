package dev.dorravo.visual.mixin

import net.minecraft.client.gui.components.events.GuiEventListener
import net.minecraft.client.gui.screens.Screen

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Invoker

/**
 * Invoker for vanilla's `addRenderableWidget`, so widgets can be appended to a
 * screen from outside it.
 */
@Mixin(Screen::class)
interface ScreenAddWidgetAccess {
    /**
     * addRenderableWidget is protected on Screen, so outside code reaches it through this invoker.
     */
    @Invoker("addRenderableWidget")
    fun invokeAddRenderableWidget(widget: GuiEventListener): GuiEventListener
}
