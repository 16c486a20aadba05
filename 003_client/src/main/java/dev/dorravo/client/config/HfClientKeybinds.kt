/*
 * Checks the keyboard each client tick so the player can move the daily HUD. A new press of H
 * cycles its anchor, and Shift with an arrow key moves its custom position by 5. Each key's
 * previous state is remembered, so holding a key acts only once. Changes are written to
 * HfClientConfig and confirmed by an action-bar message.
 */
package dev.dorravo.client.config

import com.mojang.blaze3d.platform.InputConstants
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

object HfClientKeybinds {

    // H — переключение якоря HUD ежедневок
    private var cycleKeyWasDown = false

    // Shift+стрелки — подстройка позиции
    private val keyWasDown = mutableMapOf<Int, Boolean>()

    fun register() {
        ClientTickEvents.END_CLIENT_TICK.register { client ->
            if (client.player == null || client.gui.screen() != null) return@register

            val cycleDown = InputConstants.isKeyDown(client.window, GLFW.GLFW_KEY_H)
            if (cycleDown && !cycleKeyWasDown) {
                val next = HfClientConfig.anchor().next()
                HfClientConfig.setAnchor(next)
                notify(client, "Ежедневки HUD: ${next.displayName()}")
            }
            // This is saved on every tick that gets here, so holding H changes the anchor only
            // once.
            cycleKeyWasDown = cycleDown

            val shiftDown = InputConstants.isKeyDown(client.window, GLFW.GLFW_KEY_LEFT_SHIFT) ||
                    InputConstants.isKeyDown(client.window, GLFW.GLFW_KEY_RIGHT_SHIFT)
            if (!shiftDown) {
                // Keys are refreshed while Shift is up, so an arrow already held when Shift goes
                // down is not taken as a new press.
                for (key in keyWasDown.keys) keyWasDown[key] = InputConstants.isKeyDown(client.window, key)
                return@register
            }

            // Only the first new arrow press in this order acts, and later arrows are not checked
            // this tick. For example, UP adds -5 to y.
            if (justPressed(client, GLFW.GLFW_KEY_UP)) nudge(client, 0, -5)
            else if (justPressed(client, GLFW.GLFW_KEY_DOWN)) nudge(client, 0, 5)
            else if (justPressed(client, GLFW.GLFW_KEY_LEFT)) nudge(client, -5, 0)
            else if (justPressed(client, GLFW.GLFW_KEY_RIGHT)) nudge(client, 5, 0)
        }
    }

    private fun justPressed(client: Minecraft, key: Int): Boolean {
        val down = InputConstants.isKeyDown(client.window, key)
        // A key with no saved state counts as up, so it acts on its first tick down.
        val wasDown = keyWasDown[key] == true
        keyWasDown[key] = down
        return down && !wasDown
    }

    private fun nudge(client: Minecraft, dx: Int, dy: Int) {
        HfClientConfig.nudgeCustom(dx, dy)
        notify(client, "Ежедневки HUD: x=${HfClientConfig.customX()}, y=${HfClientConfig.customY()}")
    }

    private fun notify(client: Minecraft, message: String) {
        client.gui.hud.setOverlayMessage(Component.literal(message), true)
    }
}
