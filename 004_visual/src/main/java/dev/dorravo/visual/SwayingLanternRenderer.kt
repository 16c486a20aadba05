/*
 * Each frame, this code walks the hanging assemblies that HangingLanternIndex reports as drawable
 * and reads their simulated joints, blended between previous and current positions by the partial
 * tick. It submits every block of an assembly as a moved block, posed to follow its own segment.
 * The main pass runs from the COLLECT_SUBMITS callback. The shadow pass comes through submitShadow
 * with no camera state, so it does no behind-view culling, collects no lights and draws no sign
 * text. Scratch vectors, pools and the drawn set are shared mutable state, so calls must not
 * overlap. applyBlockEntityPose replays the same transform relative to a block position, so block
 * entities follow their swinging block.
 */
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

import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * Draws swaying hanging assemblies as moved blocks and applies the same swing
 * to the block entities sharing those assemblies.
 */
object SwayingLanternRenderer {

    /**
     * Rest axis of a block model; rotationTo turns it onto each segment's direction.
     */
    private val up = Vector3f(0f, 1f, 0f)
    /**
     * Scratch direction and rotation, reused by every transform below; a value is only meaningful
     * until the next transform overwrites it.
     */
    private val tmpDir = Vector3f()
    private val tmpQuat = Quaternionf()
    /**
     * Positions already submitted in the current call, so a block listed by two assemblies is
     * drawn once, by whichever assembly is visited first.
     */
    private val drawn = HashSet<BlockPos>(32)
    /**
     * Parallel pools indexed by stateN; they only grow, so a handed-out state is overwritten when
     * a later call reaches that slot again.
     */
    private val statePool = ArrayList<MovingBlockRenderState>(48)
    private val visualPool = ArrayList<BlockPos.MutableBlockPos>(48)
    private val collectPose = PoseStack()
    private val hangingPose = PoseStack()
    /**
     * Biome lookups keyed by packed position, cleared whenever the world's gameTime differs from
     * biomeFrame, so entries live for one game tick.
     */
    private val biomeByPos = Long2ObjectOpenHashMap<Holder<Biome>>()
    private var biomeFrame: Long = Long.MIN_VALUE
    /**
     * Number of pooled states handed out since the start of the current submitHanging call.
     */
    private var stateN = 0
    /**
     * Interpolated joint positions for leafy assemblies, grown to sim.size when too small and
     * never shrunk.
     */
    private var vineJx = FloatArray(32); private var vineJy = FloatArray(32); private var vineJz = FloatArray(32)

    /**
     * Hooks the main-pass submit; also forwards wind, debug, fire and explosion drawing outside
     * the shadow pass.
     */
    fun register() {
        LevelRenderEvents.COLLECT_SUBMITS.register { ctx ->
            val mc = Minecraft.getInstance()
            val world = mc.level ?: return@register
            val cam = ctx.levelState().cameraRenderState
            val submit = ctx.submitNodeCollector()
            val partial = mc.deltaTracker.getGameTimeDeltaPartialTick(false)

            // Hanging blocks are only drawn here when sway is enabled; shadow rendering reaches
            // submitHanging through submitShadow instead.
            if (VisualConfig.hangingSway() && !SwayDraw.inShadowPass()) {
                submitHanging(world, submit, cam, cam.pos.x, cam.pos.y, cam.pos.z, partial, true)
            }
            if (!SwayDraw.inShadowPass()) {
                WindTrails.submit(collectPose, submit, cam.pos, partial)
                WindDebug.submit(collectPose, submit, cam.pos, partial)
                FireDraw.submit(submit, cam.pos, partial)
                ExplosionDraw.submit(submit, cam.pos)
            }
        }
    }

    /**
     * Copies the shadow pose and normal matrices into a fresh stack, so the pushes and pops below
     * never touch the caller's shadowPose.
     */
    fun submitShadow(storage: SubmitNodeStorage, camera: Camera, shadowPose: PoseStack, partial: Float) {
        val world = Minecraft.getInstance().level ?: return
        val pos = camera.position()
        val pose = PoseStack().also {
            it.last().pose().set(shadowPose.last().pose())
            it.last().normal().set(shadowPose.last().normal())
        }
        // full=false selects shadowMax, skips culling and lights, and the null camera state
        // suppresses sign text.
        submitHanging(world, storage, null, pos.x, pos.y, pos.z, partial, false, pose)
    }

