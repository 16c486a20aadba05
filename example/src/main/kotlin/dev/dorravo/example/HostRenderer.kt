package dev.dorravo.example

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.blaze3d.resource.CrossFrameResourcePool
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.buffers.GpuBuffer
import dev.dorravo.visual.mixin.GameRendererAccess
import dev.dorravo.visual.mixin.PostChainAccess
import dev.dorravo.visual.mixin.PostPassAccess
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.PostChain
import net.minecraft.client.renderer.PostPass
import net.minecraft.client.renderer.ShaderManager
import net.minecraft.resources.Identifier
import java.io.InputStreamReader

/** The game renderer as the game has it once GameRendererAccess is applied: its resource pool can be read. */
class HostGameRenderer : GameRenderer(), GameRendererAccess {
    override fun `dorravo$resourcePool`(): CrossFrameResourcePool = resourcePool
}

/** A post chain with PostChainAccess applied: its passes can be read. */
class HostPostChain(id: Identifier, passes: List<PostPass>) : PostChain(id, passes), PostChainAccess {
    override fun `dorravo$passes`(): List<PostPass> = passes
}

/** A post pass with PostPassAccess applied: its uniform buffers by block name can be read and replaced. */
class HostPostPass(name: String, uniforms: Map<String, GpuBuffer>) : PostPass(name, uniforms), PostPassAccess {
    override fun `dorravo$customUniforms`(): MutableMap<String, GpuBuffer> = customUniforms
}

/**
 * Loads the post chain [id] from `assets/<namespace>/post_effect/<path>.json` on the class path, as the game does on a
 * resource load: one pass per entry of "passes", each uniform block a buffer sized by its std140 layout.
 */
fun ShaderManager.loadPostChain(id: Identifier): PostChain {
    val file = "assets/${id.namespace}/post_effect/${id.path}.json"
    val stream = HostGameRenderer::class.java.classLoader.getResourceAsStream(file) ?: error("$file is not on the class path")
    val json = InputStreamReader(stream, Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
    val passes = json.getAsJsonArray("passes").mapIndexed { i, element ->
        val pass = element.asJsonObject
        val blocks = pass.getAsJsonObject("uniforms")?.entrySet().orEmpty().associate { (block, entries) ->
            val size = std140Size(entries.asJsonArray.map { (it as JsonObject)["type"].asString })
            block to RenderSystem.getDevice().createBuffer({ "$id/$block" }, 136, size.toLong())
        }
        HostPostPass("$i:" + pass["fragment_shader"].asString, blocks)
    }
    return HostPostChain(id, passes).also { postChains[id] = it }
}

/** Bytes of a std140 block holding values of these types in order. */
private fun std140Size(types: List<String>): Int {
    var offset = 0
    for (type in types) {
        val (align, size) = when (type) {
            "int", "float" -> 4 to 4
            "vec2" -> 8 to 8
            "vec3", "ivec3" -> 16 to 12
            "vec4" -> 16 to 16
            "matrix4x4" -> 16 to 64
            else -> error("unknown uniform type $type")
        }
        offset = (offset + align - 1) / align * align + size
    }
    return (offset + 15) / 16 * 16
}
