/*
 * Keeps a cloth simulation for each banner block the client tracks and draws banner cubes as
 * subdivided sheets bent by that simulation. Entries in `cloths` are added and dropped by block
 * changes, chunk scans on worker threads, chunk unloads and the config switch. Each `tick` picks
 * the nearest visible banners, steps their `sim` with wind, nearby entity boxes and queued blasts,
 * then copies `sim` into `render`. On the draw side, `beginDraw` (or `prepare` then
 * `enableDeform`) selects one banner, `renderCube` and `deformVertex` read its `render`, and `end`
 * clears the selection. The scratch arrays and vectors are shared by every call, so the draw-side
 * methods must run one at a time.
 */
package dev.dorravo.visual

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import dev.dorravo.visual.config.VisualConfig
import net.minecraft.client.Minecraft
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.block.AbstractBannerBlock
import net.minecraft.world.level.block.BannerBlock
import net.minecraft.world.level.block.WallBannerBlock
import net.minecraft.world.level.block.entity.BannerBlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.level.chunk.ChunkAccess
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.floor

object BannerCloth {
    /**
     * Keyed by block position. Worker tasks from `onBlockChanged` and `enqueueChunk` write it, and
     * so do the tick and draw paths, so it is a concurrent map.
     */
    private val cloths = ConcurrentHashMap<BlockPos, BannerClothState>()
    /**
     * Each entry is [x, y, z, radius] in world units. `queueBlast` adds entries from any thread,
     * and `drainBlasts` empties the queue once per tick.
     */
    private val pendingBlasts = ConcurrentLinkedQueue<FloatArray>()
    /**
     * Receives the deformed model-space position of one vertex in `emitClothVert`. It is
     * overwritten for every vertex.
     */
    private val deformOut = FloatArray(3)

    /**
     * Holds one particle's world position during `collideWorld`, `bumpHits` and `bumpEntities`.
     */
    private val worldScratch = FloatArray(3)
    private val clothNormal = FloatArray(3)

    /**
     * The current quad's corner positions in model units (the `/ 16f` transforms convert them to
     * blocks) and its texture coordinates. `renderCube` fills them and `emitClothVert`
     * interpolates them.
     */
    private val cornerX = FloatArray(4)
    private val cornerY = FloatArray(4)
    private val cornerZ = FloatArray(4)
    private val cornerU = FloatArray(4)
    private val cornerV = FloatArray(4)

    /**
     * The pose origin and the tips of the three axes, one model unit (1/16 block) along each.
     * `capturePose` turns them into a world-space frame.
     */
    private val poseOrigin = Vector3f()
    private val poseAxisX = Vector3f()
    private val poseAxisY = Vector3f()
    private val poseAxisZ = Vector3f()

    private val emitPos = Vector3f()
    private val emitNrm = Vector3f()
    private val emitFace = Vector3f()

    /**
     * Together with `poseCapturePos`, lets `capturePose` rebuild a banner's frame at most once per
     * game tick. The tick is -1 while there is no level.
     */
    private var poseCaptureTick = -1L
    private var poseCapturePos: BlockPos? = null
    /**
     * Packed block positions already tested in the current `collideWorld` pass, so each block cell
     * is collided against only once.
     */
    private val visitedCells = HashSet<Long>(24)

    /**
     * Sorted selection buffers filled by `considerBanner`. `tick` reads only slots 0 until n.
     * Later slots keep references from earlier ticks.
     */
    private val pickD2 = DoubleArray(256)
    private val pickState = arrayOfNulls<BannerClothState>(256)

    /**
     * `clear` bumps this value, and a chunk scan queued under an older value drops itself.
     */
    private val scanEpoch = AtomicInteger()
    /**
     * True while a tick is stepping cloths. A tick that finds it set only holds the render pose.
     */
    private val clothBusy = AtomicBoolean(false)
    private val jobCloths = ArrayList<BannerClothState>(16)
    private val jobHits = ArrayList<ClothHit>(16)

    /**
     * The banner being drawn, or null outside a draw. `deforming` and `partial` are written by the
     * prepare/enable calls and read by the render path.
     */
    @Volatile private var preparedPos: BlockPos? = null
    @Volatile private var deforming = false
    @Volatile private var partial = 1f

    /**
     * True only after `enableDeform` succeeded on a prepared banner and while the feature is
     * enabled.
     */
    fun active(): Boolean = deforming && VisualConfig.bannerCloth()

    fun prepared(): Boolean = preparedPos != null && VisualConfig.bannerCloth()

    /**
     * Creates or refreshes the entry when the position holds a banner. A non-banner position is
     * ignored, not removed.
     */
    fun touch(pos: BlockPos) {
        if (!VisualConfig.bannerCloth()) return
        val client = Minecraft.getInstance()
        val level = client.level ?: return
        val state = level.getBlockState(pos)
        if (isBanner(state)) upsert(pos, state)
    }

