// Stand-in for Iris's GlImage (no registry serves Iris): a named GL image of a shader pack with its texture id and formats; only the members this program calls.
package net.irisshaders.iris.gl.image;

import net.irisshaders.iris.gl.texture.PixelFormat;
import net.irisshaders.iris.gl.texture.PixelType;
import net.irisshaders.iris.gl.texture.TextureType;

public class GlImage {
    private final String name;
    private final String samplerName;
    private final int id;
    private final TextureType target;
    private final PixelFormat format;
    private final PixelType pixelType;

    public GlImage(String name, String samplerName, int id, TextureType target, PixelFormat format, PixelType pixelType) {
        this.name = name;
        this.samplerName = samplerName;
        this.id = id;
        this.target = target;
        this.format = format;
        this.pixelType = pixelType;
    }

    public String getName() { return name; }

    public String getSamplerName() { return samplerName; }

    public int getId() { return id; }

    public TextureType getTarget() { return target; }

    public PixelFormat getFormat() { return format; }

    public PixelType getPixelType() { return pixelType; }
}
