/*
 * Sorts block states into hanging lanterns, vertical chains, hanging signs and vines, either by
 * their block class or by the last segment of the description id. It also decides which chain
 * columns and payloads hang freely. Chain detection walks the column down to its tip and then back
 * up to its top. A column only counts when the block above it is solid and the tip has free space,
 * a lantern, a sign or an isolated payload below it. Solidity ignores air and tracked hanging
 * blocks, but counts positions that HangingLanternIndex removes from the mesh. Yaw and hinge axis
 * come from ROTATION_16 first, then from the facing properties.
 */
package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig

import kotlin.jvm.JvmStatic

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.block.CeilingHangingSignBlock
import net.minecraft.world.level.block.ChainBlock
import net.minecraft.world.level.block.HangingSignBlock
import net.minecraft.world.level.block.LanternBlock
import net.minecraft.world.level.block.RenderShape
import net.minecraft.world.level.block.WallHangingSignBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BlockStateProperties

import unnamed.HangingMass
import unnamed.HangingPayloadMath
import unnamed.HangingSignIds
import unnamed.HangingVineMath

/** Classifies hanging lanterns, chains, signs, vines and chain payloads. */
object HangingBlocks {
    /**
     * Up is left out because the supporting chain sits there; every other direction must be free
     * for a payload to count as isolated.
     */
    private val SIDES_AND_DOWN = arrayOf(Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)

    @JvmStatic
    fun isHangingLanternState(state: Any): Boolean {
        if (state !is BlockState) return false
        return isHangingLantern(state)
    }

    /** The INVISIBLE render shape, typed as Any. */
    @JvmStatic
    fun invisibleRenderShape(): Any = RenderShape.INVISIBLE

    @JvmStatic
    fun isHangingLantern(state: BlockState): Boolean {
        // Only states with a true HANGING property qualify, so a lantern standing on the ground
        // fails before the class or name test.
        if (!state.hasProperty(BlockStateProperties.HANGING) || !state.getValue(BlockStateProperties.HANGING)) return false
        return state.block is LanternBlock || blockName(state).contains("lantern")
    }

    @JvmStatic
    fun isVerticalChain(state: BlockState): Boolean {
        // Requires the Y axis, so horizontal chains never count even when the class or name
        // matches.
        if (!state.hasProperty(BlockStateProperties.AXIS) || state.getValue(BlockStateProperties.AXIS) != Direction.Axis.Y) return false
        return state.block is ChainBlock || blockName(state).contains("chain")
    }

    @JvmStatic
    fun isVine(state: BlockState): Boolean = HangingVineMath.isHangingVinePath(RegistryPathCache.blockPath(state.block))

    /**
     * Only the four horizontal neighbours matter; blocks above or below a vine do not stop it from
     * hanging free.
     */
    fun hugsHorizontalSolid(level: BlockGetter, pos: BlockPos): Boolean {
        for (dir in arrayOf(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)) {
            val p = pos.relative(dir)
            if (isSolid(level, p)) return true
        }
        return false
    }

    fun isFreeHangingVine(level: BlockGetter, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        return isFreeHangingVine(level, pos, state)
    }

    fun isFreeHangingVine(level: BlockGetter, pos: BlockPos, state: BlockState): Boolean {
        if (!isVine(state)) return false
        return !hugsHorizontalSolid(level, pos)
    }

    /**
     * Takes the last dot-separated part of the description id, e.g. block.x.oak_hanging_sign gives
     * oak_hanging_sign.
     */
    private fun blockName(state: BlockState): String = state.block.descriptionId.substringAfterLast('.')

