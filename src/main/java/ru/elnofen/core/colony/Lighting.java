/*
 * Queues lamp posts around the altar plaza, along the radial and ring streets and beside house
 * porches, then re-queues missing post and lantern blocks for lamps already recorded in the plan.
 * Each pass does only a small slice of the work: street points, buildings and recorded lamps are
 * each walked by their own cursor kept in the runtime, so successive calls resume where the last
 * one stopped. Candidate spots all pass through lampAt, which adds the post blocks to the runtime
 * road queue and records the spot in the plan. tick is the single entry point and marks colony
 * data dirty only when something was queued.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.Plans;

/**
 * Расставляет фонари по городу: вокруг площади, вдоль улиц и у крыльца домов,
 * а также понемногу восстанавливает уже поставленные. Точки фонарей хранятся
 * в {@link TownPlan#lit}.
 */
public final class Lighting {
    private static final Logger LOGGER = LogUtils.getLogger();

    private Lighting() {
    }

    public static void tick(ServerLevel level, ColonyState c, ColonyRuntime rt, long now) {
        // The road queue size is checked first so that, when the queue already holds more than 240
        // blocks, no tick budget is consumed at all.
        if (rt.roadQueue.size() > 240 || !TickBudget.take(60)) {
            return;
        }
        TownPlan plan = c.townPlan;
        Palette lamp = RoadPlanner.lampPalette(c);
        // New lamps are queued before restore runs, so the restore pass also sees blocks queued by
        // this same call through its road-queue check.
        int placed = plaza(level, c, rt, plan, lamp)
                + streets(level, c, rt, plan, lamp)
                + porches(level, c, rt, plan, lamp);
        int back = restore(level, rt, plan, lamp);
        if (placed > 0 || back > 0) {
            ColonyManager.markDirty(level);
            if (Debug.ENABLED) {
                LOGGER.info("elnofen/light: {} фонарей в очередь +{}, восстановлено {}, "
                        + "известных {}", c, placed, back, plan.lit.size());
            }
        }
    }

