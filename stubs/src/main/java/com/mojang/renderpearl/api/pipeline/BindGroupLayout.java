// Stand-in for Minecraft's BindGroupLayout (no registry serves Minecraft): the named uniforms of a bind group and the builder that collects them.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

public final class BindGroupLayout {
    public final List<UniformDescription> uniforms;

    private BindGroupLayout(List<UniformDescription> uniforms) {
        this.uniforms = List.copyOf(uniforms);
    }

    public record UniformDescription(String name, UniformType type) {
    }

    public static final class Builder {
        private final List<UniformDescription> uniforms = new ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            uniforms.add(new UniformDescription(name, type));
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(uniforms);
        }
    }
}
