/*
 * Supplies the blocks, colours and web density that shape a dungeon of each of four themes. Fixed
 * pieces such as shell, pillar, slab, post, altar, crumble and cracked return one block per theme.
 * Wall, floor, prop and rubble instead draw a single roll of 0 to 9 from the caller's RandomSource
 * and pick by cumulative cut-offs, so their weights are counted out of ten. Chain, web, bars and
 * chiseledShelf give the same block for every theme. The directional helpers apply whatever facing
 * the caller passes. No state is kept beyond the two final fields.
 */
package ru.elnofen.core.dungeon;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChiseledBookShelfBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Each constant carries a key for its translation entry and the dye colour of its wall banner.
 */
public enum DungeonTheme {
    CRYPT("crypt", DyeColor.BLACK),
    NEST("nest", DyeColor.GREEN),
    LAIR("lair", DyeColor.GRAY),
    FORGE("forge", DyeColor.RED);

    /**
     * The suffix that translationKey joins to a fixed prefix, so FORGE yields
     * elnofen.dungeon.theme.forge.
     */
    public final String key;
    /**
     * Read only by banner, which uses it to pick the wall banner block.
     */
    public final DyeColor bannerColor;

    DungeonTheme(String key, DyeColor bannerColor) {
        this.key = key;
        this.bannerColor = bannerColor;
    }

    public String translationKey() {
        return "elnofen.dungeon.theme." + key;
    }

    /**
     * Kept apart from bannerColor, so CRYPT pairs a black banner with a white bar and LAIR a gray
     * banner with a blue bar.
     */
    public BossEvent.BossBarColor barColor() {
        return switch (this) {
            case CRYPT -> BossEvent.BossBarColor.WHITE;
            case NEST -> BossEvent.BossBarColor.GREEN;
            case LAIR -> BossEvent.BossBarColor.BLUE;
            case FORGE -> BossEvent.BossBarColor.RED;
        };
    }

    /**
     * For CRYPT, rolls 0-5 give stone bricks (60%), 6-7 mossy (20%) and 8-9 cracked (20%). LAIR
     * cuts at 7 and 9 instead, giving 70/20/10.
     */
    public BlockState wall(RandomSource random) {
        int roll = random.nextInt(10);
        return switch (this) {
            case CRYPT -> (roll < 6 ? Blocks.STONE_BRICKS : roll < 8 ? Blocks.MOSSY_STONE_BRICKS : Blocks.CRACKED_STONE_BRICKS).defaultBlockState();
            case NEST -> (roll < 6 ? Blocks.DEEPSLATE_BRICKS : roll < 8 ? Blocks.COBBLED_DEEPSLATE : Blocks.CRACKED_DEEPSLATE_BRICKS).defaultBlockState();
            case LAIR -> (roll < 7 ? Blocks.COBBLESTONE : roll < 9 ? Blocks.MOSSY_COBBLESTONE : Blocks.STONE_BRICKS).defaultBlockState();
            case FORGE -> (roll < 6 ? Blocks.POLISHED_BLACKSTONE_BRICKS : roll < 8 ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS : Blocks.BLACKSTONE).defaultBlockState();
        };
    }

    /**
     * NEST and FORGE have only two outcomes. NEST gives deepslate tiles on rolls 0-7 and moss on
     * 8-9, and FORGE gives nether bricks on 0-6 and basalt on 7-9.
     */
    public BlockState floor(RandomSource random) {
        int roll = random.nextInt(10);
        return switch (this) {
            case CRYPT -> (roll < 6 ? Blocks.STONE_BRICKS : roll < 8 ? Blocks.COBBLESTONE : Blocks.MOSSY_COBBLESTONE).defaultBlockState();
            case NEST -> (roll < 8 ? Blocks.DEEPSLATE_TILES : Blocks.MOSS_BLOCK).defaultBlockState();
            case LAIR -> (roll < 6 ? Blocks.COBBLESTONE : roll < 8 ? Blocks.STONE_BRICKS : Blocks.MOSSY_COBBLESTONE).defaultBlockState();
            case FORGE -> (roll < 7 ? Blocks.NETHER_BRICKS : Blocks.BASALT).defaultBlockState();
        };
    }

    /**
     * Fixed counterpart of wall, where each result equals that theme's most likely wall block.
     */
    public BlockState shell() {
        return switch (this) {
            case CRYPT -> Blocks.STONE_BRICKS.defaultBlockState();
            case NEST -> Blocks.DEEPSLATE_BRICKS.defaultBlockState();
            case LAIR -> Blocks.COBBLESTONE.defaultBlockState();
            case FORGE -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        };
    }

