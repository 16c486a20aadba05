package dev.dorravo.visual

import com.mojang.blaze3d.vertex.QuadInstance
import java.util.EnumMap
import net.minecraft.client.renderer.block.BlockAndTintGetter
import net.minecraft.client.renderer.block.BlockQuadOutput
import net.minecraft.client.renderer.block.MovingBlockRenderState
import net.minecraft.client.renderer.block.dispatch.BlockStateModel
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart
import net.minecraft.client.resources.model.geometry.BakedQuad
import net.minecraft.client.resources.model.sprite.Material
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.util.RandomSource
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.block.state.BlockState

/**
 * Caches for render states marked as hanging bakes: block models are cached per state, seed
 * and draw part, and the lit quads emitted for a block are captured once and then replayed
 * into later outputs with the same key.
 */
object HangingQuadBake {
	private const val MODEL_CAP = 96
	private const val LIT_CAP = 256

	/**
	 * False for anything that does not implement HangingBakeAccess.
	 */
	fun marked(level: Any): Boolean = (level as? HangingBakeAccess)?.`dorravo$isHangingBake`() ?: false

	fun mark(state: MovingBlockRenderState) {
		(state as? HangingBakeAccess)?.`dorravo$setHangingBake`(true)
		(state as? VineWarpAccess)?.`dorravo$setVineWarp`(null)
	}

	private data class ModelKey(val state: BlockState, val seed: Long, val drawPart: Int)

	private val models = HangingBakeLru<ModelKey, CachedModel>(MODEL_CAP)
	private val lit = HangingBakeLru<LitKey, List<LitQuad>>(LIT_CAP)

	fun clear() {
		models.clear()
		lit.clear()
	}

	private data class LitKey(
		val part: Long,
		val visual: Long,
		val packedLight: Int,
		val biome: Int,
		val drawPart: Int,
		val state: BlockState,
	)

	/** One captured quad with its per-vertex colours, light coords and overlay, copied out of the [QuadInstance] at capture time for replay. */
	private class LitQuad(
		val quad: BakedQuad,
		val c0: Int, val c1: Int, val c2: Int, val c3: Int,
		val l0: Int, val l1: Int, val l2: Int, val l3: Int,
		val overlay: Int,
	) {
		fun emit(output: BlockQuadOutput, x: Float, y: Float, z: Float, instance: QuadInstance) {
			instance.setColor(0, c0); instance.setColor(1, c1); instance.setColor(2, c2); instance.setColor(3, c3)
			instance.setLightCoords(0, l0); instance.setLightCoords(1, l1); instance.setLightCoords(2, l2); instance.setLightCoords(3, l3)
			instance.setOverlayCoords(overlay)
			output.put(x, y, z, quad, instance)
		}
	}

	/** Returns the cached model for this state, seed and draw part, wrapping the one from [inner] on a miss. */
	fun model(state: BlockState, seed: Long, drawPart: Int, inner: () -> BlockStateModel): BlockStateModel {
		val key = ModelKey(state, seed, drawPart)
		// inner is invoked only on a miss.
		models.get(key)?.let { return it }
		return CachedModel(inner()).also { models.put(key, it) }
	}

	/**
	 * Replays the captured quads for this block into [output]. Returns whether it replayed;
	 * on a miss the caller emits as usual and offers the result via [finishCapture].
	 */
	fun replay(
		output: BlockQuadOutput, x: Float, y: Float, z: Float,
		level: BlockAndTintGetter, pos: BlockPos, state: BlockState, drawPart: Int,
	): Boolean {
		val key = litKey(level, pos, state, drawPart) ?: return false
		val mesh = lit.get(key) ?: return false
		// Shared per thread; emit overwrites colour, light and overlay before each put, so nothing
		// carries over from a previous quad.
		val instance = inst.get()
		for (quad in mesh) quad.emit(output, x, y, z, instance)
		return true
	}

	/** Swap the output for a recording one, or return the original untouched when no key can be built. */
	fun wrapCapture(
		output: BlockQuadOutput, level: BlockAndTintGetter,
		pos: BlockPos, state: BlockState, drawPart: Int,
	): BlockQuadOutput {
		val key = litKey(level, pos, state, drawPart) ?: return output
		// One capture at a time per thread: calling this again before finishCapture replaces
		// inner, key and records.
		val capture = capture.get()
		capture.inner = output
		capture.key = key
		capture.records.clear()
		return capture
	}

