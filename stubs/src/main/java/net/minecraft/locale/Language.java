// Stand-in for Minecraft's Language (no registry serves Minecraft): the loaded language table (key to text) that translatable components read; the host loads it from the lang files.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Language {
    private static final Map<String, String> TABLE = new ConcurrentHashMap<>();

    private Language() {
    }

    /** The text for the key, or the key itself when no loaded lang file holds it. */
    public static String getOrDefault(String key) {
        return TABLE.getOrDefault(key, key);
    }

    /** Host side: adds the key/text pairs of a lang file (one flat JSON object). */
    public static void load(Reader json) {
        JsonParser.parseReader(json).getAsJsonObject().entrySet().forEach(e -> TABLE.put(e.getKey(), e.getValue().getAsString()));
    }
}
