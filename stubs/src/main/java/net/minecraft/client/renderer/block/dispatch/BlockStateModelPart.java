// Stand-in for Minecraft's BlockStateModelPart (no registry serves Minecraft): one part of a block model, only the members this program calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import org.jetbrains.annotations.Nullable;

public interface BlockStateModelPart {
    /** Quads culled against the given face, or the unculled quads for null. */
    List<BakedQuad> getQuads(@Nullable Direction direction);

    boolean useAmbientOcclusion();

    Material.Baked particleMaterial();

    int materialFlags();
}
