// Stand-in for Minecraft's net.minecraft.util.context.ContextKey: the typed name of one context parameter (such as a loot roll's origin).
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

/** A parameter name whose value has type {@code T}. Keys compare by identity. */
public final class ContextKey<T> {
    private final Identifier name;

    public ContextKey(Identifier name) {
        this.name = name;
    }

    /** A key in the {@code minecraft} namespace. */
    public static <T> ContextKey<T> vanilla(String name) {
        return new ContextKey<>(Identifier.withDefaultNamespace(name));
    }

    public Identifier name() {
        return this.name;
    }

    @Override
    public String toString() {
        return "<parameter " + this.name + ">";
    }
}
