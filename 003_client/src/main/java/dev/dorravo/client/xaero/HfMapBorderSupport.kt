/*
 * Computes the Xaero map overlays for two shapes: a square spawn area taken from
 * HfSpawnRegionClient, and a circle built from the client level's WorldBorder, with the border's
 * center and a radius of size / 2. Each public check first reads its config toggle and compares
 * dimensions. It then hands the geometry to HfMapBorderGeometry and the colour packing to
 * ClaimColor. The region hashes fold config values and shape parameters together, so changing any
 * of them changes the hash input. perimeterChunksForRefresh collects chunk coordinates that cover
 * both shapes. All state is read fresh on each call from the config, the current spawn region and
 * Minecraft.getInstance().level.
 */
package dev.dorravo.client.xaero

import dev.dorravo.client.config.HfClientConfig
import net.minecraft.client.Minecraft
import net.minecraft.resources.ResourceKey
import net.minecraft.world.level.Level

/**
 * Карта Xaero: спавн и граница мира из {@link net.minecraft.world.level.border.WorldBorder}.
 */
object HfMapBorderSupport {

    /**
     * Flags for the four sides of a chunk; any() is true when at least one side is set.
     */
    data class Edges(
        val top: Boolean,
        val right: Boolean,
        val bottom: Boolean,
        val left: Boolean,
    ) {
        fun any(): Boolean = top || right || bottom || left
    }

    /** Спавн — квадратная область. */
    fun spawnColors(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): IntArray? {
        if (!HfClientConfig.showSpawnBorder()) return null
        val region = HfSpawnRegionClient.current() ?: return null
        if (!region.enabled || !ClaimWorldKeys.matchesDimensionKey(region.world, dimension)) return null
        val b = HfMapBorderGeometry.spawnBounds(region) ?: return null
        // Chunks outside the square get no highlight at all.
        if (!chunkIntersects(chunkX, chunkZ, b.minX, b.maxX, b.minZ, b.maxZ)) return null
        // Each side flag is true when the neighbouring chunk on that side misses the square, so
        // only outer edges get a line. For example, with minX=0 and maxX=40, chunk 2 (blocks
        // 32..48) intersects, but chunk 3 (48..64) fails 40 > 48, so chunk 2 gets borderRight. Top
        // is the chunkZ - 1 neighbour.
        return ClaimColor.chunkHighlightColors(
            HfClientConfig.spawnBorderColor(),
            borderTop = !chunkIntersects(chunkX, chunkZ - 1, b.minX, b.maxX, b.minZ, b.maxZ),
            borderRight = !chunkIntersects(chunkX + 1, chunkZ, b.minX, b.maxX, b.minZ, b.maxZ),
            borderBottom = !chunkIntersects(chunkX, chunkZ + 1, b.minX, b.maxX, b.minZ, b.maxZ),
            borderLeft = !chunkIntersects(chunkX - 1, chunkZ, b.minX, b.maxX, b.minZ, b.maxZ),
            fillOpacity = HfClientConfig.claimFillOpacity(),
            borderOpacity = HfClientConfig.claimBorderOpacity(),
        )
    }

    /** Граница мира — окружность радиусом в половину размера WorldBorder. */
    fun worldBorderColors(dimension: ResourceKey<Level>, chunkX: Int, chunkZ: Int): IntArray? {
        if (!HfClientConfig.showWorldBorder()) return null
        val level = Minecraft.getInstance().level ?: return null
        if (level.dimension() != dimension) return null
        val border = level.worldBorder
        // A size of 1000 gives a radius of 500 blocks around the border center.
        val radius = border.size / 2.0
        // A null result means the circle's perimeter does not touch this chunk, so nothing is
        // drawn.
        val edges = HfMapBorderGeometry.circlePerimeterEdges(chunkX, chunkZ, border.centerX, border.centerZ, radius)
            ?: return null
        // Fill opacity 0 draws only the outline, and the border opacity is raised to at least 200
        // whatever the claim setting is.
        return ClaimColor.chunkHighlightColors(
            HfClientConfig.worldBorderColor(),
            borderTop = edges.top,
            borderRight = edges.right,
            borderBottom = edges.bottom,
            borderLeft = edges.left,
            fillOpacity = 0,
            borderOpacity = HfClientConfig.claimBorderOpacity().coerceAtLeast(200),
        )
    }

    /** Регион 32×32 чанка пересекает квадратную границу спавна (быстрая проверка). */
    fun regionHasSpawn(dimension: ResourceKey<Level>, regionX: Int, regionZ: Int): Boolean {
        if (!HfClientConfig.showSpawnBorder()) return false
        val region = HfSpawnRegionClient.current() ?: return false
        if (!region.enabled || !ClaimWorldKeys.matchesDimensionKey(region.world, dimension)) return false
        val b = HfMapBorderGeometry.spawnBounds(region) ?: return false
        return regionOverlapsSquare(regionX, regionZ, b.minX, b.maxX, b.minZ, b.maxZ)
    }

