// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** Tag keys (membership is kept by the host). */
public class BlockTags {
    /**
     * This stub declares only a small part of the game's block tags, while the game's own class
     * has many more, each keyed the same way in the minecraft namespace.
     */
    public static final TagKey<net.minecraft.world.level.block.Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    public static final TagKey<net.minecraft.world.level.block.Block> CLIMBABLE = create("climbable");
    public static final TagKey<net.minecraft.world.level.block.Block> CROPS = create("crops");
    public static final TagKey<net.minecraft.world.level.block.Block> DEEPSLATE_ORE_REPLACEABLES = create("deepslate_ore_replaceables");
    public static final TagKey<net.minecraft.world.level.block.Block> DIRT = create("dirt");
    public static final TagKey<net.minecraft.world.level.block.Block> FENCE_GATES = create("fence_gates");
    public static final TagKey<net.minecraft.world.level.block.Block> FIRE = create("fire");
    public static final TagKey<net.minecraft.world.level.block.Block> FLOWERS = create("flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> ICE = create("ice");
    public static final TagKey<net.minecraft.world.level.block.Block> IMPERMEABLE = create("impermeable");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_COPPER_TOOL = create("incorrect_for_copper_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_DIAMOND_TOOL = create("incorrect_for_diamond_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_GOLD_TOOL = create("incorrect_for_gold_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_IRON_TOOL = create("incorrect_for_iron_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_NETHERITE_TOOL = create("incorrect_for_netherite_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_STONE_TOOL = create("incorrect_for_stone_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> INCORRECT_FOR_WOODEN_TOOL = create("incorrect_for_wooden_tool");
    public static final TagKey<net.minecraft.world.level.block.Block> LEAVES = create("leaves");
    public static final TagKey<net.minecraft.world.level.block.Block> LOGS = create("logs");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_AXE = create("mineable/axe");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_PICKAXE = create("mineable/pickaxe");
    public static final TagKey<net.minecraft.world.level.block.Block> MINEABLE_WITH_SHOVEL = create("mineable/shovel");
    public static final TagKey<net.minecraft.world.level.block.Block> PLANKS = create("planks");
    public static final TagKey<net.minecraft.world.level.block.Block> REPLACEABLE_BY_TREES = create("replaceable_by_trees");
    public static final TagKey<net.minecraft.world.level.block.Block> SAND = create("sand");
    public static final TagKey<net.minecraft.world.level.block.Block> SIGNS = create("signs");
    public static final TagKey<net.minecraft.world.level.block.Block> SMALL_FLOWERS = create("small_flowers");
    public static final TagKey<net.minecraft.world.level.block.Block> SNOW = create("snow");
    public static final TagKey<net.minecraft.world.level.block.Block> STONE_ORE_REPLACEABLES = create("stone_ore_replaceables");
    public static final TagKey<net.minecraft.world.level.block.Block> SUBSTRATE_OVERWORLD = create("substrate_overworld");
    public static final TagKey<net.minecraft.world.level.block.Block> TRAPDOORS = create("trapdoors");
    public static final TagKey<net.minecraft.world.level.block.Block> WALL_SIGNS = create("wall_signs");
    public static final TagKey<net.minecraft.world.level.block.Block> WITHER_IMMUNE = create("wither_immune");
    public static final TagKey<net.minecraft.world.level.block.Block> WOODEN_DOORS = create("wooden_doors");
    public static final TagKey<net.minecraft.world.level.block.Block> WOODEN_FENCES = create("wooden_fences");
    public static final TagKey<net.minecraft.world.level.block.Block> WOODEN_SLABS = create("wooden_slabs");
    public static final TagKey<net.minecraft.world.level.block.Block> WOODEN_STAIRS = create("wooden_stairs");
    public static final TagKey<net.minecraft.world.level.block.Block> WOODEN_TRAPDOORS = create("wooden_trapdoors");
    public static final TagKey<net.minecraft.world.level.block.Block> WOOL = create("wool");
    public static final TagKey<net.minecraft.world.level.block.Block> WOOL_CARPETS = create("wool_carpets");

    private static TagKey<net.minecraft.world.level.block.Block> create(String name) { return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)); }
}
