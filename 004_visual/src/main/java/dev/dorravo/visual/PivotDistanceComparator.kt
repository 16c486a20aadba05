/*
 * Sorts items nearest first by the squared distance from each one's pivot to the fixed point (px,
 * py, pz).
 */
package dev.dorravo.visual

import java.util.Comparator
import kotlin.comparisons.compareValues

class PivotDistanceComparator<T>(
    private val px: Double,
    private val py: Double,
    private val pz: Double
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Both arguments are cast to SwayAssembly, so any other element type throws
        // ClassCastException; squared distance keeps the order of true distance.
        val av = a as SwayAssembly
        val adx = av.pivotX - px
        val ady = av.pivotY - py
        val adz = av.pivotZ - pz
        val aDist = adx * adx + ady * ady + adz * adz
        val bv = b as SwayAssembly
        val bdx = bv.pivotX - px
        val bdy = bv.pivotY - py
        val bdz = bv.pivotZ - pz
        val bDist = bdx * bdx + bdy * bdy + bdz * bdz
        return compareValues(aDist, bDist)
    }
}
