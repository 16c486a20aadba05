// Stand-in for Iris's PipelineManager (no registry serves Iris): holds the active pipeline, if any; only the members this program calls.
package net.irisshaders.iris.pipeline;

public class PipelineManager {
    private IrisRenderingPipeline pipeline;

    /** The active pipeline, or null. */
    public IrisRenderingPipeline getPipelineNullable() { return pipeline; }

    /** Host side. */
    public void setPipeline(IrisRenderingPipeline pipeline) { this.pipeline = pipeline; }
}
