// Stand-in for Fabric API's ResourceLoader (not served by any registry here): reload listeners per pack type; the host calls reloadAll after a resource reload.
package net.fabricmc.fabric.api.resource.v1;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);

    /** Registered listeners by id, in order. */
    public final Map<Identifier, ResourceManagerReloadListener> listeners = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, t -> new ResourceLoader());
    }

    /** Throws IllegalArgumentException when the id is already registered. */
    public synchronized void registerReloadListener(Identifier id, ResourceManagerReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("Reload listener " + id + " is already registered");
        }
    }

    /** Host side: calls every listener with the manager. */
    public synchronized void reloadAll(ResourceManager manager) {
        for (ResourceManagerReloadListener l : listeners.values()) l.onResourceManagerReload(manager);
    }
}
