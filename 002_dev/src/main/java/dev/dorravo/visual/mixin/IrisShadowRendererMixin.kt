/*
 * Brackets Iris's shadow pass with the mod's sway hooks. At the head of renderShadows, the shadow
 * draw and voxel pass begin, and light spoofing starts if SwayLights needs it. At its return, the
 * spoof and shadow draw end. Inside the pass, each setPhase call is wrapped so voxel data is
 * written as the pipeline leaves a terrain phase. Swaying lanterns are added to the shadow submit
 * storage when Iris renders block entities.
 */
package dev.dorravo.visual.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation
import com.mojang.blaze3d.vertex.PoseStack
import dev.dorravo.visual.SwayDraw
import dev.dorravo.visual.SwayLights
import dev.dorravo.visual.SwayPhotonVoxels
import dev.dorravo.visual.SwayingLanternRenderer
import net.irisshaders.iris.mixin.LevelRendererAccessor
import net.irisshaders.iris.pipeline.IrisRenderingPipeline
import net.irisshaders.iris.pipeline.WorldRenderingPhase
import net.minecraft.client.Camera
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.client.renderer.state.level.CameraRenderState
import net.minecraft.client.renderer.state.level.LevelRenderState
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(targets = ["net.irisshaders.iris.shadows.ShadowRenderer"], remap = false)
abstract class IrisShadowRendererMixin {

    @Inject(
        method = ["renderShadows"],
        at = [At("HEAD")],
        remap = false,
    )
    private fun dorravoBeginSwayShadow(
        accessor: LevelRendererAccessor,
        camera: Camera,
        cameraState: CameraRenderState,
        ci: CallbackInfo,
    ) {
        SwayDraw.beginShadow()
        SwayPhotonVoxels.beginShadowPass()
        // Spoofing is started only on demand, but the return hook calls endSpoof unconditionally,
        // so endSpoof has to cope with no spoof having begun.
        if (SwayLights.needsSpoof()) {
            SwayLights.beginSpoof()
        }
    }

    @WrapOperation(
        method = ["renderShadows"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;setPhase(Lnet/irisshaders/iris/pipeline/WorldRenderingPhase;)V",
            remap = false,
        )],
        remap = false,
    )
    private fun dorravoWriteVoxelsLeavingTerrain(
        pipeline: IrisRenderingPipeline,
        phase: WorldRenderingPhase,
        original: Operation<Void?>,
    ) {
        // The phase is read before original.call, so it still holds the phase being left. For
        // example, a move from a terrain phase to a non-terrain one triggers one write; a move
        // from terrain to terrain, or any move from a non-terrain phase, writes nothing.
        val previous = pipeline.phase
        if (SwayPhotonVoxels.isTerrainPhase(previous) &&
            !SwayPhotonVoxels.isTerrainPhase(phase)
        ) {
            SwayPhotonVoxels.writeBeforeShadowComp(pipeline)
        }
        // The wrapped setPhase always runs, after any voxel write, so Iris's phase changes exactly
        // as it would without the wrap.
        original.call(pipeline, phase)
    }

    @Inject(
        method = ["renderShadows"],
        at = [At("RETURN")],
        remap = false,
    )
    private fun dorravoEndSwayShadow(
        accessor: LevelRendererAccessor,
        camera: Camera,
        cameraState: CameraRenderState,
        ci: CallbackInfo,
    ) {
        // The spoof ends before endShadow, the reverse of the order in which the begin hook starts
        // them.
        SwayLights.endSpoof()
        SwayDraw.endShadow()
    }

    @Inject(
        method = ["renderBlockEntities"],
        at = [At("HEAD")],
        remap = false,
    )
    /**
     * At the head of renderBlockEntities, the swaying lanterns are submitted to the same
     * SubmitNodeStorage before the method does its own work.
     */
    private fun dorravoSubmitSwayShadow(
        accessor: LevelRendererAccessor,
        poseStack: PoseStack,
        storage: SubmitNodeStorage,
        levelState: LevelRenderState,
        camera: Camera,
        cir: CallbackInfoReturnable<Int>,
    ) {
        // The partial tick is the fraction between game ticks, passed so the lantern poses in the
        // shadow match the current frame.
        val pt = Minecraft.getInstance().deltaTracker.getGameTimeDeltaPartialTick(false)
        SwayingLanternRenderer.submitShadow(storage, camera, poseStack, pt)
    }
}
