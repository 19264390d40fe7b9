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
        boolean hot = active && isHoveredOrFocused();
        int edge = !active ? -14273457 : hot ? -11347470 : -12889998;       // PANEL_EDGE / CYAN / EDGE_HI
        int top = !active ? -15920350 : hot ? -14996667 : -15459023;        // PANEL / -14996667 / PANEL_HI
        int bottom = !active ? -16183783 : hot ? -15523782 : -15920350;     // TROUGH / -15523782 / PANEL
        BookPaint.bevel(graphics, x, y, w, h, edge, top, bottom);

        if (hot) {
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, BookPaint.alpha(-11347470, 128)); // CYAN at half alpha
        }

        Font font = Minecraft.getInstance().font;
        Component label = getMessage();
        int room = Math.max(0, w - 6);
        Component shown = label;
        if (font.width(label) > room) {
            String cut = font.plainSubstrByWidth(label.getString(), Math.max(0, room - font.width("...")));
            shown = Component.literal(cut + "...");
        }
        int colour = !active ? -10786430 : hot ? -1641729 : -3548946;       // MUTED / TITLE / normal text
        graphics.text(font, shown, x + (w - font.width(shown) + 1) / 2,
                y + (h - 8) / 2, colour, false);
    }

}
