// Stand-in for Minecraft's chat Component (no registry serves Minecraft): plain text or a translation key with appended parts, only the members this program calls.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    /** The plain text of this component and its appended parts. */
    String getString();

    /** What this component holds: plain text or a translation key. */
    ComponentContents getContents();

    /** A mutable copy holding the same contents and appended parts. */
    MutableComponent copy();

    /** A component naming a translation key: reads as the loaded language's text for it, else as the key. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
