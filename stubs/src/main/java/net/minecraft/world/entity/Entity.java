// Stand-in for Minecraft's Entity (no registry serves Minecraft): position, previous position, rotation, motion and box of an entity; no game simulation. Only the members this program calls.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private final Level level;
    private final int id = NEXT_ID.getAndIncrement();
    private double posX;
    private double posY;
    private double posZ;
    private float yaw;
    private float pitch;
    private Vec3 motion = Vec3.ZERO;
    private RemovalReason removal;

    /** Position at the start of the tick, for partial-tick interpolation. */
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    /** Set by the host when the last move was stopped sideways. */
    public boolean horizontalCollision;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public int getId() { return id; }

    public double getX() { return posX; }

    public double getY() { return posY; }

    public double getZ() { return posZ; }

    /** Moves the entity; the previous position is kept in xo/yo/zo by the host's tick (see setOldPosAndRot). */
    public void setPos(double x, double y, double z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    public void setOldPosAndRot() {
        xo = posX;
        yo = posY;
        zo = posZ;
        yRotO = yaw;
        xRotO = pitch;
    }

    public BlockPos blockPosition() { return BlockPos.containing(posX, posY, posZ); }

    public float getYRot() { return yaw; }

    public void setYRot(float yaw) { this.yaw = yaw; }

    public float getXRot() { return pitch; }

    public void setXRot(float pitch) { this.pitch = pitch; }

    public Vec3 getDeltaMovement() { return motion; }

    public void setDeltaMovement(Vec3 motion) { this.motion = motion; }

    public float getBbWidth() { return type.getWidth(); }

    public float getBbHeight() { return type.getHeight(); }

    public float getEyeHeight() { return type.getHeight() * 0.85f; }

    public double getEyeY() { return posY + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(posX, getEyeY(), posZ); }

    /** Unit view vector from yaw and pitch in degrees (yaw 0 looks toward +z). */
    public Vec3 getLookAngle() { return getViewVector(1f); }

    /** The look vector from the rotation interpolated at the partial tick. */
    public Vec3 getViewVector(float partialTick) {
        float y = partialTick == 1f ? yaw : yRotO + (yaw - yRotO) * partialTick;
        float p = partialTick == 1f ? pitch : xRotO + (pitch - xRotO) * partialTick;
        double yawRad = Math.toRadians(y);
        double pitchRad = Math.toRadians(p);
        double cosPitch = Math.cos(pitchRad);
        return new Vec3(-Math.sin(yawRad) * cosPitch, -Math.sin(pitchRad), Math.cos(yawRad) * cosPitch);
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(posX - half, posY, posZ - half, posX + half, posY + getBbHeight(), posZ + half);
    }

    public boolean isSpectator() { return false; }

    public boolean isUnderWater() {
        return level != null && !level.getFluidState(BlockPos.containing(posX, getEyeY(), posZ)).isEmpty();
    }

    public boolean isAlive() { return removal == null; }

    public RemovalReason getRemovalReason() { return removal; }

    public void setRemoved(RemovalReason reason) { this.removal = reason; }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
