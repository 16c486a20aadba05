// Stand-in for Iris's IrisRenderingPipeline (no registry serves Iris): the shader pack's pipeline, holding its phase and custom images; only the members this program calls.
package net.irisshaders.iris.pipeline;

import java.util.LinkedHashSet;
import java.util.Set;
import net.irisshaders.iris.gl.image.GlImage;

public class IrisRenderingPipeline {
    /** Images the pack declared (read by name, as the program's mixin and reflection do). */
    protected final Set<GlImage> customImages = new LinkedHashSet<>();
    private WorldRenderingPhase phase = WorldRenderingPhase.NONE;

    public WorldRenderingPhase getPhase() { return phase; }

    public void setPhase(WorldRenderingPhase phase) { this.phase = phase; }

    /** Mixin target (IrisPipelineImagesMixin injects at its head); the stand-in draws nothing. */
    public void beginLevelRendering() {
    }

    /** Host side. */
    public void addCustomImage(GlImage image) { customImages.add(image); }
}
