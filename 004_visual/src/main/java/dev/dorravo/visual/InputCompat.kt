package dev.dorravo.visual

import com.mojang.blaze3d.platform.InputConstants

/** Version-gated input glue. */
object InputCompat {
    /** `KEYBOARD` where it exists, otherwise `KEYSYM`. */
    val keyboardType: InputConstants.Type = runCatching {
        // valueOf throws when the constant is absent, which falls through to KEYSYM.
        InputConstants.Type.valueOf("KEYBOARD")
    }.getOrElse {
        InputConstants.Type.valueOf("KEYSYM")
    }

    private val primaryButton: Int =
        // Primary button is 1 when the SDL backend is present, else 0.
        if (runCatching { Class.forName("org.lwjgl.sdl.SDLMouse") }.isSuccess) 1 else 0

    fun isPrimaryClick(button: Int): Boolean = button == primaryButton
}
