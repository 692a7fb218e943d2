/*
 * Builds the list of block placements for one colony building and adds ground preparation around
 * it. Each public plan overload ends in the full one. That overload clamps the level, picks a
 * palette and dispatches on the building type to a per-type builder in basePlan. Except for ring
 * types and the dock, the result then goes through levelTerrain. levelTerrain first drops entries
 * that would land on foreign blocks. It then prepends apron fill and cuts, porch stairs,
 * doorsteps, a retaining wall on terraced plots, clearing of the site volume and tree felling. The
 * helpers share one planned set and one cleared set, so each later step skips positions an earlier
 * one already claimed, which makes the call order significant. dropUnplaceable runs last and
 * rebuilds section bounds and the structural count.
 */
package ru.elnofen.core.structure;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.GroundKeeper;
import ru.elnofen.core.colony.RoadPlanner;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.core.structure.plans.AltarCastlePlan;
import ru.elnofen.core.structure.plans.AltarPlan;
import ru.elnofen.core.structure.plans.AltarPyramidPlan;
import ru.elnofen.core.structure.plans.AnimalPenPlan;
import ru.elnofen.core.structure.plans.ArcheryRangePlan;
import ru.elnofen.core.structure.plans.BarracksPlan;
import ru.elnofen.core.structure.plans.CampPlan;
import ru.elnofen.core.structure.plans.CastlePlan;
import ru.elnofen.core.structure.plans.DesertPyramidPlan;
import ru.elnofen.core.structure.plans.DockPlan;
import ru.elnofen.core.structure.plans.FarmPlan;
import ru.elnofen.core.structure.plans.ForgePlan;
import ru.elnofen.core.structure.plans.GraveyardPlan;
import ru.elnofen.core.structure.plans.GuildHallPlan;
import ru.elnofen.core.structure.plans.GuildPlan;
import ru.elnofen.core.structure.plans.HutPlan;
import ru.elnofen.core.structure.plans.InfirmaryPlan;
import ru.elnofen.core.structure.plans.KeepPlan;
import ru.elnofen.core.structure.plans.LibraryPlan;
import ru.elnofen.core.structure.plans.LonghousePlan;
import ru.elnofen.core.structure.plans.LumberCampPlan;
import ru.elnofen.core.structure.plans.MarketPlan;
import ru.elnofen.core.structure.plans.MinePlan;
import ru.elnofen.core.structure.plans.MoatPlan;
import ru.elnofen.core.structure.plans.QuarryPlan;
import ru.elnofen.core.structure.plans.RoyalHallPlan;
import ru.elnofen.core.structure.plans.StorehousePlan;
import ru.elnofen.core.structure.plans.TavernPlan;
import ru.elnofen.core.structure.plans.TeremPlan;
import ru.elnofen.core.structure.plans.TotemPlan;
import ru.elnofen.core.structure.plans.TreeFarmPlan;
import ru.elnofen.core.structure.plans.WallPlan;
import ru.elnofen.core.structure.plans.WarehousePlan;
import ru.elnofen.core.structure.plans.WatchtowerPlan;
import ru.elnofen.core.structure.plans.WellPlan;

/**
 * Планы зданий. Базовая геометрия строится по типу здания, а {@link #plan}
 * добавляет к ней подготовку участка: фартук (насыпь и срез по краям),
 * крыльцо, порожки, расчистку и вырубку деревьев.
 */
public final class Plans {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Largest number of blocks an apron ring may raise a column above its ground top, except ring
     * 1 on a terraced plot. porchGround also uses it to bound its downward search at floorY -
     * FILL_MAX - 4.
     */
    public static final int FILL_MAX = 6;
    /**
     * Deepest an outer apron ring cuts below the ground top. Example: ground 75 with a cut target
     * of 65 gives cutTo = max(66, 70) = 70, so only 75..70 are removed.
     */
    public static final int CUT_MAX = 6;
    /**
     * Number of apron rings on an ordinary plot; a terraced plot uses a single ring.
     */
    public static final int APRON = 2;
    /**
     * Fill limit for that single ring on a terraced plot, higher than FILL_MAX so the terrace can
     * stand taller above low ground.
     */
    public static final int TERRACE_FILL_MAX = 10;
    /**
     * Caps the porch stair count, the depth of foundation support under a stair or doorstep, the
     * slope cut length, and the depth of the strip that inPorch treats as a porch.
     */
    public static final int PORCH_DEPTH = 6;

    private Plans() {}

    /** Ревизия плана для типа здания; 0 — план не менялся. */
    public static int revision(BuildingType type) {
        // Types with the same number share a revision. CAMP, TOTEM, QUARRY, GUILD_HALL and any
        // type not named in a case fall to the default of 0.
        return switch (type) {
            case MINE, LUMBER_CAMP, ANIMAL_PEN, HUT, LONGHOUSE -> 3;
            case WELL, ARCHERY_RANGE, GRAVEYARD, TREE_FARM,
                 WAREHOUSE, KEEP, CASTLE, PYRAMID, GREAT_PYRAMID, DOCK, WALL,
                 MOAT -> 1;
            case TAVERN, LIBRARY, MARKET, BARRACKS,
                 FORGE, INFIRMARY, ADVENTURERS_GUILD, FARM, STOREHOUSE,
                 ALTAR, GREAT_CASTLE, WATCHTOWER -> 2;
            // CAMP, TOTEM, QUARRY, GUILD_HALL
            default -> 0;
        };
    }

    /** План здания по экземпляру: тип, отметка, уровень и стиль — его собственные. */
    public static StructurePlan plan(ServerLevel level, ColonyState colony, Building b) {
        // adoptStyle may assign the colony's current style to the building and mark colony data
        // dirty as a side effect. planLevel() is passed through unclamped because the full
        // overload clamps it.
        return plan(level, colony, b.type, b.origin, b.facing, b.groundY, b.planLevel(), b.seed, adoptStyle(level, colony, b));
    }

    /** План с нулевым зерном и текущим стилем колонии. */
    public static StructurePlan plan(ServerLevel level, ColonyState colony, BuildingType type, BlockPos origin, Direction facing, int groundY, int lvl) {
        // Uses seed 0, unlike blueprint, which derives its seed from Building.seedFor, and the
        // Building overload, which uses the building's stored seed.
        return plan(level, colony, type, origin, facing, groundY, lvl, 0L, Style.of(colony));
    }

    /** Полный план: базовая геометрия, подготовка участка и отсев неразмещаемых записей. */
    public static StructurePlan plan(ServerLevel level, ColonyState colony, BuildingType type, BlockPos origin, Direction facing, int groundY, int lvl, long seed, Style style) {
        // Clamps into 1..maxLevel before the palette is built, so both the palette and the builder
        // see the same level. Example: with maxLevel 3, lvl 5 becomes 3 and lvl 0 becomes 1.
        lvl = Math.max(1, Math.min(type.maxLevel, lvl));

        var p = Palette.of(colony, lvl, style);
        // The base plan holds only the structure's own entries; any site preparation from
        // levelTerrain is prepended to it.
        var base = basePlan(p, level, colony, type, origin, facing, groundY, lvl, seed);

        // Кольцевые (стена и ров) и причал участок не ровняют.
        var shaped = type.isRing() || type == BuildingType.DOCK ? base : levelTerrain(level, colony, base, type, origin, facing, groundY, p);
        // Filtering comes after site preparation, so fill, cut and stair entries are checked for
        // world height and unbreakable blocks as well.
        return dropUnplaceable(level, type, origin, shaped);
    }

