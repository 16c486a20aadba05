// Stand-in for Minecraft's Fluids (no registry serves Minecraft): the fluid kinds; only the members this program calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(true);
    public static final Fluid WATER = new Fluid(false, FluidTags.WATER);
    public static final Fluid LAVA = new Fluid(false, FluidTags.LAVA);

    private Fluids() {
    }
}
