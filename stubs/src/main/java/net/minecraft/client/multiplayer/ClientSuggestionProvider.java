// Stand-in for Minecraft's ClientSuggestionProvider (no registry serves Minecraft): the custom tab-completion words the server sent.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientSuggestionProvider {
    /** Filled by the host. */
    public final List<String> customTabSuggestions = new CopyOnWriteArrayList<>();

    public Collection<String> getCustomTabSuggestions() { return List.copyOf(customTabSuggestions); }
}