    /** Блок, который нельзя сломать: бедрок или блок с отрицательной прочностью. */
    public static boolean unbreakable(ServerLevel level, BlockPos pos, BlockState state) {
        // The game marks unbreakable blocks with a negative destroy speed; bedrock is also tested
        // by name.
        return state.is(Blocks.BEDROCK) || state.getDestroySpeed(level, pos) < 0f;
    }

    /**
     * Убирает записи вне высоты мира и на неломаемых блоках загруженных чанков.
     * Границы секций пересчитываются.
     */
    private static StructurePlan dropUnplaceable(ServerLevel level, BuildingType type, BlockPos origin, StructurePlan plan) {
        // The output is rebuilt section by section so each section's from/to can be recomputed
        // from out.size() as entries are removed.
        var out = new ArrayList<PlannedBlock>(plan.size());
        var secs = new ArrayList<StructurePlan.Section>(plan.sectionCount());
        int structural = 0;
        int dropped = 0;
        // Integer.MIN_VALUE is no real chunk coordinate, so the first entry always triggers a
        // hasChunk lookup.
        int lastCx = Integer.MIN_VALUE;
        int lastCz = Integer.MIN_VALUE;
        boolean loaded = false;
        for (int si = 0; si < plan.sectionCount(); si++) {
            var sec = plan.section(si);
            int from = out.size();
            for (int i = sec.from(); i < sec.to(); i++) {
                var pb = plan.blocks().get(i);
                var pos = pb.pos();
                // Entries outside build height are dropped whether or not their chunk is loaded.
                boolean drop = level.isOutsideBuildHeight(pos);
                if (!drop) {
                    // Загруженность чанка кэшируется: соседние записи обычно в одном чанке.
                    if ((pos.getX() >> 4) != lastCx || (pos.getZ() >> 4) != lastCz) {
                        lastCx = pos.getX() >> 4;
                        lastCz = pos.getZ() >> 4;
                        // pos >> 4 converts block coordinates to chunk coordinates; the result is
                        // reused until an entry falls in a different chunk.
                        loaded = level.hasChunk(lastCx, lastCz);
                    }
                    // In an unloaded chunk the block is never read, so the entry is kept. Only
                    // loaded chunks can cause an unbreakable-block drop.
                    drop = loaded && unbreakable(level, pos, level.getBlockState(pos));
                }
                if (drop) {
                    dropped++;
                    continue;
                }
                out.add(pb);
                if (pb.structural()) structural++;
            }
            // A section can end up empty when every one of its entries was dropped. It is still
            // kept, so section indices stay aligned with the input plan.
            secs.add(new StructurePlan.Section(sec.name(), from, out.size()));
        }
        // With nothing dropped the input plan object is returned as is, and the rebuilt lists are
        // discarded.
        if (dropped == 0) return plan;
        if (Debug.ENABLED) {
            LOGGER.info("elnofen[debug] чертёж {} у {}: {} записей вне мира или на неломаемых блоках пропущено, несущих {} → {}", type, origin.toShortString(), dropped, plan.structuralCount(), structural);
        }
        // Named points are carried over unchanged even if the block at a point was dropped. A plan
        // with a single section uses the constructor without a section list.
        return secs.size() > 1 ? new StructurePlan(List.copyOf(out), plan.points(), structural, List.copyOf(secs)) : new StructurePlan(List.copyOf(out), plan.points(), structural);
    }

    /** Зданию без стиля (-1) назначается текущий стиль колонии и сохраняется. */
    private static Style adoptStyle(ServerLevel level, ColonyState colony, Building b) {
        // Any negative stored style counts as unset. The chosen ordinal is written into the
        // building and the colony data is flagged for saving, so later plans of this building keep
        // the style even if the colony's style changes.
        if (b.style < 0) {
            b.style = Style.of(colony).ordinal();
            ColonyManager.markDirty(level);
        }
        return Style.byOrdinal(b.style);
    }

    /** Базовый план без подготовки участка, с зерном по уровню и месту. */
    public static StructurePlan blueprint(Palette p, ServerLevel level, ColonyState colony, BuildingType type, BlockPos origin, Direction facing, int groundY, int lvl) {
        // Clamps the level for the builder as plan does, but applies no site preparation or
        // unplaceable filtering, and the caller supplies the palette.
        return basePlan(p, level, colony, type, origin, facing, groundY, Math.max(1, Math.min(type.maxLevel, lvl)), Building.seedFor(lvl, origin));
    }

    /** Базовый план здания без подготовки участка. */
    public static StructurePlan dryPlan(ServerLevel level, ColonyState colony, Building b) {
        // Same level clamp and style adoption as the full plan, using the building's stored seed.
        // The result skips levelTerrain and dropUnplaceable, so it holds only the structure's own
        // entries.
        int lvl = Math.max(1, Math.min(b.type.maxLevel, b.planLevel()));
        var p = Palette.of(colony, lvl, adoptStyle(level, colony, b));
        return basePlan(p, level, colony, b.type, b.origin, b.facing, b.groundY, lvl, b.seed);
    }

    // --- подготовка участка ---

