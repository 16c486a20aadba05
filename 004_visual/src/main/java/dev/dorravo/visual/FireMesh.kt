package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BlockStateProperties

// Per-block vanilla fire suppression; the fire kind of the block being drawn is kept per thread.
internal object FireMesh {

    /**
     * Kept per thread so blocks meshed on different threads do not see each other's kind; 0 is
     * what begin and end set when nothing is hidden.
     */
    private val kind = ThreadLocal.withInitial { 0 }

    fun hideVanilla(): Boolean = VisualConfig.effectsActive() && VisualConfig.volumetricFire() && !GrassMesh.shadersInUse()

    // Layer: wrap one fire block's vanilla quads.
    fun begin(state: BlockState) {
        if (!hideVanilla()) { kind.set(0); return }
        // Lit=false: nothing to hide.
        if (state.hasProperty(BlockStateProperties.LIT) && !state.getValue(BlockStateProperties.LIT)) { kind.set(0); return }
        kind.set(FireMath.kindOfPath(RegistryPathCache.blockPath(state.block)))
    }

    /**
     * Reset so later blocks on this thread do not inherit this block's kind.
     */
    fun end() = kind.set(0)

    /**
     * Checks only config and the block's path; LIT and the per-thread kind are not consulted.
     */
    fun hideEntire(state: BlockState): Boolean =
        hideVanilla() && FireMath.hideEntireBlock(FireMath.kindOfPath(RegistryPathCache.blockPath(state.block)))

    fun hidingStickFlame(): Boolean = FireMath.skipStickFlame(kind.get())

    fun skipFlameQuad(x0: Float, y0: Float, z0: Float, x1: Float, y1: Float, z1: Float): Boolean =
        FireMath.skipFlameQuad(kind.get(), x0, y0, z0, x1, y1, z1)
}
