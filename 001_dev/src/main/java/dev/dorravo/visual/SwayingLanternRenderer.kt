package dev.dorravo.visual

import com.mojang.blaze3d.vertex.PoseStack
import dev.dorravo.visual.config.VisualConfig
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents
import net.minecraft.client.Camera
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.client.renderer.block.MovingBlockRenderState
import net.minecraft.client.renderer.state.level.CameraRenderState
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.block.entity.SignBlockEntity
import net.minecraft.world.level.block.state.BlockState
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Draws hanging assemblies (lanterns, chains, signs, leafy vines and stalks)
 * at their interpolated simulation positions, blended between the previous
 * and current sim points with the frame partial tick.
 *
 * State blocks are POOLED & MUTABLE (re-pointed every frame, no per-frame
 * allocation).
 */
public object SwayingLanternRenderer {

    /** Scratch up axis, direction and rotation. */
    private val up = Vector3f(0f, 1f, 0f)

    /**
     * The scratch vectors and quaternion are shared by every draw and by applyBlockEntityPose, so
     * these calls must not overlap.
     */
    private val tmpDir = Vector3f()
    private val tmpQuat = Quaternionf()

    /** Scratch camera look direction for the behind-view cull. */
    private val lookDir = Vector3f()

    /** Single-draw guard across overlapping whole-chain assemblies. */
    private val drawn = HashSet<BlockPos>(32)

    /** Reused, re-pointed state pool (+matching BlockPos). */
    private val statePool = ArrayList<MovingBlockRenderState>(48)
    private val visualPool = ArrayList<BlockPos.MutableBlockPos>(48)
    private var stateN = 0

    /**
     * Registers the per-frame submit of the hanging assemblies and of the
     * wind, fire and explosion effects.
     */
    public fun register() {
        LevelRenderEvents.COLLECT_SUBMITS.register { ctx ->
            val level = Minecraft.getInstance().level ?: return@register
            val camState = ctx.levelState().cameraRenderState
            val collector = ctx.submitNodeCollector()
            val partial = Minecraft.getInstance().deltaTracker
                .getGameTimeDeltaPartialTick(false)
            // Main-pass only: shadow collection must not register draws/lights.
            if (VisualConfig.hangingSway() && !SwayDraw.inShadowPass()) {
                submitHanging(
                    level, collector, camState,
                    camState.pos.x, camState.pos.y, camState.pos.z, partial,
                    updateLights = true,
                )
            }
            // The effects are gated only by the shadow pass, not by the hanging-sway setting.
            if (!SwayDraw.inShadowPass()) {
                WindTrails.submit(collectPose, collector, camState.pos, partial)
                WindDebug.submit(collectPose, collector, camState.pos, partial)
                FireDraw.submit(collector, camState.pos, partial)
                ExplosionDraw.submit(collector, camState.pos)
            }
        }
    }

    /** Shared pose stack for the effect submits. */
    private val collectPose = PoseStack()

    /**
     * Shadow-pass submit: draws the hanging assemblies under the shadow pose
     * without touching the light list.
     */
    public fun submitShadow(
        storage: SubmitNodeStorage,
        camera: Camera,
        shadowPose: PoseStack,
        partial: Float,
    ) {
        val level = Minecraft.getInstance().level ?: return
        val pos = camera.position()
        // A fresh stack carrying a copy of the shadow pose's top entry.
        val pose = PoseStack()
        // Only the top entry's pose and normal are copied. Pushes during the draw never touch
        // shadowPose.
        pose.last().pose().set(shadowPose.last().pose())
        pose.last().normal().set(shadowPose.last().normal())
        submitHanging(level, storage, null, pos.x, pos.y, pos.z, partial, updateLights = false, basePose = pose)
    }

