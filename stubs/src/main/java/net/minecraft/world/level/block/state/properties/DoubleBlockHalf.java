// Stand-in for Minecraft's DoubleBlockHalf (no registry serves Minecraft): upper or lower half of a two-block plant or door; only the members this program calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER,
    LOWER;

    /** The property value's name, "upper" or "lower". */
    @Override
    public String toString() { return name().toLowerCase(java.util.Locale.ROOT); }
}
