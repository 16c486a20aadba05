package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig

import kotlin.jvm.JvmStatic

import net.minecraft.client.Minecraft

/** Pass-through for hanging visuals; active only with the config enabled in single-player. */
object HangingPassThrough {
    @JvmStatic
    fun active(): Boolean =
        VisualConfig.hangingSway() &&
            VisualConfig.passThroughHanging() &&
            runCatching { Minecraft.getInstance().singleplayerServer != null }.getOrDefault(false)
}
