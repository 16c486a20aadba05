/*
 * Runs a heat-shimmer post-processing chain once per frame after the level is drawn, and feeds it
 * a uniform buffer this object owns. On each call, afterLevel checks its gates and looks up the
 * chain. It then has ensureWritableUbo put its own buffer into the first pass in place of the
 * "AtmosphereConfig" buffer, has writeUbo fill that buffer, and runs the chain on the main render
 * target. writeUbo stores the camera matrix in viewProj, and projectUv reads it later in the same
 * call, so the order matters. Eight failed frames in a row turn the pass off until clear runs.
 */
package dev.dorravo.visual.atmosphere

import com.mojang.blaze3d.buffers.GpuBuffer
import com.mojang.blaze3d.buffers.Std140Builder
import com.mojang.blaze3d.resource.GraphicsResourceAllocator
import com.mojang.blaze3d.systems.RenderSystem
import dev.dorravo.visual.AtmosphereMath
import dev.dorravo.visual.GrassMesh
import dev.dorravo.visual.config.VisualConfig
import dev.dorravo.visual.mixin.GameRendererAccess
import dev.dorravo.visual.mixin.PostChainAccess
import dev.dorravo.visual.mixin.PostPassAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import net.minecraft.client.Camera
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.LevelTargetBundle
import net.minecraft.client.renderer.PostChain
import net.minecraft.resources.Identifier
import org.joml.Matrix4f
import org.joml.Vector4f
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * World-space heat shimmer: a screen post-process run after level rendering. Heat columns come
 * from the shared [dev.dorravo.visual.atmosphere.HeatAndFogVolumes] registry. The pass is
 * skipped entirely while an Iris shader pack is active.
 */
object AtmospherePost {
    private val log: Logger = LoggerFactory.getLogger("DorraVoVisual")
    private val chainId: Identifier = Identifier.fromNamespaceAndPath("dorravo-visual", "atmosphere")

    /**
     * Size of the std140 layout written in writeUbo: 16 (camera and time) + 64 (matrix) + 8×16
     * (columns) + 4×16 (strengths and distances) + 3×16 (zeros) + 16 (flags) = 336.
     */
    private const val UBO_BYTES = 336
    private const val UBO_USAGE = 136

    /**
     * Set only by fail and cleared only by clear; checked first in afterLevel so a turned-off pass
     * costs nothing.
     */
    @Volatile private var disabled = false
    /**
     * Never reset by clear, so after the first fatal failure has been logged, later errors and
     * failures stay silent.
     */
    private var logged = false
    private var missingLogged = false
    private var shadersLogged = false
    private var ranLogged = false
    /**
     * Counts failed frames in a row; any successful frame resets it to 0.
     */
    private var failStreak = 0
    /**
     * The buffer this object created; ensureWritableUbo compares it by identity with the pass's
     * current buffer to tell whether the chain has been rebuilt.
     */
    private var uboGpu: GpuBuffer? = null

    /**
     * Reused every frame; writeUbo clears it and rebuilds the contents from position 0.
     */
    private val ubo = ByteBuffer.allocateDirect(UBO_BYTES).order(ByteOrder.nativeOrder())
    private val viewProj = Matrix4f()
    private val invViewProj = Matrix4f()
    private val clipTmp = Vector4f()

    /**
     * Drops the owned buffer reference, so the next frame installs a fresh buffer in whatever
     * chain is loaded.
     */
    fun clear() {
        uboGpu = null
        disabled = false
        failStreak = 0
        missingLogged = false
        shadersLogged = false
        ranLogged = false
    }