    /**
     * If no banner is found at or next to the pose origin, this returns early and leaves any
     * earlier `preparedPos` in place.
     */
    fun beginDraw(pose: PoseStack.Pose) {
        if (!VisualConfig.bannerCloth()) return
        val pos = posFromPose(pose) ?: return
        val client = Minecraft.getInstance()
        prepare(pos, client.deltaTracker.getGameTimeDeltaPartialTick(false))
        enableDeform()
    }

    /**
     * Upserts the banner so one drawn before any chunk scan still gets an entry. It leaves
     * `deforming` false, so `enableDeform` must follow.
     */
    fun prepare(pos: BlockPos, tickPartial: Float) {
        if (!VisualConfig.bannerCloth()) {
            preparedPos = null
            deforming = false
            return
        }
        val level = Minecraft.getInstance().level
        if (level != null) {
            val state = level.getBlockState(pos)
            if (isBanner(state)) upsert(pos, state)
        }
        preparedPos = pos
        partial = tickPartial
        deforming = false
    }

    /**
     * Deformation turns on only if `prepare` recorded a position.
     */
    fun enableDeform() {
        deforming = preparedPos != null
    }

    fun end() {
        preparedPos = null
        deforming = false
    }

    /**
     * The coordinates are narrowed from Double to Float when stored. The default radius is 8.5.
     */
    fun queueBlast(x: Double, y: Double, z: Double, radius: Float = 8.5f) {
        pendingBlasts.add(floatArrayOf(x.toFloat(), y.toFloat(), z.toFloat(), radius))
    }

    fun clear() {
        // The epoch is bumped first so that scans already queued on workers see a mismatch and
        // skip.
        scanEpoch.incrementAndGet()
        cloths.clear()
        pendingBlasts.clear()
        preparedPos = null
        deforming = false
    }

    /**
     * Accepts untyped arguments and does nothing unless they are a `ClientLevel` and a `BlockPos`.
     */
    @JvmStatic
    fun onBlockChangedClient(level: Any, pos: Any) {
        if (level is ClientLevel && pos is BlockPos) onBlockChanged(level, pos)
    }

    fun onBlockChanged(level: ClientLevel, pos: BlockPos) {
        // The worker runs later, so the position is frozen here in case the caller passes a
        // mutable position that it reuses.
        val frozen = pos.immutable()
        VisualWorkers.execute {
            // The task is dropped if the client switched levels before the worker ran.
            if (Minecraft.getInstance().level !== level) return@execute
            val state = level.getBlockState(frozen)
            if (isBanner(state)) upsert(frozen, state) else cloths.remove(frozen)
        }
    }

    fun enqueueChunk(level: ClientLevel, chunk: ChunkAccess) {
        if (!VisualConfig.bannerCloth()) return
        val cx = chunk.pos.x
        val cz = chunk.pos.z
        // The epoch and chunk coordinates are captured now. The worker rechecks the epoch, the
        // level and whether the chunk is still loaded, and it fetches the chunk again rather than
        // using the passed object.
        val epoch = scanEpoch.get()
        VisualWorkers.execute {
            if (epoch != scanEpoch.get()) return@execute
            if (Minecraft.getInstance().level !== level) return@execute
            if (!level.chunkSource.hasChunk(cx, cz)) return@execute
            scanChunk(level, level.getChunk(cx, cz))
        }
    }

    /**
     * Upserts every banner block entity in the chunk, then removes tracked positions in the same
     * chunk column that were not seen. For example, a tracked entry at (3, 64, 5) whose banner was
     * broken is dropped when chunk (0, 0) is rescanned.
     */
    fun scanChunk(_level: ClientLevel, chunk: ChunkAccess) {
        if (!VisualConfig.bannerCloth()) return
        val levelChunk = chunk as? LevelChunk ?: return
        val keep = HashSet<BlockPos>(24)
        for ((pos, be) in levelChunk.blockEntities) {
            val state = be.blockState
            val banner = be is BannerBlockEntity || isBanner(state)
            if (!banner) continue
            keep.add(pos)
            upsert(pos, state)
        }
        val chunkX = chunk.pos.x
        val chunkZ = chunk.pos.z
        // `blockToSectionCoord` shifts right by 4, so block x = -1 maps to chunk -1, not 0. The
        // filter builds a separate list before any removal.
        val gone = cloths.keys.filter { pos ->
            SectionPos.blockToSectionCoord(pos.x) == chunkX &&
                SectionPos.blockToSectionCoord(pos.z) == chunkZ &&
                pos !in keep
        }
        for (p in gone) cloths.remove(p)
    }

