// Stand-in for Minecraft's WallHangingSignBlock (no registry serves Minecraft): a hanging sign on a wall bracket; only the members this program calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.Property;

public class WallHangingSignBlock extends Block {
    public WallHangingSignBlock(String path, Properties properties, Property<?>... stateProperties) {
        super(path, properties, stateProperties);
    }
}
