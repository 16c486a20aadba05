/*
 * Draws hanging chains, lanterns, vines, payloads and hanging signs at their simulated swinging
 * positions by submitting one moving-block render state per part instead of the static block mesh.
 * The main collect-submits pass walks the drawn assemblies, culls them against the frustum,
 * decides per assembly whether it sleeps, gathers light sources and draws wind effects.
 * submitShadow repeats the same walk into shadow storage with no culling, no light or sleep
 * updates and no sign text. Each segment is drawn between two joints that are interpolated from
 * the previous and current tick. Scratch vectors, a render-state pool and a per-tick biome cache
 * are shared by every call, and applyBlockEntityPose moves block entities onto the same
 * transforms.
 */
package dev.dorravo.visual

import com.mojang.blaze3d.vertex.PoseStack
import dev.dorravo.visual.config.VisualConfig
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import kotlin.math.max
import kotlin.math.min
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents
import net.minecraft.client.Camera
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.client.renderer.block.MovingBlockRenderState
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.client.renderer.state.level.CameraRenderState
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.block.entity.SignBlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.AABB
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Every call shares the scratch fields below, and each pass resets the pool index and the drawn
 * set, so a traversal must finish before another one begins.
 */
internal object SwayingLanternRenderer {
    /**
     * Block models stand along +Y, so rotating this axis onto a segment's direction aligns a block
     * with that segment.
     */
    private val up = Vector3f(0.0f, 1.0f, 0.0f)
    private val tmpDir = Vector3f()
    private val tmpQuat = Quaternionf()
    /**
     * Parts already submitted in the current pass; a part reached from two assemblies is drawn
     * only once.
     */
    private val drawn = HashSet<BlockPos>(32)
    /**
     * statePool and visualPool are parallel lists: slot k of each belongs together, and stateN is
     * the next free slot, reset to zero at the start of every pass.
     */
    private val statePool = ArrayList<MovingBlockRenderState>(48)
    private val visualPool = ArrayList<BlockPos.MutableBlockPos>(48)
    private val collectPose = PoseStack()
    private val hangingPose = PoseStack()
    /**
     * Biome lookups keyed by BlockPos.asLong and valid for one game tick; biomeFrame starting at
     * Long.MIN_VALUE forces a clear on the first lookup.
     */
    private val biomeByPos = Long2ObjectOpenHashMap<Holder<Biome>>()
    private var biomeFrame = Long.MIN_VALUE
    private var stateN = 0
    /**
     * Interpolated vine joint positions, which VineSheet needs all at once; the arrays grow to fit
     * the largest vine seen and never shrink.
     */
    private var vineJx = FloatArray(32)
    private var vineJy = FloatArray(32)
    private var vineJz = FloatArray(32)
    /**
     * Rest positions written by fillRest and compared against the simulated joints to measure
     * displacement; they grow like the vine arrays.
     */
    private var restX = FloatArray(32)
    private var restY = FloatArray(32)
    private var restZ = FloatArray(32)

    /** Non-shadow pass: hanging light collection and moving-block submits, then wind trails and wind debug. */
    fun register() {
        // Runs once per frame in the collect phase; nothing is drawn when no level is loaded.
        LevelRenderEvents.COLLECT_SUBMITS.register { context ->
            val level = Minecraft.getInstance().level ?: return@register
            val camera = context.levelState().cameraRenderState
            val collector = context.submitNodeCollector()
            val partial = Minecraft.getInstance().deltaTracker.getGameTimeDeltaPartialTick(false)
            // Only this pass passes a frustum and updateLights = true, so only it gathers lights
            // and recomputes sleep state.
            if (VisualConfig.hangingSway() && !SwayDraw.inShadowPass()) {
                submitHanging(level, collector, camera, camera.pos.x, camera.pos.y, camera.pos.z, camera.cullFrustum, partial, true)
            }
            if (!SwayDraw.inShadowPass()) {
                val pos = camera.pos
                // Wind trails and wind debug share collectPose and are skipped during a shadow
                // pass.
                WindTrails.submit(collectPose, collector, pos, partial)
                WindDebug.submit(collectPose, collector, pos, partial)
            }
        }
    }

