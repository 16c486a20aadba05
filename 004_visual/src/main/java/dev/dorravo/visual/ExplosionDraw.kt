/*
 * Each call to submit gathers the live blasts that are still inside their drawing window and
 * within draw range into a reused queue. It sorts that queue by camera distance and hands at most
 * four blasts to draw. draw sends each blast either to a single far-flash quad or to the near path
 * of smoke puffs plus fireball core. emitQuads turns each of those pieces into one camera-facing
 * quad whose vertices carry packed attributes. The pose stack, vertex vector, offset array and
 * queue are object fields that every call shares and reuses.
 */
package dev.dorravo.visual

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer

import dev.dorravo.visual.config.VisualConfig

import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.world.phys.Vec3

import org.joml.Matrix4f
import org.joml.Vector3f

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Draws live blasts as camera-facing billboards: a fireball ([ExplosionPipeline]) and, at near range,
 * smoke puffs ([ExplosionSmokePipeline]); far blasts get only a flash. Skipped while shaders are in use.
 */
object ExplosionDraw {

    /**
     * @property ageSec blast age in seconds at submit.
     * @property dist distance from the camera at submit.
     */
    private class Queued(val x: Float, val y: Float, val z: Float, val radius: Float, val yield: Float, val seed: Int, val ageSec: Float, val dist: Float)

    /**
     * Scratch state is reused so no objects are allocated per quad. Each quad pushes the pose and
     * pops it again afterward.
     */
    private val pose = PoseStack()
    private val pos = Vector3f()
    private val offset = FloatArray(3)
    /**
     * The capacity of 6 is only an initial size. The list grows when more blasts are live and is
     * cleared at the start of every submit.
     */
    private val queue = ArrayList<Queued>(6)

    fun submit(collector: SubmitNodeCollector, cam: Vec3) {
        if (!ExplosionFx.enabled() || GrassMesh.shadersInUse()) return
        queue.clear()
        ExplosionFx.forEachLive { blast, ageSec ->
            if (!ExplosionMath.stillDrawing(ageSec)) return@forEachLive
            val dx = blast.x - cam.x.toFloat()
            val dy = blast.y - cam.y.toFloat()
            val dz = blast.z - cam.z.toFloat()
            // The camera distance is stored in Queued, so the sort and the near/far choice reuse
            // it without computing it again.
            val dist = sqrt(dx * dx + dy * dy + dz * dz)
            if (!ExplosionMath.shouldDraw(dist)) return@forEachLive
            queue.add(Queued(blast.x, blast.y, blast.z, blast.radius, blast.yield, blast.seed, ageSec, dist))
        }
        if (queue.isEmpty()) return
        // Nearest first so the draw cap keeps the closest blasts.
        if (queue.size > 1) queue.sortBy { it.dist }
        /**
         * live counts every queued blast, including those beyond the four that get drawn, and
         * feeds the smoke density check.
         */
        val live = queue.size
        val quality = VisualConfig.explosionQuality()
        for (q in 0 until minOf(queue.size, 4)) draw(collector, cam, queue[q], quality, live)
    }

