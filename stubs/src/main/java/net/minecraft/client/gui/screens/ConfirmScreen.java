// Stand-in for Minecraft's ConfirmScreen (no registry serves Minecraft): asks a yes/no question; its Yes and No buttons hand the answer to the callback. Only the members this program calls.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    public Component getMessage() { return message; }

    /** Adds the Yes and No buttons side by side below the middle of the screen. */
    @Override
    protected void init() {
        clearWidgets();
        addRenderableWidget(new Button(width / 2 - 155, height / 2 + 20, 150, 20, Component.literal("Yes"), b -> callback.accept(true), narration -> narration.get()) { });
        addRenderableWidget(new Button(width / 2 + 5, height / 2 + 20, 150, 20, Component.literal("No"), b -> callback.accept(false), narration -> narration.get()) { });
    }
}
