// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value, or an error message with perhaps a partial value. */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
    static <R> DataResult<R> success(R value) { return new Success<>(value); }
    /**
     * The supplier is called at once in this stub, while DFU keeps it in the error and calls it
     * only when the message is read.
     */
    static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message.get(), Optional.empty()); }
    static <R> DataResult<R> error(Supplier<String> message, R partial) { return new Error<>(message.get(), Optional.of(partial)); }

    Optional<R> result();
    Optional<Error<R>> error();
    <R2> DataResult<R2> map(Function<? super R, ? extends R2> f);
    <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> f);

    default boolean isSuccess() { return this instanceof Success; }
    default boolean isError() { return this instanceof Error; }
    default R getOrThrow() {
        if (this instanceof Error<R> e) throw new IllegalStateException(e.message());
        return ((Success<R>) this).value();
    }
    /** The value, or the partial value after telling the error to onError. */
    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) { onError.accept(e.message()); return e.partialValue(); }
        return result();
    }

    record Success<R>(R value) implements DataResult<R> {
        @Override public Optional<R> result() { return Optional.of(value); }
        @Override public Optional<Error<R>> error() { return Optional.empty(); }
        @Override public <R2> DataResult<R2> map(Function<? super R, ? extends R2> f) { return new Success<>(f.apply(value)); }
        @Override public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> f) { return f.apply(value); }
    }

    record Error<R>(String message, Optional<R> partialValue) implements DataResult<R> {
        @Override public Optional<R> result() { return Optional.empty(); }
        @Override public Optional<Error<R>> error() { return Optional.of(this); }
        @Override public <R2> DataResult<R2> map(Function<? super R, ? extends R2> f) { return new Error<>(message, partialValue.map(f)); }
        @Override public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> f) {
            if (partialValue.isEmpty()) return new Error<>(message, Optional.empty());
            DataResult<R2> next = f.apply(partialValue.get());
            return next instanceof Error<R2> e ? new Error<>(message + "; " + e.message, e.partialValue) : new Error<>(message, next.result());
        }
    }
}
