// Stand-in for Minecraft's FluidState (no registry serves Minecraft): the fluid in a block, or none; only the members this program calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;
    private final boolean empty;

    FluidState(Fluid type, boolean empty) {
        this.type = type;
        this.empty = empty;
    }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return empty; }

    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }
}
