// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DynamicOps;
import java.util.UUID;
import java.util.stream.IntStream;

/** UUID codecs: as four ints (CODEC), as the dashed string (STRING_CODEC), or either on reading (LENIENT_CODEC). */
public class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(s -> {
        int[] a = s.limit(5).toArray();
        if (a.length != 4) return DataResult.error(() -> "UUID needs 4 ints, got " + a.length);
        return DataResult.success(new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL));
    }, u -> IntStream.of((int) (u.getMostSignificantBits() >> 32), (int) u.getMostSignificantBits(),
            (int) (u.getLeastSignificantBits() >> 32), (int) u.getLeastSignificantBits()));
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.comapFlatMap(s -> {
        try {
            return DataResult.success(UUID.fromString(s));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Invalid UUID " + s + ": " + e.getMessage());
        }
    }, UUID::toString);
    public static final Codec<UUID> LENIENT_CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(UUID input, DynamicOps<T> ops, T prefix) { return CODEC.encode(input, ops, prefix); }
        @Override public <T> DataResult<Pair<UUID, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<Pair<UUID, T>> r = CODEC.decode(ops, input);
            return r.result().isPresent() ? r : STRING_CODEC.decode(ops, input);
        }
    };
}