    private fun submitHanging(
        world: ClientLevel,
        submit: SubmitNodeCollector,
        cam: CameraRenderState?,
        camX: Double, camY: Double, camZ: Double,
        partial: Float, full: Boolean,
        pose: PoseStack? = null,
    ) {
        // Opens light collection; the matching publish is at the end of this method, and both run
        // only in the full pass.
        if (full) SwayLights.beginFrame()
        val poseStack = pose ?: hangingPose
        SwayDraw.run {
            drawn.clear()
            stateN = 0
            HangingInstanceDraw.begin()
            // Draw budget differs by pass; the !full flag tells the index this is the shadow pass.
            val max = if (full) VisualConfig.drawMax() else VisualConfig.shadowMax()
            HangingLanternIndex.visitDrawn(camX, camY, camZ, max, !full) { entry ->
                // Never hide a lantern the player is grabbing.
                if (full && !SwayGrab.holding(entry.lantern)) {
                    val mc = Minecraft.getInstance()
                    val player = mc.player
                    // The mirrored third-person camera looks back at the player, against the look angle.
                    val look = player?.lookAngle?.let { if (mc.options.cameraType.isMirrored()) it.scale(-1.0) else it }
                    // Culls whole assemblies whose pivot lies behind the look direction, tested
                    // from the camera-relative pivot.
                    if (look != null && SwayLodMath.behindView(
                            entry.pivotX - camX,
                            entry.pivotY - camY,
                            entry.pivotZ - camZ,
                            look.x,
                            look.y,
                            look.z,
                        )
                    ) {
                        return@visitDrawn
                    }
                }
                val sim = SwaySimulation.sim(entry.lantern) ?: return@visitDrawn
                // Part i spans joints i and i+1, so a valid sim has one more joint than parts; for
                // example, 3 blocks need 4 joints. Broken chains are not drawn.
                if (sim.size != entry.ordered.size + 1 || ChainPhysics.isBroken(sim)) return@visitDrawn
                val lod = HangingLanternIndex.lodOf(entry.lantern)
                val pinned = SwayGrab.holding(entry.lantern)
                // Decides once per assembly whether its plain parts may go through the instanced
                // path.
                val useInst = HangingInstanceMath.canInstance(entry.leafy(), entry.hinged(), pinned)
                if (entry.leafy()) {
                    // Grows all three joint buffers together so they stay the same length.
                    if (sim.size > vineJx.size) {
                        vineJx = FloatArray(sim.size); vineJy = FloatArray(sim.size); vineJz = FloatArray(sim.size)
                    }
                    // Every joint is interpolated up front because VineSheet reads the whole
                    // strand, not just the two ends of the current segment.
                    for (k in 0 until sim.size) {
                        vineJx[k] = ChainPhysics.interpolate(sim.px[k], sim.x[k], partial)
                        vineJy[k] = ChainPhysics.interpolate(sim.py[k], sim.y[k], partial)
                        vineJz[k] = ChainPhysics.interpolate(sim.pz[k], sim.z[k], partial)
                    }
                }
                for (i in entry.ordered.indices) {
                    val part = entry.ordered[i]
                    // add returns false for a position drawn earlier in this call, which skips the
                    // duplicate.
                    if (!drawn.add(part)) continue
                    val state = world.getBlockState(part)
                    if (state.isAir) continue
                    // Segment endpoints: a is joint i (upper end for hanging chains) and b is
                    // joint i+1, each blended from the previous tick toward the current one.
                    val ax = ChainPhysics.interpolate(sim.px[i], sim.x[i], partial)
                    val ay = ChainPhysics.interpolate(sim.py[i], sim.y[i], partial)
                    val az = ChainPhysics.interpolate(sim.pz[i], sim.z[i], partial)
                    val bx = ChainPhysics.interpolate(sim.px[i + 1], sim.x[i + 1], partial)
                    val by = ChainPhysics.interpolate(sim.py[i + 1], sim.y[i + 1], partial)
                    val bz = ChainPhysics.interpolate(sim.pz[i + 1], sim.z[i + 1], partial)
                    // A segment with any NaN or infinite coordinate is skipped rather than posed.
                    if (!(ax.isFinite() && ay.isFinite() && az.isFinite() &&
                            bx.isFinite() && by.isFinite() && bz.isFinite())
                    ) continue
                    val rest = entry.ordered[i]
                    val rx = rest.x + 0.5f; val ry = rest.y.toFloat(); val rz = rest.z + 0.5f
                    // The reference point is the bottom-face centre of the block's rest position;
                    // squared limits of 64 and 100 drop a segment whose a end drifted more than 8
                    // blocks or whose b end more than 10.
                    if (dist2(ax, ay, az, rx, ry, rz) > 64f || dist2(bx, by, bz, rx, ry, rz) > 100f) continue
                    poseStack.pushPose()
                    // Hinged signs swing rigidly about the assembly pivot; detail is reduced
                    // unless the LOD is NEAR, and the push above is popped here before moving on.
                    if (HangingBlocks.isHangingSign(state) && entry.hinged()) {
                        val midX = (ax + bx) * 0.5f; val midY = (ay + by) * 0.5f; val midZ = (az + bz) * 0.5f
                        if (full && lod == SwayLod.NEAR) addLight(state, midX, midY, midZ, part)
                        submitHangingSign(
                            poseStack,
                            submit,
                            world,
                            part,
                            state,
                            cam,
                            partial,
                            camX,
                            camY,
                            camZ,
                            entry.pivotX.toFloat(),
                            entry.pivotY.toFloat(),
                            entry.pivotZ.toFloat(),
                            SwaySimulation.hingeAngle(entry.lantern, partial),
                            midX,
                            midY,
                            midZ,
                            entry.hingeX,
                            entry.hingeZ,
                            lod != SwayLod.NEAR,
                        )
                        poseStack.popPose()
                        continue
                    } else if (HangingBlocks.isHangingLantern(state) || entry.kind == SwayKind.PAYLOAD && i == entry.ordered.lastIndex) {
                        poseStack.translate(
                            HangingDrawMath.payloadTopX(ax) - camX,
                            HangingDrawMath.payloadTopY(ay) - camY,
                            HangingDrawMath.payloadTopZ(az) - camZ,
                        )
                        // The direction a→b is negated so the model's up axis points back toward
                        // a. For b straight below a, (0,-1,0) negates to (0,1,0) and the rotation
                        // is identity; a degenerate segment falls back to the same result.
                        tmpDir.set(bx - ax, by - ay, bz - az)
                        if (tmpDir.lengthSquared() < 1.0e-8f) tmpDir.set(0f, -1f, 0f) else tmpDir.normalize()
                        tmpDir.negate()
                        tmpQuat.identity().rotationTo(up, tmpDir)
                        poseStack.hfRotate(tmpQuat)
                        // Shifts the unit block so that its top-face centre sits on the payload
                        // top point computed above.
                        poseStack.translate(-0.5, -1.0, -0.5)
                    } else {
                        if (entry.leafy()) {
                            // STALK parts point from a to b; other leafy parts point from b to a,
                            // like chain links.
                            val grow = entry.kind == SwayKind.STALK
                            val dx: Float; val dy: Float; val dz: Float
                            if (grow) {
                                dx = bx - ax; dy = by - ay; dz = bz - az
                            } else {
                                dx = ax - bx; dy = ay - by; dz = az - bz
                            }
                            val restLen = if (i < sim.rest.size) sim.rest[i] else 1f
                            // Leafy parts keep their rest length instead of stretching with the
                            // simulated distance.
                            val len = restLen
                            val midX = (ax + bx) * 0.5f; val midY = (ay + by) * 0.5f; val midZ = (az + bz) * 0.5f
                            if (full && lod == SwayLod.NEAR) addLight(state, midX, midY, midZ, part)
                            poseStack.translate(midX - camX, midY - camY, midZ - camZ)
                            tmpDir.set(dx, dy, dz)
                            if (tmpDir.lengthSquared() < 1.0e-8f) tmpDir.set(0f, 1f, 0f) else tmpDir.normalize()
                            tmpQuat.identity().rotationTo(up, tmpDir)
                            poseStack.hfRotate(tmpQuat)
                            // Scales along the rotated local y, then centres the unit block on the
                            // segment midpoint.
                            poseStack.scale(1.0f, len, 1.0f)
                            poseStack.translate(-0.5, -0.5, -0.5)
                            // The state is taken before VineSheet attaches strand data to it; in
                            // the shadow pass the block is drawn without that data.
                            val rs = movingState(world, part, state, midX, midY, midZ)
                            if (!SwayDraw.inShadowPass()) VineSheet.attach(
                                rs,
                                part,
                                vineJx,
                                vineJy,
                                vineJz,
                                i,
                                SwayLodMath.vineDrawGrid(lod, VisualConfig.vineGrid()),
                                midX,
                                midY,
                                midZ,
                                tmpDir.x,
                                tmpDir.y,
                                tmpDir.z,
                                len,
                                sim.size,
                            )
                            // Leafy parts are submitted here and skip the light and instancing
                            // steps shared by the other branches below.
                            submit.submitMovingBlock(poseStack, rs, 0)
                            poseStack.popPose()
                            continue
                        }
                        val dx = ax - bx; val dy = ay - by; val dz = az - bz
                        val restLen = if (i < sim.rest.size) sim.rest[i] else 1f
                        // Unlike leafy parts, chain links get a length from HangingDrawMath that
                        // depends on the actual segment vector as well as the rest length.
                        val len = HangingDrawMath.linkVisualLength(dx, dy, dz, restLen)
                        poseStack.translate((ax + bx) * 0.5f - camX, (ay + by) * 0.5f - camY, (az + bz) * 0.5f - camZ)
                        tmpDir.set(dx, dy, dz)
                        if (tmpDir.lengthSquared() < 1.0e-8f) tmpDir.set(0f, 1f, 0f) else tmpDir.normalize()
                        tmpQuat.identity().rotationTo(up, tmpDir)
                        poseStack.hfRotate(tmpQuat)
                        poseStack.scale(1.0f, len, 1.0f)
                        poseStack.translate(-0.5, -0.5, -0.5)
                    }
                    // Midpoint shared by the lantern and link branches, used for light placement
                    // and the moving-block state.
                    val midX = (ax + bx) * 0.5f; val midY = (ay + by) * 0.5f; val midZ = (az + bz) * 0.5f
                    if (full && lod == SwayLod.NEAR) addLight(state, midX, midY, midZ, part)
                    // Short-circuit means no push is attempted when instancing is disallowed; the
                    // biome holder's identity hash is passed along with each instance.
                    val instanced = useInst && HangingInstanceDraw.push(
                        poseStack,
                        part,
                        state,
                        midX,
                        midY,
                        midZ,
                        0,
                        System.identityHashCode(biomeAt(world, part)),
                    )
                    // Parts not taken by the instanced path are submitted one by one.
                    if (!instanced) {
                        val rs = movingState(world, part, state, midX, midY, midZ)
                        submit.submitMovingBlock(poseStack, rs, 0)
                        VisualPerf.tesr()
                    }
                    poseStack.popPose()
                }
            }
            // Runs after every assembly is visited; the callback submits the entries that flush
            // hands back.
            HangingInstanceDraw.flush(poseStack, submit, world) { ps, col, lvl, at, block, mx, my, mz ->
                // Entries handed back by the instanced draw go through the regular moving-block submit.
                val rs = movingState(lvl, at, block, mx, my, mz)
                col.submitMovingBlock(ps, rs, 0)
                VisualPerf.tesr()
            }
        }
        // Publishes the lights gathered since beginFrame, in the full pass only.
        if (full) SwayLights.publish()
    }

