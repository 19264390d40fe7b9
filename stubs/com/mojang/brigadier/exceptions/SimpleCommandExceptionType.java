// Stand-in for Mojang's brigadier com.mojang.brigadier.exceptions.SimpleCommandExceptionType: a fixed command error.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

/** Makes exceptions with one fixed message. */
public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(this.message);
    }

    /** The exception placed at the reader's cursor. */
    public CommandSyntaxException createWithContext(StringReader reader) {
        return new CommandSyntaxException(this.message, reader.getString(), reader.getCursor());
    }
}
