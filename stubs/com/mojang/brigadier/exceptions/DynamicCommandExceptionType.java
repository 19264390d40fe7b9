// Stand-in for Mojang's brigadier com.mojang.brigadier.exceptions.DynamicCommandExceptionType: a command error built from one value.
package com.mojang.brigadier.exceptions;

import java.util.function.Function;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

/** Makes exceptions whose message is built from a value. */
public class DynamicCommandExceptionType {
    private final Function<Object, Message> function;

    public DynamicCommandExceptionType(Function<Object, Message> function) {
        this.function = function;
    }

    /** The exception placed at the reader's cursor. */
    public CommandSyntaxException createWithContext(StringReader reader, Object arg) {
        return new CommandSyntaxException(this.function.apply(arg), reader.getString(), reader.getCursor());
    }
}