    /**
     * Simple mode submits one swinging model. Otherwise a wall sign also submits an unrotated copy
     * at its block position with draw part 1, and its swinging copy uses draw part 4 instead of 0.
     */
    private fun submitHangingSign(
        poseStack: PoseStack,
        submit: SubmitNodeCollector,
        world: ClientLevel,
        part: BlockPos,
        state: net.minecraft.world.level.block.state.BlockState,
        cam: CameraRenderState?,
        partial: Float,
        camX: Double, camY: Double, camZ: Double,
        ax: Float, ay: Float, az: Float, angle: Float,
        midX: Float, midY: Float, midZ: Float,
        hingeX: Float, hingeZ: Float,
        simple: Boolean = false,
    ) {
        val wall = HangingBlocks.isWallHangingSign(state)
        // Vertical model pivot differs between wall and standing hanging signs.
        val hingeY = HangingSignHinge.modelPivotY(wall)

        if (simple) {
            poseStack.pushPose()
            hangOnHinge(poseStack, ax, ay, az, camX, camY, camZ, hingeY, hingeX, hingeZ, angle)
            submit.submitMovingBlock(poseStack, movingState(world, part, state, midX, midY, midZ, 0), 0)
            submitHangingSignText(world, part, poseStack, submit, cam, partial)
            poseStack.popPose()
            return
        }

        if (wall) {
            poseStack.pushPose()
            poseStack.translate(part.x - camX, part.y - camY, part.z - camZ)
            submit.submitMovingBlock(poseStack, movingState(world, part, state, midX, midY, midZ, 1), 0)
            poseStack.popPose()
        }
        poseStack.pushPose()
        hangOnHinge(poseStack, ax, ay, az, camX, camY, camZ, hingeY, hingeX, hingeZ, angle)
        submit.submitMovingBlock(
            poseStack,
            movingState(world, part, state, midX, midY, midZ, if (wall) 4 else 0),
            0,
        )
        submitHangingSignText(world, part, poseStack, submit, cam, partial)
        poseStack.popPose()
    }

