/*
 * Changes two BlockStateBase queries for the hanging blocks the mod draws as swaying.
 * isSolidRender reports false while MeshCompileFrame says the current block should be hidden.
 * getCollisionShape returns an empty shape at positions HangingLanternIndex marks, in two cases:
 * for sway projectiles when arrow sway is on, and for any entity while HangingPassThrough is
 * active.
 */
package dev.dorravo.visual.mixin

import dev.dorravo.visual.ArrowSway
import dev.dorravo.visual.HangingLanternIndex
import dev.dorravo.visual.HangingPassThrough
import dev.dorravo.visual.MeshCompileFrame
import dev.dorravo.visual.config.VisualConfig
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.phys.shapes.CollisionContext
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(BlockBehaviour.BlockStateBase::class)
abstract class BlockStateBaseCollisionMixin {
    /**
     * Reporting non-solid while the block is hidden stops neighbours from treating it as an opaque
     * occluder during the mesh compile.
     */
    @Inject(method = ["isSolidRender"], at = [At("HEAD")], cancellable = true)
    private fun dorravoSwayNotOpaque(cir: CallbackInfoReturnable<Boolean>) {
        if (MeshCompileFrame.shouldHide()) {
            cir.returnValue = false
        }
    }

    /**
     * require = 0 lets the game load even if this overload is not matched; the hook is then simply
     * absent.
     */
    @Inject(
        method = ["getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;"],
        at = [At("HEAD")],
        cancellable = true,
        require = 0,
    )
    private fun dorravoPassThroughHanging(
        level: BlockGetter,
        pos: BlockPos,
        context: CollisionContext,
        cir: CallbackInfoReturnable<VoxelShape>,
    ) {
        // While HangingLanternIndex.skipEmpty is set, the vanilla shape is returned without any
        // index lookup.
        if (HangingLanternIndex.skipEmpty) {
            return
        }
        // With both features off, neither branch below can apply, so the vanilla shape is kept.
        if (!VisualConfig.arrowSway() && !VisualConfig.passThroughHanging()) {
            return
        }
        // First case: a marked position queried for an entity that ArrowSway counts as a sway
        // projectile gets an empty shape, so the projectile passes through. This holds even while
        // HangingPassThrough is inactive.
        if (HangingLanternIndex.shouldSkipMesh(pos) && VisualConfig.arrowSway() &&
            swayProjectileContext(context)) {
            cir.returnValue = Shapes.empty()
            return
        }
        if (!HangingPassThrough.active()) {
            return
        }
        // Second case: while pass-through is active, every query at a marked position sees an
        // empty shape, whatever the entity.
        if (HangingLanternIndex.shouldSkipMesh(pos)) {
            cir.returnValue = Shapes.empty()
        }
    }

    /**
     * Returns false when the context yields no entity, so queries without an entity fall through
     * to the pass-through check.
     */
    private fun swayProjectileContext(context: CollisionContext): Boolean {
        val entity: Entity = ArrowSway.entityFromContext(context) ?: return false
        return ArrowSway.isSwayProjectile(entity)
    }
}