    private fun submitHanging(
        level: ClientLevel,
        collector: SubmitNodeCollector,
        cameraState: CameraRenderState?,
        cx: Double,
        cy: Double,
        cz: Double,
        partial: Float,
        updateLights: Boolean,
        basePose: PoseStack? = null,
    ) {
        // The light list is opened and published only by the main pass. The shadow pass leaves it
        // untouched.
        if (updateLights) SwayLights.beginFrame()
        // This pose is shared across frames, so pushes and pops must stay balanced.
        val pose = basePose ?: hangingPose

        SwayDraw.run {
            drawn.clear()
            // The pool is rewound for each pass, so any state handed out by an earlier pass is
            // re-pointed by the next one.
            stateN = 0
            HangingInstanceDraw.begin()
            // The shadow pass uses its own cap and asks the index for its shadow selection.
            val max = if (updateLights) VisualConfig.drawMax() else VisualConfig.shadowMax()
            // The cull uses the camera's look vector, the same for the whole pass. Without a camera
            // state, nothing is culled.
            val look = cameraState?.orientation?.transform(lookDir.set(0f, 0f, -1f))
            HangingLanternIndex.visitDrawn(cx, cy, cz, max, !updateLights) { a ->
                // Skip assemblies behind the view unless they are being held.
                if (updateLights && !SwayGrab.holding(a.lantern)) {
                    if (look != null && SwayLodMath.behindView(
                            a.pivotX - cx, a.pivotY - cy, a.pivotZ - cz,
                            look.x.toDouble(), look.y.toDouble(), look.z.toDouble())) return@visitDrawn
                }
                val sim = SwaySimulation.sim(a.lantern) ?: return@visitDrawn
                // Only draw when the sim matches the assembly and the chain is intact.
                if (sim.size != a.ordered.size + 1 || ChainPhysics.isBroken(sim)) return@visitDrawn
                val lod = HangingLanternIndex.lodOf(a.lantern)
                val release = SwayGrab.holding(a.lantern)
                val canInstance = HangingInstanceMath.canInstance(
                    a.leafy(), a.hinged(), release)
                if (a.leafy()) {
                    val n = sim.size
                    // The scratch arrays only grow, so an assembly larger than any seen before
                    // allocates once.
                    if (n > vineJx.size) {
                        vineJx = FloatArray(n); vineJy = FloatArray(n); vineJz = FloatArray(n)
                    }
                    for (k in 0 until n) {
                        vineJx[k] = ChainPhysics.interpolate(sim.px[k], sim.x[k], partial)
                        vineJy[k] = ChainPhysics.interpolate(sim.py[k], sim.y[k], partial)
                        vineJz[k] = ChainPhysics.interpolate(sim.pz[k], sim.z[k], partial)
                    }
                }
                for (i in a.ordered.indices) {
                    val part = a.ordered[i]
                    // A block shared by overlapping assemblies is drawn once, by whichever
                    // assembly is visited first.
                    if (!drawn.add(part)) continue
                    val state = level.getBlockState(part)
                    if (state.isAir) continue

                    val ax = ChainPhysics.interpolate(sim.px[i], sim.x[i], partial)
                    val ay = ChainPhysics.interpolate(sim.py[i], sim.y[i], partial)
                    val az = ChainPhysics.interpolate(sim.pz[i], sim.z[i], partial)
                    val bx = ChainPhysics.interpolate(sim.px[i + 1], sim.x[i + 1], partial)
                    val by = ChainPhysics.interpolate(sim.py[i + 1], sim.y[i + 1], partial)
                    val bz = ChainPhysics.interpolate(sim.pz[i + 1], sim.z[i + 1], partial)
                    // Non-finite guard before any pose math.
                    if (!ax.isFinite() || !ay.isFinite() || !az.isFinite() ||
                        !bx.isFinite() || !by.isFinite() || !bz.isFinite()) continue
                    // Skip links whose endpoints strayed far from the block's rest position.
                    val restPos = a.ordered[i]
                    val rx = restPos.x + 0.5f
                    val ry = restPos.y.toFloat()
                    val rz = restPos.z + 0.5f
                    // The limits are squared distances: A may stray up to 8 blocks and B up to 10
                    // from the block's bottom-centre (x+0.5, y, z+0.5).
                    if (dist2(ax, ay, az, rx, ry, rz) > 64f || dist2(bx, by, bz, rx, ry, rz) > 100f) continue
                    // Every path pops this push: the sign and leafy branches pop before their
                    // continue, and the other kinds pop at the end of the loop.
                    pose.pushPose()

                    if (HangingBlocks.isHangingSign(state) && a.hinged()) {
                        // Hinged sign: block and text swing under the same hinge transform.
                        val mx = (ax + bx) * 0.5f
                        val my = (ay + by) * 0.5f
                        val mz = (az + bz) * 0.5f
                        if (updateLights && lod == SwayLod.NEAR)
                            addLight(state, mx, my, mz, part)
                        submitHangingSign(
                            pose, collector, level, part, state, cameraState, partial,
                            cx, cy, cz,
                            a.pivotX.toFloat(), a.pivotY.toFloat(), a.pivotZ.toFloat(),
                            SwaySimulation.hingeAngle(a.lantern, partial),
                            mx, my, mz, a.hingeX, a.hingeZ,
                            simple = lod != SwayLod.NEAR,
                        )
                        pose.popPose()
                        // The sign already added its light and submitted itself, so the shared
                        // light and instancing step is skipped.
                        continue
                    }
                    when {
                        HangingBlocks.isHangingLantern(state) ||
                            (a.kind == SwayKind.PAYLOAD && i == a.ordered.lastIndex) -> {
                            // Mount at this link's top point, then rotate B→A about that point
                            // so the B endpoint lands under it.
                            pose.translate(
                                HangingDrawMath.payloadTopX(ax) - cx,
                                HangingDrawMath.payloadTopY(ay) - cy,
                                HangingDrawMath.payloadTopZ(az) - cz,
                            )
                            tmpDir.set(bx - ax, by - ay, bz - az)
                            // A degenerate link falls back to straight down, which the negation
                            // turns into +Y, giving no rotation.
                            if (tmpDir.lengthSquared() < 1e-8f) tmpDir.set(0f, -1f, 0f) else tmpDir.normalize()
                            // The model's +Y is rotated onto B→A, pointing back up to the mount.
                            // For a straight hang with B directly below A, B−A is (0,−1,0), the
                            // negated vector is +Y, and the rotation is the identity.
                            tmpDir.negate()
                            tmpQuat.identity().rotationTo(up, tmpDir)
                            pose.hfRotate(tmpQuat)
                            // Together with the mount translation, this puts the centre of the
                            // model's top face at the payload top point, so the block hangs below
                            // it.
                            pose.translate(-0.5, -1.0, -0.5)
                        }
                        a.leafy() -> {
                            // Leafy link: oriented along the segment (upwards for stalks),
                            // scaled to its rest length, with the vine sheet attached.
                            val growUp = a.kind == SwayKind.STALK
                            // Stalks point from A to B so their model grows upward. Hanging vines
                            // point from B to A like the other links.
                            val dx = if (growUp) bx - ax else ax - bx
                            val dy = if (growUp) by - ay else ay - by
                            val dz = if (growUp) bz - az else az - bz
                            // Links beyond the rest array fall back to a length of 1.
                            val length = if (i < sim.rest.size) sim.rest[i] else 1f
                            val mx = (ax + bx) * 0.5f
                            val my = (ay + by) * 0.5f
                            val mz = (az + bz) * 0.5f
                            if (updateLights && lod == SwayLod.NEAR)
                                addLight(state, mx, my, mz, part)
                            pose.translate(mx - cx, my - cy, mz - cz)
                            tmpDir.set(dx, dy, dz)
                            if (tmpDir.lengthSquared() < 1e-8f) tmpDir.set(0f, 1f, 0f) else tmpDir.normalize()
                            tmpQuat.identity().rotationTo(up, tmpDir)
                            pose.hfRotate(tmpQuat)
                            // The Y scale is the rest length, so a rest of 0.8 draws the model 0.8
                            // blocks tall, centred on the midpoint by the next translate.
                            pose.scale(1f, length, 1f)
                            pose.translate(-0.5, -0.5, -0.5)
                            val renderState = movingState(level, part, state, mx, my, mz)
                            if (!SwayDraw.inShadowPass()) {
                                VineSheet.attach(
                                    renderState, part, vineJx, vineJy, vineJz, i,
                                    SwayLodMath.vineDrawGrid(lod, VisualConfig.vineGrid()),
                                    mx, my, mz, tmpDir.x, tmpDir.y, tmpDir.z, length, sim.size,
                                )
                            }
                            collector.submitMovingBlock(pose, renderState, 0)
                            pose.popPose()
                            // Leafy links bypass the instancer, so the vine sheet always rides on
                            // its own moving block.
                            continue
                        }
                        else -> {
                            // Rope link: placed at the link midpoint, tilted along the segment
                            // between this link's two interpolated endpoints and scaled to its
                            // visual length.
                            val lx = ax - bx
                            val ly = ay - by
                            val lz = az - bz
                            val rest = if (i < sim.rest.size) sim.rest[i] else 1f
                            val len = HangingDrawMath.linkVisualLength(lx, ly, lz, rest)
                            pose.translate(
                                (ax + bx) * 0.5f - cx,
                                (ay + by) * 0.5f - cy,
                                (az + bz) * 0.5f - cz,
                            )
                            tmpDir.set(lx, ly, lz)
                            if (tmpDir.lengthSquared() < 1e-8f) tmpDir.set(0f, 1f, 0f) else tmpDir.normalize()
                            tmpQuat.identity().rotationTo(up, tmpDir)
                            pose.hfRotate(tmpQuat)
                            pose.scale(1f, len, 1f)
                            pose.translate(-0.5, -0.5, -0.5)
                        }
                    }

                    val mx = (ax + bx) * 0.5f
                    val my = (ay + by) * 0.5f
                    val mz = (az + bz) * 0.5f
                    // Lights only for NEAR assemblies.
                    if (updateLights && lod == SwayLod.NEAR)
                        addLight(state, mx, my, mz, part)
                    // When instancing is off, push is never called. When push declines the part,
                    // it is submitted directly.
                    val instanced = canInstance && HangingInstanceDraw.push(
                        pose, part, state, mx, my, mz,
                        0,
                        System.identityHashCode(biomeAt(level, part)),
                    )
                    if (!instanced) {
                        collector.submitMovingBlock(pose, movingState(level, part, state, mx, my, mz), 0)
                        VisualPerf.tesr()
                    }
                    pose.popPose()
                }
            }
            // Parts the instancer did not take are drawn as plain moving blocks.
            HangingInstanceDraw.flush(pose, collector, level) { ps, col, lvl, pos, st, mx, my, mz ->
                col.submitMovingBlock(ps, movingState(lvl, pos, st, mx, my, mz), 0)
                VisualPerf.tesr()
            }
        }
        if (updateLights) SwayLights.publish()
    }

