package dev.dorravo.visual.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation

import dev.dorravo.visual.FilteredSignModel
import dev.dorravo.visual.HangingQuadBake
import dev.dorravo.visual.SignDrawPart
import dev.dorravo.visual.VineSheet

import net.minecraft.client.renderer.block.BlockAndTintGetter
import net.minecraft.client.renderer.block.BlockQuadOutput
import net.minecraft.client.renderer.block.ModelBlockRenderer
import net.minecraft.client.renderer.block.dispatch.BlockStateModel
import net.minecraft.client.renderer.feature.MovingBlockFeatureRenderer
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.state.BlockState

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At

/**
 * Wraps the moving-block tesselation to draw only the requested hanging sign
 * part (via [FilteredSignModel]), to route vine geometry through
 * [VineSheet] when a warp is attached, and to replay or capture baked quads
 * through [HangingQuadBake] for marked states.
 *
 * The part, the warp and the bake mark are all read from the level argument.
 */
@Mixin(MovingBlockFeatureRenderer::class)
abstract class MovingBlockFeatureRendererMixin {

    @WrapOperation(
        method = ["buildGroup"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/block/ModelBlockRenderer;tesselateBlock(" +
                "Lnet/minecraft/client/renderer/block/BlockQuadOutput;FFF" +
                "Lnet/minecraft/client/renderer/block/BlockAndTintGetter;" +
                "Lnet/minecraft/core/BlockPos;" +
                "Lnet/minecraft/world/level/block/state/BlockState;" +
                "Lnet/minecraft/client/renderer/block/dispatch/BlockStateModel;J)V",
        )],
    )
    /**
     * This replaces the one tesselateBlock call in buildGroup. Each path calls original at most
     * once, swapping in its own output and model.
     */
    private fun `dorravo$filterHangingSignParts`(
        renderer: ModelBlockRenderer,
        output: BlockQuadOutput,
        x: Float,
        y: Float,
        z: Float,
        level: BlockAndTintGetter,
        pos: BlockPos,
        state: BlockState,
        model: BlockStateModel,
        seed: Long,
        original: Operation<Void>,
    ) {
        // A part of 0 draws the whole model. Any other value filters through FilteredSignModel.
        val want = SignDrawPart.of(level)
        val warp = VineSheet.of(level)
        // Marked states replay a previous capture when there is no vine warp;
        // otherwise they render and, without a warp, capture the output.
        if (HangingQuadBake.marked(level)) {
            // A true replay ends the call without tesselating. A false one falls through to render
            // and capture again. With a warp, replay is never tried.
            if (warp == null && HangingQuadBake.replay(output, x, y, z, level, pos, state, want)) return
            // The lambda builds the same model the unmarked path would use. State, seed and part
            // go along with it.
            val used = HangingQuadBake.model(state, seed, want) {
                if (want == 0) model else FilteredSignModel(model, want)
            }
            // A live warp takes the output instead of the capture.
            val usedOutput = if (warp != null) VineSheet.wrap(output, warp) else HangingQuadBake.wrapCapture(output, level, pos, state, want)
            original.call(renderer, usedOutput, x, y, z, level, pos, state, used, seed)
            // The capture finishes only on the capture path, after original has written every quad
            // into the wrapper.
            if (warp == null) HangingQuadBake.finishCapture(usedOutput)
            return
        }
        // This is the unmarked path, which has no replay and no capture. Only the part filter and
        // the vine warp apply.
        val used = if (want == 0) model else FilteredSignModel(model, want)
        val usedOutput = if (warp != null) VineSheet.wrap(output, warp) else output
        original.call(renderer, usedOutput, x, y, z, level, pos, state, used, seed)
    }
}
