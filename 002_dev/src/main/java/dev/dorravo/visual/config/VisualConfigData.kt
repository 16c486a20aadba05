/*
 * Holds one immutable set of visual options: switches and integer levels for hanging-block sway,
 * wind, banners, vines, grass, particles, fog and level-of-detail draw limits. As a data class it
 * gets value equality and copy, so changing an option yields a new instance.
 */
package dev.dorravo.visual.config

/**
 * Only six options have concrete defaults (four switches on, windDebug off, windIntensity 35).
 * Every other field defaults to null, which keeps an omitted option distinct from an explicit
 * value.
 */
data class VisualConfigData(
    val hangingSway: Boolean = true,
    val hangingLanterns: Boolean? = null,
    val hangingChains: Boolean? = null,
    val hangingSigns: Boolean? = null,
    val hangingVines: Boolean? = null,
    val dynamicLight: Boolean? = null,
    val windEnabled: Boolean = true,
    val windTrails: Boolean = true,
    val windDebug: Boolean = false,
    val playerBump: Boolean = true,
    val windIntensity: Int = 35,
    val solidCollision: Boolean? = null,
    val hangingBlocks: Boolean? = null,
    val passThroughHanging: Boolean? = null,
    val hangingGrab: Boolean? = null,
    val arrowSway: Boolean? = null,
    val bannerCloth: Boolean? = null,
    val bannerWind: Int? = null,
    val bannerQuality: Int? = null,
    val bannerGrid: Int? = null,
    val vineQuality: Int? = null,
    val vineGrid: Int? = null,
    val grassPhysics: Boolean? = null,
    val grassWind: Boolean? = null,
    val particleWind: Boolean? = null,
    val particleEntities: Boolean? = null,
    val ambientScatter: Boolean? = null,
    val fireflyFlee: Boolean? = null,
    val breathSteam: Boolean? = null,
    val heatHaze: Boolean? = null,
    val localFog: Boolean? = null,
    val lodNear: Int? = null,
    val lodMid: Int? = null,
    val lodFar: Int? = null,
    val drawMax: Int? = null,
    val shadowMax: Int? = null
)
