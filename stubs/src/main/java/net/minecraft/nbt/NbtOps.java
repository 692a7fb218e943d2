// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Codecs over NBT: booleans as bytes, int/long streams as arrays, maps as compounds. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createNumeric(Number n) {
        return n instanceof Byte b ? ByteTag.valueOf(b) : n instanceof Short s ? ShortTag.valueOf(s) : n instanceof Long l ? LongTag.valueOf(l)
                : n instanceof Float f ? FloatTag.valueOf(f) : n instanceof Double d ? DoubleTag.valueOf(d) : IntTag.valueOf(n.intValue());
    }
    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    @Override public Tag createShort(short v) { return ShortTag.valueOf(v); }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf((byte) (v ? 1 : 0)); }
    @Override public Tag createString(String v) { return StringTag.valueOf(v); }
    @Override public DataResult<Number> getNumberValue(Tag t) {
        return t instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + t);
    }
    @Override public DataResult<String> getStringValue(Tag t) {
        return t instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + t);
    }
    /**
     * This always gives a ListTag. Minecraft's createList turns a list of only bytes, ints or
     * longs into a byte, int or long array tag, so list-versus-array results can differ.
     */
    @Override public Tag createList(Stream<Tag> values) {
        ListTag out = new ListTag();
        values.forEach(out::add);
        return out;
    }
    @Override public DataResult<Stream<Tag>> getStream(Tag t) {
        if (t instanceof ListTag l) return DataResult.success(l.stream());
        if (t instanceof IntArrayTag a) return DataResult.success(Arrays.stream(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (t instanceof LongArrayTag a) return DataResult.success(Arrays.stream(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        if (t instanceof ByteArrayTag a) {
            byte[] b = a.getAsByteArray();
            return DataResult.success(IntStream.range(0, b.length).mapToObj(i -> ByteTag.valueOf(b[i])));
        }
        return DataResult.error(() -> "Not a list: " + t);
    }
    @Override public Tag createMap(Map<String, Tag> entries) {
        CompoundTag out = new CompoundTag();
        entries.forEach(out::put);
        return out;
    }
    @Override public DataResult<Map<String, Tag>> getMap(Tag t) {
        if (!(t instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + t);
        Map<String, Tag> out = new LinkedHashMap<>();
        for (String k : c.keySet()) out.put(k, c.get(k));
        return DataResult.success(out);
    }
    @Override public Tag createIntList(IntStream values) { return new IntArrayTag(values.toArray()); }
    @Override public Tag createLongList(LongStream values) { return new LongArrayTag(values.toArray()); }
    @Override public String toString() { return "NBT"; }

    /** A tag in another format. */
    @SuppressWarnings("unchecked")
    public static <U> U convertTo(DynamicOps<U> out, Tag t) {
        if (out instanceof NbtOps) return (U) t;
        // A ByteArrayTag matches no case here and becomes out.empty(). Minecraft's conversion
        // writes it out as a byte list.
        return switch (t) {
            case NumericTag n -> out.createNumeric(n.box());
            case StringTag s -> out.createString(s.value());
            case IntArrayTag a -> out.createIntList(Arrays.stream(a.getAsIntArray()));
            case LongArrayTag a -> out.createLongList(Arrays.stream(a.getAsLongArray()));
            case ListTag l -> out.createList(l.stream().map(e -> convertTo(out, e)));
            case CompoundTag c -> {
                Map<String, U> m = new LinkedHashMap<>();
                for (String k : c.keySet()) m.put(k, convertTo(out, c.get(k)));
                yield out.createMap(m);
            }
            default -> out.empty();
        };
    }
    /** A value of another format as a tag: number, string, map or list, in that order of trying. */
    public static <U> Tag convertFrom(DynamicOps<U> in, U value) {
        if (in instanceof NbtOps) return (Tag) value;
        DataResult<Number> n = in.getNumberValue(value);
        if (n.result().isPresent()) return INSTANCE.createNumeric(n.result().get());
        DataResult<String> s = in.getStringValue(value);
        if (s.result().isPresent()) return StringTag.valueOf(s.result().get());
        DataResult<Map<String, U>> m = in.getMap(value);
        if (m.result().isPresent()) {
            CompoundTag c = new CompoundTag();
            m.result().get().forEach((k, v) -> c.put(k, convertFrom(in, v)));
            return c;
        }
        DataResult<Stream<U>> l = in.getStream(value);
        return l.result().map(st -> (Tag) INSTANCE.createList(st.map(e -> convertFrom(in, e)))).orElse(EndTag.INSTANCE);
    }
}
