/*
 * Keeps the ground in front of each colony building's door walkable by scanning up to 12 columns
 * outward from the door and turning uneven spots into block jobs: fill, cut, plank decking over
 * shallow water, and headroom clearing. tick and tickDormant walk the building list round-robin
 * through runtime.doorCursor, at most four buildings per call. tick puts jobs into
 * runtime.roadQueue, tickDormant places them at once, and serve handles a single building on
 * demand. lane stores each building's front column in runtime.doorFront, which onLane and
 * laneUnknown read and forget prunes after a full pass in tick. tick's counters doorBlocked,
 * doorBlockedAt and doorQueued add up across calls and reset only when the cursor wraps.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.Plans;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Заботится о проходимости вокруг каждого дома: чтобы от двери всегда вела ровная дорожка.
 */
public final class DoorKeeper {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final int DECK_DEPTH = 2;

    private DoorKeeper() {
    }

    /** Постоянный прогон: по нескольку зданий за проход, доводка уходит в дорожную очередь. */
    public static void tick(ServerLevel level, ColonyState colony, ColonyRuntime runtime, long now) {
        // Backpressure: while the road queue holds more than 240 jobs, no new lanes are computed,
        // so the queue cannot keep growing from this source.
        if (runtime.roadQueue.size() > 240) {
            return;
        }
        // When TickBudget.take refuses 60 units, the whole call does nothing and the cursor stays
        // where it was.
        if (!TickBudget.take(60)) {
            return;
        }
        List<Building> buildings = colony.buildings;
        if (buildings.isEmpty()) {
            return;
        }
        // The cursor can point past the end if buildings were removed since the last call, so it
        // restarts from the first building.
        if (runtime.doorCursor >= buildings.size()) {
            runtime.doorCursor = 0;
        }
        // Caps fresh plan computations at two per call. Once it reaches zero, buildings without a
        // cached plan return null and are retried on a later pass.
        int planBudget = 2;
        // At most four buildings per call. With 10 buildings the cursor covers 0–3, then 4–7, then
        // 8–9, and then wraps.
        for (int done = 0; done < 4 && runtime.doorCursor < buildings.size(); done++) {
            Building b = buildings.get(runtime.doorCursor++);
            Lane lane = lane(level, colony, runtime, b, planBudget);
            if (lane == null) {
                continue;
            }
            if (lane.planned) {
                planBudget--;
            }
            // Only the first blocked position of the whole pass is kept for the summary log; later
            // ones only raise the count.
            if (lane.blocked != null) {
                runtime.doorBlocked++;
                if (runtime.doorBlockedAt == null) {
                    runtime.doorBlockedAt = lane.blocked;
                }
            }
            if (!lane.work.isEmpty()) {
                runtime.roadQueue.addAll(lane.work);
                runtime.doorQueued += lane.work.size();
            }
            // Warns only when the scan gave up on an impossible step, nothing at all could be
            // queued, and a height mismatch was found.
            if (lane.hopeless && lane.work.isEmpty() && lane.blocked != null) {
                complain(level, runtime, b, lane.blocked, now);
            }
        }
        // End of a full pass: stale door fronts are pruned, the totals are logged in debug mode,
        // and the counters start again at zero.
        if (runtime.doorCursor >= buildings.size()) {
            runtime.doorCursor = 0;
            forget(colony, runtime);
            if (Debug.ENABLED) {
                LOGGER.info("elnofen/door: {} зданий с недостижимым входом {} (первый {}), "
                                + "в доводку ушло блоков {}, зданий {}",
                        colony, runtime.doorBlocked,
                        runtime.doorBlockedAt == null ? "нет" : runtime.doorBlockedAt.toShortString(),
                        runtime.doorQueued, buildings.size());
            }
            runtime.doorBlocked = 0;
            runtime.doorBlockedAt = null;
            runtime.doorQueued = 0;
        }
    }

