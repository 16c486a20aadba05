// Stand-in for Minecraft's DepthStencilState (no registry serves Minecraft): depth test, depth write and depth bias of a pipeline.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth, float depthBiasScaleFactor, float depthBiasConstant) {
}
