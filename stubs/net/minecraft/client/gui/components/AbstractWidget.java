// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget: a rectangular widget on a screen.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/**
 * A widget with a position, size and message. An inactive or invisible widget takes no clicks; an
 * invisible one is not drawn. Subclasses draw in {@link #extractContents}.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    /** Width of a tooltip's lines before they wrap. */
    private static final int TOOLTIP_WIDTH = 170;

    public boolean active = true;
    public boolean visible = true;
    protected int width;
    protected int height;
    protected boolean isHovered;
    private int x;
    private int y;
    private final Component message;
    private boolean focused;
    private Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Draws the widget when visible, and sets its tooltip for the frame while hovered. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!this.visible) {
            return;
        }
        this.isHovered = mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.width && mouseY < this.y + this.height;
        extractContents(graphics, mouseX, mouseY, partialTick);
        if (this.tooltip != null && this.isHovered) {
            var font = Minecraft.getInstance().font;
            graphics.setTooltipForNextFrame(font, font.split(this.tooltip.getMessage(), TOOLTIP_WIDTH), mouseX, mouseY);
        }
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /** A left click inside an active, visible widget goes to {@link #onClick}. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        if (isValidClickButton(event.buttonInfo()) && isMouseOver(event.x(), event.y())) {
            onClick(event, isDoubleClick);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (isValidClickButton(event.buttonInfo())) {
            onRelease(event);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (isValidClickButton(event.buttonInfo())) {
            onDrag(event, dragX, dragY);
            return true;
        }
        return false;
    }

    /** Only the left button (1) works a widget. */
    protected boolean isValidClickButton(MouseButtonInfo info) {
        return info.button() == MouseButtonInfo.LEFT;
    }

    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
    }

    public void onRelease(MouseButtonEvent event) {
    }

    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return this.active && this.visible && mouseX >= this.x && mouseY >= this.y
                && mouseX < this.x + this.width && mouseY < this.y + this.height;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public Component getMessage() {
        return this.message;
    }

    public boolean isActive() {
        return this.visible && this.active;
    }

    /** Whether the pointer was over the widget when it was last drawn, or it has the focus. */
    public boolean isHoveredOrFocused() {
        return this.isHovered || this.focused;
    }

    @Override
    public boolean isFocused() {
        return this.focused;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }
}
