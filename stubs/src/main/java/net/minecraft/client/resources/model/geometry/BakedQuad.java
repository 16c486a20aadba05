// Stand-in for Minecraft's BakedQuad (no registry serves Minecraft): four corner positions, four packed UVs, a face direction and material info.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import org.joml.Vector3fc;

public record BakedQuad(
    Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
    long packedUV0, long packedUV1, long packedUV2, long packedUV3,
    Direction direction, MaterialInfo materialInfo
) {
    /** What a quad is drawn with. */
    public record MaterialInfo(Material.Baked material) {
    }
}
