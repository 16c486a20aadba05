// Stand-in for Fabric API's ScreenEvents (not served by any registry here): after-init for every screen and a per-screen after-extract event, fired by the host.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    private ScreenEvents() {
    }

    public static final Event<AfterInit> AFTER_INIT = Event.create(handlers -> (client, screen, w, h) -> {
        for (AfterInit handler : handlers) handler.afterInit(client, screen, w, h);
    });

    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();

    /** The after-extract event of this one screen. */
    public static synchronized Event<AfterExtract> afterExtract(Screen screen) {
        return AFTER_EXTRACT.computeIfAbsent(screen, s -> Event.create(handlers -> (sc, graphics, mouseX, mouseY, delta) -> {
            for (AfterExtract handler : handlers) handler.afterExtract(sc, graphics, mouseX, mouseY, delta);
        }));
    }

    /** Fabric API's part of each Screen.init: the screen's own events start anew. */
    public static synchronized void reset(Screen screen) {
        AFTER_EXTRACT.remove(screen);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
