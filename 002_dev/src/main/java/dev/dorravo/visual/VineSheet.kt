/*
 * Bends a block's quads so a moving block renders as one piece of a curved vine sheet. attach
 * stores a Warp under both the render state and the packed block position, and of looks it up
 * again. wrap hands back a per-thread Output whose put sends every quad through emit. emit splits
 * each quad into up to 4 x 4 cells, moves every corner through VineSheetMath.warp and back into
 * block-local space, and interpolates UVs per cell. All scratch buffers are per thread, so one
 * thread must finish a wrap and emit sequence before starting another.
 */
package dev.dorravo.visual

import com.mojang.blaze3d.vertex.QuadInstance
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.client.renderer.block.BlockQuadOutput
import net.minecraft.client.renderer.block.MovingBlockRenderState
import net.minecraft.client.resources.model.geometry.BakedQuad
import net.minecraft.core.BlockPos
import org.joml.Quaternionf
import org.joml.Vector3f
import unnamed.VineSheetMath

object VineSheet {

    /**
     * Holds the joint coordinates, of which only the first joints entries are meaningful. It also
     * holds the midpoint and direction that define the block's local frame, and the length that
     * scales that frame's y axis.
     */
    class Warp(
        val x: FloatArray,
        val y: FloatArray,
        val z: FloatArray,
        var index: Int,
        var segs: Int,
        var midX: Float,
        var midY: Float,
        var midZ: Float,
        var dirX: Float,
        var dirY: Float,
        var dirZ: Float,
        var length: Float,
        var joints: Int,
    )

    /**
     * Primary lookup by render state; entries stay until clear.
     */
    private val warps = ConcurrentHashMap<MovingBlockRenderState, Warp>()

    /**
     * Fallback lookup keyed by BlockPos.asLong; attach also uses it to find arrays it can reuse.
     */
    private val byPos = ConcurrentHashMap<Long, Warp>()

    /**
     * Rest axis of the block; putCorner rotates between this and the warp's direction.
     */
    private val up = Vector3f(0f, 1f, 0f)

    /**
     * Scratch objects are per thread so several threads can build quads at once without
     * overwriting each other's values.
     */
    private val tmpQuat = ThreadLocal.withInitial { Quaternionf() }
    private val tmpRel = ThreadLocal.withInitial { Vector3f() }
    private val tmpDir = ThreadLocal.withInitial { Vector3f() }
    private val tmpTan = ThreadLocal.withInitial { FloatArray(3) }
    private val tmpN = ThreadLocal.withInitial { FloatArray(3) }
    private val tmpW = ThreadLocal.withInitial { FloatArray(3) }
    private val tmpP = ThreadLocal.withInitial { FloatArray(3) }
    private val tmpOut = ThreadLocal.withInitial { FloatArray(3) }
    private val tmpFace = ThreadLocal.withInitial { FloatArray(3) }
    private val pos0 = ThreadLocal.withInitial { Vector3f() }
    private val pos1 = ThreadLocal.withInitial { Vector3f() }
    private val pos2 = ThreadLocal.withInitial { Vector3f() }
    private val pos3 = ThreadLocal.withInitial { Vector3f() }
    private val uvScratch = ThreadLocal.withInitial { LongArray(4) }

    private val wrapOut = ThreadLocal.withInitial { Output() }

    /**
     * Corner positions for one tessellated cell, plus the quad last built for that cell.
     */
    private class CellPos {
        val p0 = Vector3f()
        val p1 = Vector3f()
        val p2 = Vector3f()
        val p3 = Vector3f()
        var quad: BakedQuad? = null
    }

    // One cell per sub-quad; segs is capped at 4, so at most 4 x 4 cells are needed
    private val cellPos = ThreadLocal.withInitial { Array(16) { CellPos() } }

    /**
     * States that received their warp through VineWarpAccess still return it from of after this.
     */
    fun clear() {
        warps.clear()
        byPos.clear()
    }

