// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core;

import java.util.List;
import net.minecraft.resources.ResourceKey;

/** The registries a world can see, looked up by registry key. */
public interface RegistryAccess extends HolderLookup.Provider {
    @Override <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry);

    /** Over a fixed list of registries. */
    record ImmutableRegistryAccess(List<? extends Registry<?>> registries) implements RegistryAccess {
        @SuppressWarnings("unchecked")
        @Override public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
            for (Registry<?> r : registries) if (r.key() == registry) return (Registry<T>) r;
            throw new IllegalStateException("Missing registry: " + registry);
        }
    }
}