    /**
     * Copies both the matrix and the normal matrix of the shadow pose into a fresh stack, so
     * pushes and pops here never touch the caller's stack. A null camera disables sign text and a
     * null frustum disables culling.
     */
    fun submitShadow(storage: SubmitNodeStorage, camera: Camera, shadowPose: PoseStack, partial: Float) {
        val level = Minecraft.getInstance().level ?: return
        val pos = camera.position()
        val pose = PoseStack()
        pose.last().pose().set(shadowPose.last().pose())
        pose.last().normal().set(shadowPose.last().normal())
        submitHanging(level, storage, null, pos.x, pos.y, pos.z, null, partial, false, pose)
    }

    /**
     * Walks the assemblies returned by HangingLanternIndex, capped at drawMax or shadowMax, and
     * submits each eligible part. With updateLights it also measures motion to set sleep, gathers
     * light sources and finally publishes them; otherwise it only follows the existing sleep
     * flags.
     */
    private fun submitHanging(
        level: ClientLevel,
        collector: SubmitNodeCollector,
        camera: CameraRenderState?,
        camX: Double,
        camY: Double,
        camZ: Double,
        frustum: Frustum?,
        partial: Float,
        updateLights: Boolean,
        basePose: PoseStack? = null,
    ) {
        // Paired with SwayLights.publish at the end, so lights added in between form one frame's
        // set.
        if (updateLights) SwayLights.beginFrame()
        val pose = basePose ?: hangingPose
        SwayDraw.run {
            drawn.clear()
            stateN = 0
            val max = if (updateLights) VisualConfig.drawMax() else VisualConfig.shadowMax()
            val player = Minecraft.getInstance().player
            // Wind strength feeds only the sleep decision, so the shadow pass uses zero.
            val windStr = if (updateLights) ClientWind.atPlayer().strength else 0f
            HangingLanternIndex.visitDrawn(camX, camY, camZ, max, !updateLights) { a ->
                val sim = SwaySimulation.sim(a.lantern) ?: return@visitDrawn
                // The sim holds one joint more than there are parts: part i hangs between joints i
                // and i+1. Any other size is treated as a mismatch and the assembly is skipped, as
                // is a broken chain.
                if (sim.size != a.ordered.size + 1 || ChainPhysics.isBroken(sim)) return@visitDrawn
                if (!isLoaded(level, a)) return@visitDrawn
                val lod = HangingLanternIndex.lodOf(a.lantern)
                // Culling uses bounds padded by two blocks, so swinging just past a joint does not
                // drop the assembly.
                if (frustum != null && !frustum.isVisible(bounds(a, sim))) return@visitDrawn
                if (updateLights) {
                    // The displacement is measured only when the rest point count equals the joint
                    // count; otherwise Float.MAX_VALUE is reported. Example: a hinged sign with
                    // one part has sim size 2, and fillRest returns 2, so the two match.
                    val nRest = fillRest(a)
                    val disp = if (nRest == sim.size) {
                        ChainPhysics.maxJointDisp2(
                            sim.x, sim.y, sim.z,
                            sim.px, sim.py, sim.pz,
                            restX, restY, restZ,
                            nRest, partial,
                        )
                    } else {
                        Float.MAX_VALUE
                    }
                    val hingeMag = if (a.hinged()) kotlin.math.abs(SwaySimulation.hingeAngle(a.lantern, partial)) else 0f
                    // Squared distance from pivot to player, infinite when there is no player.
                    val pdx = if (player == null) {
                        Double.POSITIVE_INFINITY
                    } else {
                        (a.pivotX - player.x).toDouble() * (a.pivotX - player.x).toDouble() +
                            (a.pivotY - player.y).toDouble() * (a.pivotY - player.y).toDouble() +
                            (a.pivotZ - player.z).toDouble() * (a.pivotZ - player.z).toDouble()
                    }
                    val sleep = SwayLodMath.tesrShouldSleep(
                        disp,
                        hingeMag,
                        HangingLanternIndex.tesrAsleep(a.lantern),
                        SwayGrab.holding(a.lantern),
                        windStr,
                        pdx,
                        a.kind == SwayKind.VINE,
                        a.hinged(),
                    )
                    // The sleep state is recorded on every main pass and applied by flushTesrSleep
                    // after the walk.
                    HangingLanternIndex.updateTesrSleep(a.lantern, sleep)
                    if (sleep) return@visitDrawn
                } else if (HangingLanternIndex.tesrAsleep(a.lantern)) {
                    return@visitDrawn
                }
                if (a.kind == SwayKind.VINE) {
                    val vn = sim.size
                    if (vn > vineJx.size) {
                        vineJx = FloatArray(vn)
                        vineJy = FloatArray(vn)
                        vineJz = FloatArray(vn)
                    }
                    // All vine joints are interpolated before the part loop, since a sheet segment
                    // needs its neighbours' joints as well as its own.
                    for (j in 0 until vn) {
                        vineJx[j] = ChainPhysics.interpolate(sim.px[j], sim.x[j], partial)
                        vineJy[j] = ChainPhysics.interpolate(sim.py[j], sim.y[j], partial)
                        vineJz[j] = ChainPhysics.interpolate(sim.pz[j], sim.z[j], partial)
                    }
                }
                for (i in a.ordered.indices) {
                    val part = a.ordered[i]
                    // Parts whose static mesh is not suppressed still render normally, so they are
                    // skipped here, and drawn.add rejects a part already submitted this pass.
                    if (!HangingLanternIndex.shouldSkipMesh(part) || !drawn.add(part)) continue
                    val state = level.getBlockState(part)
                    if (state.isAir) continue
                    val ax = ChainPhysics.interpolate(sim.px[i], sim.x[i], partial)
                    val ay = ChainPhysics.interpolate(sim.py[i], sim.y[i], partial)
                    val az = ChainPhysics.interpolate(sim.pz[i], sim.z[i], partial)
                    val bx = ChainPhysics.interpolate(sim.px[i + 1], sim.x[i + 1], partial)
                    val by = ChainPhysics.interpolate(sim.py[i + 1], sim.y[i + 1], partial)
                    val bz = ChainPhysics.interpolate(sim.pz[i + 1], sim.z[i + 1], partial)
                    // A non-finite joint from the simulation would corrupt the pose, so the
                    // segment is skipped.
                    if (!ax.isFinite() || !ay.isFinite() || !az.isFinite() ||
                        !bx.isFinite() || !by.isFinite() || !bz.isFinite()
                    ) continue
                    // The rest point is the part's bottom centre; this local restX shadows the
                    // field of the same name.
                    val restPart = a.ordered[i]
                    val restX = restPart.x + 0.5f
                    val restY = restPart.y.toFloat()
                    val restZ = restPart.z + 0.5f
                    // Segments that drift too far are skipped: joint a more than 8 blocks (64 =
                    // 8²) or joint b more than 10 blocks (100 = 10²) from the rest point.
                    if (dist2(ax, ay, az, restX, restY, restZ) > 64f) continue
                    if (dist2(bx, by, bz, restX, restY, restZ) > 100f) continue
                    pose.pushPose()
                    // A hinged sign swings as one rigid piece about the assembly pivot rather than
                    // along the joint segment; this branch pops its own push and continues.
                    if (HangingBlocks.isHangingSign(state) && a.hinged()) {
                        val midX = (ax + bx) * 0.5f
                        val midY = (ay + by) * 0.5f
                        val midZ = (az + bz) * 0.5f
                        // Light sources are gathered only for NEAR assemblies and only in the main
                        // pass, at the segment midpoint.
                        if (updateLights && lod == SwayLod.NEAR) addLight(state, midX, midY, midZ, part)
                        submitHangingSign(
                            pose, collector, level, part, state, camera, partial,
                            camX, camY, camZ,
                            a.pivotX.toFloat(), a.pivotY.toFloat(), a.pivotZ.toFloat(),
                            SwaySimulation.hingeAngle(a.lantern, partial),
                            midX, midY, midZ,
                            a.hingeX, a.hingeZ,
                            lod != SwayLod.NEAR,
                        )
                        pose.popPose()
                        continue
                    }
                    // The last part of a PAYLOAD assembly hangs from its top joint like a lantern
                    // instead of stretching between joints.
                    val bottomPayload = a.kind == SwayKind.PAYLOAD && i == a.ordered.lastIndex
                    // Vine segments stretch between joints like chain links but also attach the
                    // vine sheet data before submitting.
                    if (!HangingBlocks.isHangingLantern(state) && !bottomPayload && a.kind == SwayKind.VINE) {
                        val dx = ax - bx
                        val dy = ay - by
                        val dz = az - bz
                        val rest = if (i < sim.rest.size) sim.rest[i] else 1f
                        // The drawn length is clamped between 0.35 and 1.12 times the rest length;
                        // with rest 1, a segment stretched to 1.5 is drawn 1.12 long and one
                        // squeezed to 0.2 is drawn 0.35 long.
                        val len = ChainPhysics.len(dx, dy, dz).coerceIn(0.35f, rest * 1.12f)
                        val midX = (ax + bx) * 0.5f
                        val midY = (ay + by) * 0.5f
                        val midZ = (az + bz) * 0.5f
                        if (updateLights && lod == SwayLod.NEAR) addLight(state, midX, midY, midZ, part)
                        // Move to the midpoint, turn +Y toward joint a, stretch along Y by len and
                        // then centre the unit block, so the block spans from joint to joint.
                        pose.translate(midX - camX, midY - camY, midZ - camZ)
                        tmpDir.set(dx, dy, dz)
                        // Coincident joints give no direction, so the block falls back to upright.
                        if (tmpDir.lengthSquared() < 1e-8f) tmpDir.set(0f, 1f, 0f) else tmpDir.normalize()
                        tmpQuat.identity().rotationTo(up, tmpDir)
                        pose.mulPose(tmpQuat)
                        pose.scale(1f, len, 1f)
                        pose.translate(-0.5, -0.5, -0.5)
                        val ms = movingState(level, part, state, midX, midY, midZ)
                        // Sheet data is attached only outside the shadow pass, using the
                        // LOD-dependent grid size.
                        if (!SwayDraw.inShadowPass()) {
                            VineSheet.attach(
                                ms, part,
                                vineJx, vineJy, vineJz, i,
                                SwayLodMath.vineDrawGrid(lod, VisualConfig.vineGrid()),
                                midX, midY, midZ,
                                tmpDir.x, tmpDir.y, tmpDir.z,
                                len, sim.size,
                            )
                        }
                        collector.submitMovingBlock(pose, ms, 0)
                        pose.popPose()
                        continue
                    }
                    // A lantern or bottom payload is pinned at its top joint a: the direction b→a
                    // becomes the block's +Y, and the offset (-0.5, -1, -0.5) puts the top face
                    // centre on a. Example: a at y 5 and b at y 4 gives direction (0,1,0), an
                    // identity rotation and a block spanning y 4 to 5.
                    if (HangingBlocks.isHangingLantern(state) || bottomPayload) {
                        pose.translate(ax - camX, ay - camY, az - camZ)
                        tmpDir.set(bx - ax, by - ay, bz - az)
                        if (tmpDir.lengthSquared() < 1e-8f) tmpDir.set(0f, -1f, 0f) else tmpDir.normalize()
                        tmpDir.negate()
                        tmpQuat.identity().rotationTo(up, tmpDir)
                        pose.mulPose(tmpQuat)
                        pose.translate(-0.5, -1.0, -0.5)
                    } else {
                        val dx = ax - bx
                        val dy = ay - by
                        val dz = az - bz
                        val rest = if (i < sim.rest.size) sim.rest[i] else 1f
                        val len = ChainPhysics.len(dx, dy, dz).coerceIn(0.35f, rest * 1.12f)
                        pose.translate((ax + bx) * 0.5f - camX, (ay + by) * 0.5f - camY, (az + bz) * 0.5f - camZ)
                        tmpDir.set(dx, dy, dz)
                        if (tmpDir.lengthSquared() < 1e-8f) tmpDir.set(0f, 1f, 0f) else tmpDir.normalize()
                        tmpQuat.identity().rotationTo(up, tmpDir)
                        pose.mulPose(tmpQuat)
                        pose.scale(1f, len, 1f)
                        pose.translate(-0.5, -0.5, -0.5)
                    }
                    // The light is placed at the segment midpoint whichever orientation branch
                    // ran.
                    val midX = (ax + bx) * 0.5f
                    val midY = (ay + by) * 0.5f
                    val midZ = (az + bz) * 0.5f
                    if (updateLights && lod == SwayLod.NEAR) addLight(state, midX, midY, midZ, part)
                    val ms = movingState(level, part, state, midX, midY, midZ)
                    collector.submitMovingBlock(pose, ms, 0)
                    pose.popPose()
                }
            }
        }
        if (updateLights) {
            HangingLanternIndex.flushTesrSleep(level)
            SwayLights.publish()
        }
    }