    private fun draw(collector: SubmitNodeCollector, cam: Vec3, b: Queued, quality: Int, live: Int) {
        val yN = ExplosionMath.yieldNorm(b.yield)
        if (!ExplosionMath.shouldDrawNear(b.dist)) {            // far blasts get only the flash
            drawFar(collector, cam, b, yN)
            return
        }

        // Smoke first, so the fireball is submitted after it; the puffs rise with age.
        val smokeAlpha = ExplosionMath.smokeAlpha(b.ageSec)
        if (smokeAlpha > 0.02f && ExplosionMath.shouldDrawSmoke(b.dist, live)) {
            val smokeScale = ExplosionMath.smokeScale(b.radius, b.yield, b.ageSec)
            // The puffs rise with age. At smokeScale 10 and age 1 s, riseY = 10 * (0.22 + 0.32) =
            // 5.4.
            val riseY = smokeScale * (0.22f + b.ageSec * 0.32f)
            // Age is mapped so that 0.06 s gives 0 and 4.5 s gives 1. For example, 2.28 s gives
            // (2.28 - 0.06) / 4.44 = 0.5.
            val age01 = ((b.ageSec - 0.06f) / 4.44f).coerceIn(0f, 1f)
            repeat(ExplosionMath.smokePuffs(quality)) { i ->
                ExplosionMath.puffOffset(b.seed + 90, i, smokeScale * 0.22f, riseY, offset)
                val puff = ExplosionMath.puffSize(smokeScale, b.seed, i, 0.55f)
                emitQuads(
                    collector, cam, b.x + offset[0], b.y + offset[1], b.z + offset[2], puff,
                    ExplosionMath.packAttr(3, age01, yN, b.seed + i * 3),
                    ExplosionSmokePipeline.type,
                )
            }
        }

        // Hot fireball core.
        val fireAlpha = ExplosionMath.fireballAlpha(b.ageSec, b.yield)
        if (fireAlpha > 0.02f) {
            // The fireball age is normalised over 1.15 s, so 0.575 s gives 0.5 and any older age
            // clamps to 1.
            val age01 = (b.ageSec / 1.15f).coerceIn(0f, 1f)
            emitQuads(
                collector, cam, b.x, b.y, b.z,
                ExplosionMath.fireballScale(b.radius, b.yield, b.ageSec),
                ExplosionMath.packAttr(1, age01, yN, b.seed),
                ExplosionPipeline.type,
            )
        }
    }

    private fun drawFar(collector: SubmitNodeCollector, cam: Vec3, b: Queued, yN: Float) {
        // The far quad is skipped only when both the fireball alpha and the flash alpha have
        // fallen below 0.02.
        if (ExplosionMath.fireballAlpha(b.ageSec, b.yield) < 0.02f && ExplosionMath.flashAlpha(b.ageSec) < 0.02f) return
        val age01 = (b.ageSec / 1.15f).coerceIn(0f, 1f)
        emitQuads(
            collector, cam, b.x, b.y, b.z,
            ExplosionMath.farFlashScale(b.radius, b.yield, b.ageSec),
            ExplosionMath.packAttr(4, age01, yN, b.seed),
            ExplosionPipeline.type,
        )
    }

    /** Billboard the four corners of a 1-unit quad facing the camera at scale [s] and queue the submit. */
    private fun emitQuads(collector: SubmitNodeCollector, cam: Vec3, x: Float, y: Float, z: Float, s: Float, attr: Int, type: RenderType) {
        val cameraRotation = Minecraft.getInstance().gameRenderer.mainCamera().rotation()
        // Floored at 0.05, so a zero or negative size still yields a tiny quad and a positive uv
        // value.
        val scale = s.coerceAtLeast(0.05f)
        val dx = x - cam.x.toFloat()
        val dy = y - cam.y.toFloat()
        val dz = z - cam.z.toFloat()
        // Floored so that a blast exactly at the camera never sends a zero distance into the uv.
        val dist = max(0.05f, sqrt(dx * dx + dy * dy + dz * dz))
        pose.pushPose()
        pose.translate(dx, dy, dz)
        // The quad is moved to its camera-relative position, turned by the camera rotation so it
        // faces the view, and then scaled.
        pose.hfRotate(cameraRotation)
        pose.scale(scale, scale, scale)
        collector.submitCustomGeometry(pose, type) { entry, buf ->
            val m = entry.pose()
            // The corners go (-1,-1), (1,-1), (1,1), (-1,1), walking the quad's perimeter in
            // order.
            emitCorner(m, buf, attr, scale, dist, -1f, -1f)
            emitCorner(m, buf, attr, scale, dist, 1f, -1f)
            emitCorner(m, buf, attr, scale, dist, 1f, 1f)
            emitCorner(m, buf, attr, scale, dist, -1f, 1f)
        }
        pose.popPose()
    }

    private fun emitCorner(m: Matrix4f, buf: VertexConsumer, attr: Int, scale: Float, dist: Float, u: Float, v: Float) {
        // Corners sit at ±1 in unit space, so a scale of 3 makes the quad 6 units wide.
        m.transformPosition(u, v, 0f, pos)
        buf.addVertex(pos.x, pos.y, pos.z)
            .setColor(attr).setUv(scale, dist).setNormal(u, v, 0f)  // normal.xy = corner; uv carries scale and distance
    }
}