    private fun submitHangingSignText(
        world: ClientLevel,
        part: BlockPos,
        poseStack: PoseStack,
        submit: SubmitNodeCollector,
        cam: CameraRenderState?,
        partial: Float,
    ) {
        // Text is only drawn with camera state, which the shadow pass never supplies.
        cam ?: return
        // Needs a sign block entity at the position and extracted render state; if either is
        // missing, no text is drawn.
        val be = world.getBlockEntity(part) as? SignBlockEntity ?: return
        val dispatcher = Minecraft.getInstance().blockEntityRenderDispatcher
        val state = SignTextDraw.extract(dispatcher, be, partial) ?: return
        SignTextDraw.run {
            dispatcher.submit(state, poseStack, submit, cam)
        }
    }

    /**
     * Moves to the hinge point relative to the origin, turns about the hinge axis,
     * then offsets by the model's pivot.
     */
    private fun hangOnHinge(
        poseStack: PoseStack,
        ax: Float,
        ay: Float,
        az: Float,
        originX: Double,
        originY: Double,
        originZ: Double,
        pivotY: Float,
        hingeX: Float,
        hingeZ: Float,
        angle: Float,
    ) {
        poseStack.translate(ax - originX, ay - originY, az - originZ)
        // Angles within 1.0e-5 of zero skip the rotation entirely, leaving the sign in its rest
        // pose.
        if (kotlin.math.abs(angle) > 1.0e-5f) {
            tmpQuat.identity().rotationAxis(angle, hingeX, 0f, hingeZ)
            poseStack.hfRotate(tmpQuat)
        }
        // Places the model point (0.5, pivotY, 0.5) on the hinge, so the turn happens about that
        // point.
        poseStack.translate(-0.5, -pivotY.toDouble(), -0.5)
    }

