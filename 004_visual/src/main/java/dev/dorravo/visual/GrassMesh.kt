/*
 * Bends foliage and hanging-block geometry while chunk meshes are built, and feeds the chunk
 * shader the wind, entity and explosion state it needs to animate the same blocks every frame. A
 * client tick (tick) samples wind, gathers nearby living entities and ages queued explosions into
 * shared arrays. Render-side calls (uploadWindUniform, uploadWindClock, writeTerrainBlock) pack
 * those arrays into uniforms or a std140 block, and the uniform path skips GL calls when nothing
 * has changed. Mesh threads call begin for each block, then crushVertices and materialBits, then
 * end, and per-thread state lives in a ThreadLocal context. Block and state lookups are cached in
 * concurrent maps, and clear resets every cache and schedules a chunk rebuild for when a player is
 * next present.
 */
package dev.dorravo.visual

import com.mojang.blaze3d.buffers.Std140Builder
import dev.dorravo.visual.config.VisualConfig
import java.nio.ByteBuffer
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder
import net.caffeinemc.mods.sodium.client.render.viewport.CameraTransform
import net.fabricmc.loader.api.FabricLoader
import net.irisshaders.iris.api.v0.IrisApi
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.util.Mth
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.level.block.state.properties.IntegerProperty
import unnamed.BlastImpulse

/** Bake-time foliage sway and crush for chunk meshes. */
object GrassMesh {
    /**
     * Scratch state for the one block a mesh thread is meshing. begin fills it, crushVertices and
     * materialBits read it, and end resets it; every method reached through crushVertices checks
     * begun first.
     */
    private class MeshCtx {
        var kind: FoliageKind = FoliageKind.NONE
        var x = 0
        var y = 0
        var z = 0
        var ox = 0f
        var oy = 0f
        var oz = 0f
        var begun = false
        var crush = false
        var hanging = false
        /**
         * Distance from the block's y to its sway pivot. The pivot sits at y - lift, or at y +
         * lift + 1 for a ceiling-hinged column.
         */
        var lift = 0f
        /**
         * Block count of the swaying column that this block belongs to; stampRootMarker encodes
         * it.
         */
        var span = 1
        var ceilingHinge = false
        var localWind = true
        var sinkHanging = false
        var crushAngle = 0f
        var crushDip = 0f
        var crushDirX = 1f
        var crushDirZ = 0f
        /**
         * Material flag word from computeBits; 0 means the block gets no shader animation flags.
         */
        var bits = 0
        var pad = false
        /**
         * Output buffer that the GrassPhysicsMath deform calls fill with an x, y, z offset, which
         * is then added to the vertex.
         */
        val tmp = FloatArray(3)
        /**
         * Output XZ direction shared by the lean calls; each call overwrites it, so callers copy
         * it out before the next call.
         */
        val dir = FloatArray(2)
    }
    /**
     * One context per thread, so meshing blocks on several threads at once never shares a MeshCtx.
     */
    private val ctxTls = ThreadLocal.withInitial { MeshCtx() }
    /**
     * True only between a begin that returned true and the matching end, on the calling thread.
     */
    fun begun(): Boolean = ctxTls.get().begun

    @Volatile var windDirX = 0f
        private set
    @Volatile var windDirZ = 0f
        private set
    @Volatile var windAmp = 0f
        private set
    @Volatile var windTime = 0f
        private set

    /**
     * Cap on tracked entities per tick; the shader receives only the first 8 of them, and they are
     * sorted nearest first.
     */
    private const val MAX_ENTITIES = 32
    /**
     * Horizontal scan radius in blocks around the player; vertical range is limited to 10 blocks
     * separately in tick.
     */
    private const val SCAN_RANGE = 32.0

    private const val CPU_REMESH_RADIUS = 4
    private const val CPU_REMESH_CAP = 12
    /**
     * When the CPU path is used, entity movement is checked for remeshing only on ticks where
     * cpuRemeshTick is divisible by 3, unless a blast changed.
     */
    private const val CPU_REMESH_STRIDE = 3

    /**
     * True when grass wind (with global wind) or grass physics is on. It gates block-change
     * handling and shouldBegin.
     */
    @JvmField @Volatile var foliageHot = true

    /**
     * Called at the start of every tick so that config toggles take effect within one tick.
     */
    fun refreshFoliageHot() {
        foliageHot = (VisualConfig.grassWind() && VisualConfig.windEnabled()) ||
                VisualConfig.grassPhysics()
    }
    // Circular entity crush (packed crush[] is 8 vec4 = 32 slots).
    @Volatile private var crushX = FloatArray(0)
    /**
     * These and crushX start empty. After a physics tick they point at the crushXs..crushRs
     * arrays, which are refilled in place, so their size is MAX_ENTITIES and only the first
     * crushCount entries belong to the latest scan.
     */
    @Volatile private var crushY = FloatArray(0)
    @Volatile private var crushZ = FloatArray(0)
    @Volatile private var crushR = FloatArray(0)
    /**
     * The same list object as foundScratch, in the same order as the crush arrays, so index i
     * names the entity whose position is in slot i.
     */
    @Volatile private var crushEntities: List<Entity> = emptyList()
    private val foundScratch = ArrayList<Entity>(MAX_ENTITIES)
    /**
     * Scratch arrays filled by tick and published through crushX..crushR without copying.
     */
    private val crushXs = FloatArray(MAX_ENTITIES)
    private val crushYs = FloatArray(MAX_ENTITIES)
    private val crushZs = FloatArray(MAX_ENTITIES)
    private val crushRs = FloatArray(MAX_ENTITIES)
    // Block keys of the tracked entities.
    private val crushKeys = LongArray(MAX_ENTITIES)
    /**
     * Number of valid leading entries in the crush arrays; 0 after clearCrush or when physics is
     * off.
     */
    private var crushCount = 0

    // Explosion blasts. Packed blast[] is 4 vec4 = 16 slots (xyz + radius);
    // power goes into a separate vec4.
    @Volatile private var blastX = FloatArray(0)
    /**
     * Blast arrays are replaced by fresh arrays on every tickBlasts, sized to the live blast
     * count. Readers take a local reference first so that they see one consistent set.
     */
    @Volatile private var blastY = FloatArray(0)
    @Volatile private var blastZ = FloatArray(0)
    @Volatile private var blastR = FloatArray(0)
    @Volatile private var blastP = FloatArray(0)
    /**
     * Queued blasts as [x, y, z] or [x, y, z, radius], added by pushBlasts and turned into live
     * blasts on the next tickBlasts.
     */
    private val pendingBlasts = ArrayList<FloatArray>(4)
    /**
     * Live blasts as [x, y, z, grass radius, frame]. The frame counts up once per tickBlasts call,
     * and the blast is dropped once it reaches 16.
     */
    private val liveBlasts = ArrayList<FloatArray>(8)
    /**
     * Block cells of the blasts seen on the last tickBlasts, including a blast expiring that tick,
     * so that a CPU remesh also covers cells a blast just left.
     */
    private val lastBlastCells = HashSet<Long>()
    /**
     * Entity block keys from the previous tick; the remesh set includes them so that grass an
     * entity walked off is rebuilt too.
     */
    private val lastKeys = LongArray(MAX_ENTITIES)
    private var lastKeyN = 0
    /**
     * Previous motion or section stamp, compared with the new one to decide whether the CPU path
     * remeshes.
     */
    private val lastStamp = LongArray(MAX_ENTITIES)
    private var lastStampN = 0
    private val stampBuf = LongArray(MAX_ENTITIES)
    /**
     * Motion stamp always used to decide whether crushGen advances, which is what forces a GPU
     * re-upload.
     */
    private val gpuStampBuf = LongArray(MAX_ENTITIES)
    private val lastGpuStamp = LongArray(MAX_ENTITIES)
    private var lastGpuStampN = 0

