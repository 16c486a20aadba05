/*
 * Makes a block state's render shape INVISIBLE while MeshCompileFrame says it should be hidden,
 * which leaves the block out of the compiled chunk mesh. This only applies while hanging sway is
 * enabled in VisualConfig.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.MeshCompileFrame
import dev.dorravo.visual.config.VisualConfig
import net.minecraft.world.level.block.RenderShape
import net.minecraft.world.level.block.state.BlockBehaviour
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(BlockBehaviour.BlockStateBase::class)
abstract class BlockStateBaseRenderShapeMixin {
    @Inject(method = ["getRenderShape"], at = [At("HEAD")], cancellable = true)
    private fun dorravoHideSwaying(cir: CallbackInfoReturnable<RenderShape>) {
        // With hanging sway off, shouldHide is never consulted and every state keeps its vanilla
        // shape.
        if (!VisualConfig.hangingSway()) {
            return
        }
        if (MeshCompileFrame.shouldHide()) {
            cir.returnValue = RenderShape.INVISIBLE
        }
    }
}
