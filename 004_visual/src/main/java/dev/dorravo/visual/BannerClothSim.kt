package dev.dorravo.visual

/**
 * A particle grid that models a banner's cloth sheet, stored as one array per coordinate.
 */
class BannerClothSim(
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
    /**
     * Particle count is read from x alone, so all six coordinate arrays must share that length.
     */
    val size: Int get() = x.size
    /**
     * Row-major layout: with cols = 4, index(2, 1) = 1 * 4 + 2 = 6.
     */
    fun index(col: Int, row: Int): Int = row * cols + col

    /** Exact snapshot of [other]'s current particle state (positions and previous positions). */
    fun copyFrom(other: BannerClothSim) {
        // copyInto writes from index 0 and throws if the source array is longer than the
        // destination.
        other.x.copyInto(x); other.y.copyInto(y); other.z.copyInto(z)
        other.px.copyInto(px); other.py.copyInto(py); other.pz.copyInto(pz)
    }
}
