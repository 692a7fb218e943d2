// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

/** The registries a world can see, looked up by registry key. */
public interface RegistryAccess extends HolderLookup.Provider {
    /** The host's one set: every built-in registry plus the data-driven ones, each filled on first read. */
    RegistryAccess SERVER = new ImmutableRegistryAccess(List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
            BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.VILLAGER_PROFESSION,
            BuiltInRegistries.VILLAGER_TYPE, BuiltInRegistries.POTION, BuiltInRegistries.DATA_COMPONENT_TYPE, BuiltInRegistries.PARTICLE_TYPE,
            new MappedRegistry<>(Registries.ENCHANTMENT, "net.minecraft.world.item.enchantment.Enchantments"),
            new MappedRegistry<>(Registries.TRIM_MATERIAL, "net.minecraft.world.item.equipment.trim.TrimMaterials"),
            new MappedRegistry<>(Registries.TRIM_PATTERN, "net.minecraft.world.item.equipment.trim.TrimPatterns"),
            new MappedRegistry<>(Registries.BANNER_PATTERN, "net.minecraft.world.level.block.entity.BannerPatterns"),
            new MappedRegistry<>(Registries.BIOME, "net.minecraft.world.level.biome.Biomes"),
            new MappedRegistry<>(Registries.DAMAGE_TYPE, "net.minecraft.world.damagesource.DamageTypes")));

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
