/*
 * Runs a client-side cloth simulation for banner blocks and draws their fabric as a subdivided,
 * deformed mesh. Banner positions are tracked in a concurrent map that is kept current by
 * block-change hooks, chunk scans and chunk unloads. Each game tick, `tick` picks the nearest
 * tracked banners up to a cap and steps each one's simulation with wind, collisions, entity bumps
 * and queued blasts. On the render side, `beginDraw` (or `prepare` followed by `enableDeform`)
 * selects the banner being drawn, then `renderCube` captures its pose frame and emits deformed
 * vertices, and `end` clears the selection. The scratch buffers are shared, so rendering assumes
 * one thread drawing one banner at a time.
 */
package dev.dorravo.visual

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import dev.dorravo.visual.config.VisualConfig
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.JvmStatic
import kotlin.math.floor
import kotlin.math.hypot
import net.minecraft.client.Minecraft
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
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
import org.joml.Vector3f

object BannerCloth {
    /**
     * One simulation state per banner block position. The concurrent map lets `tick` iterate while
     * hooks add or remove entries without a concurrent-modification failure.
     */
    private val cloths = ConcurrentHashMap<BlockPos, BannerClothState>()
    /**
     * Each entry is `[x, y, z, radius]` in world coordinates; the whole queue is drained once per
     * processed tick by `drainBlasts`.
     */
    private val pendingBlasts = ConcurrentLinkedQueue<FloatArray>()

    private val deformOut = FloatArray(3)
    private val worldScratch = FloatArray(3)
    private val clothNormal = FloatArray(3)
    /**
     * The four corners (position and UV) of the polygon that `renderCube` is currently
     * subdividing; `emitClothVert` reads them back for every grid vertex.
     */
    private val cornerX = FloatArray(4)
    private val cornerY = FloatArray(4)
    private val cornerZ = FloatArray(4)
    private val cornerU = FloatArray(4)
    private val cornerV = FloatArray(4)

    /**
     * Receive the pose-transformed origin and one-pixel axis endpoints in `capturePose` before
     * they are converted to world space.
     */
    private val poseOrigin = Vector3f()
    private val poseAxisX = Vector3f()
    private val poseAxisY = Vector3f()
    private val poseAxisZ = Vector3f()

    /** Scratch for [renderCube] — never allocate per-vertex on the render thread. */
    private val emitPos = Vector3f()
    private val emitNrm = Vector3f()
    private val emitFace = Vector3f()

    /**
     * The banner currently being drawn; `deformVertex` and `renderCube` do nothing for a cube
     * unless this is set and tracked.
     */
    @Volatile
    private var preparedPos: BlockPos? = null

    @Volatile
    private var deforming = false

    /**
     * Tick fraction handed to the deform step so that positions are interpolated between
     * simulation ticks.
     */
    @Volatile
    private var partial = 1f

    /** True while deform is enabled (after prepare). */
    fun active(): Boolean = deforming && VisualConfig.bannerCloth()

    /** True when a banner pos was prepared (deform gated separately). */
    fun prepared(): Boolean = preparedPos != null && VisualConfig.bannerCloth()
    /**
     * Guards `capturePose` so the frame is rebuilt at most once per banner per game tick; -1 means
     * nothing has been captured yet.
     */
    private var poseCapturePos: BlockPos? = null
    private var poseCaptureTick = -1L

    /** Block cells already checked during one world-collision pass. */
    private val visitedCells = HashSet<Long>(24)

    /** Fixed top-K nearest banners — no full sort of every tracked banner each tick. */
    private val pickD2 = DoubleArray(32)
    /**
     * Parallel to `pickD2`. Slots at or beyond the current count may still hold entries from
     * earlier ticks, but they are never read.
     */
    private val pickState = arrayOfNulls<BannerClothState>(32)

