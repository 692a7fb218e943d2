// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;

/**
 * The static registries. Elements are registered by the static init of the class that declares
 * them (Blocks, Items, ...), which is loaded on a registry's first read.
 */
public class BuiltInRegistries {
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, "net.minecraft.world.level.block.Blocks");
    public static final Registry<net.minecraft.world.item.Item> ITEM = new MappedRegistry<>(Registries.ITEM, "net.minecraft.world.item.Items");
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE, "net.minecraft.world.entity.EntityTypes");
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT, "net.minecraft.sounds.SoundEvents");
    public static final Registry<net.minecraft.world.entity.npc.villager.VillagerProfession> VILLAGER_PROFESSION =
            new MappedRegistry<>(Registries.VILLAGER_PROFESSION, "net.minecraft.world.entity.npc.villager.VillagerProfession");
    public static final Registry<net.minecraft.world.entity.npc.villager.VillagerType> VILLAGER_TYPE =
            new MappedRegistry<>(Registries.VILLAGER_TYPE, "net.minecraft.world.entity.npc.villager.VillagerType");
    public static final Registry<net.minecraft.world.item.alchemy.Potion> POTION = new MappedRegistry<>(Registries.POTION, "net.minecraft.world.item.alchemy.Potions");
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE =
            new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE, "net.minecraft.core.component.DataComponents");
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = new MappedRegistry<>(Registries.PARTICLE_TYPE, "net.minecraft.core.particles.ParticleTypes");
}
