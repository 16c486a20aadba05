package dev.dorravo.visual

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer
import dev.dorravo.visual.atmosphere.HeatAndFogVolumes
import dev.dorravo.visual.config.VisualConfig
import dev.dorravo.visual.mixin.ParticleMotionAccess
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

/**
 * Dibuja las llamas volumétricas ([FireMath]) y las brasas sobre [HeatAndFogVolumes].
 * Llamas: una pieza por emisor, orientada al viento efectivo (micro-viento local
 * muestreado en el emisor, o brisa global si hay calma local, más el empuje de explosiones)
 * y a la superficie. Brasas: billboards orientados a cámara.
 * Apagada cuando hay shaders en uso.
 */
object FireDraw {
    /**
     * Blasts can be queued from any thread; only tick moves them into liveBlasts, so blastAt never
     * reads a list that queueBlast is appending to.
     */
    private val pendingBlasts = ConcurrentLinkedQueue<FloatArray>()
    /**
     * Each entry is [x, y, z, radius, age in ticks].
     */
    private val liveBlasts = ArrayList<FloatArray>(4)

    /**
     * Scratch objects are reused on every call instead of being allocated per vertex.
     */
    private val pose = PoseStack()
    private val pos = Vector3f()
    /**
     * blastAt returns this array itself, so its values are overwritten by the next blastAt call.
     */
    private val blastScratch = FloatArray(2)
    private val axesScratch = FloatArray(3)

    fun clear() {
        pendingBlasts.clear()
        liveBlasts.clear()
        FireSparks.clear()
    }

    /** Encola un impulso radial de explosión; [tick] lo incorpora. */
    fun queueBlast(x: Double, y: Double, z: Double, radius: Float = 8.5f) {
        pendingBlasts.add(floatArrayOf(x.toFloat(), y.toFloat(), z.toFloat(), radius, 0f))
    }

    /** Incorpora los impulsos encolados y envejece los vivos; caducan a los 16 tics. */
    fun tick() {
        while (true) {
            val next = pendingBlasts.poll() ?: break
            liveBlasts.add(next)
        }
        // The index advances only when nothing is removed, since removeAt shifts the next entry
        // into slot i.
        var i = 0
        while (i < liveBlasts.size) {
            val b = liveBlasts[i]
            b[4] = b[4] + 1f
            // blastAt sees a blast at ages 1 to 15; at 16 it is dropped.
            if (b[4] >= 16f) liveBlasts.removeAt(i) else i++
        }
    }

    fun submit(collector: SubmitNodeCollector, cam: Vec3, partial: Float) {
        if (!VisualConfig.volumetricFire() || GrassMesh.shadersInUse()) return
        // Without a level the time base is 0, so the animation still gets a defined value.
        val time = FireMath.fireTime(Minecraft.getInstance().level?.gameTime ?: 0L, partial)
        val globalWind = ClientWind.world()
        // With no fire emitters, sparks are still drawn.
        if (HeatAndFogVolumes.fireCount <= 0) {
            submitSparks(collector, cam, time, globalWind)
            return
        }
        // Llamas: no se cullean por distancia al emisor.
        for (i in 0 until HeatAndFogVolumes.fireCount) {
            val x = HeatAndFogVolumes.fireX[i]
            val y = HeatAndFogVolumes.fireY[i]
            val z = HeatAndFogVolumes.fireZ[i]
            val slotBits = HeatAndFogVolumes.fireK[i].toInt()
            val kind = FireMath.unpackSlotKind(slotBits)
            val attach = FireMath.unpackSlotAttach(slotBits)
            // Viento efectivo: micro-viento local del emisor; si hay calma local, brisa global.
            // Más el empuje radial de explosiones.
            val local = ClientWind.at(x.toDouble(), y.toDouble(), z.toDouble())
            var wx = 0f
            var wz = 0f
            // With wind disabled, only the blast push bends the flame.
            if (VisualConfig.windEnabled()) {
                wx = local.dirX * local.strength
                wz = local.dirZ * local.strength
                // Local wind under 0.08 counts as calm and is replaced by the global breeze; e.g.
                // a local magnitude of 0.05 with a global strength of 0.3 gives 0.3.
                if (sqrt(wx * wx + wz * wz) < 0.08f) {
                    wx = globalWind.dirX * globalWind.strength
                    wz = globalWind.dirZ * globalWind.strength
                }
            }
            val blast = blastAt(x, y, z)
            wx += blast[0]
            wz += blast[1]
            FireMath.hullAxes(kind, attach, axesScratch)
            // Mínimo 0.05 de espesor para que la llama no se aplaste a cero.
            val along = axesScratch[0].coerceAtLeast(0.05f)
            // Height is not clamped.
            val h = axesScratch[1]
            val depth = axesScratch[2].coerceAtLeast(0.05f)
            // Position offsets the phase so neighbouring fires don't flicker in step; x=10, z=20
            // adds 1.3 + 1.4 = 2.7.
            val attr = FireMath.packFireAttr(kind, time + x * 0.13f + z * 0.07f, wx, wz, attach)
            emitFlame(collector, cam, x, y, z, along, h, depth, attr, attach, FirePipeline.type)
        }
        submitSparks(collector, cam, time, globalWind)
    }

