package dev.dorravo.client.config

import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.screens.Screen

/**
 * Fades a screen's widgets in together with its panel: every widget child takes [alpha], clamped
 * to 0..1. The HF screens call it each tick while their open animation runs.
 */
internal fun Screen.fadeWidgets(alpha: Float) {
    val a = alpha.coerceIn(0f, 1f)
    for (child in children()) {
        if (child is AbstractWidget) child.alpha = a
    }
}
