// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;

/**
 * The static registries, filled on first read: by the class that declares the elements (Blocks,
 * Items, ...: its static init or its static bootstrap(Registry)), or here from the declared keys.
 */
public class BuiltInRegistries {
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, "net.minecraft.world.level.block.Blocks");
    public static final Registry<net.minecraft.world.item.Item> ITEM = new MappedRegistry<>(Registries.ITEM, "net.minecraft.world.item.Items");
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE,
            r -> net.minecraft.world.entity.EntityTypes.ALL.forEach(t -> r.register(t.key(), t)));
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT, "net.minecraft.sounds.SoundEvents");
    /**
     * Each key gets a new VillagerProfession built with no arguments, while Minecraft's
     * professions carry their name, work-site, item and sound data.
     */
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION =
            new MappedRegistry<>(Registries.VILLAGER_PROFESSION,
            r -> VillagerProfession.KEYS.forEach(k -> r.register(k, new VillagerProfession())));
    public static final Registry<VillagerType> VILLAGER_TYPE =
            new MappedRegistry<>(Registries.VILLAGER_TYPE, r -> VillagerType.KEYS.forEach(k -> r.register(k, new VillagerType())));
    public static final Registry<net.minecraft.world.item.alchemy.Potion> POTION = new MappedRegistry<>(Registries.POTION, "net.minecraft.world.item.alchemy.Potions");
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE =
            new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE, "net.minecraft.core.component.DataComponents");
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = new MappedRegistry<>(Registries.PARTICLE_TYPE, "net.minecraft.core.particles.ParticleTypes");
}
