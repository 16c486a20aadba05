/*
 * Turns a claim colour string into 24-bit RGB through resolveRgb, which every other helper uses.
 * The string may be a palette name, a hex code or a colour that TextColor can parse, and anything
 * unresolved falls back to gold. From that RGB the object builds Russian display names, opaque
 * swatch colours, hex text, a canonical stored key and packed highlight ints from
 * ClaimHighlightEncoding.
 */
package dev.dorravo.client.xaero

import dev.dorravo.client.config.HfClientConfig

import net.minecraft.network.chat.TextColor

object ClaimColor {

    /**
     * The insertion order is kept, so paletteKeys lists colours in this order and canonicalize
     * returns the first key whose RGB matches.
     */
    private val rgbPalette: Map<String, Int> = linkedMapOf(
        "gold" to 0xFFAA00,
        "yellow" to 0xFFFF55,
        "green" to 0x55FF55,
        "aqua" to 0x55FFFF,
        "red" to 0xFF5555,
        "light_purple" to 0xFF55FF,
        "blue" to 0x5555FF,
        "white" to 0xFFFFFF,
        "gray" to 0xAAAAAA,
        "dark_aqua" to 0x00AAAA,
        "dark_green" to 0x00AA00,
        "dark_red" to 0xAA0000,
        "dark_purple" to 0xAA00AA,
        "dark_gray" to 0x555555,
    )

    val paletteKeys: List<String> = rgbPalette.keys.toList()

    private val ruNames: Map<String, String> = mapOf(
        "gold" to "золотой",
        "yellow" to "жёлтый",
        "green" to "зелёный",
        "aqua" to "бирюзовый",
        "red" to "красный",
        "light_purple" to "розовый",
        "blue" to "синий",
        "white" to "белый",
        "gray" to "серый",
        "dark_aqua" to "тёмно-бирюзовый",
        "dark_green" to "тёмно-зелёный",
        "dark_red" to "тёмно-красный",
        "dark_purple" to "фиолетовый",
        "dark_gray" to "тёмно-серый",
    )

    fun encodeXaeroHighlight(rgb: Int, opacity: Int): Int =
        ClaimHighlightEncoding.encodeXaeroHighlight(rgb, opacity)

    fun toXaeroHighlightColor(color: String?, opacity: Int): Int =
        encodeXaeroHighlight(resolveRgb(color), opacity)

    /**
     * A key that is not in ruNames falls back to hex, so "ff0000" shows as "#FF0000" even though
     * it equals no palette entry.
     */
    fun displayName(color: String?): String {
        val key = normalizeKey(color) ?: "gold"
        return ruNames[key] ?: toHex(resolveRgb(color))
    }

    /**
     * The alpha is forced to 0xFF, so gold gives 0xFFFFAA00, which is a negative Int.
     */
    fun swatchArgb(color: String?): Int = 0xFF shl 24 or (resolveRgb(color) and 0xFFFFFF)

    fun toHex(rgb: Int): String =
        "#%06X".format(rgb and 0xFFFFFF)

    fun red(rgb: Int): Int = (rgb shr 16) and 0xFF

    fun green(rgb: Int): Int = (rgb shr 8) and 0xFF

    fun blue(rgb: Int): Int = rgb and 0xFF

    /**
     * Each channel is masked first, so an out-of-range value wraps (256 becomes 0) rather than
     * spilling into the next byte.
     */
    fun packRgb(r: Int, g: Int, b: Int): Int =
        ((r and 0xFF) shl 16) or ((g and 0xFF) shl 8) or (b and 0xFF)

    /**
     * A palette name is kept as it is. Otherwise the first entry with equal RGB wins, so "#ff5555"
     * becomes "red" and "#123456" stays "#123456". Null resolves to gold and so becomes "gold".
     */
    fun canonicalize(color: String?): String {
        val rgb = resolveRgb(color)
        val key = normalizeKey(color)
        if (key != null && rgbPalette.containsKey(key)) return key
        return rgbPalette.entries.firstOrNull { (_, v) -> v == rgb }?.key ?: toHex(rgb)
    }

    /**
     * The "#" is stripped before "0x", and three-digit shorthand doubles each digit: "f80" becomes
     * "ff8800", which is 0xFF8800.
     */
    fun tryParseHex(raw: String): Int? {
        val h = raw.trim().removePrefix("#").removePrefix("0x").removePrefix("0X")
        if (h.length != 3 && h.length != 6) return null
        if (!h.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        val hex = if (h.length == 3) {
            h.map { "$it$it" }.joinToString("")
        } else {
            h
        }
        return hex.toIntOrNull(16)
    }

    /**
     * Index 0 holds the fill, and indices 1 to 4 hold the top, right, bottom and left sides. A
     * side without a border reuses the fill value. The default opacities are read from the config
     * on every call and clamped to 0..255.
     */
    fun chunkHighlightColors(
        color: String?,
        borderTop: Boolean = true,
        borderRight: Boolean = true,
        borderBottom: Boolean = true,
        borderLeft: Boolean = true,
        fillOpacity: Int = HfClientConfig.claimFillOpacity(),
        borderOpacity: Int = HfClientConfig.claimBorderOpacity(),
    ): IntArray {
        val fill = toXaeroHighlightColor(color, fillOpacity.coerceIn(0, 255))
        val border = toXaeroHighlightColor(color, borderOpacity.coerceIn(0, 255))
        return intArrayOf(
            fill,
            if (borderTop) border else fill,
            if (borderRight) border else fill,
            if (borderBottom) border else fill,
            if (borderLeft) border else fill,
        )
    }

    /**
     * Lookup goes by palette name, then hex, then TextColor.parseColor. Because the key is
     * normalized first, "Light Purple" matches "light_purple".
     */
    fun resolveRgb(color: String?): Int {
        val key = normalizeKey(color) ?: "gold"
        rgbPalette[key]?.let { return it }

        tryParseHex(key)?.let { return it }
        TextColor.parseColor(key).result().map { it.value }.orElse(null)?.let { return it }

        return rgbPalette["gold"]!!
    }

    /**
     * Blank or null input gives null, which callers treat as gold.
     */
    private fun normalizeKey(color: String?): String? =
        color?.trim()?.lowercase()?.replace(' ', '_')?.takeIf { it.isNotEmpty() }
}
