/*
 * Drives a full-screen heat-haze post pass after level rendering. afterLevel gates on config,
 * shader state, active volumes and a loaded level. It then finds the atmosphere post chain and
 * installs this object's own AtmosphereConfig buffer in the chain's first pass. That buffer is
 * filled from the camera, wind and HeatAndFogVolumes, and the chain runs on the main target
 * through processPostChain. projectUv relies on viewProj being filled earlier in the same writeUbo
 * call, and eight consecutive failures disable the pass until clear.
 */
package dev.dorravo.visual.atmosphere

import com.mojang.blaze3d.buffers.Std140Builder
import com.mojang.blaze3d.framegraph.FrameGraphBuilder
import com.mojang.blaze3d.pipeline.RenderTarget
import com.mojang.blaze3d.resource.GraphicsResourceAllocator
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.buffers.GpuBuffer
import dev.dorravo.visual.AtmosphereMath
import dev.dorravo.visual.ClientWind
import dev.dorravo.visual.GrassMesh
import dev.dorravo.visual.config.VisualConfig
import dev.dorravo.visual.mixin.GameRendererAccess
import dev.dorravo.visual.mixin.PostChainAccess
import dev.dorravo.visual.mixin.PostPassAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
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

object AtmospherePost {
    private val log: Logger = LoggerFactory.getLogger("DorraVoVisual")
    private val chainId = Identifier.fromNamespaceAndPath("dorravo-visual", "atmosphere")
    // std140 size of the AtmosphereConfig block written in writeUbo
    private const val UBO_BYTES = 464
    private const val UBO_USAGE = 136

    /**
     * Set by fail and reset only by clear; while true, afterLevel returns at once.
     */
    @Volatile private var disabled = false
    /**
     * One-shot guard for fail's warning; clear leaves it set, so that warning appears at most
     * once.
     */
    private var logged = false
    private var missingLogged = false
    private var shadersLogged = false
    private var ranLogged = false
    /**
     * Counts consecutive afterLevel errors; any successful run resets it.
     */
    private var failStreak = 0
    /**
     * The buffer this object created and placed into the chain; null until ensureWritableUbo first
     * succeeds.
     */
    private var uboGpu: GpuBuffer? = null
    private val ubo: ByteBuffer = ByteBuffer.allocateDirect(UBO_BYTES).order(ByteOrder.nativeOrder())
    private val viewProj = Matrix4f()
    private val inv = Matrix4f()
    private val clip = Vector4f()

    /**
     * Forgetting uboGpu makes the next ensureWritableUbo install a fresh buffer even if the chain
     * still holds the previous one.
     */
    fun clear(){ uboGpu = null; disabled = false; failStreak = 0; missingLogged = false; shadersLogged = false; ranLogged = false }

    fun afterLevel(renderer: Any, delta: DeltaTracker){
        if(disabled) return
        if(GrassMesh.shadersInUse()){
            if(!shadersLogged){
                shadersLogged = true
                log.info("Horizon Frontier Visual: atmosphere off — Iris shader pack is active")
            }
            return
        }
        if(!VisualConfig.heatHaze()) return
        if(!HeatAndFogVolumes.active()) return
        val mc = Minecraft.getInstance()
        if(mc.level == null || mc.player == null) return
        try{
            val gr = renderer as GameRenderer
            val chain = mc.shaderManager.getPostChain(chainId, LevelTargetBundle.MAIN_TARGETS)
            if(chain == null){
                if(!missingLogged){
                    missingLogged = true
                    log.warn("Horizon Frontier Visual: atmosphere post chain missing")
                }
                return
            }
            // Re-arming the warning means a chain that disappears again later is reported again.
            missingLogged = false
            // writeUbo writes into uboGpu, which exists only after ensureWritableUbo has swapped
            // it in, so this order is required.
            ensureWritableUbo(chain)
            writeUbo(gr, delta)
            val pool = (gr as GameRendererAccess).`dorravo$resourcePool`()
            processPostChain(chain, gr.mainRenderTarget(), pool)
            failStreak = 0
            if(!ranLogged){
                ranLogged = true
                log.info(
                    "Horizon Frontier Visual: atmosphere pass running (heat={}, fire={})",
                    HeatAndFogVolumes.heatCount,
                    HeatAndFogVolumes.fireCount
                )
            }
        } catch(error: Throwable){
            // Errors below eight only warn, and only while fail has not yet logged; the eighth in
            // a row calls fail and disables the pass.
            failStreak++
            if(failStreak >= 8) fail("atmosphere post failed", error)
            else if(!logged) log.warn("Horizon Frontier Visual: atmosphere post error ({}/8)", failStreak, error)
        }
    }

