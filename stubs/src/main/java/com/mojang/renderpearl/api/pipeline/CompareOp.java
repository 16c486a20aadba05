// Stand-in for Minecraft's depth CompareOp (no registry serves Minecraft): only the comparisons this program names.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    GREATER_THAN
}
