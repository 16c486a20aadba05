package dev.dorravo.visual

import com.mojang.blaze3d.vertex.PoseStack
import org.joml.Quaternionfc

/**
 * Rotates the pose stack by the given quaternion.
 */
internal fun PoseStack.hfRotate(rotation: Quaternionfc) {
    // All fire-side rotations go through this one call.
    rotate(rotation)
}
