// Stand-in for Minecraft's Vec3 (no registry serves Minecraft): an immutable double vector with plain arithmetic, only the members this program calls.
package net.minecraft.world.phys;

/**
 * An immutable vector; add and normalize return new instances, and normalize gives ZERO when the
 * length is below 1.0e-4.
 */
public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }

    public double lengthSqr() { return x * x + y * y + z * z; }

    public Vec3 normalize() {
        double len = Math.sqrt(lengthSqr());
        return len < 1.0e-4 ? ZERO : new Vec3(x / len, y / len, z / len);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vec3 v)) return false;
        return Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
