/*
 * Extension that rotates a PoseStack by a quaternion through mulPose.
 */
package dev.dorravo.visual

import com.mojang.blaze3d.vertex.PoseStack
import org.joml.Quaternionfc

fun PoseStack.hfRotate(rotation: Quaternionfc) {
    mulPose(rotation)
}
