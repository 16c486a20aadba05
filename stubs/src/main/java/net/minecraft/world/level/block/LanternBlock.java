// Stand-in for Minecraft's LanternBlock (no registry serves Minecraft): a lantern block (standing or hanging); only the members this program calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class LanternBlock extends Block {
    public LanternBlock(String path, Properties properties, Property<?>... stateProperties) {
        super(path, properties, stateProperties);
    }
}