    /**
     * Coordinates are narrowed to floats for storage; the blast only takes effect on the next
     * processed tick.
     */
    fun queueBlast(x: Double, y: Double, z: Double, radius: Float = 8.5f) {
        pendingBlasts.add(floatArrayOf(x.toFloat(), y.toFloat(), z.toFloat(), radius))
    }

    /**
     * Drops every tracked banner, every queued blast and the draw selection. The pose-capture
     * guard fields are left as they are.
     */
    fun clear() {
        cloths.clear()
        pendingBlasts.clear()
        preparedPos = null
        deforming = false
    }

    /**
     * Re-reads the live block and adds or refreshes it only if it is a banner. A non-banner
     * position is ignored here rather than removed.
     */
    fun touch(pos: BlockPos) {
        if (!VisualConfig.bannerCloth()) return
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val state = level.getBlockState(pos)
        if (isBanner(state)) upsert(pos, state)
    }

    /**
     * Locates the banner from the pose translation and uses the current partial tick. `prepare`
     * resets `deforming`, so `enableDeform` has to come after it.
     */
    fun beginDraw(pose: PoseStack.Pose) {
        if (!VisualConfig.bannerCloth()) return
        val pos = posFromPose(pose) ?: return
        val partial = Minecraft.getInstance().deltaTracker.getGameTimeDeltaPartialTick(false)
        prepare(pos, partial)
        enableDeform()
    }

    /**
     * Starts drawing a banner at `pos`. Deforming stays off until `enableDeform` is called. When
     * the feature is disabled, the selection is cleared instead.
     */
    fun prepare(pos: BlockPos, tickPartial: Float) {
        if (!VisualConfig.bannerCloth()) {
            preparedPos = null
            deforming = false
            return
        }
        // BE pose can exist a tick before block seed — never drop deform on untracked.
        val mc = Minecraft.getInstance()
        mc.level?.getBlockState(pos)?.let { if (isBanner(it)) upsert(pos, it) }
        // The position is kept even if no state exists yet; the later lookups then return early
        // until a state appears.
        preparedPos = pos
        partial = tickPartial
        deforming = false
    }

    /**
     * Turns deforming on only when a position has been prepared, so calling it after `end` leaves
     * deforming off.
     */
    fun enableDeform() {
        deforming = preparedPos != null
    }

    fun end() {
        preparedPos = null
        deforming = false
    }

    /**
     * Static entry point with untyped parameters for callers from Java; arguments of any other
     * type are ignored.
     */
    @JvmStatic
    fun onBlockChangedClient(level: Any, pos: Any) {
        if (level is ClientLevel && pos is BlockPos) {
            onBlockChanged(level, pos)
        }
    }

    fun onBlockChanged(level: ClientLevel, pos: BlockPos) {
        val state = level.getBlockState(pos)
        // A position that no longer holds a banner stops being tracked at once.
        if (isBanner(state)) upsert(pos, state) else cloths.remove(pos)
    }

    /**
     * Re-syncs one loaded chunk: every banner block entity is added or refreshed, then tracked
     * positions in that chunk that were not seen are removed. Chunks that are not `LevelChunk` are
     * skipped.
     */
    fun scanChunk(_level: ClientLevel, chunk: ChunkAccess) {
        if (chunk !is LevelChunk) return
        val keep = HashSet<BlockPos>()
        for ((pos, be) in chunk.blockEntities) {
            val state = be.blockState
            if (be is BannerBlockEntity || isBanner(state)) {
                keep.add(pos)
                upsert(pos, state)
            }
        }
        val cx = chunk.pos.x()
        val cz = chunk.pos.z()
        val gone = cloths.keys.filter {
            // `blockToSectionCoord` is a floor division by 16, so block x = -1 maps to chunk -1
            // and x = 16 maps to chunk 1.
            SectionPos.blockToSectionCoord(it.x) == cx &&
                SectionPos.blockToSectionCoord(it.z) == cz &&
                it !in keep
        }
        gone.forEach { cloths.remove(it) }
    }

