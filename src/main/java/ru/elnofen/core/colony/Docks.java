package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.StructureBuilder;

/**
 * Причалы: поиск площадки под причал у воды и точки причала.
 *
 * <h3>Точки причала</h3>
 * {@code work} — рабочая точка у воды.
 * {@code boat}  — точка для лодки.
 *
 * <p>Без построенного причала {@link #workPoint} и {@link #boatPoint}
 * возвращают {@code null}.
 */
public final class Docks {

    private Docks() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Радиус поиска воды вокруг алтаря (блоков). */
    public static final int SEARCH_RADIUS = 48;
    /** Сколько колонн глубокой воды подряд нужно от кромки в сторону воды. */
    public static final int MIN_SPAN = 6;
    /** Минимальная глубина воды в колонне. */
    public static final int MIN_DEPTH = 2;
    /** Шаг сетки поиска. */
    private static final int GRID = 2;
    /** На сколько блоков отступать от воды в поисках суши. */
    private static final int MAX_BANK = 2;

    /** Ключи точек причала. */
    public static final String POINT_WORK = "work";
    public static final String POINT_BOAT = "boat";

    private static final int WATER_NEAR = 4;

    /** Первый работающий причал или {@code null}. */
    @Nullable
    public static Building dock(ColonyState colony) {
        for (Building building : colony.buildings) {
            if (building.type == BuildingType.DOCK && building.isFunctional()) {
                return building;
            }
        }
        return null;
    }

    /**
     * Точка лодки на причале; если её нет — над центром причала.
     * Без причала {@code null}.
     */
    @Nullable
    public static BlockPos boatPoint(ServerLevel level, ColonyState colony) {
        Building dock = dock(colony);
        if (dock == null) {
            return null;
        }
        List<BlockPos> points = BehaviorHelper.points(level, colony, dock, POINT_BOAT);
        return points.isEmpty() ? dock.center().above() : points.get(0);
    }

    /** Ближайшая к жителю рабочая точка причала, либо {@code null} без причала. */
    @Nullable
    public static BlockPos workPoint(ServerLevel level, ColonyState colony, WarVillager body) {
        return dock(colony) == null
            ? null
            : BehaviorHelper.nearestPoint(level, colony, body, BuildingType.DOCK, POINT_WORK, true);
    }

