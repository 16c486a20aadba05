// Stand-in for Iris's ShaderPack (no registry serves Iris): a loaded shader pack and the custom images it declares; only the members this program calls.
package net.irisshaders.iris.shaderpack;

import java.util.ArrayList;
import java.util.List;

public class ShaderPack {
    private final List<Object> irisCustomImages = new ArrayList<>();

    public List<Object> getIrisCustomImages() { return irisCustomImages; }
}
