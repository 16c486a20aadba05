// Stand-in for Minecraft's TextColor (no registry serves Minecraft): an RGB value parsed from "#RRGGBB" or a chat colour name, only the members this program calls.
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;
import java.util.Locale;
import java.util.Map;

public final class TextColor {
    /** The sixteen chat colour names and their RGB values. */
    private static final Map<String, Integer> NAMED = Map.ofEntries(
            Map.entry("black", 0x000000), Map.entry("dark_blue", 0x0000AA), Map.entry("dark_green", 0x00AA00),
            Map.entry("dark_aqua", 0x00AAAA), Map.entry("dark_red", 0xAA0000), Map.entry("dark_purple", 0xAA00AA),
            Map.entry("gold", 0xFFAA00), Map.entry("gray", 0xAAAAAA), Map.entry("dark_gray", 0x555555),
            Map.entry("blue", 0x5555FF), Map.entry("green", 0x55FF55), Map.entry("aqua", 0x55FFFF),
            Map.entry("red", 0xFF5555), Map.entry("light_purple", 0xFF55FF), Map.entry("yellow", 0xFFFF55),
            Map.entry("white", 0xFFFFFF));

    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb); }

    public int getValue() { return value; }

    public static DataResult<TextColor> parseColor(String text) {
        if (text == null) return DataResult.error("null colour");
        if (text.startsWith("#")) {
            try {
                // Any hex value that fits in 32 bits succeeds here, and the constructor keeps only
                // the low 24 bits, so "#1FFFFFF" gives white; Minecraft's TextColor reports values
                // above FFFFFF as out of range.
                return DataResult.success(new TextColor(Integer.parseUnsignedInt(text.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error("Invalid colour value: " + text);
            }
        }
        Integer named = NAMED.get(text.toLowerCase(Locale.ROOT));
        return named != null ? DataResult.success(new TextColor(named)) : DataResult.error("Invalid colour name: " + text);
    }
}
