// Stand-in for Minecraft's Std140Builder (no registry serves Minecraft): writes std140-aligned vec4 and mat4 values into a ByteBuffer, only the members this program calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import org.joml.Matrix4fc;

public final class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
        this.start = buffer.position();
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    private void align(int bytes) {
        int rel = buffer.position() - start;
        int pad = (bytes - rel % bytes) % bytes;
        buffer.position(buffer.position() + pad);
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    /** Column-major, four vec4 columns. */
    public Std140Builder putMat4f(Matrix4fc m) {
        putVec4(m.m00(), m.m01(), m.m02(), m.m03());
        putVec4(m.m10(), m.m11(), m.m12(), m.m13());
        putVec4(m.m20(), m.m21(), m.m22(), m.m23());
        putVec4(m.m30(), m.m31(), m.m32(), m.m33());
        return this;
    }

    /** The bytes written so far, as a view from the start position to the current position. */
    public ByteBuffer get() {
        ByteBuffer view = buffer.duplicate().order(buffer.order());
        view.limit(buffer.position());
        view.position(start);
        return view.slice().order(buffer.order());
    }
}
