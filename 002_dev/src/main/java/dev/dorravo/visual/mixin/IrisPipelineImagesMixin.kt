/*
 * At the head of Iris's beginLevelRendering, passes the pipeline's custom image set to
 * SwayPhotonVoxels.bindImages.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.SwayPhotonVoxels
import kotlin.jvm.JvmField
import net.irisshaders.iris.pipeline.IrisRenderingPipeline
import org.spongepowered.asm.mixin.Final
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Shadow
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(value = [IrisRenderingPipeline::class], remap = false)
abstract class IrisPipelineImagesMixin {

    /**
     * remap = false because the field belongs to Iris, not Minecraft. The set may be null, and it
     * is passed to bindImages as it stands.
     */
    @Shadow(remap = false)
    @Final
    @JvmField
    var customImages: Set<Any>? = null

    @Inject(method = ["beginLevelRendering"], at = [At("HEAD")], remap = false)
    private fun dorravoBindCustomImages(ci: CallbackInfo) {
        SwayPhotonVoxels.bindImages(customImages)
    }
}