    /**
     * The renderer arrives untyped and is cast inside the try, so a wrong type counts as a failed
     * frame.
     */
    fun afterLevel(renderer: Any, delta: DeltaTracker) {
        if (disabled) return
        if (GrassMesh.shadersInUse()) {
            if (!shadersLogged) {
                shadersLogged = true
                log.info("Horizon Frontier Visual: atmosphere off — Iris shader pack is active")
            }
            return
        }
        if (!VisualConfig.heatHaze()) return
        if (!HeatAndFogVolumes.active()) return

        val mc = Minecraft.getInstance()
        if (mc.level == null || mc.player == null) return
        try {
            val gameRenderer = renderer as GameRenderer
            val chain = mc.shaderManager.getPostChain(chainId, LevelTargetBundle.MAIN_TARGETS)
            if (chain == null) {
                if (!missingLogged) {
                    missingLogged = true
                    log.warn("Horizon Frontier Visual: atmosphere post chain missing")
                }
                return
            }
            // Reset so that a chain which disappears again is reported again.
            missingLogged = false
            // Must come before writeUbo, which does nothing while uboGpu is still null.
            ensureWritableUbo(chain)
            writeUbo(gameRenderer, delta)
            val pool = (gameRenderer as GameRendererAccess).`dorravo$resourcePool`() as GraphicsResourceAllocator
            chain.process(gameRenderer.mainRenderTarget(), pool)
            failStreak = 0
            if (!ranLogged) {
                ranLogged = true
                log.info("Horizon Frontier Visual: atmosphere pass running (heat={})", HeatAndFogVolumes.heatCount)
            }
        } catch (e: Throwable) {
            // If eight throws happen in a row, the eighth calls fail; each of the first seven logs
            // a warning with its count, as long as fail has not yet logged.
            failStreak++
            if (failStreak >= 8) fail("atmosphere post failed", e)
            else if (!logged) log.warn("Horizon Frontier Visual: atmosphere post error ({}/8)", failStreak, e)
        }
    }

    private fun ensureWritableUbo(chain: PostChain) {
        val passes = (chain as PostChainAccess).`dorravo$passes`()
        if (passes.isEmpty()) return fail("atmosphere post has no passes")
        val pass = passes[0]
        val custom = (pass as PostPassAccess).`dorravo$customUniforms`()
        val current = custom["AtmosphereConfig"] ?: return fail("atmosphere UBO missing")
        // The chain still holds our buffer, so there is nothing to replace; a reloaded chain
        // brings its own buffer and falls through.
        if (uboGpu != null && current === uboGpu) return
        val replacement = RenderSystem.getDevice().createBuffer({ "hf-atmosphere-ubo" }, UBO_USAGE, UBO_BYTES.toLong())
        custom["AtmosphereConfig"] = replacement
        // The chain's original buffer is closed once it has been swapped out, and any error from
        // close is ignored.
        runCatching { current.close() }
        uboGpu = replacement
    }

    private fun writeUbo(renderer: GameRenderer, deltaTracker: DeltaTracker) {
        val gpu = uboGpu ?: return
        val camera: Camera = renderer.mainCamera()
        val pos = camera.position()
        // This fills viewProj, which projectUv later reads through putHeatColumn.
        camera.getViewRotationProjectionMatrix(viewProj)
        invViewProj.set(viewProj).invert()
        val level = mc().level
        // Ticks plus the partial tick, e.g. 1200 + 0.25 = 1200.25; with no level it is the partial
        // tick alone.
        val time = (level?.gameTime ?: 0L).toFloat() + deltaTracker.getGameTimeDeltaPartialTick(false)
        val zZero = if (RenderSystem.getDevice().deviceInfo.isZZeroToOne) 1f else 0f
        val heatOn = if (VisualConfig.heatHaze() && HeatAndFogVolumes.heatCount > 0) 1f else 0f

        ubo.clear()
        val b = Std140Builder.intoBuffer(ubo)
        val cx = pos.x.toFloat()
        val cy = pos.y.toFloat()
        val cz = pos.z.toFloat()
        b.putVec4(cx, cy, cz, time)
        b.putMat4f(invViewProj)
        // Always writes eight slots, so the layout stays fixed; slots at or past heatCount are
        // zero.
        for (i in 0 until 8) {
            if (i < HeatAndFogVolumes.heatCount) putHeatColumn(b, i, cx, cy, cz)
            else b.putVec4(0f, 0f, 0f, 0f)
        }
        // heatStr and heatDist return 0 for unused indexes, so these four vectors need no count
        // check.
        b.putVec4(heatStr(0, cx, cy, cz), heatStr(1, cx, cy, cz), heatStr(2, cx, cy, cz), heatStr(3, cx, cy, cz))
        b.putVec4(heatStr(4, cx, cy, cz), heatStr(5, cx, cy, cz), heatStr(6, cx, cy, cz), heatStr(7, cx, cy, cz))
        b.putVec4(heatDist(0, cx, cy, cz), heatDist(1, cx, cy, cz), heatDist(2, cx, cy, cz), heatDist(3, cx, cy, cz))
        b.putVec4(heatDist(4, cx, cy, cz), heatDist(5, cx, cy, cz), heatDist(6, cx, cy, cz), heatDist(7, cx, cy, cz))
        // Unused slots, written as zeros.
        b.putVec4(0f, 0f, 0f, 0f)
        b.putVec4(0f, 0f, 0f, 0f)
        b.putVec4(0f, 0f, 0f, 0f)
        // heatOn goes in x and the depth-range flag in w; y and z are zero.
        b.putVec4(heatOn, 0f, 0f, zZero)
        val data = b.get()
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(gpu.slice(), data)
    }