    /**
     * ax, ay and az are the assembly pivot, not a joint. simpleText is set for non-NEAR assemblies
     * and draws the sign in one piece; otherwise a wall sign is split into a fixed piece and a
     * swinging piece. Each piece gets its own render state from the pool.
     */
    private fun submitHangingSign(
        pose: PoseStack,
        collector: SubmitNodeCollector,
        level: ClientLevel,
        part: BlockPos,
        state: BlockState,
        camera: CameraRenderState?,
        partial: Float,
        camX: Double,
        camY: Double,
        camZ: Double,
        ax: Float,
        ay: Float,
        az: Float,
        angle: Float,
        midX: Float,
        midY: Float,
        midZ: Float,
        hingeX: Float,
        hingeZ: Float,
        simpleText: Boolean = false,
    ) {
        val wall = HangingBlocks.isWallHangingSign(state)
        // Height in the sign model that lines up with the hinge; it differs between wall and
        // ceiling signs.
        val hintPivotY = HangingSignHinge.modelPivotY(wall)
        // Simple path: the whole sign swings on the hinge in a single submit, followed by its text.
        if (simpleText) {
            pose.pushPose()
            hangOnHinge(pose, ax, ay, az, camX, camY, camZ, hintPivotY, hingeX, hingeZ, angle)
            collector.submitMovingBlock(pose, movingState(level, part, state, midX, midY, midZ), 0)
            submitHangingSignText(level, part, pose, collector, camera, partial)
            pose.popPose()
            return
        }
        if (wall) {
            // The wall attachment stays fixed at the block position; only the hanger swings.
            pose.pushPose()
            pose.translate((part.x - camX), (part.y - camY), (part.z - camZ))
            // drawPart 1 marks the fixed wall piece for SignDrawPart; the swinging submit below
            // uses 4 for wall signs and 0 for ceiling signs.
            collector.submitMovingBlock(pose, movingState(level, part, state, midX, midY, midZ, drawPart = 1), 0)
            pose.popPose()
        }
        pose.pushPose()
        hangOnHinge(pose, ax, ay, az, camX, camY, camZ, hintPivotY, hingeX, hingeZ, angle)
        collector.submitMovingBlock(
            pose,
            movingState(
                level, part, state, midX, midY, midZ,
                drawPart = if (wall) 4 else 0,
            ),
            0,
        )
        // Text is submitted with the same hinge pose, so it swings with the board.
        submitHangingSignText(level, part, pose, collector, camera, partial)
        pose.popPose()
    }

