// Stand-in for Minecraft's PauseScreen (no registry serves Minecraft): the in-game menu screen, with no widgets of its own.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }
}
