/*
 * Adds the settings button to a screen that is passed in as an untyped object. The object is cast
 * both to Screen and to the mixin accessor, so that addRenderableWidget can be called through the
 * accessor. The corner layout is taken from HfCornerChrome, with the title-screen variant chosen
 * by the screen's type.
 */
package dev.dorravo.client.hud

import dev.dorravo.visual.mixin.ScreenAddWidgetAccess
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.network.chat.Component

/** Кнопка настроек HF, добавляемая на экран. */
object HfQuickAccessButtons {
    fun attach(screenObj: Any) {
        // Either cast throws ClassCastException if the object is not a Screen or does not carry
        // the accessor.
        val screen = screenObj as Screen
        val access = screen as ScreenAddWidgetAccess
        val layout = HfCornerChrome.layout(screen.width, screen.height, screen is TitleScreen)

        val btn = HfSettingsButton(layout, screen)
        btn.setTooltip(
            Tooltip.create(
                Component.literal(
                    "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 Horizon Frontier Client\n" +
                        "\u0433\u043e\u043b\u043e\u0441\u0430 NPC, HUD, voice-pack",
                ),
            ),
        )
        access.invokeAddRenderableWidget(btn)
    }
}
