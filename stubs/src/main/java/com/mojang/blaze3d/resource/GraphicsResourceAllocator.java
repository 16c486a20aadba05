// Stand-in for Minecraft's GraphicsResourceAllocator (no registry serves Minecraft): the allocator a frame graph executes with.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
}
