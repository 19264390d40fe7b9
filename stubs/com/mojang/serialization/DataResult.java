// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DataResult: a success, or an error
// message that may carry a partial result.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** The outcome of an encode or decode: a value, or an error message with an optional partial value. */
public final class DataResult<R> {
    private final R value;
    private final boolean hasValue;
    private final Supplier<String> message;

    private DataResult(R value, boolean hasValue, Supplier<String> message) {
        this.value = value;
        this.hasValue = hasValue;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, true, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, false, message);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(partial, true, message);
    }

    public boolean isSuccess() {
        return message == null;
    }

    public boolean isError() {
        return message != null;
    }

    /** The value of a success; empty for an error, even one with a partial value. */
    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    /** The value or the partial value, reporting the error message first. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (isError()) onError.accept(message.get());
        return hasValue ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<R> resultOrPartial() {
        return hasValue ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(message, hasValue ? Optional.ofNullable(value) : Optional.empty()))
                : Optional.empty();
    }

    public boolean hasResultOrPartial() {
        return hasValue;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return new DataResult<>(hasValue ? function.apply(value) : null, hasValue, message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
        if (!hasValue) return new DataResult<>(null, false, message);
        DataResult<T> next = function.apply(value);
        if (isSuccess()) return next;
        return new DataResult<>(next.value, next.hasValue, join(message, next.message));
    }

    public DataResult<R> mapError(UnaryOperator<String> function) {
        if (isSuccess()) return this;
        Supplier<String> old = message;
        return new DataResult<>(value, hasValue, () -> function.apply(old.get()));
    }

    /** Combines two results: a value only when both have one, every error message kept. */
    public <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> function, DataResult<R2> second) {
        boolean both = hasValue && second.hasValue;
        return new DataResult<>(both ? function.apply(value, second.value) : null, both,
                join(message, second.message));
    }

    public R getOrThrow() {
        if (isError()) throw new IllegalStateException(message.get());
        return value;
    }

    static Supplier<String> join(Supplier<String> first, Supplier<String> second) {
        if (first == null) return second;
        if (second == null) return first;
        return () -> first.get() + "; " + second.get();
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult.Success[" + value + "]"
                : "DataResult.Error['" + message.get() + "'" + (hasValue ? ": " + value : "") + "]";
    }

    /** An error's message and partial value. */
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }
}
