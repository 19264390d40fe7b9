package za.co.weldedor.neroquests.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * ARGB colour and simple surface helpers for the Quest Book's panels, centralized so the render
 * pass makes no local palette choices.
 */
final class BookPaint {
    /** Near-black ink. */
    static final int INK = 0xFF04070D;
    /** Backdrop gradient ends. */
    static final int VOID_TOP = 0xFF0A1122;
    static final int VOID_BOTTOM = 0xFF050913;
    /** Raised panel surfaces: main fill, bevel highlight, and full-frame outline. */
    static final int PANEL = 0xFF0D1322;
    static final int PANEL_HI = 0xFF141D31;
    static final int PANEL_EDGE = 0xFF26344F;
    /** Quiet separators, recessed wells, and inactive framed widgets. */
    static final int EDGE_HI = 0xFF3B5072;
    static final int TROUGH = 0xFF090E19;
    /** Hierarchy ladder for active titles, titled labels, and captions/helpers. */
    static final int TITLE = 0xFFE6F2FF;
    static final int SUBTLE = 0xFF93A4BF;
    static final int MUTED = 0xFF5B6982;
    /** Functional accents. */
    static final int CYAN = 0xFF52D9F2;
    static final int VIOLET = 0xFFA083FF;
    static final int GREEN = 0xFF5BD69A;
    static final int AMBER = 0xFFFFB74D;
    /** Locked content. */
    static final int LOCKED = 0xFF6E7B93;
    static final int LINE_IDLE = 0xFF2F3B52;
    /** Semantic status colours. */
    static final int WARN = 0xFFFF8A5C;
    static final int DANGER = 0xFFFF5A5A;

    private BookPaint() {}

    /** Replaces a colour's alpha, clamping into the 0..255 range colours are composited at. */
    static int alpha(int colour, int alpha) {
        // Only the low 24 bits of colour are kept. Out-of-range alphas clamp, so 300 gives 255 and
        // -5 gives 0.
        return (Mth.clamp(alpha, 0, 255) << 24) | (colour & 0x00FFFFFF);
    }

