// Stand-in for Minecraft's AbstractSliderButton (no registry serves Minecraft): a widget holding a 0..1 value that a click or drag sets from the pointer's x; only the members this program calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** The handle position, 0 at the left edge and 1 at the right. */
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /** Refreshes the caption from value. */
    protected abstract void updateMessage();

    /** Called after value changed. */
    protected abstract void applyValue();

    /** Puts the handle under the pointer's x, clamped to the widget, then calls applyValue on a change and updateMessage. */
    private void setValueFromMouse(double mouseX) {
        double next = Math.min(1.0, Math.max(0.0, (mouseX - getX()) / Math.max(1, getWidth())));
        if (next != value) {
            value = next;
            applyValue();
        }
        updateMessage();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (!active || !visible) return false;
        setValueFromMouse(event.x());
        return true;
    }

    /** Draws the track, the handle at value and the caption. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF404040);
        int handle = getX() + (int) ((getWidth() - 8) * value);
        graphics.fill(handle, getY(), handle + 8, getY() + getHeight(), isHoveredOrFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.centeredText(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, 0xFFFFFFFF);
    }
}
