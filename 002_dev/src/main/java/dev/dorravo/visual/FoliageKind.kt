package dev.dorravo.visual

/**
 * Which plant family a foliage block belongs to.
 */
enum class FoliageKind {
    /**
     * Blocks outside every plant family.
     */
    NONE,
    GRASS,
    LEAVES,
    HANGING,
}
