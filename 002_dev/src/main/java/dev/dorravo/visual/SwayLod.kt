package dev.dorravo.visual

/** Short hysteretic ring used to amortise distant swaying-cloth work. */
enum class SwayLod {
    /**
     * Ordered from closest to farthest. SwayLodMath.classify steps between tiers using the
     * previous tier.
     */
    NEAR,
    MID,
    FAR,
}