    /**
     * Registers a light at the segment midpoint only for blocks with positive raw emission.
     */
    private fun addLight(state: net.minecraft.world.level.block.state.BlockState, midX: Float, midY: Float, midZ: Float, part: BlockPos) {
        val light = lightEmission(state)
        if (light > 0) {
            SwayLights.add(midX, midY, midZ, part.x, part.y, part.z, light, state)
        }
    }

    /**
     * Squared distance, so callers compare against squared limits.
     */
    private fun dist2(ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float): Float {
        val dx = ax - bx
        val dy = ay - by
        val dz = az - bz
        return dx * dx + dy * dy + dz * dz
    }

    /**
     * Resolves a biome through the per-tick cache; the first lookup after gameTime changes empties
     * the cache first.
     */
    private fun biomeAt(world: ClientLevel, pos: BlockPos): Holder<Biome> {
        val gt = world.gameTime
        if (gt != biomeFrame) {
            biomeByPos.clear()
            biomeFrame = gt
        }
        val key = pos.asLong()
        biomeByPos.get(key)?.let { return it }
        val b = world.getBiome(pos)
        biomeByPos.put(key, b)
        return b
    }

    /**
     * Takes the next pooled state, allocating a state and its own mutable position only when the
     * pool is exhausted, then refills it for this block.
     */
    private fun movingState(
        world: ClientLevel,
        pos: BlockPos,
        state: net.minecraft.world.level.block.state.BlockState,
        midX: Float, midY: Float, midZ: Float,
        drawPart: Int = 0,
    ): MovingBlockRenderState {
        if (stateN >= statePool.size) {
            val next = MovingBlockRenderState()
            val visual = BlockPos.MutableBlockPos()
            next.blockPos = visual
            statePool += next
            visualPool += visual
        }
        val rs = statePool[stateN]
        val visual = visualPool[stateN]
        stateN++
        visual.set(pos.x, pos.y, pos.z)
        // The seed uses the caller's position, while blockPos is the pooled copy set just above.
        rs.randomSeedPos = pos
        rs.blockPos = visual
        rs.blockState = state
        rs.biome = biomeAt(world, visual)
        rs.cardinalLighting = world.cardinalLighting()
        rs.lightEngine = world.lightEngine
        // Both marks are applied to every state from this pool; drawPart defaults to 0.
        HangingQuadBake.mark(rs)
        SignDrawPart.mark(rs, drawPart)
        return rs
    }