    /**
     * Разовая доводка входа одного здания: работа сразу уходит в дорожную очередь.
     */
    public static void serve(ServerLevel level, ColonyState colony, Building building) {
        // Unlike tick, this uses no TickBudget.take and leaves the cursor and counters untouched.
        // It may still compute one plan, because it passes a plan budget of 2.
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        if (runtime.roadQueue.size() > 240) {
            return;
        }
        Lane lane = lane(level, colony, runtime, building, 2);
        if (lane != null && !lane.work.isEmpty()) {
            runtime.roadQueue.addAll(lane.work);
            if (Debug.ENABLED) {
                LOGGER.info("elnofen/door: {} сдача — вход доводим на {} блоков", building,
                        lane.work.size());
            }
        }
    }

    /**
     * Спящий посёлок: блоки входа ставятся сразу, не больше 32 за проход и только
     * в загруженных местах.
     */
    public static void tickDormant(ServerLevel level, ColonyState colony, long now) {
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        List<Building> buildings = colony.buildings;
        // Dormant colonies skip the road-queue limit because their work never enters the queue.
        if (buildings.isEmpty() || !TickBudget.take(60)) {
            return;
        }
        if (runtime.doorCursor >= buildings.size()) {
            runtime.doorCursor = 0;
        }
        int placed = 0;
        int planBudget = 2;
        // The loop also stops once 32 blocks have been placed in this call, even if fewer than
        // four buildings were visited.
        for (int done = 0; done < 4 && runtime.doorCursor < buildings.size() && placed < 32; done++) {
            Building b = buildings.get(runtime.doorCursor++);
            Lane lane = lane(level, colony, runtime, b, planBudget);
            if (lane == null) {
                continue;
            }
            if (lane.planned) {
                planBudget--;
            }
            int before = placed;
            for (PlannedBlock pb : lane.work) {
                // The 32-block cap is shared across buildings, so a lane may be placed only in
                // part. The rest is recomputed from the world the next time the cursor reaches
                // that building.
                if (placed >= 32) {
                    break;
                }
                // Jobs at unloaded positions are skipped, not kept. The next pass regenerates them
                // if the terrain is still wrong.
                if (ColonyManager.isLoaded(level, pb.pos())) {
                    ColonyManager.placeBlock(level, colony, pb.pos(), pb.state());
                    placed++;
                }
            }
            if (placed > before) {
                LOGGER.info("elnofen: {} (спит) довела вход {} — блоков {}", colony, b, placed - before);
            }
        }
        // Unlike tick, wrapping here neither prunes doorFront nor resets the counters.
        if (runtime.doorCursor >= buildings.size()) {
            runtime.doorCursor = 0;
        }
    }

    /**
     * Лежит ли колонка (x, z) на тропе перед дверью здания.
     */
    public static boolean onLane(ColonyRuntime runtime, Building building, int x, int z) {
        BlockPos front = runtime.doorFront.get(building.id);
        if (front == null) {
            return false;
        }
        Direction out = building.facing;
        // along is the distance from the front column in the facing direction, and across is the
        // side offset. Example: facing south, front (10, 20), column (11, 25) gives along 5 and
        // across 1. With a porch width of 3 the limit is 3/2+1 = 2, so the column is on the lane.
        int along = (x - front.getX()) * out.getStepX() + (z - front.getZ()) * out.getStepZ();
        int across = out.getAxis() == Direction.Axis.Z
                ? Math.abs(x - front.getX()) : Math.abs(z - front.getZ());
        return along >= 0 && along < 12 && across <= Plans.porchWidth(building.type) / 2 + 1;
    }

    /**
     * Забывает колонки перед дверями зданий, которых больше нет в посёлке.
     */
    private static void forget(ColonyState colony, ColonyRuntime runtime) {
        // Prunes only when the map holds more entries than there are buildings, which avoids
        // building the id set on most passes.
        if (runtime.doorFront.size() <= colony.buildings.size()) {
            return;
        }
        Set<Integer> live = new HashSet<>();
        for (Building b : colony.buildings) {
            live.add(b.id);
        }
        runtime.doorFront.keySet().retainAll(live);
    }

    /** Колонка перед дверью здания ещё не вычислена. */
    public static boolean laneUnknown(ColonyRuntime runtime, Building building) {
        return !runtime.doorFront.containsKey(building.id);
    }

    /**
     * A building qualifies only if it is not a ring, is neither planned nor destroyed, has no
     * materialization pending, and ColonyManager reports its plan as loaded.
     */
    private static boolean eligible(ServerLevel level, ColonyState colony, Building building) {
        return !building.type.isRing()
                && building.state != Building.State.PLANNED
                && building.state != Building.State.DESTROYED
                && !building.materializePending
                && ColonyManager.planLoaded(level, colony, building);
    }

