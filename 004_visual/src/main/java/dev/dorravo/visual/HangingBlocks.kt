package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig

import kotlin.jvm.JvmStatic

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.util.Mth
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

/** Registry-name BlockState helpers for mods that shadow vanilla chain/lantern/sign classes. */
object HangingBlocks {
    @JvmStatic
    fun isHangingLanternState(state: Any): Boolean =
        state is BlockState && isHangingLantern(state)

    @JvmStatic
    fun invisibleRenderShape(): Any = RenderShape.INVISIBLE

    @JvmStatic
    fun isHangingLantern(state: BlockState): Boolean {
        // Checks the property first, since getValue fails on a state that lacks HANGING.
        if (!state.hasProperty(BlockStateProperties.HANGING) || !state.getValue(BlockStateProperties.HANGING)) {
            return false
        }
        if (state.block is LanternBlock) return true
        // Name fallback for lanterns that don't extend LanternBlock, e.g. any block whose name
        // contains "lantern".
        return blockName(state).contains("lantern")
    }

    @JvmStatic
    fun isVerticalChain(state: BlockState): Boolean {
        // Only Y-axis chains count; horizontal chains never hang.
        if (!state.hasProperty(BlockStateProperties.AXIS) || state.getValue(BlockStateProperties.AXIS) != Direction.Axis.Y) {
            return false
        }
        if (state.block is ChainBlock) return true
        return blockName(state).contains("chain")
    }

    @JvmStatic
    fun isVine(state: BlockState): Boolean =
        HangingVineMath.isHangingVinePath(RegistryPathCache.blockPath(state.block))

    fun isClimbingVine(state: BlockState): Boolean =
        HangingVineMath.isClimbingVinePath(RegistryPathCache.blockPath(state.block))

    /** True when any horizontal neighbour is solid. */
    fun hugsHorizontalSolid(level: BlockGetter, pos: BlockPos): Boolean {
        val dirs = arrayOf(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)
        for (dir in dirs) {
            if (isSolid(level, pos.relative(dir))) return true
        }
        return false
    }

    /** A hanging vine with no solid horizontal neighbour. */
    fun isFreeHangingVine(level: BlockGetter, pos: BlockPos): Boolean =
        isFreeHangingVine(level, pos, level.getBlockState(pos))

    fun isFreeHangingVine(level: BlockGetter, pos: BlockPos, state: BlockState): Boolean =
        isVine(state) && !hugsHorizontalSolid(level, pos)

    /**
     * Last segment of the description id, e.g. "block.minecraft.chain" -> "chain".
     */
    private fun blockName(state: BlockState): String {
        val key = state.block.descriptionId
        return key.substringAfterLast('.')
    }

    /**
     * Yaw in radians. ROTATION_16 takes precedence over facing, and up/down FACING gives 0.
     */
    fun modelYaw(state: BlockState): Float = when {
        state.hasProperty(BlockStateProperties.ROTATION_16) ->
            HangingSignHinge.yawFromRotation(state.getValue(BlockStateProperties.ROTATION_16))
        state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ->
            (state.getValue(BlockStateProperties.HORIZONTAL_FACING) as Direction).toYRot() * Mth.DEG_TO_RAD
        state.hasProperty(BlockStateProperties.FACING) -> {
            val facing = state.getValue(BlockStateProperties.FACING) as Direction
            if (facing.axis.isHorizontal) facing.toYRot() * Mth.DEG_TO_RAD else 0f
        }
        else -> 0f
    }

    /**
     * Falls back to the X axis (1, 0) when the state has no rotation or facing.
     */
    fun hingeAxis(state: BlockState): FloatArray = when {
        state.hasProperty(BlockStateProperties.ROTATION_16) ->
            HangingSignHinge.axisFromRotation(state.getValue(BlockStateProperties.ROTATION_16))
        state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ->
            (state.getValue(BlockStateProperties.HORIZONTAL_FACING) as Direction)
                .let { HangingSignHinge.axisFromFacing(it.stepX, it.stepZ) }
        state.hasProperty(BlockStateProperties.FACING) ->
            (state.getValue(BlockStateProperties.FACING) as Direction)
                .let { HangingSignHinge.axisFromFacing(it.stepX, it.stepZ) }
        else -> floatArrayOf(1f, 0f)
    }

    @JvmStatic
    fun isHangingSignState(state: Any): Boolean =
        state is BlockState && isHangingSign(state)

    @JvmStatic
    fun isHangingSign(state: BlockState): Boolean {
        if (state.block is HangingSignBlock ||
            state.block is CeilingHangingSignBlock ||
            state.block is WallHangingSignBlock
        ) {
            return true
        }
        return HangingSignIds.isHangingSign(blockName(state))
    }

    @JvmStatic
    fun isWallHangingSign(state: BlockState): Boolean {
        if (state.block is WallHangingSignBlock) return true
        return HangingSignIds.isWallHangingSign(blockName(state))
    }