    /**
     * Queues a scan for each loaded chunk in a square of (2r+1)² chunks, so r = 2 gives 25. When
     * the feature is off, it clears everything instead.
     */
    fun rescanAround(level: ClientLevel, center: BlockPos, radiusChunks: Int) {
        if (!VisualConfig.bannerCloth()) {
            clear()
            return
        }
        val cx = SectionPos.blockToSectionCoord(center.x)
        val cz = SectionPos.blockToSectionCoord(center.z)
        val source = level.chunkSource
        for (x in cx - radiusChunks..cx + radiusChunks) {
            for (z in cz - radiusChunks..cz + radiusChunks) {
                if (source.hasChunk(x, z)) enqueueChunk(level, level.getChunk(x, z))
            }
        }
    }

    /**
     * Drops every entry in the chunk's column, whatever the config says.
     */
    fun removeChunk(chunk: ChunkAccess) {
        val chunkX = chunk.pos.x
        val chunkZ = chunk.pos.z
        val gone = cloths.keys.filter { pos ->
            SectionPos.blockToSectionCoord(pos.x) == chunkX &&
                SectionPos.blockToSectionCoord(pos.z) == chunkZ
        }
        for (p in gone) cloths.remove(p)
    }

    fun tick(level: ClientLevel, gameTime: Long) {
        if (!VisualConfig.bannerCloth()) {
            cloths.clear()
            pendingBlasts.clear()
            return
        }
        val player = Minecraft.getInstance().player ?: return
        // Blasts are drained before the busy check.
        val blasts = drainBlasts()
        // If an earlier tick is still stepping, only the render copies are held and no simulation
        // runs.
        if (!clothBusy.compareAndSet(false, true)) {
            holdRenderPose()
            return
        }
        val px = player.x
        val py = player.y
        val pz = player.z
        val wind = ClientWind.atPlayer()
        // At most 32 banners are simulated per tick, even if `drawMax` is larger.
        val cap = VisualConfig.drawMax().coerceAtMost(32)
        var n = 0
        for (state in cloths.values) {
            // Banners whose block centre fails the `HangingLanternIndex` view test are skipped
            // before distance ranking.
            if (!HangingLanternIndex.inView(state.pos.x + 0.5, state.pos.z + 0.5)) continue
            val dx = state.pos.x + 0.5 - px
            val dy = state.pos.y + 0.5 - py
            val dz = state.pos.z + 0.5 - pz
            n = considerBanner(state, dx * dx + dy * dy + dz * dz, cap, n)
        }
        jobCloths.clear()
        // Only the first n picked slots are valid for this tick.
        for (i in 0 until n) {
            pickState[i]?.let { jobCloths.add(it) }
        }
        snapshotHits()
        // The `finally` releases the busy flag even if a step throws, so later ticks are not
        // locked out.
        try {
            tickCloths(gameTime, px, py, pz, wind, blasts)
            publishRender()
        } finally {
            clothBusy.set(false)
        }
    }

    /**
     * Captures each nearby living entity's box and its horizontal movement over the last tick (x -
     * xo, z - zo). Nothing is collected unless player bump or solid collision is enabled.
     */
    private fun snapshotHits() {
        jobHits.clear()
        if (!VisualConfig.playerBump() && !VisualConfig.solidCollision()) return
        for (entity in VisualNearby.living()) {
            val box = entity.boundingBox
            jobHits.add(
                ClothHit(
                    box.minX.toFloat(),
                    box.minY.toFloat(),
                    box.minZ.toFloat(),
                    box.maxX.toFloat(),
                    box.maxY.toFloat(),
                    box.maxZ.toFloat(),
                    (entity.x - entity.xo).toFloat(),
                    (entity.z - entity.zo).toFloat(),
                ),
            )
        }
    }

    private fun tickCloths(
        gameTime: Long,
        px: Double,
        py: Double,
        pz: Double,
        wind: WindSample,
        blasts: List<FloatArray>,
    ) {
        // One game tick is 1/20 s. `tickOne` multiplies this by the LOD stride.
        val dt = 1f / 20f
        for (state in jobCloths) {
            tickOne(gameTime, px, py, pz, wind, state, blasts, dt)
        }
    }

    /**
     * When `capturePose` has rebuilt `sim` with a different size, `render` is replaced by a fresh
     * copy instead of being copied into.
     */
    private fun publishRender() {
        for (state in jobCloths) {
            val vis = state.render
            if (vis.size != state.sim.size) {
                state.render = BannerClothMath.copyOf(state.sim)
                continue
            }
            vis.copyFrom(state.sim)
        }
    }

    private fun holdRenderPose() {
        // Applies to every tracked cloth, not only the ones picked this tick.
        for (state in cloths.values) BannerClothMath.holdPose(state.render)
    }

