// Stand-in for Fabric API's ClientEntityEvents (not served by any registry here): entity unload on the client level, fired by the host.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class ClientEntityEvents {
    private ClientEntityEvents() {
    }

    public static final Event<Unload> ENTITY_UNLOAD = Event.create(handlers -> (entity, level) -> {
        for (Unload h : handlers) h.onUnload(entity, level);
    });

    @FunctionalInterface
    public interface Unload {
        void onUnload(Entity entity, ClientLevel level);
    }
}
