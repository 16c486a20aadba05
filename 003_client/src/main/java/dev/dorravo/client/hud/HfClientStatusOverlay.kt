/*
 * Holds at most one pending overlay message. A later showOnce replaces an earlier one that has not
 * been flushed, and flushIfPending takes and clears it in one step, so each message is shown at
 * most once.
 */
package dev.dorravo.client.hud

import java.util.concurrent.atomic.AtomicReference

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

/** Однократный показ отложенного сообщения над хотбаром. */
object HfClientStatusOverlay {
    private val pendingMessage = AtomicReference<String?>(null)

    fun showOnce(message: String) {
        pendingMessage.set(message)
    }

    fun flushIfPending() {
        val message = pendingMessage.getAndSet(null) ?: return
        val client = Minecraft.getInstance()
        // The overlay is set on the client's own thread, whichever thread called flush.
        client.execute {
            client.gui.hud.setOverlayMessage(Component.literal(message), false)
        }
    }
}
