// Stand-in for Mojang's brigadier com.mojang.brigadier.context.CommandContext: the source and parsed arguments of a command run.
package com.mojang.brigadier.context;

import java.util.Map;

/** Who runs the command, and the values of its arguments by name. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    /** Made by the dispatcher once the input has parsed. */
    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return this.source;
    }

    /**
     * The parsed value of argument {@code name}.
     *
     * @throws IllegalArgumentException when the command has no such argument or its value is not a {@code type}
     */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = this.arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is a " + value.getClass().getSimpleName()
                    + ", not a " + type.getSimpleName());
        }
        return type.cast(value);
    }
}