    // Keeps the nearest banners in pickD2/pickState, sorted by squared distance.
    private fun considerBanner(state: BannerClothState, d2: Double, cap: Int, nIn: Int): Int {
        // Insertion sort into a fixed-size buffer. With cap 3 and d2 values [1, 4, 9], a new d2 of
        // 2 enters at slot 1 and gives [1, 2, 4], while 9 falls off and n stays 3. Below the cap,
        // the value is inserted and n + 1 is returned.
        var n = nIn
        if (n < cap) {
            var i = n
            while (i > 0 && d2 < pickD2[i - 1]) {
                pickD2[i] = pickD2[i - 1]
                pickState[i] = pickState[i - 1]
                i--
            }
            pickD2[i] = d2
            pickState[i] = state
            return n + 1
        }
        // When the buffer is full, a distance equal to or greater than the current farthest is
        // rejected.
        if (d2 >= pickD2[n - 1]) return n
        var i = n - 1
        while (i > 0 && d2 < pickD2[i - 1]) {
            pickD2[i] = pickD2[i - 1]
            pickState[i] = pickState[i - 1]
            i--
        }
        pickD2[i] = d2
        pickState[i] = state
        return n
    }

    private fun tickOne(
        gameTime: Long,
        px: Double,
        py: Double,
        pz: Double,
        wind: WindSample,
        state: BannerClothState,
        blasts: List<FloatArray>,
        dt: Float,
    ) {
        val dx = state.pos.x + 0.5 - px
        val dy = state.pos.y + 0.5 - py
        val dz = state.pos.z + 0.5 - pz
        val d2 = dx * dx + dy * dy + dz * dz
        // `classifyLod` receives the previous LOD, so the level of detail can depend on the prior
        // state as well as the distance.
        val nextLod = VisualConfig.classifyLod(d2, state.lod)
        state.lod = nextLod
        val stride = SwayLodMath.tickStride(nextLod)
        if (stride > 1) {
            // Spreads strided banners across different ticks. For example, at (1, 64, 2) the salt
            // is 5 + 22 + 64 = 91. With stride 2, that banner steps only on odd game times. A
            // pending blast forces a step on any tick.
            val salt = (state.pos.x * 5 + state.pos.z * 11 + state.pos.y).and(0x7fff_ffff)
            if ((gameTime + salt) % stride != 0L && blasts.isEmpty()) return
        }
        val clothWind = wind.strength * VisualConfig.bannerWindF()
        // Wind below 0.008 counts as calm.
        val idle = clothWind < 0.008f && blasts.isEmpty()
        val nearHits = nearbyHits(state)
        // A settled cloth with calm wind, no blasts and no nearby hits is not stepped at all.
        if (idle && state.settled && nearHits.isEmpty()) return
        // One larger step covers the skipped ticks. For example, stride 3 gives 0.15 s.
        val stepDt = dt * stride
        // The collision callback is passed only when entity boxes are within range.
        val hitProject: (() -> Unit)? = if (nearHits.isEmpty()) null else ({ collideHits(state, nearHits) })
        BannerClothMath.step(
            state.sim,
            stepDt,
            wind.dirX,
            wind.dirY,
            wind.dirZ,
            clothWind,
            state.frame,
            hitProject,
            SwayLodMath.clothIters(nextLod),
        )
        if (VisualConfig.playerBump() && nearHits.isNotEmpty()) {
            bumpHits(state, nearHits)
        }
        // After each blast, the top row is pinned again before the next blast is applied.
        for (blast in blasts) {
            BannerClothMath.applyBlast(state.sim, state.frame, blast[0], blast[1], blast[2], blast[3])
            BannerClothMath.pinTop(state.sim)
        }
        state.settled = idle && nearHits.isEmpty() && !BannerClothMath.moving(state.sim)
    }

    /**
     * Builds the banner's world-space frame from the pose. Each axis vector spans one model unit,
     * taken relative to the transformed origin. It also rebuilds the simulation when the drawn
     * cube's size no longer matches it.
     */
    fun capturePose(
        pose: PoseStack.Pose,
        minX: Float,
        minY: Float,
        minZ: Float,
        maxX: Float,
        maxY: Float,
        maxZ: Float,
    ) {
        val pos = preparedPos ?: return
        val state = cloths[pos] ?: return
        val level = Minecraft.getInstance().level
        // -1 stands for "no level", so the once-per-tick check still works while there is no
        // level.
        val tick = if (level != null) level.gameTime else -1L
        val sameFrame = poseCapturePos == pos && poseCaptureTick == tick
        if (!sameFrame) {
            val matrix = pose.pose()
            val cam = Minecraft.getInstance().gameRenderer.mainCamera().position()
            matrix.transformPosition(0f, 0f, 0f, poseOrigin)
            matrix.transformPosition(1f / 16f, 0f, 0f, poseAxisX)
            matrix.transformPosition(0f, 1f / 16f, 0f, poseAxisY)
            matrix.transformPosition(0f, 0f, 1f / 16f, poseAxisZ)
            val origin = toWorld(poseOrigin, cam)
            val px = toWorld(poseAxisX, cam)
            val py = toWorld(poseAxisY, cam)
            val pz = toWorld(poseAxisZ, cam)
            state.frame = BannerClothFrame(
                origin[0],
                origin[1],
                origin[2],
                px[0] - origin[0],
                px[1] - origin[1],
                px[2] - origin[2],
                py[0] - origin[0],
                py[1] - origin[1],
                py[2] - origin[2],
                pz[0] - origin[0],
                pz[1] - origin[1],
                pz[2] - origin[2],
            )
            poseCapturePos = pos
            poseCaptureTick = tick
        }
        // The width is compared exactly and the top y within 0.01. A rebuild replaces both `sim`
        // and `render`, so any current motion is lost.
        if (state.sim.pinSpan != maxX - minX || kotlin.math.abs(state.sim.pinY - minY) > 0.01f) {
            state.sim = BannerClothMath.create(minX, minY, minZ, maxX, maxY, maxZ)
            state.render = BannerClothMath.copyOf(state.sim)
        }
    }

