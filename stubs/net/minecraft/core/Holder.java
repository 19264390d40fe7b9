// Stand-in for Minecraft's net.minecraft.core.Holder: a registered value together with its key and tags.
package net.minecraft.core;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** One registry entry: its value, its key, and the tags it was bound to. Made by {@link Registry}. */
public final class Holder<T> {
    private final ResourceKey<T> key;
    private final T value;
    final Set<TagKey<T>> tags = new LinkedHashSet<>();

    Holder(ResourceKey<T> key, T value) {
        this.key = key;
        this.value = value;
    }

    public T value() {
        return this.value;
    }

    public ResourceKey<T> key() {
        return this.key;
    }

    /** Whether this entry's id is {@code id}. */
    public boolean is(Identifier id) {
        return this.key.identifier().equals(id);
    }

    /** Whether this entry is in {@code tag}. */
    public boolean is(TagKey<T> tag) {
        return this.tags.contains(tag);
    }

    @Override
    public String toString() {
        return "Reference{" + this.key + "=" + this.value + "}";
    }
}
