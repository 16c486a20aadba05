// Stand-in for Fabric API's ClientPlayConnectionEvents (not served by any registry here): init, join and disconnect of a play connection, fired by the host.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {
    }

    public static final Event<Init> INIT = Event.create(handlers -> (handler, client) -> {
        for (Init h : handlers) h.onPlayInit(handler, client);
    });

    public static final Event<Join> JOIN = Event.create(handlers -> (handler, sender, client) -> {
        for (Join h : handlers) h.onPlayReady(handler, sender, client);
    });

    public static final Event<Disconnect> DISCONNECT = Event.create(handlers -> (handler, client) -> {
        for (Disconnect h : handlers) h.onPlayDisconnect(handler, client);
    });

    @FunctionalInterface
    public interface Init {
        void onPlayInit(ClientPacketListener handler, Minecraft client);
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}
