// Stand-in for Mojang's brigadier com.mojang.brigadier.builder.ArgumentBuilder: the common part of the node builders.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

/** Collects a node's children, requirement and command; {@link #build()} makes the node. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected abstract T getThis();

    /** Makes the node, with the children added so far. */
    public abstract CommandNode<S> build();

    /** Adds a child, built now (later changes to {@code argument} are not seen). */
    public T then(ArgumentBuilder<S, ?> argument) {
        this.children.add(argument.build());
        return getThis();
    }

    /** Only sources passing {@code requirement} can use the node and what lies below it. */
    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    /** The command run when the input ends on this node. */
    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Predicate<S> getRequirement() {
        return this.requirement;
    }

    public Command<S> getCommand() {
        return this.command;
    }

    /** Adds the collected children to {@code node} and returns it. */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        for (CommandNode<S> child : this.children) {
            node.addChild(child);
        }
        return node;
    }
}
