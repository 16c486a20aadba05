/*
 * Turns counter values into the lite-region share and a one-word hint; overheadHint takes the
 * first match, checking remesh before tesr before low share.
 */
package dev.dorravo.visual

object VisualPerfMath {
    fun regionShare(hf: Int, lite: Int): Float {
        val n = hf + lite
        return if (n <= 0) 0f else lite.toFloat() / n
    }

    fun overheadHint(hf: Int, lite: Int, tesr: Int, remesh: Int): String {
        val share = regionShare(hf, lite)
        return when {
            remesh > 4 -> "remesh"
            tesr > 24 -> "tesr"
            share < 0.15f && hf > 8 -> "terrain-vs"
            else -> "ok"
        }
    }
}
