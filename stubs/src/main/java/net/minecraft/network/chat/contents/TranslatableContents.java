// Stand-in for Minecraft's TranslatableContents (no registry serves Minecraft): a translation key and its arguments; only the members this program calls.
package net.minecraft.network.chat.contents;

import java.util.IllegalFormatException;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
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

    /** The loaded language's text for the key (the key itself when none holds it), with the arguments put in its %s places. */
    @Override
    public String text() {
        String format = Language.getOrDefault(key);
        if (args.length == 0) return format;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            return String.format(format, plain);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