    /** Природный грунт или растительность. */
    public static boolean isTerrain(BlockState s) {
        // Air is excluded first. Plants count as terrain too, so anything isPlant accepts is also
        // terrain.
        return !s.isAir() && (s.is(BlockTags.DIRT) || s.is(Blocks.GRASS_BLOCK) || s.is(BlockTags.BASE_STONE_OVERWORLD)
                || s.is(BlockTags.SAND) || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY) || s.is(BlockTags.SNOW)
                || s.is(BlockTags.ICE) || s.is(Blocks.MOSS_BLOCK) || s.is(Blocks.MOSS_CARPET) || isPlant(s));
    }

    /** Растения и прочая флора, которую расчистка снимает. */
    public static boolean isPlant(BlockState s) {
        // Used to decide which cells on the floor level get cleared, and which cells count as
        // empty enough to fill, support or wall over.
        return TownPlanner.isVegetation(s) || s.is(BlockTags.FLOWERS) || s.is(BlockTags.REPLACEABLE_BY_TREES)
                || s.is(Blocks.SHORT_GRASS) || s.is(Blocks.TALL_GRASS) || s.is(Blocks.FERN) || s.is(Blocks.LARGE_FERN)
                || s.is(Blocks.DEAD_BUSH) || s.is(Blocks.VINE) || s.is(Blocks.SUGAR_CANE)
                || s.is(Blocks.CACTUS) || s.is(Blocks.SWEET_BERRY_BUSH)
                || s.is(Blocks.BROWN_MUSHROOM) || s.is(Blocks.RED_MUSHROOM)
                || s.is(Blocks.LILY_PAD) || s.is(Blocks.PUMPKIN) || s.is(Blocks.MELON)
                || s.is(Blocks.MANGROVE_ROOTS) || s.is(Blocks.MUDDY_MANGROVE_ROOTS) || s.is(Blocks.MANGROVE_PROPAGULE)
                || s.getBlock() instanceof SaplingBlock
                || s.is(Blocks.AZALEA) || s.is(Blocks.FLOWERING_AZALEA);
    }

    private static boolean isTreePart(BlockState s) {
        // fellTree only spreads into blocks this accepts, so logs, leaves and the listed mushroom
        // blocks form one connected tree.
        return s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES)
                // Огромные грибы валим как деревья.
                || s.is(Blocks.MUSHROOM_STEM) || s.is(Blocks.BROWN_MUSHROOM_BLOCK) || s.is(Blocks.RED_MUSHROOM_BLOCK);
    }

    /**
     * Для цитадели: сносит остатки в снесённых под неё областях за пределами
     * участка, кроме грунта, поставленного игроком и чужого.
     */
    private static void razeLeftovers(ServerLevel level, ColonyState colony, BlockPos origin, Set<BlockPos> planned, Set<BlockPos> cleared, List<PlannedBlock> extra, int x0, int z0, int x1, int z1, int floorY, int maxY) {
        // Areas come from the colony runtime; with none recorded the method adds nothing.
        List<int[]> razed = ColonyManager.get().runtime(colony).razedForCitadel;
        if (razed.isEmpty()) return;
        var mut = new BlockPos.MutableBlockPos();
        // Каждая область: minX, minZ, maxX, maxZ, верх.
        for (int[] box : razed) {
            // The top of each area is the larger of the clearing ceiling and the area's own top,
            // capped at 20 above the floor. Example: maxY 88, box top 95, floorY 70 gives min(95,
            // 90) = 90.
            int top = Math.min(Math.max(maxY, box[4]), floorY + 20);
            for (int x = box[0]; x <= box[2]; x++) {
                for (int z = box[1]; z <= box[3]; z++) {
                    // Columns inside the site rectangle are skipped because the main clearing loop
                    // in levelTerrain already covers them.
                    if (x >= x0 && x <= x1 && z >= z0 && z <= z1) continue;
                    for (int y = floorY; y <= top; y++) {
                        mut.set(x, y, z);
                        // MutableBlockPos compares by coordinates, so it can probe the planned set
                        // before an immutable copy is made. Unloaded cells are left alone.
                        if (planned.contains(mut) || !ColonyManager.isLoaded(level, mut)) continue;
                        var here = level.getBlockState(mut);
                        // ownedByOther gets a null type, so no building is excused as the one
                        // being planned. Any non-destroyed building's volume or porch, including
                        // this site's own record, is kept.
                        if (here.isAir() || isTerrain(here) || playerPlaced(colony, mut) || ownedByOther(colony, mut, null, origin)) continue;
                        var pos = mut.immutable();
                        // cleared.add returns false for a position that is already queued, so each
                        // air entry is added only once.
                        if (cleared.add(pos)) extra.add(new PlannedBlock(pos, Blocks.AIR.defaultBlockState(), false));
                    }
                }
            }
        }
    }

    /** Блок поставлен игроком: нарушителем, при осаде или просто игроком. */
    public static boolean playerPlaced(ColonyState colony, BlockPos pos) {
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // Three runtime records count: intruder blocks keyed by position, siege blocks and
        // ordinary player blocks.
        return rt.intruderBlocks.containsKey(pos) || rt.siegeBlocks.contains(pos) || rt.playerBlocks.contains(pos);
    }

    /** Точка на кольце или принадлежит другому (не разрушенному) зданию либо его крыльцу. */
    private static boolean ownedByOther(ColonyState colony, BlockPos p, BuildingType type, BlockPos origin) {
        // Any point that TownPlanner.onRing reports for tolerance 1.5 counts as owned, whatever
        // building is asking.
        if (TownPlanner.onRing(colony, p, 1.5)) return true;
        for (Building building : colony.buildings) {
            // The building with the same type and origin is the one being planned, so its own
            // volume and porch do not block its own work.
            if (building.type == type && building.origin.equals(origin)) continue;
            if (building.state == Building.State.DESTROYED) continue;
            // Tests the building's own volume with contains and its porch strip with inPorch; the
            // first hit ends the search.
            if (building.contains(p, 1, building.height()) || inPorch(building, p)) return true;
        }
        return false;
    }

    /** Лежит ли точка в полосе крыльца перед фасадом здания. */
    public static boolean inPorch(Building b, BlockPos p) {
        // Ring types have no porch.
        if (b.type.isRing()) return false;
        // The vertical band runs from one below the lower of groundY and the origin up to one
        // above the origin. Example: groundY 63 and origin y 65 give 62..66.
        int bottom = Math.min(b.groundY, b.origin.getY()) - 1;
        if (p.getY() < bottom || p.getY() > b.origin.getY() + 1) return false;
        int ox = b.origin.getX();
        int oz = b.origin.getZ();
        int fx = b.footprintX();
        int fz = b.footprintZ();
        // The footprint spans ox..ox+fx-1, so this lateral range reaches one column past it on
        // each side.
        boolean withinX = p.getX() >= ox - 1 && p.getX() <= ox + fx;
        boolean withinZ = p.getZ() >= oz - 1 && p.getZ() <= oz + fz;
        return switch (b.facing) {
            // For NORTH the strip covers the PORCH_DEPTH rows just before the low-z edge. Example:
            // oz 100 gives z 94..99.
            case NORTH -> withinX && p.getZ() < oz && p.getZ() >= oz - PORCH_DEPTH;
            case SOUTH -> withinX && p.getZ() >= oz + fz && p.getZ() < oz + fz + PORCH_DEPTH;
            case WEST -> withinZ && p.getX() < ox && p.getX() >= ox - PORCH_DEPTH;
            // EAST and any other direction fall here: the strip begins at the first column past
            // the high-x edge.
            default -> withinZ && p.getX() >= ox + fx && p.getX() < ox + fx + PORCH_DEPTH;
        };
    }

    /** Первый столбец перед дверью вне пятна здания (не дальше четырёх шагов). */
    public static BlockPos frontColumn(BlockPos door, Direction facing, BlockPos origin, int fx, int fz) {
        var front = door.relative(facing);
        // Steps outward while still inside the footprint, at most four more times. The returned
        // column can therefore still lie inside the footprint when the door is set deeper than
        // that.
        for (int i = 0; i < 4 && inFootprint(front, origin, fx, fz); i++) front = front.relative(facing);
        return front;
    }

    /** Воздух плана не ставится поверх блока игрока, чужого здания или дороги. */
    private static boolean ringKeep(ServerLevel level, ColonyState colony, BuildingType type, BlockPos origin, BlockPos p) {
        // Unloaded cells are never protected, so air entries there are kept.
        if (!ColonyManager.isLoaded(level, p)) return false;
        // Road blocks are protected only against air; foreignSolid does not check roads for solid
        // entries.
        return playerPlaced(colony, p) || ownedByOther(colony, p, type, origin) || RoadPlanner.isRoad(level.getBlockState(p));
    }

    /**
     * Убирает записи плана за пределами пятна здания с полем {@code type.hallMargin(lvl)},
     * которые легли бы на блоки игрока или чужих зданий. Фасадный ряд перед пятном не трогается.
     */
    private static StructurePlan keepForeign(ServerLevel level, ColonyState colony, StructurePlan plan, BuildingType type, BlockPos origin, Direction facing, int fx, int fz, int lvl) {
        // The kept area is the footprint widened by this margin on every side.
        int margin = type.hallMargin(lvl);
        // От двери внутрь здания.
        var inward = facing.getOpposite();
        // sx and sz are the unit step from the door side toward the building's interior.
        int sx = inward.getStepX();
        int sz = inward.getStepZ();
        var out = new ArrayList<PlannedBlock>(plan.size());
        var secs = new ArrayList<StructurePlan.Section>(plan.sectionCount());
        int structural = 0;
        int dropped = 0;
        for (int si = 0; si < plan.sectionCount(); si++) {
            var sec = plan.section(si);
            int from = out.size();
            for (int i = sec.from(); i < sec.to(); i++) {
                var pb = plan.blocks().get(i);
                var pos = pb.pos();
                // The widened rectangle has its origin moved by -margin on x and z and is enlarged
                // by 2·margin. Example: margin 2 and fx 7 cover x from ox-2 to ox+8.
                boolean outside = !inFootprint(pos, origin.offset(-margin, 0, -margin), fx + 2 * margin, fz + 2 * margin);
                // Ряд, примыкающий к пятну со стороны фасада, сохраняется.
                boolean facade = outside && inFootprint(pos.offset(sx, 0, sz), origin, fx, fz);
                // Air entries are checked with ringKeep, which also protects roads; solid entries
                // are checked with foreignSolid. Anything inside the widened rectangle is always
                // kept.
                boolean drop = outside && !facade && (pb.state().isAir() ? ringKeep(level, colony, type, origin, pos) : foreignSolid(level, colony, type, origin, pos));
                if (drop) {
                    dropped++;
                    continue;
                }
                out.add(pb);
                if (pb.structural()) structural++;
            }
            secs.add(new StructurePlan.Section(sec.name(), from, out.size()));
        }
        // With nothing dropped the input plan is returned unchanged.
        if (dropped == 0) return plan;
        if (Debug.ENABLED) {
            LOGGER.info("elnofen[debug] чертёж {} у {}: {} записей за пятном на чужих блоках пропущено, несущих {} → {}", type, origin.toShortString(), dropped, plan.structuralCount(), structural);
        }
        // As in dropUnplaceable, points are kept as they were, and a single-section result uses
        // the constructor without sections.
        return secs.size() > 1 ? new StructurePlan(List.copyOf(out), plan.points(), structural, List.copyOf(secs)) : new StructurePlan(List.copyOf(out), plan.points(), structural);
    }

    /** Блок игрока или чужого здания в загруженном чанке. */
    private static boolean foreignSolid(ServerLevel level, ColonyState colony, BuildingType type, BlockPos origin, BlockPos p) {
        // Like ringKeep, but without the road test, and unloaded cells never count as foreign.
        return ColonyManager.isLoaded(level, p) && (playerPlaced(colony, p) || ownedByOther(colony, p, type, origin));
    }

    /** Лежит ли столбец в пятне здания. */
    private static boolean inFootprint(BlockPos p, BlockPos origin, int fx, int fz) {
        // Bounds are half-open: origin inclusive, origin + fx and origin + fz exclusive.
        return p.getX() >= origin.getX() && p.getX() < origin.getX() + fx && p.getZ() >= origin.getZ() && p.getZ() < origin.getZ() + fz;
    }

    /**
     * Высота земли для крыльца: верх столбца без уже стоящего фундамента и
     * ступеней крыльца.
     */
    private static int porchGround(ServerLevel level, Palette pal, int x, int z, int floorY) {
        // Starts from TownPlanner.groundTop and walks down through foundation and stair blocks, so
        // an old porch is not taken for ground.
        int ground = TownPlanner.groundTop(level, x, z);
        // Спускаемся не глубже, чем может уйти крыльцо.
        int floor = Math.max(level.getMinY(), floorY - FILL_MAX - 4);
        var mut = new BlockPos.MutableBlockPos(x, ground, z);
        // Example: foundation at 68 over dirt at 67 returns 67. A column of porch material
        // reaching the floor bound returns that bound.
        while (ground > floor && isPorchMaterial(level.getBlockState(mut), pal)) {
            ground--;
            mut.setY(ground);
        }
        return ground;
    }

    /** Фундамент или ступени — материал крыльца, а не грунт. */
    private static boolean isPorchMaterial(BlockState s, Palette pal) {
        // isTerrain is tested first, so a palette block that is also natural terrain is read as
        // ground, not as porch material.
        return !isTerrain(s) && (s.is(pal.foundation) || s.is(pal.wallStairs) || s.getBlock() instanceof StairBlock);
    }

    /**
     * Крыльцо у каждой двери: при перепаде вниз — лестница с опорой из фундамента,
     * при земле выше пола — прорезанный в склоне проход.
     */
    private static void porch(ServerLevel level, ColonyState colony, StructurePlan plan, BuildingType type, BlockPos origin, Direction facing, Palette pal, Set<BlockPos> planned, Set<BlockPos> cleared, List<PlannedBlock> extra, List<PlannedBlock> fill, List<PlannedBlock> stairsOut, List<BlockPos> porchPoints) {
        int floorY = origin.getY();
        int width = porchWidth(type);
        // Footprint sizes come from the type's width and depth, rotated by facing in
        // StructureBuilder.
        int fx = StructureBuilder.footprintX(type.width, type.depth, facing);
        int fz = StructureBuilder.footprintZ(type.width, type.depth, facing);
        // Stair rows spread sideways along this direction, from -(width/2) to width/2.
        var left = facing.getClockWise();
        // Ступени обращены к двери.
        var stair = pal.wallStairs.defaultBlockState().setValue(StairBlock.FACING, facing.getOpposite());
        var foundation = pal.foundation.defaultBlockState();
        var mut = new BlockPos.MutableBlockPos();
        // Every "door" point gets its own porch, measured from the first column in front of it.
        for (var door : plan.points("door")) {
            var front = frontColumn(door, facing, origin, fx, fz);
            // A door whose front column is in an unloaded chunk gets no porch.
            if (!level.hasChunk(front.getX() >> 4, front.getZ() >> 4)) continue;
            // A positive drop means the ground is below the floor. Example: floor 70 and ground 66
            // give drop 4, so four stairs at y 70, 69, 68 and 67, each one step further out.
            int drop = floorY - porchGround(level, pal, front.getX(), front.getZ(), floorY);
            int targetStairs = Math.min(drop, PORCH_DEPTH);
            // Drops of 0 or 1 get nothing here, since doorsteps handle single steps. Drops above
            // 12 get no porch, and negative drops go to the slope cut. A drop above PORCH_DEPTH
            // still stops at 6 stairs: drop 10 leaves the last stair at 65 over ground at 60.
            if (drop >= 2 && drop <= 12) {
                for (int i = 0; i < targetStairs; i++) {
                    // Stair i sits i steps out and i blocks below the floor, so the flight
                    // descends one block per step.
                    int y = floorY - i;
                    for (int w = -(width / 2); w <= width / 2; w++) {
                        var c = front.relative(facing, i).relative(left, w);
                        if (!level.hasChunk(c.getX() >> 4, c.getZ() >> 4)) continue;
                        var sp = c.atY(y);
                        // The stair itself is skipped on planned or foreign cells, but the support
                        // below and the headroom above are still processed for that column.
                        if (!planned.contains(sp) && !ownedByOther(colony, sp, type, origin)) {
                            planned.add(sp);
                            stairsOut.add(new PlannedBlock(sp, stair, false));
                        }
                        // Опора под ступенью до земли, не глубже PORCH_DEPTH.
                        int groundTop = TownPlanner.groundTop(level, c.getX(), c.getZ());
                        // Support runs from just above the ground top, or at most PORCH_DEPTH
                        // down, up to just under the stair. Only air or plant cells without fluid
                        // get foundation.
                        for (int gy = Math.max(groundTop + 1, y - PORCH_DEPTH); gy < y; gy++) {
                            mut.set(c.getX(), gy, c.getZ());
                            var cur = level.getBlockState(mut);
                            if (planned.contains(mut) || (!cur.isAir() && !isPlant(cur)) || !level.getFluidState(mut).isEmpty() || ownedByOther(colony, mut, type, origin)) continue;
                            var pos = mut.immutable();
                            planned.add(pos);
                            fill.add(new PlannedBlock(pos, foundation, false));
                        }
                        // Над ступенью освобождаем два блока под проход.
                        for (int a = y + 1; a <= y + 2; a++) {
                            mut.set(c.getX(), a, c.getZ());
                            var here = level.getBlockState(mut);
                            if (planned.contains(mut) || cleared.contains(mut) || !isTerrain(here)) continue;
                            if (playerPlaced(colony, mut) || ownedByOther(colony, mut, type, origin)) continue;
                            var pos = mut.immutable();
                            // A log in the headroom brings down the whole connected tree. minY is
                            // set to this cell's height, so the flood does not reach below the
                            // headroom.
                            if (here.is(BlockTags.LOGS)) fellTree(level, colony, pos, a, planned, cleared, extra, type, origin);
                            else {
                                cleared.add(pos);
                                extra.add(new PlannedBlock(pos, Blocks.AIR.defaultBlockState(), false));
                            }
                        }
                    }
                }
                // Точка у подножия крыльца.
                porchPoints.add(front.relative(facing, targetStairs - 1).atY(floorY - targetStairs + 1));
                if (Debug.ENABLED) {
                    LOGGER.info("elnofen[debug] крыльцо {} у {}: перепад {}, ступеней {}, записей {}", type, door.toShortString(), drop, targetStairs, stairsOut.size());
                }
            } else if (drop < 0) {
                // Земля выше пола: прорезаем проход в склоне.
                int cuts = Math.min(-drop, PORCH_DEPTH);
                for (int i = 0; i < cuts; i++) {
                    for (int w = -(width / 2); w <= width / 2; w++) {
                        var c = front.relative(facing, i).relative(left, w);
                        if (!level.hasChunk(c.getX() >> 4, c.getZ() >> 4)) continue;
                        for (int a = floorY + i + 1; a <= floorY + i + 3; a++) {
                            mut.set(c.getX(), a, c.getZ());
                            var here = level.getBlockState(mut);
                            if (planned.contains(mut) || cleared.contains(mut) || !isTerrain(here)) continue;
                            if (playerPlaced(colony, mut) || ownedByOther(colony, mut, type, origin)) continue;
                            var pos = mut.immutable();
                            cleared.add(pos);
                            extra.add(new PlannedBlock(pos, Blocks.AIR.defaultBlockState(), false));
                        }
                    }
                }
            }
        }
    }

    /**
     * Порожки у точек "step": по перепаду между полом и землёй кладёт грунт вровень,
     * одну ступень или ступень с опорой из фундамента.
     */
    private static void doorsteps(ServerLevel level, ColonyState colony, StructurePlan plan, BuildingType type, BlockPos origin, Direction facing, Palette pal, Set<BlockPos> planned, List<PlannedBlock> fill, List<PlannedBlock> stairsOut) {
        var steps = plan.points("step");
        // A plan without "step" points gets no doorsteps.
        if (steps.isEmpty()) return;
        int fx = StructureBuilder.footprintX(type.width, type.depth, facing);
        int fz = StructureBuilder.footprintZ(type.width, type.depth, facing);
        var foundation = pal.foundation.defaultBlockState();
        var mut = new BlockPos.MutableBlockPos();
        for (var step : steps) {
            // Skips steps in unloaded chunks and steps that an apron fill or porch stair already
            // claimed.
            if (!level.hasChunk(step.getX() >> 4, step.getZ() >> 4) || planned.contains(step)) continue;
            // Сторона, с которой к порожку примыкает здание.
            Direction d = null;
            // Takes the first horizontal direction, in Direction.Plane order, whose neighbour lies
            // in the footprint. A step that touches no footprint column is skipped.
            for (var dir : Direction.Plane.HORIZONTAL) {
                if (inFootprint(step.relative(dir), origin, fx, fz)) {
                    d = dir;
                    break;
                }
            }
            if (d == null) continue;
            if (ownedByOther(colony, step, type, origin)) continue;
            // The step point's own Y serves as the floor, and the point itself is the cell that
            // receives the step.
            int floorY = step.getY();
            int ground = porchGround(level, pal, step.getX(), step.getZ(), floorY);
            int drop = floorY - ground;
            String verdict;
            // Drop 1 means the ground top is one below the step. Old porch material on flat
            // surroundings is replaced by ground; otherwise a single stair goes in.
            if (drop == 1) {
                // Старый порожек на ровном месте заменяется грунтом.
                var topMat = level.getBlockState(mut.set(step.getX(), TownPlanner.groundTop(level, step.getX(), step.getZ()), step.getZ()));
                if (isPorchMaterial(topMat, pal) && flatAround(level, pal, step, d, floorY)) {
                    var ga = level.getBlockState(mut.set(step.getX(), ground, step.getZ()));
                    // Grass stays grass; any other ground gets whatever GroundKeeper.fillBlock
                    // returns for it.
                    Block fb = ga.is(Blocks.GRASS_BLOCK) ? Blocks.GRASS_BLOCK : GroundKeeper.fillBlock(ga);
                    planned.add(step);
                    fill.add(new PlannedBlock(step, fb.defaultBlockState(), false));
                    verdict = "ровно (старый порожек убран)";
                } else {
                    planned.add(step);
                    stairsOut.add(new PlannedBlock(step, stairState(pal, d), false));
                    verdict = "ступень";
                }
            } else if (drop >= 2 && drop <= 12) {
                // Example: floor 70 and ground 66 give a stair at 70 with foundation at 67..69,
                // logged as support 3.
                planned.add(step);
                stairsOut.add(new PlannedBlock(step, stairState(pal, d), false));
                int bottom = Math.max(ground + 1, floorY - PORCH_DEPTH);
                for (int y = bottom; y < floorY; y++) {
                    mut.set(step.getX(), y, step.getZ());
                    var cur = level.getBlockState(mut);
                    if (planned.contains(mut) || (!cur.isAir() && !isPlant(cur)) || !level.getFluidState(mut).isEmpty()) continue;
                    var pp = mut.immutable();
                    planned.add(pp);
                    fill.add(new PlannedBlock(pp, foundation, false));
                }
                verdict = "ступень + опора " + (floorY - bottom);
            } else verdict = drop <= 0 ? "ровно" : "обрыв";
            if (Debug.ENABLED) {
                LOGGER.info("elnofen[debug] порожек {} у {}: земля {} пол {} перепад {} → {}", type, step.toShortString(), ground, floorY, drop, verdict);
            }
        }
    }

    private static BlockState stairState(Palette pal, Direction d) {
        // The stair faces d, the side on which the step touches the building.
        return pal.wallStairs.defaultBlockState().setValue(StairBlock.FACING, d);
    }

    /** Ровно ли вокруг порожка: хотя бы два из трёх соседних столбцов не ниже пола. */
    private static boolean flatAround(ServerLevel level, Palette pal, BlockPos step, Direction from, int floorY) {
        var across = from.getOpposite();
        // Probes the column on the far side of the step from the building and the two columns
        // beside it.
        BlockPos[] probes = { step.relative(across), step.relative(from.getClockWise()), step.relative(from.getCounterClockWise()) };
        int flat = 0;
        for (var p : probes) {
            if (!level.hasChunk(p.getX() >> 4, p.getZ() >> 4)) continue;
            // Columns in unloaded chunks count as not flat.
            if (porchGround(level, pal, p.getX(), p.getZ(), floorY) >= floorY) flat++;
        }
        return flat >= 2;
    }

    /** Ширина крыльца: 3 для крупных зданий, иначе 1. */
    public static int porchWidth(BuildingType type) {
        // footprint() of 9 or more gives a three-wide porch.
        return type.footprint() >= 9 ? 3 : 1;
    }

    /**
     * Валит дерево целиком — обходит связные брёвна и листву не ниже {@code minY},
     * не больше 120 блоков. Возвращает число срубленных блоков.
     */
    private static int fellTree(ServerLevel level, ColonyState colony, BlockPos start, int minY, Set<BlockPos> planned, Set<BlockPos> cleared, List<PlannedBlock> extra, BuildingType type, BlockPos origin) {
        var work = new ArrayDeque<BlockPos>();
        var seen = new HashSet<BlockPos>();
        // The start cell is never tested as a tree part; callers pass a log.
        work.add(start);
        seen.add(start);
        int cut = 0;
        int buildTop = level.getMaxY();
        // The 120 limit counts only newly cleared blocks. Cells already cleared, planned or owned
        // are still walked through, so the search can visit more than 120 cells.
        while (!work.isEmpty() && cut < 120) {
            var at = work.poll();
            // A player-placed block is neither cut nor expanded from, so the flood stops there.
            if (playerPlaced(colony, at)) continue; // поставленное игроком не рубим
            // Cells already cleared, already planned or owned by another building stay as they
            // are, but the search still spreads from them.
            if (!cleared.contains(at) && !planned.contains(at) && !ownedByOther(colony, at, type, origin)) {
                cleared.add(at);
                extra.add(new PlannedBlock(at, Blocks.AIR.defaultBlockState(), false));
                cut++;
            }
            // Spreads in all six directions, never below minY or above the world's top, and only
            // into loaded tree parts. The seen set stops revisits.
            for (var d : Direction.values()) {
                var n = at.relative(d);
                if (n.getY() >= minY && n.getY() <= buildTop && !seen.contains(n)
                        && level.hasChunk(n.getX() >> 4, n.getZ() >> 4) && isTreePart(level.getBlockState(n))) {
                    seen.add(n);
                    work.add(n);
                }
            }
        }
        return cut;
    }

    /**
     * Steps run in order, each working on the shared planned and cleared sets: foreign filtering,
     * apron, porch, doorsteps, terrace wall, citadel razing, volume clearing and tree felling.
     * Each step skips cells that an earlier one claimed.
     */
    private static StructurePlan levelTerrain(ServerLevel level, ColonyState colony, StructurePlan plan, BuildingType type, BlockPos origin, Direction facing, int groundY, Palette pal) {
        int fx = StructureBuilder.footprintX(type.width, type.depth, facing);
        int fz = StructureBuilder.footprintZ(type.width, type.depth, facing);
        // Сначала убираем записи, которые легли бы на чужие блоки.
        plan = keepForeign(level, colony, plan, type, origin, facing, fx, fz, pal.level);

        var planned = new HashSet<BlockPos>();
        // Seeding planned with every structure position keeps all preparation steps from
        // overwriting the building's own entries.
        for (var pb : plan.blocks()) planned.add(pb.pos());
        var cleared = new HashSet<BlockPos>();

        boolean citadel = type.isCitadelRing();
        var clears = new ArrayList<PlannedBlock>();
        var fills = new ArrayList<PlannedBlock>();
        var mut = new BlockPos.MutableBlockPos();
        int floorY = origin.getY();
        // Потолок расчистки: высота здания, но не ниже 9 и не выше 18 блоков над полом.
        int topY = Math.min(level.getMaxY(), floorY + Math.max(9, Math.min(type.height(pal.level), 18)));
        // The cleared rectangle reaches one block past the footprint on every side, with inclusive
        // bounds.
        int x0 = origin.getX() - 1;
        int x1 = origin.getX() + fx;
        int z0 = origin.getZ() - 1;
        int z1 = origin.getZ() + fz;
        var foundation = pal.foundation.defaultBlockState();

        // Участок с террасой получает более высокую насыпь и подпорную стенку.
        var plot = colony.townPlan.plotAt(origin.getX() + fx / 2, origin.getZ() + fz / 2);
        boolean terraced = plot != null && plot.has(1);
        // Верх насыпи по столбцам первого кольца — для подпорной стенки.
        var fillTop = terraced ? new HashMap<Long, Integer>() : null;
        var rt = ColonyManager.get().runtime(colony);
        // The apron comes first, so porch supports and doorsteps skip cells it already filled.
        apron(level, colony, rt, type, origin, pal, planned, cleared, clears, fills, fillTop, floorY, x0, z0, x1, z1, terraced);
        var porchStairs = new ArrayList<PlannedBlock>();
        var porchPoints = new ArrayList<BlockPos>();
        porch(level, colony, plan, type, origin, facing, pal, planned, cleared, clears, fills, porchStairs, porchPoints);
        doorsteps(level, colony, plan, type, origin, facing, pal, planned, fills, porchStairs);
        // Runs after porch and doorsteps so their stair columns can be left without wall. It runs
        // only when a ring-1 column actually received fill.
        if (fillTop != null && !fillTop.isEmpty()) retainingWall(level, colony, type, origin, pal, planned, fillTop, porchStairs, fills, x0, z0, x1, z1);
        // Citadel razing gets the clearing ceiling topY as its lower bound for each area's top.
        if (citadel) razeLeftovers(level, colony, origin, planned, cleared, clears, x0, z0, x1, z1, floorY, topY);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = floorY; y <= topY; y++) {
                    mut.set(x, y, z);
                    if (planned.contains(mut)) continue;
                    var state = level.getBlockState(mut);
                    // На уровне пола снимаем только растения, выше — грунт; цитадель сносит всё.
                    boolean earth = y <= floorY ? isPlant(state) : (isTerrain(state) || citadel && !state.isAir());
                    // For a citadel, player-placed blocks are spared from clearing.
                    if (earth && citadel && playerPlaced(colony, mut)) earth = false;
                    if (!earth) continue;
                    // Cells owned by other buildings or their porches are never cleared.
                    if (ownedByOther(colony, mut, type, origin)) continue;
                    var pos = mut.immutable();
                    if (cleared.add(pos)) clears.add(new PlannedBlock(pos, Blocks.AIR.defaultBlockState(), false));
                }
            }
        }
        // Деревья в пятне и на два блока вокруг валим целиком, всего не больше 600 блоков.
        int felled = 0;
        // Felling covers the footprint plus two columns on each side. Example: fx 7 gives
        // ox-2..ox+8.
        int tx0 = origin.getX() - 2;
        int tx1 = origin.getX() + fx - 1 + 2;
        int tz0 = origin.getZ() - 2;
        int tz1 = origin.getZ() + fz - 1 + 2;
        // Стволы ищем и ниже пола, от исходной земли.
        int treeFloor = Math.min(groundY, floorY - 1);
        // The 600 limit is checked only between columns, so the last column searched can push the
        // total past it.
        for (int tx = tx0; tx <= tx1 && felled < 600; tx++) {
            for (int tz = tz0; tz <= tz1 && felled < 600; tz++) {
                for (int y = treeFloor; y <= topY; y++) {
                    mut.set(tx, y, tz);
                    // Logs cleared by an earlier flood are skipped, so each tree is felled once.
                    if (cleared.contains(mut)) continue;
                    if (!level.getBlockState(mut).is(BlockTags.LOGS)) continue;
                    // Passes treeFloor as the flood's lower bound, and felled blocks go into the
                    // same clears list.
                    felled += fellTree(level, colony, mut.immutable(), treeFloor, planned, cleared, clears, type, origin);
                }
            }
        }

        // Without any preparation entries the plan returns unchanged, and porch points are not
        // added.
        if (clears.isEmpty() && fills.isEmpty() && porchStairs.isEmpty()) return plan;
        // Срез — сверху вниз, насыпь — снизу вверх.
        clears.sort((a, b) -> Integer.compare(b.pos().getY(), a.pos().getY()));
        fills.sort((a, b) -> Integer.compare(a.pos().getY(), b.pos().getY()));
        // Order of the result: cuts, then fills, then porch and doorstep stairs, then the
        // structure's own entries. All preparation entries are non-structural, so the structural
        // count stays as before.
        var merged = new ArrayList<PlannedBlock>(clears.size() + fills.size() + porchStairs.size() + plan.blocks().size());
        merged.addAll(clears);
        merged.addAll(fills);
        merged.addAll(porchStairs);
        merged.addAll(plan.blocks());
        var pts = plan.points();
        // The points map is copied before "porch" is added, so the base plan's map is left
        // unchanged.
        if (!porchPoints.isEmpty()) {
            pts = new HashMap<>(pts);
            pts.put("porch", List.copyOf(porchPoints));
        }
        // Sections are shifted by the number of preparation entries prepended in front of the
        // structure.
        return new StructurePlan(List.copyOf(merged), pts, plan.structuralCount(), shiftSections(plan, merged.size() - plan.size()));
    }

    /**
     * Фартук вокруг пятна: насыпь до уровня чуть ниже пола и, на внешнем кольце,
     * срез возвышений. На террасе — одно кольцо с более высокой насыпью.
     */
    private static void apron(ServerLevel level, ColonyState colony, ColonyRuntime rt, BuildingType type, BlockPos origin, Palette pal, Set<BlockPos> planned, Set<BlockPos> cleared, List<PlannedBlock> clears, List<PlannedBlock> fills, Map<Long, Integer> fillTop, int floorY, int x0, int z0, int x1, int z1, boolean terraced) {
        var foundation = pal.foundation.defaultBlockState();
        var mut = new BlockPos.MutableBlockPos();
        int fill = 0;
        int cut = 0;
        // A terraced plot gets one ring with a higher fill limit; otherwise APRON rings.
        int width = terraced ? 1 : APRON;
        for (int ring = 1; ring <= width; ring++) {
            // Ring 1 is the rectangle border x0..x1, already one past the footprint; each further
            // ring widens it by one.
            int rx0 = x0 - (ring - 1), rz0 = z0 - (ring - 1);
            int rx1 = x1 + (ring - 1), rz1 = z1 + (ring - 1);
            int fillLimit = ring == 1 ? (terraced ? TERRACE_FILL_MAX : FILL_MAX) : FILL_MAX;
            // Each ring fills up to one block lower and cuts down to one block higher than the
            // ring inside it, giving a slope. Example, floor 70: ring 1 fills to 69, ring 2 fills
            // to 68 and cuts to 71. Ring 1 never cuts.
            int fillTarget = floorY - ring;
            int cutTarget = floorY + ring - 1;
            for (int x = rx0; x <= rx1; x++) {
                for (int z = rz0; z <= rz1; z++) {
                    // Only border columns of the ring rectangle are processed.
                    if (x != rx0 && x != rx1 && z != rz0 && z != rz1) continue;
                    if (!level.hasChunk(x >> 4, z >> 4)) continue;
                    int ground = TownPlanner.groundTop(level, x, z);
                    if (ground < fillTarget) {
                        // Example: ring 1, floor 70, ground 60 gives fillTo = min(69, 66) = 66, so
                        // foundation fills 61..66.
                        int fillTo = Math.min(fillTarget, ground + fillLimit);
                        int top = ground;
                        var soil = level.getBlockState(mut.set(x, ground, z));
                        // Первое кольцо — фундамент, внешнее — грунт под стать земле.
                        var fill0 = ring == 1 ? foundation : GroundKeeper.fillBlock(soil).defaultBlockState();
                        // Верх внешней насыпи на траве — дёрн.
                        var crown = ring == 1 ? foundation : soil.is(Blocks.GRASS_BLOCK) ? Blocks.GRASS_BLOCK.defaultBlockState() : fill0;
                        for (int sy = ground + 1; sy <= fillTo; sy++) {
                            mut.set(x, sy, z);
                            // Fill stops at the first planned cell, fluid, solid non-plant block
                            // or foreign cell, and the cells above are left as they are.
                            if (planned.contains(mut) || !level.getFluidState(mut).isEmpty()) break;
                            var flora = level.getBlockState(mut);
                            if (!flora.isAir() && !isPlant(flora)) break;
                            if (ownedByOther(colony, mut, type, origin)) break;
                            var pos = mut.immutable();
                            planned.add(pos);
                            // Only the cell at fillTo gets the crown. A column cut short by a stop
                            // keeps the plain fill block on top.
                            fills.add(new PlannedBlock(pos, sy == fillTo ? crown : fill0, false));
                            top = sy;
                            fill++;
                        }
                        if (top > ground) {
                            // touchTerrain is called on the runtime once for each column that
                            // actually received fill.
                            rt.touchTerrain(x, z);
                            // Only ring 1 tops are recorded, because retainingWall reads heights
                            // from those columns.
                            if (fillTop != null && ring == 1) fillTop.put(BlockPos.asLong(x, 0, z), top);
                        }
                    } else if (ring > 1 && ground > cutTarget) {
                        // Срез не глубже CUT_MAX блоков от верха земли.
                        int cutTo = Math.max(cutTarget + 1, ground - CUT_MAX + 1);
                        boolean cutThis = false;
                        // The cut walks from the ground top downward and stops at the first cell
                        // it must not touch, so the cells below are kept.
                        for (int sy = ground; sy >= cutTo; sy--) {
                            mut.set(x, sy, z);
                            var state = level.getBlockState(mut);
                            if (planned.contains(mut) || cleared.contains(mut) || !level.getFluidState(mut).isEmpty()) break;
                            if (!isTerrain(state) && !isPlant(state)) break;
                            if (playerPlaced(colony, mut)) break;
                            if (ownedByOther(colony, mut, type, origin)) break;
                            var pos = mut.immutable();
                            cleared.add(pos);
                            clears.add(new PlannedBlock(pos, Blocks.AIR.defaultBlockState(), false));
                            cut++;
                            cutThis = true;
                        }
                        if (cutThis) rt.touchTerrain(x, z);
                    }
                }
            }
        }
        // Logged only when something was filled or cut.
        if (Debug.ENABLED && (fill > 0 || cut > 0)) {
            LOGGER.info("elnofen[debug] фартук {} у {}: пол {}, подсыпка {} блоков, срез {} блоков{}", type, origin.toShortString(), floorY, fill, cut, terraced ? " (терраса)" : "");
        }
    }

    /**
     * Подпорная стенка из материала стен вокруг террасной насыпи — до высоты
     * ближайшего столбца насыпи. Столбцы под ступенями крыльца пропускаются.
     */
    private static void retainingWall(ServerLevel level, ColonyState colony, BuildingType type, BlockPos origin, Palette pal, Set<BlockPos> planned, Map<Long, Integer> fillTop, List<PlannedBlock> porchStairs, List<PlannedBlock> fill, int x0, int z0, int x1, int z1) {
        var noWall = new HashSet<Long>();
        // Columns under porch or doorstep stairs get no wall, so the steps stay reachable.
        for (var pb : porchStairs) noWall.add(BlockPos.asLong(pb.pos().getX(), 0, pb.pos().getZ()));
        var wall = pal.wall.defaultBlockState();
        var mut = new BlockPos.MutableBlockPos();
        // The wall ring lies one column outside the ring-1 apron border.
        for (int x = x0 - 1; x <= x1 + 1; x++) {
            for (int z = z0 - 1; z <= z1 + 1; z++) {
                if (x != x0 - 1 && x != x1 + 1 && z != z0 - 1 && z != z1 + 1) continue;
                if (noWall.contains(BlockPos.asLong(x, 0, z))) continue;
                // Высота берётся от ближайшего столбца насыпи.
                var keyAt = BlockPos.asLong(Mth.clamp(x, x0, x1), 0, Mth.clamp(z, z0, z1));
                var h = fillTop.get(keyAt);
                // Wall columns next to apron columns that got no fill are skipped.
                if (h == null || !level.hasChunk(x >> 4, z >> 4)) continue;
                int ground = TownPlanner.groundTop(level, x, z);
                // The wall rises from just above this column's ground top to the height of the
                // adjacent fill.
                for (int y = ground + 1; y <= h; y++) {
                    mut.set(x, y, z);
                    if (planned.contains(mut) || !level.getFluidState(mut).isEmpty()) continue;
                    var cur = level.getBlockState(mut);
                    if (!cur.isAir() && !isPlant(cur)) continue;
                    if (ownedByOther(colony, mut, type, origin)) continue;
                    var pos = mut.immutable();
                    planned.add(pos);
                    fill.add(new PlannedBlock(pos, wall, false));
                }
            }
        }
    }

    /** Сдвигает границы секций на длину добавленной в начало подготовки участка. */
    private static List<StructurePlan.Section> shiftSections(StructurePlan plan, int prefix) {
        var secs = plan.sections();
        // With one section or no prefix the result is a single unnamed section covering the whole
        // merged plan.
        if (secs.size() <= 1 || prefix <= 0) return List.of(new StructurePlan.Section("", 0, plan.size() + Math.max(0, prefix)));
        var out = new ArrayList<StructurePlan.Section>(secs.size());
        for (int i = 0; i < secs.size(); i++) {
            var s = secs.get(i);
            // Подготовка участка входит в первую секцию.
            out.add(new StructurePlan.Section(s.name(), i == 0 ? 0 : s.from() + prefix, s.to() + prefix));
        }
        return List.copyOf(out);
    }

    private static StructurePlan basePlan(Palette p, ServerLevel level, ColonyState colony, BuildingType type, BlockPos origin, Direction facing, int groundY, int l, long seed) {
        // Only some builders take the seed. Ring types take the level, the colony and a radius
        // instead of origin and facing.
        return switch (type) {
            case MINE -> MinePlan.build(p, origin, facing, groundY, l);
            case LUMBER_CAMP -> LumberCampPlan.build(p, origin, facing, groundY, l, seed);
            case ANIMAL_PEN -> AnimalPenPlan.build(p, origin, facing, groundY, l, seed);
            case HUT -> HutPlan.build(p, origin, facing, groundY, l, seed);
            case LONGHOUSE -> LonghousePlan.build(p, origin, facing, groundY, l, seed);
            case FARM -> FarmPlan.build(p, origin, facing, groundY, l, seed);
            case STOREHOUSE -> StorehousePlan.build(p, origin, facing, groundY, l, seed);
            case WATCHTOWER -> WatchtowerPlan.build(p, origin, facing, groundY, l);
            case TAVERN -> TavernPlan.build(p, origin, facing, groundY, l, seed);
            case LIBRARY -> LibraryPlan.build(p, origin, facing, groundY, l);
            case MARKET -> MarketPlan.build(p, origin, facing, groundY, l, seed);
            case BARRACKS -> BarracksPlan.build(p, origin, facing, groundY, l);
            case FORGE -> ForgePlan.build(p, origin, facing, groundY, l);
            case INFIRMARY -> InfirmaryPlan.build(p, origin, facing, groundY, l);
            case ADVENTURERS_GUILD -> GuildPlan.build(p, origin, facing, groundY, l);
            case WELL -> WellPlan.build(p, origin, facing, groundY, l);
            case ARCHERY_RANGE -> ArcheryRangePlan.build(p, origin, facing, groundY, l);
            case GRAVEYARD -> GraveyardPlan.build(p, origin, facing, groundY, l);
            case KEEP -> KeepPlan.build(p, origin, facing, groundY, l);
            case TREE_FARM -> TreeFarmPlan.build(p, origin, facing, groundY, l);
            case WAREHOUSE -> WarehousePlan.build(p, origin, facing, groundY, l);
            case CASTLE -> CastlePlan.build(p, origin, facing, groundY, l);
            case PYRAMID -> DesertPyramidPlan.build(p, origin, facing, groundY, l);
            case GREAT_PYRAMID -> AltarPyramidPlan.build(p, origin, facing, groundY, l);
            // Вид алтаря зависит от державы колонии.
            case ALTAR -> switch (Realm.spec(colony)) {
                case KING -> RoyalHallPlan.build(p, origin, facing, groundY, l);
                case TSAR -> TeremPlan.build(p, origin, facing, groundY, l);
                case null, default -> AltarPlan.build(p, origin, facing, groundY, l);
            };
            case GREAT_CASTLE -> AltarCastlePlan.build(p, origin, facing, groundY, l);
            case DOCK -> DockPlan.build(p, origin, facing, groundY, l);
            // Wall and moat are placed from the ring radius, not from the building's origin and
            // facing.
            case WALL -> WallPlan.build(p, level, colony, ringRadius(colony, origin), l);
            case MOAT -> MoatPlan.build(p, level, colony, ringRadius(colony, origin), l);
            case QUARRY -> QuarryPlan.build(p, origin, facing, groundY, l);
            case CAMP -> CampPlan.build(p, origin, facing, groundY, l);
            case TOTEM -> TotemPlan.build(p, origin, facing, groundY, l);
            case GUILD_HALL -> GuildHallPlan.build(p, origin, facing, groundY, l);
        };
    }

    /** Радиус кольца по алтарю; без алтаря и не меньше — 8. */
    private static int ringRadius(ColonyState colony, BlockPos origin) {
        // Only the X distance from the origin to the altar is used. Example: altar x 120 and
        // origin x 100 give 20, while altar x 105 gives 8.
        return colony.altarPos == null ? 8 : Math.max(8, colony.altarPos.getX() - origin.getX());
    }
}
