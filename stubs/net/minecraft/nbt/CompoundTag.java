// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: a mutable map of names to tags.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/**
 * Named tags in insertion order. The typed getters give empty when the name is missing or holds a
 * tag of another kind; equal to another compound with the same names and equal tags.
 */
public final class CompoundTag implements Tag {
    /** A compound in any format, converted through {@link NbtOps}; any other kind of value is an error. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag compound ? DataResult.success(compound)
                    : DataResult.error(() -> "Not a compound tag: " + input);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag compound) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, compound));
        }
    };

    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /** Stores {@code tag} under {@code key}; gives the tag it replaced, or null. */
    public Tag put(String key, Tag tag) {
        return this.tags.put(Objects.requireNonNull(key), Objects.requireNonNull(tag));
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    public void putByte(String key, byte value) {
        put(key, ByteTag.valueOf(value));
    }

    /** The tag under {@code key}, or null. */
    public Tag get(String key) {
        return this.tags.get(key);
    }

    public Optional<String> getString(String key) {
        return get(key) instanceof StringTag tag ? Optional.of(tag.value()) : Optional.empty();
    }

    /** A number tag's value converted to int. */
    public Optional<Integer> getInt(String key) {
        return get(key) instanceof NumericTag tag ? Optional.of(tag.box().intValue()) : Optional.empty();
    }

    public boolean contains(String key) {
        return this.tags.containsKey(key);
    }

    public void remove(String key) {
        this.tags.remove(key);
    }

    public Set<String> keySet() {
        return this.tags.keySet();
    }

    public int size() {
        return this.tags.size();
    }

    public boolean isEmpty() {
        return this.tags.isEmpty();
    }

    @Override
    public byte getId() {
        return 10;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        this.tags.forEach((key, tag) -> copy.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && this.tags.equals(compound.tags);
    }

    @Override
    public int hashCode() {
        return this.tags.hashCode();
    }

    @Override
    public String toString() {
        return this.tags.entrySet().stream()
                .map(entry -> (PLAIN_KEY.matcher(entry.getKey()).matches() ? entry.getKey()
                        : StringTag.quote(entry.getKey())) + ":" + entry.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