    fun attach(
        state: MovingBlockRenderState,
        pos: BlockPos,
        x: FloatArray,
        y: FloatArray,
        z: FloatArray,
        index: Int,
        segs: Int,
        midX: Float,
        midY: Float,
        midZ: Float,
        dirX: Float,
        dirY: Float,
        dirZ: Float,
        length: Float,
        joints: Int = -1,
    ) {
        val key = pos.asLong()
        // Clamping segs to 4 keeps the cell index within the 16 cells that cellPos allocates.
        val held = segs.coerceIn(1, 4)
        // The length floor keeps putCorner's division rel.y / length finite.
        val len = length.coerceAtLeast(1e-4f)
        // For example, arrays of sizes 6, 5 and 5 give n = 5 when joints is -1, and also 5 when
        // joints is 8.
        val n = if (joints >= 0) joints.coerceIn(1, minOf(x.size, y.size, z.size)) else minOf(x.size, y.size, z.size).coerceAtLeast(1)
        val existing = byPos[key]
        // Reuse the previous warp at this position when its arrays are large enough
        val warp = if (existing != null && existing.x.size >= n && existing.y.size >= n && existing.z.size >= n) {
            System.arraycopy(x, 0, existing.x, 0, n)
            System.arraycopy(y, 0, existing.y, 0, n)
            System.arraycopy(z, 0, existing.z, 0, n)
            existing.index = index; existing.segs = held; existing.midX = midX; existing.midY = midY; existing.midZ = midZ
            existing.dirX = dirX; existing.dirY = dirY; existing.dirZ = dirZ; existing.length = len; existing.joints = n
            existing
        } else {
            Warp(x.copyOf(n), y.copyOf(n), z.copyOf(n), index, held, midX, midY, midZ, dirX, dirY, dirZ, len, n)
        }
        // The last attach at a position wins. A reused Warp is changed in place, so earlier states
        // that still hold it see the new values.
        byPos[key] = warp
        warps[state] = warp
        // Storing the warp on the state lets of skip both map lookups.
        if (state is VineWarpAccess) state.`dorravo$setVineWarp`(warp)
    }

    @JvmStatic
    fun of(level: Any): Warp? {
        // If the accessor returns a non-Warp object, of returns null without checking the maps.
        if (level is VineWarpAccess) level.`dorravo$getVineWarp`()?.let { return it as? Warp }
        if (level is MovingBlockRenderState) {
            warps[level]?.let { return it }
            byPos[level.randomSeedPos.asLong()]?.let { return it }
        }
        return null
    }

    @JvmStatic
    fun wrap(output: BlockQuadOutput, warp: Warp): BlockQuadOutput =
        wrapOut.get().also { it.inner = output; it.warp = warp }

    @JvmStatic
    fun emit(output: BlockQuadOutput, ox: Float, oy: Float, oz: Float, quad: BakedQuad, instance: QuadInstance, warp: Warp) {
        val a = quad.position0(); val b = quad.position1(); val c = quad.position2(); val d = quad.position3()
        // m is the largest absolute corner coordinate; modelScale turns it into the divisor that
        // maps model units to sheet units.
        val m = maxOf(maxOf(kotlin.math.abs(a.x()), kotlin.math.abs(a.y()), kotlin.math.abs(a.z())),
            maxOf(kotlin.math.abs(b.x()), kotlin.math.abs(b.y()), kotlin.math.abs(b.z())),
            maxOf(kotlin.math.abs(c.x()), kotlin.math.abs(c.y()), kotlin.math.abs(c.z())),
            maxOf(kotlin.math.abs(d.x()), kotlin.math.abs(d.y()), kotlin.math.abs(d.z())))
        val scale = VineSheetMath.modelScale(m)
        // The rest normal comes from the quad's centroid in the horizontal plane; only its x and z
        // parts are used below.
        VineSheetMath.faceNormal(
            (a.x() + b.x() + c.x() + d.x()) * 0.25f,
            (a.z() + b.z() + c.z() + d.z()) * 0.25f,
            scale, tmpFace.get(),
        )
        val restNx = tmpFace.get()[0]; val restNz = tmpFace.get()[2]
        // The horizontal sheet coordinate runs along z for x-facing quads, along x otherwise
        val alongZ = kotlin.math.abs(restNx) >= kotlin.math.abs(restNz)
        // For example, z corners from 0.25 to 0.75 with a scale of 1 give a u range of 0.25 to
        // 0.75.
        val uMin = (if (alongZ) minOf(a.z(), b.z(), c.z(), d.z()) else minOf(a.x(), b.x(), c.x(), d.x())) / scale
        val uMax = (if (alongZ) maxOf(a.z(), b.z(), c.z(), d.z()) else maxOf(a.x(), b.x(), c.x(), d.x())) / scale

        // The floor of 1 keeps the divisions by segs below defined even if a Warp's segs was set
        // outside attach.
        val segs = warp.segs.coerceAtLeast(1)
        val uvs = uvScratch.get()
        uvs[0] = quad.packedUV0(); uvs[1] = quad.packedUV1(); uvs[2] = quad.packedUV2(); uvs[3] = quad.packedUV3()
        // A quad with zero width along the sheet axis keeps a span of zero, so it stays as thin
        // as the source quad.
        val uSpan = uMax - uMin

        val a0 = pos0.get(); val a1 = pos1.get(); val a2 = pos2.get(); val a3 = pos3.get()
        // Without tessellation, one warped quad spans v from 0 to 1 and keeps the source UVs
        // unchanged. It uses cell 0, the same cell the loop uses first.
        if (!VineSheetMath.tessellates(segs)) {
            putCorner(uMin, 0f, restNx, restNz, warp, a0)
            putCorner(uMin + uSpan, 0f, restNx, restNz, warp, a1)
            putCorner(uMin + uSpan, 1f, restNx, restNz, warp, a2)
            putCorner(uMin, 1f, restNx, restNz, warp, a3)
            val cell = cellPos.get()[0]
            cell.p0.set(a0); cell.p1.set(a1); cell.p2.set(a2); cell.p3.set(a3)
            output.put(ox, oy, oz, baked(cell, uvs[0], uvs[1], uvs[2], uvs[3], quad), instance)
            return
        }

        // Split the quad into segs x segs cells, each warped and UV-interpolated separately
        for (ty in 0 until segs) {
            // With segs = 2, the rows cover v from 0 to 0.5 and from 0.5 to 1; cell (tx 1, ty 1)
            // uses index 3 and u from uMin + uSpan/2 to uMax.
            val v0 = ty.toFloat() / segs
            val v1 = (ty + 1).toFloat() / segs
            for (tx in 0 until segs) {
                val fu0 = tx.toFloat() / segs
                val fu1 = (tx + 1).toFloat() / segs
                val u0 = uMin + uSpan * fu0
                val u1 = uMin + uSpan * fu1
                val cell = cellPos.get()[ty * segs + tx]
                putCorner(u0, v0, restNx, restNz, warp, cell.p0)
                putCorner(u1, v0, restNx, restNz, warp, cell.p1)
                putCorner(u1, v1, restNx, restNz, warp, cell.p2)
                putCorner(u0, v1, restNx, restNz, warp, cell.p3)
                // UVs are interpolated at the same fractional corners, in the same p0 to p3 order
                // as the positions.
                output.put(ox, oy, oz, baked(cell, uvAt(uvs, fu0, v0), uvAt(uvs, fu1, v0), uvAt(uvs, fu1, v1), uvAt(uvs, fu0, v1), quad), instance)
            }
        }
    }

