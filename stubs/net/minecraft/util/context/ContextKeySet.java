// Stand-in for Minecraft's net.minecraft.util.context.ContextKeySet: which parameters a context must have and may have.
package net.minecraft.util.context;

import java.util.HashSet;
import java.util.Set;

/** The parameters a context requires, and those it allows (the required ones included). */
public final class ContextKeySet {
    private final Set<ContextKey<?>> required;
    private final Set<ContextKey<?>> allowed;

    public ContextKeySet(Set<ContextKey<?>> required, Set<ContextKey<?>> optional) {
        this.required = Set.copyOf(required);
        Set<ContextKey<?>> all = new HashSet<>(required);
        all.addAll(optional);
        this.allowed = Set.copyOf(all);
    }

    public Set<ContextKey<?>> required() {
        return this.required;
    }

    public Set<ContextKey<?>> allowed() {
        return this.allowed;
    }
}
