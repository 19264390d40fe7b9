// Stand-in for Mojang's brigadier com.mojang.brigadier.exceptions.CommandSyntaxException: a command that could not be parsed or run.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command error: its message and, when known, the input and the cursor where it occurred. */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_LENGTH = 10;

    private final Message message;
    private final String input;
    private final int cursor;

    /** An error with no place in the input. */
    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    /** An error at {@code cursor} in {@code input}. */
    public CommandSyntaxException(Message message, String input, int cursor) {
        super(null, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, then the place in the input when it is known. */
    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? this.message.getString()
                : this.message.getString() + " at position " + this.cursor + ": " + context;
    }

    /** The message alone. */
    public Message getRawMessage() {
        return this.message;
    }

    /** The up to ten characters before the cursor, then {@code <--[HERE]}; null when the place is unknown. */
    public String getContext() {
        if (this.input == null || this.cursor < 0) {
            return null;
        }
        int end = Math.min(this.cursor, this.input.length());
        int start = Math.max(0, end - CONTEXT_LENGTH);
        return (start > 0 ? "..." : "") + this.input.substring(start, end) + "<--[HERE]";
    }

    /** The input, or null. */
    public String getInput() {
        return this.input;
    }

    /** The cursor, or -1. */
    public int getCursor() {
        return this.cursor;
    }
}
