package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.dungeon.DungeonManager;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.Plans;

/**
 * Уход за землёй колонии: {@link #tick} обходит колонны вокруг поселения и квадрат у Алтаря,
 * ставит в очередь строителей спил пней, засыпку ям и перекладку пропавших троп.
 */
public final class GroundKeeper {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** При большей длине очереди блоков новых заявок не даём. */
    private static final int ROAD_QUEUE_CAP = 240;
    /** Половина стороны квадрата вокруг Алтаря. */
    private static final int ALTAR_SQUARE = 12;
    /** Радиус зоны вокруг Алтаря, которую не трогаем. */
    private static final int ALTAR_KEEPOUT = 2;
    /** На сколько колонок в каждую сторону смотрим при поиске краёв ямы. */
    private static final int RIM_REACH = 3;
    /** Насколько края должны быть выше дна, чтобы яму засыпать. */
    private static final int RIM_RISE = 2;
    /** Наибольшая высота засыпки. */
    private static final int MAX_FILL = 6;

    private GroundKeeper() {}

    public static void tick(ServerLevel world, ColonyState state, ColonyRuntime rt, long tick) {
        // A full queue also holds back freshDamage, whose entries wait in the map until the next
        // tick.
        if (rt.roadQueue.size() > ROAD_QUEUE_CAP) return;
        freshDamage(world, state, rt, tick);
        // Новый обход собирается, когда прошлый пройден до конца.
        if (rt.groundColumns == null || rt.groundCursor >= rt.groundColumns.length) {
            rt.groundColumns = withAltarSquare(state, state.townPlan.walkColumns(state, 2));
            rt.groundCursor = 0;
        }
        long[] columns = rt.groundColumns;
        // The cursor is left where it was, so a refused tick resumes the same walk later.
        // freshDamage has already run by this point.
        if (columns.length == 0 || !TickBudget.take(60)) return;
        // Высоты уже засыпанных в этом проходе колонн.
        Map<Long, Integer> carted = new HashMap<>();
        Deque<BlockPos> wave = new ArrayDeque<>();
        int filled = 0;
        int checked = 0;
        // This limits walk columns per tick. Neighbour checks from the wave are not counted
        // against it.
        int budget = state.active(Research.TERRACING) ? 96 : 64;
        for (int spent = 0; spent < budget && rt.groundCursor < columns.length; spent++) {
            long next = columns[rt.groundCursor++];
            int x = BlockPos.getX(next);
            int z = BlockPos.getZ(next);
            if (eligible(world, state, rt, x, z)) filled += repair(world, state, rt, x, z, carted, wave, 2);
            // Соседей засыпанных колонн проверяем сразу, не дожидаясь их очереди в обходе.
            while (!wave.isEmpty() && checked < 24) {
                BlockPos below = wave.poll();
                checked++;
                // The world still shows the old height until the builders act, so a column already
                // filled this tick must not be filled a second time.
                if (carted.containsKey(key(below.getX(), below.getZ())) || !eligible(world, state, rt, below.getX(), below.getZ())) continue;
                filled += repair(world, state, rt, below.getX(), below.getZ(), carted, wave, 2);
            }
        }
        // Clearing the array makes the next tick rebuild the walk, picking up new buildings and a
        // moved Altar.
        if (rt.groundCursor >= columns.length) rt.groundColumns = null;
        if (Debug.ENABLED && filled > 0) {
            LOGGER.info("elnofen/ground: {} \u043e\u0447\u0435\u0440\u0435\u0434\u044c \u0437\u0430\u0441\u044b\u043f\u043a\u0438 +{} \u0431\u043b\u043e\u043a\u043e\u0432 (\u043a\u043e\u043b\u043e\u043d\u043d {}), \u043a\u0443\u0440\u0441\u043e\u0440 {}/{}",
                state, filled, carted.size(), rt.groundCursor, columns.length);
        }
    }

    private static long key(int x, int z) {
        // Y is fixed at 0 so the key depends only on the column. BlockPos.getX and getZ read it
        // back.
        return BlockPos.asLong(x, 0, z);
    }

    /** Добавляет к колоннам обхода квадрат вокруг Алтаря, без повторов. */
    private static long[] withAltarSquare(ColonyState state, long[] columns) {
        BlockPos altar = state.altarPos;
        // Without an Altar, the walk is used as it is.
        if (altar == null) return columns;
        // 625 is the 25 by 25 square. Insertion order keeps the walk columns first and drops
        // duplicates.
        Set<Long> all = new LinkedHashSet<>(columns.length + 625);
        for (long column : columns) all.add(column);
        for (int dx = -ALTAR_SQUARE; dx <= ALTAR_SQUARE; dx++) {
            for (int dz = -ALTAR_SQUARE; dz <= ALTAR_SQUARE; dz++) {
                all.add(key(altar.getX() + dx, altar.getZ() + dz));
            }
        }
        long[] result = new long[all.size()];
        int i = 0;
        for (long column : all) result[i++] = column;
        return result;
    }

