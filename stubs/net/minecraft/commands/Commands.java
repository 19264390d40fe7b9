// Stand-in for Minecraft's net.minecraft.commands.Commands: the server's command dispatcher and the builder shortcuts.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** One server's commands (no vanilla ones): a dispatcher, and running a typed command line. */
public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return this.dispatcher;
    }

    /**
     * Runs {@code command} (a leading {@code /} is dropped) for {@code source}. A syntax error or a
     * crash is sent to the source as a failure.
     *
     * @return the command's result, or 0 when it failed
     */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return this.dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            MutableComponent message = e.getRawMessage() instanceof Component text
                    ? text.copy() : Component.literal(e.getRawMessage().getString());
            if (e.getContext() != null) {
                message.append(" at position " + e.getCursor() + ": " + e.getContext());
            }
            source.sendFailure(message);
        } catch (RuntimeException e) {
            System.err.println("[Commands] '" + line + "' failed:");
            e.printStackTrace();
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }
}
