// Stand-in for Minecraft's BlendFunction (no registry serves Minecraft): only the blend modes this program names.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction {
    LIGHTNING,
    TRANSLUCENT
}
