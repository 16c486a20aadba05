/*
 * Holds one immutable set of numeric levels and on/off switches for visual effects, plus a check
 * of whether the main effect switches are all off.
 */
package dev.dorravo.visual

/**
 * Parameters after solidCollision have defaults: ambient extras and hangingBlocks default off,
 * while wind and hanging options default on.
 */
data class VisualQualityPreset(
    val near: Int,
    val mid: Int,
    val far: Int,
    val vineGrid: Int,
    val bannerGrid: Int,
    val drawMax: Int,
    val shadowMax: Int,
    val windIntensity: Int,
    val bannerWind: Int,
    val dynamicLight: Boolean,
    val windTrails: Boolean,
    val particleWind: Boolean,
    val particleEntities: Boolean,
    val grassWind: Boolean,
    val grassPhysics: Boolean,
    val solidCollision: Boolean,
    val ambientScatter: Boolean = false,
    val fireflyFlee: Boolean = false,
    val breathSteam: Boolean = false,
    val heatHaze: Boolean = false,
    val localFog: Boolean = false,
    val windEnabled: Boolean = true,
    val hangingSway: Boolean = true,
    val bannerCloth: Boolean = true,
    val playerBump: Boolean = true,
    val hangingGrab: Boolean = true,
    val arrowSway: Boolean = true,
    val passThroughHanging: Boolean = true,
    val hangingLanterns: Boolean = true,
    val hangingChains: Boolean = true,
    val hangingSigns: Boolean = true,
    val hangingVines: Boolean = true,
    val hangingBlocks: Boolean = false,
) {
    /**
     * True only if all fourteen listed flags are false; numeric fields, solidCollision and the
     * hanging-type flags are ignored. With every required Boolean false and defaults kept,
     * windEnabled and hangingSway stay true, so this returns false.
     */
    fun effectsOff(): Boolean = !windEnabled &&
        !hangingSway &&
        !bannerCloth &&
        !grassPhysics &&
        !grassWind &&
        !particleWind &&
        !particleEntities &&
        !dynamicLight &&
        !windTrails &&
        !ambientScatter &&
        !fireflyFlee &&
        !breathSteam &&
        !heatHaze &&
        !localFog
}
