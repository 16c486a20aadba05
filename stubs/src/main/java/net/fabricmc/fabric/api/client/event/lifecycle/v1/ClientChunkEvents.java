// Stand-in for Fabric API's ClientChunkEvents (not served by any registry here): chunk load and unload on the client level, fired by the host.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkEvents {
    private ClientChunkEvents() {
    }

    public static final Event<Load> CHUNK_LOAD = Event.create(handlers -> (level, chunk) -> {
        for (Load h : handlers) h.onChunkLoad(level, chunk);
    });

    public static final Event<Unload> CHUNK_UNLOAD = Event.create(handlers -> (level, chunk) -> {
        for (Unload h : handlers) h.onChunkUnload(level, chunk);
    });

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ClientLevel level, LevelChunk chunk);
    }

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(ClientLevel level, LevelChunk chunk);
    }
}
