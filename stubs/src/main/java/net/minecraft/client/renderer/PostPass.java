// Stand-in for Minecraft's PostPass (no registry serves Minecraft): one pass of a post chain with its uniform buffers by block name.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class PostPass {
    public final String name;
    public final Map<String, GpuBuffer> customUniforms;
    /** How many times the pass ran in an executed frame graph. */
    public int runs;

    public PostPass(String name, Map<String, GpuBuffer> customUniforms) {
        this.name = name;
        this.customUniforms = new LinkedHashMap<>(customUniforms);
    }
}
