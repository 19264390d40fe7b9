// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: the 2D drawing surface of one gui frame.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Draws gui elements straight into a {@link BufferedImage}, in call order. Coordinates are gui pixels,
 * mapped through {@link #pose()} (translate and scale) and clipped by the scissor stack; colours are ARGB.
 */
public class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final Graphics2D g;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final Map<Float, java.awt.Font> awtFonts = new HashMap<>();
    private final Vector2f corner = new Vector2f();
    private Runnable deferredTooltip;

    /** Stand-in only: a surface over {@code image}, whose size is the gui size. */
    public GuiGraphicsExtractor(BufferedImage image) {
        this.image = image;
        this.g = image.createGraphics();
        this.g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public int guiWidth() {
        return this.image.getWidth();
    }

    public int guiHeight() {
        return this.image.getHeight();
    }

    /** The transform applied to every coordinate drawn. */
    public Matrix3x2fStack pose() {
        return this.pose;
    }

    /** Fills the rectangle between the two corners. */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        Rectangle r = box(x1, y1, x2, y2);
        if (!r.isEmpty()) {
            this.g.setPaint(new Color(argb, true));
            this.g.fill(r);
        }
    }

    /** Fills the rectangle with a vertical gradient from {@code argbTop} to {@code argbBottom}. */
    public void fillGradient(int x1, int y1, int x2, int y2, int argbTop, int argbBottom) {
        Rectangle r = box(x1, y1, x2, y2);
        if (!r.isEmpty()) {
            this.g.setPaint(new GradientPaint(0, r.y, new Color(argbTop, true),
                    0, r.y + Math.max(1, r.height - 1), new Color(argbBottom, true)));
            this.g.fill(r);
        }
    }

    /** A one-pixel frame just inside the given box. */
    public void outline(int x, int y, int width, int height, int argb) {
        fill(x, y, x + width, y + 1, argb);
        fill(x, y + height - 1, x + width, y + height, argb);
        fill(x, y + 1, x + 1, y + height - 1, argb);
        fill(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    /** Clips further drawing to the box (through the pose), intersected with the clip already on the stack. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = box(x1, y1, x2, y2);
        if (!this.scissors.isEmpty()) {
            r = r.intersection(this.scissors.peek());
        }
        if (r.isEmpty()) {
            r = new Rectangle(r.x, r.y, 0, 0);
        }
        this.scissors.push(r);
        this.g.setClip(r);
    }

    /** Drops the innermost clip, going back to the one before it. */
    public void disableScissor() {
        if (this.scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        this.scissors.pop();
        this.g.setClip(this.scissors.peek());
    }

    /** Starts a new layer above what came before; drawing here is already in call order, so nothing to do. */
    public void nextStratum() {
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        text(font, text.getVisualOrderText(), x, y, argb, shadow);
    }

    /**
     * Draws text one 6-pixel cell per code point; a style colour replaces the RGB of {@code argb}. Nothing
     * is drawn when the alpha is zero. The shadow is the same text a quarter as bright, one pixel down-right.
     */
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        if ((argb >>> 24) == 0) {
            return;
        }
        if (shadow) {
            glyphs(text, x + 1, y + 1, argb, true);
        }
        glyphs(text, x, y, argb, false);
    }

    /** Text with shadow, centred on {@code centreX}. */
    public void centeredText(Font font, Component text, int centreX, int y, int argb) {
        text(font, text, centreX - font.width(text) / 2, y, argb, true);
    }

    public void centeredText(Font font, FormattedCharSequence text, int centreX, int y, int argb) {
        text(font, text, centreX - font.width(text) / 2, y, argb, true);
    }

    /** The item as a 16x16 square coloured from its id, labelled "WB" for writable_book, "Sp" for spyglass. */
    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = id == null ? String.valueOf(stack.getItem()) : id.getPath();
        float hue = ((id == null ? path : id.toString()).hashCode() & 0xFFFF) / 65536f;
        int rgb = Color.HSBtoRGB(hue, 0.55f, 0.75f) & 0xFFFFFF;
        fill(x, y, x + 16, y + 16, 0xFF000000 | ((rgb >> 1) & 0x7F7F7F));
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | rgb);
        String[] words = path.substring(path.lastIndexOf('/') + 1).split("_");
        String label = words.length > 1 && !words[1].isEmpty()
                ? (words[0].substring(0, 1) + words[1].substring(0, 1)).toUpperCase(Locale.ROOT)
                : words[0].substring(0, Math.min(2, words[0].length()));
        label = label.isEmpty() ? "?" : Character.toUpperCase(label.charAt(0)) + label.substring(1);
        glyphs(FormattedCharSequence.forward(label, Style.EMPTY), x + 9 - label.length() * 3, y + 5, 0xFF101010, true);
        glyphs(FormattedCharSequence.forward(label, Style.EMPTY), x + 8 - label.length() * 3, y + 4, 0xFFFFFFFF, false);
    }

    /** The stack's count at the bottom right of its slot, when more than one. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack != null && !stack.isEmpty() && stack.getCount() > 1) {
            String count = String.valueOf(stack.getCount());
            text(font, FormattedCharSequence.forward(count, Style.EMPTY), x + 17 - font.width(count), y + 9,
                    0xFFFFFFFF, true);
        }
    }

    /** A tooltip drawn at the end of the frame, over everything; the first one set in a frame wins. */
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int mouseX, int mouseY) {
        setTooltipForNextFrame(font, lines.stream().map(Component::getVisualOrderText).toList(), mouseX, mouseY);
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (this.deferredTooltip == null && !lines.isEmpty()) {
            List<FormattedCharSequence> copy = List.copyOf(lines);
            this.deferredTooltip = () -> drawTooltip(font, copy, mouseX, mouseY);
        }
    }

    /** The stack's name as a tooltip. */
    public void setTooltipForNextFrame(Font font, ItemStack stack, int mouseX, int mouseY) {
        if (stack != null && !stack.isEmpty()) {
            setComponentTooltipForNextFrame(font, List.of(stack.getHoverName()), mouseX, mouseY);
        }
    }

    /** Stand-in only: draws the tooltip set this frame, unclipped and untransformed; called last in a frame. */
    public void renderDeferredTooltip() {
        Runnable tooltip = this.deferredTooltip;
        this.deferredTooltip = null;
        if (tooltip != null) {
            Shape clip = this.g.getClip();
            this.g.setClip(null);
            this.pose.pushMatrix().identity();
            tooltip.run();
            this.pose.popMatrix();
            this.g.setClip(clip);
        }
    }

    /** Stand-in only: releases the AWT graphics once the frame is done. */
    public void close() {
        this.g.dispose();
    }

    private void drawTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        int w = 0;
        for (FormattedCharSequence line : lines) {
            w = Math.max(w, font.width(line));
        }
        int h = 8 + (lines.size() - 1) * 10 + (lines.size() > 1 ? 2 : 0);
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + w + 4 > guiWidth()) {
            x = Math.max(4, mouseX - 16 - w);
        }
        y = Math.max(4, Math.min(y, guiHeight() - h - 4));
        fill(x - 3, y - 4, x + w + 3, y + h + 4, 0xF0100010);
        fillGradient(x - 3, y - 3, x - 2, y + h + 3, 0x505000FF, 0x5028007F);
        fillGradient(x + w + 2, y - 3, x + w + 3, y + h + 3, 0x505000FF, 0x5028007F);
        fill(x - 3, y - 3, x + w + 3, y - 2, 0x505000FF);
        fill(x - 3, y + h + 2, x + w + 3, y + h + 3, 0x5028007F);
        for (int i = 0; i < lines.size(); i++) {
            text(font, lines.get(i), x, y + i * 10 + (i > 0 ? 2 : 0), 0xFFFFFFFF, true);
        }
    }

    /** The device-pixel box between two gui corners, through the pose. */
    private Rectangle box(float x1, float y1, float x2, float y2) {
        this.pose.transformPosition(x1, y1, this.corner);
        float ax = this.corner.x;
        float ay = this.corner.y;
        this.pose.transformPosition(x2, y2, this.corner);
        int left = Math.round(Math.min(ax, this.corner.x));
        int top = Math.round(Math.min(ay, this.corner.y));
        int right = Math.round(Math.max(ax, this.corner.x));
        int bottom = Math.round(Math.max(ay, this.corner.y));
        return new Rectangle(left, top, right - left, bottom - top);
    }

    private void glyphs(FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        float scale = Math.abs(this.pose.m11());
        java.awt.Font base = awtFont(9f * scale);
        int[] column = {0};
        text.accept((index, style, codePoint) -> {
            int cx = x + column[0]++ * Font.GLYPH_WIDTH;
            int colour = style.getColor() == null ? argb : (argb & 0xFF000000) | style.getColor().getValue();
            if (shadow) {
                colour = (colour & 0xFF000000) | ((colour & 0xFCFCFC) >> 2);
            }
            if (style.isUnderlined()) {
                fill(cx, y + 8, cx + Font.GLYPH_WIDTH, y + 9, colour);
            }
            if (style.isStrikethrough()) {
                fill(cx, y + 3, cx + Font.GLYPH_WIDTH, y + 4, colour);
            }
            if (!Character.isWhitespace(codePoint)) {
                this.pose.transformPosition(cx, y + 7, this.corner);
                int flags = (style.isBold() ? java.awt.Font.BOLD : 0) | (style.isItalic() ? java.awt.Font.ITALIC : 0);
                this.g.setFont(flags == 0 ? base : base.deriveFont(flags));
                this.g.setColor(new Color(colour, true));
                this.g.drawString(Character.toString(codePoint), this.corner.x, this.corner.y);
            }
            return true;
        });
    }

    private java.awt.Font awtFont(float size) {
        return this.awtFonts.computeIfAbsent(size,
                s -> new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 1).deriveFont(s));
    }
}
