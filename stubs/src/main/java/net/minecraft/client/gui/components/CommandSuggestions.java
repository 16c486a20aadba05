// Stand-in for Minecraft's CommandSuggestions (no registry serves Minecraft): the chat box's suggestion maker, only the input box it reads.
package net.minecraft.client.gui.components;

public class CommandSuggestions {
    final EditBox input;

    public CommandSuggestions(EditBox input) {
        this.input = input;
    }
}
