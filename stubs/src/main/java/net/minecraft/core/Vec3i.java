// Stand-in for Minecraft's Vec3i (no registry serves Minecraft): an integer x, y, z triple, only the members this program calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    private int posX;
    private int posY;
    private int posZ;

    public Vec3i(int x, int y, int z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    public int getX() { return posX; }

    public int getY() { return posY; }

    public int getZ() { return posZ; }

    /** |dx| + |dy| + |dz|. */
    public int distManhattan(Vec3i o) {
        return Math.abs(o.getX() - posX) + Math.abs(o.getY() - posY) + Math.abs(o.getZ() - posZ);
    }

    protected void setCoords(int x, int y, int z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3i v)) return false;
        return posX == v.posX && posY == v.posY && posZ == v.posZ;
    }

    @Override
    public int hashCode() { return (posY + posZ * 31) * 31 + posX; }

    @Override
    public int compareTo(Vec3i o) {
        if (posY != o.posY) return Integer.compare(posY, o.posY);
        if (posZ != o.posZ) return Integer.compare(posZ, o.posZ);
        return Integer.compare(posX, o.posX);
    }

    /**
     * Prints "[x, y, z]", unlike Minecraft's Vec3i, whose toString gives the class name and named
     * fields, e.g. "BlockPos{x=1, y=2, z=3}".
     */
    @Override
    public String toString() { return "[" + posX + ", " + posY + ", " + posZ + "]"; }
}