    private val hangingPose = PoseStack()

    /**
     * Submits a hanging sign on its hinge together with its text, both under
     * the same transform.
     */
    private fun submitHangingSign(
        pose: PoseStack, collector: SubmitNodeCollector,
        level: ClientLevel, part: BlockPos, state: BlockState,
        camera: CameraRenderState?, partial: Float,
        cx: Double, cy: Double, cz: Double,
        pivotX: Float, pivotY: Float, pivotZ: Float, angle: Float,
        mx: Float, my: Float, mz: Float, hingeX: Float, hingeZ: Float,
        simple: Boolean = false,
    ) {
        val wall = HangingBlocks.isWallHangingSign(state)
        val py = HangingSignHinge.modelPivotY(wall)
        if (simple) {
            // Simplified band: one hinged submit plus the text.
            pose.pushPose()
            hangOnHinge(pose, pivotX, pivotY, pivotZ, cx, cy, cz, py, hingeX, hingeZ, angle)
            // The simplified band uses the default draw part for everything. Only the full path
            // splits a wall sign into the rest part (1) and the swinging part (4).
            collector.submitMovingBlock(pose, movingState(level, part, state, mx, my, mz, 0), 0)
            submitHangingSignText(level, part, pose, collector, camera, partial)
            pose.popPose()
            return
        }
        if (wall) {
            // Rest pass: drawn at the block position, untouched by the hinge.
            pose.pushPose()
            // The rest pass is placed at the block corner, with no hinge and no recentring.
            pose.translate(part.x - cx, part.y - cy, part.z - cz)
            collector.submitMovingBlock(pose, movingState(level, part, state, mx, my, mz, 1), 0)
            pose.popPose()
        }
        pose.pushPose()
        hangOnHinge(pose, pivotX, pivotY, pivotZ, cx, cy, cz, py, hingeX, hingeZ, angle)
        collector.submitMovingBlock(pose, movingState(level, part, state, mx, my, mz, if (wall) 4 else 0), 0)
        submitHangingSignText(level, part, pose, collector, camera, partial)
        pose.popPose()
    }