    /**
     * Per-block facts resolved once from the registry path: foliage kind, whether the mesh is a
     * pad, and whether shader packs animate it themselves.
     */
    private class FoliageInfo(val kind: FoliageKind, val pad: Boolean, val shaderWaves: Boolean)
    /**
     * Concurrent because mesh threads call infoOf during begin while the client thread may call it
     * from onBlockChanged.
     */
    private val infoByBlock = ConcurrentHashMap<Block, FoliageInfo>(64)
    /**
     * Crushability per full state (age can change it); filled up to 4096 entries by crushOf.
     */
    private val crushByState = ConcurrentHashMap<BlockState, Boolean>(128)

    @Volatile private var shaders = false
    /**
     * Once true, cacheCrushLean and crushVertices leave crush deformation to the shader instead of
     * moving vertices on the CPU.
     */
    @Volatile private var gpuCrush = false
    /** Chunk rebuild deferred until a player is present. */
    @Volatile private var meshReloadPending = true

    // Pre-resolved chunk-program uniform locations (GL ids).
    private class GpuLocs(
        val wind: Int, val crush: Int, val blast: Int, val blastP: Int,
        val counts: Int, val box: Int, val cam: Int, val enable: Int,
    )
    /**
     * Uniform locations per GL program id, filled lazily by gpuLocs and emptied by clear.
     */
    private val gpuLoc = HashMap<Int, GpuLocs>(8)
    /**
     * 8 vec4 crush slots (x, y, z, radius), matching the packed crush[] uniform.
     */
    private val crushPacked = FloatArray(8 * 4)
    private val blastPacked = FloatArray(4 * 4)
    private val blastPower = FloatArray(4)
    /**
     * XZ bounds written by GrassPhysicsMath.xzBounds from the packed crush and blast data.
     */
    private val crushBox = FloatArray(4)
    private var lastUploadProgram = -1
    /**
     * NaN and -1 start values can never equal real inputs, so the first uploadGpuFrame after
     * startup or clear always uploads.
     */
    private var lastUploadWindX = Float.NaN
    private var lastUploadWindZ = Float.NaN
    private var lastUploadWindAmp = Float.NaN
    private var lastUploadWindTime = Float.NaN
    private var lastUploadCrushN = -1
    private var lastUploadBlastN = -1
    /**
     * crushGen value at the last upload; a mismatch forces the next upload even if counts are
     * unchanged.
     */
    private var lastCrushGen = -1
    private var lastUploadBlastGen = -1
    /**
     * Advanced on every tickBlasts call, so the upload cache is invalidated at least once per tick
     * while blasts are processed.
     */
    private var blastGen = 0
    private var lastCamX = Float.NaN
    private var lastCamY = Float.NaN
    private var lastCamZ = Float.NaN
    private var lastUploadCamX = Float.NaN
    private var lastUploadCamY = Float.NaN
    private var lastUploadCamZ = Float.NaN
    private var lastUploadRenderStamp = Double.NaN
    private var lastUploadEnable = Float.NaN
    /**
     * Advanced when blasts changed or entity motion stamps differ; compared in uploadGpuFrame.
     */
    private var crushGen = 0
    private var cpuRemeshTick = 0

    /**
     * GL program that receives the uniforms; 0 means none is known yet, and uploads are skipped.
     */
    private var chunkProgram: Int = 0
    private var lastPipeline: Any? = null
    /**
     * Keyed by identity, so two equal but distinct pipeline objects get separate entries.
     */
    private val programByPipeline = IdentityHashMap<Any, Int>(8)

    /**
     * Sets the target program directly, bypassing the per-pipeline cache.
     */
    fun bindChunkProgram(program: Int) {
        chunkProgram = program
    }
    /**
     * Maps a pipeline object to the GL program bound at the time of its first call, so it must be
     * called while that pipeline's program is current. Later calls reuse the cached id without a
     * GL query.
     */
    fun bindPipeline(pipeline: Any) {
        val cached = programByPipeline[pipeline]
        if (cached != null) { lastPipeline = pipeline; chunkProgram = cached; return }
        val queried = org.lwjgl.opengl.GL20C.glGetInteger(org.lwjgl.opengl.GL20C.GL_CURRENT_PROGRAM)
        VisualPerf.glGet()
        // A result of 0 (no program bound) is not cached, so the query repeats on the next call
        // and chunkProgram keeps its previous value.
        if (queried > 0) { programByPipeline[pipeline] = queried; chunkProgram = queried }
        lastPipeline = pipeline
    }

    /**
     * Same upload as uploadWindUniform, but the camera position comes from the main game camera.
     */
    fun uploadWindClock() {
        sampleCam(null)
        uploadGpuFrame()
    }

    /**
     * Samples the Sodium camera transform before uploading, so the cam uniform matches the
     * viewport used for culling.
     */
    fun uploadWindUniform(
        camera: CameraTransform, originX: Int = 0, originY: Int = 0, originZ: Int = 0,
    ) {
        sampleCam(camera)
        uploadGpuFrame()
    }

    /**
     * glGetUniformLocation returns -1 for uniforms the program lacks, and every upload below
     * checks for >= 0, so programs without these uniforms are left untouched.
     */
    private fun gpuLocs(program: Int): GpuLocs = gpuLoc.getOrPut(program) {
        GpuLocs(
            org.lwjgl.opengl.GL46C.glGetUniformLocation(program, "u_HfWind"),
            org.lwjgl.opengl.GL46C.glGetUniformLocation(program, "u_HfCrush"),
            org.lwjgl.opengl.GL46C.glGetUniformLocation(program, "u_HfBlast"),
            org.lwjgl.opengl.GL46C.glGetUniformLocation(program, "u_HfBlastP"),
            org.lwjgl.opengl.GL46C.glGetUniformLocation(program, "u_HfCounts"),
            org.lwjgl.opengl.GL46C.glGetUniformLocation(program, "u_HfBox"),
            org.lwjgl.opengl.GL46C.glGetUniformLocation(program, "u_HfCam"),
            org.lwjgl.opengl.GL46C.glGetUniformLocation(program, "u_HfEnable"),
        )
    }

