// Stand-in for Minecraft's Particle (no registry serves Minecraft): only the members this program calls.
package net.minecraft.client.particle;

/**
 * A client particle: position, velocity, gravity, size and whether it is still alive. A tick moves
 * it by its velocity; the host removes it when it is no longer alive.
 */
public class Particle {
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected float gravity;
    protected float quadSize = 1.0f;
    protected boolean removed;

    public Particle(double x, double y, double z, double xd, double yd, double zd) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    /** Moves by the velocity, then lets gravity pull the vertical speed down. */
    public void tick() {
        x += xd;
        y += yd;
        z += zd;
        yd -= 0.04 * gravity;
    }

    public Particle scale(float scale) {
        quadSize *= scale;
        return this;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void remove() {
        removed = true;
    }
}
