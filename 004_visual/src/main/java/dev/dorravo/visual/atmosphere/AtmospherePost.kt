/*
 * Runs after the level is drawn each frame. It decides whether the heat-haze pass should run,
 * swaps the first pass's `AtmosphereConfig` uniform for a buffer it owns, and fills a 464-byte
 * std140 block. That block holds the camera, the inverse view-projection, up to eight heat columns
 * and eight fire points, wind, and flags. The chain is then executed through a fresh frame graph
 * on the main render target. `ensureWritableUbo` must run before `writeUbo`, because `writeUbo`
 * does nothing without `uboGpu`. Eight consecutive throws, or a broken chain layout, set
 * `disabled` until `clear` is called.
 */
package dev.dorravo.visual.atmosphere

import com.mojang.blaze3d.buffers.GpuBuffer
import com.mojang.blaze3d.buffers.Std140Builder
import com.mojang.blaze3d.framegraph.FrameGraphBuilder
import com.mojang.blaze3d.pipeline.RenderTarget
import com.mojang.blaze3d.resource.GraphicsResourceAllocator
import com.mojang.blaze3d.systems.RenderSystem
import dev.dorravo.visual.AtmosphereMath
import dev.dorravo.visual.ClientWind
import dev.dorravo.visual.GrassMesh
import dev.dorravo.visual.config.VisualConfig
import dev.dorravo.visual.mixin.GameRendererAccess
import dev.dorravo.visual.mixin.PostChainAccess
import dev.dorravo.visual.mixin.PostPassAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.minecraft.client.Camera
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.LevelTargetBundle
import net.minecraft.client.renderer.PostChain
import net.minecraft.resources.Identifier
import org.joml.Matrix4f
import org.joml.Vector4f
import org.slf4j.LoggerFactory

/**
 * Runs the `atmosphere` full-screen pass after the level is drawn, executing the
 * post chain with the game renderer's resource pool.
 */
object AtmospherePost {
    private val log = LoggerFactory.getLogger("DorraVoVisual")
    private val chainId: Identifier = Identifier.fromNamespaceAndPath("dorravo-visual", "atmosphere")

    /**
     * Set only by `fail` and reset only by `clear`. While it is set, `afterLevel` returns at once.
     */
    @Volatile private var disabled = false
    /**
     * Set by `fail` and not reset by `clear`, so the teardown warning and the per-frame error
     * warnings stop after the first teardown.
     */
    private var logged = false
    private var missingLogged = false
    private var shadersLogged = false
    private var ranLogged = false
    /** Consecutive frames the pass threw. We tear down only after a streak so one bad frame cannot disable heat haze for a session. */
    private var failStreak = 0
    /**
     * The buffer we created and installed. It is compared by identity against the chain's current
     * uniform to tell whether the chain now holds a different buffer.
     */
    private var uboGpu: GpuBuffer? = null

    /**
     * Matches the layout written by `writeUbo`, whose last vec4 ends at byte 463.
     */
    private const val UBO_BYTES = 464
    // Uniform + copy-destination buffer usage bits.
    private const val UBO_USAGE = 136
    /**
     * A single direct buffer is reused every frame. `writeUbo` clears it before writing.
     */
    private val ubo = ByteBuffer.allocateDirect(UBO_BYTES).order(ByteOrder.nativeOrder())

    /**
     * `writeUbo` fills `viewProj`, and `projectUv` then reuses it. Projection is therefore only
     * valid after `writeUbo` has set the matrix for this frame.
     */
    private val viewProj = Matrix4f()
    private val inv = Matrix4f()
    private val clip = Vector4f()

    fun clear() {
        // Drops the reference without closing the buffer, so the next frame installs a new one.
        uboGpu = null
        disabled = false
        failStreak = 0
        missingLogged = false
        shadersLogged = false
        ranLogged = false
    }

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

        val client = Minecraft.getInstance()
        if (client.level == null || client.player == null) return

