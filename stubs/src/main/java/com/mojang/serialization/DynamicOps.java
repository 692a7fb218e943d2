// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** A data format that codecs write to and read from: numbers, strings, lists and string-keyed maps. */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number n);
    T createByte(byte v);
    T createShort(short v);
    T createInt(int v);
    T createLong(long v);
    T createFloat(float v);
    T createDouble(double v);
    T createBoolean(boolean v);
    T createString(String v);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    T createList(Stream<T> values);
    DataResult<Stream<T>> getStream(T input);
    /**
     * Map keys in this stub are plain strings, unlike the library's DynamicOps, whose map entries
     * are keyed by T values, so a map with non-string keys cannot be built or read here.
     */
    T createMap(Map<String, T> entries);
    /** The entries of a map, in order. */
    DataResult<Map<String, T>> getMap(T input);

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    default DataResult<Consumer<Consumer<T>>> getList(T input) { return getStream(input).map(s -> c -> s.forEach(c)); }
    default T createIntList(IntStream values) { return createList(values.mapToObj(this::createInt)); }
    default T createLongList(LongStream values) { return createList(values.mapToObj(this::createLong)); }
    default DataResult<IntStream> getIntStream(T input) { return numbers(input).map(l -> l.stream().mapToInt(Number::intValue)); }
    default DataResult<LongStream> getLongStream(T input) { return numbers(input).map(l -> l.stream().mapToLong(Number::longValue)); }
    private DataResult<java.util.List<Number>> numbers(T input) {
        return getStream(input).flatMap(s -> {
            java.util.List<Number> out = new java.util.ArrayList<>();
            for (T e : (Iterable<T>) s::iterator) {
                DataResult<Number> n = getNumberValue(e);
                if (n.result().isEmpty()) return DataResult.error(() -> "Not a number list: " + input);
                out.add(n.result().get());
            }
            return DataResult.success(out);
        });
    }
    /** Adds entries to a map value (or to nothing, making a new map). */
    default DataResult<T> mergeToMap(T prefix, Map<String, T> entries) {
        if (prefix == null || prefix.equals(empty())) return DataResult.success(createMap(entries));
        return getMap(prefix).map(old -> {
            Map<String, T> all = new LinkedHashMap<>(old);
            all.putAll(entries);
            return createMap(all);
        });
    }
}