    /**
     * Ближайший к {@code at} по горизонтали источник воды с воздухом над ним,
     * на 1–3 блока ниже {@code at}. Нет такого — {@code null}.
     */
    @Nullable
    public static BlockPos waterNear(ServerLevel level, BlockPos at) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -WATER_NEAR; dx <= WATER_NEAR; dx++) {
            for (int dz = -WATER_NEAR; dz <= WATER_NEAR; dz++) {
                for (int dy = -1; dy >= -3; dy--) {
                    p.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
                    if (!level.getFluidState(p).isSource()
                        || !level.getFluidState(p).is(FluidTags.WATER)) {
                        continue;
                    }
                    if (!level.getBlockState(p.above()).isAir()) {
                        continue;
                    }
                    double distance = dx * dx + dz * dz;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = p.immutable();
                    }
                    break;
                }
            }
        }
        return best;
    }

    // --- Подбор места -----------------------------------------------------

    /**
     * Площадка под причал у воды в радиусе {@value #SEARCH_RADIUS} от алтаря.
     * Цена кандидата — расстояние от алтаря и разница высот берега и алтаря.
     */
    public static TownPlanner.@Nullable Site findSite(ServerLevel level, ColonyState colony) {
        if (!TickBudget.take(600)) {
            return null;
        }
        BlockPos anchor = colony.altarPos;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        TownPlanner.Site best = null;
        double bestCost = Double.MAX_VALUE;
        int tried = 0;
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx += GRID) {
            for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz += GRID) {
                int x = anchor.getX() + dx;
                int z = anchor.getZ() + dz;
                int water = deepWaterTop(level, p, x, z);
                if (water == Integer.MIN_VALUE) {
                    continue;
                }
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    // Кромка — последняя клетка воды перед сушей, если идти против направления.
                    BlockPos bank = null;
                    for (int back = 1; back <= MAX_BANK; back++) {
                        p.set(
                            x - direction.getStepX() * back,
                            water,
                            z - direction.getStepZ() * back
                        );
                        if (!level.getFluidState(p).is(FluidTags.WATER)) {
                            bank = new BlockPos(
                                x - direction.getStepX() * (back - 1),
                                water,
                                z - direction.getStepZ() * (back - 1)
                            );
                            break;
                        }
                    }
                    if (bank == null) {
                        continue;
                    }
                    tried++;
                    TownPlanner.Site site = evaluate(level, colony, bank, direction, water);
                    if (site == null) {
                        continue;
                    }
                    double cost = site.penalty();
                    if (cost < bestCost) {
                        bestCost = cost;
                        best = site;
                    }
                }
            }
        }
        if (Debug.ENABLED) {
            LOGGER.info(
                "elnofen/dock: {} — площадка под причал: проверено кромок {}, выбрано {}",
                colony, tried, best == null ? "ничего" : best.origin()
            );
        }
        return best;
    }

    /** Верх воды в колонне, если воды не меньше {@value #MIN_DEPTH} блоков, иначе {@code Integer.MIN_VALUE}. */
    private static int deepWaterTop(ServerLevel level, BlockPos.MutableBlockPos p, int x, int z) {
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return Integer.MIN_VALUE;
        }
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        p.set(x, top, z);
        if (!level.getFluidState(p).is(FluidTags.WATER)) {
            return Integer.MIN_VALUE;
        }
        p.set(x, top - MIN_DEPTH + 1, z);
        return level.getFluidState(p).is(FluidTags.WATER) ? top : Integer.MIN_VALUE;
    }

    private static TownPlanner.@Nullable Site evaluate(
        ServerLevel level, ColonyState colony, BlockPos bank, Direction shore, int water
    ) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        Direction side = shore.getClockWise();
        int width = BuildingType.DOCK.width;
        int depth = BuildingType.DOCK.depth;
        int half = width / 2;
        // От кромки в сторону воды — MIN_SPAN колонн глубокой воды того же уровня.
        for (int x = 0; x < MIN_SPAN; x++) {
            BlockPos strip = bank.relative(shore, x);
            if (deepWaterTop(level, p, strip.getX(), strip.getZ()) != water) {
                return null;
            }
        }
        BlockPos shoreBlock = bank.relative(shore.getOpposite());
        int shoreY = surfaceTop(level, shoreBlock.getX(), shoreBlock.getZ());
        if (shoreY == Integer.MIN_VALUE || shoreY <= water) {
            return null;
        }
        if (shoreY > water + 2) {
            return null; // берег слишком высоко над водой
        }
        // Вся площадь строения над водой должна быть ровной водной гладью.
        for (int d = 0; d < depth - 1; d++) {
            for (int w = -half; w <= half; w++) {
                BlockPos strip = bank.relative(shore, d).relative(side, w);
                p.set(strip.getX(), water, strip.getZ());
                if (surfaceTop(level, strip.getX(), strip.getZ()) != water
                    || !level.getFluidState(p).is(FluidTags.WATER)) {
                    return null;
                }
            }
        }
        for (int w = -half; w <= half; w++) {
            BlockPos beachhead = shoreBlock.relative(side, w);
            int floor = surfaceTop(level, beachhead.getX(), beachhead.getZ());
            if (floor == Integer.MIN_VALUE || Math.abs(floor - shoreY) > 1) {
                return null;
            }
            // Береговая полоса должна быть сухой.
            p.set(beachhead.getX(), floor, beachhead.getZ());
            if (level.getFluidState(p).is(FluidTags.WATER)) {
                return null;
            }
        }
        Direction facing = shore.getOpposite();
        // origin — мировой угол строения, а клетка берега лежит внутри него:
        // вычитаем её локальный сдвиг.
        BlockPos localShore = new StructureBuilder(BlockPos.ZERO, facing, width, depth, 0)
            .world(half, 0, 0);
        BlockPos origin = new BlockPos(
            shoreBlock.getX() - localShore.getX(),
            shoreY,
            shoreBlock.getZ() - localShore.getZ()
        );
        double reach = Math.sqrt(colony.altarPos.distSqr(shoreBlock));
        double penalty = reach + Math.abs(shoreY - colony.altarPos.getY()) * 2.0;
        TownPlanner.Site site = new TownPlanner.Site(origin, facing, shoreY, penalty);
        // Место не должно быть занято другими строениями колонии.
        if (!TownPlanner.stillFree(level, colony, BuildingType.DOCK, site, null)) {
            return null;
        }
        return site;
    }

    private static int surfaceTop(ServerLevel level, int x, int z) {
        if (!level.hasChunk(x >> 4, z >> 4)) {
            return Integer.MIN_VALUE;
        }
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
    }
}
