// Stand-in for Minecraft's LightLayer (no registry serves Minecraft): sky or block light; only the members this program calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
