// Stand-in for Minecraft's UniformType (no registry serves Minecraft): only the uniform kinds this program names.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER
}