    private fun submitHangingSignText(
        level: ClientLevel,
        part: BlockPos,
        pose: PoseStack,
        collector: SubmitNodeCollector,
        camera: CameraRenderState?,
        partial: Float,
    ) {
        // Without a camera state (the shadow pass) no text is drawn; a position that no longer
        // holds a sign entity draws none either.
        if (camera == null) return
        val sign = level.getBlockEntity(part) as? SignBlockEntity ?: return
        val dispatcher = Minecraft.getInstance().blockEntityRenderDispatcher
        val state = SignTextDraw.extract(dispatcher, sign, partial) ?: return
        SignTextDraw.run {
            dispatcher.submit(state, pose, collector, camera)
        }
    }

    /**
     * Moves to the pivot relative to the camera, rotates about the horizontal axis (hingeX, 0,
     * hingeZ) and shifts the model so its x/z centre at height pivotY sits on the pivot. Angles at
     * or below 1e-5 skip the rotation.
     */
    private fun hangOnHinge(
        pose: PoseStack,
        ax: Float,
        ay: Float,
        az: Float,
        camX: Double,
        camY: Double,
        camZ: Double,
        pivotY: Float,
        hingeX: Float,
        hingeZ: Float,
        angle: Float,
    ) {
        pose.translate(ax - camX, ay - camY, az - camZ)
        if (kotlin.math.abs(angle) > 1e-5f) {
            tmpQuat.identity().rotationAxis(angle, hingeX, 0f, hingeZ)
            pose.mulPose(tmpQuat)
        }
        pose.translate(-0.5, -pivotY.toDouble(), -0.5)
    }

