// Stand-in for Minecraft's RenderShape (no registry serves Minecraft): how a block state is drawn; only the members this program calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