    public BlockState pillar() {
        return switch (this) {
            case CRYPT -> Blocks.CHISELED_STONE_BRICKS.defaultBlockState();
            case NEST -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case LAIR -> Blocks.POLISHED_ANDESITE.defaultBlockState();
            case FORGE -> Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState();
        };
    }

    /**
     * HALF is pinned to BOTTOM, so only the facing varies. The direction must be horizontal,
     * because setValue throws on a value that StairBlock.FACING does not allow; the same holds for
     * the skull, banner and sign helpers.
     */
    public BlockState stairs(Direction facing) {
        Block chosen = switch (this) {
            case CRYPT -> Blocks.STONE_BRICK_STAIRS;
            case NEST -> Blocks.DEEPSLATE_TILE_STAIRS;
            case LAIR -> Blocks.COBBLESTONE_STAIRS;
            case FORGE -> Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS;
        };
        return chosen.defaultBlockState().setValue(StairBlock.FACING, facing).setValue(StairBlock.HALF, Half.BOTTOM);
    }

    public BlockState slab() {
        return switch (this) {
            case CRYPT -> Blocks.STONE_BRICK_SLAB.defaultBlockState();
            case NEST -> Blocks.DEEPSLATE_BRICK_SLAB.defaultBlockState();
            case LAIR -> Blocks.COBBLESTONE_SLAB.defaultBlockState();
            case FORGE -> Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState();
        };
    }

    public BlockState post() {
        return switch (this) {
            case CRYPT -> Blocks.STONE_BRICK_WALL.defaultBlockState();
            case NEST -> Blocks.DEEPSLATE_BRICK_WALL.defaultBlockState();
            case LAIR -> Blocks.COBBLESTONE_WALL.defaultBlockState();
            case FORGE -> Blocks.POLISHED_BLACKSTONE_BRICK_WALL.defaultBlockState();
        };
    }

    /**
     * CRYPT is the only theme with the soul lantern. The flag chooses between the hanging and the
     * standing form.
     */
    public BlockState lantern(boolean hanging) {
        Block chosen = switch (this) {
            case CRYPT -> Blocks.SOUL_LANTERN;
            case NEST -> Blocks.LANTERN;
            case LAIR -> Blocks.LANTERN;
            case FORGE -> Blocks.LANTERN;
        };
        return chosen.defaultBlockState().setValue(LanternBlock.HANGING, hanging);
    }

    /**
     * The axis is fixed to Y so the chain stands vertically, whatever the theme.
     */
    public BlockState chain() {
        return Blocks.IRON_CHAIN.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
    }

    public BlockState web() {
        return Blocks.COBWEB.defaultBlockState();
    }

    /**
     * CRYPT and NEST share the skeleton skull, while LAIR's zombie head is still set through
     * WallSkullBlock.FACING.
     */
    public BlockState wallSkull(Direction facing) {
        Block chosen = switch (this) {
            case CRYPT -> Blocks.SKELETON_WALL_SKULL;
            case NEST -> Blocks.SKELETON_WALL_SKULL;
            case LAIR -> Blocks.ZOMBIE_WALL_HEAD;
            case FORGE -> Blocks.WITHER_SKELETON_WALL_SKULL;
        };
        return chosen.defaultBlockState().setValue(WallSkullBlock.FACING, facing);
    }

    /**
     * FORGE is the only theme whose pools are lava; the other three get water.
     */
    public BlockState pool() {
        return this == FORGE ? Blocks.LAVA.defaultBlockState() : Blocks.WATER.defaultBlockState();
    }

    public BlockState bars() {
        return Blocks.IRON_BARS.defaultBlockState();
    }

    /**
     * NEST swaps the bookshelf for a moss block.
     */
    public BlockState shelf() {
        return this == NEST ? Blocks.MOSS_BLOCK.defaultBlockState() : Blocks.BOOKSHELF.defaultBlockState();
    }

    /**
     * The size of the slot list bounds nextInt, so the index is always valid. Exactly one random
     * slot is set to occupied, and the others keep their default value.
     */
    public BlockState chiseledShelf(RandomSource random) {
        int slot = random.nextInt(ChiseledBookShelfBlock.SLOT_OCCUPIED_PROPERTIES.size());
        return Blocks.CHISELED_BOOKSHELF.defaultBlockState()
                .setValue(ChiseledBookShelfBlock.SLOT_OCCUPIED_PROPERTIES.get(slot), true);
    }

    /**
     * Unlike the exhaustive switches elsewhere, this one has a default. CRYPT and LAIR both get
     * the enchanting table, and a newly added constant would get it too without a compile error.
     */
    public BlockState altar() {
        return switch (this) {
            case NEST -> Blocks.SCULK_CATALYST.defaultBlockState();
            case FORGE -> Blocks.CRYING_OBSIDIAN.defaultBlockState();
            default -> Blocks.ENCHANTING_TABLE.defaultBlockState();
        };
    }