    private fun submitHangingSignText(
        level: ClientLevel, part: BlockPos, pose: PoseStack,
        collector: SubmitNodeCollector, camera: CameraRenderState?, partial: Float,
    ) {
        // Text needs the camera state. The shadow pass passes null, so no sign text is drawn
        // there.
        val sign = camera ?: return
        val be = level.getBlockEntity(part) as? SignBlockEntity ?: return
        val disp = Minecraft.getInstance().blockEntityRenderDispatcher
        val parts = SignTextDraw.extract(disp, be, partial)
            ?: return
        SignTextDraw.run { disp.submit(parts, pose, collector, sign) }
    }

    // Joint-keyed interpolation scratch for the foliage sheet — grown if ever
    // exceeded, never allocated per frame at steady state.
    private var vineJx = FloatArray(32)
    private var vineJy = FloatArray(32)
    private var vineJz = FloatArray(32)

    /** Translates to the hinge pivot and rotates by the swing angle. */
    private fun hangOnHinge(
        pose: PoseStack, ax: Float, ay: Float, az: Float,
        cx: Double, cy: Double, cz: Double, py: Float,
        hingeX: Float, hingeZ: Float, angle: Float,
    ) {
        pose.translate(ax - cx, ay - cy, az - cz)
        // Angles of 1e-5 rad or less count as no swing, and the rotation is skipped.
        if (kotlin.math.abs(angle) > 1e-5f) {
            tmpQuat.identity().rotationAxis(angle, hingeX, 0f, hingeZ)
            pose.hfRotate(tmpQuat)
        }
        // The model is offset so its hinge pivot height py sits on the pivot.
        pose.translate(-0.5, -py.toDouble(), -0.5)
    }

