// Stand-in for Minecraft's EditBox (no registry serves Minecraft): a one-line text field holding a value, hint and responder, only the members this program calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    /** Cuts the text to the max length, stores it and tells the responder when the value changed. */
    public void setValue(String text) {
        String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
        boolean changed = !next.equals(value);
        value = next;
        if (changed && responder != null) responder.accept(value);
    }

    /** Host side: types text at the end of the value. */
    public void insertText(String text) {
        setValue(value + text);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public int getMaxLength() { return maxLength; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public boolean isBordered() { return bordered; }

    public void setTextColor(int color) { this.textColor = color; }

    public int getTextColor() { return textColor; }

    public void setHint(Component hint) { this.hint = hint; }

    public Component getHint() { return hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    /** Draws the border when bordered, then the value, or the hint while the value is empty. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + getWidth() + 1, getY() + getHeight() + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF000000);
        }
        int tx = getX() + (bordered ? 4 : 0);
        int ty = getY() + (bordered ? (getHeight() - 8) / 2 : 0);
        if (value.isEmpty() && hint != null) {
            graphics.text(font, hint.getString(), tx, ty, 0xFF707070, false);
        } else {
            graphics.text(font, value, tx, ty, textColor, true);
        }
    }
}
