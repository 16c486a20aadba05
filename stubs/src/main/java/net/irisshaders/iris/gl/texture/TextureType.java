// Stand-in for Iris's TextureType (no registry serves Iris): a GL texture target; only the members this program calls.
package net.irisshaders.iris.gl.texture;

public enum TextureType {
    TEXTURE_2D(0x0DE1),
    TEXTURE_2D_ARRAY(0x8C1A),
    TEXTURE_3D(0x806F);

    private final int glType;

    TextureType(int glType) {
        this.glType = glType;
    }

    public int getGlType() { return glType; }
}