    /**
     * The banner block is chosen by bannerColor through pick and then turned to the given facing.
     */
    public BlockState banner(Direction facing) {
        return Blocks.WALL_BANNER.pick(bannerColor).defaultBlockState()
                .setValue(WallBannerBlock.FACING, facing);
    }

    /**
     * CRYPT and LAIR share dark oak, NEST uses spruce and FORGE uses crimson.
     */
    public BlockState sign(Direction facing) {
        Block chosen = switch (this) {
            case CRYPT -> Blocks.DARK_OAK_WALL_SIGN;
            case NEST -> Blocks.SPRUCE_WALL_SIGN;
            case LAIR -> Blocks.DARK_OAK_WALL_SIGN;
            case FORGE -> Blocks.CRIMSON_WALL_SIGN;
        };
        return chosen.defaultBlockState().setValue(WallSignBlock.FACING, facing);
    }

    /**
     * The long chains give some props two rolls in ten and others one. For LAIR, roll 4 gives the
     * fletching table, 7 the campfire, 8 the loom and 9 the target. Only default states come back,
     * so props keep their default facing.
     */
    public BlockState prop(RandomSource random) {
        int roll = random.nextInt(10);
        Block chosen = switch (this) {
            case CRYPT -> roll < 3 ? Blocks.BONE_BLOCK : roll < 5 ? Blocks.CANDLE : roll < 7 ? Blocks.SKELETON_SKULL : roll < 9 ? Blocks.CAULDRON : Blocks.LECTERN;
            case NEST -> roll < 5 ? Blocks.COBWEB : roll < 8 ? Blocks.MOSS_BLOCK : Blocks.SCULK;
            case LAIR -> roll < 2 ? Blocks.BARREL : roll < 4 ? Blocks.CRAFTING_TABLE : roll < 5 ? Blocks.FLETCHING_TABLE : roll < 7 ? Blocks.HAY_BLOCK : roll < 8 ? Blocks.CAMPFIRE : roll < 9 ? Blocks.LOOM : Blocks.TARGET;
            case FORGE -> roll < 2 ? Blocks.ANVIL : roll < 4 ? Blocks.BLAST_FURNACE : roll < 5 ? Blocks.SMITHING_TABLE : roll < 7 ? Blocks.GILDED_BLACKSTONE : roll < 8 ? Blocks.SOUL_CAMPFIRE : roll < 9 ? Blocks.GRINDSTONE : Blocks.MAGMA_BLOCK;
        };
        return chosen.defaultBlockState();
    }

    /**
     * For NEST and FORGE this follows the floor materials (deepslate tiles, nether bricks),
     * whereas cracked follows their wall bricks.
     */
    public BlockState crumble() {
        return switch (this) {
            case CRYPT, LAIR -> Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
            case NEST -> Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState();
            case FORGE -> Blocks.CRACKED_NETHER_BRICKS.defaultBlockState();
        };
    }

    /**
     * Each theme returns the cracked form of its shell block, except LAIR, which returns mossy
     * cobblestone.
     */
    public BlockState cracked() {
        return switch (this) {
            case CRYPT -> Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
            case NEST -> Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState();
            case LAIR -> Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            case FORGE -> Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        };
    }

    /**
     * NEST rolls 0-5 give cobbled deepslate, 6-8 deepslate bricks, and only roll 9 gives tuff.
     */
    public BlockState rubble(RandomSource random) {
        int roll = random.nextInt(10);
        return switch (this) {
            case CRYPT -> (roll < 5 ? Blocks.COBBLESTONE : roll < 8 ? Blocks.STONE_BRICKS : Blocks.MOSSY_COBBLESTONE).defaultBlockState();
            case NEST -> (roll < 6 ? Blocks.COBBLED_DEEPSLATE : roll < 9 ? Blocks.DEEPSLATE_BRICKS : Blocks.TUFF).defaultBlockState();
            case LAIR -> (roll < 6 ? Blocks.COBBLESTONE : roll < 9 ? Blocks.MOSSY_COBBLESTONE : Blocks.ANDESITE).defaultBlockState();
            case FORGE -> (roll < 5 ? Blocks.BLACKSTONE : roll < 8 ? Blocks.POLISHED_BLACKSTONE_BRICKS : Blocks.BASALT).defaultBlockState();
        };
    }

    /**
     * NEST's 0.22 is the highest value, and FORGE returns zero.
     */
    public float webDensity() {
        return switch (this) {
            case CRYPT -> 0.06F;
            case NEST -> 0.22F;
            case LAIR -> 0.03F;
            case FORGE -> 0.0F;
        };
    }
}
