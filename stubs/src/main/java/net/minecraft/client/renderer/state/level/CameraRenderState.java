// Stand-in for Minecraft's CameraRenderState (no registry serves Minecraft): the camera position extracted for a frame, only the members this program reads.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
