// Stand-in for Minecraft's in-game HUD state (no registry serves Minecraft): the action-bar message and whether the HUD is hidden, only the members this program calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class Hud {
    /** Set by the host (F1). */
    public boolean hidden;
    /** The action-bar message now shown, or null. */
    public Component overlayMessage;
    public boolean overlayMessageAnimated;
    /** Every action-bar message set, in order. */
    public final List<Component> overlayMessages = new ArrayList<>();

    public boolean isHidden() { return hidden; }

    public void setOverlayMessage(Component message, boolean animate) {
        overlayMessage = message;
        overlayMessageAnimated = animate;
        overlayMessages.add(message);
    }
}
