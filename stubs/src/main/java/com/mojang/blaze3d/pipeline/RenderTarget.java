// Stand-in for Minecraft's RenderTarget (no registry serves Minecraft): a sized render target, only the members this program reads.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