        try {
            val gr = renderer as GameRenderer
            val chain: PostChain = client.shaderManager
                .getPostChain(chainId, LevelTargetBundle.MAIN_TARGETS)
                ?: run {
                    if (!missingLogged) {
                        missingLogged = true
                        log.warn("Horizon Frontier Visual: atmosphere post chain missing")
                    }
                    return
                }
            missingLogged = false

            ensureWritableUbo(chain)
            writeUbo(gr, delta)
            val pool = (gr as GameRendererAccess).`dorravo$resourcePool`()
            processPostChain(chain, gr.mainRenderTarget(), pool)
            // Success resets the streak, so only consecutive failures count. For example, seven
            // failures followed by one success starts the count over.
            failStreak = 0
            if (!ranLogged) {
                ranLogged = true
                log.info(
                    "Horizon Frontier Visual: atmosphere pass running (heat={}, fire={})",
                    HeatAndFogVolumes.heatCount, HeatAndFogVolumes.fireCount,
                )
            }
        } catch (t: Throwable) {
            // Each failure before the eighth logs a warning with its count; the eighth disables
            // the pass through `fail`.
            failStreak++
            if (failStreak >= 8) fail("atmosphere post failed", t)
            else if (!logged) log.warn("Horizon Frontier Visual: atmosphere post error ({}/8)", failStreak, t)
        }
    }

    /**
     * Swaps the first pass's `AtmosphereConfig` uniform for a buffer of our own,
     * which [writeUbo] fills each frame.
     */
    private fun ensureWritableUbo(chain: PostChain) {
        val passes = (chain as PostChainAccess).`dorravo$passes`()
        // Structural problems call `fail` directly and disable the pass at once, without waiting
        // for a streak.
        if (passes.isEmpty()) {
            fail("atmosphere post has no passes")
            return
        }
        val uniforms = (passes[0] as PostPassAccess).`dorravo$customUniforms`()
        val current = uniforms["AtmosphereConfig"]
        // Once our buffer is installed, later frames return here. If the chain's map holds some
        // other buffer, it is replaced again.
        if (uboGpu != null && current === uboGpu) return
        if (current == null) {
            fail("atmosphere UBO missing")
            return
        }
        val device = RenderSystem.getDevice()
        val next = device.createBuffer({ "hf-atmosphere-ubo" }, UBO_USAGE, UBO_BYTES.toLong())
        // The map points at the new buffer before the old one is closed. Any error from `close` is
        // ignored.
        uniforms["AtmosphereConfig"] = next
        runCatching { current.close() }
        uboGpu = next
    }

    private fun writeUbo(gr: GameRenderer, delta: DeltaTracker) {
        val gpu = uboGpu ?: return
        val camera: Camera = gr.mainCamera()
        val camPos = camera.position()
        // `projectUv` uses this matrix with positions given relative to the camera position.
        camera.getViewRotationProjectionMatrix(viewProj)
        inv.set(viewProj).invert()

        val level = Minecraft.getInstance().level
        val gametime = level?.gameTime ?: 0L
        val time = AtmosphereMath.gpuHazeTime(gametime, delta.getGameTimeDeltaPartialTick(false))
        // Written as the w component of the flags vec4 at offset 320.
        val zZero = if (RenderSystem.getDevice().deviceInfo.isZZeroToOne) 1f else 0f
        val hazeOn = if (VisualConfig.heatHaze() && HeatAndFogVolumes.heatCount > 0) 1f else 0f
        val fogOn = 0f

        // Resets the position to 0 so each frame writes from the start of the block.
        ubo.clear()
        val w = Std140Builder.intoBuffer(ubo)
        // Camera xyz at offset 0, time at offset 12.
        val cx = camPos.x.toFloat()
        val cy = camPos.y.toFloat()
        val cz = camPos.z.toFloat()
        w.putVec4(cx, cy, cz, time) //  0..15
        w.putMat4f(inv)             // 16..79
        // Slots at or beyond `heatCount` are written as zeros.
        for (i in 0 until 8) {    // 80..207
            if (i < HeatAndFogVolumes.heatCount) {
                putHeatColumn(w, i, cx, cy, cz)
            } else {
                w.putVec4(0f, 0f, 0f, 0f)
            }
        }
        // Strength per heat slot, reduced by distance. For example, `heatS` 1.0 at 25 blocks gives
        // 1 / (1 + 2) ≈ 0.33.
        w.putVec4(heatStr(0, cx, cy, cz), heatStr(1, cx, cy, cz), heatStr(2, cx, cy, cz), heatStr(3, cx, cy, cz)) // 208..223
        w.putVec4(heatStr(4, cx, cy, cz), heatStr(5, cx, cy, cz), heatStr(6, cx, cy, cz), heatStr(7, cx, cy, cz)) // 224..239
        w.putVec4(heatDist(0, cx, cy, cz), heatDist(1, cx, cy, cz), heatDist(2, cx, cy, cz), heatDist(3, cx, cy, cz)) // 240..255
        w.putVec4(heatDist(4, cx, cy, cz), heatDist(5, cx, cy, cz), heatDist(6, cx, cy, cz), heatDist(7, cx, cy, cz)) // 256..271
        w.putVec4(heatWidth(0), heatWidth(1), heatWidth(2), heatWidth(3)) // 272..287
        w.putVec4(heatWidth(4), heatWidth(5), heatWidth(6), heatWidth(7)) // 288..303
        val wind = ClientWind.world()
        val windStrength = if (VisualConfig.windEnabled()) wind.strength else 0f
        // The component order is x, z, strength, y, with y last.
        w.putVec4(wind.dirX, wind.dirZ, windStrength, wind.dirY) // 304..319
        w.putVec4(hazeOn, fogOn, 0f, zZero) // 320..335
        // Fire positions are made relative to the camera, and `fireK` goes in w.
        for (i in 0 until 8) { // 336..463
            if (i < HeatAndFogVolumes.fireCount) {
                w.putVec4(
                    HeatAndFogVolumes.fireX[i] - cx, HeatAndFogVolumes.fireY[i] - cy, HeatAndFogVolumes.fireZ[i] - cz,
                    HeatAndFogVolumes.fireK[i],
                )
            } else {
                w.putVec4(0f, 0f, 0f, 0f)
            }
        }

        val src = w.get()
        // Uploads everything written so far into the installed GPU buffer.
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(gpu.slice(), src)
    }

    /**
     * Column endpoints in UV space. When an endpoint projects behind the camera,
     * lower points on the column are tried instead.
     */
    private fun putHeatColumn(w: Std140Builder, i: Int, camX: Float, camY: Float, camZ: Float) {
        val hx = HeatAndFogVolumes.heatX[i]
        val hy = HeatAndFogVolumes.heatY[i]
        val hz = HeatAndFogVolumes.heatZ[i]
        val dx = hx - camX
        val dz = hz - camZ
        val yBottom = AtmosphereMath.hazeColumnBottom(hy)
        val yTop = AtmosphereMath.hazeColumnTop(hy, HeatAndFogVolumes.heatR[i])
        // The bottom falls back to the source height `hy`. The top falls back to the midpoint,
        // then to 1.2 blocks above the bottom.
        var b = projectUv(dx, yBottom - camY, dz) ?: projectUv(dx, hy - camY, dz)
        var t = projectUv(dx, yTop - camY, dz)
        if (t == null) {
            val mid = (yBottom + yTop) * 0.5f
            t = projectUv(dx, mid - camY, dz) ?: projectUv(dx, yBottom + 1.2f - camY, dz)
        }
        val col = AtmosphereMath.hazeEnsureColumnUv(b, t)
        // When no usable column results, a zero vec4 is written for this slot.
        if (col == null) {
            w.putVec4(0f, 0f, 0f, 0f)
            return
        }
        w.putVec4(col.ax, col.ay, col.bx, col.by)
    }

    private fun projectUv(dx: Float, dy: Float, dz: Float): Pair<Float, Float>? {
        clip.set(dx, dy, dz, 1f)
        viewProj.transform(clip)
        // A w at or below 0.02 means the point is behind or almost on the camera plane, where the
        // divide would flip or blow up.
        if (clip.w <= 0.02f) return null
        // The perspective divide gives normalized device x and y, which are then mapped to UV.
        return AtmosphereMath.hazeClipToUv(clip.x / clip.w) to AtmosphereMath.hazeClipToUv(clip.y / clip.w)
    }

    private fun heatStr(i: Int, camX: Float, camY: Float, camZ: Float): Float {
        if (i >= HeatAndFogVolumes.heatCount) return 0f
        // Linear distance falloff so far plumes contribute little.
        return HeatAndFogVolumes.heatS[i] / (1f + heatDist(i, camX, camY, camZ) * 0.08f)
    }

    private fun heatDist(i: Int, camX: Float, camY: Float, camZ: Float): Float {
        if (i >= HeatAndFogVolumes.heatCount) return 0f
        val dx = HeatAndFogVolumes.heatX[i] - camX
        val dy = HeatAndFogVolumes.heatY[i] - camY
        val dz = HeatAndFogVolumes.heatZ[i] - camZ
        return kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
    }

    private fun heatWidth(i: Int): Float {
        // Empty slots report 1 rather than 0.
        if (i >= HeatAndFogVolumes.heatCount) return 1f
        return AtmosphereMath.hazeWidthScale(HeatAndFogVolumes.heatR[i])
    }

    private fun fail(message: String, t: Throwable? = null) {
        // Disables the pass for good, since only `clear` resets it. The warning is logged at most
        // once per session.
        disabled = true
        if (logged) return
        logged = true
        if (t != null) log.warn("Horizon Frontier Visual: {} — heat haze off until restart", message, t)
        else log.warn("Horizon Frontier Visual: {} — heat haze off until restart", message)
    }
}

/**
 * Builds a new frame graph on each call and imports the main target under the chain's main target
 * id. The chain adds its passes at the target's size, and `execute` allocates any transient
 * resources from the given allocator.
 */
fun processPostChain(chain: PostChain, mainTarget: RenderTarget, allocator: GraphicsResourceAllocator) {
    val frame = FrameGraphBuilder()
    val targets = PostChain.TargetBundle.of(PostChain.MAIN_TARGET_ID, frame.importExternal("main", mainTarget))
    chain.addToFrame(frame, mainTarget.width, mainTarget.height, targets)
    frame.execute(allocator)
}
