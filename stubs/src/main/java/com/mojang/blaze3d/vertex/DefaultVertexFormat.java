// Stand-in for Minecraft's DefaultVertexFormat (no registry serves Minecraft): only the formats this program names.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_TEX_COLOR_NORMAL =
        new VertexFormat("position_tex_color_normal", List.of("Position", "UV0", "Color", "Normal"));

    private DefaultVertexFormat() {}
}
