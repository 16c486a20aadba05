// Stand-in for Minecraft's ServerList (no registry serves Minecraft): the multiplayer list with its hidden entries, kept as JSON in servers.json of the game directory. Only the members this program calls.
package net.minecraft.client.multiplayer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.client.Minecraft;

public class ServerList {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final List<ServerData> servers = new ArrayList<>();
    private final List<ServerData> hiddenServers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.file = minecraft.gameDirectory.toPath().resolve("servers.json");
    }

    /** Replaces the entries with those in servers.json; a missing file gives an empty list. */
    public void load() {
        servers.clear();
        hiddenServers.clear();
        if (!Files.exists(file)) return;
        try {
            for (JsonElement e : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                ServerData data = new ServerData(o.get("name").getAsString(), o.get("ip").getAsString(), ServerData.Type.OTHER);
                (o.has("hidden") && o.get("hidden").getAsBoolean() ? hiddenServers : servers).add(data);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void save() {
        JsonArray array = new JsonArray();
        for (ServerData s : servers) array.add(entry(s, false));
        for (ServerData s : hiddenServers) array.add(entry(s, true));
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(array), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static JsonObject entry(ServerData s, boolean hidden) {
        JsonObject o = new JsonObject();
        o.addProperty("name", s.name);
        o.addProperty("ip", s.ip);
        o.addProperty("hidden", hidden);
        return o;
    }

    public int size() { return servers.size(); }

    public ServerData get(int index) { return servers.get(index); }

    /** Adds a shown entry, or a hidden one when hidden is true. */
    public void add(ServerData server, boolean hidden) {
        (hidden ? hiddenServers : servers).add(server);
    }

    /** Moves the hidden entry with exactly this address to the shown list and returns it; null when there is none. */
    public ServerData unhide(String ip) {
        for (Iterator<ServerData> it = hiddenServers.iterator(); it.hasNext(); ) {
            ServerData s = it.next();
            if (s.ip.equals(ip)) {
                it.remove();
                servers.add(s);
                return s;
            }
        }
        return null;
    }

    /** Hidden entries (host side, for reading). */
    public List<ServerData> hidden() { return List.copyOf(hiddenServers); }
}