    /**
     * The identity check makes this a no-op on most frames; if the chain holds a different buffer,
     * or uboGpu was cleared, that buffer is closed and replaced by a new one of UBO_BYTES. A
     * missing pass or uniform calls fail and leaves uboGpu unchanged.
     */
    private fun ensureWritableUbo(chain: PostChain){
        val passes = (chain as PostChainAccess).`dorravo$passes`()
        if(passes.isEmpty()){ fail("atmosphere post has no passes"); return }
        val uniforms = (passes[0] as PostPassAccess).`dorravo$customUniforms`()
        val current = uniforms["AtmosphereConfig"]
        if(uboGpu != null && current === uboGpu) return
        if(current == null){ fail("atmosphere UBO missing"); return }
        val old = current
        val next = RenderSystem.getDevice().createBuffer({"hf-atmosphere-ubo"}, UBO_USAGE, UBO_BYTES.toLong())
        uniforms["AtmosphereConfig"] = next
        runCatching { old.close() }
        uboGpu = next
    }

    /**
     * Writes the std140 block in this order: camera position and time, inverse view-projection,
     * eight heat column UV pairs, per-volume strength, distance and width packed four to a vec4,
     * wind, flags, and eight fire points. Sizes add up as 16+64+128+96+16+16+128 = 464 bytes,
     * matching UBO_BYTES.
     */
    private fun writeUbo(renderer: GameRenderer, delta: DeltaTracker){
        val gpu = uboGpu ?: return
        val camera = renderer.mainCamera()
        val cam = camera.position()
        camera.getViewRotationProjectionMatrix(viewProj)
        inv.set(viewProj).invert()
        val time = AtmosphereMath.gpuHazeTime(Minecraft.getInstance().level?.gameTime ?: 0L, delta.getGameTimeDeltaPartialTick(false))
        // Flag is 1 when the device uses a 0..1 depth range, otherwise 0.
        val zZero = if(RenderSystem.getDevice().deviceInfo.isZZeroToOne) 1f else 0f
        val haze = if(VisualConfig.heatHaze() && HeatAndFogVolumes.heatCount > 0) 1f else 0f
        val fire = 0f
        ubo.clear()
        val b = Std140Builder.intoBuffer(ubo)
        val camX = cam.x.toFloat()
        val camY = cam.y.toFloat()
        val camZ = cam.z.toFloat()
        b.putVec4(camX, camY, camZ, time)
        b.putMat4f(inv)
        // Slots past heatCount are zero-filled, so the block always carries exactly eight entries.
        repeat(8){ i ->
            if(i < HeatAndFogVolumes.heatCount) putHeatColumn(b, i, camX, camY, camZ)
            else b.putVec4(0f, 0f, 0f, 0f)
        }
        b.putVec4(heatStr(0, camX, camY, camZ), heatStr(1, camX, camY, camZ), heatStr(2, camX, camY, camZ), heatStr(3, camX, camY, camZ))
        b.putVec4(heatStr(4, camX, camY, camZ), heatStr(5, camX, camY, camZ), heatStr(6, camX, camY, camZ), heatStr(7, camX, camY, camZ))
        b.putVec4(heatDist(0, camX, camY, camZ), heatDist(1, camX, camY, camZ), heatDist(2, camX, camY, camZ), heatDist(3, camX, camY, camZ))
        b.putVec4(heatDist(4, camX, camY, camZ), heatDist(5, camX, camY, camZ), heatDist(6, camX, camY, camZ), heatDist(7, camX, camY, camZ))
        b.putVec4(heatWidth(0), heatWidth(1), heatWidth(2), heatWidth(3))
        b.putVec4(heatWidth(4), heatWidth(5), heatWidth(6), heatWidth(7))
        val wind = ClientWind.world()
        val windStrength = if(VisualConfig.windEnabled()) wind.strength else 0f
        // Component order is dirX, dirZ, strength, dirY; strength is forced to 0 when wind is
        // disabled.
        b.putVec4(wind.dirX, wind.dirZ, windStrength, wind.dirY)
        b.putVec4(haze, fire, 0f, zZero)
        // Fire points go camera-relative with fireK in w; unused slots are zero.
        repeat(8){ i ->
            if(i < HeatAndFogVolumes.fireCount){
                b.putVec4(
                    HeatAndFogVolumes.fireX[i] - camX,
                    HeatAndFogVolumes.fireY[i] - camY,
                    HeatAndFogVolumes.fireZ[i] - camZ,
                    HeatAndFogVolumes.fireK[i]
                )
            } else b.putVec4(0f, 0f, 0f, 0f)
        }
        val data = b.get()
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(gpu.slice(), data)
    }

