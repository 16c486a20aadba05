package dev.dorravo.client.xaero

/**
 * Packs a 24-bit RGB colour and an 8-bit opacity into one Int, laid out as
 * blue, green, red, opacity from the highest byte down.
 */
object ClaimHighlightEncoding {
    /**
     * Opacity is masked to its low byte; rgb 0xFFAA00 with opacity 180 gives 0x00AAFFB4.
     */
    fun encodeXaeroHighlight(rgb: Int, opacity: Int): Int {
        val r = (rgb shr 16) and 0xFF
        val g = (rgb shr 8) and 0xFF
        val b = rgb and 0xFF
        return (b shl 24) or (g shl 16) or (r shl 8) or (opacity and 0xFF)
    }
}
