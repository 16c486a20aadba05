/*
 * Applies a post-processing chain after the level is drawn, but only while an explosion shake or
 * flash is still visible, and feeds it one small uniform buffer each frame. afterLevel checks the
 * gates, fetches the chain, and then runs ensureWritableUbo before writeUbo so that the write
 * lands in the buffer the chain actually binds. Any failure goes through fail, which sets disabled
 * and so skips every later frame until clear runs. clear also drops the reference to the owned
 * buffer, so the next frame swaps a fresh one into the chain.
 */
package dev.dorravo.visual.atmosphere

import com.mojang.blaze3d.buffers.GpuBuffer
import com.mojang.blaze3d.buffers.Std140Builder
import com.mojang.blaze3d.systems.RenderSystem

import dev.dorravo.visual.ExplosionFx
import dev.dorravo.visual.ExplosionMath
import dev.dorravo.visual.ExplosionShake
import dev.dorravo.visual.GrassMesh
import dev.dorravo.visual.mixin.GameRendererAccess
import dev.dorravo.visual.mixin.PostChainAccess
import dev.dorravo.visual.mixin.PostPassAccess

import java.nio.ByteBuffer
import java.nio.ByteOrder

import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.LevelTargetBundle
import net.minecraft.client.renderer.PostChain
import net.minecraft.resources.Identifier

import org.slf4j.LoggerFactory

object ShockwavePost {
    private val log = LoggerFactory.getLogger("DorraVoVisual")
    private val chainId: Identifier = Identifier.fromNamespaceAndPath("dorravo-visual", "shockwave")

    /**
     * A single std140 vec4 of four floats takes 16 bytes, which is exactly what writeUbo writes.
     */
    private const val UBO_BYTES = 16
    private const val UBO_USAGE = 128 or 8

    /**
     * Checked at the start of every frame; once fail sets it, it stays set until clear.
     */
    @Volatile private var disabled = false
    /**
     * Makes sure only the first failure since the last clear is logged, so a failing frame doesn't
     * spam the log.
     */
    private var logged = false

    private var uboGpu: GpuBuffer? = null
    /**
     * A direct buffer in native order that is reused every frame; writeUbo clears it before each
     * write.
     */
    private val ubo: ByteBuffer = ByteBuffer.allocateDirect(UBO_BYTES).order(ByteOrder.nativeOrder())

    fun clear() {
        uboGpu = null
        disabled = false
        logged = false
    }

    fun afterLevel(renderer: Any, delta: DeltaTracker) {
        if (disabled || GrassMesh.shadersInUse() || !ExplosionFx.enabled()) return
        // Skips the pass once the shake has ended and the flash is below 0.02, so a faded effect
        // costs nothing.
        if (!ExplosionShake.active() && ExplosionFx.shakeFlash() < 0.02f) return
        val client = Minecraft.getInstance()
        if (client.level == null || client.player == null) return

        try {
            val game = renderer as GameRenderer
            // A missing chain returns quietly without disabling, so a later frame can try again.
            val chain = client.shaderManager.getPostChain(chainId, LevelTargetBundle.MAIN_TARGETS) ?: return
            ensureWritableUbo(chain)
            writeUbo()
            val pool = (game as GameRendererAccess).`dorravo$resourcePool`()
            val target = game.mainRenderTarget()
            processPostChain(chain, target, pool)
        } catch (error: Throwable) {
            fail("shockwave post failed", error)
        }
    }

    // Swaps the chain's config UBO for one this object owns and writes each frame.
    private fun ensureWritableUbo(chain: PostChain) {
        val passes = (chain as PostChainAccess).`dorravo$passes`()
        if (passes.isEmpty()) {
            fail("shockwave post has no passes")
            return
        }
        val uniforms = (passes[0] as PostPassAccess).`dorravo$customUniforms`()
        val bound = uniforms["ShockwaveConfig"] as GpuBuffer?
        if (uboGpu != null && bound === uboGpu) return
        if (bound == null) {
            fail("shockwave UBO missing")
            return
        }

        val old = bound
        val device = RenderSystem.getDevice()
        val next = device.createBuffer({ "hf-shockwave-ubo" }, UBO_USAGE, UBO_BYTES.toLong())
        // The new buffer goes into the uniforms map before the old one is closed, and runCatching
        // swallows close errors so they can't disable the effect.
        uniforms["ShockwaveConfig"] = next
        runCatching { old.close() }
        uboGpu = next
    }

    private fun writeUbo() {
        val gpu = uboGpu ?: return
        ubo.clear()
        val builder = Std140Builder.intoBuffer(ubo)
        val strength = ExplosionMath.postStrength(ExplosionShake.intensity(), ExplosionFx.shakeFlash())
        // Layout the shader must match: x is the post strength, y the flash, z the shake
        // intensity, and w is zero padding.
        builder.putVec4(strength, ExplosionFx.shakeFlash(), ExplosionShake.intensity(), 0f)
        val data = builder.get()
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(gpu.slice(), data)
    }

    private fun fail(message: String, error: Throwable? = null) {
        disabled = true
        if (logged) return
        logged = true
        if (error == null) log.warn("Horizon Frontier Visual: {} — shockwave post off until restart", message)
        else log.warn("Horizon Frontier Visual: {} — shockwave post off until restart", message, error)
    }
}
