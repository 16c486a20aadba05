// Stand-in for Minecraft's VertexConsumer (no registry serves Minecraft): the vertex sink interface, only the members this program calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setNormal(float x, float y, float z);

    /** One whole vertex: position, colour, uv, overlay, light and normal. */
    void addVertex(float x, float y, float z, int argb, float u, float v, int overlay, int light, float nx, float ny, float nz);
}