    /** Per-frame light: model emission at the link's CURRENT interpolated pos. */
    private fun addLight(state: BlockState, mx: Float, my: Float, mz: Float, pos: BlockPos) {
        val em = lightEmission(state)
        // Only emissive blocks add a light.
        if (em > 0) SwayLights.add(mx.toDouble(), my.toDouble(), mz.toDouble(), pos.x, pos.y, pos.z, em, state)
    }

    /**
     * Squared distance, compared against squared limits to avoid a square root.
     */
    private fun dist2(ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float): Float {
        val dx = ax - bx
        val dy = ay - by
        val dz = az - bz
        return dx * dx + dy * dy + dz * dz
    }

    // Biome lookups memoised per game tick.
    private val biomeByPos = Long2ObjectOpenHashMap<Holder<Biome>>()
    /**
     * MIN_VALUE forces a clear on the first lookup.
     */
    private var biomeFrame = Long.MIN_VALUE

    private fun biomeAt(level: ClientLevel, pos: BlockPos): Holder<Biome> {
        val time = level.gameTime
        // The cache is cleared whenever the game time changes, so entries last one tick.
        if (time != biomeFrame) { biomeByPos.clear(); biomeFrame = time }
        val key = pos.asLong()
        val cached = biomeByPos.get(key)
        if (cached != null) return cached
        val biome = level.getBiome(pos)
        biomeByPos.put(key, biome)
        return biome
    }