    /**
     * Stores the camera position as floats in lastCam*, which both upload paths read afterwards.
     */
    private fun sampleCam(camera: CameraTransform?) {
        if (camera != null) {
            lastCamX = camera.x.toFloat(); lastCamY = camera.y.toFloat(); lastCamZ = camera.z.toFloat()
        } else {
            val pos = Minecraft.getInstance().gameRenderer.mainCamera().position()
            lastCamX = pos.x.toFloat(); lastCamY = pos.y.toFloat(); lastCamZ = pos.z.toFloat()
        }
    }
    /**
     * Computes every per-frame input, returns early if all of them match the last upload for this
     * program, and otherwise sets the enable, wind, crush, blast, box, count and camera uniforms
     * and records what was sent.
     */
    private fun uploadGpuFrame() {
        val crush = VisualConfig.grassPhysics()
        val windEn = VisualConfig.grassWind() && VisualConfig.windEnabled()
        val hanging = VisualConfig.hangingSway() && VisualConfig.windEnabled()
        // A value above 0.5 means the full animated path is on; at or below it, crush and blast
        // counts are forced to 0.
        val enable = HfTerrainMath.hfEnable(true, windEn, crush, hanging)
        VisualPerf.frame()
        if (enable > 0.5f) VisualPerf.hfRegion() else VisualPerf.liteRegion()

        val program = chunkProgram
        // The perf counters above are already recorded even when no program is known and nothing
        // is uploaded.
        if (program <= 0) return
        val locs = gpuLocs(program)
        // Once set here, gpuCrush stays true until clear, as long as the program exposes crush,
        // counts and cam.
        if (locs.crush >= 0 && locs.counts >= 0 && locs.cam >= 0) gpuCrush = true

        // Capped at 8 because crushPacked holds exactly 8 vec4 slots; blasts are capped at the 4
        // blastPacked slots.
        val crushN = if (enable > 0.5f && crush) minOf(crushCount, 8) else 0
        val blastN = if (enable > 0.5f && (crush || windEn)) minOf(blastX.size, 4) else 0
        val mc0 = Minecraft.getInstance()
        val partial = mc0.deltaTracker.getGameTimeDeltaPartialTick(false)
        // Game time plus the partial tick, for example 1200 + 0.25 = 1200.25, so each new frame
        // fraction defeats the skip test.
        val renderStamp = (mc0.level?.gameTime ?: 0L).toDouble() + partial
        val camX0 = lastCamX; val camY0 = lastCamY; val camZ0 = lastCamZ
        val windTimeCont = GrassPhysicsMath.gpuWindPhase(mc0.level?.gameTime ?: 0L, partial)
        val windAmpGpu = if (windEn) GrassPhysicsMath.gpuUploadStrength(windAmp) else 0f
        // Every value actually sent must match the last upload. Because NaN never equals itself,
        // this test cannot match while any camera component is NaN.
        if (lastUploadProgram == program && lastUploadRenderStamp == renderStamp
            && lastUploadEnable == enable
            && lastUploadWindX == windDirX && lastUploadWindZ == windDirZ
            && lastUploadWindAmp == windAmpGpu && lastUploadWindTime == windTimeCont
            && lastUploadCrushN == crushN && lastUploadBlastN == blastN
            && lastCrushGen == crushGen && lastUploadBlastGen == blastGen
            && lastUploadCamX == camX0 && lastUploadCamY == camY0 && lastUploadCamZ == camZ0
        ) { VisualPerf.gpuSkip(); return }

        if (locs.enable >= 0) org.lwjgl.opengl.GL46C.glUniform1f(locs.enable, enable)
        if (locs.wind >= 0) org.lwjgl.opengl.GL46C.glUniform4f(locs.wind, windDirX, windDirZ, windAmpGpu, windTimeCont)
        // Crush, blast, box and counts are only sent when both the crush array and the counts
        // uniform exist; blast, power and box are each optional.
        if (locs.crush >= 0 && locs.counts >= 0) {
            packCrush(crushN, partial)
            packBlast(blastN)
            // Bounds are computed after packing and over only the first crushN and blastN entries.
            GrassPhysicsMath.xzBounds(crushX, crushZ, crushR, crushN, blastX, blastZ, blastR, blastN, crushBox)
            org.lwjgl.opengl.GL46C.glUniform4fv(locs.crush, crushPacked)
            if (locs.blast >= 0) org.lwjgl.opengl.GL46C.glUniform4fv(locs.blast, blastPacked)
            if (locs.blastP >= 0) org.lwjgl.opengl.GL46C.glUniform4f(locs.blastP, blastPower[0], blastPower[1], blastPower[2], blastPower[3])
            if (locs.box >= 0) org.lwjgl.opengl.GL46C.glUniform4f(locs.box, crushBox[0], crushBox[1], crushBox[2], crushBox[3])
            org.lwjgl.opengl.GL46C.glUniform2f(locs.counts, crushN.toFloat(), blastN.toFloat())
        }
        // A NaN camera (before the first sample or after clear) leaves the previous cam uniform in
        // place.
        if (locs.cam >= 0 && camX0.isFinite() && camY0.isFinite() && camZ0.isFinite()) {
            org.lwjgl.opengl.GL46C.glUniform3f(locs.cam, camX0, camY0, camZ0)
        }
        // Recorded after the upload so that the next call's skip test compares against exactly
        // what was sent.
        lastUploadProgram = program; lastUploadWindX = windDirX; lastUploadWindZ = windDirZ
        lastUploadWindAmp = windAmpGpu; lastUploadWindTime = windTimeCont
        lastUploadCrushN = crushN; lastUploadBlastN = blastN
        lastCrushGen = crushGen; lastUploadBlastGen = blastGen
        lastUploadCamX = camX0; lastUploadCamY = camY0; lastUploadCamZ = camZ0
        lastUploadRenderStamp = renderStamp; lastUploadEnable = enable
    }

    /**
     * Writes up to n crush slots into crushPacked, zeroing the rest. It interpolates live entities
     * by the partial tick and falls back to the tick-sampled floats.
     */
    private fun packCrush(n: Int, partial: Float) {
        crushPacked.fill(0f)
        val cx = crushX
        val cy = crushY
        val cz = crushZ
        val cr = crushR
        val ents = crushEntities
        // The minimum with the array sizes keeps the loop inside arrays that are still empty
        // before the first physics tick.
        val cap = minOf(n, cx.size, cy.size, cz.size, cr.size)
        var i = 0
        var o = 0
        while (i < cap) {
            val e = ents.getOrNull(i)
            // Linear interpolation from the previous to the current tick position; for example xo
            // = 10, x = 11 and partial = 0.5 give 10.5. The radius always comes from the tick
            // arrays.
            crushPacked[o] = if (e != null) Mth.lerp(partial.toDouble(), e.xo, e.x).toFloat() else cx[i]
            crushPacked[o + 1] = if (e != null) Mth.lerp(partial.toDouble(), e.yo, e.y).toFloat() else cy[i]
            crushPacked[o + 2] = if (e != null) Mth.lerp(partial.toDouble(), e.zo, e.z).toFloat() else cz[i]
            crushPacked[o + 3] = cr[i]
            i++; o += 4
        }
    }

    /**
     * Copies up to n blasts (never more than 4) into blastPacked and their powers into blastPower,
     * after zeroing both so that unused slots read as 0.
     */
    private fun packBlast(n: Int) {
        blastPacked.fill(0f)
        blastPower.fill(0f)
        val bx = blastX
        val by = blastY
        val bz = blastZ
        val br = blastR
        val bp = blastP
        val cap = minOf(n, bx.size, by.size, bz.size, br.size, bp.size, 4)
        var i = 0
        var o = 0
        while (i < cap) {
            blastPacked[o] = bx[i]
            blastPacked[o + 1] = by[i]
            blastPacked[o + 2] = bz[i]
            blastPacked[o + 3] = br[i]
            blastPower[i] = bp[i]
            i++; o += 4
        }
    }

