// Stand-in for Fabric API's HudElementRegistry (not served by any registry here): HUD layers in draw order; the host draws them with extractAll.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private HudElementRegistry() {
    }

    /** One attached layer: its id, the vanilla layer it is drawn before, and the element. */
    public record Entry(Identifier id, Identifier before, HudElement element) {
    }

    /** Attached layers in draw order. */
    public static final List<Entry> ELEMENTS = new ArrayList<>();

    /** Throws IllegalArgumentException when the id is already attached. */
    public static synchronized void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        for (Entry e : ELEMENTS) {
            if (e.id().equals(id)) throw new IllegalArgumentException("HUD element " + id + " is already attached");
        }
        ELEMENTS.add(new Entry(id, beforeThis, element));
    }

    /** Host side: draws every attached layer in order. */
    public static synchronized void extractAll(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        for (Entry e : new ArrayList<>(ELEMENTS)) e.element().extractRenderState(graphics, tickCounter);
    }
}