    /**
     * Returns false when no banner is prepared or it has no entry. The caller then keeps the
     * undeformed position.
     */
    fun deformVertex(lx: Float, ly: Float, lz: Float, cube: ModelPart.Cube, out: FloatArray): Boolean {
        val pos = preparedPos ?: return false
        val state = cloths[pos] ?: return false
        BannerClothMath.deform(
            state.render,
            lx,
            ly,
            lz,
            cube.minX,
            cube.minY,
            cube.minZ,
            cube.maxX,
            cube.maxY,
            cube.maxZ,
            out,
            partial,
        )
        return true
    }

    fun renderCube(
        cube: ModelPart.Cube,
        pose: PoseStack.Pose,
        buffer: VertexConsumer,
        light: Int,
        overlay: Int,
        color: Int,
    ) {
        // The pose is captured first because that call can replace `sim` and `render` before they
        // are read below.
        capturePose(pose, cube.minX, cube.minY, cube.minZ, cube.maxX, cube.maxY, cube.maxZ)
        val state = preparedPos?.let { cloths[it] } ?: return
        val sim = state.render ?: return
        val matrix = pose.pose()
        val normalM = pose.normal()
        val pos = emitPos
        val nrm = emitNrm
        val face = emitFace
        for (polygon in cube.polygons) {
            val verts = polygon.vertices
            // Only four-vertex polygons are subdivided. Any other polygon is skipped and not
            // emitted.
            if (verts.size != 4) continue
            for (i in 0..3) {
                cornerX[i] = verts[i].x
                cornerY[i] = verts[i].y
                cornerZ[i] = verts[i].z
                cornerU[i] = verts[i].u
                cornerV[i] = verts[i].v
            }
            // The vertical spans of edge 0→1 and edge 0→3, passed so `sheetSegments` can tell
            // which edge runs down the cloth.
            val dSy = kotlin.math.abs(cornerY[1] - cornerY[0])
            val dTy = kotlin.math.abs(cornerY[3] - cornerY[0])
            face.set(polygon.normal)
            // Falls back to `FAR` when there is no entry. The grid density comes from the
            // configured banner grid scaled by LOD.
            val lod = preparedPos?.let { cloths[it] }?.lod ?: SwayLod.FAR
            val quality = BannerClothMath.gridSheet(BannerClothMath.gridForLod(VisualConfig.bannerGrid(), lod))
            val (segsS, segsT) = BannerClothMath.sheetSegments(
                abs(face.x),
                abs(face.y),
                abs(face.z),
                cube.maxX - cube.minX,
                cube.maxY - cube.minY,
                cube.maxZ - cube.minZ,
                dSy,
                dTy,
                quality[0],
                quality[1],
            )
            // Each grid cell becomes one quad, emitted in the order (s0, t0), (s1, t0), (s1, t1),
            // (s0, t1), which keeps the source polygon's winding.
            for (ts in 0 until segsT) {
                val t0 = ts.toFloat() / segsT
                val t1 = (ts + 1).toFloat() / segsT
                for (ss in 0 until segsS) {
                    val s0 = ss.toFloat() / segsS
                    val s1 = (ss + 1).toFloat() / segsS
                    emitClothVert(cube, sim, matrix, normalM, buffer, light, overlay, color, pos, nrm, face, s0, t0)
                    emitClothVert(cube, sim, matrix, normalM, buffer, light, overlay, color, pos, nrm, face, s1, t0)
                    emitClothVert(cube, sim, matrix, normalM, buffer, light, overlay, color, pos, nrm, face, s1, t1)
                    emitClothVert(cube, sim, matrix, normalM, buffer, light, overlay, color, pos, nrm, face, s0, t1)
                }
            }
        }
    }

