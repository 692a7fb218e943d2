// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Biomes {
    public static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains"));
    /** The one biome holder of the stand-in world (in no biome tags). */
    public static final Holder.Reference<Biome> PLAINS_HOLDER = new Holder.Reference<>(PLAINS, new Biome(0.8F));

    public static void bootstrap(Registry<Biome> registry) { Registry.register(registry, PLAINS, PLAINS_HOLDER.value()); }
}
