/*
 * Writes a one-byte material mask for each swaying hanging-light emitter into a shader pack's
 * voxel image, so the pack's light volume picks them up. Image collections arrive through
 * bindImages, or are pulled by reflection from a holder object or the active Iris pipeline.
 * beginShadowPass clears a per-thread flag, and writeBeforeShadowComp then writes at most once
 * until the next reset. writeNow picks the voxel image, reads its width, maps each emitter to a
 * voxel coordinate with SwayVoxelMath, drops duplicates, uploads single texels and issues a memory
 * barrier. When no images exist at all, hanging lanterns are relit once, and atomic flags and
 * counters throttle logging.
 */
package dev.dorravo.visual

import dev.dorravo.visual.config.VisualConfig
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import net.irisshaders.iris.Iris
import net.irisshaders.iris.gl.image.GlImage
import net.irisshaders.iris.pipeline.WorldRenderingPhase
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings
import net.minecraft.client.Minecraft
import net.minecraft.world.level.block.state.BlockState
import org.lwjgl.opengl.GL11C
import org.lwjgl.opengl.GL12C
import org.lwjgl.opengl.GL30C
import org.lwjgl.opengl.GL42C
import org.lwjgl.opengl.GL45C
import org.lwjgl.system.MemoryStack
import org.slf4j.LoggerFactory

/**
 * Stamps swaying hanging-light emitters into Photon's voxel_img.
 * The image exists only on Photon's Ultra profile; lower profiles disable colored lights.
 */
object SwayPhotonVoxels {
    private val log = LoggerFactory.getLogger("DorraVoVisual")
    private val wroteOnce = AtomicBoolean(false)
    /**
     * Shared by writeBeforeShadowComp and skip, so one counter limits both kinds of warning.
     */
    private val skipLog = AtomicInteger(0)
    /**
     * Makes dumpOnce report only on its first call for the life of the process.
     */
    private val dumped = AtomicBoolean(false)

    /** Images Iris bound for the shader pass. */
    @Volatile
    private var boundImages: Collection<GlImage> = emptyList()

    /** True while we believe voxel_img exists for the active shader (Photon Ultra). */
    @Volatile
    private var lpvActive = false

    /** One-time: restore vanilla static light grid when LPV is off. */
    @Volatile
    private var restoredVanillaLight = false

    /** voxel_img is only allocated on Ultra. */
    fun lpvActive(): Boolean = lpvActive

    /**
     * Null, empty or GlImage-free input keeps the previous boundImages. Only this method sets
     * lpvActive, and only to true, so once a voxel image is seen restoreVanillaIfNeeded stays
     * blocked.
     */
    fun bindImages(raw: Collection<*>?) {
        val images = raw?.filterIsInstance<GlImage>() ?: return
        if (images.isEmpty()) return
        boundImages = images
        if (findVoxelImage(images) != null) {
            if (!lpvActive) {
                lpvActive = true
                log.info("Photon LPV voxel_img bound names={}", images.map { it.name })
            }
        }
    }

    /**
     * Per-thread flag, false on each thread until a write succeeds there.
     */
    private val drawnThisPass = ThreadLocal.withInitial { false }

    /** Call when shadow pass begins so we draw once per frame (first Iris shadow shader). */
    fun beginShadowPass() {
        drawnThisPass.set(false)
    }

    /** True for the terrain render phases. */
    fun isTerrainPhase(phase: WorldRenderingPhase?): Boolean =
        phase == WorldRenderingPhase.TERRAIN_SOLID ||
            phase == WorldRenderingPhase.TERRAIN_CUTOUT ||
            phase == WorldRenderingPhase.TERRAIN_CUTOUT_MIPPED ||
            phase == WorldRenderingPhase.TERRAIN_TRANSLUCENT

    /**
     * Write voxel just before first Iris shadow compute shader.
     * @param imageHolder optional object holding customImages/irisCustomImages.
     */
    fun writeBeforeShadowComp(imageHolder: Any? = null) {
        if (drawnThisPass.get()) return
        if (!VisualConfig.dynamicLightActive()) return
        try {
            // The flag is set only when writeNow reports a write, so a pass with no emitters or no
            // landed voxels retries on later calls.
            if (writeNow(imageHolder)) drawnThisPass.set(true)
        } catch (t: Throwable) {
            // Catching Throwable keeps GL or reflection errors from escaping into the render call;
            // at most six of these are warned, fewer if skip already advanced the counter.
            if (skipLog.getAndIncrement() < 6) log.warn("Photon voxel write failed: {}", t.toString())
        }
    }

