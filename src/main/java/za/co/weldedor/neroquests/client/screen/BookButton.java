/*
 * Framed push button for the Quest Book that paints its own bevel, hover underline and centred
 * label, shortening an overlong label with a trailing ellipsis. Buttons are built through create,
 * which wraps a plain Runnable as the press handler and sets a tooltip only when one is given.
 * Each render pass, extractContents picks BookPaint colours by active and hover state, then draws
 * the frame and the text.
 */
package za.co.weldedor.neroquests.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** The book's flat framed push button, with clipped labels. */
final class BookButton extends Button {
    private BookButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    /** Builds a book button with an optional tooltip. */
    static BookButton create(Component label, Component tooltip,
                             int x, int y, int width, int height,
                             Runnable action) {
        // The press handler ignores the button argument and simply runs the action.
        BookButton button = new BookButton(x, y, width, height, label, ignored -> action.run());
        if (tooltip != null) {
            button.setTooltip(Tooltip.create(tooltip));
        }
        return button;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // An inactive button is never drawn hot, even while hovered or focused.
        boolean hot = active && isHoveredOrFocused();
        int edge = !active ? BookPaint.PANEL_EDGE : hot ? BookPaint.CYAN : BookPaint.EDGE_HI;
        int top = !active ? BookPaint.PANEL : hot ? 0xFF1B2B45 : BookPaint.PANEL_HI;
        int bottom = !active ? BookPaint.TROUGH : hot ? 0xFF13203A : BookPaint.PANEL;
        BookPaint.bevel(graphics, x, y, w, h, edge, top, bottom);

        if (hot) {
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, BookPaint.alpha(BookPaint.CYAN, 128)); // half alpha
        }

        Font font = Minecraft.getInstance().font;
        Component label = getMessage();
        // Keeps 3 units of padding on each side, so a 60-wide button leaves 54 for text; tiny
        // buttons clamp to 0.
        int room = Math.max(0, w - 6);
        Component shown = label;
        if (font.width(label) > room) {
            // The cut is shortened by the ellipsis width so that the cut text plus "..." still
            // fits within room.
            String cut = font.plainSubstrByWidth(label.getString(), Math.max(0, room - font.width("...")));
            shown = Component.literal(cut + "...");
        }
        int colour = !active ? BookPaint.MUTED : hot ? BookPaint.TITLE : 0xFFC9D8EE; // normal text
        // The +1 rounds the centring offset up when the leftover width is odd; (h - 8) / 2 centres
        // an 8-unit text band vertically.
        graphics.text(font, shown, x + (w - font.width(shown) + 1) / 2,
                y + (h - 8) / 2, colour, false);
    }

}
