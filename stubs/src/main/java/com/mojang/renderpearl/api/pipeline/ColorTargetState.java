// Stand-in for Minecraft's ColorTargetState (no registry serves Minecraft): the blend function of a pipeline's colour target.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
