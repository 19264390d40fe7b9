// Stand-in for Minecraft's net.minecraft.core.HolderLookup: read access to one registry's entries, and to registries by key.
package net.minecraft.core;

import java.util.Optional;

import com.mojang.serialization.DynamicOps;

import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Looks up entries and tags of one registry. */
public interface HolderLookup<T> {
    Optional<Holder<T>> get(ResourceKey<T> key);

    Optional<HolderSet.Named<T>> get(TagKey<T> tag);

    /** Gives the registries of a world by their keys. */
    interface Provider {
        /** The registry named by {@code key}; throws {@link IllegalStateException} when there is none. */
        <T> HolderLookup<T> lookupOrThrow(ResourceKey<? extends Registry<T>> key);

        /** {@code ops} for values that refer to registry entries of this provider. */
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
