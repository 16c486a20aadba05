/*
 * Stores a cloth grid's node positions in parallel x, y, z and px, py, pz arrays, along with rest
 * lengths and pin parameters, indexed row by row.
 */
package dev.dorravo.visual

/** Сим состояние полосной сетки + статические параметры (pin-pair, rest-lengths). */
internal class BannerClothSim(
    val cols: Int,
    val rows: Int,
    val x: FloatArray,
    val y: FloatArray,
    val z: FloatArray,
    val px: FloatArray,
    val py: FloatArray,
    val pz: FloatArray,
    val restW: Float,
    val restH: Float,
    val restDiag: Float,
    val pinY: Float,
    val pinZ: Float,
    val pinX0: Float,
    val pinSpan: Float,
) {
    val size: Int get() = x.size

    /**
     * Row-major index: with cols 5, col 2 of row 1 gives 1*5+2 = 7.
     */
    fun index(col: Int, row: Int): Int = row * cols + col
}
