// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: the set of registries a server works with.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Registries by their keys. */
public final class RegistryAccess implements HolderLookup.Provider {
    private final Map<Identifier, Registry<?>> registries = new LinkedHashMap<>();

    public RegistryAccess(List<Registry<?>> registries) {
        for (Registry<?> registry : registries) {
            this.registries.put(registry.key().identifier(), registry);
        }
    }

    /** The registry named by {@code key}, if this access has it. */
    @SuppressWarnings("unchecked")
    public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<T>> key) {
        return Optional.ofNullable((Registry<T>) this.registries.get(key.identifier()));
    }

    /** The registry named by {@code key}; throws {@link IllegalStateException} when there is none. */
    @Override
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<T>> key) {
        return lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.identifier()));
    }
}
