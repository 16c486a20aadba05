// Stand-in for Minecraft's KeyMapping (no registry serves Minecraft): a named key in a category; the host presses it with click(). Only the members this program calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private final Category category;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
    }

    public String getName() { return name; }

    public int getKeyCode() { return keyCode; }

    public Category getCategory() { return category; }

    public boolean isDown() { return down; }

    /** True once per press since the last call. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Host side: presses the key once (held until release()). */
    public void click() {
        clickCount++;
        down = true;
    }

    public void release() { down = false; }

    public record Category(Identifier id) {
        /** Every registered category. */
        public static final List<Category> REGISTERED = new CopyOnWriteArrayList<>();

        public static Category register(Identifier id) {
            Category category = new Category(id);
            REGISTERED.add(category);
            return category;
        }
    }
}
