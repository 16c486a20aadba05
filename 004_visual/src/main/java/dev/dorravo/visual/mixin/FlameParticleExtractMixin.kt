/*
 * Cancels the vanilla sprite extraction of flame particles while FireMesh hides vanilla flames, so
 * those particles add no quad to the particle render state.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.FireMesh
import dev.dorravo.visual.ParticleKindAccess
import dev.dorravo.visual.ParticleWindKind
import net.minecraft.client.Camera
import net.minecraft.client.particle.SingleQuadParticle
import net.minecraft.client.renderer.state.level.QuadParticleRenderState
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Skips vanilla [SingleQuadParticle.extract] sprite quads of flame particles
 * while [FireMesh] hides vanilla flames.
 */
@Mixin(SingleQuadParticle::class)
abstract class FlameParticleExtractMixin {
    @Inject(method = ["extract"], at = [At("HEAD")], cancellable = true)
    private fun dorravoHideVanillaFlameSprite(
        state: QuadParticleRenderState,
        camera: Camera,
        partial: Float,
        ci: CallbackInfo,
    ) {
        if (!FireMesh.hideVanilla()) return
        // The cast requires every SingleQuadParticle to implement ParticleKindAccess. The stored
        // kind is an int compared with the FLAME ordinal, so any other kind is extracted as usual.
        if ((this as ParticleKindAccess).`dorravo$getParticleKind`() !=
            ParticleWindKind.FLAME.ordinal
        ) {
            return
        }
        ci.cancel()
    }
}
