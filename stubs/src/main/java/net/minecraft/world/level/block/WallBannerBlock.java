// Stand-in for Minecraft's WallBannerBlock (no registry serves Minecraft): a banner on a wall; only the members this program calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class WallBannerBlock extends AbstractBannerBlock {
    public WallBannerBlock(String path, Properties properties, Property<?>... stateProperties) {
        super(path, properties, stateProperties);
    }
}
