// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch: an item stack's changes to its item's default data.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/**
 * Component changes in order: a component id (such as {@code minecraft:custom_name}, or
 * {@code !minecraft:lore} for a removal) mapped to its value as an NBT tag. Equal to another patch
 * with equal entries.
 */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    /** A map of component id to value, in any format; each key must be an id, optionally after {@code !}. */
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<DataComponentPatch> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                Map<String, Tag> entries = new LinkedHashMap<>();
                for (Map.Entry<String, T> entry : map.entrySet()) {
                    String key = entry.getKey();
                    if (Identifier.tryParse(key.startsWith("!") ? key.substring(1) : key) == null) {
                        return DataResult.error(() -> "Not a valid component id: " + key);
                    }
                    entries.put(key, ops.convertTo(NbtOps.INSTANCE, entry.getValue()));
                }
                return DataResult.success(of(entries));
            });
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch patch) {
            Map<String, T> out = new LinkedHashMap<>();
            patch.entries.forEach((key, tag) -> out.put(key, NbtOps.INSTANCE.convertTo(ops, tag)));
            return DataResult.success(ops.createMap(out));
        }
    };

    private final Map<String, Tag> entries;

    private DataComponentPatch(Map<String, Tag> entries) {
        this.entries = entries;
    }

    /** Stand-in only: a patch of deep copies of {@code entries}, in their order. */
    public static DataComponentPatch of(Map<String, Tag> entries) {
        if (entries.isEmpty()) {
            return EMPTY;
        }
        Map<String, Tag> copy = new LinkedHashMap<>();
        entries.forEach((key, tag) -> copy.put(key, tag.copy()));
        return new DataComponentPatch(Collections.unmodifiableMap(copy));
    }

    /** Stand-in only: the entries (read-only; the tags themselves must not be changed). */
    public Map<String, Tag> entries() {
        return this.entries;
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch patch && this.entries.equals(patch.entries);
    }

    @Override
    public int hashCode() {
        return this.entries.hashCode();
    }

    @Override
    public String toString() {
        return this.entries.toString();
    }
}
