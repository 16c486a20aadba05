// Stand-in for Minecraft's EntityType (no registry serves Minecraft): a named kind of entity with its box size, registered in BuiltInRegistries.ENTITY_TYPE; only the members this program calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class EntityType<T extends Entity> {
    private final float width;
    private final float height;

    /** The host's way to make a type, e.g. new EntityType<>("arrow", 0.5f, 0.5f). */
    public EntityType(String path, float width, float height) {
        this.width = width;
        this.height = height;
        BuiltInRegistries.ENTITY_TYPE.register(Identifier.fromNamespaceAndPath(Identifier.DEFAULT_NAMESPACE, path), this);
    }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    @Override
    public String toString() { return "EntityType[" + BuiltInRegistries.ENTITY_TYPE.getKey(this) + "]"; }
}
