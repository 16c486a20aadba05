// Stand-in for Minecraft's ModelPart (no registry serves Minecraft): only the members this program calls.
package net.minecraft.client.model.geom;

import org.joml.Vector3f;

/** A model part: its pitch, and the cube, polygon and vertex shapes parts are made of. */
public class ModelPart {
    public float xRot;

    /** An axis-aligned box in model units, with its face polygons. */
    public static class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;
        public final Polygon[] polygons;

        public Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, Polygon[] polygons) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.polygons = polygons;
        }
    }

    /** One face: its corners and its outward normal. */
    public static class Polygon {
        public final Vertex[] vertices;
        public final Vector3f normal;

        public Polygon(Vertex[] vertices, Vector3f normal) {
            this.vertices = vertices;
            this.normal = normal;
        }
    }

    /** A corner: position in model units and texture coordinates. */
    public static class Vertex {
        public final float x;
        public final float y;
        public final float z;
        public final float u;
        public final float v;

        public Vertex(float x, float y, float z, float u, float v) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.u = u;
            this.v = v;
        }
    }
}
