// Stand-in for Minecraft's Direction (no registry serves Minecraft): the six block faces with their steps, only the members this program calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0, Axis.Y, -1f),
    UP(0, 1, 0, Axis.Y, -1f),
    NORTH(0, 0, -1, Axis.Z, 180f),
    SOUTH(0, 0, 1, Axis.Z, 0f),
    WEST(-1, 0, 0, Axis.X, 90f),
    EAST(1, 0, 0, Axis.X, 270f);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;
    private final float yRot;

    Direction(int stepX, int stepY, int stepZ, Axis axis, float yRot) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
        this.yRot = yRot;
    }

    public int getStepX() { return stepX; }

    public int getStepY() { return stepY; }

    public int getStepZ() { return stepZ; }

    public Axis getAxis() { return axis; }

    /** Yaw in degrees of a horizontal face (south 0, west 90, north 180, east 270); 0 for up and down. */
    public float toYRot() { return yRot < 0f ? 0f : yRot; }

    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() { return this != Y; }
    }
}
