// Stand-in for Minecraft's CommandEncoder (no registry serves Minecraft): copies bytes into in-memory buffers, only the members this program calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.nio.ByteBuffer;

public class CommandEncoder {
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer source) {
        if (slice.buffer().isClosed()) throw new IllegalStateException("Buffer already closed: " + slice.buffer().label);
        ByteBuffer src = source.duplicate();
        if (src.remaining() > slice.length()) throw new IllegalArgumentException("Data does not fit the slice");
        ByteBuffer dst = slice.buffer().data.duplicate();
        dst.position((int) slice.offset());
        dst.put(src);
    }
}
