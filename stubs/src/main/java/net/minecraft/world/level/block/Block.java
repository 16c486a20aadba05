// Stand-in for Minecraft's Block (no registry serves Minecraft): a named block with its settings and state properties, registered in BuiltInRegistries.BLOCK; only the members this program calls.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour {
    private final Identifier id;
    private BlockState defaultState;

    /** The host's way to make a block, e.g. new Block("stone", Properties.of().strength(1.5f)); each property starts at its first value. */
    public Block(String path, Properties properties, Property<?>... stateProperties) {
        super(properties);
        this.id = Identifier.fromNamespaceAndPath(Identifier.DEFAULT_NAMESPACE, path);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : stateProperties) values.put(p, p.getPossibleValues().get(0));
        this.defaultState = new BlockState(this, values);
        BuiltInRegistries.BLOCK.register(id, this);
    }

    public BlockState defaultBlockState() { return defaultState; }

    /** Replaces the state defaultBlockState() returns (the stand-in Blocks uses it to stand chains upright). */
    final void registerDefault(BlockState state) { this.defaultState = state; }

    public Properties properties() { return properties; }

    /** Whether the shape fills the whole block; the stand-in's shapes are single boxes. */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        for (AABB b : shape.toAabbs()) {
            if (b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1) return true;
        }
        return false;
    }

    /** "block.<namespace>.<path>", e.g. "block.minecraft.chain". */
    public String getDescriptionId() { return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.'); }

    @Override
    public String toString() { return "Block{" + id + "}"; }
}
