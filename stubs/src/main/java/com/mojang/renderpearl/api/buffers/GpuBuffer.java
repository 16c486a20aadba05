// Stand-in for Minecraft's GpuBuffer (no registry serves Minecraft): a labelled block of bytes held in memory, only the members this program calls.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GpuBuffer implements AutoCloseable {
    public final String label;
    public final int usage;
    public final long size;
    /** The buffer's contents, written by CommandEncoder.writeToBuffer. */
    public final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, int usage, long size) {
        this.label = label;
        this.usage = usage;
        this.size = size;
        this.data = ByteBuffer.allocate((int) size).order(ByteOrder.nativeOrder());
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0L, size);
    }

    public boolean isClosed() { return closed; }

    @Override
    public void close() {
        closed = true;
    }
}
