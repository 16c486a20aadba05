// Stand-in for Minecraft's FallingLeavesParticle (no registry serves Minecraft): only the members this program calls.
package net.minecraft.client.particle;

/** A falling leaf particle (cherry, pale oak and tinted leaves). */
public class FallingLeavesParticle extends FallingParticle {
    public FallingLeavesParticle(double x, double y, double z, double xd, double yd, double zd) {
        super(x, y, z, xd, yd, zd);
    }
}
