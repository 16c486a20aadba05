// Stand-in for Sodium's CameraTransform (no registry serves Sodium): only the members this program calls.
package net.caffeinemc.mods.sodium.client.render.viewport;

/** The camera position the terrain is drawn from, in world coordinates. */
public class CameraTransform {
    public final double x;
    public final double y;
    public final double z;

    public CameraTransform(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