    /**
     * Fills dst with 18 std140 vec4s: wind at 0, 8 crush slots at 1 to 8, 4 blast slots at 9 to
     * 12, power at 13, counts at 14, box at 15, camera at 16 and enable at 17. It has no skip
     * cache and resamples the main camera on every call.
     */
    fun writeTerrainBlock(dst: ByteBuffer): ByteBuffer {
        sampleCam(null)
        val crush = VisualConfig.grassPhysics()
        val windEn = VisualConfig.grassWind() && VisualConfig.windEnabled()
        val hanging = VisualConfig.hangingSway() && VisualConfig.windEnabled()
        val enable = HfTerrainMath.hfEnable(true, windEn, crush, hanging)
        val crushN = if (enable > 0.5f && crush) minOf(crushCount, 8) else 0
        val blastN = if (enable > 0.5f && (crush || windEn)) minOf(blastX.size, 4) else 0
        val mc0 = Minecraft.getInstance()
        val partial = mc0.deltaTracker.getGameTimeDeltaPartialTick(false)
        val windTimeCont = GrassPhysicsMath.gpuWindPhase(mc0.level?.gameTime ?: 0L, partial)
        val windAmpGpu = if (windEn) GrassPhysicsMath.gpuUploadStrength(windAmp) else 0f
        packCrush(crushN, partial)
        packBlast(blastN)
        GrassPhysicsMath.xzBounds(crushX, crushZ, crushR, crushN, blastX, blastZ, blastR, blastN, crushBox)

        // Resets position and limit so that writing always starts at offset 0 of dst.
        dst.clear()
        val b = Std140Builder.intoBuffer(dst)
        b.putVec4(windDirX, windDirZ, windAmpGpu, windTimeCont) // 0 wind
        for (i in 0 until 8) {
            val o = i * 4
            b.putVec4(crushPacked[o], crushPacked[o + 1], crushPacked[o + 2], crushPacked[o + 3])
        }
        for (i in 0 until 4) {
            val o = i * 4
            b.putVec4(blastPacked[o], blastPacked[o + 1], blastPacked[o + 2], blastPacked[o + 3])
        }
        b.putVec4(blastPower[0], blastPower[1], blastPower[2], blastPower[3]) // 13
        b.putVec4(crushN.toFloat(), blastN.toFloat(), 0f, 0f) // 14 counts
        b.putVec4(crushBox[0], crushBox[1], crushBox[2], crushBox[3]) // 15 box
        // Slot 16 is the camera; it is zero when any sampled component is NaN.
        if (lastCamX.isFinite() && lastCamY.isFinite() && lastCamZ.isFinite()) {
            b.putVec4(lastCamX, lastCamY, lastCamZ, 0f)
        } else {
            b.putVec4(0f, 0f, 0f, 0f)
        }
        b.putVec4(enable, 0f, 0f, 0f) // 17 enable
        return b.get()
    }

    /**
     * Decides whether this block is animated and, if so, fills the thread's MeshCtx. A true result
     * means crushVertices and end must follow; a false result leaves begun false.
     */
    fun begin(state: BlockState, pos: BlockPos, origin: BlockPos): Boolean {
        val info = infoOf(state.block)
        // The hanging checks only apply to blocks with no foliage kind.
        val hang = info.kind == FoliageKind.NONE && maybeHanging(state)
        if (info.kind == FoliageKind.NONE && !hang) return false
        val windEn = VisualConfig.grassWind() && VisualConfig.windEnabled()
        val crushEn = VisualConfig.grassPhysics()
        if (info.kind != FoliageKind.NONE) {
            // With both grass wind and physics off, a foliage block is still animated only as a
            // vine under hanging-vine sway.
            if (!windEn && !crushEn) {
                val vine = VisualConfig.hangingSway() && VisualConfig.hangingVines()
                    && HangingBlocks.isVine(state)
                if (!vine) return false
            }
        } else {
            if (!VisualConfig.hangingSway()) return false
        }
        // Hanging blocks never crush; foliage needs physics on and a crushable state (see
        // crushOf).
        val crush = crushEn && info.kind != FoliageKind.NONE && crushOf(state)
        val ctx = ctxTls.get()
        ctx.x = pos.x
        ctx.y = pos.y
        ctx.z = pos.z
        ctx.ox = origin.x.toFloat()
        ctx.oy = origin.y.toFloat()
        ctx.oz = origin.z.toFloat()
        ctx.kind = info.kind
        ctx.pad = info.pad
        // Each hanging type follows its own toggle. A vertical chain sways when any of the four
        // hanging toggles is on.
        ctx.hanging = hang && when {
            HangingBlocks.isHangingLantern(state) -> VisualConfig.hangingSway() && VisualConfig.hangingLanterns()
            HangingBlocks.isHangingSign(state) -> VisualConfig.hangingSway() && VisualConfig.hangingSigns()
            HangingBlocks.isVerticalChain(state) -> {
                VisualConfig.hangingSway() && (
                    VisualConfig.hangingLanterns()
                        || VisualConfig.hangingChains()
                        || VisualConfig.hangingSigns()
                        || VisualConfig.hangingBlocks()
                )
            }
            else -> false
        }
        ctx.crush = crush
        val mc = Minecraft.getInstance()
        val level = mc.level
        // A free-hanging vine turns off localWind, which keeps it out of the grass and leaves wind
        // branch of computeBits.
        val freeVine = info.kind != FoliageKind.NONE
            && VisualConfig.hangingSway() && VisualConfig.hangingVines()
            && level != null && HangingBlocks.isVine(state)
            && HangingBlocks.isFreeHangingVine(level, pos, state)
        // Must run before computeBits and cacheCrushLean, which read lift and ceilingHinge.
        applyHinge(ctx, level, pos, state)
        ctx.localWind = !freeVine
        ctx.sinkHanging = GrassPhysicsMath.sinkHangingMesh(HangingLanternIndex.shouldSkipMesh(pos))
        ctx.begun = true
        ctx.bits = computeBits(ctx, info)
        // A foliage block of kind HANGING that got no flags and is not a hanging block is given
        // up. materialBits then still reads 0 for it, and end does nothing because begun is false.
        if (ctx.bits == 0 && !ctx.hanging && ctx.kind == FoliageKind.HANGING) {
            ctx.begun = false
            ctx.sinkHanging = false
            return false
        }
        if (ctx.bits != 0) {
            // Only blocks with nonzero flags tag their section and the compile frame.
            HfTerrainTags.setSection(origin.x, origin.y, origin.z, true)
            MeshCompileFrame.markHf()
        }
        cacheCrushLean(ctx)
        return true
    }

    /**
     * Uses the HANGING property when the state has one; otherwise only chain and hanging-sign
     * blocks count.
     */
    private fun maybeHanging(state: BlockState): Boolean {
        if (state.hasProperty(BlockStateProperties.HANGING)) {
            return state.getValue(BlockStateProperties.HANGING)
        }
        val block = state.block
        return block is net.minecraft.world.level.block.ChainBlock
            || block is net.minecraft.world.level.block.HangingSignBlock
    }

