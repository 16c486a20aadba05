// Stand-in for Minecraft's MovingBlockFeatureRenderer (no registry serves Minecraft): the program only names the type (as a mixin target).
package net.minecraft.client.renderer.feature;

public class MovingBlockFeatureRenderer {
}
