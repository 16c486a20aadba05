// Stand-in for Xaero's MapRegion (not served by any registry here): a leaf region with an 8x8 grid of textures, present where the host put one.
package xaero.map.region;

import xaero.map.region.texture.RegionTexture;

public class MapRegion {
    public final int regionX;
    public final int regionZ;
    private final RegionTexture[] textures = new RegionTexture[64];

    public MapRegion(int regionX, int regionZ) {
        this.regionX = regionX;
        this.regionZ = regionZ;
    }

    /** The texture of the tile, or null when none is loaded. */
    public RegionTexture getTexture(int x, int z) {
        return textures[(x & 7) * 8 + (z & 7)];
    }

    /** Host side: loads a texture into the tile. */
    public RegionTexture putTexture(int x, int z) {
        return textures[(x & 7) * 8 + (z & 7)] = new RegionTexture();
    }
}
