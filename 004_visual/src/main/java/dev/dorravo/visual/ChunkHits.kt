/*
 * Bundles block positions with a key, stamp and epoch; data-class equality compares all four
 * fields.
 */
package dev.dorravo.visual

import net.minecraft.core.BlockPos

internal data class ChunkHits(val key: Long, val stamp: Int, val epoch: Int, val positions: List<BlockPos>)
