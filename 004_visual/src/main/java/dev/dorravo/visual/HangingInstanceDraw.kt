/*
 * Batches hanging parts in reusable per-slot arrays, then replays them grouped by sort key. Each
 * slot holds a copied pose matrix, a copied normal matrix, the part position and state, three mid
 * values, and a group key. All state lives in this singleton, so the calls run in order: begin,
 * then any number of push calls, then flush. Flush sorts slot indices by key and writes each
 * stored matrix into the top pose entry. It then calls the given submit function for that slot and
 * empties the batch.
 */
package dev.dorravo.visual

import com.mojang.blaze3d.vertex.PoseStack
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState
import org.joml.Matrix3f
import org.joml.Matrix3fc
import org.joml.Matrix4f
import org.joml.Matrix4fc

/**
 * Collects hanging parts with their poses and submits them in group-key order.
 */
object HangingInstanceDraw {
    /**
     * Matrices are allocated once and overwritten with set, so pushing a part creates no new
     * matrix objects.
     */
    private val mats = Array(HangingInstanceMath.MAX_PARTS) { Matrix4f() }
    private val norms = Array(HangingInstanceMath.MAX_PARTS) { Matrix3f() }
    private val keys = LongArray(HangingInstanceMath.MAX_PARTS)
    private val order = IntArray(HangingInstanceMath.MAX_PARTS)
    private val parts = arrayOfNulls<BlockPos>(HangingInstanceMath.MAX_PARTS)
    private val states = arrayOfNulls<BlockState>(HangingInstanceMath.MAX_PARTS)
    private val midX = FloatArray(HangingInstanceMath.MAX_PARTS)
    private val midY = FloatArray(HangingInstanceMath.MAX_PARTS)
    private val midZ = FloatArray(HangingInstanceMath.MAX_PARTS)
    /**
     * The number of filled slots; only indices 0 until n hold current data.
     */
    private var n = 0

    fun begin() { n = 0 }

    fun push(
        pose: PoseStack, part: BlockPos, state: BlockState,
        midX: Float, midY: Float, midZ: Float,
        packedLight: Int, biome: Int,
    ): Boolean {
        // When all MAX_PARTS slots are filled, nothing is stored and false is returned.
        if (n >= HangingInstanceMath.MAX_PARTS) return false
        val i = n++
        mats[i].set(pose.last().pose() as Matrix4fc)
        norms[i].set(pose.last().normal() as Matrix3fc)
        parts[i] = part
        states[i] = state
        HangingInstanceDraw.midX[i] = midX
        HangingInstanceDraw.midY[i] = midY
        HangingInstanceDraw.midZ[i] = midZ
        // Parts sharing the same state instance, light and biome get equal keys, so sorting places
        // them next to each other.
        keys[i] = HangingInstanceMath.groupKey(System.identityHashCode(state), packedLight, biome, 0)
        order[i] = i
        return true
    }

    /**
     * Replays every pushed part, sorted by group key, through [submit], then resets the batch.
     */
    fun flush(
        poseStack: PoseStack,
        collector: SubmitNodeCollector,
        level: ClientLevel,
        submit: (PoseStack, SubmitNodeCollector, ClientLevel, BlockPos, BlockState, Float, Float, Float) -> Unit,
    ) {
        if (n <= 0) return
        val count = n
        // Rebuilds the identity order before sorting, so it does not depend on earlier batches.
        for (i in 0 until count) order[i] = i
        sortOrder(count)
        VisualPerf.instances(count)
        poseStack.pushPose()
        for (k in 0 until count) {
            val i = order[k]
            val part = parts[i] ?: continue
            val state = states[i] ?: continue
            val ps = poseStack.last()
            // The matrices are written into the entry opened by pushPose, so popPose restores the
            // caller's pose after the loop.
            ps.pose().set(mats[i] as Matrix4fc)
            ps.normal().set(norms[i] as Matrix3fc)
            submit(poseStack, collector, level, part, state, midX[i], midY[i], midZ[i])
        }
        poseStack.popPose()
        n = 0
    }

    /**
     * Insertion sort by key is stable, so equal keys keep their push order; for keys [5, 3, 5] the
     * order becomes [1, 0, 2].
     */
    private fun sortOrder(count: Int) {
        for (i in 1 until count) {
            val idx = order[i]
            val key = keys[idx]
            var j = i - 1
            while (j >= 0 && keys[order[j]] > key) {
                order[j + 1] = order[j]
                j--
            }
            order[j + 1] = idx
        }
    }
}
