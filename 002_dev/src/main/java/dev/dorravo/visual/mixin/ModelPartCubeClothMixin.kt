/*
 * Whenever BannerCloth reports it is active, hands each cube's pose, buffer, light, overlay and
 * colour to BannerCloth.renderCube at the head of compile.
 */
package dev.dorravo.visual.mixin

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.blaze3d.vertex.VertexConsumer

import dev.dorravo.visual.BannerCloth

import net.minecraft.client.model.geom.ModelPart

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * While [BannerCloth] is active, replaces `Cube.compile` with the cloth's own
 * cube rendering and cancels the vanilla path.
 */
@Mixin(ModelPart.Cube::class)
abstract class ModelPartCubeClothMixin {

    @Inject(method = ["compile"], at = [At("HEAD")], cancellable = true)
    private fun `dorravo$deformBannerCloth`(
        pose: PoseStack.Pose,
        buffer: VertexConsumer,
        light: Int,
        overlay: Int,
        color: Int,
        ci: CallbackInfo,
    ) {
        // Outside an active cloth draw the cube compiles exactly as vanilla.
        if (!BannerCloth.active()) return
        BannerCloth.renderCube(this as ModelPart.Cube, pose, buffer, light, overlay, color)
        // Cancelling at HEAD keeps vanilla from also writing the undeformed vertices into the same
        // buffer.
        ci.cancel()
    }
}
