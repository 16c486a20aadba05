// Stand-in for Minecraft's ResourceManager (no registry serves Minecraft): resource files by id, put there by the host. Only the members this program calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public class ResourceManager {
    /** Resource bytes by id; the host fills it. */
    public final Map<Identifier, byte[]> files = new ConcurrentHashMap<>();

    public Optional<Resource> getResource(Identifier id) {
        byte[] data = files.get(id);
        return data == null ? Optional.empty() : Optional.of(new Resource(data));
    }
}
