// Stand-in for Minecraft's HangingSignBlock (no registry serves Minecraft): a hanging sign block; only the members this program calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class HangingSignBlock extends Block {
    public HangingSignBlock(String path, Properties properties, Property<?>... stateProperties) {
        super(path, properties, stateProperties);
    }
}
