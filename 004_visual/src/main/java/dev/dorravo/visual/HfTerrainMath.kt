package dev.dorravo.visual

object HfTerrainMath {
    const val REGION_WIDTH_SH = 3
    const val REGION_HEIGHT_SH = 2
    const val REGION_LENGTH_SH = 3

    /**
     * sx and sz get 22 bits each and sy gets 20 bits starting at bit 44. Values outside those
     * widths wrap and can collide.
     */
    fun sectionKey(sx: Int, sy: Int, sz: Int): Long =
        (sx.toLong() and 0x3F_FFFFL) or
            ((sz.toLong() and 0x3F_FFFFL) shl 22) or
            ((sy.toLong() and 0xF_FFFFL) shl 44)

    /**
     * A region spans 8x4x8 sections. Arithmetic shifts floor negatives, so sx = -1 lands in region
     * -1.
     */
    fun regionKeyFromSection(sx: Int, sy: Int, sz: Int): Long =
        sectionKey(sx shr REGION_WIDTH_SH, sy shr REGION_HEIGHT_SH, sz shr REGION_LENGTH_SH)

    fun regionKeyFromBlock(x: Int, y: Int, z: Int): Long =
        regionKeyFromSection(x shr 4, y shr 4, z shr 4)

    /** 1 when wind, crush or hanging is on, else 0; regionTagged is not consulted. */
    fun hfEnable(regionTagged: Boolean, windOn: Boolean, crushOn: Boolean, hangingOn: Boolean): Float =
        if (windOn || crushOn || hangingOn) 1f else 0f

    /** Reuse the bound glProgram id when the shader pipeline did not change. */
    fun reuseGlProgram(bound: Int, samePipeline: Boolean, queried: Int): Int =
        if (samePipeline && bound > 0) bound else GrassPhysicsMath.pickGlProgram(bound, queried)

    /**
     * A query is needed exactly when reuseGlProgram cannot reuse the bound id.
     */
    fun needsGlQuery(bound: Int, samePipeline: Boolean): Boolean =
        !samePipeline || bound <= 0
}
