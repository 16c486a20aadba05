// Stand-in for Sodium's MutableQuadViewImpl (no registry serves Sodium): only the members this program calls.
package net.caffeinemc.mods.sodium.client.render.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import org.jetbrains.annotations.Nullable;

/** A quad being meshed: four corner positions and the sprite it was textured with, if known. */
public class MutableQuadViewImpl {
    private final float[] xs = new float[4];
    private final float[] ys = new float[4];
    private final float[] zs = new float[4];
    private @Nullable TextureAtlasSprite sprite;

    public void pos(int vertex, float x, float y, float z) {
        xs[vertex] = x;
        ys[vertex] = y;
        zs[vertex] = z;
    }

    public void cachedSprite(@Nullable TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public @Nullable TextureAtlasSprite cachedSprite() {
        return sprite;
    }

    public float getX(int vertex) {
        return xs[vertex];
    }

    public float getY(int vertex) {
        return ys[vertex];
    }

    public float getZ(int vertex) {
        return zs[vertex];
    }
}
