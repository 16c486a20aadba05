// Stand-in for Minecraft's CameraRenderState (no registry serves Minecraft): the camera position and orientation extracted for a frame, only the members this program reads.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    /** Turns (0, 0, -1) into the camera's look direction. */
    public Quaternionf orientation = new Quaternionf();
}
