// Stand-in for Minecraft's FriendlyByteBuf (no registry serves Minecraft): a growable byte buffer with a read index, only the members this program calls.
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data;
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {
        this(new byte[0]);
    }

    /** A buffer holding the given bytes, ready to be read. */
    public FriendlyByteBuf(byte[] initial) {
        this.data = Arrays.copyOf(initial, Math.max(16, initial.length));
        this.writerIndex = initial.length;
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        if (writerIndex + bytes.length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + bytes.length));
        }
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    /** Fills the whole array from the read index; throws IndexOutOfBoundsException when too few bytes are readable. */
    public FriendlyByteBuf readBytes(byte[] into) {
        if (into.length > readableBytes()) {
            throw new IndexOutOfBoundsException("need " + into.length + " bytes, " + readableBytes() + " readable");
        }
        System.arraycopy(data, readerIndex, into, 0, into.length);
        readerIndex += into.length;
        return this;
    }

    /** The bytes written so far (host helper for reading what was encoded). */
    public byte[] writtenBytes() { return Arrays.copyOf(data, writerIndex); }
}
