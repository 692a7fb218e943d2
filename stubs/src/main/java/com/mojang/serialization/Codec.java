// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/** Encodes and decodes values of A; primitives, lists, maps, fields and mapped codecs. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<Boolean> BOOL = Codecs.simple("Bool", (ops, v) -> ops.createBoolean(v), (ops, t) -> ops.getBooleanValue(t));
    Codec<Byte> BYTE = Codecs.simple("Byte", (ops, v) -> ops.createByte(v), (ops, t) -> ops.getNumberValue(t).map(Number::byteValue));
    Codec<Short> SHORT = Codecs.simple("Short", (ops, v) -> ops.createShort(v), (ops, t) -> ops.getNumberValue(t).map(Number::shortValue));
    Codec<Integer> INT = Codecs.simple("Int", (ops, v) -> ops.createInt(v), (ops, t) -> ops.getNumberValue(t).map(Number::intValue));
    Codec<Long> LONG = Codecs.simple("Long", (ops, v) -> ops.createLong(v), (ops, t) -> ops.getNumberValue(t).map(Number::longValue));
    Codec<Float> FLOAT = Codecs.simple("Float", (ops, v) -> ops.createFloat(v), (ops, t) -> ops.getNumberValue(t).map(Number::floatValue));
    Codec<Double> DOUBLE = Codecs.simple("Double", (ops, v) -> ops.createDouble(v), (ops, t) -> ops.getNumberValue(t).map(Number::doubleValue));
    Codec<String> STRING = Codecs.simple("String", (ops, v) -> ops.createString(v), (ops, t) -> ops.getStringValue(t));
    Codec<IntStream> INT_STREAM = Codecs.simple("IntStream", (ops, v) -> ops.createIntList(v), (ops, t) -> ops.getIntStream(t));
    Codec<LongStream> LONG_STREAM = Codecs.simple("LongStream", (ops, v) -> ops.createLongList(v), (ops, t) -> ops.getLongStream(t));

    static <A> Codec<List<A>> list(Codec<A> element) { return element.listOf(); }
    /** A map with any keys whose codec writes strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) { return new Codecs.MapOf<>(keys, values); }
    /** Two map codecs reading and writing the same map. */
    static <F, S> MapCodec<Pair<F, S>> mapPair(MapCodec<F> first, MapCodec<S> second) { return new Codecs.MapPair<>(first, second); }

    default Codec<List<A>> listOf() { return new Codecs.ListOf<>(this); }
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        return new Codecs.Mapped<>(this, to, from);
    }
    /** The value under a key that must be there. */
    default MapCodec<A> fieldOf(String name) { return new Codecs.Field<>(name, this); }
    /** The value under a key that may be missing. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) { return new Codecs.OptionalField<>(name, this); }
    /** The value under a key, or the default when missing; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.deepEquals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }
}
