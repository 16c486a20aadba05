package dev.dorravo.visual

import net.minecraft.core.BlockPos

/**
 * Data class equality and hashCode include the var fields. Mutating angle, sim or lod changes the
 * hash of an instance already stored in a hash collection.
 */
internal data class BannerClothState(
    val pos: BlockPos,
    val standing: Boolean,
    /** Угол баннера. */
    var angle: Float,
    /** Сим состояние. */
    var sim: BannerClothSim,
    /** Локальная ось рендера. */
    var frame: BannerClothFrame,
    /** Текущий LOD. */
    var lod: SwayLod = SwayLod.FAR,
    /** settled/asleep состояние sim'а. */
    var settled: Boolean = false,
)
