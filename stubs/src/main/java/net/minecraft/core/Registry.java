// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Elements by id, in registration order. */
public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    ResourceKey<? extends Registry<T>> key();
    Holder.Reference<T> register(ResourceKey<T> key, T value);
    Identifier getKey(T value);
    Optional<Holder.Reference<T>> get(Identifier id);
    T getValue(Identifier id);
    Holder<T> wrapAsHolder(T value);
    boolean containsKey(Identifier id);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) { return register(registry, ResourceKey.create(registry.key(), id), value); }
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }

    /** Writes an element as its id. */
    default Codec<T> byNameCodec() {
        // Writes through getKey unchecked; the game's codec gives an error result for an element
        // that is not registered.
        return Identifier.CODEC.comapFlatMap(id -> {
            T v = getValue(id);
            return v != null ? com.mojang.serialization.DataResult.success(v) : com.mojang.serialization.DataResult.error(() -> "Unknown element " + id + " in " + key());
        }, this::getKey);
    }
}