    private fun emitClothVert(
        cube: ModelPart.Cube,
        sim: BannerClothSim,
        matrix: org.joml.Matrix4f,
        normalM: org.joml.Matrix3f,
        buffer: VertexConsumer,
        light: Int,
        overlay: Int,
        color: Int,
        pos: Vector3f,
        nrm: Vector3f,
        face: Vector3f,
        s: Float,
        t: Float,
    ) {
        // Bilinear interpolation of the quad corners at (s, t), in model units. The UVs are
        // interpolated the same way.
        val lx = BannerClothMath.lerp4(cornerX[0], cornerX[1], cornerX[2], cornerX[3], s, t)
        val ly = BannerClothMath.lerp4(cornerY[0], cornerY[1], cornerY[2], cornerY[3], s, t)
        val lz = BannerClothMath.lerp4(cornerZ[0], cornerZ[1], cornerZ[2], cornerZ[3], s, t)
        val u = BannerClothMath.lerp4(cornerU[0], cornerU[1], cornerU[2], cornerU[3], s, t)
        val v = BannerClothMath.lerp4(cornerV[0], cornerV[1], cornerV[2], cornerV[3], s, t)
        if (!deformVertex(lx, ly, lz, cube, deformOut)) {
            deformOut[0] = lx
            deformOut[1] = ly
            deformOut[2] = lz
        }
        // The extents are floored at 0.0001 so a flat cube does not divide by zero. For example,
        // lx = minX + 5 on a width of 20 samples the normal at 0.25.
        val width = (cube.maxX - cube.minX).coerceAtLeast(0.0001f)
        val height = (cube.maxY - cube.minY).coerceAtLeast(0.0001f)
        BannerClothMath.sampleNormal(sim, (lx - cube.minX) / width, (ly - cube.minY) / height, clothNormal)
        // Turns the cloth normal to the face's side. A face normal (0, 0, -1) with a sample (0, 0,
        // 1) gives a dot product of -1, so the sample is flipped and front and back stay lit from
        // opposite sides.
        if (clothNormal[0] * face.x + clothNormal[1] * face.y + clothNormal[2] * face.z < 0f) {
            clothNormal[0] = -clothNormal[0]
            clothNormal[1] = -clothNormal[1]
            clothNormal[2] = -clothNormal[2]
        }
        nrm.set(clothNormal[0], clothNormal[1], clothNormal[2])
        normalM.transform(nrm)
        // Model units are divided by 16 to get block units before the pose transform.
        matrix.transformPosition(deformOut[0] / 16f, deformOut[1] / 16f, deformOut[2] / 16f, pos)
        buffer.addVertex(pos.x, pos.y, pos.z, color, u, v, overlay, light, nrm.x, nrm.y, nrm.z)
    }

    private fun upsert(pos: BlockPos, state: BlockState) {
        // "Standing" means a `BannerBlock` that is not a `WallBannerBlock`.
        val standing = state.block is BannerBlock && state.block !is WallBannerBlock
        val angle = bannerAngle(state, standing)
        // If the kind matches an existing entry, only the angle is updated and its simulation
        // keeps running. A change of kind replaces the entry.
        cloths[pos]?.let { existing ->
            if (existing.standing == standing) {
                existing.angle = angle
                return
            }
        }
        upsertStanding(pos, standing, angle)
    }

    /**
     * Starts a fresh simulation with a matching render copy and a frame derived from the block,
     * which `capturePose` later overwrites.
     */
    private fun upsertStanding(pos: BlockPos, standing: Boolean, angle: Float) {
        val frame = BannerClothMath.frameFromBlock(pos.x, pos.y, pos.z, standing, angle)
        val sim = BannerClothMath.create()
        cloths[pos] = BannerClothState(pos, standing, angle, sim, BannerClothMath.copyOf(sim), frame)
    }

    /**
     * Tests particles from index `cols` onward, skipping the first `cols` entries. Each distinct
     * block cell is tested once, and the banner's own block, air, banners and hanging visuals are
     * skipped. The block above the banner is tested last.
     */
    private fun collideWorld(level: ClientLevel, state: BannerClothState) {
        val sim = state.sim
        val cursor = BlockPos.MutableBlockPos()
        visitedCells.clear()
        for (i in sim.cols until sim.size) {
            state.frame.toWorld(sim.x[i], sim.y[i], sim.z[i], worldScratch)
            cursor.set(
                floor(worldScratch[0].toDouble()).toInt(),
                floor(worldScratch[1].toDouble()).toInt(),
                floor(worldScratch[2].toDouble()).toInt(),
            )
            if (cursor == state.pos) continue
            if (!visitedCells.add(cursor.asLong())) continue
            val block = level.getBlockState(cursor)
            if (block.isAir || isBanner(block)) continue
            if (HangingBlocks.isHangingVisual(level, cursor, block)) continue
            collideShape(level, state, cursor, block)
        }
        collideAttachment(level, state)
    }

    /**
     * The block above is tested even when no particle lies inside it.
     */
    private fun collideAttachment(level: ClientLevel, state: BannerClothState) {
        val above = state.pos.above()
        val block = level.getBlockState(above)
        if (block.isAir || isBanner(block)) return
        collideShape(level, state, above, block)
    }

