// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec: a two-way mapping between a
// Java value and any DynamicOps format.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Encodes values of {@code A} into a format and decodes them back. */
public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    Codec<String> STRING = primitive(DynamicOps::getStringValue, DynamicOps::createString);
    Codec<Boolean> BOOL = primitive(DynamicOps::getBooleanValue, DynamicOps::createBoolean);
    Codec<Integer> INT = numeric(Number::intValue, DynamicOps::createInt);
    Codec<Long> LONG = numeric(Number::longValue, DynamicOps::createLong);
    Codec<Double> DOUBLE = numeric(Number::doubleValue, DynamicOps::createDouble);

    /** How a primitive reads and writes itself through the ops' own methods. */
    interface PrimitiveRead<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    interface PrimitiveWrite<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    private static <A> Codec<A> primitive(PrimitiveRead<A> read, PrimitiveWrite<A> write) {
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return read.read(ops, input);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return DataResult.success(write.write(ops, value));
            }
        };
    }

    private static <A> Codec<A> numeric(Function<Number, A> convert, PrimitiveWrite<A> write) {
        return primitive(new PrimitiveRead<>() {
            @Override
            public <T> DataResult<A> read(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }
        }, write);
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    static <A> Codec<A> unit(A value) {
        return MapCodec.unit(value).codec();
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    /**
     * A map with keys that encode as strings; entries that fail are reported and the good ones kept
     * as the partial result.
     */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> values = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    entries.forEach((key, value) -> {
                        DataResult<K> k = keyCodec.parse(ops, ops.createString(key));
                        DataResult<V> v = valueCodec.parse(ops, value).mapError(message -> key + ": " + message);
                        k.error().ifPresent(error -> errors.add(error.message()));
                        v.error().ifPresent(error -> errors.add(error.message()));
                        if (k.isSuccess() && v.isSuccess()) values.put(k.getOrThrow(), v.getOrThrow());
                    });
                    return errors.isEmpty() ? DataResult.success(values)
                            : DataResult.error(() -> String.join("; ", errors), values);
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> out = new LinkedHashMap<>();
                DataResult<Map<String, T>> result = DataResult.success(out);
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> value = valueCodec.encodeStart(ops, entry.getValue());
                    result = result.apply2((map, pair) -> {
                        map.put(pair.getKey(), pair.getValue());
                        return map;
                    }, key.apply2(Map::entry, value));
                }
                return result.map(ops::createMap);
            }
        };
    }

    /** A list; elements that fail are reported and the good ones kept as the partial result. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(item -> {
                        DataResult<A> result = element.parse(ops, item);
                        if (result.isSuccess()) {
                            values.add(result.getOrThrow());
                        } else {
                            errors.add(result.error().orElseThrow().message());
                        }
                    });
                    List<A> list = List.copyOf(values);
                    return errors.isEmpty() ? DataResult.success(list)
                            : DataResult.error(() -> String.join("; ", errors), list);
                });
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                Supplier<String> errors = null;
                for (A value : input) {
                    DataResult<T> result = element.encodeStart(ops, value);
                    result.resultOrPartial().ifPresent(out::add);
                    if (result.isError()) errors = DataResult.join(errors, () -> result.error().orElseThrow().message());
                }
                T list = ops.createList(out.stream());
                return errors == null ? DataResult.success(list) : DataResult.error(errors, list);
            }
        };
    }

    /** A required field of a map. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + ops.createMap(input));
                return codec.parse(ops, value).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> prefix) {
                return codec.encodeStart(ops, value).map(encoded -> {
                    prefix.put(name, encoded);
                    return prefix;
                });
            }
        };
    }

    /** A field that may be absent; a present value that fails to decode is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return codec.parse(ops, value).map(Optional::of).mapError(message -> name + ": " + message);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> prefix) {
                if (value.isEmpty()) return DataResult.success(prefix);
                return codec.encodeStart(ops, value.get()).map(encoded -> {
                    prefix.put(name, encoded);
                    return prefix;
                });
            }
        };
    }

    /** A field that falls back to {@code fallback} when absent, and is left out when it equals it. */
    default MapCodec<A> optionalFieldOf(String name, A fallback) {
        return optionalFieldOf(name).xmap(value -> value.orElse(fallback),
                value -> Objects.equals(value, fallback) ? Optional.empty() : Optional.of(value));
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> codec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return codec.parse(ops, input).flatMap(value -> (DataResult<S>) to.apply(value));
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return ((DataResult<A>) from.apply(input)).flatMap(value -> codec.encodeStart(ops, value));
            }
        };
    }

    /**
     * A codec for a family of types: the value of {@code typeKey} is decoded with this codec, and the
     * rest of the map with the map codec that type names.
     */
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
            Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> typeCodec = this;
        return new MapCodec<E>() {
            @Override
            public <T> DataResult<E> decode(DynamicOps<T> ops, Map<String, T> input) {
                T typeValue = input.get(typeKey);
                if (typeValue == null) {
                    return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + ops.createMap(input));
                }
                return typeCodec.parse(ops, typeValue).mapError(message -> typeKey + ": " + message)
                        .flatMap(id -> ((MapCodec<E>) codec.apply(id)).decode(ops, input));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(E value, DynamicOps<T> ops, Map<String, T> prefix) {
                A id = type.apply(value);
                return typeCodec.encodeStart(ops, id).flatMap(encoded -> {
                    Map<String, T> out = new LinkedHashMap<>();
                    out.put(typeKey, encoded);
                    out.putAll(prefix);
                    return ((MapCodec<E>) codec.apply(id)).encode(value, ops, out);
                });
            }
        }.codec();
    }
}