    private fun lightEmission(state: net.minecraft.world.level.block.state.BlockState): Int =
        SwayLights.rawEmission(state)

    /** Block entity shares the same assembly transform as the moved block. */
    fun applyBlockEntityPose(poseStack: PoseStack, pos: BlockPos) {
        // Leaves the pose unchanged when sway is off, the position belongs to no assembly, or
        // there is no simulation.
        if (!VisualConfig.hangingSway()) return
        val entry = HangingLanternIndex.assemblyAt(pos) ?: return
        val sim = SwaySimulation.sim(entry.lantern) ?: return
        val i = entry.ordered.indexOf(pos)
        // indexOf gives -1 for a position not in the assembly; the upper bound keeps joint i+1 in
        // range and matches the part-to-joint pairing used when drawing.
        if (i < 0 || i >= sim.size - 1 || ChainPhysics.isBroken(sim)) return
        val partial = Minecraft.getInstance().deltaTracker.getGameTimeDeltaPartialTick(false)
        if (entry.hinged()) {
            // Same hinge transform as the block's own submit, relative to the block position.
            hangOnHinge(
                poseStack,
                (entry.pivotX - pos.x).toFloat(), (entry.pivotY - pos.y).toFloat(), (entry.pivotZ - pos.z).toFloat(),
                0.0, 0.0, 0.0,
                HangingSignHinge.modelPivotY(entry.wallHinge),
                entry.hingeX, entry.hingeZ,
                SwaySimulation.hingeAngle(entry.lantern, partial),
            )
            return
        }
        // Non-hinged parts get the lantern-style payload transform, measured from the block
        // position instead of the camera.
        val ax = ChainPhysics.interpolate(sim.px[i], sim.x[i], partial)
        val ay = ChainPhysics.interpolate(sim.py[i], sim.y[i], partial)
        val az = ChainPhysics.interpolate(sim.pz[i], sim.z[i], partial)
        val bx = ChainPhysics.interpolate(sim.px[i + 1], sim.x[i + 1], partial)
        val by = ChainPhysics.interpolate(sim.py[i + 1], sim.y[i + 1], partial)
        val bz = ChainPhysics.interpolate(sim.pz[i + 1], sim.z[i + 1], partial)
        if (!(ax.isFinite() && ay.isFinite() && az.isFinite() &&
                bx.isFinite() && by.isFinite() && bz.isFinite())
        ) return
        poseStack.translate(
            HangingDrawMath.payloadTopX(ax) - pos.x,
            HangingDrawMath.payloadTopY(ay) - pos.y,
            HangingDrawMath.payloadTopZ(az) - pos.z,
        )
        tmpDir.set(bx - ax, by - ay, bz - az)
        // Same degenerate-segment fallback as the lantern branch: the negated result is straight
        // up, giving no rotation.
        if (tmpDir.lengthSquared() < 1.0e-8f) tmpDir.set(0f, -1f, 0f) else tmpDir.normalize()
        tmpDir.negate()
        tmpQuat.identity().rotationTo(up, tmpDir)
        poseStack.hfRotate(tmpQuat)
        poseStack.translate(-0.5, -1.0, -0.5)
    }
}
