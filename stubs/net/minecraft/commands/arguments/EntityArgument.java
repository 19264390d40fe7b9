// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: a player argument (a name or @s).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * One player: a name of 1-16 letters, digits or underscores, or {@code @s} for the player running
 * the command. Parsing keeps the {@link Selector}; {@link #getPlayer} finds the player.
 */
public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private static final DynamicCommandExceptionType INVALID_NAME =
            new DynamicCommandExceptionType(found -> () -> "Invalid player name '" + found + "'");
    private static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(() -> "No player was found");

    /** A parsed player name, or {@code @s}; resolved when the command runs. */
    public record Selector(String name) {
        /** The online player this selector names, for {@code source}. */
        public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
            if (this.name.equals("@s")) {
                ServerPlayer self = source.getPlayer();
                if (self == null) {
                    throw NO_PLAYER.create();
                }
                return self;
            }
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(this.name);
            if (player == null) {
                throw NO_PLAYER.create();
            }
            return player;
        }
    }

    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    /** The online player given as argument {@code name}; "No player was found" when there is none. */
    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Selector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String token = reader.getString().substring(start, reader.getCursor());
        if (!token.equals("@s") && !token.matches("[A-Za-z0-9_]{1,16}")) {
            reader.setCursor(start);
            throw INVALID_NAME.createWithContext(reader, token);
        }
        return new Selector(token);
    }
}
