// Stand-in for Minecraft's QuadInstance (no registry serves Minecraft): per-vertex colours and light coords plus an overlay for one quad, only the members this program calls.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private final int[] colors = {-1, -1, -1, -1};
    private final int[] lightCoords = new int[4];
    private int overlayCoords;

    public QuadInstance() {}

    public void setColor(int vertex, int argb) { colors[vertex] = argb; }

    public int getColor(int vertex) { return colors[vertex]; }

    public void setLightCoords(int vertex, int packedLight) { lightCoords[vertex] = packedLight; }

    public int getLightCoords(int vertex) { return lightCoords[vertex]; }

    public void setOverlayCoords(int overlay) { overlayCoords = overlay; }

    public int overlayCoords() { return overlayCoords; }
}
