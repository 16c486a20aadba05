// Stand-in for Minecraft's SingleQuadParticle (no registry serves Minecraft): only the members this program calls.
package net.minecraft.client.particle;

/** A particle drawn as one camera-facing quad. */
public class SingleQuadParticle extends Particle {
    public SingleQuadParticle(double x, double y, double z, double xd, double yd, double zd) {
        super(x, y, z, xd, yd, zd);
    }
}
