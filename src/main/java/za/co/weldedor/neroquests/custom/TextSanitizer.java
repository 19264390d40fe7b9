package za.co.weldedor.neroquests.custom;

import java.util.Optional;

/**
 * Normalises player-written text: formatting codes ({@code §} and the character after it) and
 * control characters other than line breaks are removed, tabs become spaces, and the ends are
 * trimmed. Cleaning clean text changes nothing.
 */
public final class TextSanitizer {
    private TextSanitizer() {
    }

    public static String clean(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(raw.length());
        for (int index = 0; index < raw.length(); index++) {
            char c = raw.charAt(index);
            if (c == '§') {
                index++;
            } else if (c == '\t') {
                out.append(' ');
            } else if (c == '\n' || !Character.isISOControl(c) && Character.getType(c) != Character.FORMAT) {
                out.append(c);
            }
        }
        return out.toString().strip();
    }

    /** The cleaned text when it is at most {@code max} characters long; empty when it is longer. */
    public static Optional<String> cleanWithin(String raw, int max) {
        String cleaned = clean(raw);
        return length(cleaned) <= max ? Optional.of(cleaned) : Optional.empty();
    }

    public static boolean isClean(String text) {
        return text != null && clean(text).equals(text);
    }

    /** Whether the text has a character that shows. */
    public static boolean hasVisible(String text) {
        return text != null && text.codePoints().anyMatch(c -> !Character.isWhitespace(c)
                && !Character.isISOControl(c) && Character.getType(c) != Character.FORMAT && !Character.isSpaceChar(c));
    }

    /** The length counted against the text limits, in code points. */
    public static int length(String text) {
        return text.codePointCount(0, text.length());
    }
}
