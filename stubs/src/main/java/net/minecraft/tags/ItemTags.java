// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** Tag keys (membership is kept by the host). */
public class ItemTags {
    public static final TagKey<net.minecraft.world.item.Item> ARROWS = create("arrows");
    public static final TagKey<net.minecraft.world.item.Item> AXES = create("axes");
    public static final TagKey<net.minecraft.world.item.Item> HOES = create("hoes");
    public static final TagKey<net.minecraft.world.item.Item> LOGS = create("logs");
    public static final TagKey<net.minecraft.world.item.Item> PICKAXES = create("pickaxes");
    public static final TagKey<net.minecraft.world.item.Item> SHOVELS = create("shovels");
    public static final TagKey<net.minecraft.world.item.Item> SPEARS = create("spears");
    public static final TagKey<net.minecraft.world.item.Item> SWORDS = create("swords");

    private static TagKey<net.minecraft.world.item.Item> create(String name) { return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)); }
}
