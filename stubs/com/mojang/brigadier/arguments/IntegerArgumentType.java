// Stand-in for Mojang's brigadier com.mojang.brigadier.arguments.IntegerArgumentType: a whole-number argument with bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** An integer between a minimum and a maximum (both included). */
public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    /** Reads an integer; one out of bounds is an error placed at its start. */
    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int value = reader.readInt();
        if (value < this.minimum || value > this.maximum) {
            String text = value < this.minimum
                    ? "Integer must not be less than " + this.minimum + ", found " + value
                    : "Integer must not be more than " + this.maximum + ", found " + value;
            throw new CommandSyntaxException(() -> text, reader.getString(), start);
        }
        return value;
    }
}
