package dev.dorravo.visual

import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders pairs by their Double first value, largest first. */
class HangingLanternIndexTrimMovingDrawComparator<T> : Comparator<Any> {
    /**
     * The arguments are swapped so larger first values come first. A non-Pair, or a first value
     * that is not a Double, throws ClassCastException.
     */
    override fun compare(
        a: Any,
        b: Any,
    ): Int = compareValues((b as Pair<*, *>).first as Double, (a as Pair<*, *>).first as Double)
}
