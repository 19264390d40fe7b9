// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps: how codecs read and
// write one serialised format (JSON, NBT). Maps are keyed by strings here.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/** Creates and reads the values of one serialised format. */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    /** A map whose entries keep the given order. */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** The entries of a map value, in order. */
    DataResult<Map<String, T>> getMap(T input);

    /** The same value in another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    /** Helper for {@link #convertTo}: a map converted entry by entry. */
    default <U> U convertMap(DynamicOps<U> outOps, Map<String, T> entries) {
        Map<String, U> out = new LinkedHashMap<>();
        entries.forEach((key, value) -> out.put(key, convertTo(outOps, value)));
        return outOps.createMap(out);
    }
}
