/*
 * Holds the client's display settings as an immutable value with a default for every field: daily
 * HUD placement, which overlays show, claim highlight opacities and visibility filters, border
 * colors and a claim search query.
 */
package dev.dorravo.client.config

/**
 * As a data class, one setting is changed by copy() with that field named, which keeps every other
 * field's current value.
 */
data class HfClientConfigData(
    val dailyHudAnchor: String = "BELOW_MINIMAP",
    val dailyHudX: Int = 8,
    val dailyHudY: Int = 134,
    val dailyHudMargin: Int = 8,
    val modSecret: String = "",
    val voicePackManifestUrl: String = "https://packs.example/dorravo-voice/manifest.json",
    val showTitleStatus: Boolean = true,
    val showVoiceSyncHud: Boolean = true,
    val showDailyHud: Boolean = true,
    val xaeroMinimapHighlights: Boolean = true,
    val xaeroWorldMapHighlights: Boolean = true,
    val claimFillOpacity: Int = 180,
    val claimBorderOpacity: Int = 255,
    val claimOpacityPreset: String = "NORMAL",
    val showSpawnBorder: Boolean = false,
    val spawnBorderColor: String = "aqua",
    val showWorldBorder: Boolean = false,
    val worldBorderColor: String = "red",
    val showSpawnDistricts: Boolean = false,
    val showClaimMine: Boolean = true,
    val showClaimAlly: Boolean = true,
    val showClaimEnemy: Boolean = true,
    val showClaimNeutral: Boolean = true,
    val claimSearchQuery: String = "",
)
