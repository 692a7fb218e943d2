// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.npc.villager;

import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A villager's trade; BuiltInRegistries.VILLAGER_PROFESSION holds one per key in {@link #KEYS}. */
public class VillagerProfession {
    /**
     * Professions here carry no data. In Minecraft each one holds its job-site rules, requested
     * items and work sound.
     */
    public static final ResourceKey<VillagerProfession> NONE = key("none"), ARMORER = key("armorer"), BUTCHER = key("butcher"),
            CARTOGRAPHER = key("cartographer"), CLERIC = key("cleric"), FARMER = key("farmer"), FISHERMAN = key("fisherman"),
            FLETCHER = key("fletcher"), LEATHERWORKER = key("leatherworker"), LIBRARIAN = key("librarian"), MASON = key("mason"),
            NITWIT = key("nitwit"), SHEPHERD = key("shepherd"), TOOLSMITH = key("toolsmith"), WEAPONSMITH = key("weaponsmith");
    public static final List<ResourceKey<VillagerProfession>> KEYS = List.of(NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC,
            FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH);

    private static ResourceKey<VillagerProfession> key(String name) {
        return ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(name));
    }
}
