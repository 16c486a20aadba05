// Stand-in for Sodium's Material (no registry serves Sodium): only the members this program calls.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material;

/** A terrain material, packed as bits into each quad. */
public class Material {
    private final int bits;

    public Material(int bits) {
        this.bits = bits;
    }

    public int bits() {
        return bits;
    }
}
