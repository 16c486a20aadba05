// Stand-in for Minecraft's TitleScreen (no registry serves Minecraft): the main menu screen, with no widgets of its own.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title"));
    }
}
