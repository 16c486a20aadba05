package dev.dorravo.visual

/**
 * An entity hit box copied once per cloth tick, in world coordinates, with the entity's
 * horizontal motion over the last tick (vx, vz) in blocks per tick.
 */
data class ClothHit(
    val minX: Float,
    val minY: Float,
    val minZ: Float,
    val maxX: Float,
    val maxY: Float,
    val maxZ: Float,
    val vx: Float,
    val vz: Float,
)
