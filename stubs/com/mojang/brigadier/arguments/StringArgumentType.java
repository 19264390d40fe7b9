// Stand-in for Mojang's brigadier com.mojang.brigadier.arguments.StringArgumentType: a text argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

/** Text: one unquoted word. */
public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    /** One word of letters, digits and {@code _ - . +}. */
    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) {
        return reader.readUnquotedString();
    }
}