    /**
     * Blocks that give off no light add no source.
     */
    private fun addLight(state: BlockState, midX: Float, midY: Float, midZ: Float, part: BlockPos) {
        val emission = lightEmission(state)
        if (emission > 0) SwayLights.add(midX, midY, midZ, part.x, part.y, part.z, emission, state)
    }

    /**
     * Returns the number of rest points written. A hinged assembly gets two: the pivot and the
     * point straight below it at lantern.y + 0.3125. Otherwise the pivot comes first, then each
     * part's bottom centre; a part at (3,10,5) gives (3.5, 10, 5.5).
     */
    private fun fillRest(a: SwayAssembly): Int {
        if (a.hinged()) {
            val n = 2
            if (n > restX.size) {
                restX = FloatArray(n)
                restY = FloatArray(n)
                restZ = FloatArray(n)
            }
            restX[0] = a.pivotX.toFloat()
            restY[0] = a.pivotY.toFloat()
            restZ[0] = a.pivotZ.toFloat()
            restX[1] = a.pivotX.toFloat()
            restY[1] = a.lantern.y + 0.31250f
            restZ[1] = a.pivotZ.toFloat()
            return n
        }
        val n = a.ordered.size + 1
        if (n > restX.size) {
            restX = FloatArray(n)
            restY = FloatArray(n)
            restZ = FloatArray(n)
        }
        restX[0] = a.pivotX.toFloat()
        restY[0] = a.pivotY.toFloat()
        restZ[0] = a.pivotZ.toFloat()
        for (i in a.ordered.indices) {
            val p = a.ordered[i]
            restX[i + 1] = p.x + 0.5f
            restY[i + 1] = p.y.toFloat()
            restZ[i + 1] = p.z + 0.5f
        }
        return n
    }

