// Stand-in for Sodium's LightDataAccess (no registry serves Sodium): only the members this program calls.
package net.caffeinemc.mods.sodium.client.model.light.data;

/** Packed per-block light words; the block light level (0..15) sits in the lowest four bits. */
public class LightDataAccess {
    public static int packBL(int blockLight) {
        return blockLight & 0xF;
    }

    public static int unpackBL(int packed) {
        return packed & 0xF;
    }
}
