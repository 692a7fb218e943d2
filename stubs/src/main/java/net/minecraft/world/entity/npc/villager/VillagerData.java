// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** A villager's type, profession and level. */
public record VillagerData(Holder<VillagerType> type, Holder<VillagerProfession> profession, int level) {
    public VillagerData withType(Holder<VillagerType> t) { return new VillagerData(t, profession, level); }
    public VillagerData withProfession(Holder<VillagerProfession> p) { return new VillagerData(type, p, level); }
    public VillagerData withProfession(RegistryAccess registries, ResourceKey<VillagerProfession> key) {
        // The registries argument is ignored and the key is looked up in the built-in registry,
        // whereas Minecraft looks it up in the given registries.
        return withProfession(BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(key));
    }
    public VillagerData withLevel(int l) { return new VillagerData(type, profession, l); }
}