    private fun mc() = Minecraft.getInstance()

    /**
     * Writes one vec4 holding the column's two screen ends as (ax, ay, bx, by).
     */
    private fun putHeatColumn(b: Std140Builder, i: Int, camX: Float, camY: Float, camZ: Float) {
        val hx = HeatAndFogVolumes.heatX[i]
        val hy = HeatAndFogVolumes.heatY[i]
        val hz = HeatAndFogVolumes.heatZ[i]
        val dx = hx - camX
        val dz = hz - camZ
        val bottomWorld = AtmosphereMath.hazeColumnBottom(hy)
        val topWorld = AtmosphereMath.hazeColumnTop(hy, HeatAndFogVolumes.heatR[i])
        // Project the column's bottom and top; fall back to lower points when one lies behind the camera.
        var a = projectUv(dx, bottomWorld - camY, dz)
        // If the bottom is behind the camera, the column's base height hy is tried instead.
        if (a == null) a = projectUv(dx, hy - camY, dz)
        var bUv = projectUv(dx, topWorld - camY, dz)
        if (bUv == null) {
            val midY = (bottomWorld + topWorld) * 0.5f
            bUv = projectUv(dx, midY - camY, dz)
            if (bUv == null) bUv = projectUv(dx, bottomWorld + 1.2f - camY, dz)
        }
        // Either end may still be null here; a null result writes an empty slot.
        val seg = AtmosphereMath.hazeEnsureColumnUv(a, bUv)
        if (seg == null) {
            b.putVec4(0f, 0f, 0f, 0f)
            return
        }
        b.putVec4(seg.ax, seg.ay, seg.bx, seg.by)
    }

    /** Screen UV for a camera-relative offset, or null if behind the camera. */
    private fun projectUv(dx: Float, dy: Float, dz: Float): Pair<Float, Float>? {
        clipTmp.set(dx, dy, dz, 1f)
        viewProj.transform(clipTmp)
        // A w at or below 0.02 counts as behind or too close to the camera, which also keeps the
        // perspective divide away from near-zero values.
        if (clipTmp.w <= 0.02f) return null
        return AtmosphereMath.hazeClipToUv(clipTmp.x / clipTmp.w) to AtmosphereMath.hazeClipToUv(clipTmp.y / clipTmp.w)
    }

    /**
     * Strength fades with distance: base strength 1 at distance 25 gives 1 / (1 + 2) ≈ 0.33.
     */
    private fun heatStr(i: Int, camX: Float, camY: Float, camZ: Float): Float {
        if (i >= HeatAndFogVolumes.heatCount) return 0f
        val d = heatDist(i, camX, camY, camZ)
        return HeatAndFogVolumes.heatS[i] / (1f + d * 0.08f)
    }

    private fun heatDist(i: Int, camX: Float, camY: Float, camZ: Float): Float {
        if (i >= HeatAndFogVolumes.heatCount) return 0f
        val dx = HeatAndFogVolumes.heatX[i] - camX
        val dy = HeatAndFogVolumes.heatY[i] - camY
        val dz = HeatAndFogVolumes.heatZ[i] - camZ
        return sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat()
    }

    /**
     * Turns the pass off on every call but logs only once, with the stack trace when an exception
     * is given.
     */
    private fun fail(message: String, e: Throwable? = null) {
        disabled = true
        if (logged) return
        logged = true
        if (e == null) log.warn("Horizon Frontier Visual: {} — heat haze off until restart", message)
        else log.warn("Horizon Frontier Visual: {} — heat haze off until restart", message, e)
    }
}
