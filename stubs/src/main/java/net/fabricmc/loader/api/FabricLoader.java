// Stand-in for Fabric Loader's FabricLoader (not served by any registry here): the mods the host registered, and the game and config directories.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    /** Entrypoint class names by key ("client", "modmenu", ...), from the registered fabric.mod.json files. */
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
    /** The working directory unless the host sets another. */
    private Path gameDir = Paths.get("").toAbsolutePath();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    public boolean isModLoaded(String id) { return mods.containsKey(id); }

    public Collection<ModContainer> getAllMods() { return List.copyOf(mods.values()); }

    public Path getGameDir() { return gameDir; }

    /** A new instance of each entrypoint class registered under the key (e.g. "modmenu", which ModMenu reads). */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (String name : entrypoints.getOrDefault(key, List.of())) {
            try {
                out.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create entrypoint " + name, e);
            }
        }
        return out;
    }

    /** config/ under the game directory. */
    public Path getConfigDir() { return gameDir.resolve("config"); }

    // ---- host side ----

    public void setGameDir(Path dir) { this.gameDir = dir.toAbsolutePath(); }

    /** The ids of the registered mods, with the ids they provide. */
    public List<String> getModIds() { return List.copyOf(mods.keySet()); }

    /** Registers a loaded mod by id and version, e.g. another mod the program checks for. */
    public ModContainer registerMod(String id, String version) {
        ModContainer container = new ModContainer(new ModMetadata(id, new Version(version)));
        mods.put(id, container);
        return container;
    }

    /**
     * Registers the mod a fabric.mod.json describes ("id", "version", and the ids it "provides") and returns its "client"
     * entrypoint class names.
     */
    public List<String> registerModJson(Reader fabricModJson) {
        JsonObject root = JsonParser.parseReader(fabricModJson).getAsJsonObject();
        ModContainer mod = registerMod(root.get("id").getAsString(), root.has("version") ? root.get("version").getAsString() : "0.0.0");
        if (root.has("provides")) root.getAsJsonArray("provides").forEach(id -> mods.put(id.getAsString(), mod));
        List<String> client = new ArrayList<>();
        if (root.has("entrypoints") && root.getAsJsonObject("entrypoints").has("client")) {
            root.getAsJsonObject("entrypoints").getAsJsonArray("client").forEach(e ->
                    client.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString()));
        }
        if (root.has("entrypoints")) {
            root.getAsJsonObject("entrypoints").entrySet().forEach(kind -> kind.getValue().getAsJsonArray().forEach(e ->
                    entrypoints.computeIfAbsent(kind.getKey(), k -> new ArrayList<>())
                            .add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString())));
        }
        return client;
    }

    public List<String> registerModJson(Path fabricModJson) throws IOException {
        try (Reader reader = Files.newBufferedReader(fabricModJson, StandardCharsets.UTF_8)) {
            return registerModJson(reader);
        }
    }
}
