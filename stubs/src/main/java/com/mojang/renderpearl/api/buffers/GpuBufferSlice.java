// Stand-in for Minecraft's GpuBufferSlice (no registry serves Minecraft): a byte range of a GpuBuffer.
package com.mojang.renderpearl.api.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
