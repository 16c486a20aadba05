/*
 * Holds pure helpers for instanced hanging parts. It checks eligibility, packs 3x4 affine matrices
 * into 12-float slots and builds group sort keys.
 */
package dev.dorravo.visual

/** Pure helpers for chain-segment / lantern instancing. */
object HangingInstanceMath {
    const val STRIDE = 12
    const val MAX_PARTS = 2048

    /**
     * True only when the part is not a vine, not hinged and not grabbed.
     */
    fun canInstance(vine: Boolean, hinged: Boolean, grabbed: Boolean): Boolean =
        !vine && !hinged && !grabbed

    fun pack(
        out: FloatArray, offset: Int,
        m00: Float, m10: Float, m20: Float,
        m01: Float, m11: Float, m21: Float,
        m02: Float, m12: Float, m22: Float,
        m03: Float, m13: Float, m23: Float,
    ) {
        // An offset that does not fit writes nothing; with out.size 24, offset 13 needs 25 floats
        // and is skipped.
        if (offset < 0 || offset + STRIDE > out.size) return
        // Column-major layout: each group of three floats is one matrix column, and the last three
        // hold the translation.
        out[offset] = m00; out[offset + 1] = m10; out[offset + 2] = m20
        out[offset + 3] = m01; out[offset + 4] = m11; out[offset + 5] = m21
        out[offset + 6] = m02; out[offset + 7] = m12; out[offset + 8] = m22
        out[offset + 9] = m03; out[offset + 10] = m13; out[offset + 11] = m23
    }

    /**
     * Writes the identity rotation with the translation (x, y, z) in the final column.
     */
    fun translation(out: FloatArray, offset: Int, x: Float, y: Float, z: Float) =
        pack(out, offset, 1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, x, y, z)

    /** Combines state identity, light, biome and draw part into one sort key. */
    fun groupKey(stateId: Int, packedLight: Int, biome: Int, drawPart: Int): Long =
        (stateId.toLong() and 0xFFFFFFFFL) xor (packedLight.toLong() shl 21) xor
            (biome.toLong() shl 7) xor drawPart.toLong()
}
