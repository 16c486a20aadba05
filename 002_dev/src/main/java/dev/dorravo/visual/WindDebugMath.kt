package dev.dorravo.visual

import kotlin.math.roundToInt

/**
 * Formatting helpers for the wind debug readout: headings, compass points, mood/place labels,
 * wall masks and text bars.
 */
object WindDebugMath {

    /** Heading wrapped to 0°..360°. */
    fun headingDeg(headingRad: Float): Float {
        val d = headingRad * Math.toDegrees(1.0).toFloat()
        // Kotlin's % keeps the sign of the dividend, so 360 is added and the result taken mod 360
        // again; -90° gives 270°.
        return ((d % 360f) + 360f) % 360f
    }

    /** Smallest angular distance between two headings in degrees (0..180). */
    fun headingDeltaDeg(a: Float, b: Float): Float {
        var d = headingDeg(a) - headingDeg(b)
        // This wraps the difference into [-180, 180) before abs. For headings of 350° and 10°, 340
        // becomes 160 - 180 = -20, so the result is 20.
        d = ((d + 180f) % 360f + 360f) % 360f - 180f
        return kotlin.math.abs(d)
    }

    /** Compass point (Minecraft-style: +Z south, +X east, -Z north, -X west). */
    fun cardinal(headingRad: Float): String {
        val deg = headingDeg(headingRad)
        // The +22.5 centres each 45° sector on its point, so 350° gives 8.27, then 8 % 8 = 0,
        // which is north.
        val idx = (((deg + 22.5f) / 45f).toInt()) % 8
        return CARDINALS[idx]
    }

    fun moodRu(mood: WindMood): String = when (mood) {
        WindMood.CALM -> "штиль"
        WindMood.LIGHT -> "лёгкий"
        WindMood.BREEZE -> "бриз"
        WindMood.WINDY -> "ветер"
        WindMood.GALE -> "шторм"
    }

    fun placeRu(place: WindPlace): String = when (place) {
        WindPlace.HOUSE -> "домик"
        WindPlace.INDOOR -> "помещение"
        WindPlace.SHELTERED -> "укрытие"
        WindPlace.OPEN -> "открыто"
    }

    fun wallsRu(mask: Int): String {
        val parts = ArrayList<String>(4)
        // Letters always come out in N, E, S, W order, whatever the bit values.
        if ((mask and WALL_NORTH) != 0) parts.add("С")
        if ((mask and WALL_EAST) != 0) parts.add("В")
        if ((mask and WALL_SOUTH) != 0) parts.add("Ю")
        if ((mask and WALL_WEST) != 0) parts.add("З")
        return if (parts.isEmpty()) "нет" else parts.joinToString(" ")
    }

    /** ASCII intensity meter (fixed width). */
    fun bar(value: Float, width: Int = 12): String {
        val v = value.coerceIn(0f, 1f)
        // Example: value 0.5 with width 12 gives 6 '#' and 6 '-'.
        val filled = (v * width).roundToInt().coerceIn(0, width)
        return "[" + "#".repeat(filled) + "-".repeat(width - filled) + "]"
    }

    /**
     * These bit values must match the ones WindFlowMath.wallMask sets.
     */
    const val WALL_NORTH: Int = 8
    const val WALL_SOUTH: Int = 4
    const val WALL_WEST: Int = 2
    const val WALL_EAST: Int = 1

    const val FLOW_HUD_DEG: Float = 15f

    private val CARDINALS = arrayOf("С", "СВ", "В", "ЮВ", "Ю", "ЮЗ", "З", "СЗ")
}