    /** Brasas: un billboard por partícula viva, con el mismo viento efectivo que las llamas. */
    private fun submitSparks(collector: SubmitNodeCollector, cam: Vec3, time: Float, globalWind: WindSample) {
        FireSparks.forEachAlive(48) { p, kind ->
            val acc = p as ParticleMotionAccess
            val x = acc.particleX.toFloat()
            val y = acc.particleY.toFloat()
            val z = acc.particleZ.toFloat()
            val local = ClientWind.at(x.toDouble(), y.toDouble(), z.toDouble())
            var wx = 0f
            var wz = 0f
            if (VisualConfig.windEnabled()) {
                wx = local.dirX * local.strength
                wz = local.dirZ * local.strength
                if (sqrt(wx * wx + wz * wz) < 0.08f) {
                    wx = globalWind.dirX * globalWind.strength
                    wz = globalWind.dirZ * globalWind.strength
                }
            }
            val blast = blastAt(x, y, z)
            wx += blast[0]
            wz += blast[1]
            // Sparks use other phase weights and no attach value.
            val attr = FireMath.packFireAttr(kind, time + x * 0.31f + z * 0.17f, wx, wz)
            emitSpark(collector, cam, x, y, z, attr)
        }
    }

    private fun emitFlame(
        collector: SubmitNodeCollector, cam: Vec3,
        fx: Float, fy: Float, fz: Float,
        along: Float, h: Float, depth: Float, attr: Int, attach: Int, type: RenderType,
    ) {
        pose.pushPose()
        // Translating relative to the camera keeps float coordinates small near the viewer.
        pose.translate(fx - cam.x, fy - cam.y, fz - cam.z)
        val yaw = FireMath.hullYaw(attach)
        if (yaw != 0f) pose.hfRotate(Quaternionf().rotationY(yaw))
        pose.scale(along, h, depth) // [-1,1]³ → semi-ejes
        collector.submitCustomGeometry(pose, type) { pe, vc ->
            val m = pe.pose()
            if (FireMath.isSide(attach)) {
                // Lateral: una sola cortina vertical.
                emitSideCard(m, vc, attr, along, h)
            } else if (FireMath.isCeiling(attach)) {
                // Techo: cruz vertical más una cúpula arriba.
                emitCeilingFire(m, vc, attr, along, h)
            } else {
                // Anything that is neither side nor ceiling is drawn as a floor cross.
                emitFloorCross(m, vc, attr, along, h)
            }
        }
        pose.popPose()
    }

    private fun emitSpark(collector: SubmitNodeCollector, cam: Vec3, fx: Float, fy: Float, fz: Float, attr: Int) {
        val camera = Minecraft.getInstance().gameRenderer.mainCamera()
        pose.pushPose()
        pose.translate(fx - cam.x, fy - cam.y, fz - cam.z)
        // The camera rotation turns the unit quad to face the viewer.
        pose.hfRotate(camera.rotation())
        pose.scale(0.11f, 0.14f, 0.11f)
        collector.submitCustomGeometry(pose, SparkPipeline.type) { pe, vc -> emitBillboard(pe.pose(), vc, attr) }
        pose.popPose()
    }

    /** 2 planos verticales cruzados en diagonal, apoyados justo sobre el suelo.
     *  Winding irrelevante: pipeline cull=false. */
    private fun emitFloorCross(m: Matrix4f, vc: VertexConsumer, attr: Int, along: Float, h: Float) {
        // This is local y, scaled by h, so the card starts 0.04·h above the emitter origin.
        val floorY = 0.04f
        emitCard(m, vc, attr, along, h,
            -1f, floorY, -1f,  1f, floorY, 1f,  1f, 1f, 1f,  -1f, 1f, -1f)
        emitCard(m, vc, attr, along, h,
            -1f, floorY, 1f,  1f, floorY, -1f,  1f, 1f, -1f,  -1f, 1f, 1f)
    }

