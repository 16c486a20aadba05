/*
 * Finds the minimap's on-screen rectangle, or null when the minimap mod or its session is missing
 * or any lookup throws.
 */
package dev.dorravo.client.xaero

import net.minecraft.client.Minecraft
import xaero.hud.minimap.BuiltInHudModules

object XaeroMinimapBounds {
    /**
     * Right and bottom are x + w and y + h, one past the last covered pixel.
     */
    data class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        val left get() = x
        val top get() = y
        val right get() = x + w
        val bottom get() = y + h
    }

    fun query(): Rect? {
        if (!XaeroModDetection.isMinimapLoaded()) return null
        return try {
            val session = BuiltInHudModules.MINIMAP.currentSession ?: return null
            val mc = Minecraft.getInstance()
            val sw = mc.window.guiScaledWidth
            val sh = mc.window.guiScaledHeight
            // Scale is clamped to at least 1.0 before the size and position calls.
            val scale = mc.window.guiScale.coerceAtLeast(1.0)
            val push = session.module.pushState
            // A push state with positive width and height is used as-is; otherwise the rectangle
            // is computed from the session and the scaled window size.
            if (push != null && push.w > 0 && push.h > 0) {
                return Rect(push.x, push.y, push.w, push.h)
            }
            // Width and height are clamped to at least 1, so the computed rectangle is never
            // empty.
            val w = session.getWidth(scale).coerceAtLeast(1)
            val h = session.getHeight(scale).coerceAtLeast(1)
            val x = session.getEffectiveX(sw, scale)
            val y = session.getEffectiveY(sh, scale)
            Rect(x, y, w, h)
        } catch (_: Throwable) {
            null
        }
    }
}
