// Stand-in for Minecraft's ClientPacketListener (no registry serves Minecraft): the play connection's player list, suggestions and the chat commands sent, in public fields.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientPacketListener {
    /** Filled by the host. */
    public final List<PlayerInfo> onlinePlayers = new CopyOnWriteArrayList<>();
    private final ClientSuggestionProvider suggestionsProvider = new ClientSuggestionProvider();
    /** Every command sent, without the leading slash. */
    public final List<String> sentCommands = new CopyOnWriteArrayList<>();

    public Collection<PlayerInfo> getOnlinePlayers() { return List.copyOf(onlinePlayers); }

    public ClientSuggestionProvider getSuggestionsProvider() { return suggestionsProvider; }

    public void sendCommand(String command) { sentCommands.add(command); }
}
