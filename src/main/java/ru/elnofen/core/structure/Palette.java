/*
 * Builds immutable sets of building materials for a village from a villager type, a build level
 * and an optional style, adornment set and heraldry colour, then offers helpers that place those
 * materials through a StructureBuilder. The main of overload clamps the level, normalizes the
 * type, fills a private Builder with the type's wood, stone, house, fabric and light blocks,
 * applies the style's overrides and the heraldry colour in that order, and freezes the result. The
 * other of overloads only supply defaults before delegating to it. The placement helpers read the
 * frozen fields and the adornment set, so one palette yields consistent signs, lights, banners,
 * shutters and chimneys across every structure built with it.
 */
package ru.elnofen.core.structure;

import java.util.EnumSet;

import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.ColonyState;

/**
 * One look for the whole village: wood family, stone family, roof, the
 * house's own material, light, bedding colour, carpet.
 *
 * <p>Every type picks its materials over the three levels, so a settlement
 * keeps one face from level 1 to level 3 while the materials step up.
 * {@link #of(String, int)} answers for a plain palette; {@link #of(ColonyState, int)}
 * derives one with the colony's style, heraldry and adornments baked in.
 */
public final class Palette {

    /** Point name marking a step. */
    public static final String STEP_POINT = "step";

    /**
     * Always one of the seven names normalize can return.
     */
    public final String type;
    /**
     * Clamped by of to the range 1 to 3, so the level checks below only ever see those values.
     */
    public final int level;
    /**
     * Never null: of replaces a null style with BASIC.
     */
    public final Style style;
    /**
     * Read only through has; palettes made from a villager type alone get an empty set, so flower,
     * eaveLight, runner and banner without always place nothing.
     */
    private final EnumSet<Adornment> adornments;

    // --- wood (post, log, slab, gate, sapling...) ----------------------------
    public final Block planks;
    public final Block log;
    public final Block strippedLog;
    public final Block stairs;
    public final Block slab;
    public final Block fence;
    public final Block fenceGate;
    public final Block door;
    public final Block trapdoor;
    public final Block pressurePlate;
    public final Block sapling;
    public final Block pottedSapling;
    /**
     * A glass pane for every type, replaced by iron bars under the FORTRESS style.
     */
    public final Block window;

    // --- stone (shell, retaining wall, foundation, paving) -------------------
    public final Block wall;
    public final Block wallStairs;
    public final Block wallSlab;
    public final Block wallPost;
    /**
     * Fixed per type and level; FORTRESS forces cobbled deepslate.
     */
    public final Block foundation;
    /**
     * BRICK replaces this from level 2 with bricks, or terracotta for desert and savanna.
     */
    public final Block floor;
    /** Accent block for details. */
    public final Block accent;
    /**
     * BRICK paves with bricks from level 2 regardless of type.
     */
    public final Block path;

    // --- the houses themselves -----------------------------------------------
    public final Block houseWall;
    public final Block roofStairs;
    public final Block roofSlab;
    /**
     * Full block used to fill the roof body; LEVY makes it a hay block.
     */
    public final Block roofFiller;
    /** Set-dressing on roofs: a skull for RAIDER, a snow layer in snow villages, moss carpet in jungle. Null for none. */
    @Nullable public final BlockState roofDecor;

    /**
     * Only TORCH, LANTERN or SOUL_LANTERN is ever assigned, and lanternLight tells the two kinds
     * apart by comparing against TORCH.
     */
    public final Block light;

    // --- fabric (beds, wool, carpet) -----------------------------------------
    public final DyeColor color;
    public final Block bed;
    public final Block bedAlt;
    public final Block wool;
    public final Block carpet;

    /**
     * Copies every builder field, so styled and the heraldry colour must already be applied before
     * this runs.
     */
    private Palette(Builder b) {
        this.type = b.type; this.level = b.level; this.style = b.style; this.adornments = b.adornments;
        planks = b.planks; log = b.log; strippedLog = b.strippedLog; stairs = b.stairs; slab = b.slab;
        fence = b.fence; fenceGate = b.fenceGate; door = b.door; trapdoor = b.trapdoor;
        pressurePlate = b.pressurePlate; sapling = b.sapling; pottedSapling = b.pottedSapling;
        window = b.window;
        wall = b.wall; wallStairs = b.wallStairs; wallSlab = b.wallSlab; wallPost = b.wallPost;
        foundation = b.foundation; floor = b.floor; accent = b.accent; path = b.path;
        houseWall = b.houseWall; roofStairs = b.roofStairs; roofSlab = b.roofSlab;
        roofFiller = b.roofFiller; roofDecor = b.roofDecor;
        light = b.light; color = b.color; bed = b.bed; bedAlt = b.bedAlt; wool = b.wool; carpet = b.carpet;
    }

    /** Maps a villager type to one of the known palette types, defaulting to plains. */
    public static String normalize(String villagerType) {
        // A null type maps to plains rather than failing.
        if (villagerType == null) return "plains";
        // The match is exact and case-sensitive, so "Desert" or any unlisted name such as "mesa"
        // becomes plains.
        return switch (villagerType) {
            case "desert", "savanna", "taiga", "snow", "jungle", "swamp" -> villagerType;
            default -> "plains";
        };
    }

    /**
     * A plain palette: BASIC style, no adornments and the type's own fabric colour.
     */
    public static Palette of(String villagerType, int level) {
        return of(villagerType, level, EnumSet.noneOf(Adornment.class));
    }

    /** Palette for a colony, using its style, adornments and heraldry colour. */
    public static Palette of(ColonyState colony, int level) {
        // Takes the style from the colony itself; the three-argument form lets a caller force
        // another style.
        return of(colony, level, Style.of(colony));
    }

