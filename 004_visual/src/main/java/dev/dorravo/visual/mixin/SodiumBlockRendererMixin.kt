/*
 * Changes what Sodium's chunk block renderer writes into terrain meshes. At the start of
 * renderModel, a block is dropped when HangingLanternIndex or FireMesh says so. Otherwise FireMesh
 * begins, and GrassMesh begins for accepted states; both end when renderModel returns. While stick
 * flames are hidden, processQuad drops fire-sprite quads and quads whose bounds FireMesh rejects.
 * While GrassMesh is begun, the Material.bits() call in bufferQuad is wrapped to crush the pending
 * vertices and add grass material bits.
 */
package dev.dorravo.visual.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation
import dev.dorravo.visual.FireMath
import dev.dorravo.visual.FireMesh
import dev.dorravo.visual.GrassMesh
import dev.dorravo.visual.HangingLanternIndex
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material
import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder
import net.caffeinemc.mods.sodium.client.render.model.MutableQuadViewImpl
import net.minecraft.client.renderer.block.dispatch.BlockStateModel
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState
import org.spongepowered.asm.mixin.Final
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Shadow
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import kotlin.jvm.JvmField

/**
 * - [HangingLanternIndex] blocks are skipped at chunk compile time.
 * - Fire sprites and flame quads are dropped while [FireMesh] hides them ([FireMath] decides by sprite path).
 * - Grass quads get their vertices crushed and extra material bits from [GrassMesh].
 */
@Mixin(value = [BlockRenderer::class], remap = false)
abstract class SodiumBlockRendererMixin {
    /**
     * Sodium's per-quad vertex array, shadowed so the bits wrapper can pass it to
     * GrassMesh.crushVertices.
     */
    @Shadow(remap = false)
    @Final
    @JvmField
    var vertices: Array<ChunkVertexEncoder.Vertex>? = null

    @Inject(
        method = ["renderModel"],
        at = [At("HEAD")],
        cancellable = true,
        remap = false,
    )
    private fun dorravoSkipSwaying(
        model: BlockStateModel,
        state: BlockState,
        pos: BlockPos,
        origin: BlockPos,
        ci: CallbackInfo,
    ) {
        // Cancelling here returns before either begin call, so no FireMesh or GrassMesh state is
        // opened for hidden blocks.
        if (HangingLanternIndex.shouldHideForCompile(pos.x, pos.y, pos.z, state)) {
            ci.cancel()
            return
        }
        if (FireMesh.hideEntire(state)) {
            ci.cancel()
            return
        }
        // FireMesh begins for every block that reaches this point, but GrassMesh only when
        // shouldBegin accepts the state; at RETURN both end calls are made regardless.
        FireMesh.begin(state)
        if (GrassMesh.shouldBegin(state)) {
            GrassMesh.begin(state, pos, origin)
        }
    }

    @Inject(method = ["renderModel"], at = [At("RETURN")], remap = false)
    private fun dorravoEndGrass(
        model: BlockStateModel,
        state: BlockState,
        pos: BlockPos,
        origin: BlockPos,
        ci: CallbackInfo,
    ) {
        GrassMesh.end()
        FireMesh.end()
    }

    @Inject(
        method = ["processQuad"],
        at = [At("HEAD")],
        cancellable = true,
        remap = false,
    )
    private fun dorravoSkipCampfireFlame(
        quad: MutableQuadViewImpl,
        ci: CallbackInfo,
    ) {
        if (!FireMesh.hidingStickFlame()) return
        // A quad whose cached sprite path FireMath marks as fire is dropped at once; a quad with
        // no cached sprite falls through to the bounds test.
        val sprite = quad.cachedSprite()
        if (sprite != null &&
            FireMath.hideFireSprite(sprite.contents().name().path)
        ) {
            ci.cancel()
            return
        }
        // Builds the quad's axis-aligned bounds from vertex 0 and widens them with vertices 1 to
        // 3; for example, x values 0.2, 0.8, 0.8 and 0.2 give minX 0.2 and maxX 0.8.
        var minX = quad.getX(0)
        var maxX = minX
        var minY = quad.getY(0)
        var maxY = minY
        var minZ = quad.getZ(0)
        var maxZ = minZ
        for (i in 1 until 4) {
            val x = quad.getX(i)
            val y = quad.getY(i)
            val z = quad.getZ(i)
            if (x < minX) minX = x
            if (x > maxX) maxX = x
            if (y < minY) minY = y
            if (y > maxY) maxY = y
            if (z < minZ) minZ = z
            if (z > maxZ) maxZ = z
        }
        if (FireMesh.skipFlameQuad(minX, minY, minZ, maxX, maxY, maxZ)) {
            ci.cancel()
        }
    }

    @WrapOperation(
        method = ["bufferQuad"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/terrain/material/Material;bits()I",
            remap = false,
        )],
        remap = false,
    )
    private fun dorravoGrassBits(
        material: Material,
        original: Operation<Int>,
    ): Int {
        // Outside a grass block the original bits pass through untouched. Inside one, the vertices
        // are crushed first, and the grass bits are ORed in so that the existing material bits are
        // kept.
        if (!GrassMesh.begun()) return original.call(material)
        vertices?.let { GrassMesh.crushVertices(it) }
        return original.call(material) or GrassMesh.materialBits()
    }
}
