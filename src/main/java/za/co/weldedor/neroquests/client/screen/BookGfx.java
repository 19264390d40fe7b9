/*
 * Static helpers that forward pose-stack, outline, stratum and tooltip calls to a
 * GuiGraphicsExtractor, so screen code uses these wrappers rather than the graphics API directly.
 */
package za.co.weldedor.neroquests.client.screen;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Confines GuiGraphicsExtractor pose and tooltip-pipeline calls to one small adapter. */
final class BookGfx {
    /**
     * Only static helpers exist, so instances are never created.
     */
    private BookGfx() {}

    /**
     * Each push needs a matching pop; otherwise later drawing inherits this pose's transforms.
     */
    static void push(GuiGraphicsExtractor graphics) {
        graphics.pose().pushMatrix();
    }

    static void pop(GuiGraphicsExtractor graphics) {
        graphics.pose().popMatrix();
    }

    /**
     * Transforms compose in call order: translate(10, 20) then scale(2, 2) maps a point (5, 5) to
     * (20, 30).
     */
    static void translate(GuiGraphicsExtractor graphics, float x, float y) {
        graphics.pose().translate(x, y);
    }

    static void scale(GuiGraphicsExtractor graphics, float x, float y) {
        graphics.pose().scale(x, y);
    }

    static void outline(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int colour) {
        graphics.outline(x, y, width, height, colour);
    }

    static void nextStratum(GuiGraphicsExtractor graphics) {
        graphics.nextStratum();
    }

    /**
     * Tooltip helpers only queue the tooltip for the next frame rather than drawing it
     * immediately.
     */
    static void componentTooltip(Screen screen, GuiGraphicsExtractor graphics, Font font,
                                 List<Component> lines, int mouseX, int mouseY) {
        graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
    }

    static void tooltip(Screen screen, GuiGraphicsExtractor graphics, Font font,
                        List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        graphics.setTooltipForNextFrame(font, lines, mouseX, mouseY);
    }

    /**
     * Passes the stack itself, so the graphics layer builds the tooltip lines.
     */
    static void itemTooltip(Screen screen, GuiGraphicsExtractor graphics, Font font,
                            ItemStack stack, int mouseX, int mouseY) {
        graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
    }
}
