// Stand-in for Sodium's ShaderChunkRenderer (no registry serves Sodium): only the members this program calls.
package net.caffeinemc.mods.sodium.client.render.chunk;

/** Sodium's chunk renderer that builds the terrain shader; the program only hooks it by mixin. */
public class ShaderChunkRenderer {
}
