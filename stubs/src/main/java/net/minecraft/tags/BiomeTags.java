// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** Tag keys (membership is kept by the host). */
public class BiomeTags {
    /**
     * Only six of the game's many biome tags are declared in this stub.
     */
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_BADLANDS = create("is_badlands");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_BEACH = create("is_beach");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_DEEP_OCEAN = create("is_deep_ocean");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_MOUNTAIN = create("is_mountain");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_OCEAN = create("is_ocean");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_RIVER = create("is_river");

    private static TagKey<net.minecraft.world.level.biome.Biome> create(String name) { return TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name)); }
}