    private fun writeNow(imageHolder: Any?): Boolean {
        val pipeline = Iris.getPipelineManager().getPipelineNullable()
        // The holder is tried before the pipeline, though imagesOf returns cached boundImages
        // first whenever any exist.
        val images = imagesOf(imageHolder) ?: imagesOf(pipeline)
        if (images.isNullOrEmpty()) {
            dumpOnce(imageHolder ?: pipeline, "write")
            val why = "no customImages pipeline=${pipeline?.javaClass?.simpleName} pack=${Iris.getCurrentPackName()} " +
                "(Photon high/medium/low disable COLORED_LIGHTS; Ultra creates voxel_img)"
            skip(why)
            // Only this branch, where no images were found, may relight lanterns.
            restoreVanillaIfNeeded()
            return false
        }
        val voxel = findVoxelImage(images)
        if (voxel == null) {
            skip("no voxel_img among ${images.map { it.name }}")
            return false
        }
        // The width is used as the volume's extent on every axis; under 32 the image is treated as
        // not yet allocated.
        val size = textureSize(voxel)
        if (size < 32) {
            skip("voxel size $size id=${voxel.id} target=${voxel.target}")
            return false
        }

        val mc = Minecraft.getInstance()
        val level = mc.level ?: return false
        val camera = mc.gameRenderer.mainCamera()
        val cam = camera.position()
        val look = camera.forwardVector()
        val n = SwayLights.emitterCount()
        if (n == 0) {
            skip("no hanging emitters")
            return false
        }

        val fmt = voxel.format.glFormat
        val ptype = voxel.pixelType.glFormat
        var wrote = 0

        MemoryStack.stackPush().use { stack ->
            val buf = stack.malloc(1)
            // Keys are packed voxel coordinates, so two emitters landing in the same voxel are
            // uploaded once.
            val seen = HashSet<Long>(n * 2)
            for (idx in 0 until n) {
                val st = SwayLights.emitterState(idx) ?: continue
                val mask = materialMask(st)
                // Masks outside 32..79 are skipped; the name-based fallbacks 35, 43 and 60 all
                // pass.
                if (mask !in 32..79) continue
                val emitter = SwayVoxelMath.packedEmitter(mask)
                // Adding 0.5 moves from the block corner to its center.
                val wx = SwayLights.emitterX(idx) + 0.5
                val wy = SwayLights.emitterY(idx) + 0.5
                val wz = SwayLights.emitterZ(idx) + 0.5
                val leaf = SwayVoxelMath.index(wx, wy, wz, cam.x, cam.y, cam.z, look.x().toDouble(), look.y().toDouble(), look.z().toDouble(), size, true)
                val underfoot = SwayVoxelMath.index(wx, wy, wz, cam.x, cam.y, cam.z, look.x().toDouble(), look.y().toDouble(), look.z().toDouble(), size, false)
                // The coordinate computed with the final flag true is used when inside the volume,
                // otherwise the false variant; if neither fits, the emitter is dropped.
                val chosen = if (SwayVoxelMath.inVolume(leaf, size)) leaf else underfoot
                if (!SwayVoxelMath.inVolume(chosen, size)) continue
                // Each coordinate fills a 21-bit field of a Long, e.g. (1,2,3) gives 1 or (2 shl
                // 21) or (3 shl 42); in-volume coordinates lie below size, far under 2^21.
                val packed = (chosen[0].toLong() and 0x1FFFFFL) or
                    ((chosen[1].toLong() and 0x1FFFFFL) shl 21) or
                    ((chosen[2].toLong() and 0x1FFFFFL) shl 42)
                if (!seen.add(packed)) continue
                // The same one-byte stack buffer is refilled for each texel.
                buf.put(0, emitter.toByte()) // R channel material mask
                stamp(voxel.id, chosen[0], chosen[1], chosen[2], fmt, ptype, buf)
                wrote++
                if (wroteOnce.compareAndSet(false, true)) {
                    log.info(
                        "Photon LPV voxel at {},{},{} mask={} size={} images={}",
                        chosen[0], chosen[1], chosen[2], emitter, size, images.map { it.name },
                    )
                }
            }
        }
        // Returning false leaves drawnThisPass unset so the next call in this pass tries again.
        if (wrote == 0) {
            skip("emitters=$n but none landed in the volume size=$size")
            return false
        }
        // Makes the uploaded texels visible to later shader image access and texture reads.
        GL42C.glMemoryBarrier(GL42C.GL_TEXTURE_UPDATE_BARRIER_BIT or GL42C.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT)
        return true
    }

    private fun stamp(tex: Int, x: Int, y: Int, z: Int, fmt: Int, ptype: Int, buf: ByteBuffer) {
        // Direct state access uploads a 1x1x1 region without touching texture bindings, using the
        // image's own format and pixel type.
        GL45C.glTextureSubImage3D(tex, 0, x, y, z, 1, 1, 1, fmt, ptype, buf)
    }