    /**
     * Scans a square of (2r+1)² chunks around the center, for example 25 chunks for r = 2, and
     * skips chunks that are not loaded. When the feature is off, all tracking is cleared instead.
     */
    fun rescanAround(level: ClientLevel, center: BlockPos, radiusChunks: Int) {
        if (!VisualConfig.bannerCloth()) {
            clear()
            return
        }
        val cx = SectionPos.blockToSectionCoord(center.x)
        val cz = SectionPos.blockToSectionCoord(center.z)
        val src = level.chunkSource
        for (x in (cx - radiusChunks)..(cx + radiusChunks)) {
            for (z in (cz - radiusChunks)..(cz + radiusChunks)) {
                if (!src.hasChunk(x, z)) continue
                val chunk = level.getChunk(x, z)
                scanChunk(level, chunk)
            }
        }
    }

    fun removeChunk(chunk: ChunkAccess) {
        val cx = chunk.pos.x()
        val cz = chunk.pos.z()
        val gone = cloths.keys.filter {
            SectionPos.blockToSectionCoord(it.x) == cx &&
                SectionPos.blockToSectionCoord(it.z) == cz
        }
        gone.forEach { cloths.remove(it) }
    }

    /**
     * When the player is missing, this returns before draining, so queued blasts stay pending
     * until a tick with a player.
     */
    fun tick(level: ClientLevel, gameTime: Long) {
        if (!VisualConfig.bannerCloth()) {
            cloths.clear()
            pendingBlasts.clear()
            return
        }
        val player = Minecraft.getInstance().player ?: return
        val blasts = drainBlasts()
        // Fixed step of one game tick in seconds at 20 ticks per second.
        val dt = 0.05f

        // The living-entity list is fetched only when bumping or collision can use it.
        val nearby = if (VisualConfig.playerBump() || VisualConfig.solidCollision()) {
            VisualNearby.living()
        } else {
            emptyList()
        }

        // The cap is at most 18, which keeps the insertion in `considerBanner` inside the 32-slot
        // pick arrays.
        val cap = VisualConfig.drawMax().coerceAtMost(18)
        var n = 0
        for (state in cloths.values) {
            val dx = state.pos.x + 0.5 - player.x
            val dy = state.pos.y + 0.5 - player.y
            val dz = state.pos.z + 0.5 - player.z
            val d2 = dx * dx + dy * dy + dz * dz
            if (VisualConfig.skipLodTick(d2)) continue
            n = considerBanner(state, d2, cap, n)
        }
        // `pickState[0 until n]` is sorted nearest first, so closer banners are simulated first.
        for (i in 0 until n) {
            val state = pickState[i] ?: continue
            tickOne(level, gameTime, player, state, nearby, blasts, dt)
        }
    }

