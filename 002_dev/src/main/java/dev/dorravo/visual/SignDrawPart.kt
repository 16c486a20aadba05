package dev.dorravo.visual

import net.minecraft.client.renderer.block.MovingBlockRenderState

/** Tags render states with the sign part being drawn. */
object SignDrawPart {
    /**
     * Does nothing when the state lacks SignPartAccess.
     */
    fun mark(state: MovingBlockRenderState, part: Int) {
        (state as? SignPartAccess)?.`dorravo$setSignPart`(part)
    }

    /**
     * Anything without SignPartAccess reads as part 0.
     */
    fun of(level: Any): Int = (level as? SignPartAccess)?.`dorravo$getSignPart`() ?: 0
}