    @JvmStatic
    fun isTrackedBlock(state: BlockState): Boolean =
        isHangingLantern(state) || isVerticalChain(state) || isHangingSign(state) || isVine(state) || isClimbingVine(
            state
        )

    /** Whether [pos] is drawn by the hanging-sway mesh; false while hanging sway is disabled. */
    @JvmStatic
    fun isHangingVisual(level: BlockGetter?, pos: BlockPos, state: BlockState): Boolean {
        // Depends only on the config flag and the mesh-skip index; level and state are not read.
        if (!VisualConfig.hangingSway()) return false
        return HangingLanternIndex.shouldSkipMesh(pos)
    }

    /**
     * Vertical chain whose column hangs from a solid block above and ends, at the bottom, in a
     * free tip, a hanging lantern or sign, or (when hanging blocks are enabled) an isolated payload.
     */
    fun isHangingChainAt(level: BlockGetter, pos: BlockPos): Boolean {
        if (!HangingBlocks.isVerticalChain(level.getBlockState(pos))) return false
        // Finds the lowest chain first, then walks up from there, so the whole column is covered.
        val bottom = columnEnd(level, pos, -1)   // walk toward the hanging end
        val below = bottom.below()
        val belowState = level.getBlockState(below)
        // Any block below that isn't solid counts as a free tip, including air.
        val hangingTip = !HangingBlocks.isSolid(level, below) ||
            HangingBlocks.isHangingLantern(belowState) ||
            HangingBlocks.isHangingSign(belowState) ||
            (VisualConfig.hangingBlocks() && HangingBlocks.isIsolatedHangingPayload(level, below))
        if (!hangingTip) return false

        // The column must hang from something solid. A standing chain with no anchor above is
        // rejected.
        val top = columnEnd(level, bottom, 1)
        return HangingBlocks.isSolid(level, top.above())
    }

    /**
     * The other end of the vertical chain column containing [from], following [dy] steps (`-1` =
     * toward the bottom/hanging end, `+1` = top). Stops at the first non-chain block, returning
     * that last chain block. Bounded to 32 steps.
     */
    private fun columnEnd(level: BlockGetter, from: BlockPos, dy: Int): BlockPos {
        val p = from.mutable()
        repeat(32) {
            // Stops at the last chain link. For a column longer than 32, the result is still a
            // chain, so the anchor check above it sees a chain and fails.
            if (!HangingBlocks.isVerticalChain(level.getBlockState(p.offset(0, dy, 0)))) return p.immutable()
            p.move(0, dy, 0)
        }
        return p.immutable()
    }

    /** True when [pos] should behave as a hard anchor / use collision-shape height (thin vegetation must not act like terrain). */
    fun isSolid(level: BlockGetter, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        // Hanging blocks are never solid, so a chain, lantern, sign or vine can't anchor itself or
        // another hanging block.
        if (state.isAir || isTrackedBlock(state)) return false
        // Fluid with no collision, such as plain water, is not an anchor.
        if (!level.getFluidState(pos).isEmpty && state.getCollisionShape(level, pos).isEmpty) return false
        // Blocks whose vanilla mesh is skipped still count as anchors regardless of collision.
        if (HangingLanternIndex.shouldSkipMesh(pos)) return true
        return !state.getCollisionShape(level, pos).isEmpty
    }

    private val SIDES_AND_DOWN = arrayOf(
        Direction.DOWN,
        Direction.NORTH,
        Direction.SOUTH,
        Direction.EAST,
        Direction.WEST
    )

    /**
     * A solid, allowed payload block hanging under a vertical chain with nothing solid
     * beside or below it.
     */
    fun isIsolatedHangingPayload(level: BlockGetter, pos: BlockPos): Boolean {
        // Cheaper checks run first. The neighbour loop below only runs for an allowed solid block
        // under a chain.
        if (!isSolid(level, pos)) return false
        if (!HangingPayloadMath.allowPath(RegistryPathCache.blockPath(level.getBlockState(pos).block))) return false
        if (!isVerticalChain(level.getBlockState(pos.above()))) return false
        // One solid neighbour on any side or below means the block rests on terrain and is not
        // free to swing.
        for (dir in SIDES_AND_DOWN) {
            if (isSolid(level, pos.relative(dir))) return false
        }
        return true
    }

    /** Payload feel for the block at [pos], from its name and hardness. */
    fun payloadFeel(level: BlockGetter, pos: BlockPos): HangingMass.Feel {
        val state = level.getBlockState(pos)
        // Same name rule as blockName, e.g. "block.minecraft.stone" -> "stone".
        val path = state.block.descriptionId.substringAfterLast('.')
        val hardness = state.getDestroySpeed(level, pos)
        return HangingMass.forPayload(path, hardness)
    }

    fun payloadMass(level: BlockGetter, pos: BlockPos): Float =
        payloadFeel(level, pos).mass
}