    /**
     * Вход одного дома и задания, которые к нему ведут; {@code null}, если здание не подходит
     * или план сейчас строить нельзя.
     */
    private static Lane lane(ServerLevel level, ColonyState colony, ColonyRuntime runtime,
                             Building building, int planBudget) {
        if (!eligible(level, colony, building)) {
            return null;
        }
        ColonyManager manager = ColonyManager.get();
        StructurePlan plan = manager.cachedPlan(colony, building);
        boolean planned = false;
        if (plan == null) {
            // Computing a missing plan needs both plan budget left and enough remaining tick
            // budget for its cost. Otherwise the building is skipped this time.
            if (planBudget <= 0 || TickBudget.remaining() < ColonyManager.planCost(colony, building)) {
                return null;
            }
            plan = manager.plan(level, colony, building);
            planned = true;
        }
        // Without a "door" point in the plan there is no lane to maintain.
        BlockPos door = plan.firstPoint("door");
        if (door == null) {
            return null;
        }
        BlockPos front = Plans.frontColumn(door, building.facing, building.origin,
                building.footprintX(), building.footprintZ());
        // The front is stored before the scan, so onLane works even when the scan stops early or
        // yields no work.
        runtime.doorFront.put(building.id, front);
        List<PlannedBlock> work = new ArrayList<>();
        // The palette level is clamped into 1..maxLevel. A planLevel of 0 therefore still uses the
        // level-1 palette.
        int level0 = Math.max(1, Math.min(building.type.maxLevel, building.planLevel()));
        Palette pal = Palette.of(colony.villagerType, level0);
        BlockPos blocked = null;
        boolean hopeless = false;
        // The scan starts one below the door, on the floor under it, so the first column may be at
        // most one step away from that height.
        int prevY = door.getY() - 1;
        int idle = 0;
        int half = Plans.porchWidth(building.type) / 2;
        Direction side = building.facing.getClockWise();
        for (int i = 0; i < 12; i++) {
            BlockPos col = front.relative(building.facing, i);
            // The scan stops at the first column in an unloaded chunk; later columns are not
            // checked.
            if (!level.hasChunk(col.getX() >> 4, col.getZ() >> 4)) {
                break;
            }
            int ground = TownPlanner.groundTop(level, col.getX(), col.getZ());
            // Высота тропы меняется не больше чем на ступеньку за колонку.
            int target = Mth.clamp(ground, prevY - 1, prevY + 1);
            // Records the first column whose ground lies outside the one-step slope. Example:
            // prevY 64 and ground 67 give target 65, and blocked is set at y 67.
            if (target != ground && blocked == null) {
                blocked = col.atY(ground);
            }
            int mark = work.size();
            // The occupancy test uses the higher of the target and the ground, so it checks the
            // block that would become the surface.
            Building foreignBy = foreignBy(colony, building, col.atY(target > ground ? target : ground));
            if (foreignBy != null && foreignBy.type.isCitadelRing()) {
                // Тропа упёрлась в кольцо цитадели — дальше не идём.
                trim(work, mark);
                break;
            }
            // Raising is refused when more than 10 blocks are needed, the spot is occupied, or
            // fill hits an obstacle. The column's jobs are dropped and the lane ends as hopeless.
            // Only the first six columns use the palette foundation; later ones fill with material
            // taken from the ground.
            if (target > ground) {
                if (target - ground > 10 || foreign(colony, building, col.atY(target))
                        || !fill(level, col, ground, target, i < 6 ? pal : null, work)) {
                    hopeless = true;
                    trim(work, mark);
                    break;
                }
            } else if (target < ground) {
                // Cutting is limited to 4 blocks and goes through cut's terrain-only check.
                if (ground - target > 4 || foreign(colony, building, col.atY(ground)) || !cut(level, col, target, ground, work)) {
                    hopeless = true;
                    trim(work, mark);
                    break;
                }
            } else if (!foreign(colony, building, col.atY(ground))) {
                deck(level, col, ground, pal, work);
            }
            // Headroom and shoulders run for every column that did not end the lane, including
            // level ones.
            headroom(level, col, target, work);
            shoulders(level, colony, building, col, side, half, target, i < 6 ? pal : null, work, pal);
            if (work.size() == mark) {
                // Две колонки подряд без работы — тропа дальше уже в порядке.
                if (++idle >= 2) {
                    break;
                }
            } else {
                idle = 0;
            }
            // Each column's height is limited relative to the previous column's target, not its
            // raw ground, so a gradual ramp forms.
            prevY = target;
        }
        // Reports the column of every job to runtime.touchTerrain before the lane is returned.
        for (PlannedBlock pb : work) {
            runtime.touchTerrain(pb.pos().getX(), pb.pos().getZ());
        }
        // planned tells the caller to spend one unit of plan budget.
        return new Lane(front, blocked, hopeless, planned, work);
    }