    /**
     * Keeps the arrays sorted by ascending squared distance and returns the new count. While fewer
     * than `cap` entries are held, it inserts by shifting larger entries right. Once the arrays
     * are full, a distance that is not smaller than the last one is dropped. Otherwise the
     * insertion starts at the last slot, which overwrites the farthest entry. Example with cap 2
     * and distances [4, 9]: inserting 1 shifts 4 into slot 1 and writes 1 into slot 0, giving [1,
     * 4], so 9 is dropped.
     */
    private fun considerBanner(state: BannerClothState, d2: Double, cap: Int, n: Int): Int {
        var insertAt = n
        if (insertAt < cap) {
            var i = insertAt
            while (i > 0 && d2 < pickD2[i - 1]) {
                pickD2[i] = pickD2[i - 1]
                pickState[i] = pickState[i - 1]
                i--
            }
            pickD2[i] = d2
            pickState[i] = state
            return insertAt + 1
        }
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
        level: ClientLevel,
        gameTime: Long,
        player: Entity,
        state: BannerClothState,
        nearby: List<Entity>,
        blasts: List<FloatArray>,
        dt: Float,
    ) {
        val dx = state.pos.x + 0.5 - player.x
        val dy = state.pos.y + 0.5 - player.y
        val dz = state.pos.z + 0.5 - player.z
        val d2 = dx * dx + dy * dy + dz * dz
        // The level is classified from the distance and the previous level, then stored for
        // `renderCube` to choose its grid density.
        val lod = VisualConfig.classifyLod(d2, state.lod)
        state.lod = lod
        val stride = SwayLodMath.tickStride(lod)
        if (stride > 1) {
            // Clearing the sign bit keeps the phase non-negative so banners are spread across
            // ticks. Example: pos (1, 64, 2) gives 5 + 22 + 64 = 91; with stride 3 at gameTime 9,
            // (9 + 91) % 3 = 1, so the tick is skipped. Pending blasts force a step regardless.
            val phase = ((state.pos.x * 5 + state.pos.z * 11 + state.pos.y) and 0x7fff_ffff)
            if ((gameTime + phase) % stride != 0L && blasts.isEmpty()) return
        }
        // Only near banners sample wind at their own position; all others share the wind at the
        // player.
        val wind = when (lod) {
            SwayLod.NEAR -> ClientWind.at(
                state.pos.x + 0.5,
                state.pos.y + 0.5,
                state.pos.z + 0.5,
            )
            else -> ClientWind.atPlayer()
        }
        val clothWind = wind.strength * VisualConfig.bannerWindF()
        // The step is scaled by the stride to cover skipped ticks, for example 0.15 seconds when
        // the stride is 3.
        val stepDt = dt * stride

        val wantWorld = SwayLodMath.collideWorld(lod) && VisualConfig.solidCollision()
        val wantEnt = SwayLodMath.collideEntities(lod) && (VisualConfig.solidCollision() || VisualConfig.playerBump())
        // A settled banner in near-calm wind with no blasts is skipped entirely. It is still
        // stepped if entity collision is wanted and some entity is within 4 blocks.
        val calm = clothWind < 0.008f && blasts.isEmpty()
        if (calm && state.settled && !wantEnt) return
        if (calm && state.settled && wantEnt && !nearBanner(state, nearby)) return

        // The lambda is handed to the step as its collision pass. Entity boxes are used there only
        // with solid collision on; playerBump alone only adds the velocity push below.
        BannerClothMath.step(
            state.sim,
            stepDt,
            wind.dirX,
            wind.dirY,
            wind.dirZ,
            wind.strength * VisualConfig.bannerWindF(),
            state.frame,
            {
                if (wantWorld) collideWorld(level, state)
                if (wantEnt && VisualConfig.solidCollision()) collideEntities(state, nearby)
            },
            SwayLodMath.clothIters(lod),
        )

        if (VisualConfig.playerBump() && wantEnt) {
            bumpEntities(state, nearby, gameTime)
        }
        // Each blast is applied in turn, with `pinTop` called after each one.
        for (blast in blasts) {
            BannerClothMath.applyBlast(
                state.sim,
                state.frame,
                blast[0],
                blast[1],
                blast[2],
                blast[3],
            )
            BannerClothMath.pinTop(state.sim)
        }
        // Any wind above the threshold, any blast or any remaining motion clears `settled`, so the
        // banner is simulated again next tick.
        state.settled = calm && !BannerClothMath.moving(state.sim)
    }