    /**
     * Sets lift, span and ceilingHinge in one of three ways: big dripleaf heads count stems below,
     * stack-sway blocks measure their column, and all others use grounded defaults.
     */
    private fun applyHinge(ctx: MeshCtx, level: ClientLevel?, pos: BlockPos, state: BlockState) {
        val isUpper = isUpperDoublePlant(state)
        val isDouble = state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
        // With no level, neighbors cannot be read, so the single-block defaults apply.
        if (level == null) {
            ctx.lift = GrassPhysicsMath.groundedLift(isUpper).toFloat()
            ctx.span = GrassPhysicsMath.groundedSpan(isDouble)
            ctx.ceilingHinge = false
            return
        }
        val path = RegistryPathCache.blockPath(state.block)
        if (GrassPhysicsMath.dripleafHeadPath(path)) {
            var n = 0
            val walk = pos.mutable().move(0, -1, 0)
            // Counts at most 8 stem blocks straight down, stopping at an unloaded block or the
            // first non-stem.
            while (n < 8 && level.isLoaded(walk)) {
                val sp = RegistryPathCache.blockPath(level.getBlockState(walk).block)
                if (!GrassPhysicsMath.dripleafStemPath(sp)) break
                n++
                walk.move(0, -1, 0)
            }
            ctx.lift = GrassPhysicsMath.groundedLift(isUpper, n).toFloat()
            ctx.span = GrassPhysicsMath.groundedSpan(isDouble, n)
            ctx.ceilingHinge = false
            return
        }
        if (!GrassPhysicsMath.stackSwayPath(path)) {
            ctx.lift = GrassPhysicsMath.groundedLift(isUpper).toFloat()
            ctx.span = GrassPhysicsMath.groundedSpan(isDouble)
            ctx.ceilingHinge = false
            return
        }
        // For example, the middle of a three-block column gets below = 1 and above = 1; root and
        // top are then the blocks one step down and one step up.
        val below = countStack(level, pos, -1)
        val above = countStack(level, pos, +1)
        val root = pos.below(below)
        val top = pos.above(above)
        // The ceiling and floor are checked only in loaded positions, so an unloaded neighbor
        // counts as not solid.
        val hasCeiling = level.isLoaded(top.above())
            && HangingBlocks.isSolid(level, top.above())
        val hasFloor = level.isLoaded(root.below())
            && HangingBlocks.isSolid(level, root.below())
        val ceilingHinge = GrassPhysicsMath.ceilingPinnedColumn(hasCeiling, hasFloor)
        ctx.lift = GrassPhysicsMath.stackedLift(below, above, ceilingHinge).toFloat()
        ctx.span = GrassPhysicsMath.columnSpan(below, above)
        ctx.ceilingHinge = ceilingHinge
    }

    /**
     * Counts up to 8 matching blocks in direction dy, not counting pos itself. It stops at an
     * unloaded position or at any block that is not a stack-sway grass kind.
     */
    private fun countStack(level: ClientLevel, pos: BlockPos, dy: Int): Int {
        var n = 0
        val walk = pos.mutable().move(0, dy, 0)
        while (n < 8 && level.isLoaded(walk)) {
            val sp = RegistryPathCache.blockPath(level.getBlockState(walk).block)
            if (GrassPhysicsMath.kindOfPath(sp) != FoliageKind.GRASS || !GrassPhysicsMath.stackSwayPath(sp)) break
            n++
            walk.move(0, dy, 0)
        }
        return n
    }

    /**
     * Builds the flag word. Sinking hanging meshes get 24; otherwise local wind on grass or leaves
     * gets materialBits, unless a shader pack animates that block. Crush then ORs in further
     * flags.
     */
    private fun computeBits(ctx: MeshCtx, info: FoliageInfo): Int {
        var bits = 0
        when {
            // This branch wins over the wind branch, so a sinking hanging mesh never gets wind
            // material flags.
            ctx.sinkHanging && VisualConfig.hangingSway() && VisualConfig.windEnabled() ->
                bits = 24
            VisualConfig.grassWind() && VisualConfig.windEnabled() && ctx.localWind &&
                (ctx.kind == FoliageKind.GRASS || ctx.kind == FoliageKind.LEAVES) &&
                !(shaders && info.shaderWaves) ->
                bits = GrassPhysicsMath.materialBits(ctx.kind, true, ctx.lift >= 1f)
        }
        // Crush adds 0x40. Leaves add 0x10; grass pads add 0x80. For example, plain grass with no
        // wind flags ends at 0x40 | 8 = 72.
        if (ctx.crush && VisualConfig.grassPhysics() &&
            (ctx.kind == FoliageKind.GRASS || ctx.kind == FoliageKind.LEAVES)
        ) {
            bits = bits or 0x40
            if (ctx.kind == FoliageKind.LEAVES) {
                bits = bits or 0x10
            } else {
                if (ctx.pad) bits = bits or 0x80
                // Adds 8 only when bits 3 and 4 are both clear; with 24 set, (24 shr 3) and 3 = 3,
                // so 8 is not added.
                if (((bits shr 3) and 3) == 0) {
                    bits = bits or 8
                }
            }
        }
        return bits
    }

    /**
     * Resets the thread's context after a block. It does nothing unless begin succeeded, so an
     * unpaired end is ignored.
     */
    fun end() {
        val ctx = ctxTls.get()
        if (!ctx.begun) return
        ctx.begun = false
        ctx.crush = false
        ctx.hanging = false
        ctx.lift = 0f
        ctx.span = 1
        ctx.ceilingHinge = false
        ctx.localWind = true
        ctx.sinkHanging = false
        ctx.crushAngle = 0f
        ctx.crushDip = 0f
        ctx.pad = false
        ctx.bits = 0
        ctx.kind = FoliageKind.NONE
    }

    /**
     * Flags for the current block on this thread; it returns the last value computed on this
     * thread, or 0 after end.
     */
    fun materialBits(): Int = ctxTls.get().bits

    /**
     * Computes the CPU crush lean once per block, so that crushVertices can reuse it for every
     * vertex. It is zero whenever the GPU handles crush or the block is not a crushing non-leaf.
     */
    private fun cacheCrushLean(ctx: MeshCtx) {
        if (gpuCrush || !VisualConfig.grassPhysics() || !ctx.crush || ctx.hanging
            || ctx.kind == FoliageKind.LEAVES
        ) {
            ctx.crushAngle = 0f
            ctx.crushDip = 0f
            return
        }
        val partial = ctx.lift
        val cx = ctx.x + 0.5f
        // The variable named partial holds the lift. For example, y = 64 and lift = 1 give a pivot
        // at 63, or at 66 when the column is ceiling-hinged.
        val cy = if (ctx.ceilingHinge) ctx.y + partial + 1f else ctx.y - partial
        val cz = ctx.z + 0.5f
        val exs = crushX
        val eys = crushY
        val ezs = crushZ
        val ers = crushR
        val en = minOf(crushCount, exs.size, eys.size, ezs.size, ers.size)
        // The entity lean writes its direction into ctx.dir, which is copied out next because
        // leanFromBlasts overwrites the same array.
        val eAng = if (en == 0) 0f else GrassPhysicsMath.leanFromEntities(
            cx, cy, cz, exs, eys, ezs, ers, ctx.dir, en,
        )
        val eDirX = ctx.dir[0]; val eDirZ = ctx.dir[1]
        val bpx = blastX; val bpy = blastY; val bpz = blastZ
        val bpr = blastR; val bps = blastP
        val bn = minOf(bpx.size, bpy.size, bpz.size, bpr.size, bps.size)
        val bAng = if (bn == 0) 0f else GrassPhysicsMath.leanFromBlasts(
            cx, cy, cz, bpx, bpy, bpz, bpr, bps, ctx.dir,
        )
        // combineLean receives both directions and writes the final one back into ctx.dir, which
        // is then stored as crushDirX and crushDirZ.
        val ang = GrassPhysicsMath.combineLean(
            eAng, eDirX, eDirZ, bAng, ctx.dir[0], ctx.dir[1], ctx.dir,
        )
        if (ctx.pad) {
            // Pads lean less and dip. For example, ang = 0.5 gives a lean of about 0.269 and a dip
            // of 0.269 / 0.28 * 0.11 ≈ 0.106.
            val lean = ang * 0.53846157f
            ctx.crushAngle = lean
            ctx.crushDip = lean / 0.28f.coerceAtLeast(0.0001f) * 0.11f
        } else {
            ctx.crushAngle = ang
            ctx.crushDip = 0f
        }
        ctx.crushDirX = ctx.dir[0]
        ctx.crushDirZ = ctx.dir[1]
    }

