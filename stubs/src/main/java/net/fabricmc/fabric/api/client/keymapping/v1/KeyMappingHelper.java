// Stand-in for Fabric API's KeyMappingHelper (not served by any registry here): the key mappings the program registered.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /** Registered key mappings, in order. */
    public static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        REGISTERED.add(mapping);
        return mapping;
    }
}