    /**
     * Поперёк тропы: выравнивает боковые колонки крыльца по высоте центральной.
     */
    private static void shoulders(ServerLevel level, ColonyState colony, Building building, BlockPos col,
                                  Direction side, int half, int surface, Palette pal, List<PlannedBlock> work,
                                  Palette deckPal) {
        // Covers half columns on each side of the center, using the clockwise direction of facing
        // as the side axis.
        for (int k = -half; k <= half; k++) {
            if (k == 0) {
                continue;
            }
            BlockPos s = col.relative(side, k);
            if (!level.hasChunk(s.getX() >> 4, s.getZ() >> 4)) {
                continue;
            }
            int ground = TownPlanner.groundTop(level, s.getX(), s.getZ());
            int mark = work.size();
            if (ground < surface) {
                // A failed shoulder column only drops its own jobs and moves to the next one; it
                // never stops the lane.
                if (surface - ground > 10 || foreign(colony, building, s.atY(surface))
                        || !fill(level, s, ground, surface, pal, work)) {
                    trim(work, mark);
                    continue;
                }
            } else if (ground > surface) {
                if (ground - surface > 4 || foreign(colony, building, s.atY(ground))
                        || !cut(level, s, surface, ground, work)) {
                    trim(work, mark);
                    continue;
                }
            } else if (!foreign(colony, building, s.atY(ground))) {
                // Decking always uses deckPal because pal is null beyond the sixth column, while
                // deck needs a palette.
                deck(level, s, ground, deckPal, work);
            }
            headroom(level, s, surface, work);
        }
    }

