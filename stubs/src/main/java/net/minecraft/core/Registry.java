// Stand-in for Minecraft's Registry (no registry serves Minecraft): values by identifier and identifiers by value; only the members this program calls.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    /** The host's (and the stand-in constants') way to add a value under its identifier. */
    public synchronized <V extends T> V register(Identifier id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** The identifier the value was registered under, or null. */
    public synchronized Identifier getKey(T value) { return byValue.get(value); }
}
