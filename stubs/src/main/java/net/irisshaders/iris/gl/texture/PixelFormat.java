// Stand-in for Iris's PixelFormat (no registry serves Iris): a GL pixel format; only the members this program calls.
package net.irisshaders.iris.gl.texture;

public enum PixelFormat {
    RED(0x1903),
    RGBA(0x1908),
    RED_INTEGER(0x8D94),
    RGBA_INTEGER(0x8D99);

    private final int glFormat;

    PixelFormat(int glFormat) {
        this.glFormat = glFormat;
    }

    public int getGlFormat() { return glFormat; }
}
