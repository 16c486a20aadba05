package dev.dorravo.visual.mixin

import com.mojang.blaze3d.vertex.PoseStack
import dev.dorravo.visual.HangingLanternIndex
import dev.dorravo.visual.SignTextDraw
import dev.dorravo.visual.SwayingLanternRenderer

import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState
import net.minecraft.client.renderer.state.level.CameraRenderState

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Vanilla block entity submits (sign text) of a block drawn swaying: a hinged sign's text is
 * hidden, because SwayingLanternRenderer submits it under the hinge; any other block entity is
 * moved onto its swinging joint.
 */
@Mixin(BlockEntityRenderDispatcher::class)
abstract class BlockEntityRenderDispatcherSwayMixin {
	@Inject(method = ["submit"], at = [At("HEAD")], cancellable = true)
	private fun dorravoSwayBlockEntity(
		state: BlockEntityRenderState,
		pose: PoseStack,
		collector: SubmitNodeCollector,
		camera: CameraRenderState,
		ci: CallbackInfo,
	) {
		// The renderer's own submit already carries the swing.
		if (SignTextDraw.ours()) return
		val assembly = HangingLanternIndex.assemblyAt(state.blockPos) ?: return
		if (!HangingLanternIndex.movingDraw(assembly.lantern)) return
		if (assembly.hinged()) ci.cancel() else SwayingLanternRenderer.applyBlockEntityPose(pose, state.blockPos)
	}
}
