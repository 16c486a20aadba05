/*
 * At the head of renderAll in Iris's shadow composite renderer, binds that renderer's custom
 * images and then writes the sway voxel data, passing the composite renderer itself to
 * writeBeforeShadowComp.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.SwayPhotonVoxels
import kotlin.jvm.JvmField
import org.spongepowered.asm.mixin.Final
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Shadow
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(targets = ["net.irisshaders.iris.shadows.ShadowCompositeRenderer"], remap = false)
abstract class IrisShadowCompositeMixin {

    @Shadow(remap = false)
    @Final
    @JvmField
    var irisCustomImages: Set<Any>? = null

    @Inject(method = ["renderAll"], at = [At("HEAD")], remap = false)
    private fun dorravoWriteSwayVoxels(ci: CallbackInfo) {
        // Binding comes first, so the write below works against this renderer's image set rather
        // than whatever was bound before.
        SwayPhotonVoxels.bindImages(irisCustomImages)
        SwayPhotonVoxels.writeBeforeShadowComp(this)
    }
}
