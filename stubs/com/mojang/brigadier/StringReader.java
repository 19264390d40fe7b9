// Stand-in for Mojang's brigadier com.mojang.brigadier.StringReader: a cursor over command input.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/**
 * Reads command input from a cursor. Errors carry the input and the cursor where they occurred;
 * a failed read of a number or a boolean puts the cursor back where the read started.
 */
public class StringReader {
    private static final SimpleCommandExceptionType EXPECTED_INT = new SimpleCommandExceptionType(() -> "Expected integer");
    private static final DynamicCommandExceptionType INVALID_INT =
            new DynamicCommandExceptionType(found -> () -> "Invalid integer '" + found + "'");
    private static final SimpleCommandExceptionType EXPECTED_BOOL = new SimpleCommandExceptionType(() -> "Expected bool");
    private static final DynamicCommandExceptionType INVALID_BOOL =
            new DynamicCommandExceptionType(found -> () -> "Invalid bool, expected true or false but found '" + found + "'");
    private static final SimpleCommandExceptionType EXPECTED_START_QUOTE =
            new SimpleCommandExceptionType(() -> "Expected quote to start a string");
    private static final SimpleCommandExceptionType UNCLOSED_QUOTE = new SimpleCommandExceptionType(() -> "Unclosed quoted string");
    private static final DynamicCommandExceptionType INVALID_ESCAPE =
            new DynamicCommandExceptionType(found -> () -> "Invalid escape sequence '\\" + found + "' in quoted string");

    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    /** The whole input. */
    public String getString() {
        return this.string;
    }

    public int getCursor() {
        return this.cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /** The input from the cursor on. */
    public String getRemaining() {
        return this.string.substring(this.cursor);
    }

    public boolean canRead(int length) {
        return this.cursor + length <= this.string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return this.string.charAt(this.cursor);
    }

    public char peek(int offset) {
        return this.string.charAt(this.cursor + offset);
    }

    public char read() {
        return this.string.charAt(this.cursor++);
    }

    public void skip() {
        this.cursor++;
    }

    /** Letters, digits and {@code _ - . +}. */
    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public static boolean isQuotedStringStart(char c) {
        return c == '"' || c == '\'';
    }

    /** The longest run of {@link #isAllowedInUnquotedString unquoted} characters (maybe empty). */
    public String readUnquotedString() {
        int start = this.cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            skip();
        }
        return this.string.substring(start, this.cursor);
    }

    /** Text between double or single quotes; a backslash escapes the quote or itself. */
    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead() || !isQuotedStringStart(peek())) {
            throw EXPECTED_START_QUOTE.createWithContext(this);
        }
        char quote = read();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = read();
            if (c == quote) {
                return out.toString();
            }
            if (c == '\\') {
                if (!canRead()) {
                    break;
                }
                char escaped = peek();
                if (escaped != quote && escaped != '\\') {
                    throw INVALID_ESCAPE.createWithContext(this, escaped);
                }
                skip();
                out.append(escaped);
            } else {
                out.append(c);
            }
        }
        throw UNCLOSED_QUOTE.createWithContext(this);
    }

    /** A quoted string when the next character is a quote, else an unquoted one. */
    public String readString() throws CommandSyntaxException {
        return canRead() && isQuotedStringStart(peek()) ? readQuotedString() : readUnquotedString();
    }

    /** An integer written with digits and an optional minus sign. */
    public int readInt() throws CommandSyntaxException {
        int start = this.cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '.')) {
            skip();
        }
        String number = this.string.substring(start, this.cursor);
        if (number.isEmpty()) {
            throw EXPECTED_INT.createWithContext(this);
        }
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            this.cursor = start;
            throw INVALID_INT.createWithContext(this, number);
        }
    }

    /** {@code true} or {@code false}. */
    public boolean readBoolean() throws CommandSyntaxException {
        int start = this.cursor;
        String value = readString();
        if (value.isEmpty()) {
            throw EXPECTED_BOOL.createWithContext(this);
        }
        if (value.equals("true") || value.equals("false")) {
            return value.equals("true");
        }
        this.cursor = start;
        throw INVALID_BOOL.createWithContext(this, value);
    }
}
