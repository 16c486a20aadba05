/*
 * Draws volumetric flames and sparks as custom geometry and bends them with wind and the push of
 * recent blasts. Blasts enter through a concurrent queue, so queueBlast can be called from any
 * thread; tick drains that queue into liveBlasts and ages each entry, and submit reads the aged
 * list through blastAt. For each fire recorded in HeatAndFogVolumes, submit folds wind and blast
 * push into one packed attribute int, emits cards shaped by the fire's attachment, then draws
 * sparks. The pose stack and scratch arrays are shared fields, so submit must not be reentered.
 */
package dev.dorravo.visual

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import dev.dorravo.visual.atmosphere.HeatAndFogVolumes
import dev.dorravo.visual.config.VisualConfig
import dev.dorravo.visual.mixin.ParticleMotionAccess
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.sqrt
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import unnamed.BlastImpulse

internal object FireDraw {
    // Queued blasts are moved into liveBlasts by tick(); each entry is x, y, z, radius, age.
    private val pendingBlasts = ConcurrentLinkedQueue<FloatArray>()
    /**
     * A plain ArrayList with no locking, read by blastAt during submit and changed by tick and
     * clear.
     */
    private val liveBlasts = ArrayList<FloatArray>(4)

    /**
     * Also empties FireSparks, so sparks vanish together with the blast state.
     */
    fun clear() { pendingBlasts.clear(); liveBlasts.clear(); FireSparks.clear() }

    // Fire feels shockwaves just like grass.
    fun queueBlast(x: Double, y: Double, z: Double, radius: Float = 8.5f) {
        // Age starts at 0; tick increments b[4] in place on this same array.
        pendingBlasts.add(floatArrayOf(x.toFloat(), y.toFloat(), z.toFloat(), radius, 0f))
    }

    fun tick() {
        // Drains until poll returns null; entries queued while draining are picked up too.
        do {
            val b = pendingBlasts.poll() ?: break
            liveBlasts.add(b)
        } while (true)
        // The index advances only when nothing is removed, since removeAt shifts the next entry
        // into slot i. A new blast is aged in the same tick that moves it, so blastAt sees ages 1
        // through 15: at age 15 the increment gives 16 and the entry is dropped.
        var i = 0
        while (i < liveBlasts.size) {
            val b = liveBlasts[i]
            if (++b[4] >= 16f) liveBlasts.removeAt(i) else i++
        }
    }

    /**
     * Scratch pose and vertex position reused for every flame and spark; each emit pairs pushPose
     * with popPose.
     */
    private val pose = PoseStack()
    private val pos = Vector3f()
    // Reused per flame: no allocation per call.
    private val blastScratch = FloatArray(2)
    /**
     * Filled by FireMath.hullAxes with the half extents along x, y and z.
     */
    private val axesScratch = FloatArray(3)

    fun submit(collector: SubmitNodeCollector, cam: Vec3, partial: Float) {
        // Returning here also skips the sparks.
        if (!VisualConfig.volumetricFire() || GrassMesh.shadersInUse()) return
        // Without a loaded level the time is built from game time 0.
        val gameTime = Minecraft.getInstance().level?.gameTime ?: 0L
        val time = FireMath.fireTime(gameTime, partial)
        val global = ClientWind.world()
        // With no fires, sparks are still drawn before returning.
        if (HeatAndFogVolumes.fireCount <= 0) { submitSparks(collector, cam, time, global); return }
        for (i in 0 until HeatAndFogVolumes.fireCount) {
            val x = HeatAndFogVolumes.fireX[i]
            val y = HeatAndFogVolumes.fireY[i]
            val z = HeatAndFogVolumes.fireZ[i]
            // fireK holds a packed slot from which both the fire kind and its attachment are
            // unpacked.
            val slot = HeatAndFogVolumes.fireK[i].toInt()
            val kind = FireMath.unpackSlotKind(slot)
            val attach = FireMath.unpackSlotAttach(slot)
            val local = ClientWind.at(x, y, z)
            // Windless areas still get global wind: flames never freeze solid.
            var wx = 0f
            var wz = 0f
            if (VisualConfig.windEnabled()) {
                wx = local.dirX * local.strength
                wz = local.dirZ * local.strength
                // Example: local direction (1, 0) at strength 0.05 gives a length of 0.05, under
                // 0.08, so the global wind vector is used instead. With wind disabled both stay 0
                // and only the blast push below applies.
                if (sqrt(wx * wx + wz * wz) < 0.08f) { wx = global.dirX * global.strength; wz = global.dirZ * global.strength }
            }
            // Add the push from nearby blasts.
            val blast = blastAt(x, y, z)
            wx += blast[0]
            wz += blast[1]
            // Hull size for this kind and attachment; width and depth never below 0.05.
            FireMath.hullAxes(kind, attach, axesScratch)
            val halfX = axesScratch[0].coerceAtLeast(0.05f)
            // Height is not clamped, unlike width and depth.
            val halfY = axesScratch[1]
            val halfZ = axesScratch[2].coerceAtLeast(0.05f)
            // Shifts the flame's time by its position; a fire at x = 10, z = 20 runs 1.3 + 1.4 =
            // 2.7 ahead of one at the origin.
            val absTime = time + x * 0.13f + z * 0.07f
            val attr = FireMath.packFireAttr(kind, absTime, wx, wz, attach)
            emitFlame(collector, cam, x, y, z, halfX, halfY, halfZ, attr, attach, FirePipeline.type)
        }
        submitSparks(collector, cam, time, global)
    }

