// Stand-in for Xaero's RightClickOption (not served by any registry here): one entry of the map's right-click menu.
package xaero.map.gui.dropdown.rightclick;

import net.minecraft.client.gui.screens.Screen;
import xaero.map.gui.IRightClickableElement;

public abstract class RightClickOption {
    public final String name;
    public final int index;
    public final IRightClickableElement target;

    public RightClickOption(String name, int index, IRightClickableElement target) {
        this.name = name;
        this.index = index;
        this.target = target;
    }

    /** Runs when the entry is chosen on the given screen. */
    public abstract void onAction(Screen screen);
}
