// Stand-in for Minecraft's FluidTags (no registry serves Minecraft): the fluid tags; only the members this program calls.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create("minecraft:water");
    public static final TagKey<Fluid> LAVA = TagKey.create("minecraft:lava");

    private FluidTags() {
    }
}
