/*
 * Enumerates placements for the daily HUD block, each with a display label, and supports cyclic
 * stepping plus lenient parsing from stored text.
 */
package dev.dorravo.client.config

/** Где показывать ежедневный блок HUD: угол экрана, под миникартой или своя позиция. */
enum class DailyHudAnchor {
    TOP_LEFT,
    BELOW_MINIMAP,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    CUSTOM;

    fun displayName(): String = when (this) {
        TOP_LEFT -> "верх-слева"
        BELOW_MINIMAP -> "под миникартой"
        TOP_RIGHT -> "верх-справа"
        BOTTOM_LEFT -> "низ-слева"
        BOTTOM_RIGHT -> "низ-справа"
        CUSTOM -> "своя позиция"
    }

    fun next(): DailyHudAnchor {
        val all = entries
        val i = ordinal
        // Wraps at the end: CUSTOM is ordinal 5 of 6, so (5 + 1) % 6 = 0 gives TOP_LEFT.
        return all[(i + 1) % all.size]
    }

    companion object {
        /**
         * Matches names case-insensitively, and null or unknown text falls back to BELOW_MINIMAP.
         */
        fun parse(raw: String?): DailyHudAnchor =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: BELOW_MINIMAP
    }
}
