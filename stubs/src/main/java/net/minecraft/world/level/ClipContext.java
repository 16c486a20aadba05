// Stand-in for Minecraft's ClipContext (no registry serves Minecraft): a ray segment for Level.clip; only the members this program calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    public Block block() { return block; }

    public Fluid fluid() { return fluid; }

    public Entity entity() { return entity; }

    /** Which block shape stops the ray (the stand-in uses the collision shape for both). */
    public enum Block {
        COLLIDER,
        OUTLINE
    }

    /** Whether fluids stop the ray. */
    public enum Fluid {
        NONE,
        ANY
    }
}
