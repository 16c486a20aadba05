package dev.dorravo.visual

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState
import net.minecraft.world.level.block.entity.BlockEntity

/** Marks sign drawing done by this mod on the current thread. */
object SignTextDraw {
    /**
     * Per-thread flag, false until run sets it.
     */
    private val ours = ThreadLocal.withInitial { false }

    @JvmStatic
    fun ours(): Boolean = ours.get()

    /**
     * The finally block clears the flag even if block throws. A nested run also clears it, so the
     * rest of the outer block sees false.
     */
    fun run(block: () -> Unit) {
        ours.set(true)
        try {
            block()
        } finally {
            ours.set(false)
        }
    }

    /** Extracts the block entity's render state, or null. */
    fun extract(
        dispatcher: BlockEntityRenderDispatcher,
        be: BlockEntity,
        partial: Float,
    ): BlockEntityRenderState? =
        dispatcher.tryExtractRenderState(be, partial, null, false) as? BlockEntityRenderState
}
