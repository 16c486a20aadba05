// Stand-in for Minecraft's AbstractBannerBlock (no registry serves Minecraft): the base of standing and wall banners; only the members this program calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class AbstractBannerBlock extends Block {
    public AbstractBannerBlock(String path, Properties properties, Property<?>... stateProperties) {
        super(path, properties, stateProperties);
    }
}
