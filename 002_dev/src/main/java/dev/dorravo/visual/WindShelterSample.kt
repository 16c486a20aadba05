package dev.dorravo.visual

/**
 * Shelter sample used to decide wind exposure and strength.
 * [exposure] 0 = fully sealed house, 1 = open sky & open walls.
 */
data class WindShelterSample(
    val exposure: Float,
    val openHits: Int,
    val openTotal: Int,
    val blockedDirs: Int,
    val ceiling: Boolean,
    val wallMask: Int = 0,
) {
    /**
     * The same sky fraction exposure() derives; a zero total reads as no sky.
     */
    val sky: Float get() = openHits.toFloat() / openTotal.coerceAtLeast(1)
    fun place(): WindPlace = WindShelterMath.place(exposure)

    companion object {
        val OPEN = WindShelterSample(1f, 9, 9, 0, false, 0)
        // A fully walled ceiling with no sky hits, matching the sealed case in exposure().
        val SEALED = WindShelterSample(0f, 0, 1, 4, true, 0b1111)
    }
}
