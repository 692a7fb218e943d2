// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block;

import static net.minecraft.tags.BlockTags.*;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** The vanilla blocks the code names, each registered as minecraft:<lower-case name>. */
public class Blocks {
    /**
     * A plain Block in this stub, where Minecraft uses AirBlock.
     */
    public static final Block AIR = reg("air", Block::new, Properties.of().air().noCollision().replaceable().noLootTable());
    // terrain
    public static final Block BEDROCK = reg("bedrock", stone(-1.0F).strength(-1.0F, 3600000.0F).noLootTable().tags(WITHER_IMMUNE));
    public static final Block COBBLESTONE = reg("cobblestone", stone(2.0F));
    /**
     * dropsLike fixes the drop whatever the tool, so stone always gives cobblestone here, even
     * with silk touch, which in Minecraft yields stone itself.
     */
    public static final Block STONE = reg("stone", stone(1.5F).dropsLike(COBBLESTONE).tags(BASE_STONE_OVERWORLD, STONE_ORE_REPLACEABLES));
    public static final Block GRANITE = reg("granite", stone(1.5F).tags(BASE_STONE_OVERWORLD, STONE_ORE_REPLACEABLES));
    public static final Block DIORITE = reg("diorite", stone(1.5F).tags(BASE_STONE_OVERWORLD, STONE_ORE_REPLACEABLES));
    public static final Block ANDESITE = reg("andesite", stone(1.5F).tags(BASE_STONE_OVERWORLD, STONE_ORE_REPLACEABLES));
    public static final Block TUFF = reg("tuff", stone(1.5F).tags(BASE_STONE_OVERWORLD, DEEPSLATE_ORE_REPLACEABLES));
    public static final Block COBBLED_DEEPSLATE = reg("cobbled_deepslate", stone(3.5F).sound(SoundType.DEEPSLATE).mapColor(MapColor.DEEPSLATE));
    public static final RotatedPillarBlock DEEPSLATE = reg("deepslate", RotatedPillarBlock::new, stone(3.0F).sound(SoundType.DEEPSLATE)
            .mapColor(MapColor.DEEPSLATE).dropsLike(COBBLED_DEEPSLATE).tags(BASE_STONE_OVERWORLD, DEEPSLATE_ORE_REPLACEABLES));
    public static final Block DIRT = reg("dirt", soil(0.5F, SoundType.GRAVEL));
    /**
     * A plain Block here, so it never spreads or turns to dirt, unlike Minecraft's grass block.
     */
    public static final Block GRASS_BLOCK = reg("grass_block", soil(0.6F, SoundType.GRASS).mapColor(MapColor.GRASS).dropsLike(DIRT));
    public static final Block COARSE_DIRT = reg("coarse_dirt", soil(0.5F, SoundType.GRAVEL));
    public static final Block PODZOL = reg("podzol", soil(0.5F, SoundType.GRAVEL).mapColor(MapColor.PODZOL));
    public static final Block MYCELIUM = reg("mycelium", soil(0.6F, SoundType.GRASS));
    public static final Block ROOTED_DIRT = reg("rooted_dirt", soil(0.5F, SoundType.GRAVEL));
    public static final Block MOSS_BLOCK = reg("moss_block", soil(0.1F, SoundType.GRASS).mapColor(MapColor.PLANT));
    public static final Block MUD = reg("mud", soil(0.5F, SoundType.GRAVEL));
    public static final Block FARMLAND = reg("farmland", FarmBlock::new, loose(0.6F, SoundType.GRAVEL).mapColor(MapColor.DIRT).partial().dropsLike(DIRT));
    public static final Block DIRT_PATH = reg("dirt_path", loose(0.65F, SoundType.GRASS).mapColor(MapColor.DIRT).partial().dropsLike(DIRT));
    /**
     * Sand, red sand and gravel are plain Blocks here, so they do not fall as Minecraft's do.
     */
    public static final Block SAND = reg("sand", loose(0.5F, SoundType.SAND).mapColor(MapColor.SAND).instrument(NoteBlockInstrument.SNARE).tags(BlockTags.SAND));
    public static final Block RED_SAND = reg("red_sand", loose(0.5F, SoundType.SAND).mapColor(MapColor.COLOR_ORANGE).instrument(NoteBlockInstrument.SNARE).tags(BlockTags.SAND));
    public static final Block GRAVEL = reg("gravel", loose(0.6F, SoundType.GRAVEL).instrument(NoteBlockInstrument.SNARE));
    public static final Block CLAY = reg("clay", loose(0.6F, SoundType.GRAVEL).mapColor(MapColor.CLAY));
    public static final Block SNOW_BLOCK = reg("snow_block", loose(0.2F, SoundType.SNOW).mapColor(MapColor.SNOW).tags(BlockTags.SNOW));
    public static final SnowLayerBlock SNOW = reg("snow", SnowLayerBlock::new, loose(0.1F, SoundType.SNOW).mapColor(MapColor.SNOW).partial().replaceable().tags(BlockTags.SNOW));
    public static final Block POWDER_SNOW = reg("powder_snow", Properties.of().strength(0.25F).sound(SoundType.SNOW).mapColor(MapColor.SNOW).noCollision().tags(BlockTags.SNOW));
    /**
     * Ice and frosted ice are plain Blocks here: they neither melt nor turn to water when broken,
     * as Minecraft's do.
     */
    public static final Block ICE = reg("ice", Properties.of().strength(0.5F).sound(SoundType.GLASS).mapColor(MapColor.ICE).noLootTable().tags(BlockTags.ICE));
    public static final Block FROSTED_ICE = reg("frosted_ice", Properties.of().strength(0.5F).sound(SoundType.GLASS).mapColor(MapColor.ICE).noLootTable().tags(BlockTags.ICE));
    public static final LiquidBlock WATER = reg("water", LiquidBlock::new, liquid().fluid(Fluids.WATER).mapColor(MapColor.WATER));
    public static final LiquidBlock LAVA = reg("lava", LiquidBlock::new, liquid().fluid(Fluids.LAVA).mapColor(MapColor.FIRE).lightLevel(s -> 15));
    public static final Block MAGMA_BLOCK = reg("magma_block", stone(0.5F).mapColor(MapColor.NETHER).lightLevel(s -> 3));
    public static final Block SOUL_SAND = reg("soul_sand", loose(0.5F, SoundType.SAND).partial());
    public static final Block OBSIDIAN = reg("obsidian", stone(50.0F).strength(50.0F, 1200.0F).mapColor(MapColor.COLOR_BLACK)
            .tags(INCORRECT_FOR_WOODEN_TOOL, INCORRECT_FOR_GOLD_TOOL, INCORRECT_FOR_STONE_TOOL, INCORRECT_FOR_COPPER_TOOL, INCORRECT_FOR_IRON_TOOL));
    public static final Block CRYING_OBSIDIAN = reg("crying_obsidian", stone(50.0F).strength(50.0F, 1200.0F).mapColor(MapColor.COLOR_BLACK).lightLevel(s -> 10)
            .tags(INCORRECT_FOR_WOODEN_TOOL, INCORRECT_FOR_GOLD_TOOL, INCORRECT_FOR_STONE_TOOL, INCORRECT_FOR_COPPER_TOOL, INCORRECT_FOR_IRON_TOOL));
    public static final Block BASALT = reg("basalt", RotatedPillarBlock::new, stone(1.25F).strength(1.25F, 4.2F));
    public static final Block BLACKSTONE = reg("blackstone", stone(1.5F));
    public static final Block GILDED_BLACKSTONE = reg("gilded_blackstone", stone(1.5F));
    public static final Block SCULK = reg("sculk", Properties.of().strength(0.2F).sound(SoundType.WOOL));
    public static final Block SCULK_CATALYST = reg("sculk_catalyst", Properties.of().strength(3.0F).sound(SoundType.WOOL).lightLevel(s -> 6));
    public static final SpeleothemBlock POINTED_DRIPSTONE = reg("pointed_dripstone", SpeleothemBlock::new, stone(1.5F).strength(1.5F, 3.0F).partial().forceSolidOff());
    // ores
    public static final Block COAL_ORE = ore("coal_ore", 3.0F, 0);
    public static final Block IRON_ORE = ore("iron_ore", 3.0F, 1);
    public static final Block GOLD_ORE = ore("gold_ore", 3.0F, 2);
    public static final Block DIAMOND_ORE = ore("diamond_ore", 3.0F, 2);
    public static final Block EMERALD_ORE = ore("emerald_ore", 3.0F, 2);
    public static final Block DEEPSLATE_COAL_ORE = ore("deepslate_coal_ore", 4.5F, 0);
    public static final Block DEEPSLATE_IRON_ORE = ore("deepslate_iron_ore", 4.5F, 1);
    public static final Block DEEPSLATE_GOLD_ORE = ore("deepslate_gold_ore", 4.5F, 2);
    public static final Block DEEPSLATE_DIAMOND_ORE = ore("deepslate_diamond_ore", 4.5F, 2);
    public static final Block DEEPSLATE_EMERALD_ORE = ore("deepslate_emerald_ore", 4.5F, 2);
    public static final Block RAW_IRON_BLOCK = reg("raw_iron_block", stone(5.0F).tags(INCORRECT_FOR_WOODEN_TOOL, INCORRECT_FOR_GOLD_TOOL));
    public static final Block IRON_BLOCK = reg("iron_block", metal(5.0F).tags(INCORRECT_FOR_WOODEN_TOOL, INCORRECT_FOR_GOLD_TOOL));
    public static final Block GOLD_BLOCK = reg("gold_block", metal(3.0F).tags(INCORRECT_FOR_WOODEN_TOOL, INCORRECT_FOR_GOLD_TOOL, INCORRECT_FOR_STONE_TOOL, INCORRECT_FOR_COPPER_TOOL));
    // built stone
    public static final Block SMOOTH_STONE = reg("smooth_stone", stone(2.0F));
    public static final Block STONE_BRICKS = reg("stone_bricks", stone(1.5F));
    public static final Block MOSSY_STONE_BRICKS = reg("mossy_stone_bricks", stone(1.5F));
    public static final Block CRACKED_STONE_BRICKS = reg("cracked_stone_bricks", stone(1.5F));
    public static final Block CHISELED_STONE_BRICKS = reg("chiseled_stone_bricks", stone(1.5F));
    public static final Block MOSSY_COBBLESTONE = reg("mossy_cobblestone", stone(2.0F));
    public static final Block POLISHED_GRANITE = reg("polished_granite", stone(1.5F));
    public static final Block POLISHED_DIORITE = reg("polished_diorite", stone(1.5F));
    public static final Block POLISHED_ANDESITE = reg("polished_andesite", stone(1.5F));
    public static final Block POLISHED_DEEPSLATE = reg("polished_deepslate", stone(3.5F).sound(SoundType.DEEPSLATE));
    public static final Block DEEPSLATE_BRICKS = reg("deepslate_bricks", stone(3.5F).sound(SoundType.DEEPSLATE));
    public static final Block CRACKED_DEEPSLATE_BRICKS = reg("cracked_deepslate_bricks", stone(3.5F).sound(SoundType.DEEPSLATE));
    public static final Block DEEPSLATE_TILES = reg("deepslate_tiles", stone(3.5F).sound(SoundType.DEEPSLATE));
    public static final Block CRACKED_DEEPSLATE_TILES = reg("cracked_deepslate_tiles", stone(3.5F).sound(SoundType.DEEPSLATE));
    public static final Block CHISELED_DEEPSLATE = reg("chiseled_deepslate", stone(3.5F).sound(SoundType.DEEPSLATE));
    public static final Block POLISHED_BLACKSTONE_BRICKS = reg("polished_blackstone_bricks", stone(1.5F));
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = reg("cracked_polished_blackstone_bricks", stone(1.5F));
    public static final Block CHISELED_POLISHED_BLACKSTONE = reg("chiseled_polished_blackstone", stone(1.5F));
    public static final Block BRICKS = reg("bricks", stone(2.0F));
    public static final Block NETHER_BRICKS = reg("nether_bricks", stone(2.0F).mapColor(MapColor.NETHER));
    public static final Block CRACKED_NETHER_BRICKS = reg("cracked_nether_bricks", stone(2.0F).mapColor(MapColor.NETHER));
    public static final Block SANDSTONE = reg("sandstone", stone(0.8F).mapColor(MapColor.SAND));
    public static final Block CUT_SANDSTONE = reg("cut_sandstone", stone(0.8F).mapColor(MapColor.SAND));
    public static final Block CHISELED_SANDSTONE = reg("chiseled_sandstone", stone(0.8F).mapColor(MapColor.SAND));
    public static final Block SMOOTH_SANDSTONE = reg("smooth_sandstone", stone(2.0F).mapColor(MapColor.SAND));
    public static final Block RED_SANDSTONE = reg("red_sandstone", stone(0.8F).mapColor(MapColor.COLOR_ORANGE));
    public static final Block CHISELED_RED_SANDSTONE = reg("chiseled_red_sandstone", stone(0.8F).mapColor(MapColor.COLOR_ORANGE));
    public static final Block SMOOTH_RED_SANDSTONE = reg("smooth_red_sandstone", stone(2.0F).mapColor(MapColor.COLOR_ORANGE));
    public static final Block PACKED_MUD = reg("packed_mud", Properties.of().strength(1.0F, 3.0F).sound(SoundType.GRAVEL).mapColor(MapColor.DIRT));
    public static final Block MUD_BRICKS = reg("mud_bricks", stone(1.5F).strength(1.5F, 3.0F).mapColor(MapColor.DIRT));
    public static final Block TERRACOTTA = reg("terracotta", stone(1.25F).strength(1.25F, 4.2F).mapColor(MapColor.COLOR_ORANGE));
    public static final ColoredBlocks<Block> DYED_TERRACOTTA = colored("terracotta", c -> stone(1.25F).strength(1.25F, 4.2F), Block::new);
    public static final Block BONE_BLOCK = reg("bone_block", RotatedPillarBlock::new, stone(2.0F).mapColor(MapColor.SAND));
    // slabs, stairs, walls
    public static final SlabBlock COBBLESTONE_SLAB = slab("cobblestone_slab", stone(2.0F));
    public static final SlabBlock MOSSY_COBBLESTONE_SLAB = slab("mossy_cobblestone_slab", stone(2.0F));
    public static final SlabBlock SMOOTH_STONE_SLAB = slab("smooth_stone_slab", stone(2.0F));
    public static final SlabBlock STONE_BRICK_SLAB = slab("stone_brick_slab", stone(1.5F));
    public static final SlabBlock MOSSY_STONE_BRICK_SLAB = slab("mossy_stone_brick_slab", stone(1.5F));
    public static final SlabBlock POLISHED_ANDESITE_SLAB = slab("polished_andesite_slab", stone(1.5F));
    public static final SlabBlock COBBLED_DEEPSLATE_SLAB = slab("cobbled_deepslate_slab", stone(3.5F).sound(SoundType.DEEPSLATE));
    public static final SlabBlock POLISHED_DEEPSLATE_SLAB = slab("polished_deepslate_slab", stone(3.5F).sound(SoundType.DEEPSLATE));
    public static final SlabBlock DEEPSLATE_BRICK_SLAB = slab("deepslate_brick_slab", stone(3.5F).sound(SoundType.DEEPSLATE));
    public static final SlabBlock DEEPSLATE_TILE_SLAB = slab("deepslate_tile_slab", stone(3.5F).sound(SoundType.DEEPSLATE));
    public static final SlabBlock POLISHED_BLACKSTONE_BRICK_SLAB = slab("polished_blackstone_brick_slab", stone(2.0F));
    public static final SlabBlock SANDSTONE_SLAB = slab("sandstone_slab", stone(2.0F).mapColor(MapColor.SAND));
    public static final SlabBlock CUT_SANDSTONE_SLAB = slab("cut_sandstone_slab", stone(2.0F).mapColor(MapColor.SAND));
    public static final SlabBlock SMOOTH_SANDSTONE_SLAB = slab("smooth_sandstone_slab", stone(2.0F).mapColor(MapColor.SAND));
    public static final SlabBlock RED_SANDSTONE_SLAB = slab("red_sandstone_slab", stone(2.0F).mapColor(MapColor.COLOR_ORANGE));
    public static final SlabBlock SMOOTH_RED_SANDSTONE_SLAB = slab("smooth_red_sandstone_slab", stone(2.0F).mapColor(MapColor.COLOR_ORANGE));
    public static final SlabBlock MUD_BRICK_SLAB = slab("mud_brick_slab", stone(1.5F).mapColor(MapColor.DIRT));
    public static final StairBlock STONE_STAIRS = stairs("stone_stairs", stone(1.5F));
    public static final StairBlock COBBLESTONE_STAIRS = stairs("cobblestone_stairs", stone(2.0F));
    public static final StairBlock MOSSY_COBBLESTONE_STAIRS = stairs("mossy_cobblestone_stairs", stone(2.0F));
    public static final StairBlock STONE_BRICK_STAIRS = stairs("stone_brick_stairs", stone(1.5F));
    public static final StairBlock MOSSY_STONE_BRICK_STAIRS = stairs("mossy_stone_brick_stairs", stone(1.5F));
    public static final StairBlock POLISHED_ANDESITE_STAIRS = stairs("polished_andesite_stairs", stone(1.5F));
    public static final StairBlock COBBLED_DEEPSLATE_STAIRS = stairs("cobbled_deepslate_stairs", stone(3.5F).sound(SoundType.DEEPSLATE));
    public static final StairBlock POLISHED_DEEPSLATE_STAIRS = stairs("polished_deepslate_stairs", stone(3.5F).sound(SoundType.DEEPSLATE));
    public static final StairBlock DEEPSLATE_BRICK_STAIRS = stairs("deepslate_brick_stairs", stone(3.5F).sound(SoundType.DEEPSLATE));
    public static final StairBlock DEEPSLATE_TILE_STAIRS = stairs("deepslate_tile_stairs", stone(3.5F).sound(SoundType.DEEPSLATE));
    public static final StairBlock POLISHED_BLACKSTONE_BRICK_STAIRS = stairs("polished_blackstone_brick_stairs", stone(1.5F));
    public static final StairBlock SANDSTONE_STAIRS = stairs("sandstone_stairs", stone(0.8F).mapColor(MapColor.SAND));
    public static final StairBlock SMOOTH_SANDSTONE_STAIRS = stairs("smooth_sandstone_stairs", stone(2.0F).mapColor(MapColor.SAND));
    public static final StairBlock RED_SANDSTONE_STAIRS = stairs("red_sandstone_stairs", stone(0.8F).mapColor(MapColor.COLOR_ORANGE));
    public static final StairBlock SMOOTH_RED_SANDSTONE_STAIRS = stairs("smooth_red_sandstone_stairs", stone(2.0F).mapColor(MapColor.COLOR_ORANGE));
    public static final StairBlock MUD_BRICK_STAIRS = stairs("mud_brick_stairs", stone(1.5F).mapColor(MapColor.DIRT));
    /**
     * Walls are plain Blocks here with no post or connection states, unlike Minecraft's WallBlock.
     */
    public static final Block COBBLESTONE_WALL = reg("cobblestone_wall", stone(2.0F).partial());
    public static final Block MOSSY_COBBLESTONE_WALL = reg("mossy_cobblestone_wall", stone(2.0F).partial());
    public static final Block STONE_BRICK_WALL = reg("stone_brick_wall", stone(1.5F).partial());
    public static final Block MOSSY_STONE_BRICK_WALL = reg("mossy_stone_brick_wall", stone(1.5F).partial());
    public static final Block COBBLED_DEEPSLATE_WALL = reg("cobbled_deepslate_wall", stone(3.5F).sound(SoundType.DEEPSLATE).partial());
    public static final Block POLISHED_DEEPSLATE_WALL = reg("polished_deepslate_wall", stone(3.5F).sound(SoundType.DEEPSLATE).partial());
    public static final Block DEEPSLATE_BRICK_WALL = reg("deepslate_brick_wall", stone(3.5F).sound(SoundType.DEEPSLATE).partial());
    public static final Block POLISHED_BLACKSTONE_BRICK_WALL = reg("polished_blackstone_brick_wall", stone(1.5F).partial());
    public static final Block SANDSTONE_WALL = reg("sandstone_wall", stone(0.8F).partial());
    public static final Block RED_SANDSTONE_WALL = reg("red_sandstone_wall", stone(0.8F).partial());
    public static final Block MUD_BRICK_WALL = reg("mud_brick_wall", stone(1.5F).partial());
    // wood
    public static final Block OAK_PLANKS = planks("oak_planks");
    public static final Block SPRUCE_PLANKS = planks("spruce_planks");
    public static final Block BIRCH_PLANKS = planks("birch_planks");
    public static final Block JUNGLE_PLANKS = planks("jungle_planks");
    public static final Block ACACIA_PLANKS = planks("acacia_planks");
    public static final Block DARK_OAK_PLANKS = planks("dark_oak_planks");
    public static final RotatedPillarBlock OAK_LOG = log("oak_log");
    public static final RotatedPillarBlock SPRUCE_LOG = log("spruce_log");
    public static final RotatedPillarBlock BIRCH_LOG = log("birch_log");
    public static final RotatedPillarBlock JUNGLE_LOG = log("jungle_log");
    public static final RotatedPillarBlock ACACIA_LOG = log("acacia_log");
    public static final RotatedPillarBlock DARK_OAK_LOG = log("dark_oak_log");
    public static final RotatedPillarBlock MANGROVE_LOG = log("mangrove_log");
    public static final RotatedPillarBlock CHERRY_LOG = log("cherry_log");
    public static final RotatedPillarBlock PALE_OAK_LOG = log("pale_oak_log");
    public static final RotatedPillarBlock STRIPPED_OAK_LOG = log("stripped_oak_log");
    public static final RotatedPillarBlock STRIPPED_SPRUCE_LOG = log("stripped_spruce_log");
    public static final RotatedPillarBlock STRIPPED_JUNGLE_LOG = log("stripped_jungle_log");
    public static final RotatedPillarBlock STRIPPED_ACACIA_LOG = log("stripped_acacia_log");
    public static final RotatedPillarBlock STRIPPED_DARK_OAK_LOG = log("stripped_dark_oak_log");
    public static final RotatedPillarBlock STRIPPED_MANGROVE_LOG = log("stripped_mangrove_log");
    public static final LeavesBlock OAK_LEAVES = leaves("oak_leaves");
    public static final LeavesBlock SPRUCE_LEAVES = leaves("spruce_leaves");
    public static final LeavesBlock BIRCH_LEAVES = leaves("birch_leaves");
    public static final LeavesBlock JUNGLE_LEAVES = leaves("jungle_leaves");
    public static final LeavesBlock ACACIA_LEAVES = leaves("acacia_leaves");
    public static final LeavesBlock DARK_OAK_LEAVES = leaves("dark_oak_leaves");
    public static final LeavesBlock MANGROVE_LEAVES = leaves("mangrove_leaves");
    public static final LeavesBlock CHERRY_LEAVES = leaves("cherry_leaves");
    public static final LeavesBlock PALE_OAK_LEAVES = leaves("pale_oak_leaves");
    public static final SlabBlock OAK_SLAB = slab("oak_slab", wood(2.0F).tags(WOODEN_SLABS));
    public static final SlabBlock SPRUCE_SLAB = slab("spruce_slab", wood(2.0F).tags(WOODEN_SLABS));
    public static final SlabBlock JUNGLE_SLAB = slab("jungle_slab", wood(2.0F).tags(WOODEN_SLABS));
    public static final SlabBlock ACACIA_SLAB = slab("acacia_slab", wood(2.0F).tags(WOODEN_SLABS));
    public static final SlabBlock DARK_OAK_SLAB = slab("dark_oak_slab", wood(2.0F).tags(WOODEN_SLABS));
    public static final SlabBlock MANGROVE_SLAB = slab("mangrove_slab", wood(2.0F).tags(WOODEN_SLABS));
    public static final StairBlock OAK_STAIRS = stairs("oak_stairs", wood(2.0F).tags(WOODEN_STAIRS));
    public static final StairBlock SPRUCE_STAIRS = stairs("spruce_stairs", wood(2.0F).tags(WOODEN_STAIRS));
    public static final StairBlock JUNGLE_STAIRS = stairs("jungle_stairs", wood(2.0F).tags(WOODEN_STAIRS));
    public static final StairBlock ACACIA_STAIRS = stairs("acacia_stairs", wood(2.0F).tags(WOODEN_STAIRS));
    public static final StairBlock DARK_OAK_STAIRS = stairs("dark_oak_stairs", wood(2.0F).tags(WOODEN_STAIRS));
    public static final StairBlock MANGROVE_STAIRS = stairs("mangrove_stairs", wood(2.0F).tags(WOODEN_STAIRS));
    public static final Block OAK_FENCE = fence("oak_fence");
    public static final Block SPRUCE_FENCE = fence("spruce_fence");
    public static final Block JUNGLE_FENCE = fence("jungle_fence");
    public static final Block ACACIA_FENCE = fence("acacia_fence");
    public static final Block DARK_OAK_FENCE = fence("dark_oak_fence");
    public static final Block MANGROVE_FENCE = fence("mangrove_fence");
    public static final FenceGateBlock OAK_FENCE_GATE = gate("oak_fence_gate");
    public static final FenceGateBlock SPRUCE_FENCE_GATE = gate("spruce_fence_gate");
    public static final FenceGateBlock JUNGLE_FENCE_GATE = gate("jungle_fence_gate");
    public static final FenceGateBlock ACACIA_FENCE_GATE = gate("acacia_fence_gate");
    public static final FenceGateBlock DARK_OAK_FENCE_GATE = gate("dark_oak_fence_gate");
    public static final FenceGateBlock MANGROVE_FENCE_GATE = gate("mangrove_fence_gate");
    public static final DoorBlock OAK_DOOR = door("oak_door");
    public static final DoorBlock SPRUCE_DOOR = door("spruce_door");
    public static final DoorBlock JUNGLE_DOOR = door("jungle_door");
    public static final DoorBlock ACACIA_DOOR = door("acacia_door");
    public static final DoorBlock DARK_OAK_DOOR = door("dark_oak_door");
    public static final DoorBlock MANGROVE_DOOR = door("mangrove_door");
    public static final DoorBlock IRON_DOOR = reg("iron_door", p -> new DoorBlock(SoundEvents.IRON_DOOR_OPEN, SoundEvents.IRON_DOOR_CLOSE, p),
            metal(5.0F).partial().pushReaction(PushReaction.DESTROY));
    public static final TrapDoorBlock OAK_TRAPDOOR = trapdoor("oak_trapdoor");
    public static final TrapDoorBlock SPRUCE_TRAPDOOR = trapdoor("spruce_trapdoor");
    public static final TrapDoorBlock JUNGLE_TRAPDOOR = trapdoor("jungle_trapdoor");
    public static final TrapDoorBlock ACACIA_TRAPDOOR = trapdoor("acacia_trapdoor");
    public static final TrapDoorBlock DARK_OAK_TRAPDOOR = trapdoor("dark_oak_trapdoor");
    public static final TrapDoorBlock MANGROVE_TRAPDOOR = trapdoor("mangrove_trapdoor");
    public static final TrapDoorBlock IRON_TRAPDOOR = reg("iron_trapdoor", TrapDoorBlock::new, metal(5.0F).partial().tags(TRAPDOORS));
    public static final PressurePlateBlock OAK_PRESSURE_PLATE = plate("oak_pressure_plate");
    public static final PressurePlateBlock SPRUCE_PRESSURE_PLATE = plate("spruce_pressure_plate");
    public static final PressurePlateBlock JUNGLE_PRESSURE_PLATE = plate("jungle_pressure_plate");
    public static final PressurePlateBlock ACACIA_PRESSURE_PLATE = plate("acacia_pressure_plate");
    public static final PressurePlateBlock DARK_OAK_PRESSURE_PLATE = plate("dark_oak_pressure_plate");
    public static final StandingSignBlock OAK_SIGN = reg("oak_sign", StandingSignBlock::new, sign().tags(SIGNS));
    public static final WallSignBlock OAK_WALL_SIGN = wallSign("oak_wall_sign");
    public static final WallSignBlock SPRUCE_WALL_SIGN = wallSign("spruce_wall_sign");
    public static final WallSignBlock BIRCH_WALL_SIGN = wallSign("birch_wall_sign");
    public static final WallSignBlock JUNGLE_WALL_SIGN = wallSign("jungle_wall_sign");
    public static final WallSignBlock ACACIA_WALL_SIGN = wallSign("acacia_wall_sign");
    public static final WallSignBlock DARK_OAK_WALL_SIGN = wallSign("dark_oak_wall_sign");
    public static final WallSignBlock CRIMSON_WALL_SIGN = wallSign("crimson_wall_sign");
    public static final Block MANGROVE_ROOTS = reg("mangrove_roots", wood(0.7F).partial());
    public static final Block MUDDY_MANGROVE_ROOTS = reg("muddy_mangrove_roots", RotatedPillarBlock::new, soil(0.7F, SoundType.GRAVEL));
    public static final Block BOOKSHELF = reg("bookshelf", wood(1.5F));
    public static final ChiseledBookShelfBlock CHISELED_BOOKSHELF = reg("chiseled_bookshelf", ChiseledBookShelfBlock::new, wood(1.5F));
    public static final Block CRAFTING_TABLE = reg("crafting_table", wood(2.5F));
    public static final Block CARTOGRAPHY_TABLE = reg("cartography_table", wood(2.5F));
    public static final Block FLETCHING_TABLE = reg("fletching_table", wood(2.5F));
    public static final Block SMITHING_TABLE = reg("smithing_table", wood(2.5F));
    public static final Block LOOM = reg("loom", HorizontalDirectionalBlock::new, wood(2.5F));
    public static final Block LECTERN = reg("lectern", HorizontalDirectionalBlock::new, wood(2.5F).partial());
    public static final Block COMPOSTER = reg("composter", ComposterBlock::new, wood(0.6F).partial());
    public static final ChestBlock CHEST = reg("chest", ChestBlock::new, wood(2.5F).partial().blockEntity(ChestBlockEntity::new));
    public static final BarrelBlock BARREL = reg("barrel", BarrelBlock::new, wood(2.5F).blockEntity(BarrelBlockEntity::new));
    public static final LadderBlock LADDER = reg("ladder", LadderBlock::new, Properties.of().strength(0.4F).sound(SoundType.LADDER).partial()
            .pushReaction(PushReaction.DESTROY).tags(CLIMBABLE, MINEABLE_WITH_AXE));
    public static final ScaffoldingBlock SCAFFOLDING = reg("scaffolding", ScaffoldingBlock::new, Properties.of().instabreak().sound(SoundType.WOOD)
            .partial().pushReaction(PushReaction.DESTROY).tags(CLIMBABLE, MINEABLE_WITH_AXE));
    // metal and utility
    public static final IronBarsBlock IRON_BARS = reg("iron_bars", IronBarsBlock::new, metal(5.0F).partial());
    public static final RotatedPillarBlock IRON_CHAIN = reg("iron_chain", RotatedPillarBlock::new, metal(5.0F).sound(SoundType.CHAIN).partial());
    public static final Block ANVIL = reg("anvil", HorizontalDirectionalBlock::new, metal(5.0F).strength(5.0F, 1200.0F).sound(SoundType.ANVIL).partial());
    public static final BellBlock BELL = reg("bell", BellBlock::new, metal(5.0F).sound(SoundType.ANVIL).partial());
    public static final LanternBlock LANTERN = reg("lantern", LanternBlock::new, metal(3.5F).sound(SoundType.LANTERN).partial().forceSolidOff().lightLevel(s -> 15));
    public static final LanternBlock SOUL_LANTERN = reg("soul_lantern", LanternBlock::new, metal(3.5F).sound(SoundType.LANTERN).partial().forceSolidOff().lightLevel(s -> 10));
    /**
     * Minecraft's cauldron has a blast resistance of 2.0, not the 6.0 that stone() gives here.
     */
    public static final Block CAULDRON = reg("cauldron", stone(2.0F).partial());
    public static final LayeredCauldronBlock WATER_CAULDRON = reg("water_cauldron", LayeredCauldronBlock::new, stone(2.0F).partial().dropsLike(CAULDRON));
    public static final AbstractFurnaceBlock FURNACE = reg("furnace", AbstractFurnaceBlock::new, stone(3.5F));
    public static final AbstractFurnaceBlock BLAST_FURNACE = reg("blast_furnace", AbstractFurnaceBlock::new, stone(3.5F));
    public static final AbstractFurnaceBlock SMOKER = reg("smoker", AbstractFurnaceBlock::new, stone(3.5F));
    public static final GrindstoneBlock GRINDSTONE = reg("grindstone", GrindstoneBlock::new, stone(2.0F).partial());
    public static final Block STONECUTTER = reg("stonecutter", HorizontalDirectionalBlock::new, stone(3.5F).partial());
    public static final Block LODESTONE = reg("lodestone", stone(3.5F));
    public static final Block BEACON = reg("beacon", Properties.of().strength(3.0F).sound(SoundType.GLASS).lightLevel(s -> 15));
    public static final Block ENCHANTING_TABLE = reg("enchanting_table", stone(5.0F).strength(5.0F, 1200.0F).partial());
    /**
     * Gives no light here, where Minecraft's brewing stand gives light level 1.
     */
    public static final Block BREWING_STAND = reg("brewing_stand", metal(0.5F).partial());
    /**
     * Gives no light here, where Minecraft's ender chest gives light level 7.
     */
    public static final Block ENDER_CHEST = reg("ender_chest", HorizontalDirectionalBlock::new, stone(22.5F).strength(22.5F, 600.0F).partial());
    public static final Block JUKEBOX = reg("jukebox", wood(2.0F).strength(2.0F, 6.0F));
    public static final TargetBlock TARGET = reg("target", TargetBlock::new, Properties.of().strength(0.5F).sound(SoundType.GRASS).mapColor(MapColor.QUARTZ));
    /**
     * A plain Block here, so it cannot be primed or explode as Minecraft's TNT can.
     */
    public static final Block TNT = reg("tnt", Properties.of().instabreak().sound(SoundType.GRASS).mapColor(MapColor.FIRE).ignitedByLava());
    public static final Block RAIL = reg("rail", Properties.of().strength(0.7F).sound(SoundType.METAL).noCollision());
    public static final LeverBlock LEVER = reg("lever", LeverBlock::new, Properties.of().strength(0.5F).sound(SoundType.STONE).noCollision());
    public static final ButtonBlock STONE_BUTTON = reg("stone_button", ButtonBlock::new, Properties.of().strength(0.5F).noCollision());
    public static final Block END_ROD = reg("end_rod", Properties.of().instabreak().sound(SoundType.WOOD).partial().forceSolidOff().lightLevel(s -> 14));
    public static final Block GLASS = reg("glass", glass().tags(IMPERMEABLE));
    public static final IronBarsBlock GLASS_PANE = reg("glass_pane", IronBarsBlock::new, glass().partial());
    public static final ColoredBlocks<IronBarsBlock> STAINED_GLASS_PANE = colored("stained_glass_pane", c -> glass().partial(), IronBarsBlock::new);
    public static final Block HAY_BLOCK = reg("hay_block", RotatedPillarBlock::new, Properties.of().strength(0.5F).sound(SoundType.GRASS).mapColor(MapColor.COLOR_ORANGE)
            .ignitedByLava());
    public static final Block COBWEB = reg("cobweb", Properties.of().strength(4.0F).noCollision().forceSolidOn());
    public static final SkullBlock SKELETON_SKULL = reg("skeleton_skull", SkullBlock::new, skull());
    public static final SkullBlock WITHER_SKELETON_SKULL = reg("wither_skeleton_skull", SkullBlock::new, skull());
    public static final WallSkullBlock SKELETON_WALL_SKULL = reg("skeleton_wall_skull", WallSkullBlock::new, skull());
    public static final WallSkullBlock WITHER_SKELETON_WALL_SKULL = reg("wither_skeleton_wall_skull", WallSkullBlock::new, skull());
    public static final WallSkullBlock ZOMBIE_WALL_HEAD = reg("zombie_wall_head", WallSkullBlock::new, skull());
    // light and fire
    public static final TorchBlock TORCH = reg("torch", TorchBlock::new, torch(14));
    public static final WallTorchBlock WALL_TORCH = reg("wall_torch", WallTorchBlock::new, torch(14));
    public static final TorchBlock SOUL_TORCH = reg("soul_torch", TorchBlock::new, torch(10));
    public static final CampfireBlock CAMPFIRE = reg("campfire", CampfireBlock::new, wood(2.0F).partial().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0));
    public static final CampfireBlock SOUL_CAMPFIRE = reg("soul_campfire", CampfireBlock::new, wood(2.0F).partial().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 10 : 0));
    /**
     * Both fires use BaseFireBlock, which Minecraft keeps abstract; Minecraft's FireBlock and
     * SoulFireBlock spread and burn out, and the BaseFireBlock shown above does neither.
     */
    public static final BaseFireBlock FIRE = reg("fire", BaseFireBlock::new, fire(15));
    public static final BaseFireBlock SOUL_FIRE = reg("soul_fire", BaseFireBlock::new, fire(10));
    public static final CandleBlock CANDLE = reg("candle", CandleBlock::new, Properties.of().strength(0.1F).sound(SoundType.WOOL).partial().forceSolidOff()
            .lightLevel(s -> s.getValue(CandleBlock.LIT) ? 3 * s.getValue(CandleBlock.CANDLES) : 0));
    // plants
    public static final Block SHORT_GRASS = reg("short_grass", VegetationBlock::new, plant().replaceable().noLootTable().tags(REPLACEABLE_BY_TREES));
    public static final Block FERN = reg("fern", VegetationBlock::new, plant().replaceable().noLootTable().tags(REPLACEABLE_BY_TREES));
    public static final Block TALL_GRASS = reg("tall_grass", VegetationBlock::new, plant().replaceable().noLootTable().tags(REPLACEABLE_BY_TREES));
    public static final Block LARGE_FERN = reg("large_fern", VegetationBlock::new, plant().replaceable().noLootTable().tags(REPLACEABLE_BY_TREES));
    public static final Block DEAD_BUSH = reg("dead_bush", plant().replaceable().tags(REPLACEABLE_BY_TREES));
    /**
     * A plain Block here with no face states or growth, unlike Minecraft's VineBlock.
     */
    public static final Block VINE = reg("vine", plant().strength(0.2F).replaceable().noLootTable().tags(CLIMBABLE, REPLACEABLE_BY_TREES));
    public static final Block DANDELION = reg("dandelion", VegetationBlock::new, plant().tags(FLOWERS, SMALL_FLOWERS));
    public static final Block POPPY = reg("poppy", VegetationBlock::new, plant().tags(FLOWERS, SMALL_FLOWERS));
    public static final Block RED_TULIP = reg("red_tulip", VegetationBlock::new, plant().tags(FLOWERS, SMALL_FLOWERS));
    public static final Block BROWN_MUSHROOM = reg("brown_mushroom", plant());
    public static final Block RED_MUSHROOM = reg("red_mushroom", plant());
    public static final Block BROWN_MUSHROOM_BLOCK = reg("brown_mushroom_block", wood(0.2F));
    public static final Block RED_MUSHROOM_BLOCK = reg("red_mushroom_block", wood(0.2F));
    public static final Block MUSHROOM_STEM = reg("mushroom_stem", wood(0.2F));
    public static final Block AZALEA = reg("azalea", Properties.of().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT).partial());
    public static final Block FLOWERING_AZALEA = reg("flowering_azalea", Properties.of().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT).partial().tags(FLOWERS));
    public static final Block SUGAR_CANE = reg("sugar_cane", plant());
    public static final Block CACTUS = reg("cactus", Properties.of().strength(0.4F).sound(SoundType.WOOL).mapColor(MapColor.PLANT).partial());
    public static final Block BAMBOO = reg("bamboo", Properties.of().strength(1.0F).sound(SoundType.WOOD).mapColor(MapColor.PLANT).partial().tags(MINEABLE_WITH_AXE));
    public static final Block BAMBOO_SAPLING = reg("bamboo_sapling", plant().strength(1.0F));
    public static final Block LILY_PAD = reg("lily_pad", Properties.of().instabreak().sound(SoundType.GRASS).mapColor(MapColor.PLANT).partial().forceSolidOff());
    public static final Block SWEET_BERRY_BUSH = reg("sweet_berry_bush", VegetationBlock::new, plant());
    public static final Block COCOA = reg("cocoa", HorizontalDirectionalBlock::new, wood(0.2F).partial());
    public static final Block MELON = reg("melon", Properties.of().strength(1.0F).sound(SoundType.WOOD).mapColor(MapColor.PLANT).tags(MINEABLE_WITH_AXE));
    public static final Block PUMPKIN = reg("pumpkin", Properties.of().strength(1.0F).sound(SoundType.WOOD).mapColor(MapColor.COLOR_ORANGE).tags(MINEABLE_WITH_AXE));
    public static final Block CARVED_PUMPKIN = reg("carved_pumpkin", HorizontalDirectionalBlock::new, Properties.of().strength(1.0F).sound(SoundType.WOOD)
            .mapColor(MapColor.COLOR_ORANGE).tags(MINEABLE_WITH_AXE));
    public static final CropBlock WHEAT = reg("wheat", CropBlock::new, plant().tags(CROPS));
    public static final CropBlock CARROTS = reg("carrots", CropBlock::new, plant().tags(CROPS));
    public static final CropBlock POTATOES = reg("potatoes", CropBlock::new, plant().tags(CROPS));
    public static final CropBlock BEETROOTS = reg("beetroots", BeetrootBlock::new, plant().tags(CROPS));
    public static final SaplingBlock OAK_SAPLING = sapling("oak_sapling", () -> Blocks.OAK_LOG, () -> Blocks.OAK_LEAVES);
    public static final SaplingBlock SPRUCE_SAPLING = sapling("spruce_sapling", () -> Blocks.SPRUCE_LOG, () -> Blocks.SPRUCE_LEAVES);
    public static final SaplingBlock BIRCH_SAPLING = sapling("birch_sapling", () -> Blocks.BIRCH_LOG, () -> Blocks.BIRCH_LEAVES);
    public static final SaplingBlock JUNGLE_SAPLING = sapling("jungle_sapling", () -> Blocks.JUNGLE_LOG, () -> Blocks.JUNGLE_LEAVES);
    public static final SaplingBlock ACACIA_SAPLING = sapling("acacia_sapling", () -> Blocks.ACACIA_LOG, () -> Blocks.ACACIA_LEAVES);
    public static final SaplingBlock DARK_OAK_SAPLING = sapling("dark_oak_sapling", () -> Blocks.DARK_OAK_LOG, () -> Blocks.DARK_OAK_LEAVES);
    public static final SaplingBlock CHERRY_SAPLING = sapling("cherry_sapling", () -> Blocks.CHERRY_LOG, () -> Blocks.CHERRY_LEAVES);
    public static final SaplingBlock PALE_OAK_SAPLING = sapling("pale_oak_sapling", () -> Blocks.PALE_OAK_LOG, () -> Blocks.PALE_OAK_LEAVES);
    public static final SaplingBlock MANGROVE_PROPAGULE = sapling("mangrove_propagule", () -> Blocks.MANGROVE_LOG, () -> Blocks.MANGROVE_LEAVES);
    public static final FlowerPotBlock POTTED_DANDELION = pot("potted_dandelion", () -> DANDELION);
    public static final FlowerPotBlock POTTED_POPPY = pot("potted_poppy", () -> POPPY);
    public static final FlowerPotBlock POTTED_RED_TULIP = pot("potted_red_tulip", () -> RED_TULIP);
    public static final FlowerPotBlock POTTED_OAK_SAPLING = pot("potted_oak_sapling", () -> OAK_SAPLING);
    public static final FlowerPotBlock POTTED_SPRUCE_SAPLING = pot("potted_spruce_sapling", () -> SPRUCE_SAPLING);
    public static final FlowerPotBlock POTTED_JUNGLE_SAPLING = pot("potted_jungle_sapling", () -> JUNGLE_SAPLING);
    public static final FlowerPotBlock POTTED_ACACIA_SAPLING = pot("potted_acacia_sapling", () -> ACACIA_SAPLING);
    // one per dye colour
    public static final ColoredBlocks<Block> WOOL = colored("wool", c -> Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava().tags(BlockTags.WOOL), Block::new);
    public static final ColoredBlocks<CarpetBlock> CARPET = colored("carpet", c -> Properties.of().strength(0.1F).sound(SoundType.WOOL).partial()
            .forceSolidOff().ignitedByLava().tags(WOOL_CARPETS), CarpetBlock::new);
    public static final CarpetBlock MOSS_CARPET = reg("moss_carpet", CarpetBlock::new, Properties.of().strength(0.1F).sound(SoundType.GRASS).partial().forceSolidOff());
    public static final ColoredBlocks<BedBlock> BED = coloredBy("bed", c -> Properties.of().strength(0.2F).sound(SoundType.WOOD).partial().ignitedByLava(), BedBlock::new);
    public static final ColoredBlocks<BannerBlock> BANNER = coloredBy("banner", c -> banner(), BannerBlock::new);
    public static final ColoredBlocks<WallBannerBlock> WALL_BANNER = coloredBy("wall_banner", c -> banner(), WallBannerBlock::new);

    private static <B extends Block> B reg(String name, Function<Properties, B> make, Properties props) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key.identifier(), make.apply(props.setId(key)));
    }

    private static Block reg(String name, Properties props) { return reg(name, Block::new, props); }

    private static <B extends Block> ColoredBlocks<B> colored(String name, Function<net.minecraft.world.item.DyeColor, Properties> props,
                                                             Function<Properties, B> make) {
        return new ColoredBlocks<>(c -> reg(c.getSerializedName() + "_" + name, make, props.apply(c)));
    }

    private static <B extends Block> ColoredBlocks<B> coloredBy(String name, Function<net.minecraft.world.item.DyeColor, Properties> props,
                                                               java.util.function.BiFunction<net.minecraft.world.item.DyeColor, Properties, B> make) {
        return new ColoredBlocks<>(c -> reg(c.getSerializedName() + "_" + name, p -> make.apply(c, p), props.apply(c)));
    }

    private static Properties stone(float hardness) {
        return Properties.of().strength(hardness, 6.0F).sound(SoundType.STONE).mapColor(MapColor.STONE)
                .instrument(NoteBlockInstrument.BASEDRUM).requiresCorrectToolForDrops().tags(MINEABLE_WITH_PICKAXE);
    }

    private static Properties metal(float hardness) {
        return Properties.of().strength(hardness, 6.0F).sound(SoundType.METAL).mapColor(MapColor.METAL)
                .requiresCorrectToolForDrops().tags(MINEABLE_WITH_PICKAXE);
    }

    private static Properties wood(float hardness) {
        return Properties.of().strength(hardness, 3.0F).sound(SoundType.WOOD).mapColor(MapColor.WOOD)
                .instrument(NoteBlockInstrument.BASS).ignitedByLava().tags(MINEABLE_WITH_AXE);
    }

    private static Properties soil(float hardness, SoundType sound) {
        return loose(hardness, sound).mapColor(MapColor.DIRT).tags(BlockTags.DIRT, SUBSTRATE_OVERWORLD);
    }

    private static Properties loose(float hardness, SoundType sound) {
        return Properties.of().strength(hardness).sound(sound).tags(MINEABLE_WITH_SHOVEL);
    }

    private static Properties plant() {
        return Properties.of().instabreak().noCollision().sound(SoundType.GRASS).mapColor(MapColor.PLANT).pushReaction(PushReaction.DESTROY).ignitedByLava();
    }

    private static Properties liquid() {
        return Properties.of().strength(100.0F).noCollision().replaceable().noLootTable().pushReaction(PushReaction.DESTROY).tags(REPLACEABLE_BY_TREES);
    }

    /**
     * noLootTable means glass and panes drop nothing even with silk touch, which in Minecraft
     * yields the block.
     */
    private static Properties glass() {
        return Properties.of().strength(0.3F).sound(SoundType.GLASS).instrument(NoteBlockInstrument.HAT).noOcclusion().noLootTable();
    }

    private static Properties torch(int light) {
        return Properties.of().instabreak().noCollision().sound(SoundType.WOOD).lightLevel(s -> light).pushReaction(PushReaction.DESTROY);
    }

    private static Properties fire(int light) {
        return Properties.of().instabreak().noCollision().replaceable().noLootTable().mapColor(MapColor.FIRE).lightLevel(s -> light)
                .pushReaction(PushReaction.DESTROY).tags(BlockTags.FIRE);
    }

    private static Properties sign() {
        return Properties.of().strength(1.0F).noCollision().sound(SoundType.WOOD).mapColor(MapColor.WOOD).ignitedByLava()
                .blockEntity(SignBlockEntity::new).tags(MINEABLE_WITH_AXE);
    }

    private static Properties banner() {
        return Properties.of().strength(1.0F).noCollision().sound(SoundType.WOOD).ignitedByLava().blockEntity(BannerBlockEntity::new).tags(MINEABLE_WITH_AXE);
    }

    private static Properties skull() {
        return Properties.of().strength(1.0F).partial().forceSolidOff().pushReaction(PushReaction.DESTROY);
    }

    /**
     * Ores get stone()'s blast resistance of 6.0 here, where Minecraft's ores have 3.0; no
     * experience range is passed, and getDrops yields the ore block itself, where Minecraft's loot
     * tables give raw iron, coal, diamonds and the like unless silk touch is used.
     */
    private static DropExperienceBlock ore(String name, float hardness, int tier) {
        Properties p = stone(hardness);
        if (name.startsWith("deepslate")) p.sound(SoundType.DEEPSLATE).mapColor(MapColor.DEEPSLATE);
        if (tier >= 1) p.tags(INCORRECT_FOR_WOODEN_TOOL, INCORRECT_FOR_GOLD_TOOL);
        if (tier >= 2) p.tags(INCORRECT_FOR_STONE_TOOL, INCORRECT_FOR_COPPER_TOOL);
        return reg(name, DropExperienceBlock::new, p);
    }

    private static Block planks(String name) { return reg(name, wood(2.0F).tags(PLANKS)); }

    /**
     * wood(2.0F) gives logs a blast resistance of 3.0, where Minecraft's logs have 2.0.
     */
    private static RotatedPillarBlock log(String name) { return reg(name, RotatedPillarBlock::new, wood(2.0F).tags(LOGS)); }

    /**
     * noLootTable makes leaves drop nothing, where Minecraft's loot tables drop saplings and
     * sticks, and apples from oak and dark oak.
     */
    private static LeavesBlock leaves(String name) {
        return reg(name, LeavesBlock::new, Properties.of().strength(0.2F).sound(SoundType.GRASS).mapColor(MapColor.PLANT).noOcclusion()
                .ignitedByLava().noLootTable().tags(LEAVES, REPLACEABLE_BY_TREES));
    }

    private static SlabBlock slab(String name, Properties base) { return reg(name, SlabBlock::new, base.partial()); }

    private static StairBlock stairs(String name, Properties base) { return reg(name, StairBlock::new, base.partial()); }

    /**
     * Fences are plain Blocks with no connection states, unlike Minecraft's FenceBlock.
     */
    private static Block fence(String name) { return reg(name, wood(2.0F).partial().tags(WOODEN_FENCES)); }

    private static FenceGateBlock gate(String name) { return reg(name, FenceGateBlock::new, wood(2.0F).partial().tags(FENCE_GATES)); }

    /**
     * Takes the open and close sounds directly, where Minecraft's DoorBlock takes a BlockSetType.
     */
    private static DoorBlock door(String name) {
        return reg(name, p -> new DoorBlock(sound("wooden_door_open"), sound("wooden_door_close"), p),
                wood(3.0F).partial().pushReaction(PushReaction.DESTROY).tags(WOODEN_DOORS));
    }

    private static TrapDoorBlock trapdoor(String name) { return reg(name, TrapDoorBlock::new, wood(3.0F).partial().tags(WOODEN_TRAPDOORS, TRAPDOORS)); }

    private static PressurePlateBlock plate(String name) { return reg(name, PressurePlateBlock::new, wood(0.5F).noCollision().pushReaction(PushReaction.DESTROY)); }

    private static WallSignBlock wallSign(String name) { return reg(name, WallSignBlock::new, sign().tags(SIGNS, WALL_SIGNS)); }

    /**
     * Minecraft's SaplingBlock takes a TreeGrower; this stub's takes suppliers of the log and
     * leaves blocks.
     */
    private static SaplingBlock sapling(String name, java.util.function.Supplier<Block> log, java.util.function.Supplier<Block> leaves) {
        return reg(name, p -> new SaplingBlock(log, leaves, p), plant());
    }

    private static FlowerPotBlock pot(String name, java.util.function.Supplier<Block> plant) {
        return reg(name, p -> new FlowerPotBlock(plant, p), Properties.of().instabreak().partial().forceSolidOff().pushReaction(PushReaction.DESTROY));
    }

    private static SoundEvent sound(String name) { return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name)); }
}
