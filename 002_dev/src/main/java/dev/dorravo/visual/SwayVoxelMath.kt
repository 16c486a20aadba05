package dev.dorravo.visual

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * The camera-relative 3-D volume / wall-emitter placement geometry. These are pure functions:
 * they take plain world coordinates / a material input and a resolution and never touch
 * Minecraft types, so they can be unit-tested headlessly.
 */
object SwayVoxelMath {
    const val AHEAD_BEHIND_FRACTION: Double = 0.15

    /**
     * Maps a world point ([worldX]…) to its `[x, y, z]` cell in the `size`³ camera-relative volume.
     *
     * Each axis spans `size` cells centered on the camera's whole block ([camX]…);
     * `worldX - floor(camX)` is the offset from that block origin. When [ahead] is true the cube is
     * then shifted along the look direction ([lookX]…) by up to 0.35 of `size`, so the
     * resolution concentrates where the camera is looking; the shift is computed from the
     * largest |look| component so no axis is over-shifted. Without [ahead] the cube is centered
     * on the camera instead.
     *
     * The raw cell offset is NOT clamped — computing the cell may yield negative / out-of-range
     * values; the in-bounds test is [inVolume].
     */
    @JvmStatic
    fun index(
        worldX: Double,
        worldY: Double,
        worldZ: Double,
        camX: Double,
        camY: Double,
        camZ: Double,
        lookX: Double,
        lookY: Double,
        lookZ: Double,
        size: Int,
        ahead: Boolean,
    ): IntArray {
        // The 1e-8 floor avoids a zero divisor. A zero look vector gives zero offsets.
        val lookMagnitude = max(max(abs(lookX), abs(lookY)), abs(lookZ)).coerceAtLeast(1.0e-8)
        // The largest look component maps to 0.35·size. Example: size 64 and look (0,0,1) give
        // shift 22.4 and a Z offset of 22, so the camera's block lands at cell 10.
        val shift = if (ahead) size * 0.35 / lookMagnitude else 0.0
        // Flooring keeps the shift in whole cells; negative components round toward more negative.
        val lookOffsetX = if (ahead) floor(lookX * shift) else 0.0
        val lookOffsetY = if (ahead) floor(lookY * shift) else 0.0
        val lookOffsetZ = if (ahead) floor(lookZ * shift) else 0.0
        // Using floor(cam) means sub-block camera movement never changes any index.
        val centered = size * 0.5
        return intArrayOf(
            floor((worldX - floor(camX)) + centered - lookOffsetX).toInt(),
            floor((worldY - floor(camY)) + centered - lookOffsetY).toInt(),
            floor((worldZ - floor(camZ)) + centered - lookOffsetZ).toInt(),
        )
    }

    /**
     * True when every component of the `[x, y, z]` [index] falls inside the `size`³ volume.
     */
    @JvmStatic
    fun inVolume(index: IntArray, size: Int): Boolean =
        index[0] in 0 until size && index[1] in 0 until size && index[2] in 0 until size

    /**
     * Packs a wall emitter's material into the GPU-emitter form-bit range: the low 7 bits are
     * taken, and a value in `0x20..0x4f` is emitted as `value + 0x80`, while any other value is
     * returned as is.
     */
    @JvmStatic
    fun packedEmitter(materialMask: Int): Int {
        // Bits above 7 are dropped. For example 0x125 becomes 0x25 and then 0xa5, while 0x50 stays
        // 0x50. Results lie in 0..0x7f or 0xa0..0xcf.
        val mask = materialMask and 0x7f
        return if (mask in 0x20..0x4f) mask + 0x80 else mask
    }
}
