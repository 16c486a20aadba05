// Stand-in for Minecraft's CollisionContext (no registry serves Minecraft): who asks for a collision shape; only the members this program calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    /** The asking entity, or null. */
    Entity getEntity();

    static CollisionContext empty() { return () -> null; }

    static CollisionContext of(Entity entity) { return () -> entity; }
}
