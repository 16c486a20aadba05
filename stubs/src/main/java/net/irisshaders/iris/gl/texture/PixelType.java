// Stand-in for Iris's PixelType (no registry serves Iris): a GL pixel data type; only the members this program calls.
package net.irisshaders.iris.gl.texture;

public enum PixelType {
    UNSIGNED_BYTE(0x1401),
    UNSIGNED_INT(0x1405),
    FLOAT(0x1406);

    private final int glFormat;

    PixelType(int glFormat) {
        this.glFormat = glFormat;
    }

    public int getGlFormat() { return glFormat; }
}
