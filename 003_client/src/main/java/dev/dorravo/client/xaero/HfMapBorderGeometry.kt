package dev.dorravo.client.xaero

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Axis-aligned boundary between inside and outside for square and circular spawn regions on the
 * chunk grid. Circular regions use only the chunk sides that face outside (perimeter).
 */
object HfMapBorderGeometry {

    data class Edges(
        val top: Boolean,
        val right: Boolean,
        val bottom: Boolean,
        val left: Boolean,
    ) {
        fun any(): Boolean = top || right || bottom || left
    }

    data class AxisBounds(
        val minX: Double,
        val maxX: Double,
        val minZ: Double,
        val maxZ: Double,
    )

    /**
     * Integer axis-aligned spawn rectangle: edges land on whole-block world coordinates, with the
     * max edges one past the last covered block. Null when the rectangle is empty.
     */
    fun spawnBlockEdges(centerX: Double, centerZ: Double, radius: Double): AxisBounds? {
        /**
         * A zero or negative radius is raised to 1, so a span of at least two blocks is still
         * produced.
         */
        val r = radius.coerceAtLeast(1.0)
        /**
         * Rounding inward keeps only whole blocks inside the range; center 0.5, radius 3 gives
         * ceil(-2.5) = -2 and floor(3.5) = 3, so edges -2..4.
         */
        val bxMin = ceil(centerX - r).toInt()
        val bxMax = floor(centerX + r).toInt()
        val bzMin = ceil(centerZ - r).toInt()
        val bzMax = floor(centerZ + r).toInt()
        if (bxMin > bxMax || bzMin > bzMax) return null
        return AxisBounds(
            minX = bxMin.toDouble(),
            maxX = (bxMax + 1).toDouble(),
            minZ = bzMin.toDouble(),
            maxZ = (bzMax + 1).toDouble(),
        )
    }

    /**
     * World-block rectangle for the spawn region: the explicit edges when all four are present;
     * otherwise [spawnBlockEdges] from center and radius.
     */
    fun spawnBounds(spawn: HfSpawnRegionClient.State): AxisBounds? {
        val minX = spawn.edgeMinX
        val maxX = spawn.edgeMaxX
        val minZ = spawn.edgeMinZ
        val maxZ = spawn.edgeMaxZ
        // All four edges must be set; a partial set falls back to center and radius.
        if (minX != null && maxX != null && minZ != null && maxZ != null) {
            return AxisBounds(minX, maxX, minZ, maxZ)
        }
        return spawnBlockEdges(spawn.centerX, spawn.centerZ, spawn.radius)
    }

    /** True when the 16×16 chunk overlaps the spawn circle (squared distance to the chunk AABB). */
    fun chunkIntersectsCircle(
        chunkX: Int,
        chunkZ: Int,
        centerX: Double,
        centerZ: Double,
        radius: Double,
    ): Boolean {
        if (radius <= 0.0) return false
        val cMinX = chunkX * 16.0
        val cMaxX = cMinX + 16.0
        val cMinZ = chunkZ * 16.0
        val cMaxZ = cMinZ + 16.0
        // Clamping the center into the chunk gives the chunk point nearest the center.
        val closestX = centerX.coerceIn(cMinX, cMaxX)
        val closestZ = centerZ.coerceIn(cMinZ, cMaxZ)
        val dx = closestX - centerX
        val dz = closestZ - centerZ
        val r2 = radius * radius
        // The test is strict, so a chunk that only touches the circle is outside.
        if (dx * dx + dz * dz < r2) return true
        for (x in doubleArrayOf(cMinX, cMaxX)) {
            for (z in doubleArrayOf(cMinZ, cMaxZ)) {
                val ddx = x - centerX
                val ddz = z - centerZ
                if (ddx * ddx + ddz * ddz < r2) return true
            }
        }
        return false
    }

    /**
     * Chunk edges on the outside ring: the N/S/E/W sides where the chunk touches the disc and the
     * neighbor on that side does not. Null when the chunk is outside the disc or has no such side.
     */
    fun circlePerimeterEdges(
        chunkX: Int,
        chunkZ: Int,
        centerX: Double,
        centerZ: Double,
        radius: Double,
    ): Edges? {
        if (!chunkIntersectsCircle(chunkX, chunkZ, centerX, centerZ, radius)) return null
        // Top is the negative-Z neighbor; a side counts only when that neighbor misses the circle.
        val top = !chunkIntersectsCircle(chunkX, chunkZ - 1, centerX, centerZ, radius)
        val right = !chunkIntersectsCircle(chunkX + 1, chunkZ, centerX, centerZ, radius)
        val bottom = !chunkIntersectsCircle(chunkX, chunkZ + 1, centerX, centerZ, radius)
        val left = !chunkIntersectsCircle(chunkX - 1, chunkZ, centerX, centerZ, radius)
        // Interior chunks with all four neighbors inside return null.
        return Edges(top, right, bottom, left).takeIf { it.any() }
    }
}
