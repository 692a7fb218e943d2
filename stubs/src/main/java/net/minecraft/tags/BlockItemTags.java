// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** Tags that exist for both blocks and items under one name. */
public class BlockItemTags {
    public static final TagPair FLOWERS = create("flowers");
    public static final TagPair SMALL_FLOWERS = create("small_flowers");

    public record TagPair(TagKey<net.minecraft.world.level.block.Block> block, TagKey<net.minecraft.world.item.Item> item) {
    }

    private static TagPair create(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return new TagPair(TagKey.create(Registries.BLOCK, id), TagKey.create(Registries.ITEM, id));
    }
}
