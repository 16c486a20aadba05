/*
 * Uploads a block of terrain wind data to a GPU buffer and binds it under the name u_HfBlock. One
 * direct, native-order staging buffer and one GPU buffer are each created once and then reused.
 * prepare fills and uploads the data, and bind attaches the buffer to a render pass, so prepare
 * must run before bind. Before the first prepare, bind does nothing.
 */
package dev.dorravo.visual

import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.buffers.GpuBuffer
import com.mojang.renderpearl.api.commands.RenderPass
import org.slf4j.LoggerFactory
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Uploads the terrain wind data and binds it as the `u_HfBlock` uniform buffer.
 */
object TerrainWindUbo {

    private val log = LoggerFactory.getLogger("DorraVoVisual")

    private const val BYTES = 288
    private const val USAGE = 136

    private val cpu: ByteBuffer = ByteBuffer.allocateDirect(BYTES).order(ByteOrder.nativeOrder())
    private var gpu: GpuBuffer? = null
    private var failed = false

    fun prepare() {
        // The GPU buffer is created on the first call and kept after that.
        val buf = gpu ?: RenderSystem.getDevice().createBuffer({ "hf-terrain-wind" }, USAGE, BYTES.toLong())
            .also { gpu = it }
        // After any failure no more uploads happen, but the existing buffer is still bound.
        if (failed) return
        try {
            val view = GrassMesh.writeTerrainBlock(cpu)
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buf.slice(), view)
        } catch (t: Throwable) {
            failed = true
            log.warn("Horizon Frontier Visual: terrain wind UBO failed", t)
        }
    }

    fun bind(pass: RenderPass) {
        val buf = gpu ?: return
        try {
            pass.setUniform("u_HfBlock", buf)
        } catch (t: Throwable) {
            // A bind failure also stops later uploads in prepare.
            failed = true
            log.warn("Horizon Frontier Visual: terrain wind bind failed", t)
        }
    }
}