    private fun submitSparks(collector: SubmitNodeCollector, cam: Vec3, time: Float, global: WindSample) {
        FireSparks.forEachAlive(48) { p, kind ->
            val motion = p as ParticleMotionAccess
            val x = motion.getParticleX().toFloat()
            val y = motion.getParticleY().toFloat()
            val z = motion.getParticleZ().toFloat()
            val local = ClientWind.at(x, y, z)
            var wx = 0f
            var wz = 0f
            if (VisualConfig.windEnabled()) {
                wx = local.dirX * local.strength
                wz = local.dirZ * local.strength
                if (sqrt(wx * wx + wz * wz) < 0.08f) { wx = global.dirX * global.strength; wz = global.dirZ * global.strength }
            }
            val blast = blastAt(x, y, z)
            wx += blast[0]
            wz += blast[1]
            // Sparks use their own position factors, and their attribute is packed without an
            // attachment argument.
            val absTime = time + x * 0.31f + z * 0.17f
            val attr = FireMath.packFireAttr(kind, absTime, wx, wz)
            emitSpark(collector, cam, x, y, z, attr)
        }
    }

    // Layer: submit for one flame origin.
    private fun emitFlame(
        collector: SubmitNodeCollector,
        cam: Vec3,
        x: Float,
        y: Float,
        z: Float,
        halfX: Float,
        halfY: Float,
        halfZ: Float,
        attr: Int,
        attach: Int,
        type: RenderType
    ) {
        pose.pushPose()
        pose.translate(x - cam.x, y - cam.y, z - cam.z)
        // Turn the hull for its attachment.
        val yaw = FireMath.hullYaw(attach)
        // The quaternion is built only for a nonzero yaw, so unrotated hulls allocate nothing
        // here.
        if (yaw != 0f) pose.hfRotate(Quaternionf().rotationY(yaw))
        // Scaling by the half extents lets card corners be written in local units from -1 to 1.
        pose.scale(halfX, halfY, halfZ)
        collector.submitCustomGeometry(pose, type) { entry, buffer ->
            val m = entry.pose()
            // Side attachment is checked first, then ceiling; anything else gets the floor cross.
            if (FireMath.isSide(attach)) emitSideCard(m, buffer, attr, halfX, halfY)
            else if (FireMath.isCeiling(attach)) emitCeilingFire(m, buffer, attr, halfX, halfY)
            else emitFloorCross(m, buffer, attr, halfX, halfY)
        }
        pose.popPose()
    }

    // Layer: camera-facing billboard spark.
    private fun emitSpark(collector: SubmitNodeCollector, cam: Vec3, x: Float, y: Float, z: Float, attr: Int) {
        val mc = Minecraft.getInstance()
        val camera = mc.gameRenderer.mainCamera()
        pose.pushPose()
        pose.translate(x - cam.x, y - cam.y, z - cam.z)
        // Applying the camera's rotation turns the local quad plane toward the viewer.
        pose.hfRotate(camera.rotation())
        pose.scale(0.11f, 0.14f, 0.11f)
        collector.submitCustomGeometry(pose, SparkPipeline.type) { entry, buffer ->
            val m = entry.pose()
            emitBillboard(m, buffer, attr)
        }
        pose.popPose()
    }

    // Track: criss-cross. Two crossed planes, each drawn double-sided by emitCard.
    private fun emitFloorCross(m: Matrix4f, c: VertexConsumer, attr: Int, hx: Float, hy: Float) {
        // Each plane runs along one diagonal of the hull footprint, from local height e up to 1.
        val e = 0.04f
        // Bottom edge lifted slightly off the floor.
        emitCard(m, c, attr, hx, hy, -1f, e, -1f, 1f, e, 1f, 1f, 1f, 1f, -1f, 1f, -1f)
        emitCard(m, c, attr, hx, hy, -1f, e, 1f, 1f, e, -1f, 1f, 1f, -1f, -1f, 1f, 1f)
    }

    // Layer: the cross plus a horizontal card on top.
    private fun emitCeilingFire(m: Matrix4f, c: VertexConsumer, attr: Int, hx: Float, hy: Float) {
        emitFloorCross(m, c, attr, hx, hy)
        // Horizontal card at local height 1 spanning the full footprint, added on top of the
        // cross.
        emitCard(m, c, attr, hx, hy, -1f, 1f, -1f, 1f, 1f, -1f, 1f, 1f, 1f, -1f, 1f, 1f)
    }