    /** Глубина жидкости от высоты {@code from} вниз, не больше {@code cap}. 0 — жидкости нет. */
    private static int waterDepth(ServerLevel level, BlockPos col, int from, int cap) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(col.getX(), from, col.getZ());
        int deep = 0;
        // Counts fluid blocks downward and stops at the cap, at the world minimum, or at the first
        // non-fluid block. Example: two water blocks over stone with cap 3 gives 2.
        while (deep < cap && at.getY() > level.getMinY() && !level.getFluidState(at).isEmpty()) {
            deep++;
            at.move(Direction.DOWN);
        }
        return deep;
    }

    /**
     * На мелководье (до двух блоков) кладём доски на сваи; глубже не трогаем.
     */
    private static void deck(ServerLevel level, BlockPos col, int surface, Palette pal, List<PlannedBlock> work) {
        // A cap of 3 is enough: a result of 3 already means deeper than two, so nothing is built.
        int deep = waterDepth(level, col, surface, 3);
        if (deep == 0 || deep > 2) {
            return;
        }
        BlockState planks = pal.planks.defaultBlockState();
        BlockState pile = pal.foundation.defaultBlockState();
        // The top block becomes planks and the blocks below become foundation piles. Example:
        // depth 2 at surface 62 gives planks at 62 and a pile at 61.
        for (int d = 0; d < deep; d++) {
            work.add(new PlannedBlock(col.atY(surface - d), d == 0 ? planks : pile, false));
        }
    }

    /** Отбрасывает задания, добавленные после отметки {@code mark}. */
    private static void trim(List<PlannedBlock> work, int mark) {
        while (work.size() > mark) {
            work.remove(work.size() - 1);
        }
    }

    /**
     * Чужое здание, в корпус или крыльцо которого попадает точка; на кольце посёлка — само
     * {@code self}, чтобы точка тоже считалась занятой.
     */
    private static Building foreignBy(ColonyState colony, Building self, BlockPos p) {
        if (TownPlanner.onRing(colony, p, 1.5)) {
            return self;
        }
        for (Building b : colony.buildings) {
            if (b != self && b.state != Building.State.DESTROYED
                    && (b.contains(p, 1, b.height()) || Plans.inPorch(b, p))) {
                return b;
            }
        }
        return null;
    }

    private static boolean foreign(ColonyState colony, Building self, BlockPos p) {
        return foreignBy(colony, self, p) != null;
    }

    /**
     * Насыпь выше {@code from} до {@code to}: из фундамента палитры, а без палитры — из породы
     * под колонкой. Глубокую воду, лаву и занятые блоки не засыпает.
     */
    private static boolean fill(ServerLevel level, BlockPos col, int from, int to, Palette pal, List<PlannedBlock> work) {
        // The material sampled for the palette-less case is the ground-top block at from, which
        // GroundKeeper maps to a fill block.
        BlockState below = level.getBlockState(col.atY(from));
        BlockState fillBlock = (pal != null ? pal.foundation : GroundKeeper.fillBlock(below)).defaultBlockState();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Fills from+1 through to. On a false return, jobs already added stay in work, and the
        // callers trim them.
        for (int y = from + 1; y <= to; y++) {
            at.set(col.getX(), y, col.getZ());
            BlockState state = level.getBlockState(at);
            if (!level.getFluidState(at).isEmpty()) {
                // Fluid is filled over only when it is no more than two deep from this height and
                // is not lava.
                if (waterDepth(level, col, y, 3) > 2 || level.getFluidState(at).is(FluidTags.LAVA)) {
                    return false;
                }
                // Мелкую воду засыпаем.
            } else if (!state.isAir() && !Plans.isPlant(state)) {
                return false;
            }
            work.add(new PlannedBlock(at.immutable(), fillBlock, false));
        }
        return true;
    }

    private static boolean cut(ServerLevel level, BlockPos col, int from, int to, List<PlannedBlock> work) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Clears from the top down to from+1. Example: from 64 to 67 clears 67, 66 and 65. Any
        // non-terrain or fluid block refuses the whole cut.
        for (int y = to; y > from; y--) {
            at.set(col.getX(), y, col.getZ());
            BlockState state = level.getBlockState(at);
            if (!Plans.isTerrain(state) || !level.getFluidState(at).isEmpty()) {
                return false;
            }
            work.add(new PlannedBlock(at.immutable(), Blocks.AIR.defaultBlockState(), false));
        }
        return true;
    }

    /**
     * Расчищает два блока над тропой от твёрдой породы, растения не трогает.
     */
    private static void headroom(ServerLevel level, BlockPos col, int surface, List<PlannedBlock> work) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = surface + 1; y <= surface + 2; y++) {
            at.set(col.getX(), y, col.getZ());
            BlockState state = level.getBlockState(at);
            // Only solid terrain is cleared, so placed blocks and plants above the path stay
            // untouched.
            if (state.isSolid() && Plans.isTerrain(state) && !Plans.isPlant(state)) {
                work.add(new PlannedBlock(at.immutable(), Blocks.AIR.defaultBlockState(), false));
            }
        }
    }

    private static void complain(ServerLevel level, ColonyRuntime runtime, Building building, BlockPos at, long now) {
        // At most one warning per 6000 ticks per colony runtime; a negative doorWarnTick means no
        // warning has been given yet.
        if (runtime.doorWarnTick >= 0 && now - runtime.doorWarnTick < 6000) {
            return;
        }
        runtime.doorWarnTick = now;
        LOGGER.info("elnofen: {} — к двери не подойти, доводчик не справился: {}", building, at.toShortString());
        ColonyManager.actionbarNear(level, building.center(), Component.translatable("elnofen.access.blocked",
                Component.translatable(building.type.translationKey())));
    }

    /**
     * blocked is the first off-slope position, hopeless marks an aborted scan, planned marks a
     * freshly computed plan, and work holds the jobs in scan order.
     */
    private record Lane(BlockPos front, BlockPos blocked, boolean hopeless, boolean planned, List<PlannedBlock> work) {
    }
}