    /** Model yaw in radians from the rotation or horizontal facing. */
    fun modelYaw(state: BlockState): Float = when {
        state.hasProperty(BlockStateProperties.ROTATION_16) -> HangingSignHinge.yawFromRotation(state.getValue(BlockStateProperties.ROTATION_16))
        // toYRot gives degrees and the factor converts them to radians, so EAST at 270 degrees
        // becomes about 4.71.
        state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) -> state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot() * 0.017453292f
        state.hasProperty(BlockStateProperties.FACING) && state.getValue(BlockStateProperties.FACING).axis.isHorizontal ->
            state.getValue(BlockStateProperties.FACING).toYRot() * 0.017453292f
        else -> 0f
    }

    /** XZ axis perpendicular to chain hang plane — plank should bend about this. */
    fun hingeAxis(state: BlockState): FloatArray = when {
        state.hasProperty(BlockStateProperties.ROTATION_16) -> HangingSignHinge.axisFromRotation(state.getValue(BlockStateProperties.ROTATION_16))
        // The facing steps set the axis, e.g. NORTH passes (0, -1) to axisFromFacing.
        state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) -> {
            val f = state.getValue(BlockStateProperties.HORIZONTAL_FACING)
            HangingSignHinge.axisFromFacing(f.stepX, f.stepZ)
        }
        state.hasProperty(BlockStateProperties.FACING) -> {
            val f = state.getValue(BlockStateProperties.FACING)
            HangingSignHinge.axisFromFacing(f.stepX, f.stepZ)
        }
        else -> floatArrayOf(1f, 0f)
    }

    @JvmStatic
    fun isHangingSignState(state: Any): Boolean = state is BlockState && isHangingSign(state)

    @JvmStatic
    fun isHangingSign(state: BlockState): Boolean = when {
        state.block is HangingSignBlock || state.block is CeilingHangingSignBlock || state.block is WallHangingSignBlock -> true
        else -> HangingSignIds.isHangingSign(blockName(state))
    }

    /** Wall-mounted variant — chains on sides, not roof columns. */
    @JvmStatic
    fun isWallHangingSign(state: BlockState): Boolean =
        state.block is WallHangingSignBlock || HangingSignIds.isWallHangingSign(blockName(state))

    @JvmStatic
    fun isTrackedBlock(state: BlockState): Boolean =
        isHangingLantern(state) || isVerticalChain(state) || isHangingSign(state) || isVine(state)

    /** Whether the static chunk mesh should skip this position. */
    @JvmStatic
    fun isHangingVisual(level: BlockGetter?, pos: BlockPos, state: BlockState): Boolean {
        // Level and state are not consulted: the mesh is skipped only when sway is enabled and the
        // index has claimed the position.
        if (!VisualConfig.hangingSway()) return false;
        if (HangingLanternIndex.shouldSkipMesh(pos)) return true;
        return false;
    }

    /** Vertical chain whose column hangs from a solid block, with a free or payload tip below. */
    fun isHangingChainAt(level: BlockGetter, pos: BlockPos): Boolean {
        if (!isVerticalChain(level.getBlockState(pos))) return false
        // Finds the lowest link of the column and then inspects the block directly under it.
        val bottom = columnEnd(level, pos, -1)
        val attach = bottom.below()
        val s = level.getBlockState(attach)
        val hangsPayload = !isSolid(level, attach)
            || isHangingLantern(s)
            || isHangingSign(s)
            || (VisualConfig.hangingBlocks() && isIsolatedHangingPayload(level, attach))
        if (!hangsPayload) return false
        // Walks back up from the bottom link, so the result holds no matter which link pos named.
        val top = columnEnd(level, bottom, 1)
        return isSolid(level, top.above())
    }

    private fun columnEnd(level: BlockGetter, from: BlockPos, dy: Int): BlockPos {
        var p = from.mutable()
        // Moves at most 32 blocks in direction dy and returns the last chain link reached, e.g.
        // chains at y 10 to 12 walked with dy -1 from y 12 give y 10.
        repeat(32) {
            val next = p.offset(0, dy, 0)
            if (!isVerticalChain(level.getBlockState(next))) return p.immutable()
            p.move(0, dy, 0)
        }
        return p.immutable()
    }

    fun isSolid(level: BlockGetter, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        // Hanging lanterns, chains, signs and vines never count as solid, so a chain above a
        // lantern sees free space.
        if (state.isAir || isTrackedBlock(state)) return false
        // Positions claimed by the lantern index count as solid even when their own collision
        // shape is empty.
        if (HangingLanternIndex.shouldSkipMesh(pos)) return true
        return !state.getCollisionShape(level, pos).isEmpty
    }

    /** Solid block on a chain, isolated enough to sway (no adjacent solids). */
    fun isIsolatedHangingPayload(level: BlockGetter, pos: BlockPos): Boolean {
        if (!isSolid(level, pos)) return false
        // The registry path must pass allowPath before the chain and neighbour checks run.
        if (!HangingPayloadMath.allowPath(RegistryPathCache.blockPath(level.getBlockState(pos).block))) return false
        val above = pos.above()
        if (!isVerticalChain(level.getBlockState(above))) return false
        // A payload touching a wall or resting on a block fails this test and stays static.
        return SIDES_AND_DOWN.all { dir -> !isSolid(level, pos.relative(dir)) }
    }

    /** Payload feel from the block name and hardness. */
    fun payloadFeel(level: BlockGetter, pos: BlockPos): HangingMass.Feel {
        val state = level.getBlockState(pos)
        return HangingMass.forPayload(
            state.block.descriptionId.substringAfterLast('.'),
            state.getDestroySpeed(level, pos),
        )
    }

    fun payloadMass(level: BlockGetter, pos: BlockPos): Float = payloadFeel(level, pos).mass
}
