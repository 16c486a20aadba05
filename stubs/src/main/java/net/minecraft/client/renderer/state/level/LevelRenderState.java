// Stand-in for Minecraft's LevelRenderState (no registry serves Minecraft): the level state extracted for a frame, only the members this program reads.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
