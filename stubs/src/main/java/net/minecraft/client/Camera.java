// Stand-in for Minecraft's Camera (no registry serves Minecraft): position, yaw/pitch, rotation and projection set by the host, only the members this program calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    /** Projection matrix, set by the host (identity by default). */
    public final Matrix4f projection = new Matrix4f();

    public Vec3 position() { return position; }

    public float xRot() { return xRot; }

    public float yRot() { return yRot; }

    public Quaternionf rotation() { return rotation; }

    /** Whether the camera is away from the player's eyes (third person); the host sets it. */
    public boolean detached;

    public boolean isDetached() { return detached; }

    /** Unit forward vector from yaw and pitch in degrees (yaw 0 looks toward +z). */
    public Vector3f forwardVector() {
        double yawRad = Math.toRadians(yRot);
        double pitchRad = Math.toRadians(xRot);
        double cosPitch = Math.cos(pitchRad);
        return new Vector3f((float) (-Math.sin(yawRad) * cosPitch), (float) -Math.sin(pitchRad), (float) (Math.cos(yawRad) * cosPitch));
    }

    /** Yaw and pitch in degrees; the rotation turns (0, 0, -1) into forwardVector(). */
    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) Math.toRadians(-xRot), 0f);
    }

    public void setPosition(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** Projection times the inverse view rotation (no translation), written into dest. */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        return dest.set(projection).rotate(new Quaternionf(rotation).conjugate());
    }
}
