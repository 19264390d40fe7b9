// Stand-in for Mojang's brigadier com.mojang.brigadier.tree.CommandNode: a node of the command tree.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A node: an optional command, a requirement on the source, and children (literals before
 * arguments, each in the order added).
 */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> literals = new LinkedHashMap<>();
    private final Map<String, CommandNode<S>> arguments = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    /** The literal, or the argument's name. */
    public abstract String getName();

    /**
     * Reads this node's part of the input at the reader's cursor, storing an argument's value in
     * {@code arguments}.
     *
     * @return false (cursor unchanged) when a literal does not match
     * @throws CommandSyntaxException when an argument does not parse
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

    /** The command run when the input ends here, or null. */
    public Command<S> getCommand() {
        return this.command;
    }

    public Predicate<S> getRequirement() {
        return this.requirement;
    }

    /** Whether {@code source} passes the requirement; a node it fails is treated as absent. */
    public boolean canUse(S source) {
        return this.requirement.test(source);
    }

    /** The children, literals first. */
    public Collection<CommandNode<S>> getChildren() {
        List<CommandNode<S>> children = new ArrayList<>(this.literals.values());
        children.addAll(this.arguments.values());
        return children;
    }

    /** The child called {@code name} (a literal before an argument), or null. */
    public CommandNode<S> getChild(String name) {
        CommandNode<S> literal = this.literals.get(name);
        return literal != null ? literal : this.arguments.get(name);
    }

    /**
     * Adds {@code node} as a child. When a child of that kind and name exists, the two merge: the
     * new node's command (if any) replaces the old one and its children are added to the old node.
     */
    public void addChild(CommandNode<S> node) {
        Map<String, CommandNode<S>> group = node instanceof LiteralCommandNode ? this.literals : this.arguments;
        CommandNode<S> existing = group.get(node.getName());
        if (existing == null) {
            group.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) {
            existing.command = node.getCommand();
        }
        for (CommandNode<S> child : node.getChildren()) {
            existing.addChild(child);
        }
    }
}
