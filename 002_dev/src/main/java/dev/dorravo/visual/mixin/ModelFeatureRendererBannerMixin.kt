package dev.dorravo.visual.mixin

import dev.dorravo.visual.BannerCloth

import net.minecraft.client.model.`object`.banner.BannerFlagModel
import net.minecraft.client.renderer.feature.ModelFeatureRenderer

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Routes the banner flag model to [BannerCloth] while it is prepared.
 *
 * begin/end bracket only `prepareModel` for a [BannerFlagModel] submit, so the
 * cloth deformation is active just for the flag's geometry.
 */
@Mixin(ModelFeatureRenderer::class)
abstract class ModelFeatureRendererBannerMixin {

    /**
     * The pose is taken at HEAD, so every cube compiled during this prepareModel sees BannerCloth
     * as active.
     */
    @Inject(method = ["prepareModel"], at = [At("HEAD")])
    private fun `dorravo$beginBannerCloth`(submit: ModelFeatureRenderer.Submit<*>, ci: CallbackInfo) {
        if (submit.model() is BannerFlagModel) BannerCloth.beginDraw(submit.pose())
    }

    @Inject(method = ["prepareModel"], at = [At("RETURN")])
    private fun `dorravo$endBannerCloth`(submit: ModelFeatureRenderer.Submit<*>, ci: CallbackInfo) {
        // This repeats the model check from HEAD, so end pairs only with a begin. Other models
        // never touch BannerCloth.
        if (submit.model() is BannerFlagModel) BannerCloth.end()
    }
}
