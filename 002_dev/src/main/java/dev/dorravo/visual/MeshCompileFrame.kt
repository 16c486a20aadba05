package dev.dorravo.visual

import net.minecraft.world.level.block.state.BlockState

/**
 * Which block the current thread is meshing. Thread-local; [Int.MIN_VALUE] in x means
 * no block is being meshed.
 */
object MeshCompileFrame {
    private val x = ThreadLocal.withInitial { Int.MIN_VALUE }
    private val y = ThreadLocal.withInitial { Int.MIN_VALUE }
    private val z = ThreadLocal.withInitial { Int.MIN_VALUE }

    @JvmStatic
    fun set(px: Int, py: Int, pz: Int) {
        x.set(px); y.set(py); z.set(pz)
    }

    @JvmStatic
    fun clear() {
        x.set(Int.MIN_VALUE); y.set(Int.MIN_VALUE); z.set(Int.MIN_VALUE)
    }

    /** True while a block is being meshed and [HangingLanternIndex] says to skip its mesh. */
    @JvmStatic
    fun shouldHide(): Boolean {
        val px = x.get()
        // Only x is checked, so a set() call with x equal to Int.MIN_VALUE reads as no block being
        // meshed.
        if (px == Int.MIN_VALUE) return false
        return HangingLanternIndex.shouldSkipMesh(px, y.get(), z.get())
    }

    /** Same check for an explicit position; air is never hidden. */
    @JvmStatic
    fun hideFromSlice(state: BlockState, px: Int, py: Int, pz: Int): Boolean =
        !state.isAir && HangingLanternIndex.shouldSkipMesh(px, py, pz)
}
