/*
 * Replaces the banner flag's own swing with cloth deformation once BannerCloth reports it is
 * prepared. Until then, the vanilla setupAnim runs unchanged.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.BannerCloth
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.model.`object`.banner.BannerFlagModel
import org.spongepowered.asm.mixin.Final
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Shadow
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(BannerFlagModel::class)
abstract class BannerFlagModelMixin {

    @Shadow @Final
    private lateinit var flag: ModelPart

    @Inject(method = ["setupAnim"], at = [At("HEAD")], cancellable = true)
    private fun dorravoZeroVanillaSway(rotation: Float?, ci: CallbackInfo) {
        if (!BannerCloth.prepared()) {
            return
        }
        // The flag's rotation is zeroed and the vanilla method is cancelled, so its sway does not
        // stack on top of the deform that enableDeform switches on.
        flag.xRot = 0.0f
        BannerCloth.enableDeform()
        ci.cancel()
    }
}
