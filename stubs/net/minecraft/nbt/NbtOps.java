// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: the codecs' NBT format over the NBT stand-in.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** Reads and writes NBT tags; booleans are bytes. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach(compound::put);
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.box())
                : DataResult.error(() -> "Not a number: " + input);
    }

    /**
     * A number counts as true here when its int value is not zero, while the default DynamicOps
     * check in the serialization library tests the byte value, so an IntTag of 256 reads as true
     * in this stub but as false there (256 as a byte is 0).
     */
    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(number -> number.intValue() != 0);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.value())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag list ? DataResult.success(list.stream())
                : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> entries = new LinkedHashMap<>();
        compound.keySet().forEach(key -> entries.put(key, compound.get(key)));
        return DataResult.success(entries);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (input instanceof CompoundTag) return convertMap(outOps, getMap(input).getOrThrow());
        if (input instanceof ListTag list) return outOps.createList(list.stream().map(tag -> convertTo(outOps, tag)));
        if (input instanceof StringTag string) return outOps.createString(string.value());
        if (input instanceof ByteTag value) return outOps.createByte(value.value());
        if (input instanceof IntTag value) return outOps.createInt(value.value());
        if (input instanceof LongTag value) return outOps.createLong(value.value());
        if (input instanceof DoubleTag value) return outOps.createDouble(value.value());
        return outOps.empty();
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
