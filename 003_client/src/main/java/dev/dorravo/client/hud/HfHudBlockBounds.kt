package dev.dorravo.client.hud

/**
 * Screen rectangle of the daily/pass HUD block: top-left corner and size in GUI pixels.
 */
data class HfHudBlockBounds(val x: Int, val y: Int, val width: Int, val height: Int) {
    /** Grows the rectangle by [padX] left and right and [padY] above and below, as the backdrop is drawn. */
    fun padded(padX: Int, padY: Int): HfHudBlockBounds =
        HfHudBlockBounds(x - padX, y - padY, width + padX * 2, height + padY * 2)

    /** The right and bottom edges are exclusive. */
    fun contains(px: Int, py: Int): Boolean = contains(px.toDouble(), py.toDouble())

    fun contains(px: Double, py: Double): Boolean = px >= x && px < x + width && py >= y && py < y + height
}
