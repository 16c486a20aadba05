// Stand-in for Iris's IrisApi (no registry serves Iris): whether a shader pack is in use, as the host sets it; only the members this program calls.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private volatile boolean shaderPackInUse;

    private IrisApi() {
    }

    public static IrisApi getInstance() { return INSTANCE; }

    public boolean isShaderPackInUse() { return shaderPackInUse; }

    /** Host side. */
    public void setShaderPackInUse(boolean inUse) { this.shaderPackInUse = inUse; }
}
