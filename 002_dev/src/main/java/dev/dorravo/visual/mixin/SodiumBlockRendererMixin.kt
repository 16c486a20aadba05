package dev.dorravo.visual.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation

import dev.dorravo.visual.GrassMesh
import dev.dorravo.visual.HangingBlocks
import dev.dorravo.visual.HangingLanternIndex
import dev.dorravo.visual.SwayDraw

import kotlin.jvm.JvmField

import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.block.dispatch.BlockStateModel
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState

import org.spongepowered.asm.mixin.Final
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Shadow
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Hooks Sodium's block renderer: skips hanging blocks that are drawn elsewhere,
 * and opens a [GrassMesh] window per block so grass quads get their vertices
 * crushed and extra material bits.
 */
@Mixin(value = BlockRenderer::class, remap = false)
abstract class SodiumBlockRendererMixin {

    /**
     * Sodium's vertex array, read inside bufferQuad so grass quads can be crushed in place.
     */
    @Shadow(remap = false)
    @Final
    @JvmField
    var vertices: Array<ChunkVertexEncoder.Vertex>? = null

    /**
     * Cancelling at HEAD draws nothing for this block.
     */
    @Inject(method = ["renderModel"], at = [At("HEAD")], cancellable = true, remap = false)
    private fun `dorravo$skipSwaying`(
        model: BlockStateModel,
        state: BlockState,
        pos: BlockPos,
        origin: BlockPos,
        ci: CallbackInfo,
    ) {
        // While the sway draw itself is running, leave the model alone.
        if (SwayDraw.active()) return
        // Cancelling returns before the RETURN hook below can run. No grass window has been opened
        // at this point, so none is left open.
        if (!HangingLanternIndex.skipEmpty && HangingBlocks.isHangingVisual(Minecraft.getInstance().level, pos, state)) {
            ci.cancel()
            return
        }
        // A window begins only for states that shouldBegin accepts. The RETURN hook still calls
        // end for every block that is not cancelled.
        if (GrassMesh.shouldBegin(state)) GrassMesh.begin(state, pos, origin)
    }

    // Closes the grass window opened for this block.
    @Inject(method = ["renderModel"], at = [At("RETURN")], remap = false)
    private fun `dorravo$endGrass`(
        model: BlockStateModel,
        state: BlockState,
        pos: BlockPos,
        origin: BlockPos,
        ci: CallbackInfo,
    ) {
        // This runs even for blocks that never began a window.
        GrassMesh.end()
    }

    /**
     * Inside a grass window, crushes the quad's vertices and adds the grass
     * material bits to the quad's material.
     */
    @WrapOperation(
        method = ["bufferQuad"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/terrain/material/Material;bits()I",
            remap = false,
        )],
        remap = false,
    )
    private fun `dorravo$grassBits`(material: Material, original: Operation<Int>): Int {
        // Outside a window the material bits pass through unchanged and the vertices stay
        // untouched.
        if (!GrassMesh.begun()) return original.call(material)
        val verts = vertices
        // The vertices are crushed before the bits are read, on every bits() call inside the
        // window.
        if (verts != null) GrassMesh.crushVertices(verts)
        // OR keeps Sodium's own bits and adds the grass bits on top.
        return original.call(material) or GrassMesh.materialBits()
    }
}
