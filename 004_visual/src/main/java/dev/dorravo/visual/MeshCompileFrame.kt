/*
 * Keeps per-thread chunk-meshing context. beginSection records a section origin on a cleared
 * state, set records the block being emitted, markHf tags the section, and endSection passes that
 * tag to HfTerrainTags before clearing. Int.MIN_VALUE in x or sectionX means no context, so the
 * hide checks answer false outside a compile. Since every value is thread-local, begin, set and
 * end must run on the same thread to pair up.
 */
package dev.dorravo.visual

import net.minecraft.world.level.block.state.BlockState

/**
 * Tracks, per thread, the block position and section whose mesh is compiling so
 * swayed blocks can be hidden from it.
 */
object MeshCompileFrame {
    /**
     * Int.MIN_VALUE is the unset marker for all six coordinates.
     */
    private val x: ThreadLocal<Int> = ThreadLocal.withInitial { Int.MIN_VALUE }
    private val y: ThreadLocal<Int> = ThreadLocal.withInitial { Int.MIN_VALUE }
    private val z: ThreadLocal<Int> = ThreadLocal.withInitial { Int.MIN_VALUE }
    private val sectionX: ThreadLocal<Int> = ThreadLocal.withInitial { Int.MIN_VALUE }
    private val sectionY: ThreadLocal<Int> = ThreadLocal.withInitial { Int.MIN_VALUE }
    private val sectionZ: ThreadLocal<Int> = ThreadLocal.withInitial { Int.MIN_VALUE }
    private val tagged: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

    @JvmStatic
    fun set(px: Int, py: Int, pz: Int) {
        x.set(px)
        y.set(py)
        z.set(pz)
    }

    @JvmStatic
    fun clear() {
        x.set(Int.MIN_VALUE)
        y.set(Int.MIN_VALUE)
        z.set(Int.MIN_VALUE)
        sectionX.set(Int.MIN_VALUE)
        sectionY.set(Int.MIN_VALUE)
        sectionZ.set(Int.MIN_VALUE)
        tagged.set(false)
    }

    @JvmStatic
    fun beginSection(originX: Int, originY: Int, originZ: Int) {
        // Clearing first keeps a block position or tag left by an earlier section on this thread
        // from carrying over.
        clear()
        sectionX.set(originX)
        sectionY.set(originY)
        sectionZ.set(originZ)
        HangingLanternIndex.touchMeshingChunk(originX, originZ)
    }

    @JvmStatic
    fun markHf() {
        tagged.set(true)
    }

    @JvmStatic
    fun endSection() {
        val ox = sectionX.get()
        // Only a section opened with beginSection reports its tag. endSection without one just
        // clears.
        if (ox != Int.MIN_VALUE) {
            HfTerrainTags.setSection(ox, sectionY.get(), sectionZ.get(), tagged.get())
        }
        clear()
    }

    @JvmStatic
    fun shouldHide(): Boolean {
        val px = x.get()
        // Without a prior set(), no block is hidden.
        if (px == Int.MIN_VALUE) return false
        return HangingLanternIndex.shouldSkipMesh(px, y.get(), z.get())
    }

    /** Like [shouldHide], but lets the index decide from the given block state. */
    @JvmStatic
    fun shouldHide(state: BlockState): Boolean {
        val px = x.get()
        if (px == Int.MIN_VALUE) return false
        return HangingLanternIndex.shouldHideForCompile(px, y.get(), z.get(), state)
    }

    /** Ignores the ThreadLocal compile position; uses explicit block coords. Air is never hidden. */
    @JvmStatic
    fun hideFromSlice(state: BlockState, px: Int, py: Int, pz: Int): Boolean {
        // Air returns false before the index is consulted.
        if (state.isAir) return false
        return HangingLanternIndex.shouldSkipMesh(px, py, pz)
    }
}
