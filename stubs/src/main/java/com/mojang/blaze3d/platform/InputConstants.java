// Stand-in for Minecraft's InputConstants (no registry serves Minecraft): key state read from the window's set of held keys, only the members this program calls.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    /** True while the host holds the GLFW key down in this window. */
    public static boolean isKeyDown(Window window, int key) {
        return window.keysDown.contains(key);
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