    /** Syncs the [BannerClothFrame] from the pose (once per tick and banner) and rebuilds the sim when the model box changes. */
    fun capturePose(
        pose: PoseStack.Pose,
        minX: Float,
        minY: Float,
        minZ: Float,
        maxX: Float,
        maxY: Float,
        maxZ: Float,
    ) {
        // Works only for the prepared, tracked banner; otherwise both the frame and the sim stay
        // as they are.
        val pos = preparedPos ?: return
        val state = cloths[pos] ?: return
        val tick = Minecraft.getInstance().level?.gameTime ?: -1L
        if (poseCapturePos != pos || poseCaptureTick != tick) {
            val m = pose.pose()
            val cam = Minecraft.getInstance().gameRenderer.mainCamera().position()
            // Transforms the origin and the endpoints of the three one-pixel (1/16) axes. After
            // conversion to world space, subtracting the origin gives world-space axis vectors per
            // model unit.
            m.transformPosition(0f, 0f, 0f, poseOrigin)
            m.transformPosition(1f / 16f, 0f, 0f, poseAxisX)
            m.transformPosition(0f, 1f / 16f, 0f, poseAxisY)
            m.transformPosition(0f, 0f, 1f / 16f, poseAxisZ)
            val o = toWorld(poseOrigin, cam)
            val ax = toWorld(poseAxisX, cam)
            val ay = toWorld(poseAxisY, cam)
            val az = toWorld(poseAxisZ, cam)
            state.frame = BannerClothFrame(
                o[0],
                o[1],
                o[2],
                ax[0] - o[0],
                ax[1] - o[1],
                ax[2] - o[2],
                ay[0] - o[0],
                ay[1] - o[1],
                ay[2] - o[2],
                az[0] - o[0],
                az[1] - o[1],
                az[2] - o[2],
            )
            poseCapturePos = pos
            poseCaptureTick = tick
        }
        // The sim is rebuilt from the model box whenever the box width differs, compared exactly,
        // or its minY moves by more than 0.01. Rebuilding discards the current cloth motion.
        if (state.sim.pinSpan != maxX - minX || kotlin.math.abs(state.sim.pinY - minY) > 0.01f) {
            state.sim = BannerClothMath.create(minX, minY, minZ, maxX, maxY, maxZ)
        }
    }

