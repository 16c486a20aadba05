package dev.dorravo.visual

import net.minecraft.core.BlockPos

/**
 * Generated equals and hashCode include the mutable fields, and sim and render compare by
 * instance.
 */
data class BannerClothState(
    val pos: BlockPos,
    val standing: Boolean,
    var angle: Float,
    var sim: BannerClothSim,
    var render: BannerClothSim,
    var frame: BannerClothFrame,
    /** Per-banner sway detail tier; starts at [SwayLod.FAR]. */
    var lod: SwayLod = SwayLod.FAR,
    /** Whether the cloth has come to rest; starts unset. */
    var settled: Boolean = false,
)
