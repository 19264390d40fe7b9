// Stand-in for Mojang's brigadier com.mojang.brigadier.CommandDispatcher: the command tree, its parser and runner.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Holds the command tree and runs input against it. The input is a series of parts separated by
 * single spaces; each part is matched against the children of the node before it that the source
 * may use (literals first, then arguments, in the order added). The first path that takes the whole
 * input to a node with a command wins; otherwise the error that got furthest into the input is thrown.
 */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(() -> "Unknown command");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(() -> "Incorrect argument for command");
    private static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(() -> "Unknown or incomplete command");
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType(() -> "Expected whitespace to end one argument, but found trailing data");

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a top-level command (merged into one of the same name); returns its node in the tree. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        this.root.addChild(node);
        return (LiteralCommandNode<S>) this.root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return this.root;
    }

    /**
     * Parses {@code input} (without a leading slash) for {@code source} and runs the command it ends on.
     *
     * @return the command's result
     * @throws CommandSyntaxException when the input does not parse, or from the command itself
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parseChildren(this.root, new StringReader(input), source, Map.of());
        if (parsed.error() != null) {
            throw parsed.error();
        }
        return parsed.node().getCommand().run(new CommandContext<>(source, parsed.arguments()));
    }

    /** Where a parse ended: a node with a command and the arguments, or an error. */
    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments, CommandSyntaxException error) {
        static <S> Parsed<S> failed(CommandSyntaxException error) {
            return new Parsed<>(null, null, error);
        }
    }

    /** Matches the children of {@code node} against the input from the reader's cursor on. */
    private Parsed<S> parseChildren(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        boolean usable = false;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            usable = true;
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            Parsed<S> parsed;
            try {
                if (!child.parse(reader, childArguments)) {
                    continue;
                }
                parsed = afterNode(child, reader, source, childArguments);
            } catch (CommandSyntaxException e) {
                parsed = Parsed.failed(e.getInput() != null ? e
                        : new CommandSyntaxException(e.getRawMessage(), reader.getString(), start));
            }
            if (parsed.error() == null) {
                return parsed;
            }
            if (best == null || parsed.error().getCursor() > best.getCursor()) {
                best = parsed.error();
            }
        }
        if (best != null) {
            return Parsed.failed(best);
        }
        reader.setCursor(start);
        return Parsed.failed((usable || node == this.root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader));
    }

    /** Continues after {@code node} has matched: the input ends, or a space leads to its children. */
    private Parsed<S> afterNode(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        if (reader.canRead()) {
            if (reader.peek() != ' ') {
                return Parsed.failed(EXPECTED_SEPARATOR.createWithContext(reader));
            }
            reader.skip();
            if (reader.canRead()) {
                return parseChildren(node, reader, source, arguments);
            }
        }
        return node.getCommand() != null ? new Parsed<>(node, arguments, null)
                : Parsed.failed(INCOMPLETE.createWithContext(reader));
    }
}
