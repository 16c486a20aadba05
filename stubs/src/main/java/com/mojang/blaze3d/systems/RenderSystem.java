// Stand-in for Minecraft's RenderSystem (no registry serves Minecraft): holds the one GPU device, only the members this program calls.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static GpuDevice device = new GpuDevice();

    private RenderSystem() {}

    public static GpuDevice getDevice() { return device; }
}
