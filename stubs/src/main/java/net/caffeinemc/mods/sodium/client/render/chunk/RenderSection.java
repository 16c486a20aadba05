// Stand-in for Sodium's RenderSection (no registry serves Sodium): only the members this program calls.
package net.caffeinemc.mods.sodium.client.render.chunk;

/** One chunk section Sodium meshes; its origin is in block coordinates. */
public class RenderSection {
    private final int originX;
    private final int originY;
    private final int originZ;

    public RenderSection(int originX, int originY, int originZ) {
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    public int getOriginZ() {
        return originZ;
    }
}
