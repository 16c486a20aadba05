// Stand-in for Minecraft's InputWithModifiers (no registry serves Minecraft): an input event that carries modifier-key bits.
package net.minecraft.client.input;

public interface InputWithModifiers {
    /** GLFW modifier bits (shift 1, control 2, alt 4). */
    int modifiers();
}
