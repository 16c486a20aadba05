// Stand-in for Minecraft's FallingParticle (no registry serves Minecraft): only the members this program calls.
package net.minecraft.client.particle;

/** A quad particle that falls under gravity. */
public class FallingParticle extends SingleQuadParticle {
    public FallingParticle(double x, double y, double z, double xd, double yd, double zd) {
        super(x, y, z, xd, yd, zd);
    }
}
