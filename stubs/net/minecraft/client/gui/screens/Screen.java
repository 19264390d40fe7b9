// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: a full-window gui with widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/**
 * A screen: widgets added in {@link #init()}, drawn in the order added, and input dispatched to them.
 * A left click goes to the first widget that takes it, which gets the focus; drags and the release go to
 * that widget; keys and typed characters go to the focused widget. Esc closes the screen, Tab moves the focus.
 */
public abstract class Screen implements Renderable {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Shows the screen at a size: records the client, then builds the widgets afresh. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    /** Adds the widgets; runs on every (re)build. */
    protected void init() {
    }

    /** Drops every widget and the focus, then runs {@link #init()} again. */
    protected void rebuildWidgets() {
        this.children.clear();
        this.renderables.clear();
        setFocused(null);
        this.dragging = false;
        init();
    }

    /** Adds a widget that is drawn and takes input. */
    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        this.renderables.add(widget);
        this.children.add(widget);
        return widget;
    }

    /** Focuses the widget the screen starts with. */
    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public void setFocused(GuiEventListener listener) {
        if (this.focused != null && this.focused != listener) {
            this.focused.setFocused(false);
        }
        this.focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    public GuiEventListener getFocused() {
        return this.focused;
    }

    /** Closes the screen. */
    public void onClose() {
        this.minecraft.setScreen(null);
    }

    /** Whether the game pauses while the screen is open. */
    public boolean isPauseScreen() {
        return true;
    }

    /** Called when the screen is closed or replaced. */
    public void removed() {
    }

    /** Called once per client tick while the screen is open. */
    public void tick() {
    }

    /** Draws the widgets, in the order added. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(this.renderables)) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.mouseClicked(event, isDoubleClick)) {
                if (this.children.contains(child)) { // a click that rebuilt the screen keeps the new focus
                    setFocused(child);
                }
                this.dragging = event.button() == MouseButtonInfo.LEFT;
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return this.dragging && this.focused != null && event.button() == MouseButtonInfo.LEFT
                && this.focused.mouseDragged(event, dragX, dragY);
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (this.dragging && event.button() == MouseButtonInfo.LEFT) {
            this.dragging = false;
            return this.focused != null && this.focused.mouseReleased(event);
        }
        return false;
    }

    /** The wheel goes to the widget under the pointer. */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    /** Esc closes; otherwise the focused widget gets the key first, then Tab (Shift+Tab back) moves the focus. */
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            onClose();
            return true;
        }
        if (this.focused != null && this.focused.keyPressed(event)) {
            return true;
        }
        if (event.key() == KeyEvent.TAB) {
            List<GuiEventListener> stops = this.children.stream()
                    .filter(child -> !(child instanceof AbstractWidget widget) || widget.isActive()).toList();
            if (!stops.isEmpty()) {
                int step = (event.modifiers() & 1) != 0 ? -1 : 1; // Shift goes back
                int at = stops.indexOf(this.focused);
                int next = at < 0 ? (step > 0 ? 0 : stops.size() - 1) : Math.floorMod(at + step, stops.size());
                setFocused(stops.get(next));
            }
            return true;
        }
        return false;
    }

    public boolean keyReleased(KeyEvent event) {
        return this.focused != null && this.focused.keyReleased(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return this.focused != null && this.focused.charTyped(event);
    }
}
