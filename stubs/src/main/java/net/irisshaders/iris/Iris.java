// Stand-in for Iris's Iris (no registry serves Iris): the loaded pack's name, the pack and the pipeline manager, as the host sets them; only the members this program calls.
package net.irisshaders.iris;

import java.util.Optional;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.shaderpack.ShaderPack;

public final class Iris {
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();
    private static ShaderPack currentPack;
    private static String currentPackName = "(off)";

    private Iris() {
    }

    public static PipelineManager getPipelineManager() { return PIPELINE_MANAGER; }

    public static Optional<ShaderPack> getCurrentPack() { return Optional.ofNullable(currentPack); }

    public static String getCurrentPackName() { return currentPackName; }

    /** Host side. */
    public static void setCurrentPack(String name, ShaderPack pack) {
        currentPackName = name;
        currentPack = pack;
    }
}
