// Stand-in for Sodium's RenderRegion (no registry serves Sodium): only the members this program calls.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

/** A block of chunk sections drawn together; its origin is in block coordinates. */
public class RenderRegion {
    private final int originX;
    private final int originY;
    private final int originZ;

    public RenderRegion(int originX, int originY, int originZ) {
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
