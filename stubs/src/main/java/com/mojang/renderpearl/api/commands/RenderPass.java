// Stand-in for Minecraft's RenderPass (no registry serves Minecraft): records the uniform buffers bound to it.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class RenderPass {
    public final Map<String, GpuBuffer> uniforms = new LinkedHashMap<>();

    public void setUniform(String name, GpuBuffer buffer) {
        uniforms.put(name, buffer);
    }
}
