// Stand-in for Minecraft's GameRenderer (no registry serves Minecraft): holds the main camera, main render target and resource pool; it draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;
import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    /** Private in the game; the host's subclass exposes it as the accessor mixin would. */
    protected final CrossFrameResourcePool resourcePool = new CrossFrameResourcePool();

    public Camera mainCamera() { return mainCamera; }

    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
}
