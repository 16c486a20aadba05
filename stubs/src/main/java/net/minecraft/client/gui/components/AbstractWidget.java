// Stand-in for Minecraft's AbstractWidget (no registry serves Minecraft): a rectangle with message, visibility, focus, hover, alpha and tooltip; a left click inside calls onClick. Only the members this program calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener, Renderable {
    private int posX;
    private int posY;
    private int widgetWidth;
    private int widgetHeight;
    private Component message;
    private boolean focused;
    private boolean hovered;
    private Tooltip tooltip;
    protected float alpha = 1.0f;
    public boolean visible = true;
    public boolean active = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.posX = x;
        this.posY = y;
        this.widgetWidth = width;
        this.widgetHeight = height;
        this.message = message;
    }

    public int getX() { return posX; }

    public void setX(int x) { posX = x; }

    public int getY() { return posY; }

    public void setY(int y) { posY = y; }

    public int getWidth() { return widgetWidth; }

    public void setWidth(int width) { widgetWidth = width; }

    public int getHeight() { return widgetHeight; }

    public void setHeight(int height) { widgetHeight = height; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    public float getAlpha() { return alpha; }

    public void setAlpha(float alpha) { this.alpha = alpha; }

    public Tooltip getTooltip() { return tooltip; }

    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    @Override
    public boolean isFocused() { return focused; }

    @Override
    public void setFocused(boolean focused) { this.focused = focused; }

    public boolean isHovered() { return hovered; }

    public boolean isHoveredOrFocused() { return hovered || focused; }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= posX && mouseY >= posY && mouseX < posX + widgetWidth && mouseY < posY + widgetHeight;
    }

    /** Updates the hover state, then draws the contents when visible. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        hovered = mouseX >= posX && mouseY >= posY && mouseX < posX + widgetWidth && mouseY < posY + widgetHeight;
        extractWidgetRenderState(graphics, mouseX, mouseY, delta);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);

    /** A left click inside an active, visible widget calls onClick. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !visible || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        onClick(event, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }
}