    /**
     * Projects the bottom and top of a heat column to screen UV and writes them as one vec4, or
     * zeros when hazeEnsureColumnUv returns null. Each end tries fallback points in turn: the
     * bottom falls back to the source height, the top to the column midpoint and then 1.2 above
     * the bottom.
     */
    private fun putHeatColumn(b: Std140Builder, i: Int, camX: Float, camY: Float, camZ: Float){
        val hx = HeatAndFogVolumes.heatX[i]
        val hy = HeatAndFogVolumes.heatY[i]
        val hz = HeatAndFogVolumes.heatZ[i]
        val dx = hx - camX
        val dz = hz - camZ
        val bottomWorldY = AtmosphereMath.hazeColumnBottom(hy)
        val topWorldY = AtmosphereMath.hazeColumnTop(hy, HeatAndFogVolumes.heatR[i])
        val bottomUv = projectUv(dx, bottomWorldY - camY, dz) ?: projectUv(dx, hy - camY, dz)
        val topUv = projectUv(dx, topWorldY - camY, dz) ?: projectUv(dx, (bottomWorldY + topWorldY) * 0.5f - camY, dz) ?: projectUv(dx, bottomWorldY + 1.2f - camY, dz)
        val col = AtmosphereMath.hazeEnsureColumnUv(bottomUv, topUv)
        if(col == null) b.putVec4(0f, 0f, 0f, 0f) else b.putVec4(col.ax, col.ay, col.bx, col.by)
    }

    /**
     * Takes a camera-relative point through viewProj as set by writeUbo this frame; w at or below
     * 0.02 means the point is behind or too near the camera, so null lets the caller try a
     * fallback.
     */
    private fun projectUv(dx: Float, dy: Float, dz: Float): Pair<Float, Float>? {
        clip.set(dx, dy, dz, 1f)
        viewProj.transform(clip)
        if(clip.w <= 0.02f) return null
        return AtmosphereMath.hazeClipToUv(clip.x / clip.w) to AtmosphereMath.hazeClipToUv(clip.y / clip.w)
    }

    /**
     * Strength falls off with distance: heatS 1.0 at 25 blocks gives 1/(1+25×0.08) = 1/3.
     */
    private fun heatStr(i: Int, camX: Float, camY: Float, camZ: Float): Float {
        if(i >= HeatAndFogVolumes.heatCount) return 0f
        val attenuation = 1f + heatDist(i, camX, camY, camZ) * 0.08f
        return HeatAndFogVolumes.heatS[i] / attenuation
    }

    private fun heatDist(i: Int, camX: Float, camY: Float, camZ: Float): Float {
        if(i >= HeatAndFogVolumes.heatCount) return 0f
        val dx = HeatAndFogVolumes.heatX[i] - camX
        val dy = HeatAndFogVolumes.heatY[i] - camY
        val dz = HeatAndFogVolumes.heatZ[i] - camZ
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    private fun heatWidth(i: Int): Float {
        if(i >= HeatAndFogVolumes.heatCount) return 1f
        return AtmosphereMath.hazeWidthScale(HeatAndFogVolumes.heatR[i])
    }

    private fun fail(message: String, error: Throwable? = null){
        disabled = true
        if(logged) return
        logged = true
        if(error == null) log.warn("Horizon Frontier Visual: {} — heat haze off until restart", message)
        else log.warn("Horizon Frontier Visual: {} — heat haze off until restart", message, error)
    }
}

/**
 * Builds a one-off frame graph with the main target imported as "main" under the chain's main
 * target id, adds the chain at the target's size, and executes it with the given allocator.
 */
fun processPostChain(chain: PostChain, mainTarget: RenderTarget, allocator: GraphicsResourceAllocator) {
    val frame = FrameGraphBuilder()
    val targets = PostChain.TargetBundle.of(PostChain.MAIN_TARGET_ID, frame.importExternal("main", mainTarget))
    chain.addToFrame(frame, mainTarget.width, mainTarget.height, targets)
    frame.execute(allocator)
}