    /**
     * Squared distance, compared against squared limits so no square root is taken.
     */
    private fun dist2(ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float): Float {
        val dx = ax - bx
        val dy = ay - by
        val dz = az - bz
        return dx * dx + dy * dy + dz * dz
    }

    /**
     * Every part must be loaded; an assembly with no parts counts as loaded.
     */
    private fun isLoaded(level: ClientLevel, a: SwayAssembly): Boolean =
        a.parts.all { level.isLoaded(it) }

    /**
     * Union of every part's full block and every current joint (previous-tick joints are not
     * included), padded by 2 blocks. Example: a single part at (0,64,0) with joints inside it
     * gives a box from (-2,62,-2) to (3,67,3).
     */
    private fun bounds(a: SwayAssembly, sim: ChainSim): AABB {
        var minX = Double.POSITIVE_INFINITY
        var minY = Double.POSITIVE_INFINITY
        var minZ = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY
        var maxY = Double.NEGATIVE_INFINITY
        var maxZ = Double.NEGATIVE_INFINITY
        for (p in a.parts) {
            val x = p.x.toDouble()
            val y = p.y.toDouble()
            val z = p.z.toDouble()
            minX = min(minX, x)
            minY = min(minY, y)
            minZ = min(minZ, z)
            maxX = max(maxX, x + 1.0)
            maxY = max(maxY, y + 1.0)
            maxZ = max(maxZ, z + 1.0)
        }
        for (i in 0 until sim.size) {
            minX = min(minX, sim.x[i].toDouble())
            minY = min(minY, sim.y[i].toDouble())
            minZ = min(minZ, sim.z[i].toDouble())
            maxX = max(maxX, sim.x[i].toDouble())
            maxY = max(maxY, sim.y[i].toDouble())
            maxZ = max(maxZ, sim.z[i].toDouble())
        }
        return AABB(minX - 2.0, minY - 2.0, minZ - 2.0, maxX + 2.0, maxY + 2.0, maxZ + 2.0)
    }

