// Stand-in for Minecraft's MouseButtonEvent (no registry serves Minecraft): a mouse button at a GUI position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
    /** A left (0) / right (1) button event with no modifiers. */
    public MouseButtonEvent(double x, double y, int button) {
        this(x, y, button, 0);
    }
}