	fun finishCapture(output: BlockQuadOutput) {
		// Outputs not made by wrapCapture are ignored, so callers may call this even when no key
		// could be built.
		if (output !is Capture) return
		if (output.records.isEmpty()) {
			// Nothing was emitted; no empty entry is cached.
			output.records.clear()
			return
		}
		// Copied because records belongs to the thread's reused Capture and is cleared below.
		lit.put(output.key, ArrayList(output.records))
		output.records.clear()
	}

	/** The lit-quad key, or null when the level is not a [MovingBlockRenderState]. */
	private fun litKey(level: BlockAndTintGetter, pos: BlockPos, state: BlockState, drawPart: Int): LitKey? {
		// Light and biome identity are in the key, so a change in either misses instead of
		// replaying stale lighting.
		val moving = level as? MovingBlockRenderState ?: return null
		return LitKey(
			moving.randomSeedPos.asLong(),
			pos.asLong(),
			HangingBakeKeys.packedLight(
				level.getBrightness(LightLayer.BLOCK, pos),
				level.getBrightness(LightLayer.SKY, pos),
			),
			System.identityHashCode(moving.biome),
			drawPart,
			state,
		)
	}

	/** One recorder per thread, reused for every capture on it. */
	private val capture: ThreadLocal<Capture> = ThreadLocal.withInitial { Capture() }

	private class Capture : BlockQuadOutput {
		lateinit var inner: BlockQuadOutput
		lateinit var key: LitKey
		val records = ArrayList<LitQuad>(32)

		/**
		 * Values are copied out now because the instance is reused and overwritten for the next
		 * quad.
		 */
		override fun put(ox: Float, oy: Float, oz: Float, quad: BakedQuad, instance: QuadInstance) {
			records.add(
				LitQuad(
					quad,
					instance.getColor(0), instance.getColor(1), instance.getColor(2), instance.getColor(3),
					instance.getLightCoords(0), instance.getLightCoords(1), instance.getLightCoords(2), instance.getLightCoords(3),
					instance.overlayCoords(),
				),
			)
			// Forwarded so the first emission still reaches the real output while it is recorded.
			inner.put(ox, oy, oz, quad, instance)
		}
	}

	private val inst: ThreadLocal<QuadInstance> = ThreadLocal.withInitial { QuadInstance() }

	/** Collects the inner model's parts once, then serves snapshots of them. */
	private class CachedModel(private val inner: BlockStateModel) : BlockStateModel {
		/**
		 * Read without the lock on the fast path, so the field is volatile to make a fully built
		 * list visible to other threads.
		 */
		@Volatile
		private var parts: List<BlockStateModelPart>? = null

		override fun collectParts(random: RandomSource, output: MutableList<BlockStateModelPart>) {
			parts?.let { output.addAll(it); return }
			// Only the first caller builds the snapshot, so the random it passes fixes the parts;
			// later randoms are ignored.
			synchronized(this) {
				// Re-read under the lock because another thread may have filled the parts while
				// this one waited.
				val again = parts
				if (again == null) {
					val real = ArrayList<BlockStateModelPart>(4)
					inner.collectParts(random, real)
					val captured = real.map(::SnapshotPart)
					parts = captured
					output.addAll(captured)
				} else {
					output.addAll(again)
				}
			}
		}

		override fun particleMaterial(): Material.Baked = inner.particleMaterial()

		override fun materialFlags(): Int = inner.materialFlags()
	}

	/** Immutable copy of one part's quads and properties. */
	private class SnapshotPart(src: BlockStateModelPart) : BlockStateModelPart {
		private val ao = src.useAmbientOcclusion()
		private val particle: Material.Baked = src.particleMaterial()
		private val flags = src.materialFlags()
		private val unculled = ArrayList(src.getQuads(null))
		private val byDir = EnumMap<Direction, List<BakedQuad>>(Direction::class.java).also { map ->
			for (direction in Direction.entries) map[direction] = ArrayList(src.getQuads(direction))
		}

		override fun getQuads(direction: Direction?): List<BakedQuad> = if (direction == null) unculled else byDir[direction] ?: emptyList()

		override fun useAmbientOcclusion(): Boolean = ao

		override fun particleMaterial(): Material.Baked = particle

		override fun materialFlags(): Int = flags
	}
}
