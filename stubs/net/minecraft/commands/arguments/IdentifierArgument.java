// Stand-in for Minecraft's net.minecraft.commands.arguments.IdentifierArgument: a resource id argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;

/** A {@code namespace:path} id (a bare path is in {@code minecraft}). */
public final class IdentifierArgument implements ArgumentType<Identifier> {
    private static final SimpleCommandExceptionType INVALID_ID = new SimpleCommandExceptionType(() -> "Invalid ID");

    private IdentifierArgument() {
    }

    public static IdentifierArgument id() {
        return new IdentifierArgument();
    }

    public static Identifier getId(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Identifier.class);
    }

    /** Reads the characters allowed in ids and ':'; "Invalid ID" (at its start) when they are no id or another character follows. */
    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        Identifier id = reader.canRead() && reader.peek() != ' ' ? null : Identifier.tryParse(text);
        if (id == null) {
            reader.setCursor(start);
            throw INVALID_ID.createWithContext(reader);
        }
        return id;
    }

    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/' || c == ':';
    }
}