    fun deformVertex(
        lx: Float,
        ly: Float,
        lz: Float,
        cube: ModelPart.Cube,
        out: FloatArray,
    ): Boolean {
        // Returns false without touching `out` when nothing is prepared or the banner is
        // untracked; the caller then uses the undeformed position.
        val pos = preparedPos ?: return false
        val state = cloths[pos] ?: return false
        BannerClothMath.deform(
            state.sim,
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
        capturePose(
            pose,
            cube.minX,
            cube.minY,
            cube.minZ,
            cube.maxX,
            cube.maxY,
            cube.maxZ,
        )
        // Without a prepared, tracked sim the cube is not emitted at all.
        val sim = preparedPos?.let { cloths[it] }?.sim ?: return
        val m = pose.pose()
        val n = pose.normal()
        val pos = emitPos
        val nrm = emitNrm
        val face = emitFace

        for (polygon in cube.polygons) {
            val verts = polygon.vertices()
            // Only quads are subdivided; any other polygon is skipped.
            if (verts.size != 4) continue
            for (i in 0 until 4) {
                cornerX[i] = verts[i].x()
                cornerY[i] = verts[i].y()
                cornerZ[i] = verts[i].z()
                cornerU[i] = verts[i].u()
                cornerV[i] = verts[i].v()
            }
            // Vertical extents along the corner 0→1 and 0→3 edges, which `sheetSegments` uses to
            // decide how many segments each direction gets.
            val dSy = kotlin.math.abs(cornerY[1] - cornerY[0])
            val dTy = kotlin.math.abs(cornerY[3] - cornerY[0])
            face.set(polygon.normal())
            // An untracked banner falls back to the far grid density.
            val lod = preparedPos?.let { cloths[it] }?.lod ?: SwayLod.FAR
            val baseGrid = BannerClothMath.gridForLod(VisualConfig.bannerGrid(), lod)
            val (baseSeg, faceSeg) = BannerClothMath.gridSheet(baseGrid)
            val segSpan = BannerClothMath.sheetSegments(
                kotlin.math.abs(face.x),
                kotlin.math.abs(face.y),
                kotlin.math.abs(face.z),
                cube.maxX - cube.minX,
                cube.maxY - cube.minY,
                cube.maxZ - cube.minZ,
                dSy,
                dTy,
                baseSeg,
                faceSeg,
            )
            val segsS = segSpan[0]
            val segsT = segSpan[1]

            // Each grid cell is emitted as four vertices in the order (s0,t0), (s1,t0), (s1,t1),
            // (s0,t1), following the corner order 0..3. For example, a 4×8 grid yields 32 quads
            // and 128 vertices per face.
            for (ts in 0 until segsT) {
                val t0 = ts.toFloat() / segsT
                val t1 = (ts + 1).toFloat() / segsT
                for (ss in 0 until segsS) {
                    val s0 = ss.toFloat() / segsS
                    val s1 = (ss + 1).toFloat() / segsS
                    emitClothVert(
                        cube,
                        sim,
                        m,
                        n,
                        buffer,
                        light,
                        overlay,
                        color,
                        pos,
                        nrm,
                        face,
                        s0,
                        t0,
                    )
                    emitClothVert(
                        cube,
                        sim,
                        m,
                        n,
                        buffer,
                        light,
                        overlay,
                        color,
                        pos,
                        nrm,
                        face,
                        s1,
                        t0,
                    )
                    emitClothVert(
                        cube,
                        sim,
                        m,
                        n,
                        buffer,
                        light,
                        overlay,
                        color,
                        pos,
                        nrm,
                        face,
                        s1,
                        t1,
                    )
                    emitClothVert(
                        cube,
                        sim,
                        m,
                        n,
                        buffer,
                        light,
                        overlay,
                        color,
                        pos,
                        nrm,
                        face,
                        s0,
                        t1,
                    )
                }
            }
        }
    }

    private fun emitClothVert(
        cube: ModelPart.Cube,
        sim: BannerClothSim,
        m: org.joml.Matrix4f,
        n: org.joml.Matrix3f,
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
        // Interpolates the local position and UV from the four stored corners at grid coordinates
        // (s, t).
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
        // Normalizes the undeformed position within the cube's x/y box to look up the cloth
        // normal; the 1e-4 floor avoids dividing by zero on a flat cube. Example: x from 0 to 20
        // with lx = 10 gives rnx = 0.5.
        val rw = (cube.maxX - cube.minX).coerceAtLeast(1e-4f)
        val rh = (cube.maxY - cube.minY).coerceAtLeast(1e-4f)
        val rnx = (lx - cube.minX) / rw
        val rny = (ly - cube.minY) / rh
        BannerClothMath.sampleNormal(sim, rnx, rny, clothNormal)
        val dot = clothNormal[0] * face.x + clothNormal[1] * face.y + clothNormal[2] * face.z
        // The sampled normal is flipped to point the same way as the polygon's face, so front and
        // back faces light from their own side.
        if (dot < 0f) {
            clothNormal[0] = -clothNormal[0]
            clothNormal[1] = -clothNormal[1]
            clothNormal[2] = -clothNormal[2]
        }
        nrm.set(clothNormal[0], clothNormal[1], clothNormal[2])
        n.transform(nrm)
        // Model coordinates are in pixels, so dividing by 16 converts them to block units before
        // the pose matrix is applied.
        m.transformPosition(
            deformOut[0] / 16f,
            deformOut[1] / 16f,
            deformOut[2] / 16f,
            pos,
        )
        buffer.addVertex(pos.x, pos.y, pos.z, color, u, v, overlay, light, nrm.x, nrm.y, nrm.z)
    }

    /**
     * Only banners standing on the ground count as standing; wall banners do not. If a state of
     * the same kind exists, only its angle is refreshed and the sim and frame are kept. A change
     * of kind builds a fresh state.
     */
    private fun upsert(pos: BlockPos, state: BlockState) {
        val standing = state.block is BannerBlock && state.block !is WallBannerBlock
        val angle = bannerAngle(state, standing)
        val prev = cloths[pos]
        if (prev != null && prev.standing == standing) {
            prev.angle = angle
            return
        }
        upsertStanding(pos, standing, angle)
    }

    /**
     * Builds the frame from the block corner and angle, with a default sim; `capturePose` later
     * replaces both from the model.
     */
    private fun upsertStanding(pos: BlockPos, standing: Boolean, angle: Float) {
        val frame = BannerClothMath.frameFromBlock(
            pos.x.toDouble(),
            pos.y.toDouble(),
            pos.z.toDouble(),
            standing,
            angle,
        )
        cloths[pos] = BannerClothState(
            pos = pos,
            standing = standing,
            angle = angle,
            sim = BannerClothMath.create(),
            frame = frame,
        )
    }

    /**
     * Tests each particle from index `sim.cols` onward against the block it lies in, so the first
     * `cols` particles are not tested. Its own block, air, banners and hanging visuals are
     * skipped, and `visitedCells` ensures each cell is tested once per pass. The block above the
     * banner is always collided afterwards.
     */
    private fun collideWorld(level: ClientLevel, state: BannerClothState) {
        val sim = state.sim
        val mutable = BlockPos.MutableBlockPos()
        visitedCells.clear()
        for (i in sim.cols until sim.size) {
            state.frame.toWorld(sim.x[i], sim.y[i], sim.z[i], worldScratch)
            val bx = floor(worldScratch[0]).toInt()
            val by = floor(worldScratch[1]).toInt()
            val bz = floor(worldScratch[2]).toInt()
            mutable.set(bx, by, bz)
            if (mutable == state.pos) continue
            // The mutable position is reused, so cells are deduplicated by their packed long
            // rather than by the object.
            if (!visitedCells.add(mutable.asLong())) continue
            val cell = level.getBlockState(mutable)
            if (cell.isAir || isBanner(cell)) continue
            if (HangingBlocks.isHangingVisual(level, mutable, cell)) continue
            collideShape(level, state, mutable, cell)
        }
        collideAttachment(level, state)
    }

    /**
     * The block the banner hangs from is collided even when no particle lies inside it, unless it
     * is air or another banner.
     */
    private fun collideAttachment(level: ClientLevel, state: BannerClothState) {
        val above = state.pos.above()
        val attach = level.getBlockState(above)
        if (attach.isAir || isBanner(attach)) return
        collideShape(level, state, above, attach)
    }

    private fun collideShape(
        level: ClientLevel,
        state: BannerClothState,
        mutable: BlockPos,
        cell: BlockState,
    ) {
        // Only the bounding box of the whole collision shape is used, so a block such as a
        // staircase collides as its full box.
        val shape = cell.getCollisionShape(level, mutable)
        if (shape.isEmpty) return
        val box = shape.bounds().move(mutable)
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
     * 16.0 is 4 blocks squared, measured from the entity's position to the banner block's center.
     */
    private fun nearBanner(state: BannerClothState, entities: List<Entity>): Boolean =
        entities.any { bannerRange2(state, it) <= 16.0 }

    private fun bannerRange2(state: BannerClothState, entity: Entity): Double {
        val ex = entity.x - (state.pos.x + 0.5)
        val ey = entity.y - (state.pos.y + 0.5)
        val ez = entity.z - (state.pos.z + 0.5)
        return ex * ex + ey * ey + ez * ez
    }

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
     * For each entity within 4 blocks whose box, inflated by 0.12, contains any particle from
     * index `cols` onward, its horizontal per-tick movement is coupled into the cloth at strength
     * 0.55. Movement below 0.02 blocks per tick is ignored.
     */
    private fun bumpEntities(
        state: BannerClothState,
        entities: List<Entity>,
        @Suppress("UNUSED_PARAMETER") gameTime: Long,
    ) {
        if (entities.isEmpty()) return
        val sim = state.sim
        for (entity in entities) {
            if (bannerRange2(state, entity) > 16.0) continue
            val box = entity.boundingBox.inflate(0.12)
            var hit = false
            for (i in sim.cols until sim.size) {
                state.frame.toWorld(sim.x[i], sim.y[i], sim.z[i], worldScratch)
                if (box.contains(worldScratch[0].toDouble(), worldScratch[1].toDouble(), worldScratch[2].toDouble())) {
                    hit = true
                    break
                }
            }
            if (!hit) continue
            val vx = (entity.x - entity.xo).toFloat()
            val vz = (entity.z - entity.zo).toFloat()
            val speed = hypot(vx.toDouble(), vz.toDouble())
            if (speed < 0.02) continue
            BannerClothMath.couple(
                sim,
                state.frame,
                vx,
                0.0f,
                vz,
                0.55f,
            )
        }
    }

    /**
     * Returns a shared empty list when nothing is queued; otherwise it polls until empty, so
     * blasts added during the drain are included.
     */
    private fun drainBlasts(): List<FloatArray> {
        if (pendingBlasts.isEmpty()) return emptyList()
        val out = ArrayList<FloatArray>(4)
        while (true) {
            val b = pendingBlasts.poll() ?: break
            out.add(b)
        }
        return out
    }

    /** Pose local → world: offset are small; large values treated as world-absolute. */
    private fun toWorld(v: Vector3f, cam: net.minecraft.world.phys.Vec3): FloatArray {
        // Example: a pose-local (2, -1, 3) with the camera at (100, 64, -20) gives world (102, 63,
        // -17). A component of 800 or more returns the vector unchanged.
        return if (kotlin.math.abs(v.x) < 800f && kotlin.math.abs(v.y) < 800f && kotlin.math.abs(v.z) < 800f) {
            floatArrayOf(
                (v.x + cam.x).toFloat(),
                (v.y + cam.y).toFloat(),
                (v.z + cam.z).toFloat(),
            )
        } else {
            floatArrayOf(v.x, v.y, v.z)
        }
    }

    /**
     * Takes the block containing the pose origin; if that is not a banner, it checks the 26
     * neighbours in dy, dx, dz order and returns the first banner found, or null.
     */
    private fun posFromPose(pose: PoseStack.Pose): BlockPos? {
        val local = Vector3f()
        pose.pose().transformPosition(0f, 0f, 0f, local)
        val cam = Minecraft.getInstance().gameRenderer.mainCamera().position()
        val world = toWorld(local, cam)
        val guessed = BlockPos.containing(world[0].toDouble(), world[1].toDouble(), world[2].toDouble())
        if (isTrackedBanner(guessed)) return guessed
        for (dy in -1..1) {
            for (dx in -1..1) {
                for (dz in -1..1) {
                    if (dx == 0 && dy == 0 && dz == 0) continue
                    val n = guessed.offset(dx, dy, dz)
                    if (isTrackedBanner(n)) return n
                }
            }
        }
        return null
    }

    /**
     * Counts a position as a banner if it is already tracked or if the live block state is a
     * banner.
     */
    private fun isTrackedBanner(pos: BlockPos): Boolean {
        if (cloths.containsKey(pos)) return true
        val level = Minecraft.getInstance().level ?: return false
        return isBanner(level.getBlockState(pos))
    }

    fun isBanner(state: BlockState): Boolean =
        state.block is AbstractBannerBlock || state.block is BannerBlock || state.block is WallBannerBlock

    /**
     * Standing banners: 180 minus the 16-step rotation times 22.5, so rotation 4 gives 90.
     * Otherwise the horizontal facing's yaw is used, for example SOUTH gives 0 and NORTH 180. A
     * vertical FACING or a missing property gives 0.
     */
    private fun bannerAngle(state: BlockState, standing: Boolean): Float =
        when {
            standing && state.hasProperty(BlockStateProperties.ROTATION_16) ->
                180f - (state.getValue(BlockStateProperties.ROTATION_16) as Number).toFloat() * 22.5f
            state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ->
                (state.getValue(BlockStateProperties.HORIZONTAL_FACING) as Direction).toYRot()
            state.hasProperty(BlockStateProperties.FACING) -> {
                val f = state.getValue(BlockStateProperties.FACING) as Direction
                if (f.axis.isHorizontal) f.toYRot() else 0f
            }
            else -> 0f
        }
}