    private fun collideShape(
        level: ClientLevel,
        state: BannerClothState,
        cursor: BlockPos,
        block: BlockState,
    ) {
        // Only the shape's overall bounds are used, so a shape made of several boxes collides as
        // its one enclosing box.
        val shape = block.getCollisionShape(level, cursor)
        if (shape.isEmpty) return
        val box = shape.bounds().move(cursor)
        BannerClothMath.collideAabb(
            state.sim,
            state.frame,
            box.minX.toFloat(),
            box.minY.toFloat(),
            box.minZ.toFloat(),
            box.maxX.toFloat(),
            box.maxY.toFloat(),
            box.maxZ.toFloat(),
        )
    }

    /**
     * Keeps hits whose box centre lies within 4 blocks (16 squared) of the banner block centre.
     */
    private fun nearbyHits(state: BannerClothState): List<ClothHit> {
        if (jobHits.isEmpty()) return emptyList()
        return jobHits.filter { hitRange2(state, it) <= 16.0 }
    }

    private fun hitRange2(state: BannerClothState, hit: ClothHit): Double {
        val cx = (hit.minX + hit.maxX) * 0.5
        val cy = (hit.minY + hit.maxY) * 0.5
        val cz = (hit.minZ + hit.maxZ) * 0.5
        val dx = cx - (state.pos.x + 0.5)
        val dy = cy - (state.pos.y + 0.5)
        val dz = cz - (state.pos.z + 0.5)
        return dx * dx + dy * dy + dz * dz
    }

    private fun collideHits(state: BannerClothState, hits: List<ClothHit>) {
        for (hit in hits) {
            BannerClothMath.collideAabb(
                state.sim,
                state.frame,
                hit.minX,
                hit.minY,
                hit.minZ,
                hit.maxX,
                hit.maxY,
                hit.maxZ,
            )
        }
    }

    /**
     * Each entity box is grown by 0.12. If any particle from index `cols` onward lies inside, the
     * entity's horizontal movement is coupled into the cloth at 0.55. For example, vx = 0.01 and
     * vz = 0.015 give a hypot of about 0.018, below 0.02, so there is no push.
     */
    private fun bumpHits(state: BannerClothState, hits: List<ClothHit>) {
        val sim = state.sim
        val world = worldScratch
        for (hit in hits) {
            val minX = hit.minX - 0.12f
            val minY = hit.minY - 0.12f
            val minZ = hit.minZ - 0.12f
            val maxX = hit.maxX + 0.12f
            val maxY = hit.maxY + 0.12f
            val maxZ = hit.maxZ + 0.12f
            var inside = false
            for (i in sim.cols until sim.size) {
                state.frame.toWorld(sim.x[i], sim.y[i], sim.z[i], world)
                if (world[0] >= minX && world[0] <= maxX &&
                    world[1] >= minY && world[1] <= maxY &&
                    world[2] >= minZ && world[2] <= maxZ
                ) {
                    inside = true
                    break
                }
            }
            if (!inside) continue
            if (kotlin.math.hypot(hit.vx.toDouble(), hit.vz.toDouble()) < 0.02) continue
            BannerClothMath.couple(sim, state.frame, hit.vx, 0f, hit.vz, 0.55f)
        }
    }

    /**
     * Uses the entity's position, not its box centre, against the 4-block range.
     */
    private fun nearBanner(state: BannerClothState, entities: List<Entity>): Boolean {
        for (entity in entities) {
            if (bannerRange2(state, entity) <= 16.0) return true
        }
        return false
    }

    private fun bannerRange2(state: BannerClothState, entity: Entity): Double {
        val dx = entity.x - (state.pos.x + 0.5)
        val dy = entity.y - (state.pos.y + 0.5)
        val dz = entity.z - (state.pos.z + 0.5)
        return dx * dx + dy * dy + dz * dz
    }

    /**
     * Works like `collideHits`, but on live entities filtered to 4 blocks.
     */
    private fun collideEntities(state: BannerClothState, entities: List<Entity>) {
        for (entity in entities) {
            if (bannerRange2(state, entity) > 16.0) continue
            val box = entity.boundingBox
            BannerClothMath.collideAabb(
                state.sim,
                state.frame,
                box.minX.toFloat(),
                box.minY.toFloat(),
                box.minZ.toFloat(),
                box.maxX.toFloat(),
                box.maxY.toFloat(),
                box.maxZ.toFloat(),
            )
        }
    }

    /**
     * Works like `bumpHits`, but reads the live entity box and its x - xo and z - zo movement
     * directly.
     */
    private fun bumpEntities(state: BannerClothState, entities: List<Entity>, gameTime: Long) {
        if (entities.isEmpty()) return
        val sim = state.sim
        val world = worldScratch
        for (entity in entities) {
            if (bannerRange2(state, entity) > 16.0) continue
            val box = entity.boundingBox.inflate(0.12)
            var hit = false
            for (i in sim.cols until sim.size) {
                state.frame.toWorld(sim.x[i], sim.y[i], sim.z[i], world)
                if (box.contains(world[0].toDouble(), world[1].toDouble(), world[2].toDouble())) {
                    hit = true
                    break
                }
            }
            if (!hit) continue
            val vx = (entity.x - entity.xo).toFloat()
            val vz = (entity.z - entity.zo).toFloat()
            if (kotlin.math.hypot(vx.toDouble(), vz.toDouble()) < 0.02) continue
            BannerClothMath.couple(sim, state.frame, vx, 0f, vz, 0.55f)
        }
    }

