// Stand-in for Minecraft's BuiltInRegistries (no registry serves Minecraft): the block, entity-type and particle-type registries; only the members this program calls.
package net.minecraft.core.registries;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /** Filled by each Block as it is made (see Block's constructor). */
    public static final Registry<Block> BLOCK = new Registry<>();
    /** Filled by each EntityType as it is made. */
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();
    /** Holds every ParticleTypes constant under its lower-case field name, e.g. FLAME as minecraft:flame. */
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>();

    static {
        for (Field field : ParticleTypes.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !ParticleType.class.isAssignableFrom(field.getType())) continue;
            try {
                PARTICLE_TYPE.register(
                    Identifier.fromNamespaceAndPath(Identifier.DEFAULT_NAMESPACE, field.getName().toLowerCase(java.util.Locale.ROOT)),
                    (ParticleType<?>) field.get(null));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private BuiltInRegistries() {
    }
}
