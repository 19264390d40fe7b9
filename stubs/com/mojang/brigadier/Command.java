// Stand-in for Mojang's brigadier com.mojang.brigadier.Command: the action run for a parsed command.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a command node does when the input ends on it. */
@FunctionalInterface
public interface Command<S> {
    /** The usual result of a command that worked. */
    int SINGLE_SUCCESS = 1;

    /** Runs the command; the result is handed back by the dispatcher. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
