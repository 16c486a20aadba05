// Stand-in for Minecraft's ChainBlock (no registry serves Minecraft): a chain block along an axis; only the members this program calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class ChainBlock extends Block {
    public ChainBlock(String path, Properties properties, Property<?>... stateProperties) {
        super(path, properties, stateProperties);
    }
}
