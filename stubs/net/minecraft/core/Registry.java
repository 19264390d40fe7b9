// Stand-in for Minecraft's net.minecraft.core.Registry: ids mapped to values, with tags over them.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * One registry: each id maps to one value and each value to one id, in registration order. Tags
 * are named lists of entries. An id that was never registered is unknown: {@link #getValue} gives
 * null and {@link #get(TagKey)} gives empty for a tag that was never bound.
 */
public class Registry<T> implements HolderLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Registers {@code value} under {@code id}; throws when the id or the value is already registered. */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        synchronized (registry) {
            if (registry.byId.containsKey(id)) {
                throw new IllegalStateException("Duplicate registration of " + id + " in " + registry.key.identifier());
            }
            if (registry.byValue.containsKey(value)) {
                throw new IllegalStateException("Value registered twice in " + registry.key.identifier() + ": " + id);
            }
            Holder<V> holder = new Holder<>(ResourceKey.create(registry.key, id), value);
            registry.byId.put(id, holder);
            registry.byValue.put(value, holder);
        }
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return this.key;
    }

    public synchronized boolean containsKey(Identifier id) {
        return this.byId.containsKey(id);
    }

    /** The value registered under {@code id}, or null. */
    public synchronized T getValue(Identifier id) {
        Holder<T> holder = this.byId.get(id);
        return holder == null ? null : holder.value();
    }

    /** The id of {@code value}, or null when it is not registered here. */
    public synchronized Identifier getKey(T value) {
        Holder<T> holder = this.byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    /** The entry registered under {@code id}. */
    public synchronized Optional<Holder<T>> get(Identifier id) {
        return Optional.ofNullable(this.byId.get(id));
    }

    @Override
    public Optional<Holder<T>> get(ResourceKey<T> key) {
        return key.registry().equals(this.key.identifier()) ? get(key.identifier()) : Optional.empty();
    }

    /** The members of {@code tag}, or empty when the tag was never bound. */
    @Override
    public synchronized Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.ofNullable(this.tags.get(tag));
    }

    /** The members of {@code tag}; none when the tag was never bound. */
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        Optional<HolderSet.Named<T>> named = get(tag);
        return named.isPresent() ? named.get() : List.of();
    }

    /** Every registered id, in registration order. */
    public synchronized Set<Identifier> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(this.byId.keySet()));
    }

    /** Every bound tag. */
    public synchronized Stream<TagKey<T>> listTagIds() {
        return new ArrayList<>(this.tags.keySet()).stream();
    }

    /**
     * Stand-in only: binds {@code tag} to exactly {@code values}, which must be registered here
     * (the game reads tags from data packs instead).
     */
    public synchronized void bindTag(TagKey<T> tag, List<? extends T> values) {
        HolderSet.Named<T> old = this.tags.get(tag);
        if (old != null) {
            old.forEach(holder -> holder.tags.remove(tag));
        }
        List<Holder<T>> members = new ArrayList<>();
        for (T value : values) {
            Holder<T> holder = this.byValue.get(value);
            if (holder == null) {
                throw new IllegalArgumentException("Tag " + tag.location() + " names an unregistered value " + value);
            }
            holder.tags.add(tag);
            members.add(holder);
        }
        this.tags.put(tag, new HolderSet.Named<>(tag, members));
    }

    @Override
    public String toString() {
        return "Registry[" + this.key.identifier() + "]";
    }
}
