// Stand-in for Minecraft's ChunkPos (no registry serves Minecraft): chunk x and z; only the members this program calls.
package net.minecraft.world.level;

public final class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    @Override
    public boolean equals(Object o) { return o instanceof ChunkPos p && p.x == x && p.z == z; }

    @Override
    public int hashCode() { return 1664525 * x + 1013904223 + 1664525 * (z ^ -559038737) + 1013904223; }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
