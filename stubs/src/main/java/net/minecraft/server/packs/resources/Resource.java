// Stand-in for Minecraft's Resource (no registry serves Minecraft): the bytes of one resource file, only the members this program calls.
package net.minecraft.server.packs.resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class Resource {
    private final byte[] data;

    public Resource(byte[] data) {
        this.data = data;
    }

    public InputStream open() { return new ByteArrayInputStream(data); }
}
