// Stand-in for Minecraft's SpriteContents (no registry serves Minecraft): only the members this program calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** The image behind a sprite, known by its name. */
public class SpriteContents {
    private final Identifier name;

    public SpriteContents(Identifier name) {
        this.name = name;
    }

    public Identifier name() {
        return name;
    }
}