    /**
     * Entries from earlier ticks are dropped as soon as the game time changes, so each position's
     * biome is looked up at most once per tick.
     */
    private fun biomeAt(level: ClientLevel, pos: BlockPos): Holder<Biome> {
        val gameTime = level.gameTime
        if (gameTime != biomeFrame) {
            biomeByPos.clear()
            biomeFrame = gameTime
        }
        val key = pos.asLong()
        biomeByPos.get(key)?.let { return it }
        val biome = level.getBiome(pos)
        biomeByPos.put(key, biome)
        return biome
    }

    /** Hands out pooled render states so a frame doesn't allocate one per submit. */
    private fun movingState(
        level: ClientLevel,
        pos: BlockPos,
        state: BlockState,
        midX: Float,
        midY: Float,
        midZ: Float,
        drawPart: Int = 0,
    ): MovingBlockRenderState {
        // The pool grows one slot at a time as needed and is never trimmed, so later frames reuse
        // earlier allocations.
        if (stateN >= statePool.size) {
            val ms = MovingBlockRenderState()
            val visual = BlockPos.MutableBlockPos()
            ms.blockPos = visual
            statePool.add(ms)
            visualPool.add(visual)
        }
        val ms = statePool[stateN]
        val visual = visualPool[stateN]
        stateN++
        visual.set(pos.x, pos.y, pos.z)
        ms.randomSeedPos = pos
        ms.blockPos = visual
        ms.blockState = state
        ms.biome = biomeAt(level, visual)
        ms.cardinalLighting = level.cardinalLighting()
        ms.lightEngine = level.lightEngine
        // Both marks are applied after the other fields are set, tagging the state for the
        // hanging-quad and sign-part handling.
        HangingQuadBake.mark(ms)
        SignDrawPart.mark(ms, drawPart)
        return ms
    }

    private fun lightEmission(state: BlockState) = SwayLights.rawEmission(state)

    /** Moves a block entity's pose onto its swinging chain joint, or onto the hinge for hinged assemblies. */
    fun applyBlockEntityPose(poseStack: PoseStack, pos: BlockPos) {
        if (!VisualConfig.hangingSway()) return
        val a = HangingLanternIndex.assemblyAt(pos) ?: return
        val sim = SwaySimulation.sim(a.lantern) ?: return
        val i = a.ordered.indexOf(pos)
        // i below sim.size - 1 guarantees that joint i + 1 exists.
        if (i < 0 || i >= sim.size - 1 || ChainPhysics.isBroken(sim)) return
        val partial = Minecraft.getInstance().deltaTracker.getGameTimeDeltaPartialTick(false)
        if (a.hinged()) {
            val pivotY = HangingSignHinge.modelPivotY(a.wallHinge)
            hangOnHinge(
                poseStack,
                (a.pivotX - pos.x).toFloat(), (a.pivotY - pos.y).toFloat(), (a.pivotZ - pos.z).toFloat(),
                0.0, 0.0, 0.0,
                pivotY, a.hingeX, a.hingeZ,
                SwaySimulation.hingeAngle(a.lantern, partial),
            )
            return
        }
        val ax = ChainPhysics.interpolate(sim.px[i], sim.x[i], partial)
        val ay = ChainPhysics.interpolate(sim.py[i], sim.y[i], partial)
        val az = ChainPhysics.interpolate(sim.pz[i], sim.z[i], partial)
        val bx = ChainPhysics.interpolate(sim.px[i + 1], sim.x[i + 1], partial)
        val by = ChainPhysics.interpolate(sim.py[i + 1], sim.y[i + 1], partial)
        val bz = ChainPhysics.interpolate(sim.pz[i + 1], sim.z[i + 1], partial)
        if (!ax.isFinite() || !ay.isFinite() || !az.isFinite() ||
            !bx.isFinite() || !by.isFinite() || !bz.isFinite()
        ) return
        // Same transform as the lantern branch in submitHanging, but offset from pos instead of
        // from the camera.
        poseStack.translate((ax - pos.x).toDouble(), (ay - pos.y).toDouble(), (az - pos.z).toDouble())
        tmpDir.set(bx - ax, by - ay, bz - az)
        if (tmpDir.lengthSquared() < 1e-8f) tmpDir.set(0f, -1f, 0f) else tmpDir.normalize()
        tmpDir.negate()
        tmpQuat.identity().rotationTo(up, tmpDir)
        poseStack.mulPose(tmpQuat)
        poseStack.translate(-0.5, -1.0, -0.5)
    }
}
