/*
 * Named fill and border opacity pairs with Russian labels. parse matches a stored name ignoring
 * case and falls back to NORMAL. matching maps an opacity pair back to a preset and skips CUSTOM,
 * whose -1 values therefore never match, returning CUSTOM when no other preset fits.
 */
package dev.dorravo.client.xaero

enum class ClaimOpacityPreset(
    val fill: Int,
    val border: Int,
    val labelRu: String,
) {
    LIGHT(fill = 70, border = 170, labelRu = "лёгкий"),
    NORMAL(fill = 180, border = 255, labelRu = "норма"),
    BRIGHT(fill = 230, border = 255, labelRu = "ярко"),
    CUSTOM(fill = -1, border = -1, labelRu = "свой"),

    ;

    companion object {
        fun parse(raw: String?): ClaimOpacityPreset =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: NORMAL

        fun matching(fill: Int, border: Int): ClaimOpacityPreset =
            entries.firstOrNull { it != CUSTOM && it.fill == fill && it.border == border } ?: CUSTOM
    }
}
