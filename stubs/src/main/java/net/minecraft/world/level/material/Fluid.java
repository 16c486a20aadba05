// Stand-in for Minecraft's Fluid (no registry serves Minecraft): a kind of fluid and the tags it is in; only the members this program calls.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final FluidState defaultState;

    @SafeVarargs
    public Fluid(boolean empty, TagKey<Fluid>... tags) {
        this.tags = Set.of(tags);
        this.defaultState = new FluidState(this, empty);
    }

    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }

    public FluidState defaultFluidState() { return defaultState; }
}