    /**
     * Pooled, re-pointed render state.
     * [drawPart]: 0 = default; 1 = wall-sign rest pass, 4 = swinging wall-sign pass.
     */
    private fun movingState(
        level: ClientLevel, pos: BlockPos, state: BlockState, mx: Float, my: Float, mz: Float,
        drawPart: Int = 0,
    ): MovingBlockRenderState {
        // The pool grows by one state and one matching MutableBlockPos at a time. Both lists stay
        // index-aligned.
        if (stateN >= statePool.size) {
            val next = MovingBlockRenderState()
            val visual = BlockPos.MutableBlockPos()
            next.blockPos = visual
            statePool.add(next)
            visualPool.add(visual)
        }
        val s = statePool[stateN]
        val visualPos = visualPool[stateN]
        stateN++
        visualPos.set(pos.x, pos.y, pos.z)
        // The random seed keeps the real block position, while blockPos points at the pooled
        // mutable copy.
        s.randomSeedPos = pos
        s.blockPos = visualPos
        s.blockState = state
        s.biome = biomeAt(level, visualPos)
        s.cardinalLighting = level.cardinalLighting()
        s.lightEngine = level.lightEngine
        HangingQuadBake.mark(s)
        SignDrawPart.mark(s, drawPart)
        return s
    }

    /** Raw emission through the [SwayLights] cache. */
    private fun lightEmission(state: BlockState): Int = SwayLights.rawEmission(state)

    /**
     * Pose for a block entity render (e.g. sign text): the same mount +
     * rotation as the block drawn above, relative to the block position.
     */
    public fun applyBlockEntityPose(pose: PoseStack, pos: BlockPos) {
        if (!VisualConfig.hangingSway()) return
        val a = HangingLanternIndex.assemblyAt(pos) ?: return
        val sim = SwaySimulation.sim(a.lantern) ?: return
        val i = a.ordered.indexOf(pos)
        // i + 1 must be a valid joint, so the last joint cannot start a link.
        if (i < 0 || i >= sim.size - 1 || ChainPhysics.isBroken(sim)) return
        val partial = Minecraft.getInstance().deltaTracker.getGameTimeDeltaPartialTick(false)
        if (a.hinged()) {
            // Hinged assembly: text and block geometry swing under one transform.
            val py = HangingSignHinge.modelPivotY(a.wallHinge)
            // The coordinates are relative to the block position, so the camera origin is passed
            // as zero.
            hangOnHinge(
                pose,
                (a.pivotX - pos.x).toFloat(), (a.pivotY - pos.y).toFloat(),
                (a.pivotZ - pos.z).toFloat(),
                0.0, 0.0, 0.0, py, a.hingeX, a.hingeZ,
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
            !bx.isFinite() || !by.isFinite() || !bz.isFinite()) return
        // Same top-point mount as the payload draw, so the block entity pose and
        // the block model stay together mid-swing.
        pose.translate(
            HangingDrawMath.payloadTopX(ax) - pos.x,
            HangingDrawMath.payloadTopY(ay) - pos.y,
            HangingDrawMath.payloadTopZ(az) - pos.z,
        )
        tmpDir.set(bx - ax, by - ay, bz - az)
        if (tmpDir.lengthSquared() < 1e-8f) tmpDir.set(0f, -1f, 0f) else tmpDir.normalize()
        tmpDir.negate()
        tmpQuat.identity().rotationTo(up, tmpDir)
        pose.hfRotate(tmpQuat)
        pose.translate(-0.5, -1.0, -0.5)
    }
}
