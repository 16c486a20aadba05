// Stand-in for Minecraft's TranslatableContents (no registry serves Minecraft): a translation key and its arguments; only the members this program calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }

    public Object[] getArgs() { return args; }

    /** The key itself: the stand-in loads no language, so every key reads as untranslated. */
    @Override
    public String text() { return key; }
}
