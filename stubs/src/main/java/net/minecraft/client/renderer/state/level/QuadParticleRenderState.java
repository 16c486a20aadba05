// Stand-in for Minecraft's QuadParticleRenderState (no registry serves Minecraft): the particle quads of a frame; the program only names the type.
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState {
}
