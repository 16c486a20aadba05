// Stand-in for Minecraft's BannerFlagModel (no registry serves Minecraft): only the members this program calls.
package net.minecraft.client.model.object.banner;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

/** The banner's cloth: a flag part swung by a pitch angle. */
public class BannerFlagModel extends Model<Float> {
    private final ModelPart flag;

    public BannerFlagModel(ModelPart flag) {
        this.flag = flag;
    }

    /** Sets the flag's pitch to the given sway angle. */
    @Override
    public void setupAnim(Float rotation) {
        flag.xRot = rotation;
    }
}
