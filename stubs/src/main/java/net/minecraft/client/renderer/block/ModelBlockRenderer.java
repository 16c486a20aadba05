// Stand-in for Minecraft's ModelBlockRenderer (no registry serves Minecraft): the program only names the type (in a mixin).
package net.minecraft.client.renderer.block;

public class ModelBlockRenderer {
}