    // Reuses the cell's cached quad when direction and material match, updating only its UVs
    private fun baked(cell: CellPos, uv0: Long, uv1: Long, uv2: Long, uv3: Long, src: BakedQuad): BakedQuad {
        val held = cell.quad
        if (held != null && held.direction() == src.direction() && held.materialInfo() == src.materialInfo()) {
            val mut = held as BakedQuadMut
            mut.`dorravo$setPackedUV0`(uv0)
            mut.`dorravo$setPackedUV1`(uv1)
            mut.`dorravo$setPackedUV2`(uv2)
            mut.`dorravo$setPackedUV3`(uv3)
            return held
        }
        // The new quad is cached on the cell, so the next emit with the same direction and
        // material updates it instead of building a new one.
        return BakedQuad(cell.p0, cell.p1, cell.p2, cell.p3, uv0, uv1, uv2, uv3, src.direction(), src.materialInfo()).also { cell.quad = it }
    }

    // Warps a sheet point along the vine, then maps it back into the block's local space
    private fun putCorner(u: Float, v: Float, restNx: Float, restNz: Float, warp: Warp, dest: Vector3f) {
        VineSheetMath.warp(
            u, v, restNx, restNz, warp.x, warp.y, warp.z, warp.index,
            tmpTan.get(), tmpN.get(), tmpW.get(), tmpP.get(), tmpOut.get(), warp.joints,
        )
        // The warped point is made relative to the warp's midpoint before rotating.
        val rel = tmpRel.get().set(tmpOut.get()[0] - warp.midX, tmpOut.get()[1] - warp.midY, tmpOut.get()[2] - warp.midZ)
        tmpDir.get().set(warp.dirX, warp.dirY, warp.dirZ)
        // Rotating by the conjugate of the rotation from up to the direction brings the vine's
        // direction back onto +y.
        tmpQuat.get().identity().rotationTo(up, tmpDir.get()).conjugate().transform(rel)
        // Dividing y by length makes the whole length span one block. For example, rel.y =
        // length/2 gives y = 1 once the 0.5 offset recentres the block.
        dest.set(rel.x + 0.5f, rel.y / warp.length + 0.5f, rel.z + 0.5f)
    }

    /**
     * Unpacks u and v from all four corners, blends each with lerp4 at (s, t), and repacks the
     * result.
     */
    private fun uvAt(uvs: LongArray, s: Float, t: Float): Long = VineSheetMath.packUv(
        VineSheetMath.lerp4(VineSheetMath.unpackU(uvs[0]), VineSheetMath.unpackU(uvs[1]), VineSheetMath.unpackU(uvs[2]), VineSheetMath.unpackU(uvs[3]), s, t),
        VineSheetMath.lerp4(VineSheetMath.unpackV(uvs[0]), VineSheetMath.unpackV(uvs[1]), VineSheetMath.unpackV(uvs[2]), VineSheetMath.unpackV(uvs[3]), s, t),
    )

    /**
     * inner and warp are lateinit, so put throws until wrap has set both.
     */
    class Output : BlockQuadOutput {
        lateinit var inner: BlockQuadOutput
        lateinit var warp: Warp
        override fun put(ox: Float, oy: Float, oz: Float, quad: BakedQuad, instance: QuadInstance) {
            VineSheet.emit(inner, ox, oy, oz, quad, instance, warp)
        }
    }
}
