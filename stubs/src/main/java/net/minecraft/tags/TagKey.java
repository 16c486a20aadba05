// Stand-in for Minecraft's TagKey (no registry serves Minecraft): a named tag of a registry's values; only the members this program calls.
package net.minecraft.tags;

public final class TagKey<T> {
    private final String name;

    private TagKey(String name) {
        this.name = name;
    }

    public static <T> TagKey<T> create(String name) { return new TagKey<>(name); }

    @Override
    public String toString() { return "TagKey[" + name + "]"; }
}
