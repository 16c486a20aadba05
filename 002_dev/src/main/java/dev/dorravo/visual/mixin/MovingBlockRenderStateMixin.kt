/*
 * Stores three extra values on each MovingBlockRenderState: a sign part, a vine warp object and a
 * hanging bake flag. They are read and written only through the three accessor interfaces it
 * implements, so code holding the state can carry them alongside it.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.HangingBakeAccess
import dev.dorravo.visual.SignPartAccess
import dev.dorravo.visual.VineWarpAccess

import net.minecraft.client.renderer.block.MovingBlockRenderState

import org.jetbrains.annotations.Nullable
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Unique

/**
 * Carries the sign part, vine warp and hanging bake flag on a moving block
 * render state.
 */
@Mixin(MovingBlockRenderState::class)
abstract class MovingBlockRenderStateMixin : SignPartAccess, VineWarpAccess, HangingBakeAccess {

    /**
     * Defaults are 0, null and false, so a state whose setters never ran reports no part, no warp
     * and no bake.
     */
    @Unique private var signPart: Int = 0

    @Unique @Nullable private var vineWarp: Any? = null

    @Unique private var hangingBake: Boolean = false

    override fun `dorravo$getSignPart`(): Int = signPart
    override fun `dorravo$setSignPart`(part: Int) { signPart = part }

    @Nullable override fun `dorravo$getVineWarp`(): Any? = vineWarp
    override fun `dorravo$setVineWarp`(@Nullable warp: Any?) { vineWarp = warp }

    override fun `dorravo$isHangingBake`(): Boolean = hangingBake
    override fun `dorravo$setHangingBake`(value: Boolean) { hangingBake = value }
}