    /** Linear mix of two colours into an opaque one, {@code t} clamped to 0..1 (0 = all {@code a}). */
    static int mix(int a, int b, float t) {
        // The alphas of a and b are ignored, and the result is always fully opaque.
        float k = Mth.clamp(t, 0f, 1f);
        // Each channel is rounded separately: black mixed toward white at 0.35 gives round(89.25)
        // = 89.
        int r = Math.round(((a >> 16) & 0xFF) * (1f - k) + ((b >> 16) & 0xFF) * k);
        int g = Math.round(((a >> 8) & 0xFF) * (1f - k) + ((b >> 8) & 0xFF) * k);
        int c = Math.round((a & 0xFF) * (1f - k) + (b & 0xFF) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | c;
    }

    /**
     * A 1 px frame with a vertical gradient, a soft highlight along its top and left insets, and a
     * darker bottom edge — the shared "lit from above" surface used for framed controls. Anything
     * too small to bevel collapses to a single filled slab.
     */
    static void bevel(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
                      int edge, int top, int bottom) {
        // A box this small has no interior, so the whole slab takes the edge colour.
        if (w <= 2 || h <= 2) {
            graphics.fill(x, y, x + w, y + h, edge);
            return;
        }
        // Order matters: the edge fill becomes the 1 px outline once the gradient covers the
        // inside. The translucent strips after it tint the gradient, not replace it.
        graphics.fill(x, y, x + w, y + h, edge);
        graphics.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1, top, bottom);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 2, alpha(0xFFFFFF, 28));
        graphics.fill(x + 1, y + 2, x + 2, y + h - 1, alpha(0xFFFFFF, 16));
        graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, alpha(0x000000, 64));
    }

    /**
     * The container tableau: a 1 px outer hairline, a vertical depth gradient, and a faint top sheen.
     */
    static void frame(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        // The hairline sits outside the given box, so the frame covers (w + 2) by (h + 2).
        graphics.fill(x - 1, y - 1, x + w + 1, y + h + 1, PANEL_EDGE);
        graphics.fillGradient(x, y, x + w, y + h, 0xFF0B1120, TROUGH);
        graphics.fill(x, y, x + w, y + 1, alpha(0xFFFFFF, 18));
    }

    /**
     * L-corner brackets of length {@code len} at all four corners of a box, shortened to at most
     * half the box's smaller side.
     */
    static void corners(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int len, int colour) {
        // Caps each arm, e.g. a 10 by 6 box with len 8 gets arms of 3.
        len = Math.min(len, Math.min(w, h) / 2);
        // top-left
        graphics.fill(x, y, x + len, y + 1, colour);
        graphics.fill(x, y, x + 1, y + len, colour);
        // top-right
        graphics.fill(x + w - len, y, x + w, y + 1, colour);
        graphics.fill(x + w - 1, y, x + w, y + len, colour);
        // bottom-left
        graphics.fill(x, y + h - 1, x + len, y + h, colour);
        graphics.fill(x, y + h - len, x + 1, y + h, colour);
        // bottom-right
        graphics.fill(x + w - len, y + h - 1, x + w, y + h, colour);
        graphics.fill(x + w - 1, y + h - len, x + w, y + h, colour);
    }

    /**
     * Progress bar: a dark tinted track with the filled fraction in {@code colour} and, when tall
     * enough, a lighter top edge. Zero/negative geometry draws nothing.
     */
    static void bar(GuiGraphicsExtractor graphics, int x, int y, int w, int h, float fraction, int colour) {
        if (w > 0 && h > 0) {
            // Dark track tinted with the bar colour.
            graphics.fill(x, y, x + w, y + h, alpha(0x000000, 144));
            graphics.fill(x, y, x + w, y + h, alpha(colour, 34));
            // Out-of-range fractions are clamped here: w 50 at 0.33 fills round(16.5) = 17 px, and
            // 1.5 fills 50.
            int filled = Mth.clamp(Math.round(w * fraction), 0, w);
            if (filled > 0) {
                graphics.fill(x, y, x + filled, y + h, colour);
                // Below 3 px the highlight would cover most of the fill, so it is skipped.
                if (h >= 3) {
                    graphics.fill(x, y, x + filled, y + 1, mix(colour, 0xFFFFFF, 0.35f));
                }
            }
        }
    }

    /**
     * A small framed status chip; the label is clipped to the chip's own budget. Returns the painted
     * width for flow layout.
     */
    static int chip(GuiGraphicsExtractor graphics, Font font, Component text, int x, int y, int colour, int maxWidth) {
        // Clipping reserves 4 px padding each side. The chip is never narrower than 8 px, even
        // when maxWidth is smaller.
        int textWidth = Math.min(font.width(text), Math.max(0, maxWidth - 8));
        int w = textWidth + 8;
        int h = 11;
        graphics.fill(x, y, x + w, y + h, alpha(colour, 36));
        graphics.fill(x, y, x + w, y + 1, alpha(colour, 144));
        graphics.fill(x, y + h - 1, x + w, y + h, alpha(colour, 144));
        graphics.fill(x, y + 1, x + 1, y + h - 1, alpha(colour, 144));
        graphics.fill(x + w - 1, y + 1, x + w, y + h - 1, alpha(colour, 144));
        var shown = font.width(text) <= textWidth ? text
                : Component.literal(font.plainSubstrByWidth(text.getString(), Math.max(0, textWidth - font.width("...")))
                + "...");
        graphics.text(font, shown, x + 4, y + 2, colour, false);
        return w;
    }

    /**
     * A glow along one edge of a box, fading inward in 2 px bands.
     * {@code side}: 0 = left edge, 1 = right, 2 = top, anything else = bottom.
     */
    static void edgeGlow(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
                         int side, int depth, int colour, int maxAlpha) {
        // Depth 0 or 1 still paints one 2 px band, and an odd depth drops its last pixel.
        int steps = Math.max(1, depth / 2);
        for (int i = 0; i < steps; i++) {
            // Alpha falls linearly and is halved when applied. Depth 6 with maxAlpha 120 gives 60,
            // 40, 20.
            int a = maxAlpha * (steps - i) / steps;
            int c = alpha(colour, a / 2);
            int o = i * 2;
            switch (side) {
                case 0 -> graphics.fill(x + o, y, x + o + 2, y + h, c);
                case 1 -> graphics.fill(x + w - o - 2, y, x + w - o, y + h, c);
                case 2 -> graphics.fill(x, y + o, x + w, y + o + 2, c);
                default -> graphics.fill(x, y + h - o - 2, x + w, y + h - o, c);
            }
        }
    }

    /** A soft drop shadow left of {@code x} so an overlay pane reads as lifted over the tableau. */
    static void shadowLeft(GuiGraphicsExtractor graphics, int x, int y, int h, int depth) {
        // Depth 0 or less paints nothing. Depth 4 gives columns at alpha 112, 84, 56, 28, moving
        // left from x.
        for (int i = 0; i < depth; i++) {
            graphics.fill(x - i - 1, y, x - i, y + h, alpha(0x000000, 112 * (depth - i) / depth));
        }
    }
}
