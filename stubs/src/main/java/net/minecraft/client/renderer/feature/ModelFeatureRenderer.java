// Stand-in for Minecraft's ModelFeatureRenderer (no registry serves Minecraft): only the submit record this program reads (as a mixin target).
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;

public class ModelFeatureRenderer {
    /** One model submit: the model, its pose and its render state. */
    public record Submit<S>(Model<S> model, PoseStack.Pose pose, S state) {
    }
}