    /** Регион 32×32 чанка пересекает окружность границы мира. */
    fun regionHasWorldBorder(dimension: ResourceKey<Level>, regionX: Int, regionZ: Int): Boolean {
        if (!HfClientConfig.showWorldBorder()) return false
        val level = Minecraft.getInstance().level ?: return false
        if (level.dimension() != dimension) return false
        val border = level.worldBorder
        val radius = border.size / 2.0
        // A region spans 32 chunks per axis, so regionX = -1 covers chunks -32..-1.
        val minChunkX = regionX * 32
        val maxChunkX = minChunkX + 32 - 1
        val minChunkZ = regionZ * 32
        val maxChunkZ = minChunkZ + 32 - 1
        // This tests up to 1024 chunks one by one and returns on the first hit; a region with no
        // hit pays for all 1024 tests.
        for (cx in minChunkX..maxChunkX) {
            for (cz in minChunkZ..maxChunkZ) {
                if (HfMapBorderGeometry.chunkIntersectsCircle(
                        cx, cz, border.centerX, border.centerZ, radius
                    )
                ) return true
            }
        }
        return false
    }

    /** Хеш региона для сброса кэша Xaero при смене спавна / границы. */
    fun spawnRegionHash(dimension: ResourceKey<Level>, regionX: Int, regionZ: Int): Int {
        val region = HfSpawnRegionClient.current()
        // Mixing order matters because each step multiplies by 31; when the region is null its
        // fields are skipped, which also gives a different hash.
        return buildRegionHash {
            mix(regionX)
            mix(regionZ)
            mix(if (HfClientConfig.showSpawnBorder()) 1 else 0)
            mix(HfClientConfig.spawnBorderColor().hashCode())
            mix(HfClientConfig.claimFillOpacity())
            mix(HfClientConfig.claimBorderOpacity())
            if (region != null) {
                mix(region.centerX)
                mix(region.centerZ)
                mix(region.radius)
                mix(region.world.hashCode())
                mix(if (region.enabled) 1 else 0)
                val b = HfMapBorderGeometry.spawnBounds(region)
                if (b != null) {
                    mix(b.minX)
                    mix(b.maxX)
                    mix(b.minZ)
                    mix(b.maxZ)
                }
            }
            mix(dimension.hashCode())
        }
    }

    fun worldBorderRegionHash(dimension: ResourceKey<Level>, regionX: Int, regionZ: Int): Int {
        // Without a loaded level the border fields are not mixed, but the toggle, colour and
        // dimension still are.
        val border = Minecraft.getInstance().level?.worldBorder
        return buildRegionHash {
            mix(regionX)
            mix(regionZ)
            mix(if (HfClientConfig.showWorldBorder()) 1 else 0)
            mix(HfClientConfig.worldBorderColor().hashCode())
            if (border != null) {
                mix(border.centerX)
                mix(border.centerZ)
                mix(border.size)
            }
            mix(dimension.hashCode())
        }
    }

    /** Чанки, при смене которых нужно сбросить кэш регионов карты (спавн + WorldBorder). */
    fun perimeterChunksForRefresh(): List<Pair<Int, Int>> {
        // A set removes chunks that both shapes add, and LinkedHashSet keeps the order in which
        // they were first added.
        val out = LinkedHashSet<Pair<Int, Int>>()
        val region = HfSpawnRegionClient.current()
        if (HfClientConfig.showSpawnBorder() && region != null && region.enabled) {
            HfMapBorderGeometry.spawnBounds(region)?.let { b ->
                addFilledSquareChunks(out, b.minX, b.maxX, b.minZ, b.maxZ)
            }
        }
        if (HfClientConfig.showWorldBorder()) {
            val border = Minecraft.getInstance().level?.worldBorder
            if (border != null) {
                addWorldBorderCircleChunks(
                    out,
                    border.centerX,
                    border.centerZ,
                    border.size / 2.0,
                )
            }
        }
        return out.toList()
    }

    /**
     * Each call starts from a fresh builder with hash 0.
     */
    private fun buildRegionHash(block: RegionHashBuilder.() -> Unit): Int {
        return RegionHashBuilder().apply(block).hash
    }

    private class RegionHashBuilder {
        var hash: Int = 0
        fun mix(v: Int) {
            // Polynomial hash with wrapping Int overflow; mix(1) then mix(2) gives 0*31+1 = 1,
            // then 1*31+2 = 33.
            hash = hash * 31 + v
        }
        fun mix(v: Double) {
            // Doubles go through Double.hashCode, so 0.0 and -0.0 mix differently.
            hash = hash * 31 + v.hashCode()
        }
    }