    /**
     * Rewrites one block's vertices in place after begin: the grass top nudge and root markers
     * first, then the CPU crush (leaf displacement, a grass lean or a pad deform) when it applies.
     */
    fun crushVertices(vertices: Array<ChunkVertexEncoder.Vertex>) {
        val ctx = ctxTls.get()
        if (!ctx.begun) return
        // Nudge grass tops just below the top of the cell.
        snapWindTops(vertices, ctx)
        // Runs even when crush is disabled.
        stampRootMarker(vertices, ctx)
        // Everything after this line is the CPU crush path.
        if (gpuCrush || !VisualConfig.grassPhysics() || !ctx.crush || ctx.hanging) return
        if (ctx.kind == FoliageKind.LEAVES) {
            crushLeafVertices(vertices, ctx)
            return
        }

        val ang = ctx.crushAngle
        val dip = ctx.crushDip
        val pad = ctx.pad
        // Leans too small to see are skipped: non-pads under 0.02, and pads only when both the
        // lean is under 0.01 and the dip under 0.004.
        if (!pad && ang < 0.02f) return
        if (pad && ang < 0.01f && dip < 0.004f) return

        val cx = ctx.x + 0.5f
        val cz = ctx.z + 0.5f
        val partial = ctx.lift
        val cy = if (ctx.ceilingHinge) ctx.y + partial + 1f else ctx.y - partial

        val t = ctx.tmp
        if (!pad) {
            for (v in vertices) {
                // ctx.x cancels, so relX = v.x - ox - 0.5. For grounded blocks relY = v.y - oy +
                // lift; for example, a vertex at height 1 with lift 1 sits 2 above the pivot.
                val relX = ctx.x + (v.x - ctx.ox) - cx
                val relY = ctx.y + (v.y - ctx.oy) - cy
                val relZ = ctx.z + (v.z - ctx.oz) - cz
                GrassPhysicsMath.leanRotate(relX, relY, relZ, ctx.crushDirX, ctx.crushDirZ, ang, t)
                v.x += t[0]
                v.y += t[1]
                v.z += t[2]
            }
            return
        }
        // Pads deform using horizontal offsets only; the vertical offset comes from padDeform
        // through the dip.
        for (v in vertices) {
            val relX = ctx.x + (v.x - ctx.ox) - cx
            val relZ = ctx.z + (v.z - ctx.oz) - cz
            GrassPhysicsMath.padDeform(relX, relZ, ctx.crushDirX, ctx.crushDirZ, ang, dip, t)
            v.x += t[0]
            v.y += t[1]
            v.z += t[2]
        }
    }

    /**
     * Displaces each leaf vertex by the combined entity and blast push from leavesDeform, using
     * the full crush arrays rather than crushCount.
     */
    private fun crushLeafVertices(vertices: Array<ChunkVertexEncoder.Vertex>, ctx: MeshCtx) {
        val ex = crushX; val ey = crushY; val ez = crushZ; val er = crushR
        val bx = blastX; val by = blastY; val bz = blastZ; val br = blastR; val bp = blastP
        if (ex.isEmpty() && bx.isEmpty()) return
        val t = ctx.tmp
        for (v in vertices) {
            val vx = ctx.x + (v.x - ctx.ox)
            val vy = ctx.y + (v.y - ctx.oy)
            val vz = ctx.z + (v.z - ctx.oz)
            GrassPhysicsMath.leavesDeform(vx, vy, vz, ex, ey, ez, er, bx, by, bz, br, bp, t)
            // Offsets whose summed absolute size is under 0.004 are skipped, leaving those
            // vertices unchanged.
            if (kotlin.math.abs(t[0]) + kotlin.math.abs(t[1]) + kotlin.math.abs(t[2]) < 0.004f) continue
            v.x += t[0]
            v.y += t[1]
            v.z += t[2]
        }
    }

    /**
     * Applies to grass only, when physics or wind is on: any vertex more than 0.92 above the
     * origin y drops by 0.004, so 1.0 becomes 0.996.
     */
    private fun snapWindTops(vertices: Array<ChunkVertexEncoder.Vertex>, ctx: MeshCtx) {
        if (ctx.kind != FoliageKind.GRASS) return
        if (!VisualConfig.grassPhysics() && !(VisualConfig.grassWind() && VisualConfig.windEnabled())) return
        val boundaryEps = 0.004f
        val topFull = 0.92f
        for (v in vertices) {
            if (v.y - ctx.oy > topFull) v.y -= boundaryEps
        }
    }

    /**
     * Encodes the block's cell x, cell z and a stack marker (lift, span, hinge) into the vertex
     * coordinates of every grass vertex, independent of any crush toggle.
     */
    private fun stampRootMarker(vertices: Array<ChunkVertexEncoder.Vertex>, ctx: MeshCtx) {
        if (ctx.kind != FoliageKind.GRASS) return
        // Masking with 15 keeps the cell in 0 to 15 even for negative coordinates; for example, x
        // = -1 gives 15.
        val cellX = ctx.x and 15
        val alpha = GrassPhysicsMath.encodeStackMarker(ctx.lift.toInt(), ctx.span, ctx.ceilingHinge)
        val cellZ = ctx.z and 15
        for (v in vertices) {
            v.x = GrassPhysicsMath.encodeRootMarker(v.x, cellX)
            v.y = GrassPhysicsMath.encodeRootMarker(v.y, alpha, 127)
            v.z = GrassPhysicsMath.encodeRootMarker(v.z, cellZ)
        }
    }

    /**
     * False for states without a double-block half; otherwise the half's string form decides.
     */
    private fun isUpperDoublePlant(state: BlockState): Boolean {
        if (!state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) return false
        val half = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
        return GrassPhysicsMath.isUpperHalf(half.toString())
    }

