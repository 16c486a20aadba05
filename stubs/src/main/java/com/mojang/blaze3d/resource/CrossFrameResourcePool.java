// Stand-in for Minecraft's CrossFrameResourcePool (no registry serves Minecraft): the game renderer's resource pool, an allocator for frame graphs.
package com.mojang.blaze3d.resource;

public class CrossFrameResourcePool implements GraphicsResourceAllocator {
}