    /** Cruz de suelo más una cúpula horizontal en +Y. */
    private fun emitCeilingFire(m: Matrix4f, vc: VertexConsumer, attr: Int, along: Float, h: Float) {
        emitFloorCross(m, vc, attr, along, h)
        emitCard(m, vc, attr, along, h,
            -1f, 1f, -1f,  1f, 1f, -1f,  1f, 1f, 1f,  -1f, 1f, 1f) // cúpula +Y
    }

    /** Cortina lateral: una cara vertical a lo largo del eje X, en z fijo. */
    private fun emitSideCard(m: Matrix4f, vc: VertexConsumer, attr: Int, along: Float, h: Float) {
        val floorY = 0.04f
        // This is local z, scaled by depth, so the curtain sits 0.35·depth off the emitter along
        // +Z.
        val z0 = 0.35f
        emitCard(m, vc, attr, along, h,
            -1f, floorY, z0,  1f, floorY, z0,  1f, 1f, z0,  -1f, 1f, z0)
    }

    private fun emitCard(
        m: Matrix4f, vc: VertexConsumer, attr: Int, fx: Float, fy: Float,
        ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float,
        cx: Float, cy: Float, cz: Float, dx: Float, dy: Float, dz: Float,
    ) {
        emitQuad(m, vc, attr, fx, fy, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz)
        // Same corners with b and d swapped, so each card is sent twice with opposite winding.
        emitQuad(m, vc, attr, fx, fy, ax, ay, az, dx, dy, dz, cx, cy, cz, bx, by, bz)
    }

    /** Quad orientado a cámara; uv y normal llevan la esquina en [-1,1]. */
    private fun emitBillboard(m: Matrix4f, vc: VertexConsumer, attr: Int) {
        emitSparkVert(m, vc, attr, -1f, -1f)
        emitSparkVert(m, vc, attr, 1f, -1f)
        emitSparkVert(m, vc, attr, 1f, 1f)
        emitSparkVert(m, vc, attr, -1f, 1f)
    }

    private fun emitSparkVert(m: Matrix4f, vc: VertexConsumer, attr: Int, x: Float, y: Float) {
        m.transformPosition(x, y, 0f, pos)
        vc.addVertex(pos.x, pos.y, pos.z)
            .setColor(attr)
            .setUv(x, y)
            .setNormal(x, y, 0f)
    }

    /** El normal del vértice lleva su posición local en [-1,1]³, no la normal geométrica;
     *  uv lleva los semi-ejes de la pieza. */
    private fun emitQuad(
        m: Matrix4f, vc: VertexConsumer, attr: Int, fx: Float, fy: Float,
        ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float,
        cx: Float, cy: Float, cz: Float, dx: Float, dy: Float, dz: Float,
    ) {
        emitVert(m, vc, attr, fx, fy, ax, ay, az)
        emitVert(m, vc, attr, fx, fy, bx, by, bz)
        emitVert(m, vc, attr, fx, fy, cx, cy, cz)
        emitVert(m, vc, attr, fx, fy, dx, dy, dz)
    }

    private fun emitVert(m: Matrix4f, vc: VertexConsumer, attr: Int, fx: Float, fy: Float, x: Float, y: Float, z: Float) {
        m.transformPosition(x, y, z, pos)
        vc.addVertex(pos.x, pos.y, pos.z)
            .setColor(attr)
            .setUv(fx, fy)
            .setNormal(x, y, z)
    }

    /** Suma en XZ el empuje radial de los impulsos de explosión vivos sobre el punto dado. */
    private fun blastAt(x: Float, y: Float, z: Float): FloatArray {
        blastScratch[0] = 0f
        blastScratch[1] = 0f
        for (i in 0 until liveBlasts.size) {
            val b = liveBlasts[i]
            val dx = x - b[0]
            val dy = y - b[1]
            val dz = z - b[2]
            // Distance is measured in 3D, but only X and Z receive push.
            val dist = sqrt(dx * dx + dy * dy + dz * dz)
            val fall = BlastImpulse.falloff(dist, b[3])
            // Points outside the falloff add nothing.
            if (fall <= 0f) continue
            // Fuerza compartida con la hierba (BlastImpulse.grassPower); la llama aplica
            // su propio multiplicador de empuje.
            var mag = BlastImpulse.grassPower(b[4].toInt()) * 6.8f
            // At the blast centre the direction is undefined, so the whole push goes along +X
            // instead of dividing by a near-zero distance.
            if (dist < 1e-3f) blastScratch[0] += mag * fall
            else {
                // Unit XZ direction away from the centre, scaled by strength and falloff.
                blastScratch[0] += dx / dist * mag * fall
                blastScratch[1] += dz / dist * mag * fall
            }
        }
        return blastScratch
    }
}
