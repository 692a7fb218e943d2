// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** Tag keys (membership is kept by the host). */
public class EntityTypeTags {
    public static final TagKey<net.minecraft.world.entity.EntityType<?>> UNDEAD = create("undead");

    private static TagKey<net.minecraft.world.entity.EntityType<?>> create(String name) { return TagKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name)); }
}
