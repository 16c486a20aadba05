// Stand-in for Minecraft's BannerBlock (no registry serves Minecraft): a standing banner; only the members this program calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class BannerBlock extends AbstractBannerBlock {
    public BannerBlock(String path, Properties properties, Property<?>... stateProperties) {
        super(path, properties, stateProperties);
    }
}