    private fun addWorldBorderCircleChunks(
        out: MutableSet<Pair<Int, Int>>,
        centerX: Double,
        centerZ: Double,
        radius: Double,
    ) {
        // A radius of zero or less adds no chunks.
        if (radius <= 0.0) return
        // Bounds are padded by one chunk on each side; center 0 with radius 100 gives floor(-6.25)
        // - 1 = -8 up to floor(6.25) + 1 = 7.
        val minCx = kotlin.math.floor((centerX - radius) / 16.0).toInt() - 1
        val maxCx = kotlin.math.floor((centerX + radius) / 16.0).toInt() + 1
        val minCz = kotlin.math.floor((centerZ - radius) / 16.0).toInt() - 1
        val maxCz = kotlin.math.floor((centerZ + radius) / 16.0).toInt() + 1
        // Large circles are sampled the same way as large squares in addFilledSquareChunks.
        val stepX = ((maxCx - minCx).coerceAtLeast(0) / 48).coerceAtLeast(1)
        val stepZ = ((maxCz - minCz).coerceAtLeast(0) / 48).coerceAtLeast(1)
        // A span of 200 chunks gives a step of 4, so roughly every fourth column and row is
        // tested; chunks between the samples are not checked.
        for (cx in minCx..maxCx step stepX) {
            for (cz in minCz..maxCz step stepZ) {
                if (HfMapBorderGeometry.chunkIntersectsCircle(cx, cz, centerX, centerZ, radius)) {
                    out.add(cx to cz)
                }
            }
        }
    }

    private fun addFilledSquareChunks(
        out: MutableSet<Pair<Int, Int>>,
        minX: Double,
        maxX: Double,
        minZ: Double,
        maxZ: Double,
    ) {
        // floor maps negative block coordinates down, so a block coordinate of -1 falls in chunk
        // -1, not 0.
        val minCx = kotlin.math.floor(minX / 16.0).toInt()
        val maxCx = kotlin.math.floor(maxX / 16.0).toInt()
        val minCz = kotlin.math.floor(minZ / 16.0).toInt()
        val maxCz = kotlin.math.floor(maxZ / 16.0).toInt()
        // For example, a span of 96 chunks gives a step of 2; spans under 96 step by 1 and cover
        // every chunk.
        val step = ((maxCx - minCx).coerceAtLeast(0) / 48).coerceAtLeast(1)
        val stepZ = ((maxCz - minCz).coerceAtLeast(0) / 48).coerceAtLeast(1)
        for (cx in minCx..maxCx step step) {
            for (cz in minCz..maxCz step stepZ) {
                out.add(cx to cz)
            }
        }
        // The sampled fill can skip chunks, so a perimeter ring one chunk outside the square is
        // added as well.
        addPerimeterChunks(out, minX, maxX, minZ, maxZ)
    }

    private fun addPerimeterChunks(
        out: MutableSet<Pair<Int, Int>>,
        minX: Double,
        maxX: Double,
        minZ: Double,
        maxZ: Double,
    ) {
        val minCx = kotlin.math.floor(minX / 16.0).toInt() - 1
        val maxCx = kotlin.math.floor(maxX / 16.0).toInt() + 1
        val minCz = kotlin.math.floor(minZ / 16.0).toInt() - 1
        val maxCz = kotlin.math.floor(maxZ / 16.0).toInt() + 1
        // The ring is sampled every span/64 chunks; a span under 64 steps by 1.
        val stepX = ((maxCx - minCx) / 64).coerceAtLeast(1)
        val stepZ = ((maxCz - minCz) / 64).coerceAtLeast(1)
        // Corner chunks are added by both loops, and the set keeps only one copy.
        for (cx in minCx..maxCx step stepX) {
            out.add(cx to minCz)
            out.add(cx to maxCz)
        }
        for (cz in minCz..maxCz step stepZ) {
            out.add(minCx to cz)
            out.add(maxCx to cz)
        }
    }

    private fun regionOverlapsSquare(
        regionX: Int,
        regionZ: Int,
        minX: Double,
        maxX: Double,
        minZ: Double,
        maxZ: Double,
    ): Boolean {
        val minChunkX = regionX * 32
        val maxChunkX = minChunkX + 32 - 1
        val minChunkZ = regionZ * 32
        val maxChunkZ = minChunkZ + 32 - 1
        // Block bounds of the region; regionX = 1 covers chunks 32..63, which is blocks 512..1024.
        val rMinX = minChunkX * 16.0
        val rMaxX = (maxChunkX + 1) * 16.0
        val rMinZ = minChunkZ * 16.0
        val rMaxZ = (maxChunkZ + 1) * 16.0
        // Strict comparisons mean a square that only touches the region edge does not count as
        // overlapping.
        return minX < rMaxX && maxX > rMinX && minZ < rMaxZ && maxZ > rMinZ
    }

    private fun chunkIntersects(
        chunkX: Int,
        chunkZ: Int,
        minX: Double,
        maxX: Double,
        minZ: Double,
        maxZ: Double,
    ): Boolean {
        // chunkX = -1 spans blocks -16..0; with maxX = 0, chunk 0 does not intersect, because 0 >
        // 0 is false.
        val cMinX = chunkX * 16.0
        val cMaxX = cMinX + 16.0
        val cMinZ = chunkZ * 16.0
        val cMaxZ = cMinZ + 16.0
        return minX < cMaxX && maxX > cMinX && minZ < cMaxZ && maxZ > cMinZ
    }
}
