// Stand-in for Sodium's BlockRenderer (no registry serves Sodium): only the members this program calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.caffeinemc.mods.sodium.client.render.chunk.vertex.format.ChunkVertexEncoder;

/** Sodium's block mesher; the four vertices of the quad being written are reused per quad. */
public class BlockRenderer {
    protected final ChunkVertexEncoder.Vertex[] vertices = ChunkVertexEncoder.Vertex.uninitializedQuad();
}
