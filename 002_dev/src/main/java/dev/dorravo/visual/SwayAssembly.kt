package dev.dorravo.visual

import net.minecraft.core.BlockPos
import unnamed.HangingVineMath

/**
 * One hanging body: the [lantern] anchor plus the [parts] hung beneath it.
 * [kind] decides what is hung (chain/vine) and [swayMul] scales how wide the body sways.
 */
data class SwayAssembly(
    val lantern: BlockPos,
    val parts: List<BlockPos>,
    /** parts in hanging order, top first */
    val ordered: List<BlockPos>,
    val pivotX: Double,
    val pivotY: Double,
    val pivotZ: Double,
    val kind: SwayKind = SwayKind.LANTERN,
    val mass: Float = 1f,
    val drive: Float = 1f,
    val swayMul: Float = 1f,
    val hingeX: Float = 0f,
    val hingeZ: Float = 0f,
    val wallHinge: Boolean = false,
    /** Model yaw rotation. */
    val modelYaw: Float = 0f,
) {
    /** Whether a hinge axis is set. */
    fun hinged(): Boolean = hingeX * hingeX + hingeZ * hingeZ > 0.01f

    /** Chains and vines hang as ropes. */
    fun rope(): Boolean = kind == SwayKind.CHAIN || kind == SwayKind.VINE

    /** Foliage bodies: hanging vines and climbing stalks. */
    fun leafy(): Boolean = kind == SwayKind.VINE || kind == SwayKind.STALK

    /** Wind sampling point: a hung VINE uses its top part (height from the vine span),
     *  every other kind the anchor cell center. */
    fun windX(): Double = if (kind == SwayKind.VINE && ordered.isNotEmpty()) ordered.first().x + 0.5 else lantern.x + 0.5
    /**
     * ordered lists parts top first, so first().y and last().y give the vine's top and bottom.
     * With no parts, all three axes fall back to the lantern cell center.
     */
    fun windY(): Double = if (kind == SwayKind.VINE && ordered.isNotEmpty()) HangingVineMath.windAnchorY(
        ordered.first().y, ordered.last().y
    ) else lantern.y + 0.5
    /**
     * Keep the same condition as windX and windY so the three coordinates name one point.
     */
    fun windZ(): Double = if (kind == SwayKind.VINE && ordered.isNotEmpty()) ordered.first().z + 0.5 else lantern.z + 0.5
}
