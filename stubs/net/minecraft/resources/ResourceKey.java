// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: the id of an entry within a named registry.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/**
 * An entry id together with the id of the registry it belongs to. Two keys are equal when both ids
 * are. Registry keys themselves live in the root registry {@code minecraft:root}.
 */
public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    /** The key of {@code id} in the registry named by {@code registryKey}. */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier id) {
        // A new key on each call; the game interns keys, so there equal keys are also the same
        // object.
        return new ResourceKey<>(registryKey.identifier, id);
    }

    /** The key of a registry. */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return new ResourceKey<>(ROOT, id);
    }

    /** The entry's id. */
    public Identifier identifier() {
        return this.identifier;
    }

    /** The entry's id (the older name of {@link #identifier()}). */
    public Identifier location() {
        return this.identifier;
    }

    /** The id of the registry this key belongs to. */
    public Identifier registry() {
        return this.registry;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceKey<?> key && this.registry.equals(key.registry)
                && this.identifier.equals(key.identifier);
    }

    @Override
    public int hashCode() {
        return 31 * this.registry.hashCode() + this.identifier.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + this.registry + " / " + this.identifier + "]";
    }
}
