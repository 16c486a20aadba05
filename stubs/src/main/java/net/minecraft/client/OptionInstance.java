// Stand-in for Minecraft's OptionInstance (no registry serves Minecraft): one option value, settable by the host; only the members this program calls.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() { return value; }

    /** Host side. */
    public void set(T value) { this.value = value; }
}