    /**
     * Runs once per client tick. It refreshes toggles and wind, ages blasts, scans nearby entities
     * into the crush arrays, advances crushGen on change, and, on the CPU path, marks nearby
     * chunks for rebuild.
     */
    fun tick(level: ClientLevel) {
        refreshFoliageHot()
        // Deferred because reloadChunks needs the player's position and does nothing without a
        // player.
        if (meshReloadPending && Minecraft.getInstance().player != null) {
            meshReloadPending = false
            reloadChunks()
        }
        val windEnabled = VisualConfig.grassWind() && VisualConfig.windEnabled()
        val physics = VisualConfig.grassPhysics()
        shaders = shadersInUse()
        windTime = level.gameTime.toFloat()
        // With both wind and physics off, crush and blast state is dropped and the cells they last
        // touched are marked dirty so that deformed meshes are rebuilt flat.
        if (!windEnabled && !physics) {
            windAmp = 0f
            if (lastKeyN > 0 || liveBlasts.isNotEmpty()) {
                // Cells are gathered before clearCrush, because clearCrush zeroes lastKeyN and
                // empties liveBlasts.
                val cells = HashSet<Long>(lastKeyN + liveBlasts.size)
                for (i in 0 until lastKeyN) cells.add(lastKeys[i])
                for (b in liveBlasts) {
                    cells.add(BlockPos.asLong(Math.floor(b[0].toDouble()).toInt(),
                        Math.floor(b[1].toDouble()).toInt(), Math.floor(b[2].toDouble()).toInt()))
                }
                clearCrush()
                HangingLanternIndex.dirtyNearCells(level, cells, 2)
            }
            pendingBlasts.clear()
            return
        }
        val wind = ClientWind.world()
        windDirX = wind.dirX; windDirZ = wind.dirZ
        windAmp = if (windEnabled) wind.strength else 0f
        // Without Sodium only wind runs; crush and blast state is dropped.
        if (!FabricLoader.getInstance().isModLoaded("sodium")) {
            if (lastKeyN > 0 || liveBlasts.isNotEmpty()) clearCrush()
            pendingBlasts.clear()
            return
        }
        // Set on every tick that reaches this point, so the crush path used below is the GPU one.
        gpuCrush = true
        // Without physics, entity crush is dropped, but blasts keep aging because the shader still
        // receives them when wind is on.
        if (!physics) {
            crushCount = 0; crushEntities = emptyList()
            val bd = tickBlasts()
            if (bd) crushGen++
            return
        }

        val player = Minecraft.getInstance().player ?: return
        foundScratch.clear()
        // Compared with squared XZ distance, so 32 blocks becomes 1024 and no square root is
        // needed.
        val scan2 = SCAN_RANGE * SCAN_RANGE
        for (e in VisualNearby.living()) {
            val dx = e.x - player.x
            val dz = e.z - player.z
            if (dx * dx + dz * dz > scan2) continue
            if (kotlin.math.abs(e.y - player.y) > 10.0) continue
            foundScratch.add(e)
        }
        sortFoundByDist(player.x, player.z)
        // The list is sorted nearest first, so the cut keeps the 32 closest entities and packCrush
        // sends the 8 closest.
        val n = minOf(foundScratch.size, MAX_ENTITIES)
        for (i in 0 until n) {
            val e = foundScratch[i]
            crushXs[i] = e.x.toFloat()
            crushYs[i] = e.y.toFloat()
            crushZs[i] = e.z.toFloat()
            // Crush radius from the entity width, clamped: width 0.6 gives 2.38, width 4 gives
            // 4.25, and width 6 gives 5.35, which is clamped to 4.8.
            crushRs[i] = (e.bbWidth * 0.55f + 2.05f).coerceIn(1.8f, 4.8f)
            crushKeys[i] = BlockPos.asLong(
                Math.floor(e.x).toInt(), Math.floor(e.y).toInt(), Math.floor(e.z).toInt()
            )
        }
        crushCount = n
        crushX = crushXs; crushY = crushYs; crushZ = crushZs; crushR = crushRs
        crushEntities = foundScratch
        // The stamp kind matches the crush path, section stamps for GPU and motion stamps for CPU,
        // and it is stored for the next comparison.
        val nStamp = if (gpuCrush)
            GrassPhysicsMath.fillSectionStamp(crushXs, crushYs, crushZs, n, stampBuf)
        else
            GrassPhysicsMath.fillMotionStamp(crushXs, crushYs, crushZs, n, stampBuf)
        // Blasts are aged every physics tick, before the stamp test, so blastDirty can force a new
        // generation.
        val blastDirty = tickBlasts()
        val nGpu = GrassPhysicsMath.fillMotionStamp(crushXs, crushYs, crushZs, n, gpuStampBuf)
        // The GPU stamp is copied only when it changed, so lastGpuStamp always holds the stamp of
        // the last generation bump.
        if (blastDirty || !GrassPhysicsMath.stampsEqual(gpuStampBuf, nGpu, lastGpuStamp, lastGpuStampN)) {
            crushGen++
            System.arraycopy(gpuStampBuf, 0, lastGpuStamp, 0, nGpu)
            lastGpuStampN = nGpu
        }
        if (gpuCrush) {
            storeLastKeys(n); storeLastStamp(nStamp); return
        }
        // With a stride of 3, counter values 1 and 2 skip the movement check and 3 runs it; a
        // dirty blast runs it on any tick.
        cpuRemeshTick++
        if (cpuRemeshTick % CPU_REMESH_STRIDE != 0 && !blastDirty) {
            storeLastKeys(n); storeLastStamp(nStamp); return
        }
        // The CPU remesh covers old entity cells, new entity cells and recent blast cells, so that
        // both the crushed and the released grass are rebuilt.
        val moved = !GrassPhysicsMath.stampsEqual(stampBuf, nStamp, lastStamp, lastStampN)
        if (moved || blastDirty) {
            val cells = HashSet<Long>(lastKeyN + n + liveBlasts.size)
            for (i in 0 until lastKeyN) cells.add(lastKeys[i])
            for (i in 0 until n) cells.add(crushKeys[i])
            for (c in lastBlastCells) cells.add(c)
            storeLastKeys(n); storeLastStamp(nStamp)
            var maxBR = 4
            // The dirty radius is at least 4, grows to the ceiling of the largest blast radius,
            // and is capped at 5; for example, a radius of 6.2 gives 7, which is capped to 5.
            for (b in liveBlasts) maxBR = maxOf(maxBR, Math.ceil(b[3].toDouble()).toInt())
            HangingLanternIndex.dirtyNearCells(
                level, cells, maxBR.coerceAtMost(5), CPU_REMESH_CAP,
            )
        }
    }

    /**
     * Stable insertion sort of foundScratch by squared XZ distance from the player; equal
     * distances keep scan order because of the <= break.
     */
    private fun sortFoundByDist(px: Double, pz: Double) {
        val list = foundScratch
        val n = list.size
        for (i in 1 until n) {
            val e = list[i]
            val ex = e.x - px; val ez = e.z - pz
            val key = ex * ex + ez * ez
            var j = i
            while (j > 0) {
                val p = list[j - 1]
                val px2 = p.x - px; val pz2 = p.z - pz
                if (px2 * px2 + pz2 * pz2 <= key) break
                list[j] = p; j--
            }
            list[j] = e
        }
    }

    /**
     * Saves this tick's entity keys for the next tick's dirty-cell set.
     */
    private fun storeLastKeys(n: Int) {
        if (n > 0) System.arraycopy(crushKeys, 0, lastKeys, 0, n)
        lastKeyN = n
    }
    private fun storeLastStamp(n: Int) {
        if (n > 0) System.arraycopy(stampBuf, 0, lastStamp, 0, n)
        lastStampN = n
    }

    /**
     * Resets all cached state, including GL locations, program bindings, the shader flag and tags,
     * so that a new world or renderer starts fresh. The next tick with a player reloads chunks.
     */
    fun clear() {
        clearCrush()
        infoByBlock.clear()
        crushByState.clear()
        windDirX = 0f; windDirZ = 0f; windAmp = 0f; windTime = 0f
        gpuLoc.clear(); lastUploadProgram = -1; lastUploadBlastGen = -1
        lastUploadCrushN = -1; lastUploadBlastN = -1
        lastUploadWindAmp = Float.NaN
        lastCamX = Float.NaN; lastCamY = Float.NaN; lastCamZ = Float.NaN
        lastUploadRenderStamp = Double.NaN
        lastUploadEnable = Float.NaN
        lastPipeline = null; programByPipeline.clear(); gpuCrush = false; chunkProgram = 0
        meshReloadPending = true
        shadersTick = Long.MIN_VALUE; shadersCached = false
        HfTerrainTags.clear()
    }

    /**
     * Drops entity and blast state. The crush arrays themselves stay, but crushCount 0 keeps every
     * count-bounded reader off them.
     */
    private fun clearCrush() {
        crushCount = 0; crushEntities = emptyList(); lastKeyN = 0; lastStampN = 0
        lastGpuStampN = 0
        pendingBlasts.clear(); liveBlasts.clear(); lastBlastCells.clear()
        blastX = FloatArray(0); blastY = FloatArray(0); blastZ = FloatArray(0)
        blastR = FloatArray(0); blastP = FloatArray(0)
    }