    public static Palette of(ColonyState colony, int level, Style style) {
        // The colony's villager type is passed raw and normalized later; its heraldry base colour
        // becomes the palette's fabric colour.
        return of(colony.villagerType, level, Adornment.of(colony), style, colony.heraldry().baseColor());
    }

    public static Palette of(String villagerType, int level, EnumSet<Adornment> adornments) {
        return of(villagerType, level, adornments, Style.BASIC, null);
    }

    public static Palette of(String villagerType, int level, EnumSet<Adornment> adornments, Style style) {
        return of(villagerType, level, adornments, style, null);
    }

    /**
     * Materials are set in a fixed order: type blocks first, then the window, then style
     * overrides, then the heraldry colour, so later steps can overwrite or copy earlier ones.
     */
    public static Palette of(String villagerType, int level, EnumSet<Adornment> adornments,
                             Style style, @Nullable DyeColor banner) {
        // Clamps the level: 5 becomes min(3, 5) = 3, and 0 becomes max(1, 0) = 1.
        int l = Math.max(1, Math.min(3, level));
        String t = normalize(villagerType);
        Builder b = new Builder(t, l);
        b.adornments = adornments;
        // A null style falls back to BASIC, which styled leaves untouched.
        b.style = style != null ? style : Style.BASIC;
        b.banner = banner;
        // Each branch sets the wood, stone, house and fabric groups and the light, so no builder
        // field except the window and banner is left unset after it.
        switch (t) {
            case "desert" -> {
                b.wood(Blocks.OAK_PLANKS, Blocks.OAK_LOG, Blocks.STRIPPED_OAK_LOG, Blocks.OAK_STAIRS,
                        Blocks.OAK_SLAB, Blocks.OAK_FENCE, Blocks.OAK_FENCE_GATE, Blocks.OAK_DOOR,
                        Blocks.OAK_TRAPDOOR, Blocks.OAK_PRESSURE_PLATE, Blocks.OAK_SAPLING,
                        Blocks.POTTED_OAK_SAPLING);
                // Wall posts and foundations stay plain sandstone at every level; only the other
                // stone pieces step up to cut and smooth sandstone.
                b.stone(pick(l, Blocks.SANDSTONE, Blocks.CUT_SANDSTONE, Blocks.SMOOTH_SANDSTONE),
                        pick(l, Blocks.SANDSTONE_STAIRS, Blocks.SANDSTONE_STAIRS, Blocks.SMOOTH_SANDSTONE_STAIRS),
                        pick(l, Blocks.SANDSTONE_SLAB, Blocks.CUT_SANDSTONE_SLAB, Blocks.SMOOTH_SANDSTONE_SLAB),
                        Blocks.SANDSTONE_WALL,
                        Blocks.SANDSTONE,
                        pick(l, Blocks.SANDSTONE, Blocks.CUT_SANDSTONE, Blocks.SMOOTH_SANDSTONE),
                        pick(l, Blocks.CHISELED_SANDSTONE, Blocks.CHISELED_SANDSTONE, Blocks.TERRACOTTA),
                        pick(l, Blocks.SANDSTONE, Blocks.CUT_SANDSTONE, Blocks.SMOOTH_SANDSTONE));
                // The roof steps to smooth sandstone from level 2, ahead of the walls, which reach
                // smooth sandstone only at level 3.
                b.house(pick(l, Blocks.SANDSTONE, Blocks.CUT_SANDSTONE, Blocks.SMOOTH_SANDSTONE),
                        pick(l, Blocks.SANDSTONE_STAIRS, Blocks.SMOOTH_SANDSTONE_STAIRS, Blocks.SMOOTH_SANDSTONE_STAIRS),
                        pick(l, Blocks.SANDSTONE_SLAB, Blocks.SMOOTH_SANDSTONE_SLAB, Blocks.SMOOTH_SANDSTONE_SLAB),
                        pick(l, Blocks.SANDSTONE, Blocks.CUT_SANDSTONE, Blocks.SMOOTH_SANDSTONE), null);
                b.colors(DyeColor.ORANGE, Blocks.BED.orange(), Blocks.BED.yellow(),
                        Blocks.WOOL.orange(), Blocks.CARPET.orange());
                // Torches at level 1 and lanterns from level 2, the same light ladder most types
                // use.
                b.light = pick(l, Blocks.TORCH, Blocks.LANTERN, Blocks.LANTERN);
            }
            case "savanna" -> {
                b.wood(Blocks.ACACIA_PLANKS, Blocks.ACACIA_LOG, Blocks.STRIPPED_ACACIA_LOG, Blocks.ACACIA_STAIRS,
                        Blocks.ACACIA_SLAB, Blocks.ACACIA_FENCE, Blocks.ACACIA_FENCE_GATE, Blocks.ACACIA_DOOR,
                        Blocks.ACACIA_TRAPDOOR, Blocks.ACACIA_PRESSURE_PLATE, Blocks.ACACIA_SAPLING,
                        Blocks.POTTED_ACACIA_SAPLING);
                // Starts from cobblestone at level 1 and moves to red sandstone from level 2.
                b.stone(pick(l, Blocks.COBBLESTONE, Blocks.RED_SANDSTONE, Blocks.SMOOTH_RED_SANDSTONE),
                        pick(l, Blocks.COBBLESTONE_STAIRS, Blocks.RED_SANDSTONE_STAIRS, Blocks.SMOOTH_RED_SANDSTONE_STAIRS),
                        pick(l, Blocks.COBBLESTONE_SLAB, Blocks.RED_SANDSTONE_SLAB, Blocks.SMOOTH_RED_SANDSTONE_SLAB),
                        pick(l, Blocks.COBBLESTONE_WALL, Blocks.RED_SANDSTONE_WALL, Blocks.RED_SANDSTONE_WALL),
                        pick(l, Blocks.COBBLESTONE, Blocks.RED_SANDSTONE, Blocks.RED_SANDSTONE),
                        pick(l, Blocks.ACACIA_PLANKS, Blocks.ACACIA_PLANKS, Blocks.TERRACOTTA),
                        pick(l, Blocks.TERRACOTTA, Blocks.DYED_TERRACOTTA.orange(), Blocks.CHISELED_RED_SANDSTONE),
                        pick(l, Blocks.DIRT_PATH, Blocks.RED_SAND, Blocks.RED_SANDSTONE));
                // Acacia planks at levels 1 and 2 and terracotta at level 3; RAIDER's plank check
                // therefore only matches at the lower levels.
                b.house(pick(l, Blocks.ACACIA_PLANKS, Blocks.ACACIA_PLANKS, Blocks.TERRACOTTA),
                        pick(l, Blocks.ACACIA_STAIRS, Blocks.ACACIA_STAIRS, Blocks.RED_SANDSTONE_STAIRS),
                        pick(l, Blocks.ACACIA_SLAB, Blocks.ACACIA_SLAB, Blocks.RED_SANDSTONE_SLAB),
                        pick(l, Blocks.ACACIA_PLANKS, Blocks.ACACIA_PLANKS, Blocks.RED_SANDSTONE), null);
                b.colors(DyeColor.ORANGE, Blocks.BED.orange(), Blocks.BED.yellow(),
                        Blocks.WOOL.orange(), Blocks.CARPET.orange());
                b.light = pick(l, Blocks.TORCH, Blocks.LANTERN, Blocks.LANTERN);
            }
            case "taiga", "snow" -> {
                // Snow and taiga share spruce wood and differ only in stone, roof decor, colours
                // and level 3 light.
                boolean snow = t.equals("snow");
                b.wood(Blocks.SPRUCE_PLANKS, Blocks.SPRUCE_LOG, Blocks.STRIPPED_SPRUCE_LOG, Blocks.SPRUCE_STAIRS,
                        Blocks.SPRUCE_SLAB, Blocks.SPRUCE_FENCE, Blocks.SPRUCE_FENCE_GATE, Blocks.SPRUCE_DOOR,
                        Blocks.SPRUCE_TRAPDOOR, Blocks.SPRUCE_PRESSURE_PLATE, Blocks.SPRUCE_SAPLING,
                        Blocks.POTTED_SPRUCE_SAPLING);
                // Snow villages reach polished deepslate at level 3, taiga reaches polished
                // andesite.
                if (snow) {
                    b.stone(pick(l, Blocks.COBBLESTONE, Blocks.STONE_BRICKS, Blocks.POLISHED_DEEPSLATE),
                            pick(l, Blocks.COBBLESTONE_STAIRS, Blocks.STONE_BRICK_STAIRS, Blocks.POLISHED_DEEPSLATE_STAIRS),
                            pick(l, Blocks.COBBLESTONE_SLAB, Blocks.STONE_BRICK_SLAB, Blocks.POLISHED_DEEPSLATE_SLAB),
                            pick(l, Blocks.COBBLESTONE_WALL, Blocks.STONE_BRICK_WALL, Blocks.POLISHED_DEEPSLATE_WALL),
                            pick(l, Blocks.COBBLESTONE, Blocks.COBBLESTONE, Blocks.STONE_BRICKS),
                            pick(l, Blocks.SPRUCE_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.POLISHED_DEEPSLATE),
                            pick(l, Blocks.MOSSY_COBBLESTONE, Blocks.CHISELED_STONE_BRICKS, Blocks.CHISELED_DEEPSLATE),
                            pick(l, Blocks.DIRT_PATH, Blocks.GRAVEL, Blocks.STONE_BRICKS));
                } else {
                    b.stone(pick(l, Blocks.COBBLESTONE, Blocks.STONE_BRICKS, Blocks.POLISHED_ANDESITE),
                            pick(l, Blocks.COBBLESTONE_STAIRS, Blocks.STONE_BRICK_STAIRS, Blocks.POLISHED_ANDESITE_STAIRS),
                            pick(l, Blocks.COBBLESTONE_SLAB, Blocks.STONE_BRICK_SLAB, Blocks.POLISHED_ANDESITE_SLAB),
                            pick(l, Blocks.COBBLESTONE_WALL, Blocks.STONE_BRICK_WALL, Blocks.STONE_BRICK_WALL),
                            pick(l, Blocks.COBBLESTONE, Blocks.COBBLESTONE, Blocks.STONE_BRICKS),
                            pick(l, Blocks.SPRUCE_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.POLISHED_ANDESITE),
                            pick(l, Blocks.MOSSY_COBBLESTONE, Blocks.MOSSY_STONE_BRICKS, Blocks.CHISELED_STONE_BRICKS),
                            pick(l, Blocks.DIRT_PATH, Blocks.GRAVEL, Blocks.STONE_BRICKS));
                }
                // The walls stay spruce planks at every level; the roof turns to deepslate tiles
                // at level 3, and snow adds a one-layer snow decor that ridgeDecor later skips.
                b.house(Blocks.SPRUCE_PLANKS,
                        pick(l, Blocks.SPRUCE_STAIRS, Blocks.SPRUCE_STAIRS, Blocks.DEEPSLATE_TILE_STAIRS),
                        pick(l, Blocks.SPRUCE_SLAB, Blocks.SPRUCE_SLAB, Blocks.DEEPSLATE_TILE_SLAB),
                        pick(l, Blocks.SPRUCE_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.DEEPSLATE_TILES),
                        snow ? Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 1) : null);
                if (snow) {
                    b.colors(DyeColor.WHITE, Blocks.BED.white(), Blocks.BED.lightBlue(),
                            Blocks.WOOL.white(), Blocks.CARPET.lightBlue());
                    // Snow villages switch to soul lanterns at level 3.
                    b.light = pick(l, Blocks.TORCH, Blocks.LANTERN, Blocks.SOUL_LANTERN);
                } else {
                    b.colors(DyeColor.GREEN, Blocks.BED.green(), Blocks.BED.brown(),
                            Blocks.WOOL.green(), Blocks.CARPET.green());
                    b.light = pick(l, Blocks.TORCH, Blocks.LANTERN, Blocks.LANTERN);
                }
            }
            case "jungle" -> {
                b.wood(Blocks.JUNGLE_PLANKS, Blocks.JUNGLE_LOG, Blocks.STRIPPED_JUNGLE_LOG, Blocks.JUNGLE_STAIRS,
                        Blocks.JUNGLE_SLAB, Blocks.JUNGLE_FENCE, Blocks.JUNGLE_FENCE_GATE, Blocks.JUNGLE_DOOR,
                        Blocks.JUNGLE_TRAPDOOR, Blocks.JUNGLE_PRESSURE_PLATE, Blocks.JUNGLE_SAPLING,
                        Blocks.POTTED_JUNGLE_SAPLING);
                // Mossy stone at the lower levels gives way to plain stone bricks at level 3.
                b.stone(pick(l, Blocks.MOSSY_COBBLESTONE, Blocks.MOSSY_STONE_BRICKS, Blocks.STONE_BRICKS),
                        pick(l, Blocks.MOSSY_COBBLESTONE_STAIRS, Blocks.MOSSY_STONE_BRICK_STAIRS, Blocks.STONE_BRICK_STAIRS),
                        pick(l, Blocks.MOSSY_COBBLESTONE_SLAB, Blocks.MOSSY_STONE_BRICK_SLAB, Blocks.STONE_BRICK_SLAB),
                        pick(l, Blocks.MOSSY_COBBLESTONE_WALL, Blocks.MOSSY_STONE_BRICK_WALL, Blocks.STONE_BRICK_WALL),
                        pick(l, Blocks.MOSSY_COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.STONE_BRICKS),
                        pick(l, Blocks.JUNGLE_PLANKS, Blocks.JUNGLE_PLANKS, Blocks.MOSSY_STONE_BRICKS),
                        pick(l, Blocks.MOSS_BLOCK, Blocks.CHISELED_STONE_BRICKS, Blocks.CHISELED_STONE_BRICKS),
                        pick(l, Blocks.DIRT_PATH, Blocks.GRAVEL, Blocks.STONE_BRICKS));
                // Moss carpet is the roof decor at every level and, not being snow, also goes on
                // ridges.
                b.house(Blocks.JUNGLE_PLANKS,
                        pick(l, Blocks.JUNGLE_STAIRS, Blocks.JUNGLE_STAIRS, Blocks.MOSSY_STONE_BRICK_STAIRS),
                        pick(l, Blocks.JUNGLE_SLAB, Blocks.JUNGLE_SLAB, Blocks.MOSSY_STONE_BRICK_SLAB),
                        pick(l, Blocks.JUNGLE_PLANKS, Blocks.JUNGLE_PLANKS, Blocks.MOSSY_STONE_BRICKS),
                        Blocks.MOSS_CARPET.defaultBlockState());
                b.colors(DyeColor.LIME, Blocks.BED.lime(), Blocks.BED.green(),
                        Blocks.WOOL.lime(), Blocks.CARPET.lime());
                b.light = pick(l, Blocks.TORCH, Blocks.LANTERN, Blocks.LANTERN);
            }
            case "swamp" -> {
                // Planks are dark oak, so wallSign picks a dark oak sign, while the other wood
                // pieces are mangrove.
                b.wood(Blocks.DARK_OAK_PLANKS, Blocks.DARK_OAK_LOG, Blocks.STRIPPED_MANGROVE_LOG, Blocks.MANGROVE_STAIRS,
                        Blocks.MANGROVE_SLAB, Blocks.MANGROVE_FENCE, Blocks.MANGROVE_FENCE_GATE, Blocks.MANGROVE_DOOR,
                        Blocks.MANGROVE_TRAPDOOR, Blocks.DARK_OAK_PRESSURE_PLATE, Blocks.OAK_SAPLING,
                        Blocks.POTTED_OAK_SAPLING);
                // Stairs, slab and wall post are mud brick at every level; only the wall,
                // foundation, floor, accent and path change with the level.
                b.stone(pick(l, Blocks.PACKED_MUD, Blocks.MUD_BRICKS, Blocks.MUD_BRICKS),
                        Blocks.MUD_BRICK_STAIRS,
                        Blocks.MUD_BRICK_SLAB,
                        Blocks.MUD_BRICK_WALL,
                        pick(l, Blocks.COBBLESTONE, Blocks.MUD_BRICKS, Blocks.MUD_BRICKS),
                        pick(l, Blocks.DARK_OAK_PLANKS, Blocks.DARK_OAK_PLANKS, Blocks.MUD_BRICKS),
                        pick(l, Blocks.MOSSY_COBBLESTONE, Blocks.MOSSY_STONE_BRICKS, Blocks.CHISELED_STONE_BRICKS),
                        pick(l, Blocks.DIRT_PATH, Blocks.GRAVEL, Blocks.MUD_BRICKS));
                b.house(pick(l, Blocks.DARK_OAK_PLANKS, Blocks.DARK_OAK_PLANKS, Blocks.MUD_BRICKS),
                        pick(l, Blocks.DARK_OAK_STAIRS, Blocks.MANGROVE_STAIRS, Blocks.MUD_BRICK_STAIRS),
                        pick(l, Blocks.DARK_OAK_SLAB, Blocks.MANGROVE_SLAB, Blocks.MUD_BRICK_SLAB),
                        pick(l, Blocks.DARK_OAK_PLANKS, Blocks.DARK_OAK_PLANKS, Blocks.MUD_BRICKS), null);
                b.colors(DyeColor.GREEN, Blocks.BED.green(), Blocks.BED.purple(),
                        Blocks.WOOL.green(), Blocks.CARPET.green());
                b.light = pick(l, Blocks.TORCH, Blocks.LANTERN, Blocks.SOUL_LANTERN);
            }
            // Reached only for "plains", since normalize turns every other unknown name into that.
            default -> {  // plains
                b.wood(Blocks.OAK_PLANKS, Blocks.OAK_LOG, Blocks.STRIPPED_OAK_LOG, Blocks.OAK_STAIRS,
                        Blocks.OAK_SLAB, Blocks.OAK_FENCE, Blocks.OAK_FENCE_GATE, Blocks.OAK_DOOR,
                        Blocks.OAK_TRAPDOOR, Blocks.OAK_PRESSURE_PLATE, Blocks.OAK_SAPLING,
                        Blocks.POTTED_OAK_SAPLING);
                b.stone(pick(l, Blocks.COBBLESTONE, Blocks.STONE_BRICKS, Blocks.POLISHED_ANDESITE),
                        pick(l, Blocks.COBBLESTONE_STAIRS, Blocks.STONE_BRICK_STAIRS, Blocks.POLISHED_ANDESITE_STAIRS),
                        pick(l, Blocks.COBBLESTONE_SLAB, Blocks.STONE_BRICK_SLAB, Blocks.POLISHED_ANDESITE_SLAB),
                        pick(l, Blocks.COBBLESTONE_WALL, Blocks.STONE_BRICK_WALL, Blocks.STONE_BRICK_WALL),
                        pick(l, Blocks.COBBLESTONE, Blocks.COBBLESTONE, Blocks.STONE_BRICKS),
                        pick(l, Blocks.OAK_PLANKS, Blocks.OAK_PLANKS, Blocks.POLISHED_ANDESITE),
                        pick(l, Blocks.MOSSY_COBBLESTONE, Blocks.CHISELED_STONE_BRICKS, Blocks.CHISELED_STONE_BRICKS),
                        pick(l, Blocks.DIRT_PATH, Blocks.GRAVEL, Blocks.STONE_BRICKS));
                // The roof moves from oak to spruce at level 2 and to deepslate tiles at level 3
                // while the walls stay oak planks.
                b.house(Blocks.OAK_PLANKS,
                        pick(l, Blocks.OAK_STAIRS, Blocks.SPRUCE_STAIRS, Blocks.DEEPSLATE_TILE_STAIRS),
                        pick(l, Blocks.OAK_SLAB, Blocks.SPRUCE_SLAB, Blocks.DEEPSLATE_TILE_SLAB),
                        pick(l, Blocks.OAK_PLANKS, Blocks.OAK_PLANKS, Blocks.DEEPSLATE_TILES), null);
                b.colors(DyeColor.RED, Blocks.BED.red(), Blocks.BED.white(),
                        Blocks.WOOL.red(), Blocks.CARPET.red());
                b.light = pick(l, Blocks.TORCH, Blocks.LANTERN, Blocks.LANTERN);
            }
        }
        // Set after the type switch and before styled so that FORTRESS can replace it with iron
        // bars.
        b.window = Blocks.GLASS_PANE;
        // Must follow the type switch: GALLERY copies the wood pieces and RAIDER compares against
        // the type's planks.
        styled(b, t, l);
        if (b.banner != null) b.color = b.banner;   // the heraldry colour wins over the type's fabric colour
        return new Palette(b);
    }

    /** Applies the style's overrides on top of the type's materials. */
    private static void styled(Builder b, String type, int level) {
        // Desert and savanna swap brick and dark oak choices for terracotta and red sandstone.
        boolean sandy = type.equals("desert") || type.equals("savanna");
        // Each case overwrites only some fields; everything else keeps the type's choice.
        switch (b.style) {
            case BRICK -> {   // brick accents (terracotta in sandy types), brick paving from level 2
                b.accent = sandy ? Blocks.TERRACOTTA : Blocks.BRICKS;
                // At level 1 BRICK changes only the accent.
                if (level >= 2) {
                    b.path = Blocks.BRICKS;
                    b.floor = sandy ? Blocks.TERRACOTTA : Blocks.BRICKS;
                }
            }
            case ARCHITECT -> {           // one roof family, chiseled accents from level 2
                // The whole roof group is replaced, so the type's roof ladder over the levels no
                // longer applies.
                if (sandy) {
                    b.roofStairs = Blocks.RED_SANDSTONE_STAIRS;
                    b.roofSlab   = Blocks.RED_SANDSTONE_SLAB;
                    b.roofFiller = Blocks.RED_SANDSTONE;
                } else {
                    b.roofStairs = Blocks.DARK_OAK_STAIRS;
                    b.roofSlab   = Blocks.DARK_OAK_SLAB;
                    b.roofFiller = Blocks.DARK_OAK_PLANKS;
                }
                // At level 1 the type's accent stays.
                b.accent = level >= 2 ? Blocks.CHISELED_STONE_BRICKS : b.accent;
            }
            case FORTRESS -> {    // deepslate walls and iron-bar windows
                // Level 1 uses cobbled deepslate, levels 2 and 3 deepslate bricks; the stairs,
                // slab and post below follow the same split.
                b.wall = level >= 2 ? Blocks.DEEPSLATE_BRICKS : Blocks.COBBLED_DEEPSLATE;
                b.wallStairs = level >= 2 ? Blocks.DEEPSLATE_BRICK_STAIRS : Blocks.COBBLED_DEEPSLATE_STAIRS;
                b.wallSlab = level >= 2 ? Blocks.DEEPSLATE_BRICK_SLAB : Blocks.COBBLED_DEEPSLATE_SLAB;
                b.wallPost = level >= 2 ? Blocks.DEEPSLATE_BRICK_WALL : Blocks.COBBLED_DEEPSLATE_WALL;
                b.accent = Blocks.CHISELED_DEEPSLATE;
                b.foundation = Blocks.COBBLED_DEEPSLATE;
                b.window = Blocks.IRON_BARS;
                // Only at level 3 do house walls turn to stone, matching houseWallOrStone, which
                // also returns stone there.
                if (level >= 3) b.houseWall = Blocks.DEEPSLATE_TILES;
            }
            case GALLERY -> {   // wall trim taken from the wood family
                // Copies the wood pieces set by the type switch, so a spruce type gets spruce
                // fence posts as wall posts.
                b.wallPost = b.fence;
                b.wallSlab = b.slab;
                b.wallStairs = b.stairs;
                b.accent = b.strippedLog;
            }
            case RAIDER -> {      // dark oak throughout
                // only house walls and roofs that were made of the type's planks switch to dark oak
                boolean woodenHouse = b.houseWall == b.planks;
                boolean woodenRoof = b.roofFiller == b.planks;
                b.planks = Blocks.DARK_OAK_PLANKS;
                b.log = Blocks.DARK_OAK_LOG;
                b.strippedLog = Blocks.STRIPPED_DARK_OAK_LOG;
                b.stairs = Blocks.DARK_OAK_STAIRS;
                b.slab = Blocks.DARK_OAK_SLAB;
                b.fence = Blocks.DARK_OAK_FENCE;
                b.fenceGate = Blocks.DARK_OAK_FENCE_GATE;
                b.door = Blocks.DARK_OAK_DOOR;
                b.trapdoor = Blocks.DARK_OAK_TRAPDOOR;
                b.pressurePlate = Blocks.DARK_OAK_PRESSURE_PLATE;
                if (woodenHouse) b.houseWall = Blocks.DARK_OAK_PLANKS;
                if (woodenRoof) {
                    b.roofStairs = Blocks.DARK_OAK_STAIRS;
                    b.roofSlab = Blocks.DARK_OAK_SLAB;
                    b.roofFiller = Blocks.DARK_OAK_PLANKS;
                }
                // Replaces any type decor, including snow and moss, so ridgeDecor places skulls on
                // ridges too.
                b.roofDecor = Blocks.SKELETON_SKULL.defaultBlockState();
                // A soul lantern makes lanternLight true at every level, including level 1.
                b.light = Blocks.SOUL_LANTERN;
            }
            case LEVY -> {   // oak throughout, hay roofs, torches
                // Overrides wood, walls and roof whatever the type, but keeps the type's sapling,
                // stone and colours.
                b.planks = Blocks.OAK_PLANKS;
                b.log = Blocks.OAK_LOG;
                b.strippedLog = Blocks.STRIPPED_OAK_LOG;
                b.stairs = Blocks.OAK_STAIRS;
                b.slab = Blocks.OAK_SLAB;
                b.fence = Blocks.OAK_FENCE;
                b.fenceGate = Blocks.OAK_FENCE_GATE;
                b.door = Blocks.OAK_DOOR;
                b.trapdoor = Blocks.OAK_TRAPDOOR;
                b.pressurePlate = Blocks.OAK_PRESSURE_PLATE;
                b.houseWall = Blocks.OAK_PLANKS;
                b.roofStairs = Blocks.OAK_STAIRS;
                b.roofSlab = Blocks.OAK_SLAB;
                // The roof body becomes hay while its stairs and slabs stay oak.
                b.roofFiller = Blocks.HAY_BLOCK;
                // A torch makes lanternLight false, so every light helper falls back to torches.
                b.light = Blocks.TORCH;
            }
            // BASIC and any other style leave the type's materials unchanged.
            case null, default -> {}
        }
    }

    /** Rows of stone under a wall; styles other than BASIC, LEVY and GALLERY get at least one. */
    public int stoneRows(int level) {
        // The base count comes from HallKit; if it returns 0, BRICK, ARCHITECT, FORTRESS and
        // RAIDER get 1 while BASIC, LEVY and GALLERY keep 0.
        int r = HallKit.stoneRows(level);
        return (style == Style.BASIC || style == Style.LEVY || style == Style.GALLERY) ? r : Math.max(1, r);
    }

    private static Block pick(int level, Block l1, Block l2, Block l3) {
        // With level 2 this returns l2; level 1 returns l1 and level 3 returns l3, and of has
        // already clamped the level to that range.
        return level >= 3 ? l3 : level == 2 ? l2 : l1;
    }

    /** Whether the palette has this adornment. */
    public boolean has(Adornment a) { return adornments.contains(a); }

    /** Post material: stripped logs from level 2, plain logs below. */
    public Block post() { return level >= 2 ? strippedLog : log; }

    /** Stone wall block from level 3, the house wall below. */
    public Block houseWallOrStone() {
        // Under FORTRESS both branches give deepslate at level 3, since the style changes wall and
        // houseWall alike.
        return level >= 3 ? wall : houseWall;
    }

    /** Iron bars from level 2, fence at level 1. */
    public Block barsWindow() {
        // At level 1 the type's fence stands in for bars.
        return level >= 2 ? Blocks.IRON_BARS : fence;
    }

    /** Whether the palette's light is a lantern rather than a torch. */
    public boolean lanternLight() {
        // Compares identity with TORCH, so a LANTERN or SOUL_LANTERN counts as a lantern and
        // LEVY's torch does not.
        return light != Blocks.TORCH;
    }

    /** Standing lantern where the palette lights one, torch elsewhere. */
    public StructureBuilder light(StructureBuilder b, int x, int y, int z) {
        // The HANGING property is set only when the light is a lantern block; torches go through
        // the builder's own torch call.
        return lanternLight() ? b.decor(x, y, z, light.defaultBlockState().setValue(LanternBlock.HANGING, false))
                : b.torch(x, y, z);
    }

    /** Hanging lantern: the palette's own, or a plain lantern when the palette uses torches. */
    public StructureBuilder hangingLight(StructureBuilder b, int x, int y, int z) {
        // Torch palettes still hang a plain lantern, since a torch cannot hang.
        Block lantern = lanternLight() ? light : Blocks.LANTERN;
        return b.decor(x, y, z, lantern.defaultBlockState().setValue(LanternBlock.HANGING, true));
    }

    /** Hanging lantern where the palette uses lanterns, otherwise a wall torch facing {@code facing}. */
    public StructureBuilder wallLight(StructureBuilder b, int x, int y, int z, Direction facing) {
        // Lantern palettes hang their lantern at the given spot and ignore facing.
        return lanternLight() ? hangingLight(b, x, y, z)
                : b.decor(x, y, z, Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, facing));
    }

    /** Marks a step point; {@code facing} is not used. */
    public StructureBuilder step(StructureBuilder b, int x, int y, int z, Direction facing) {
        // Only the named point is recorded at the position; no block is placed.
        return b.point(STEP_POINT, x, y, z);
    }

    /** Places the roof decor, if the palette has one. */
    public StructureBuilder roofDecor(StructureBuilder b, int x, int y, int z) {
        // Returns the builder unchanged when the type and style gave no decor, for example desert
        // with BASIC.
        return roofDecor == null ? b : b.decor(x, y, z, roofDecor);
    }

    /** {@link #roofDecor}, except that snow layers are skipped. */
    public StructureBuilder ridgeDecor(StructureBuilder b, int x, int y, int z) {
        // Snow is placed only by roofDecor, so a snow palette leaves its ridges bare while moss
        // and skulls still go on them.
        return roofDecor == null || roofDecor.is(Blocks.SNOW)
                ? b : b.decor(x, y, z, roofDecor);
    }

    /** Wall banner in the palette colour. */
    public BlockState wallBanner(Direction facing) {
        // Uses color, which may be the heraldry colour rather than the type's.
        return Blocks.WALL_BANNER.pick(color).defaultBlockState()
                .setValue(WallBannerBlock.FACING, facing);
    }

    /** Standing banner in the palette colour. */
    public BlockState banner(int rotation) {
        // The rotation must lie in the banner's sixteen-step range, 0 to 15.
        return Blocks.BANNER.pick(color).defaultBlockState()
                .setValue(BannerBlock.ROTATION, rotation);
    }

    /**
     * The default state of the palette's carpet block, used by runner.
     */
    public BlockState carpet() { return carpet.defaultBlockState(); }

    /** Wall sign matching the palette's planks, oak by default. */
    public Block wallSign() {
        // Matches the current planks by identity, so RAIDER's dark oak and LEVY's oak decide the
        // sign, and any planks without a match get an oak sign.
        if (planks == Blocks.SPRUCE_PLANKS) return Blocks.SPRUCE_WALL_SIGN;
        if (planks == Blocks.ACACIA_PLANKS) return Blocks.ACACIA_WALL_SIGN;
        if (planks == Blocks.JUNGLE_PLANKS) return Blocks.JUNGLE_WALL_SIGN;
        if (planks == Blocks.DARK_OAK_PLANKS) return Blocks.DARK_OAK_WALL_SIGN;
        if (planks == Blocks.BIRCH_PLANKS) return Blocks.BIRCH_WALL_SIGN;
        return Blocks.OAK_WALL_SIGN;
    }

    /** A wall sign facing {@code facing}, marked with a sign point. */
    public StructureBuilder signboard(StructureBuilder b, int x, int y, int z, Direction facing) {
        // Places the sign first and then records the sign point at the same position.
        b.decor(x, y, z, wallSign().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing));
        // The point name "sign" is fixed, unlike STEP_POINT, which is a public constant.
        return b.point("sign", x, y, z);
    }

    /** An open bottom-half trapdoor as a shutter, marked with a shutter point. */
    public StructureBuilder shutter(StructureBuilder b, int x, int y, int z, Direction facing) {
        // Uses the palette's trapdoor, so RAIDER shutters are dark oak and LEVY shutters oak.
        b.trapdoor(x, y, z, trapdoor, facing, Half.BOTTOM, true);
        return b.point("shutter", x, y, z);
    }

    /** Lamp post: the stone wall post from level 3, fence below. */
    public Block lampPost() {
        // Under FORTRESS the level 3 post is a deepslate brick wall.
        return level >= 3 ? wallPost : fence;
    }

    /** Potted flower where the palette has flowers: poppy from level 3, dandelion below. */
    public StructureBuilder flower(StructureBuilder b, int x, int y, int z) {
        // Without the FLOWERS adornment nothing is placed, whatever the level.
        return has(Adornment.FLOWERS) ? b.decor(x, y, z,
                level >= 3 ? Blocks.POTTED_POPPY : Blocks.POTTED_DANDELION) : b;
    }

    /** A wall banner when {@code always} is set or the palette has banners. */
    public StructureBuilder banner(StructureBuilder b, int x, int y, int z, Direction facing, boolean always) {
        // Passing always as true places the banner even when the adornment set lacks BANNERS.
        return !always && !has(Adornment.BANNERS) ? b : b.decor(x, y, z, wallBanner(facing));
    }

    /** A hanging light where the palette has lanterns. */
    public StructureBuilder eaveLight(StructureBuilder b, int x, int y, int z) {
        // Needs the LANTERNS adornment; the light kind then comes from hangingLight, so torch
        // palettes get a plain lantern.
        return has(Adornment.LANTERNS) ? hangingLight(b, x, y, z) : b;
    }

    /** A carpet runner at y = 1 where the palette has paving. */
    public StructureBuilder runner(StructureBuilder b, int x1, int z1, int x2, int z2) {
        // The runner always lies at y = 1 across the rectangle from (x1, z1) to (x2, z2), whatever
        // floor height the caller uses.
        return has(Adornment.PAVING) ? b.fillDecor(x1, 1, z1, x2, 1, z2, carpet()) : b;
    }

    /** Front light: a hanging lantern at wall height, or a north-facing wall torch at y = 3. */
    public StructureBuilder facadeLight(StructureBuilder b, int x, int wallH) {
        // Both branches use z = -1; the lantern hangs at wallH, while the torch is fixed at y = 3
        // and faces north.
        return lanternLight() ? hangingLight(b, x, wallH, -1)
                : b.wallTorch(x, 3, -1, Direction.NORTH);
    }

    /** A wall stack topped with a lit signal campfire. */
    public StructureBuilder chimney(StructureBuilder b, int x, int z, int y1, int y2) {
        // Fills the column from y1 to y2 with the stone wall block, so FORTRESS chimneys are
        // deepslate.
        b.fill(x, y1, z, x, y2, z, wall);
        // The lit signal campfire sits one block above the top of the stack, at y2 + 1.
        return b.replace(x, y2 + 1, z, Blocks.CAMPFIRE.defaultBlockState()
                .setValue(CampfireBlock.FACING, Direction.NORTH)
                .setValue(CampfireBlock.LIT, true)
                .setValue(CampfireBlock.SIGNAL_FIRE, true));
    }

    /** Mutable carrier, frozen into an immutable {@link Palette}. */
    private static final class Builder {
        /**
         * Already normalized by of before construction.
         */
        final String type;
        /**
         * Already clamped to 1 to 3 by of.
         */
        final int level;
        /**
         * Defaults match the plain palette, though of assigns both style and adornments before
         * use.
         */
        Style style = Style.BASIC;
        /**
         * Null keeps the type's fabric colour; otherwise of copies it into color after styled
         * runs.
         */
        DyeColor banner;
        EnumSet<Adornment> adornments = EnumSet.noneOf(Adornment.class);

        Block planks, log, strippedLog, stairs, slab, fence, fenceGate, door, trapdoor, pressurePlate,
                sapling, pottedSapling, window;
        Block wall, wallStairs, wallSlab, wallPost, foundation, floor, accent, path;
        Block houseWall, roofStairs, roofSlab, roofFiller;
        /**
         * May stay null, meaning the roof gets no decor.
         */
        BlockState roofDecor;
        Block light;
        DyeColor color;
        Block bed, bedAlt, wool, carpet;

        /**
         * Every block field starts null until the type switch fills it.
         */
        Builder(String type, int level) { this.type = type; this.level = level; }

        /**
         * Arguments are positional, so every caller must pass the twelve wood pieces in exactly
         * this order.
         */
        void wood(Block planks, Block log, Block stripped, Block stairs, Block slab, Block fence,
                  Block gate, Block door, Block trapdoor, Block plate, Block sapling, Block potted) {
            this.planks = planks; this.log = log; this.strippedLog = stripped; this.stairs = stairs;
            this.slab = slab; this.fence = fence; this.fenceGate = gate; this.door = door;
            this.trapdoor = trapdoor; this.pressurePlate = plate; this.sapling = sapling;
            this.pottedSapling = potted;
        }

        /**
         * Callers pass wall, stairs, slab, post, foundation, floor, accent and path in this order;
         * swapping two blocks would only show up in the built structures.
         */
        void stone(Block wall, Block wallStairs, Block wallSlab, Block wallPost,
                   Block foundation, Block floor, Block accent, Block path) {
            this.wall = wall; this.wallStairs = wallStairs; this.wallSlab = wallSlab; this.wallPost = wallPost; this.foundation = foundation;
            this.floor = floor; this.accent = accent; this.path = path;
        }

        /**
         * The decor argument may be null for roofs without set-dressing.
         */
        void house(Block wall, Block stairs, Block slab, Block filler, BlockState decor) {
            this.houseWall = wall; this.roofStairs = stairs; this.roofSlab = slab; this.roofFiller = filler;
            this.roofDecor = decor;
        }

        /**
         * bed and bedAlt are two separate bed blocks, so a house can mix two colours.
         */
        void colors(DyeColor color, Block bed, Block bedAlt, Block wool, Block carpet) {
            this.color = color; this.bed = bed; this.bedAlt = bedAlt; this.wool = wool; this.carpet = carpet;
        }
    }
}
