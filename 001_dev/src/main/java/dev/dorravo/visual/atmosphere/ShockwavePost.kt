/*
 * Runs the shockwave post chain on the main render target after each level render, feeding it a
 * 16-byte uniform block built from the current explosion shake and flash. afterLevel checks
 * settings and effect activity first. ensureWritableUbo then swaps the first pass's
 * ShockwaveConfig buffer for one owned here, writeUbo fills it, and the chain is processed with
 * the renderer's resource pool. The owned buffer, the disabled flag and the logged flag persist
 * across frames, and any failure sets disabled until clear() resets all three.
 */
package dev.dorravo.visual.atmosphere

import com.mojang.blaze3d.buffers.Std140Builder
import com.mojang.blaze3d.resource.GraphicsResourceAllocator
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.buffers.GpuBuffer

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

	private val chainId = Identifier.fromNamespaceAndPath("dorravo-visual", "shockwave")

	/**
	 * One std140 vec4 of four 32-bit floats; the GPU buffer is created with this same size.
	 */
	private const val UBO_BYTES = 16

	private const val UBO_USAGE = 136

	/**
	 * Reused every frame; writeUbo resets its position and limit before building into it.
	 */
	private val ubo: ByteBuffer =
		ByteBuffer.allocateDirect(UBO_BYTES).order(ByteOrder.nativeOrder())

	/**
	 * The buffer this object installed as ShockwaveConfig, compared by identity against the pass's
	 * current binding; it is null before the first install and after clear().
	 */
	private var uboGpu: GpuBuffer? = null

	/**
	 * Once true, afterLevel returns at once; only clear() sets it back.
	 */
	@Volatile
	private var disabled = false
	private var logged = false

	/**
	 * Drops the reference to the owned buffer without closing it. On the next active frame the
	 * pass binding no longer matches null, so a fresh buffer replaces it.
	 */
	fun clear() {
		uboGpu = null
		disabled = false
		logged = false
	}

	/**
	 * Skips the frame, in this order, when disabled, when GrassMesh reports shaders in use, when
	 * effects are off, or when no shake is active and flash is under 0.02. For example, flash 0.01
	 * with no shake draws nothing. A missing chain skips silently, while a thrown error disables
	 * the effect.
	 */
	fun afterLevel(renderer: Any, delta: DeltaTracker) {
		if (disabled || GrassMesh.shadersInUse()) return
		if (!ExplosionFx.enabled()) return
		if (!ExplosionShake.active() && ExplosionFx.shakeFlash() < 0.02f) return

		val client = Minecraft.getInstance()
		if (client.level == null || client.player == null) return

		try {
			val game = renderer as GameRenderer
			val chain = client.shaderManager.getPostChain(chainId, LevelTargetBundle.MAIN_TARGETS) ?: return
			// Must come before writeUbo, which writes nothing while uboGpu is null.
			ensureWritableUbo(chain)
			writeUbo()
			val pool = (game as GameRendererAccess).`dorravo$resourcePool`()
			val target = game.mainRenderTarget()
			processPostChain(chain, target, pool as GraphicsResourceAllocator)
		} catch (t: Throwable) {
			fail("shockwave post failed", t)
		}
	}

	// Replaces the first pass's ShockwaveConfig buffer with one this object writes every frame.
	private fun ensureWritableUbo(chain: PostChain) {
		val passes = (chain as PostChainAccess).`dorravo$passes`()
		if (passes.isEmpty()) {
			fail("shockwave post has no passes")
			return
		}
		val uniforms = (passes[0] as PostPassAccess).`dorravo$customUniforms`()
		val bound = uniforms["ShockwaveConfig"]
		// The pass still holds this object's buffer, so nothing new is created.
		if (uboGpu != null && bound === uboGpu) return
		if (bound == null) {
			fail("shockwave UBO missing")
			return
		}
		// The chain's own buffer is closed only after the map points at the replacement, and an
		// error while closing it is ignored.
		val old = bound
		val next = RenderSystem.getDevice().createBuffer(
			{ "hf-shockwave-ubo" },
			UBO_USAGE,
			UBO_BYTES.toLong(),
		)
		uniforms["ShockwaveConfig"] = next
		runCatching { old.close() }
		uboGpu = next
	}

	private fun writeUbo() {
		val gpu = uboGpu ?: return
		ubo.clear()
		val builder = Std140Builder.intoBuffer(ubo)
		val strength = ExplosionMath.postStrength(
			ExplosionShake.intensity(),
			ExplosionFx.shakeFlash(),
		)
		// Packs one vec4: x is the post strength from ExplosionMath, y is the flash, z is the
		// shake intensity and w is 0.
		builder.putVec4(strength, ExplosionFx.shakeFlash(), ExplosionShake.intensity(), 0f)
		RenderSystem.getDevice().createCommandEncoder().writeToBuffer(gpu.slice(), builder.get())
	}

	/**
	 * Disables the effect on every call but logs only the first failure, adding the stack trace
	 * when an error is given.
	 */
	private fun fail(message: String, error: Throwable? = null) {
		disabled = true
		if (logged) return
		logged = true
		if (error == null) log.warn("Horizon Frontier Visual: {} — shockwave post off until restart", message)
		else log.warn("Horizon Frontier Visual: {} — shockwave post off until restart", message, error)
	}
}