    /**
     * Only queues the blasts; nothing changes on the shader side until the next tick runs
     * tickBlasts.
     */
    fun pushBlasts(incoming: List<FloatArray>) {
        if (incoming.isEmpty()) return
        pendingBlasts.addAll(incoming)
    }

    /**
     * Promotes pending blasts, ages live ones, rebuilds the blast arrays and returns whether
     * shaders or meshes need refreshing. A new blast, a blast reaching frame 8 or a blast expiring
     * marks the result dirty.
     */
    private fun tickBlasts(): Boolean {
        var dirty = false
        if (pendingBlasts.isNotEmpty()) dirty = true
        for (b in pendingBlasts) {
            // A blast given without a radius defaults to 8.5 before BlastImpulse.grassRadius
            // converts it.
            val rawR = if (b.size > 3) b[3] else 8.5f
            liveBlasts += floatArrayOf(b[0], b[1], b[2], BlastImpulse.grassRadius(rawR), 0f)
        }
        pendingBlasts.clear()

        val newCells = HashSet<Long>(liveBlasts.size)
        val it = liveBlasts.iterator()
        val kept = ArrayList<FloatArray>(liveBlasts.size)
        while (it.hasNext()) {
            val b = it.next()
            // The cell is recorded before the expiry check, so a blast expiring this tick is still
            // in lastBlastCells.
            newCells.add(BlockPos.asLong(Math.floor(b[0].toDouble()).toInt(),
                Math.floor(b[1].toDouble()).toInt(), Math.floor(b[2].toDouble()).toInt()))
            // The power for each frame is computed below and the frame is then advanced, so a
            // blast gets powers for frames 0 to 15 and is removed when it reads 16.
            val frame = b[4].toInt()
            if (frame >= 16) { dirty = true; continue }
            if (frame == 8) dirty = true
            kept += b
        }
        liveBlasts.clear(); liveBlasts.addAll(kept)
        lastBlastCells.clear(); lastBlastCells.addAll(newCells)

        val bn = liveBlasts.size
        val bx = FloatArray(bn); val by = FloatArray(bn); val bz = FloatArray(bn)
        val br = FloatArray(bn); val bp = FloatArray(bn)
        for (i in 0 until bn) {
            val b = liveBlasts[i]
            bx[i] = b[0]; by[i] = b[1]; bz[i] = b[2]; br[i] = b[3]
            bp[i] = BlastImpulse.grassPower(b[4].toInt())
            b[4] = b[4] + 1f
        }
        blastX = bx; blastY = by; blastZ = bz; blastR = br; blastP = bp
        // Also dirty when BlastImpulse.gpuDirty reports so for the live count.
        blastGen++
        return dirty || BlastImpulse.gpuDirty(bn)
    }

    /**
     * Uses the same per-block cache as begin.
     */
    fun kindOf(state: BlockState): FoliageKind {
        return infoOf(state.block).kind
    }

    /**
     * Resolves the registry path once per block; later calls hit the map.
     */
    private fun infoOf(block: Block): FoliageInfo {
        infoByBlock[block]?.let { return it }
        val path = RegistryPathCache.blockPath(block)
        val info = FoliageInfo(
            GrassPhysicsMath.kindOfPath(path),
            GrassPhysicsMath.isPadPath(path),
            GrassPhysicsMath.shaderPackWaves(path),
        )
        infoByBlock[block] = info
        return info
    }

    /**
     * The result depends on the registry path and on the state's age value, if it has one.
     */
    private fun crushOf(state: BlockState): Boolean {
        crushByState[state]?.let { return it }
        val path = RegistryPathCache.blockPath(state.block)
        val age = ageOf(state)
        val crushable = GrassPhysicsMath.crushablePath(path, age)
        // Once 4096 states are cached, new states are computed on every call but not stored.
        if (crushByState.size < 4096) crushByState[state] = crushable
        return crushable
    }

    /**
     * Returns the first integer property named age, or null when the state has none.
     */
    private fun ageOf(state: BlockState): Int? {
        for (property in state.properties) {
            if (property.name == "age" && property is IntegerProperty) {
                return state.getValue(property)
            }
        }
        return null
    }

    private val irisLoaded = FabricLoader.getInstance().isModLoaded("iris")
    private var shadersTick = Long.MIN_VALUE
    private var shadersCached = false

    /**
     * False when Iris is not loaded. Otherwise the pack status is cached per game tick as long as
     * shaderPackCacheFresh allows it; with no level it is queried on every call. Any error counts
     * as no pack and is cached.
     */
    fun shadersInUse(): Boolean {
        if (!irisLoaded) return false
        val level = Minecraft.getInstance().level
        val tick = level?.gameTime ?: Long.MIN_VALUE
        if (GrassPhysicsMath.shaderPackCacheFresh(shadersTick, tick) && tick != Long.MIN_VALUE) {
            return shadersCached
        }
        shadersTick = tick
        shadersCached = try {
            IrisApi.getInstance().isShaderPackInUse
        } catch (_: Throwable) {
            false
        }
        return shadersCached
    }

    /**
     * Marks a 17 x 9 x 17 grid of positions, one every 16 blocks (plus or minus 128 horizontally
     * and 64 vertically around the player), as 2601 cells passed with radius 0.
     */
    fun reloadChunks() {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val p = mc.player ?: return
        val px = p.blockPosition()
        val cells = HashSet<Long>(512)
        // Dirty a ring of sections around the player.
        for (dx in -8..8) for (dy in -4..4) for (dz in -8..8) {
            cells.add(BlockPos.asLong(px.x + dx * 16, px.y + dy * 16, px.z + dz * 16))
        }
        HangingLanternIndex.dirtyNearCells(level, cells, 0)
    }

    /** Untyped entry point; ignores anything that is not a client level and a block position. */
    @JvmStatic
    fun onBlockChangedClient(level: Any, pos: Any) {
        val l = level as? ClientLevel ?: return
        val p = pos as? BlockPos ?: return
        onBlockChanged(l, p)
    }

    /**
     * Rebuilds within radius 8 of a changed block, but only when some sway feature is on and the
     * new state is foliage or would start animation.
     */
    fun onBlockChanged(level: ClientLevel, pos: BlockPos) {
        if (!foliageHot && !VisualConfig.hangingSway()) return
        val state = level.getBlockState(pos)
        // The state read here is the new one, so a foliage block replaced by a plain block does
        // not trigger this rebuild.
        if (!shouldBegin(state) && infoOf(state.block).kind == FoliageKind.NONE) return
        HangingLanternIndex.dirtyNearCells(level, listOf(BlockPos.asLong(pos.x, pos.y, pos.z)), 8)
    }

    /**
     * Cheap check that mirrors begin's toggle gates without reading neighbors: foliage needs
     * foliageHot or vine sway, and other blocks need hanging sway and maybeHanging.
     */
    fun shouldBegin(state: BlockState): Boolean {
        if (!foliageHot && !VisualConfig.hangingSway()) return false
        val info = infoOf(state.block)
        if (info.kind != FoliageKind.NONE) {
            if (foliageHot) return true
            return VisualConfig.hangingSway() && VisualConfig.hangingVines()
                && HangingBlocks.isVine(state)
        }
        return VisualConfig.hangingSway() && maybeHanging(state)
    }
}
