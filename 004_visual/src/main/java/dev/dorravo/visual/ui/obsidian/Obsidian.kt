/*
 * Draws notched-corner panels and width-clipped text labels for a custom GUI, and holds the shared
 * colours and animation timings. panel fills the body, outlines it, adds a faint top highlight and
 * a bottom shade, tiles a texture inside large panels under a scissor, and finally overlays an
 * accent glow scaled by hot. animations and glow are replaceable switches that are read at draw
 * time: panel checks glow itself, while animations is left to callers.
 */
package dev.dorravo.visual.ui.obsidian

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.network.chat.Component
import net.minecraft.resources.Identifier

internal object Obsidian {
    const val SURFACE = -0xfefebe8

    const val RAISED = -0xfe6ddda

    const val EDGE = -0xcbbcb5

    const val JADE = -0xae2248

    const val TEXT = -0x171218

    const val MUTED = -0x5f5257

    const val GOLD = -0x174290

    const val OPEN_MS = 180f

    const val HOVER_MS = 100f

    const val CONTENT_MS = 140f

    var animations: () -> Boolean = { true }

    var glow: () -> Boolean = { true }

    private val stone = Identifier.fromNamespaceAndPath("dorravo-visual", "textures/gui/obsidian/stone.png")

    /**
     * Scales only the alpha byte and keeps the RGB bits; ushr avoids sign extension on negative
     * ARGB ints. For example, alpha 0xFF at opacity 0.5 gives (255 * 0.5).toInt() = 127.
     */
    fun alpha(
        color: Int,
        opacity: Float,
    ): Int = (color and 0xFFFFFF) or (((color ushr 24) * opacity.coerceIn(0f, 1f)).toInt() shl 24)

    fun panel(
        g: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        right: Int,
        bottom: Int,
        hot: Float = 0f,
        opacity: Float = 1f,
        surface: Int = SURFACE,
        accent: Int = JADE,
        edgeColor: Int? = null,
    ) {
        // Each corner notch needs 2 px on both sides, so panels smaller than 4 px in either
        // direction, or fully transparent ones, are skipped.
        if (right - x < 4 || bottom - y < 4 || opacity <= 0f) return
        val selected = hot.coerceIn(0f, 1f)
        // An explicit edgeColor wins; otherwise the outline switches to the accent once hot
        // exceeds 0.2.
        val edge = edgeColor ?: if (selected > 0.2f) accent else EDGE
        val shell = alpha(surface, opacity)

        // Three overlapping fills build the body with the 2 px corner squares left empty.
        g.fill(x + 2, y, right - 2, y + 2, shell)
        g.fill(x + 2, bottom - 2, right - 2, bottom, shell)
        g.fill(x, y + 2, right, bottom - 2, shell)

        // The 1 px outline runs along each side, and single pixels at the corners form the
        // diagonal notches.
        g.fill(x + 2, y, right - 2, y + 1, alpha(edge, opacity))
        g.fill(x + 2, bottom - 1, right - 2, bottom, alpha(edge, opacity))
        g.fill(x, y + 2, x + 1, bottom - 2, alpha(edge, opacity))
        g.fill(right - 1, y + 2, right, bottom - 2, alpha(edge, opacity))
        g.fill(x + 1, y + 1, x + 2, y + 2, alpha(edge, opacity))
        g.fill(right - 2, y + 1, right - 1, y + 2, alpha(edge, opacity))
        g.fill(x + 1, bottom - 2, x + 2, bottom - 1, alpha(edge, opacity))
        g.fill(right - 2, bottom - 2, right - 1, bottom - 1, alpha(edge, opacity))

        g.fill(x + 2, y + 1, right - 2, y + 2, alpha(TEXT, opacity * 0.055f))
        g.fill(x + 2, bottom - 3, right - 2, bottom - 1, alpha(0xFF000000.toInt(), opacity * 0.4f))

        // Only panels at least 96 by 56 get the tiled texture and corner ticks.
        if (right - x >= 96 && bottom - y >= 56) {
            val ix = x + 3
            val iy = y + 3
            val ir = right - 3
            val ib = bottom - 3
            // The scissor clips the last partial tile in each row and column; finally releases it
            // even if a blit throws.
            g.enableScissor(ix, iy, ir, ib)
            try {
                var ty = iy
                while (ty < ib) {
                    var tx = ix
                    while (tx < ir) {
                        g.blit(RenderPipelines.GUI_TEXTURED, stone, tx, ty, 0f, 0f, 32, 32, 32, 32, 32, 32, alpha(-1, opacity))
                        tx += 32
                    }
                    ty += 32
                }
            } finally {
                g.disableScissor()
            }
            g.fill(x + 3, y + 3, x + 7, y + 4, alpha(EDGE, opacity))
            g.fill(right - 7, bottom - 4, right - 3, bottom - 3, alpha(EDGE, opacity))
        }
        // Glow strength scales with selected. At hot 0.5 and opacity 1 the two rows use alpha
        // factors 0.11 and 0.04.
        if (selected > 0f && glow()) {
            g.fill(x + 2, y + 2, right - 2, y + 3, alpha(accent, opacity * selected * 0.22f))
            g.fill(x + 2, y + 3, right - 2, y + 4, alpha(accent, opacity * selected * 0.08f))
        }
    }

    fun label(
        g: GuiGraphicsExtractor,
        message: Component,
        x: Int,
        y: Int,
        width: Int,
        color: Int = TEXT,
    ) {
        val font = Minecraft.getInstance().font
        // A negative width is clamped to 0.
        g.text(font, font.plainSubstrByWidth(message.string, width.coerceAtLeast(0)), x, y, color, false)
    }
}