    private fun textureSize(voxel: GlImage): Int {
        val w = GL45C.glGetTextureLevelParameteri(voxel.id, 0, GL11C.GL_TEXTURE_WIDTH)
        // If the direct query gives a usable width, no binding change is needed.
        if (w >= 32) return w
        val target = voxel.target.glType
        // Any target other than 2D or 2D array is queried through the 3D binding.
        val binding = when (target) {
            GL11C.GL_TEXTURE_2D -> GL11C.GL_TEXTURE_BINDING_2D
            GL30C.GL_TEXTURE_2D_ARRAY -> GL30C.GL_TEXTURE_BINDING_2D_ARRAY
            else -> GL12C.GL_TEXTURE_BINDING_3D
        }
        val prev = GL11C.glGetInteger(binding)
        GL11C.glBindTexture(target, voxel.id)
        val t = GL11C.glGetTexLevelParameteri(target, 0, GL11C.GL_TEXTURE_WIDTH)
        // Restoring the previously bound texture leaves GL state as it was found.
        GL11C.glBindTexture(target, prev)
        return t
    }

    /**
     * Lookup order: exact image name, then sampler name, then any name containing "voxel" in any
     * case.
     */
    private fun findVoxelImage(images: Collection<GlImage>): GlImage? =
        images.firstOrNull { it.name == "voxel_img" }
            ?: images.firstOrNull { it.samplerName == "voxel_sampler" }
            ?: images.firstOrNull { it.name.contains("voxel", ignoreCase = true) }

    private fun imagesOf(holder: Any?): Collection<GlImage>? {
        // A cached collection short-circuits reflection even when a holder is passed.
        if (boundImages.isNotEmpty()) return boundImages
        if (holder == null) return null
        // irisCustomImages is checked before customImages; the first non-empty GlImage list is
        // cached through bindImages.
        for (name in arrayOf("irisCustomImages", "customImages")) {
            val value = field(holder, name) ?: continue
            val images = asImages(value) ?: continue
            if (images.isNotEmpty()) {
                bindImages(images)
                return images
            }
        }
        return null
    }

    /** GlImage entries of a non-empty collection, or null. */
    private fun asImages(value: Any): Collection<GlImage>? {
        if (value !is Collection<*> || value.isEmpty()) return null
        val images = value.filterIsInstance<GlImage>()
        if (images.isEmpty()) {
            // Logged once so the element type can be seen when the collection holds something
            // else.
            dumpOnce(value, "not GlImage first=${value.firstOrNull()?.javaClass?.name}")
            return null
        }
        return images
    }

    private fun field(owner: Any, name: String): Any? {
        var c: Class<*>? = owner.javaClass
        // getDeclaredField only sees one class, so superclasses are walked up to Object; null
        // means no such field anywhere. Other reflection exceptions are not caught here.
        while (c != null && c != Any::class.java) {
            try {
                val f = c.getDeclaredField(name)
                f.trySetAccessible()
                return f.get(owner)
            } catch (e: NoSuchFieldException) {
                c = c.superclass
            }
        }
        return null
    }

    /** Relights hanging lanterns once when the LPV path is not available. */
    private fun restoreVanillaIfNeeded() {
        if (lpvActive || restoredVanillaLight) return
        // Setting the flag before relighting limits relightAll to a single call.
        restoredVanillaLight = true
        HangingLanternIndex.relightAll()
    }

    private fun dumpOnce(holder: Any?, why: String) {
        if (!dumped.compareAndSet(false, true)) return
        val pack = try {
            // -1 means no current pack and -2 means reading it threw; the holder count uses -1
            // when neither field is a collection.
            Iris.getCurrentPack().map { it.irisCustomImages.size }.orElse(-1)
        } catch (e: Exception) {
            -2
        }
        val holderField = if (holder == null) {
            -1
        } else {
            (field(holder, "customImages") as? Collection<*>)?.size
                ?: (field(holder, "irisCustomImages") as? Collection<*>)?.size
                ?: -1
        }
        log.warn(
            "Photon LPV dump extra={} type={} packImages={} customImages={} pack={}",
            why,
            holder?.javaClass?.simpleName,
            pack,
            holderField,
            Iris.getCurrentPackName(),
        )
    }

    private fun skip(reason: String) {
        // Only the very first increment of the shared counter produces a warning.
        if (skipLog.getAndIncrement() < 1) log.warn("Photon LPV skip: {}", reason)
    }

    private fun materialMask(state: BlockState): Int {
        // Iris block-state ids are used when positive, with 10000 removed from ids at or above it,
        // e.g. 10043 gives 43.
        val map = WorldRenderingSettings.INSTANCE.blockStateIds
        if (map != null) {
            val raw = map.getInt(state)
            if (raw > 0) {
                return if (raw >= 10000) raw - 10000 else raw
            }
        }
        // Fallback by description id: "soul" is tested before "copper", so a name with both gets
        // 43, and anything else gets 35.
        val id = state.block.descriptionId
        return when {
            id.contains("soul") -> 43
            id.contains("copper") -> 60
            else -> 35
        }
    }
}
