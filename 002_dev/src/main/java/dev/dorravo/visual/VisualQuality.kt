/*
 * Names the visual quality tiers and ties each named tier to a fixed VisualQualityPreset. preset()
 * goes from tier to settings, while match() goes back from a set of settings to the tier whose
 * preset equals it, falling back to CUSTOM. A superseded MEDIUM preset is kept only so
 * isLegacyMedium can recognise it.
 */
package dev.dorravo.visual

// a setup that matches no named tier maps to CUSTOM
enum class VisualQuality {
    OFF,
    LOW,
    MEDIUM,
    HIGH,
    ULTRA,
    CUSTOM;

    /**
     * For example ULTRA gives ultra.
     */
    val id: String get() = name.lowercase()

    /**
     * This is null for CUSTOM, which has no entry in the map.
     */
    fun preset(): VisualQualityPreset? = PRESETS[this]

    companion object {
        // the named tiers, without CUSTOM
        val named = listOf(OFF, LOW, MEDIUM, HIGH, ULTRA)

        /**
         * OFF spells out every later flag as false, while LOW passes only positional values, so
         * its remaining parameters take their declared defaults.
         */
        private val PRESETS: Map<VisualQuality, VisualQualityPreset> = mapOf(
            OFF to VisualQualityPreset(
                8, 16, 24, 1, 1, 4, 2, 0, 0,
                false, false, false, false, false, false, false,
                windEnabled = false, hangingSway = false, bannerCloth = false,
                breathSteam = false, heatHaze = false, arrowSway = false,
                ambientScatter = false, fireflyFlee = false,
            ),
            LOW to VisualQualityPreset(
                8, 16, 24, 1, 1, 8, 4, 20, 40,
                false, false, false, false, false, false, false,
            ),
            MEDIUM to VisualQualityPreset(
                12, 24, 36, 1, 2, 10, 4, 35, 100,
                false, false, true, false, true, true, false, false, true, false,
                false, false,
            ),
            HIGH to VisualQualityPreset(
                24, 56, 80, 3, 3, 24, 12, 60, 100,
                true, true, true, true, true, true, true, true, true, true,
                true, false,
            ),
            ULTRA to VisualQualityPreset(
                32, 72, 104, 4, 4, 18, 16, 100, 100,
                true, true, true, true, true, true, true, true, true, true,
                true, false,
            ),
        )

        // an older MEDIUM preset, recognised for migration
        private val LEGACY_MEDIUM = VisualQualityPreset(
            16, 40, 54, 2, 2, 18, 8, 35, 100,
            true, true, true, false, true, true, true, true, true, true,
            false, false,
        )

        // equality, not identity
        fun match(preset: VisualQualityPreset): VisualQuality =
            when {
                // OFF is chosen by effectsOff() rather than by equality, so any preset with
                // effects off counts as OFF. The rest are tried from LOW to ULTRA and the first
                // equal preset wins.
                preset.effectsOff() -> OFF
                else -> listOf(LOW, MEDIUM, HIGH, ULTRA).firstOrNull { PRESETS[it] == preset } ?: CUSTOM
            }

        fun isLegacyMedium(preset: VisualQualityPreset): Boolean = preset == LEGACY_MEDIUM

        // true when none of the three profile values has been set
        fun neverPickedProfile(lodNear: Int?, grassPhysics: Boolean?, dynamicLight: Boolean?): Boolean =
            lodNear == null && grassPhysics == null && dynamicLight == null
    }
}
