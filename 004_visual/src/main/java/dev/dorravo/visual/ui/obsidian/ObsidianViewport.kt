/*
 * Pixel arithmetic for scrolling lists: column count by width, a visibility test, the offset that
 * reveals a range, scrollbar thumb size, and pointer-to-offset mapping. drag calls thumb with the
 * same viewport and maximum, so the draggable track is viewport minus thumb.
 */
package dev.dorravo.visual.ui.obsidian

import kotlin.math.max
import kotlin.math.min

internal object ObsidianViewport {
    /**
     * Widths of 760 and up give 3 columns, 480 to 759 give 2.
     */
    fun columns(width: Int): Int = if (width >= 760) 3 else if (width >= 480) 2 else 1

    /**
     * Half-open overlap test between [top, top + height) and [start, end).
     */
    fun intersects(
        top: Int,
        height: Int,
        start: Int,
        end: Int,
    ): Boolean = height > 0 && end > start && top < end && top + height > start

    fun reveal(
        offset: Int,
        start: Int,
        end: Int,
        viewport: Int,
        maximum: Int,
    ): Int =
        when {
            // With offset 100 and viewport 50, the range 160..180 yields 130.
            start < offset -> start
            end > offset + viewport -> end - viewport
            else -> offset
        }.coerceIn(0, maximum.coerceAtLeast(0))

    fun thumb(
        viewport: Int,
        maximum: Int,
    ): Int =
        if (viewport <= 0) {
            0
        } else {
            // Viewport 100 with maximum 300 gives 25. The floor is 16, or the viewport itself if
            // smaller; Long math avoids overflow.
            max(min(16, viewport), (viewport.toLong() * viewport / (viewport + maximum.coerceAtLeast(0))).toInt())
        }

    fun drag(
        pointer: Double,
        start: Int,
        grab: Int,
        viewport: Int,
        maximum: Int,
    ): Int {
        // Non-finite pointers or unscrollable content return 0.
        if (!pointer.isFinite() || maximum <= 0) return 0
        // With track 75 and pointer - start - grab = 30, the result is 30 / 75 * 300 = 120. The
        // minimum of 1 prevents division by zero when the thumb fills the viewport.
        return (
            (pointer - start - grab) /
                (viewport - thumb(viewport, maximum)).coerceAtLeast(1) *
                maximum
        )
            .coerceIn(0.0, maximum.toDouble())
            .toInt()
    }
}