    /**
     * Заявка строителям засыпать яму под {@code face} до высоты {@code rim - 1}. Глубокие
     * ямы и ямы с жидкостью или чем-то твёрдым внутри не трогаем.
     */
    public static void queuePitFill(ServerLevel world, ColonyState state, ColonyRuntime rt, BlockPos face, int rim) {
        int x = face.getX();
        int z = face.getZ();
        if (rt.roadQueue.size() > ROAD_QUEUE_CAP || !ColonyManager.isLoaded(world, face) || !eligible(world, state, rt, x, z)) return;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, face.getY() - 1, z);
        // The floor is searched downward through ladders and non-solid blocks, stopping at the
        // world's minimum Y.
        while (cursor.getY() > world.getMinY() && (world.getBlockState(cursor).is(Blocks.LADDER)
            || !world.getBlockState(cursor).isSolid())) {
            cursor.move(Direction.DOWN);
        }
        BlockState below = world.getBlockState(cursor);
        int floor = cursor.getY();
        // The fill stops one block below the rim. With rim 70 and floor 65, cells 66 to 69 are
        // queued, which is four blocks. A floor of 60 under the same rim needs 9 and is rejected.
        int top = rim - 1;
        if (!Plans.isTerrain(below) || Plans.isPlant(below) || top <= floor || top - floor > MAX_FILL) return;
        for (int y = floor + 1; y <= top; y++) {              // насыпь только в пустые и сухие клетки
            cursor.setY(y);
            BlockState s = world.getBlockState(cursor);
            // One occupied or wet cell rejects the whole request. This check runs before anything
            // is queued, so no partial fill is left behind.
            if ((!s.isAir() && !Plans.isPlant(s) && !s.is(Blocks.LADDER)) || !world.getFluidState(cursor).isEmpty()) return;
        }
        Block fill = fillBlock(below);
        // When the floor is grass, the top block is grass too, so the surface stays grass.
        Block cap = below.is(Blocks.GRASS_BLOCK) ? Blocks.GRASS_BLOCK : fill;
        for (int y = floor + 1; y <= top; y++) {
            rt.roadQueue.add(new PlannedBlock(new BlockPos(x, y, z), (y == top ? cap : fill).defaultBlockState(), false));
        }
        rt.touchTerrain(x, z);
        if (Debug.ENABLED) LOGGER.info("elnofen/ground: {} \u044f\u043c\u0430 \u0443 {} \u2014 \u0437\u0430\u044f\u0432\u043a\u0430 \u0441\u0442\u0440\u043e\u0438\u0442\u0435\u043b\u044f\u043c \u0437\u0430\u0441\u044b\u043f\u0430\u0442\u044c {} \u0431\u043b\u043e\u043a\u043e\u0432", state, face.toShortString(), top - floor);
    }

    /**
     * Чинит свежий ущерб земле, пролежавший не меньше 600 тиков. Если что-то починено,
     * ближайший житель смотрит на место и замечает ущерб вслух (не чаще раза в 400 тиков).
     */
    private static void freshDamage(ServerLevel world, ColonyState state, ColonyRuntime rt, long tick) {
        if (rt.freshDamage.isEmpty()) return;
        Map<Long, Integer> carted = new HashMap<>();
        Deque<BlockPos> wave = new ArrayDeque<>();
        int filled = 0;
        int examined = 0;
        BlockPos witness = null;
        Iterator<Map.Entry<BlockPos, ColonyRuntime.Damage>> it = rt.freshDamage.entrySet().iterator();
        // Only removed entries count toward the 16. Non-terrain entries and entries younger than
        // 600 ticks are stepped over and stay in the map.
        while (it.hasNext() && examined < 16) {
            Map.Entry<BlockPos, ColonyRuntime.Damage> e = it.next();
            ColonyRuntime.Damage d = e.getValue();
            if (!d.terrain() || tick - d.tick() < 600L) continue;
            BlockPos at = e.getKey();
            examined++;
            // The entry is removed before the repair is tried. An unloaded, ineligible or
            // unrepairable spot is not retried from this map.
            it.remove();
            if (ColonyManager.isLoaded(world, at) && eligible(world, state, rt, at.getX(), at.getZ())) {
                // Reach 1 lets a pit only one block deep be filled here, where the regular walk
                // requires two.
                int n = repair(world, state, rt, at.getX(), at.getZ(), carted, wave, 1);
                if (n > 0) {
                    filled += n;
                    if (witness == null) witness = at;
                }
            }
        }
        // The witness is the first repaired spot in iteration order. Remarks are at least 400
        // ticks apart.
        if (filled > 0 && witness != null && tick - rt.vandalMsgTick > 400L) {
            rt.vandalMsgTick = tick;
            WarVillager near = Intruders.nearest(world, state, witness);
            if (near != null) {
                near.getLookControl().setLookAt(Vec3.atCenterOf(witness));
                near.setMood(Mood.QUESTION, 60);
                ColonyManager.get().taunt(world, state, "found_damage", near, 400L);
            }
        }
    }

    /**
     * Перекладывает пропавшую тропу на высоте соседних дорожных клеток: подсыпает под неё
     * грунт, кладёт дорожный блок и убирает растение сверху.
     *
     * @return сколько блоков заявлено; 0 — рядом нет тропы или подъём слишком высок
     */
    private static int relayRoad(ServerLevel world, ColonyRuntime rt, int x, int z, BlockState road) {
        int ground = TownPlanner.groundTop(world, x, z);
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        int roads = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int nx = x + d.getStepX();
            int nz = z + d.getStepZ();
            int ny = TownPlanner.groundTop(world, nx, nz);
            if (RoadPlanner.isRoad(world.getBlockState(new BlockPos(nx, ny, nz)))) {
                lowest = Math.min(lowest, ny);
                highest = Math.max(highest, ny);
                roads++;
            }
        }
        if (roads == 0) return 0;
        // соседи почти вровень — кладём по нижнему, иначе по верхнему; ниже земли не опускаем
        int target = Math.max(ground, highest - lowest <= 1 ? lowest : highest);
        // If the road would have to rise more than 4 above the ground, the column is left alone.
        if (target - ground > 4) return 0;
        int queued = 0;
        Block fill = fillBlock(world.getBlockState(new BlockPos(x, ground, z)));
        // Only cells strictly between ground and target are padded, because the target cell itself
        // gets the road block. Cells that are neither air nor plants are left as they are.
        for (int y = ground + 1; y < target; y++) {
            BlockPos p = new BlockPos(x, y, z);
            if (world.getBlockState(p).isAir() || Plans.isPlant(world.getBlockState(p))) {
                rt.roadQueue.add(new PlannedBlock(p, fill.defaultBlockState(), false));
                queued++;
            }
        }
        BlockPos top = new BlockPos(x, target, z);
        BlockState current = world.getBlockState(top);
        // Only air, terrain or a plant at the road height is replaced, so any other block stays.
        if (!RoadPlanner.isRoad(current) && (current.isAir() || Plans.isTerrain(current) || Plans.isPlant(current))) {
            rt.roadQueue.add(new PlannedBlock(top, road, false));
            queued++;
        }
        BlockPos above = top.above();
        if (Plans.isPlant(world.getBlockState(above))) {
            // Clearing the plant is not added to queued. If this is the only change, the method
            // still returns 0.
            rt.roadQueue.add(new PlannedBlock(above, Blocks.AIR.defaultBlockState(), false));
        }
        return queued;
    }

    /**
     * Чинит один столбец: если здесь была тропа, а на поверхности её больше нет — перекладывает
     * её через {@link #relayRoad}, иначе проверяет столбец через {@link #inspect}.
     */
    private static int repair(ServerLevel world, ColonyState state, ColonyRuntime rt, int x, int z, Map<Long, Integer> carted, Deque<BlockPos> wave, int reach) {
        BlockState road = rt.roadColumns.get(key(x, z));
        if (road != null) {
            int ground = TownPlanner.groundTop(world, x, z);
            if (!RoadPlanner.isRoad(world.getBlockState(new BlockPos(x, ground, z)))) {
                // A relay that returns 0 does not fall back to inspect for this column.
                return relayRoad(world, rt, x, z, road);
            }
        }
        return inspect(world, state, rt, x, z, carted, wave, reach);
    }

    /**
     * Можно ли трогать столбец: чанки загружены, рядом нет подземелья, он не у самого Алтаря,
     * не на кольце, не под зданием и не на его проходе, и не слишком глубоко под Алтарём.
     */
    static boolean eligible(ServerLevel world, ColonyState state, ColonyRuntime rt, int x, int z) {
        // The column and its four neighbours must be in loaded chunks.
        if (!TownPlanner.chunksLoaded(world, x - 1, z - 1, x + 1, z + 1)) return false;
        // Columns within 2 blocks of a dungeon are left alone.
        if (DungeonManager.intersects(world, x - 2, z - 2, x + 2, z + 2, 0)) return false;
        BlockPos altar = state.altarPos;
        if (altar != null && Math.abs(x - altar.getX()) <= ALTAR_KEEPOUT && Math.abs(z - altar.getZ()) <= ALTAR_KEEPOUT) return false;
        BlockPos column = new BlockPos(x, altar != null ? altar.getY() : TownPlanner.groundTop(world, x, z), z);
        if (TownPlanner.onRing(state, column, 2.5)) return false;
        for (Building b : state.buildings) {
            if (b.type.isRing() || b.state == Building.State.DESTROYED) continue;
            // This covers the footprint with a one-block border on every side.
            if (x >= b.origin.getX() - 1 && x <= b.origin.getX() + b.footprintX()
                && z >= b.origin.getZ() - 1 && z <= b.origin.getZ() + b.footprintZ()) return false;
            if (DoorKeeper.onLane(rt, b, x, z)
                // пока проход не известен, бережём крыльцо здания
                || (DoorKeeper.laneUnknown(rt, b) && Plans.inPorch(b, new BlockPos(x, b.origin.getY(), z)))) return false;
        }
        // Ground more than 12 below the Altar is left alone. Higher ground passes at any height.
        return altar == null || altar.getY() - TownPlanner.groundTop(world, x, z) <= ALTAR_SQUARE;
    }

    /** Высота поверхности с учётом колонн, уже засыпанных в этом проходе. */
    private static int height(ServerLevel world, int x, int z, Map<Long, Integer> carted) {
        Integer filled = carted.get(key(x, z));
        return filled != null ? filled : TownPlanner.groundTop(world, x, z);
    }

    /**
     * Приводит один столбец к уровню соседей: спиливает пень или засыпает яму. Тропу
     * запоминает, лаву отдаёт {@link Hazards}, поставленное игроком не трогает.
     *
     * @return сколько блоков заявлено; 0 — столбец не тронут
     */
    private static int inspect(ServerLevel world, ColonyState state, ColonyRuntime rt, int x, int z, Map<Long, Integer> carted, Deque<BlockPos> wave, int reach) {
        int ground = TownPlanner.groundTop(world, x, z);
        int top = TownPlanner.top(world, x, z);
        // When TownPlanner.top is above groundTop, the column is checked as a possible stump
        // instead of a pit.
        if (top > ground) return stump(world, rt, x, z, top, ground);
        BlockPos at = new BlockPos(x, ground, z);
        BlockState surface = world.getBlockState(at);
        if (RoadPlanner.isRoad(surface)) {        // запоминаем тропу, чтобы переложить, если пропадёт
            rt.roadColumns.put(key(x, z), surface);
            return 0;
        }
        BlockPos above = at.above();
        if (world.getFluidState(at).is(FluidTags.LAVA) || world.getFluidState(above).is(FluidTags.LAVA)) {
            // The lava block above the surface is preferred when both cells hold lava.
            Hazards.noteLava(world, rt, world.getFluidState(above).is(FluidTags.LAVA) ? above : at);
            return 0;
        }
        if (Plans.playerPlaced(state, at)) return 0;
        // засыпаем только сухую твёрдую землю
        if (!surface.isSolid() || !Plans.isTerrain(surface) || Plans.isPlant(surface) || !world.getFluidState(at.above()).isEmpty()) return 0;
        int n0 = height(world, x + 1, z, carted);
        int n1 = height(world, x - 1, z, carted);
        int n2 = height(world, x, z + 1, carted);
        int n3 = height(world, x, z - 1, carted);
        int[] north = {n0, n1, n2, n3};
        Arrays.sort(north);
        // хоть один сосед ниже — это не яма
        if (north[0] < ground) return 0;
        int target;
        // With reach 2 and ground 64, sorted neighbours 64,66,67,70 make a pit because the second
        // lowest is at least 66. The target becomes 66 and two blocks are queued. If even the
        // lowest neighbour reaches 66, the lowest is used instead.
        if (north[1] >= ground + Math.max(1, reach)) {
            // яма между соседями: поднимаем до нижнего достаточно высокого соседа
            if (north[1] - ground > MAX_FILL) return 0;
            target = Math.min(north[0] >= ground + Math.max(1, reach) ? north[0] : north[1], ground + MAX_FILL);
        } else {
            // иначе ищем края ямы дальше
            target = rimFill(world, x, z, ground, carted);
            if (target <= ground) return 0;
        }
        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();
        for (int y = ground + 1; y <= target; y++) {          // насыпь только в пустые и сухие клетки
            c.set(x, y, z);
            BlockState s = world.getBlockState(c);
            if ((!s.isAir() && !Plans.isPlant(s) && !s.is(Blocks.LADDER)) || !world.getFluidState(c).isEmpty()) return 0;
        }
        Block fill = fillBlock(surface);
        Block cap = surface.is(Blocks.GRASS_BLOCK) ? Blocks.GRASS_BLOCK : fill;
        for (int y = ground + 1; y <= target; y++) {
            rt.roadQueue.add(new PlannedBlock(new BlockPos(x, y, z), (y == target ? cap : fill).defaultBlockState(), false));
        }
        rt.touchTerrain(x, z);
        // This records the new height before the builders place anything, so height() sees it for
        // the neighbours checked later this tick. Those neighbours would otherwise read the old
        // ground and fill again.
        carted.put(key(x, z), target);
        // соседей проверим следом: после засыпки они могли сами оказаться ямой
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Y is 0 because only x and z of wave entries are read.
            wave.add(new BlockPos(x + d.getStepX(), 0, z + d.getStepZ()));
        }
        return target - ground;
    }

    /**
     * До какой высоты засыпать, если края ямы дальше соседних колонн: в каждой стороне берём
     * наибольшую высоту в пределах {@link #RIM_REACH}, затем второй по низу край.
     *
     * @return высота засыпки; {@code ground} — засыпать не нужно
     */
    private static int rimFill(ServerLevel world, int x, int z, int ground, Map<Long, Integer> carted) {
        int[] rim = new int[4];
        int n = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Starting from ground means a direction that only drops counts as level ground.
            int top = ground;
            for (int step = 1; step <= RIM_REACH; step++) {
                top = Math.max(top, height(world, x + d.getStepX() * step, z + d.getStepZ() * step, carted));
            }
            rim[n++] = top;
        }
        Arrays.sort(rim);
        // rim[1] is the second lowest rim, so one open side is tolerated. Rims 64,65,67,68 over
        // ground 64 give no fill, since 65 < 66. Rims 64,66,70,71 fill up to 66. Anything higher
        // is capped at ground + 6.
        return rim[1] < ground + RIM_RISE ? ground : Math.min(rim[1], ground + MAX_FILL);
    }

    /** Каким блоком засыпать: под травой и землёй — землёй, под песком, камнем, гравием и
     *  глиной — тем же блоком, под прочим — землёй. */
    public static Block fillBlock(BlockState surface) {
        // Anything not matched below also gets dirt.
        if (surface.is(Blocks.GRASS_BLOCK) || surface.is(BlockTags.DIRT)) return Blocks.DIRT;
        if (surface.is(BlockTags.SAND) || surface.is(BlockTags.BASE_STONE_OVERWORLD)
            || surface.is(Blocks.GRAVEL) || surface.is(Blocks.CLAY)) return surface.getBlock();
        return Blocks.DIRT;
    }

    /**
     * Спиливает одиночный пень высотой не больше трёх блоков: сверху воздух, рядом нет
     * ни листвы, ни других брёвен.
     *
     * @return сколько брёвен заявлено к уборке; 0 — не пень
     */
    private static int stump(ServerLevel world, ColonyRuntime rt, int x, int z, int top, int ground) {
        if (top - ground > 3) return 0;
        BlockPos base = new BlockPos(x, top, z);
        if (world.getBlockState(base).is(BlockTags.LOGS) && world.getBlockState(base.above()).isAir()) {
            BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // The eight surrounding columns are checked from the log's height up to two
                    // blocks above it.
                    for (int dy = 0; dy <= 2; dy++) {    // рядом листва или брёвна — это дерево
                        if (dx == 0 && dz == 0) continue;
                        c.set(x + dx, top + dy, z + dz);
                        BlockState around = world.getBlockState(c);
                        if (around.is(BlockTags.LEAVES) || around.is(BlockTags.LOGS)) return 0;
                    }
                }
            }
            int logs = 0;
            // Only logs are queued for removal. Other blocks in the column are skipped.
            for (int y = top; y > ground; y--) {
                c.set(x, y, z);
                if (!world.getBlockState(c).is(BlockTags.LOGS)) continue;
                rt.roadQueue.add(new PlannedBlock(c.immutable(), Blocks.AIR.defaultBlockState(), false));
                logs++;
            }
            return logs;
        }
        return 0;
    }
}
