package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import net.minecraft.client.Minecraft

/**
 * Hanging pass-through is active when hanging sway and pass-through are both enabled
 * and an integrated server is running.
 */
object HangingPassThrough {
    @JvmStatic
    fun active(): Boolean {
        // Config is checked first, so no client lookup happens while the feature is off.
        if (!VisualConfig.hangingSway() || !VisualConfig.passThroughHanging()) {
            return false
        }
        // Any throwable while reading the client or its server counts as inactive.
        return try {
            Minecraft.getInstance().singleplayerServer != null
        } catch (_: Throwable) {
            false
        }
    }
}
