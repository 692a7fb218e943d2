// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

/** The codec implementations behind Codec's factories. */
@SuppressWarnings({"unchecked", "rawtypes"})
final class Codecs {
    private Codecs() {
    }

    static <A> Codec<A> simple(String name, BiFunction<DynamicOps<Object>, A, Object> write,
                               BiFunction<DynamicOps<Object>, Object, DataResult<A>> read) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // Encoding ignores the prefix here and returns only the written value, while DFU's
                // primitive codecs merge the value into a non-empty prefix.
                return DataResult.success((T) write.apply((DynamicOps) ops, input));
            }
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                // In this stub the whole input comes back as the leftover; DFU's primitive codecs
                // give ops.empty() there.
                return read.apply((DynamicOps) ops, input).map(a -> Pair.of(a, input));
            }
            @Override public String toString() { return name; }
        };
    }

    record ListOf<A>(Codec<A> element) implements Codec<List<A>> {
        /**
         * The prefix is never used here, unlike DFU's list codec, which builds the list on top of
         * it.
         */
        @Override public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
            List<T> out = new ArrayList<>(input.size());
            for (A a : input) {
                DataResult<T> r = element.encodeStart(ops, a);
                if (r.result().isEmpty()) return DataResult.error(() -> r.error().get().message());
                out.add(r.result().get());
            }
            return DataResult.success(ops.createList(out.stream()));
        }
        /** Elements that fail are left out of the partial result. */
        @Override public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(stream -> {
                List<A> out = new ArrayList<>();
                StringBuilder errors = new StringBuilder();
                for (T t : (Iterable<T>) stream::iterator) {
                    DataResult<A> r = element.parse(ops, t);
                    r.result().ifPresent(out::add);
                    r.error().ifPresent(e -> errors.append(errors.isEmpty() ? "" : "; ").append(e.message()));
                }
                Pair<List<A>, T> p = Pair.of(out, input);
                return errors.isEmpty() ? DataResult.success(p) : DataResult.error(errors::toString, p);
            });
        }
    }

    record MapOf<K, V>(Codec<K> keys, Codec<V> values) implements Codec<Map<K, V>> {
        @Override public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
            Map<String, T> out = new LinkedHashMap<>();
            for (Map.Entry<K, V> e : input.entrySet()) {
                DataResult<String> k = keys.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                DataResult<T> v = values.encodeStart(ops, e.getValue());
                if (k.result().isEmpty() || v.result().isEmpty()) return DataResult.error(() -> "Cannot encode map entry " + e);
                out.put(k.result().get(), v.result().get());
            }
            return ops.mergeToMap(prefix, out);
        }
        /** Entries that fail are left out of the partial result. */
        @Override public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                Map<K, V> out = new LinkedHashMap<>();
                StringBuilder errors = new StringBuilder();
                map.forEach((key, value) -> {
                    DataResult<K> k = keys.parse(ops, ops.createString(key));
                    DataResult<V> v = values.parse(ops, value);
                    if (k.result().isPresent() && v.result().isPresent()) out.put(k.result().get(), v.result().get());
                    else errors.append(errors.isEmpty() ? "" : "; ").append("bad entry ").append(key);
                });
                Pair<Map<K, V>, T> p = Pair.of(out, input);
                return errors.isEmpty() ? DataResult.success(p) : DataResult.error(errors::toString, p);
            });
        }
    }

    record Mapped<A, S>(Codec<A> inner, Function<? super A, ? extends DataResult<? extends S>> to,
                        Function<? super S, ? extends DataResult<? extends A>> from) implements Codec<S> {
        @Override public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
            return ((DataResult<A>) from.apply(input)).flatMap(a -> inner.encode(a, ops, prefix));
        }
        @Override public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
            return inner.decode(ops, input).flatMap(p -> ((DataResult<S>) to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
        }
    }

    static final class Field<A> extends MapCodec<A> {
        private final String name;
        private final Codec<A> codec;
        Field(String name, Codec<A> codec) { this.name = name; this.codec = codec; }
        @Override public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
            T value = input.get(name);
            return value == null ? DataResult.error(() -> "No key " + name + " in " + input.keySet()) : codec.parse(ops, value);
        }
        @Override public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> out) {
            return codec.encodeStart(ops, input).map(t -> { out.put(name, t); return out; });
        }
    }

    static final class OptionalField<A> extends MapCodec<Optional<A>> {
        private final String name;
        private final Codec<A> codec;
        OptionalField(String name, Codec<A> codec) { this.name = name; this.codec = codec; }
        @Override public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
            T value = input.get(name);
            return value == null ? DataResult.success(Optional.empty()) : codec.parse(ops, value).map(Optional::of);
        }
        @Override public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> out) {
            return input.isEmpty() ? DataResult.success(out) : codec.encodeStart(ops, input.get()).map(t -> { out.put(name, t); return out; });
        }
    }

    static final class MapPair<F, S> extends MapCodec<Pair<F, S>> {
        private final MapCodec<F> first;
        private final MapCodec<S> second;
        MapPair(MapCodec<F> first, MapCodec<S> second) { this.first = first; this.second = second; }
        @Override public <T> DataResult<Pair<F, S>> decode(DynamicOps<T> ops, Map<String, T> input) {
            return first.decode(ops, input).flatMap(f -> second.decode(ops, input).map(s -> Pair.of(f, s)));
        }
        @Override public <T> DataResult<Map<String, T>> encode(Pair<F, S> input, DynamicOps<T> ops, Map<String, T> out) {
            return first.encode(input.getFirst(), ops, out).flatMap(m -> second.encode(input.getSecond(), ops, m));
        }
    }
}
