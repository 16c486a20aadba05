// Stand-in for Minecraft's BlockBehaviour (no registry serves Minecraft): a block's plain settings (collision, hardness, light, fluid) and the state base class; no game simulation. Only the members this program calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** Settings of a block, set by the host when it makes a block. */
    public static class Properties {
        boolean air;
        boolean collision = true;
        float destroySpeed;
        int lightEmission;
        FluidState fluid = Fluids.EMPTY.defaultFluidState();

        public static Properties of() { return new Properties(); }

        public Properties air() {
            this.air = true;
            this.collision = false;
            return this;
        }

        public Properties noCollision() {
            this.collision = false;
            return this;
        }

        public Properties strength(float destroySpeed) {
            this.destroySpeed = destroySpeed;
            return this;
        }

        public Properties lightLevel(int lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        /** A liquid block: no collision, holds the fluid. */
        public Properties liquid(FluidState fluid) {
            this.fluid = fluid;
            this.collision = false;
            return this;
        }
    }

    /** A block with a value for each of its properties. */
    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }

        public Block getBlock() { return owner; }

        public boolean is(Block block) { return owner == block; }

        public boolean isAir() { return owner.properties().air; }

        public Collection<Property<?>> getProperties() { return values.keySet(); }

        public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

        /** Throws IllegalArgumentException when the state has no such property. */
        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            return property.getValueClass().cast(value);
        }

        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
            Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
            next.put(property, value);
            // Each call builds a new state object, whereas Minecraft returns one shared instance
            // for each value combination, so stub states must be compared with equals rather than
            // ==.
            return new BlockState(owner, next);
        }

        public FluidState getFluidState() { return owner.properties().fluid; }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroySpeed; }

        public int getLightEmission() { return owner.properties().lightEmission; }

        /**
         * Only air reports INVISIBLE here, whereas Minecraft's liquid blocks also report
         * INVISIBLE, so water and lava report MODEL in this stub.
         */
        public RenderShape getRenderShape() { return isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL; }

        /**
         * Solid rendering here just follows the collision flag, so lanterns, chains and campfires
         * count as solid, unlike Minecraft, where their occlusion is turned off.
         */
        public boolean isSolidRender() { return owner.properties().collision; }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            // Any block with collision gets a full cube, so a lantern, chain or candle blocks a
            // whole block space here, unlike Minecraft's smaller shapes for those blocks.
            return owner.properties().collision ? Shapes.block() : Shapes.empty();
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BlockStateBase other)) return false;
            return owner == other.owner && values.equals(other.values);
        }

        @Override
        public int hashCode() { return System.identityHashCode(owner) * 31 + values.hashCode(); }

        @Override
        public String toString() { return owner + (values.isEmpty() ? "" : values.toString()); }
    }
}