    /** Четыре столба по углам площади вокруг алтаря. */
    private static int plaza(ServerLevel level, ColonyState c, ColonyRuntime rt, TownPlan plan, Palette lamp) {
        BlockPos altar = c.altarPos;
        int placed = 0;
        // sx and sz each take only -1 and 1, giving four corners 6 blocks off the altar on both
        // axes; an altar at x=100, z=100 yields (94,94), (94,106), (106,94) and (106,106).
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                int x = altar.getX() + sx * 6;
                int z = altar.getZ() + sz * 6;
                // A corner already having a recorded lamp within 2 blocks is skipped, so the plaza
                // corners are not re-queued on later ticks.
                if (plan.litNear(x, z, 2) || !ColonyManager.isLoaded(level, new BlockPos(x, altar.getY(), z))) {
                    continue;
                }
                // The reference height is one below the altar, so a corner post is only placed
                // where the ground is within one block of that level.
                if (lampAt(level, c, rt, plan, lamp, x, z, altar.getY() - 1)) {
                    placed++;
                }
            }
        }
        return placed;
    }

    /**
     * Пары {точка дороги, точка столба}: по четырём осям от алтаря с шагом 8 (столб
     * справа от оси), и по кольцевым улицам (столб с внешней стороны кольца).
     */
    private static List<BlockPos[]> streetPoints(ColonyState c, TownPlan plan) {
        List<BlockPos[]> points = new ArrayList<>();
        BlockPos altar = c.altarPos;
        int reach = plan.streetReach(c);
        for (Direction heading : Direction.Plane.HORIZONTAL) {
            Direction right = heading.getClockWise();
            // Points start 8 blocks out and repeat every 8 up to the street reach; heading north
            // puts the post 2 blocks to the east, the clockwise side.
            for (int along = 8; along <= reach; along += 8) {
                BlockPos road = altar.relative(heading, along);
                points.add(new BlockPos[]{road, road.relative(right, 2)});
            }
        }
        for (int radius : plan.ringStreetsDue(c)) {
            List<BlockPos> ring = TownPlan.ringPoints(altar, radius);
            // This evaluates to 2, so only every second ring point becomes a candidate.
            int step = Math.max(1, 2);
            for (int i = 0; i < ring.size(); i += step) {
                BlockPos road = ring.get(i);
                // The post sits on the ray from the altar through the road point at radius plus 2;
                // a ring point due east of the altar at radius 20 gives a post 22 blocks east.
                double angle = Math.atan2(road.getZ() - altar.getZ(), road.getX() - altar.getX());
                BlockPos outside = new BlockPos(
                        altar.getX() + (int) Math.round(Math.cos(angle) * (radius + 2)),
                        altar.getY(),
                        altar.getZ() + (int) Math.round(Math.sin(angle) * (radius + 2)));
                points.add(new BlockPos[]{road, outside});
            }
        }
        return points;
    }

    private static int streets(ServerLevel level, ColonyState c, ColonyRuntime rt, TownPlan plan, Palette lamp) {
        List<BlockPos[]> points = streetPoints(c, plan);
        if (points.isEmpty()) {
            return 0;
        }
        // The list is rebuilt on every call and can shrink, so a cursor left past its end restarts
        // from the first point.
        if (rt.lightCursor >= points.size()) {
            rt.lightCursor = 0;
        }
        int placed = 0;
        // At most 8 points are examined per call, and the loop stops at the end of the list
        // instead of wrapping within the same call.
        for (int i = 0; i < 8 && rt.lightCursor < points.size(); i++) {
            BlockPos[] point = points.get(rt.lightCursor++);
            BlockPos road = point[0];
            BlockPos pole = point[1];
            // A lamp recorded within 6 blocks of the post suppresses this one, which spaces street
            // lamps out.
            if (plan.litNear(pole.getX(), pole.getZ(), 6)
                    || !ColonyManager.isLoaded(level, road) || !ColonyManager.isLoaded(level, pole)) {
                continue;
            }
            // Проверяем саму дорогу, а фонарь ставится сбоку от неё.
            int y = TownPlanner.top(level, road.getX(), road.getZ());
            if (!RoadPlanner.isRoad(level.getBlockState(new BlockPos(road.getX(), y, road.getZ())))) {
                continue;
            }
            if (lampAt(level, c, rt, plan, lamp, pole.getX(), pole.getZ(), y)) {
                placed++;
            }
        }
        return placed;
    }

    /** Фонари у крыльца целых и повреждённых домов, по два дома за вызов. */
    private static int porches(ServerLevel level, ColonyState c, ColonyRuntime rt, TownPlan plan, Palette lamp) {
        List<Building> buildings = c.buildings;
        if (buildings.isEmpty()) {
            return 0;
        }
        if (rt.lightBuilding >= buildings.size()) {
            rt.lightBuilding = 0;
        }
        int placed = 0;
        for (int i = 0; i < 2 && rt.lightBuilding < buildings.size(); i++) {
            // The cursor advances even for buildings that are skipped, so each call examines at
            // most two buildings of any kind.
            Building b = buildings.get(rt.lightBuilding++);
            if (b.type.isRing() || b.type.isCenter() || b.type.isOutpost()
                    || (b.state != Building.State.INTACT && b.state != Building.State.DAMAGED)) {
                continue;
            }
            // Buildings with no recorded door front are skipped until one is known.
            BlockPos door = rt.doorFront.get(b.id);
            if (door == null || !ColonyManager.isLoaded(level, door)) {
                continue;
            }
            // The post stands one block out from the door and then off to the clockwise side by
            // half the porch width plus 2; a porch 5 wide gives 4 blocks sideways.
            BlockPos lamppost = door.relative(b.facing, 1)
                    .relative(b.facing.getClockWise(), Plans.porchWidth(b.type) / 2 + 2);
            if (plan.litNear(lamppost.getX(), lamppost.getZ(), 6)
                    || !ColonyManager.isLoaded(level, lamppost)) {
                continue;
            }
            // Door ground height is the reference, so the post ground must be within one block of
            // the doorstep.
            int y = TownPlanner.groundTop(level, door.getX(), door.getZ());
            if (lampAt(level, c, rt, plan, lamp, lamppost.getX(), lamppost.getZ(), y)) {
                placed++;
            }
        }
        return placed;
    }

    /**
     * Ставит столб на точке, если там твёрдая сухая земля не выше и не ниже опорной
     * более чем на блок, вне участков, колец, домов, крылец и проходов к дверям.
     * Точка запоминается только когда столб поставлен в очередь.
     */
    private static boolean lampAt(ServerLevel level, ColonyState c, ColonyRuntime rt, TownPlan plan, Palette lamp,
                                  int x, int z, int refY) {
        int y = TownPlanner.groundTop(level, x, z);
        // A reference of 64 accepts ground tops 63, 64 and 65 only.
        if (Math.abs(y - refY) > 1) {
            return false;
        }
        BlockPos ground = new BlockPos(x, y, z);
        BlockState floor = level.getBlockState(ground);
        // Posts are refused on non-solid blocks, plants and road blocks, and where water or
        // another fluid is at or just above the ground.
        if (!floor.isSolid() || Plans.isPlant(floor) || RoadPlanner.isRoad(floor)
                || !level.getFluidState(ground).isEmpty()
                || !level.getFluidState(ground.above()).isEmpty()) {
            return false;
        }
        if (plan.plotAt(x, z) != null || TownPlanner.onRing(c, ground, 2.5)) {
            return false;
        }
        for (Building b : c.buildings) {
            // Ring buildings and destroyed buildings do not block a lamp; any other building
            // blocks it through its one-block-padded volume, its porch or its door lane.
            if (!b.type.isRing() && b.state != Building.State.DESTROYED
                    && (b.contains(ground, 1, b.height())
                    || Plans.inPorch(b, ground)
                    || DoorKeeper.onLane(rt, b, x, z))) {
                return false;
            }
        }
        // An empty column from lampPost means nothing can be placed here, and the spot is then not
        // recorded.
        List<PlannedBlock> column = RoadPlanner.lampPost(level, lamp, ground);
        if (column.isEmpty()) {
            return false;
        }
        rt.roadQueue.addAll(column);
        // The spot is recorded only after its blocks are queued, so litNear checks in later calls
        // count it as lit.
        plan.markLit(ground);
        return true;
    }

    /**
     * Понемногу обходит все поставленные фонари и ставит в очередь недостающие
     * блоки столба и фонаря наверху, если место свободно.
     */
    private static int restore(ServerLevel level, ColonyRuntime rt, TownPlan plan, Palette lamp) {
        List<Long> lit = plan.lit;
        if (lit.isEmpty()) {
            return 0;
        }
        if (rt.lightCheck >= lit.size()) {
            rt.lightCheck = 0;
        }
        // Blocks 1 and 2 above the ground use the post block, and block 3 gets a standing lantern:
        // the palette light when the palette uses a lantern light, otherwise the vanilla lantern.
        BlockState shaftState = lamp.lampPost().defaultBlockState();
        BlockState hangingState = (lamp.lanternLight() ? lamp.light : Blocks.LANTERN)
                .defaultBlockState().setValue(LanternBlock.HANGING, false);
        int restored = 0;
        // At most 4 recorded lamps are checked per call, so up to 12 blocks can be queued.
        for (int i = 0; i < 4 && rt.lightCheck < lit.size(); i++) {
            BlockPos ground = BlockPos.of(lit.get(rt.lightCheck++));
            // Recorded spots whose ground is unloaded or no longer solid are skipped but stay in
            // the list.
            if (!ColonyManager.isLoaded(level, ground) || !level.getBlockState(ground).isSolid()) {
                continue;
            }
            for (int yy = 1; yy <= 3; yy++) {
                BlockPos at = ground.above(yy);
                BlockState want = yy == 3 ? hangingState : shaftState;
                BlockState now = level.getBlockState(at);
                // A block is not queued if the correct block is already there or already queued,
                // if something not replaceable occupies the spot, or if the spot holds fluid.
                if (now.is(want.getBlock()) || rt.roadQueue.contains(at)
                        || !(now.isAir() || now.canBeReplaced()) || !now.getFluidState().isEmpty()) {
                    continue;
                }
                rt.roadQueue.add(new PlannedBlock(at, want, false));
                restored++;
            }
        }
        return restored;
    }
}
