package dev.dorravo.visual

import kotlin.jvm.JvmStatic

/**
 * Render-thread flags: [active] while a hang-sway draw runs through [run],
 * [inShadowPass] between [beginShadow] and [endShadow].
 */
object SwayDraw {
    /**
     * Per-thread, so other threads always read false.
     */
    private val drawing = ThreadLocal.withInitial { false }

    @JvmStatic fun active(): Boolean = drawing.get()

    private val shadowPass = ThreadLocal.withInitial { false }

    /** True during the shadow pass (render thread only). */
    @JvmStatic fun inShadowPass(): Boolean = shadowPass.get()

    /** Shadow-phase boundary. */
    fun beginShadow() { shadowPass.set(true) }

    fun endShadow() { shadowPass.set(false) }

    fun run(block: () -> Unit) {
        drawing.set(true)
        // finally clears the flag even if block throws, so later draws are not left marked active.
        try { block() } finally { drawing.set(false) }
    }
}
