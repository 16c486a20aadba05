// Stand-in for Minecraft's Window (no registry serves Minecraft): framebuffer size, GUI scale and the keys the host holds down, only the members this program calls.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Window {
    private int width;
    private int height;
    private double guiScale;
    /** GLFW key codes the host holds down. */
    public final Set<Integer> keysDown = ConcurrentHashMap.newKeySet();

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public double getGuiScale() { return guiScale; }

    /** Framebuffer width divided by the GUI scale, rounded up. */
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    /** Host side: resizes the framebuffer and sets the GUI scale. */
    public void setSize(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }
}
