// Stand-in for Minecraft's net.minecraft.client.gui.Font: text metrics and line wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A font with fixed metrics: lines are {@link #lineHeight} pixels tall and every code point is 6 pixels wide. */
public class Font {
    /** Pixel width of one code point. */
    public static final int GLYPH_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    public int width(Component text) {
        return width(text.getVisualOrderText());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * GLYPH_WIDTH;
    }

    /** The longest start of {@code text} no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth) / GLYPH_WIDTH;
        int count = text.codePointCount(0, text.length());
        return count <= fit ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /**
     * {@code text} word-wrapped to lines no wider than {@code maxWidth}, each character keeping its style:
     * a line breaks at '\n', else after its last space that fits (the space is dropped), else inside a word.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<Integer> points = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.getVisualOrderText().accept((index, style, codePoint) -> {
            points.add(codePoint);
            styles.add(style);
            return true;
        });
        int perLine = Math.max(1, maxWidth / GLYPH_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        int n = points.size();
        while (start < n || lines.isEmpty()) {
            int end = start;
            int lastSpace = -1;
            while (end < n && end - start < perLine && points.get(end) != '\n') {
                if (points.get(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            int next = end;
            if (end < n && points.get(end) == '\n') {
                next = end + 1;
            } else if (end < n && points.get(end) == ' ') {
                next = end + 1;
            } else if (end < n && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            }
            lines.add(line(points.subList(start, end), styles.subList(start, end)));
            start = next;
            if (start >= n) {
                break;
            }
        }
        return lines;
    }

    private static FormattedCharSequence line(List<Integer> points, List<Style> styles) {
        int[] cps = points.stream().mapToInt(Integer::intValue).toArray();
        Style[] st = styles.toArray(new Style[0]);
        return sink -> {
            for (int i = 0; i < cps.length; i++) {
                if (!sink.accept(i, st[i], cps[i])) {
                    return false;
                }
            }
            return true;
        };
    }
}
