// Stand-in for Minecraft's RenderTypes (no registry serves Minecraft): only the render types this program asks for.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;

public final class RenderTypes {
    private static final RenderType LINES_TRANSLUCENT =
        RenderType.create("lines_translucent", RenderSetup.builder(RenderPipelines.LINES_TRANSLUCENT).createRenderSetup());

    private RenderTypes() {}

    public static RenderType linesTranslucent() { return LINES_TRANSLUCENT; }
}