    // Handle: one wall card; its double face reaches both viewing sides.
    private fun emitSideCard(m: Matrix4f, c: VertexConsumer, attr: Int, hx: Float, hy: Float) {
        val e = 0.04f
        val depth = 0.35f
        // A single vertical plane at local z = 0.35, so after scaling it sits 0.35 * halfZ from
        // the hull centre; x spans -1 to 1 and y runs from e to 1.
        emitCard(m, c, attr, hx, hy, -1f, e, depth, 1f, e, depth, 1f, 1f, depth, -1f, 1f, depth)
    }

    // Layer: double-sided card. The second quad reverses the winding; both carry
    // the same local corners in their normals.
    private fun emitCard(
        m: Matrix4f,
        c: VertexConsumer,
        attr: Int,
        hx: Float,
        hy: Float,
        lx0: Float,
        ly0: Float,
        lz0: Float,
        lx1: Float,
        ly1: Float,
        lz1: Float,
        lx2: Float,
        ly2: Float,
        lz2: Float,
        lx3: Float,
        ly3: Float,
        lz3: Float,
    ) {
        emitQuad(m, c, attr, hx, hy, lx0, ly0, lz0, lx1, ly1, lz1, lx2, ly2, lz2, lx3, ly3, lz3)
        // Corners go 0, 3, 2, 1 here; each card thus writes eight vertices, sixteen for the floor
        // cross and twenty-four for the ceiling fire.
        emitQuad(m, c, attr, hx, hy, lx0, ly0, lz0, lx3, ly3, lz3, lx2, ly2, lz2, lx1, ly1, lz1)
    }

    private fun emitBillboard(m: Matrix4f, c: VertexConsumer, attr: Int) {
        // Corners in order (-1,-1), (1,-1), (1,1), (-1,1); the same pair is written as UV and as
        // normal.
        emitSparkVert(m, c, attr, -1f, -1f)
        emitSparkVert(m, c, attr, 1f, -1f)
        emitSparkVert(m, c, attr, 1f, 1f)
        emitSparkVert(m, c, attr, -1f, 1f)
    }

    private fun emitSparkVert(m: Matrix4f, c: VertexConsumer, attr: Int, u: Float, v: Float) {
        m.transformPosition(u, v, 0f, pos)
        // The colour slot carries the packed attribute int from packFireAttr rather than a colour.
        c.addVertex(pos.x, pos.y, pos.z).setColor(attr).setUv(u, v).setNormal(u, v, 0f)
    }

    private fun emitQuad(
        m: Matrix4f,
        c: VertexConsumer,
        attr: Int,
        hx: Float,
        hy: Float,
        lx0: Float,
        ly0: Float,
        lz0: Float,
        lx1: Float,
        ly1: Float,
        lz1: Float,
        lx2: Float,
        ly2: Float,
        lz2: Float,
        lx3: Float,
        ly3: Float,
        lz3: Float,
    ) {
        emitVert(m, c, attr, hx, hy, lx0, ly0, lz0)
        emitVert(m, c, attr, hx, hy, lx1, ly1, lz1)
        emitVert(m, c, attr, hx, hy, lx2, ly2, lz2)
        emitVert(m, c, attr, hx, hy, lx3, ly3, lz3)
    }

    private fun emitVert(m: Matrix4f, c: VertexConsumer, attr: Int, hx: Float, hy: Float, lx: Float, ly: Float, lz: Float) {
        // UV carries the hull size; the normal carries the local corner.
        m.transformPosition(lx, ly, lz, pos)
        // The packed attribute goes in the colour slot, and every vertex of one flame gets the
        // same UV.
        c.addVertex(pos.x, pos.y, pos.z).setColor(attr).setUv(hx, hy).setNormal(lx, ly, lz)
    }

    /**
     * Sums the horizontal push of every live blast whose falloff at this point is positive and
     * returns the shared blastScratch, which the next call overwrites, so callers read it at once.
     * Power is grassPower of the blast's age times 6.8, and the push points away from the blast
     * centre along dx and dz, each divided by the full 3D distance. Example: a fire 3 blocks east
     * at the same height gets the whole power * fall on x; at the same distance straight above, dx
     * and dz are 0 and it gets none.
     */
    private fun blastAt(x: Float, y: Float, z: Float): FloatArray {
        blastScratch[0] = 0f
        blastScratch[1] = 0f
        for (i in 0 until liveBlasts.size) {
            val b = liveBlasts[i]
            val dx = x - b[0]
            val dy = y - b[1]
            val dz = z - b[2]
            val dist = sqrt(dx * dx + dy * dy + dz * dz)
            val fall = BlastImpulse.falloff(dist, b[3])
            if (fall <= 0f) continue
            val power = BlastImpulse.grassPower(b[4].toInt()) * 6.8f
            // At the centre the direction is undefined, so the whole push goes to +x.
            if (dist < 0.001f) { blastScratch[0] += power * fall; continue }
            blastScratch[0] += dx / dist * power * fall
            blastScratch[1] += dz / dist * power * fall
        }
        return blastScratch
    }
}
