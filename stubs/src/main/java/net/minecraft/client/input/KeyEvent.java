// Stand-in for Minecraft's KeyEvent (no registry serves Minecraft): a key press with GLFW key code, scancode and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
}
