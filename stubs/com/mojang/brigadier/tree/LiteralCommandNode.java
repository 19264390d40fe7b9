// Stand-in for Mojang's brigadier com.mojang.brigadier.tree.LiteralCommandNode: a node matched by a fixed word.
package com.mojang.brigadier.tree;

import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;

/** Matches one exact word (letter case counts) followed by a space or the end of the input. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() {
        return this.literal;
    }

    @Override
    public String getName() {
        return this.literal;
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        String input = reader.getString();
        int end = reader.getCursor() + this.literal.length();
        // A mismatch gives false here; Brigadier throws a literal-incorrect syntax error instead.
        if (!input.startsWith(this.literal, reader.getCursor()) || end < input.length() && input.charAt(end) != ' ') {
            return false;
        }
        reader.setCursor(end);
        return true;
    }
}
