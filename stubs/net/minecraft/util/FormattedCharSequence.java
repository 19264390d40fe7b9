// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: styled text walked code point by code point.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

/** Styled text that feeds its code points to a sink; {@code accept} returns false when the sink stopped it. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    /** The code points of {@code text} in order, all in {@code style}; the index is the char offset in {@code text}. */
    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                if (!sink.accept(i, style, codePoint)) {
                    return false;
                }
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }

    /** The parts one after the other. */
    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        List<FormattedCharSequence> copy = List.copyOf(parts);
        return sink -> {
            for (FormattedCharSequence part : copy) {
                if (!part.accept(sink)) {
                    return false;
                }
            }
            return true;
        };
    }
}
