// Stand-in for Minecraft's net.minecraft.resources.RegistryOps: a DynamicOps that also knows the world's registries.
package net.minecraft.resources;

import java.util.Map;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;

/**
 * Reads and writes exactly as the wrapped ops do. The game's registry-aware codecs use the lookup
 * provider to resolve entries; no codec in the stand-ins needs it, so it is only carried.
 */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        this.delegate = delegate;
        this.lookupProvider = lookupProvider;
    }

    /** {@code ops} with {@code lookupProvider}'s registries; wrapping a RegistryOps again unwraps it first. */
    public static <T> RegistryOps<T> create(DynamicOps<T> ops, HolderLookup.Provider lookupProvider) {
        DynamicOps<T> base = ops instanceof RegistryOps<T> registryOps ? registryOps.delegate : ops;
        return new RegistryOps<>(base, lookupProvider);
    }

    /** The registries these ops carry. */
    public HolderLookup.Provider lookupProvider() {
        return this.lookupProvider;
    }

    @Override
    public T empty() {
        return this.delegate.empty();
    }

    @Override
    public T createNumeric(Number value) {
        return this.delegate.createNumeric(value);
    }

    @Override
    public T createByte(byte value) {
        return this.delegate.createByte(value);
    }

    @Override
    public T createInt(int value) {
        return this.delegate.createInt(value);
    }

    @Override
    public T createLong(long value) {
        return this.delegate.createLong(value);
    }

    @Override
    public T createDouble(double value) {
        return this.delegate.createDouble(value);
    }

    @Override
    public T createBoolean(boolean value) {
        return this.delegate.createBoolean(value);
    }

    @Override
    public T createString(String value) {
        return this.delegate.createString(value);
    }

    @Override
    public T createList(Stream<T> values) {
        return this.delegate.createList(values);
    }

    @Override
    public T createMap(Map<String, T> entries) {
        return this.delegate.createMap(entries);
    }

    @Override
    public DataResult<Number> getNumberValue(T input) {
        return this.delegate.getNumberValue(input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(T input) {
        return this.delegate.getBooleanValue(input);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return this.delegate.getStringValue(input);
    }

    @Override
    public DataResult<Stream<T>> getStream(T input) {
        return this.delegate.getStream(input);
    }

    @Override
    public DataResult<Map<String, T>> getMap(T input) {
        return this.delegate.getMap(input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, T input) {
        return this.delegate.convertTo(outOps, input);
    }

    @Override
    public String toString() {
        return "RegistryOps[" + this.delegate + "]";
    }
}
