// Stand-in for Minecraft's TextureAtlasSprite (no registry serves Minecraft): only the members this program calls.
package net.minecraft.client.renderer.texture;

/** A sprite placed on a texture atlas. */
public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents) {
        this.contents = contents;
    }

    public SpriteContents contents() {
        return contents;
    }
}
