// Stand-in for Iris's WorldRenderingPhase (no registry serves Iris): the phase of a level frame; only the members this program calls.
package net.irisshaders.iris.pipeline;

public enum WorldRenderingPhase {
    NONE,
    TERRAIN_SOLID,
    TERRAIN_CUTOUT,
    TERRAIN_CUTOUT_MIPPED,
    TERRAIN_TRANSLUCENT,
    ENTITIES,
    BLOCK_ENTITIES
}
