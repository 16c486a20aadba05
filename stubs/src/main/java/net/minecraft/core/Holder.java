// Stand-in for Minecraft's Holder (no registry serves Minecraft): a reference to a registered value; only the members this program calls.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) { return () -> value; }
}