    private fun drainBlasts(): List<FloatArray> {
        // When nothing is queued, it returns without allocating a list.
        if (pendingBlasts.isEmpty()) return emptyList()
        val out = ArrayList<FloatArray>(4)
        while (true) {
            val b = pendingBlasts.poll() ?: break
            out.add(b)
        }
        return out
    }

    // Camera-relative positions are shifted back into world space; large values are taken as world space already.
    private fun toWorld(v: Vector3f, cam: Vec3): FloatArray {
        // The limit is 800 on each axis. With the camera at x = 1000, a relative x of 3 becomes
        // 1003, while 900 is returned unchanged.
        if (kotlin.math.abs(v.x) < 800f && kotlin.math.abs(v.y) < 800f && kotlin.math.abs(v.z) < 800f) {
            return floatArrayOf(
                (v.x.toDouble() + cam.x).toFloat(),
                (v.y.toDouble() + cam.y).toFloat(),
                (v.z.toDouble() + cam.z).toFloat(),
            )
        }
        return floatArrayOf(v.x, v.y, v.z)
    }

    /**
     * Maps the pose origin to the block containing it. If that block is not a banner, it checks
     * the 26 neighbours in dy, dx, dz order and returns the first match.
     */
    private fun posFromPose(pose: PoseStack.Pose): BlockPos? {
        val origin = Vector3f()
        pose.pose().transformPosition(0f, 0f, 0f, origin)
        val cam = Minecraft.getInstance().gameRenderer.mainCamera().position()
        val world = toWorld(origin, cam)
        val guessed = BlockPos.containing(world[0].toDouble(), world[1].toDouble(), world[2].toDouble())
        if (isTrackedBanner(guessed)) return guessed
        for (dy in -1..1) {
            for (dx in -1..1) {
                for (dz in -1..1) {
                    if (dx == 0 && dy == 0 && dz == 0) continue
                    val nearby = guessed.offset(dx, dy, dz)
                    if (isTrackedBanner(nearby)) return nearby
                }
            }
        }
        return null
    }

    /**
     * Counts a position as a banner if it has an entry, or if the current level has a banner block
     * there.
     */
    private fun isTrackedBanner(pos: BlockPos): Boolean {
        if (cloths.containsKey(pos)) return true
        val level = Minecraft.getInstance().level ?: return false
        return isBanner(level.getBlockState(pos))
    }

    fun isBanner(state: BlockState): Boolean {
        val block = state.block
        return block is AbstractBannerBlock ||
            block is net.minecraft.world.level.block.BannerBlock ||
            block is net.minecraft.world.level.block.WallBannerBlock
    }

    /**
     * A standing banner maps ROTATION_16 as 180 - r × 22.5, so r = 0 gives 180, r = 4 gives 90 and
     * r = 8 gives 0. Wall banners use their horizontal facing's yaw. Anything else gives 0.
     */
    private fun bannerAngle(state: BlockState, standing: Boolean): Float {
        if (standing && state.hasProperty(BlockStateProperties.ROTATION_16)) {
            return 180f - state.getValue(BlockStateProperties.ROTATION_16).toFloat() * 22.5f
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot()
        }
        if (state.hasProperty(BlockStateProperties.FACING)) {
            val facing = state.getValue(BlockStateProperties.FACING)
            if (facing.axis.isHorizontal) return facing.toYRot()
        }
        return 0f
    }

    /**
     * A reusable callback. `bind` sets its fields, and `invoke` runs world collision, then entity
     * collision only while solid collision is enabled. If `worldHits` is set but `level` is null,
     * `invoke` returns before the entity pass.
     */
    private class ClothProjectFn : () -> Unit {
        var level: ClientLevel? = null
        var state: BannerClothState? = null
        var nearby: List<Entity> = emptyList()
        var worldHits = false
        var entityHits = false

        fun bind(
            level: ClientLevel,
            state: BannerClothState,
            nearby: List<Entity>,
            worldHits: Boolean,
            entityHits: Boolean,
        ) {
            this.level = level
            this.state = state
            this.nearby = nearby
            this.worldHits = worldHits
            this.entityHits = entityHits
        }

        override fun invoke() {
            val state = state ?: return
            if (worldHits) {
                collideWorld(level ?: return, state)
            }
            if (entityHits && VisualConfig.solidCollision()) {
                collideEntities(state, nearby)
            }
        }
    }
}
