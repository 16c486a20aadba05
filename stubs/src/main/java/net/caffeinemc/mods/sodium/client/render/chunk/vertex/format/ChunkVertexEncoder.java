// Stand-in for Sodium's ChunkVertexEncoder (no registry serves Sodium): only the members this program calls.
package net.caffeinemc.mods.sodium.client.render.chunk.vertex.format;

/** Encodes chunk vertices; holds the mutable vertex a quad is written through. */
public interface ChunkVertexEncoder {
    /** One quad corner, position relative to the section origin. */
    class Vertex {
        public float x;
        public float y;
        public float z;

        public static Vertex[] uninitializedQuad() {
            Vertex[] quad = new Vertex[4];
            for (int i = 0; i < 4; i++) quad[i] = new Vertex();
            return quad;
        }
    }
}
