// Stand-in for Minecraft's CeilingHangingSignBlock (no registry serves Minecraft): a hanging sign under a ceiling; only the members this program calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class CeilingHangingSignBlock extends Block {
    public CeilingHangingSignBlock(String path, Properties properties, Property<?>... stateProperties) {
        super(path, properties, stateProperties);
    }
}
