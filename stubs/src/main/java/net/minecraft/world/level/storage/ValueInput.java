// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

/** Reads a saved object's fields (an entity's, for one), with defaults for what is missing. */
public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    ValueInput childOrEmpty(String key);

    Optional<ValueInput> child(String key);

    Optional<String> getString(String key);

    boolean getBooleanOr(String key, boolean fallback);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    String getStringOr(String key, String fallback);

    java.util.Set<String> keySet();

    /** The decodable elements of a list, if the key holds a list. */
    <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec);

    interface TypedInputList<T> extends Iterable<T> {
        boolean isEmpty();

        java.util.stream.Stream<T> stream();
    }
}
