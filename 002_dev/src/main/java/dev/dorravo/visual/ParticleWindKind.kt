package dev.dorravo.visual

/** Wind classification for atmos particles (tagged on spawn, looked up per particle type). */
enum class ParticleWindKind {
    /**
     * tick treats a stored ordinal of 0 as no kind, so NONE must stay first.
     */
    NONE,
    FLAME,
    SMOKE,
    SPARK,
    LEAF,
    FIREFLY,
    STEAM,
}
