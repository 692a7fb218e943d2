// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.npc.villager;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A villager's biome look; BuiltInRegistries.VILLAGER_TYPE holds one per key in {@link #KEYS}. */
public class VillagerType {
    public static final ResourceKey<VillagerType> DESERT = key("desert"), JUNGLE = key("jungle"), PLAINS = key("plains"),
            SAVANNA = key("savanna"), SNOW = key("snow"), SWAMP = key("swamp"), TAIGA = key("taiga");
    public static final List<ResourceKey<VillagerType>> KEYS = List.of(DESERT, JUNGLE, PLAINS, SAVANNA, SNOW, SWAMP, TAIGA);

    /** The type for a biome, by the biome's name (plains when nothing matches). */
    public static ResourceKey<VillagerType> byBiome(Holder<Biome> biome) {
        String b = biome.unwrapKey().map(k -> k.identifier().getPath()).orElse("plains");
        if (b.contains("desert") || b.contains("badlands")) return DESERT;
        if (b.contains("jungle") || b.contains("bamboo")) return JUNGLE;
        if (b.contains("savanna")) return SAVANNA;
        if (b.contains("snow") || b.contains("frozen") || b.contains("ice")) return SNOW;
        if (b.contains("swamp")) return SWAMP;
        if (b.contains("taiga")) return TAIGA;
        return PLAINS;
    }

    private static ResourceKey<VillagerType> key(String name) {
        return ResourceKey.create(Registries.VILLAGER_TYPE, Identifier.withDefaultNamespace(name));
    }
}
