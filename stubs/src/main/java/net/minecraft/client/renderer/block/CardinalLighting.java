// Stand-in for the level's per-face block shading (no registry serves Minecraft): the program only passes it from the level to a moving-block render state.
package net.minecraft.client.renderer.block;

public final class CardinalLighting {
    public static final CardinalLighting DEFAULT = new CardinalLighting();
}
