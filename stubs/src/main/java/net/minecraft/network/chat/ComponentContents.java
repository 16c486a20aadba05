// Stand-in for Minecraft's ComponentContents (no registry serves Minecraft): what a component holds, as plain text; only the members this program calls.
package net.minecraft.network.chat;

@FunctionalInterface
public interface ComponentContents {
    /** The plain text these contents stand for. */
    String text();
}
