// Stand-in for Fabric API's ClientTickEvents (not served by any registry here): start and end of a client tick, fired by the host.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    private ClientTickEvents() {
    }

    public static final Event<StartTick> START_CLIENT_TICK = Event.create(handlers -> client -> {
        for (StartTick h : handlers) h.onStartTick(client);
    });

    public static final Event<EndTick> END_CLIENT_TICK = Event.create(handlers -> client -> {
        for (EndTick h : handlers) h.onEndTick(client);
    });

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(Minecraft client);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
