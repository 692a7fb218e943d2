package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.Felling;
import ru.elnofen.core.ai.Saplings;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.Plans;

/**
 * Лес вокруг колонии: деревья поштучно с корнем и точкой стояния.
 *
 * <p>Скан идёт в двенадцать шагов, по шагу за вызов.
 */
public final class Forest {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Срок запрета после первого/второго/третьего отказа, в тиках. */
    private static final long[] DENY_TTL = {1200, 6000, 24000};

    /** Насколько поверхность может быть выше yMax и как глубоко под висящим стволом искать опору. */
    private static final int FLOAT_GAP = 24;

    /** Нижняя граница наружного радиуса скана. */
    private static final int OUTER_MIN = 96;

    /** Запас наружного радиуса скана сверх радиуса города. */
    private static final int OUTER_MARGIN = 48;

    /** Верхняя граница наружного радиуса скана. */
    private static final int OUTER_MAX = 160;

    /** Диапазон Y скана, в обе стороны от высоты алтаря. */
    private static final int Y_SPAN = 32;

    /** Множители цены цели при перепаде высоты больше RISE_SOFT и больше RISE_HARD. */
    private static final double RISE_PENALTY = 3.0;
    private static final double STEEP_PENALTY = 4.0;
    private static final int RISE_SOFT = 3;
    private static final int RISE_HARD = 6;

    /** Вес дистанции до алтаря в цене. */
    private static final double ALTAR_WEIGHT = 0.5;

    /** Сколько дерева засчитывается в долг за одно дерево. */
    public static final int WOOD_PER_TREE = 5;

    /** Предел очереди отложенного долга. */
    private static final int DEBT_CAP = 512;

    /** Раз в сколько тиков платить долг и сколько деревьев очереди просматривать за раз. */
    private static final int DEBT_INTERVAL = 4;
    private static final int DEBT_LOOK = 16;

    /** Ближе этого к игроку долг не рубится. */
    private static final double DEBT_PLAYER_GAP = 48.0;

    /** Статистика: число деревьев в лесном долге. */
    public static final String STAT_DEBT = "forest_debt";

    /**
     * Trees offered to workers, keyed by root. Replaced as a whole when a full pass ends, with
     * roots in the debt queue removed.
     */
    private final Map<BlockPos, Tree> trees = new LinkedHashMap<>();

    /** Очередь отложенного долга: деревья, которые срубит {@link #payDebt}. */
    private final List<Tree> debt = new ArrayList<>();

    /**
     * Fractional wood owed. After owe returns it is always below WOOD_PER_TREE.
     */
    private float debtWood;
    private int debtPaid;

    /**
     * Trees found so far in the current pass. Cleared at step 0.
     */
    private final Map<BlockPos, Tree> buffer = new LinkedHashMap<>();

    /** Корень → срок запрета. */
    private final Map<BlockPos, Long> denied = new HashMap<>();

    /** Корень → число отказов. */
    private final Map<BlockPos, Integer> strikes = new HashMap<>();

    /** Заявки на деревья: корень → {@code {deadline, owner}}. */
    private final Map<BlockPos, long[]> claims = new HashMap<>();

    /** Текущий шаг скана 0–11: 0–7 наружные октанты, 8–11 четверти внутри стен. */
    private int step;

    /**
     * −1 means no full scan in this session. saved(), scanned() and sinceScan() rely on it.
     */
    private long lastScan = -1;
    /** Период между полными сканами: при найденном лесе 1200, иначе удваивается до 6000. */
    private long interval = 200L;

    /** Нашёл ли последний полный скан хоть одно дерево. */
    private boolean found;

    /**
     * Counters for debugLine only, reset by clear().
     */
    private int felled;
    private int abandons;

    public static Forest of(ColonyState colony) {
        return ColonyManager.get().runtime(colony).forest;
    }

    public static void tick(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        Forest forest = rt.forest;
        // Найденный, но пустой или бедный лес пересканируем часто, иначе — по адаптивному периоду.
        long target = !forest.trees.isEmpty() && !Economy.forestPoor(colony, now) || !forest.found
                ? forest.interval : 200L;
        // A pass already under way (step not 0) continues on every call, whatever the period.
        if (forest.step != 0 || now - forest.lastScan > target) {
            forest.scan(level, colony, now);
        }
        // Отложенный лесной долг рубится понемногу.
        forest.payDebt(level, colony, rt, now);
    }

    /**
     * Записать в лесной долг до {@code wood} дерева, но не больше, чем позволяет известный лес.
     * Каждые полные {@link #WOOD_PER_TREE} переводят одно дерево в очередь долга.
     * Вернёт, сколько записано; 0 — леса нет.
     */
    public static float owe(ColonyState colony, float wood) {
        if (wood <= 0) {
            return 0;
        }
        Forest forest = of(colony);
        // saved() gives a count only before the first full scan of this session. An empty forest
        // after a scan records nothing.
        int known = forest.trees.isEmpty() ? forest.saved(colony) : forest.trees.size();
        if (known <= 0) {
            return 0;
        }
        // Example: 3 known trees, debtWood 2, wood 20. take = min(20, 15 − 2) = 13, debtWood
        // becomes 15, whole = 3, and 0 remains.
        float take = Math.min(wood, Math.max(0, known * WOOD_PER_TREE - forest.debtWood));
        forest.debtWood += take;
        // Дробный остаток остаётся в debtWood до следующего раза.
        int whole = (int) (forest.debtWood / WOOD_PER_TREE);
        if (whole > 0) {
            forest.debtWood -= whole * WOOD_PER_TREE;
            colony.stat(STAT_DEBT, whole);
            // Trees moved into the debt no longer count in logs_known, which never drops below 0.
            colony.stats.put("logs_known", Math.max(0, colony.stat("logs_known") - whole));
            forest.takeDebt(colony, whole);
        }
        return take;
    }

    /** Перевести ближайшие к алтарю деревья в очередь отложенного долга. */
    private void takeDebt(ColonyState colony, int whole) {
        if (trees.isEmpty() || debt.size() >= DEBT_CAP) {
            return;
        }
        BlockPos altar = colony.altarPos;
        List<Tree> order = new ArrayList<>(trees.values());
        order.sort(Comparator.comparingDouble((Tree t) -> t.root.distSqr(altar)));
        // Nearest to the altar first. At the 512 cap it stops early, while the statistic already
        // counts all of whole; a later full pass catches up.
        for (int i = 0; i < whole && i < order.size() && debt.size() < DEBT_CAP; i++) {
            Tree tree = order.get(i);
            trees.remove(tree.root);
            claims.remove(tree.root);
            debt.add(tree);
        }
    }

    /**
     * Платит лесной долг: за вызов срубает не больше одного дерева из очереди и сажает на его месте саженец.
     * Деревья в незагруженных чанках и рядом с игроками пропускаются.
     */
    private void payDebt(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        // || short-circuits, so budget is taken only on this colony's slot tick with a non-empty
        // queue.
        if (debt.isEmpty() || !TickSlots.every(now, colony.id, DEBT_INTERVAL)
                || !TickBudget.take(100)) {
            return;
        }
        LogGuard guard = LogGuard.of(level);
        List<ServerPlayer> near = rt.nearPlayers(level, colony);
        int paid = 0;
        int looked = 0;
        Iterator<Tree> it = debt.iterator();
        // Each call fells at most one tree and looks at most 16 entries. Skipped entries stay in
        // the queue in their order.
        while (it.hasNext() && paid < 1 && looked++ < DEBT_LOOK) {
            Tree tree = it.next();
            BlockPos root = tree.root;
            if (!ColonyManager.isLoaded(level, root) || playerNear(near, root)) {
                continue;
            }
            // The entry leaves the queue and the statistic before the log check. A tree already
            // gone still settles one unit of debt.
            it.remove();
            colony.stat(STAT_DEBT, -1);
            // Дерево уже срублено кем-то ещё — долг просто списывается.
            if (!level.getBlockState(root).is(BlockTags.LOGS)) {
                continue;
            }
            List<BlockPos> trunk = Felling.column(level, root, guard, 256);
            for (BlockPos log : trunk) {
                level.destroyBlock(log, false);
            }
            Felling.queueLeaves(rt, trunk, now);
            Saplings.plant(level, colony, null, root, tree.log);
            // Also drops claims, denials and strikes for the root and removes it from the
            // remnants.
            felled(colony, root);
            debtPaid++;
            paid++;
        }
        if (Debug.ENABLED && paid > 0) {
            LOGGER.info("elnofen/forest: {} лесной долг — снесено {} деревьев, осталось {}",
                    colony, paid, debt.size());
        }
    }

    private static boolean playerNear(List<ServerPlayer> near, BlockPos root) {
        for (ServerPlayer player : near) {
            // Strictly closer than 48 blocks to the player's block position.
            if (player.blockPosition().closerThan(root, DEBT_PLAYER_GAP)) {
                return true;
            }
        }
        return false;
    }

    private void scan(ServerLevel level, ColonyState colony, long now) {
        // When the budget is refused, step does not advance. Because step stays non-zero, tick
        // retries on the next call.
        if (!TickBudget.take(found ? 250 : 500)) {
            return;
        }
        int i = step;
        // buffer collects the whole twelve-step pass. Workers keep seeing the previous trees until
        // step 11 completes.
        if (i == 0) {
            buffer.clear();
        }
        BlockPos altar = colony.altarPos;
        LogGuard guard = LogGuard.of(level);
        int minR = TownPlanner.wallRadius(colony);
        // maxR is the inner edge of the outer ring and never exceeds the wall radius, so the ring
        // and the inner circle leave no gap. Where they overlap, the buffer is keyed by root and
        // keeps one entry per tree.
        int maxR = Math.min(minR, TownPlanner.townRadius(colony) + 6);
        int yMin = altar.getY() - Y_SPAN;
        int yMax = altar.getY() + Y_SPAN;
        if (i < 8) {
            // The outer radius is the town radius plus 48, clamped to 96..160. Town radius 30
            // gives 96, 80 gives 128, and 150 gives 160.
            int outer = Math.min(OUTER_MAX, Math.max(OUTER_MIN, TownPlanner.townRadius(colony) + OUTER_MARGIN));
            scanSector(level, altar, guard, i, maxR, outer, minR, yMin, yMax);
        } else {
            // Шаги 8–11: по две половины четверти внутри стен, без внутренней границы.
            int q = (i - 8) * 2;
            // For steps 8–11, q is 0, 2, 4 and 6. With q + 1, the four steps cover all eight
            // octants inside the walls.
            scanSector(level, altar, guard, q, -1, minR, minR, yMin, yMax);
            scanSector(level, altar, guard, q + 1, -1, minR, minR, yMin, yMax);
        }
        step = (i + 1) % 12;
        if (step == 0) {
            // trees is replaced wholesale. Claims are keyed by root and survive the swap.
            trees.clear();
            trees.putAll(buffer);
            buffer.clear();
            // Отказы и запреты держим только для живых деревьев и остатков вырубки.
            Set<BlockPos> live = new HashSet<>(trees.keySet());
            for (Tree tree : ColonyManager.get().runtime(colony).fellRemnants) {
                live.add(tree.root);
            }
            strikes.keySet().retainAll(live);
            denied.keySet().retainAll(live);
            // Деревья из очереди долга жителям не предлагаются: их рубит {@link #payDebt}.
            for (Tree t : debt) {
                trees.remove(t.root);
            }
            // Догоняем очередь долга до величины, записанной в статистике.
            int taken = colony.stat(STAT_DEBT) - debt.size();
            if (taken > 0) {
                takeDebt(colony, taken);
            }
            lastScan = now;
            colony.stat("log_scans", 1);
            colony.stats.put("logs_known", trees.size());
            // Счётчик бедных сканов подряд: меньше восьми деревьев.
            boolean poor = trees.size() < 8;
            colony.stats.put("forest_poor_scans", poor ? colony.stat("forest_poor_scans") + 1 : 0);
            found = !trees.isEmpty();
            // After a miss the period doubles within 1200..6000. From the initial 200 it goes
            // 1200, 2400, 4800, 6000.
            interval = found ? 1200L : Math.min(6000L, Math.max(1200L, interval * 2L));
        }
    }

    /**
     * Один октант круга вокруг алтаря: биты {@code q} задают знаки по x и z и половину
     * четверти по диагонали. {@code minR < 0} — без внутренней границы.
     */
    private void scanSector(ServerLevel level, BlockPos altar, LogGuard guard, int q, int minR, int maxR, int innerR, int yMin, int yMax) {
        // Bit 2 flips x and bit 4 flips z. Bit 1 clear means the half at or below the diagonal (dz
        // ≤ dx), set means the half above it. Example: q = 6 is the lower half with both x and z
        // negative.
        boolean nx = (q & 2) != 0;
        boolean nz = (q & 4) != 0;
        boolean ring = (q & 1) == 0;
        long min2 = (long) minR * minR;
        long max2 = (long) maxR * maxR;
        long wall2 = (long) innerR * innerR;
        BlockPos.MutableBlockPos top = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos tmp = new BlockPos.MutableBlockPos();
        int lastCx = Integer.MIN_VALUE;
        int lastCz = Integer.MIN_VALUE;
        boolean loaded = false;
        // Negative sides start at 1, so the axis columns dx = 0 and dz = 0 belong to one sector
        // only. The diagonal dz = dx goes to the lower half. The eight octants together visit each
        // column once.
        for (int dx = nx ? 1 : 0; dx <= maxR; dx++) {
            int fixedDz = ring ? nz ? 1 : 0 : dx + 1;
            int toDz = ring ? dx : maxR;
            for (int dz = fixedDz; dz <= toDz; dz++) {
                long d2 = (long) dx * dx + (long) dz * dz;
                // The inner bound is exclusive: a column exactly at minR is left to the sectors
                // inside the walls.
                if (d2 > max2 || minR >= 0 && d2 <= min2) {
                    continue;
                }
                int x = altar.getX() + (nx ? -dx : dx);
                int z = altar.getZ() + (nz ? -dz : dz);
                int cx = x >> 4;
                int cz = z >> 4;
                // Загруженность чанка проверяем только при смене чанка.
                if (cx != lastCx || cz != lastCz) {
                    lastCx = cx;
                    lastCz = cz;
                    loaded = level.hasChunk(cx, cz);
                }
                // The 2000 limit counts the whole buffer across all twelve steps. Once it is
                // reached, later sectors add nothing until the next pass.
                if (!loaded || buffer.size() >= 2000) {
                    continue;
                }
                // A column is in town when it lies within the wall radius. Example: wall 40 with
                // dx 30, dz 25 gives 900 + 625 = 1525 ≤ 1600.
                Tree tree = tree(level, guard, x, z, yMin, yMax, d2 <= wall2, top, tmp);
                if (tree != null) {
                    buffer.put(tree.root, tree);
                }
            }
        }
    }

    /** Дерево в колонне (x, z) или null. */
    private static Tree tree(ServerLevel level, LogGuard guard, int x, int z,
                             int yMin, int maxY, boolean town, BlockPos.MutableBlockPos top, BlockPos.MutableBlockPos pos) {
        // The heightmap gives the first free Y above the column, hence −1. Leaves are ignored, so
        // under a canopy this lands on the trunk.
        int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        // The surface may be up to FLOAT_GAP above maxY, because only the trunk base must be
        // inside the range (checked below).
        if (surface < yMin || surface > maxY + FLOAT_GAP) {
            return null;
        }
        top.set(x, surface, z);
        if (!level.getBlockState(top).is(BlockTags.LOGS)) {
            // Верхний блок не бревно — пробуем на один ниже.
            top.setY(surface - 1);
            if (surface - 1 < yMin || !level.getBlockState(top).is(BlockTags.LOGS)) {
                return null;
            }
            surface -= 1;
        }
        int logTop = surface;
        // The floor stays at least one above the world bottom, so logBottom − 1 is still inside
        // the world.
        int floor = Math.max(yMin, level.getMinY() + 1);
        int logBottom = surface;
        while (logBottom - 1 >= floor) {
            pos.set(x, logBottom - 1, z);
            if (!level.getBlockState(pos).is(BlockTags.LOGS)) {
                break;
            }
            logBottom--;
        }
        if (logBottom > maxY) {
            return null;
        }
        // Бревно в соседней колонне с меньшим x или z: у толстого ствола берём только один угол.
        if (mate(level, x - 1, logBottom, z, pos) || mate(level, x, logBottom, z - 1, pos)
                || mate(level, x - 1, logBottom, z - 1, pos)) {
            return null;
        }
        // Neighbours are checked only at the bottom log's level. For a 2×2 trunk at x 10–11, z
        // 10–11, only (10, 10) survives.
        top.set(x, logBottom, z);
        if (guard.protectedLog(top)) {
            return null;
        }
        BlockPos root = top.immutable();
        int height = logTop - logBottom + 1;
        pos.set(x, logBottom - 1, z);
        BlockState under = level.getBlockState(pos);
        if (under.isSolid()) {
            // Ствол на твёрдом блоке: годится только природный грунт, не дорога.
            if (under.is(BlockTags.LOGS) || under.is(BlockTags.LEAVES)
                    || !natural(under)
                    || RoadPlanner.isRoad(under)) {
                return null;
            }
            BlockPos stand = standNear(level, root);
            // For a trunk standing on ground, the stand point is searched around the root itself.
            return stand == null ? null : new Tree(root, stand, height, level.getBlockState(top).getBlock(), town);
        }
        // Висящее одиночное бревно без листвы рядом — не дерево.
        if (height < 2 && !leavesNear(level, x, logTop, z, pos)) {
            return null;
        }
        // Ищем опору под висящим стволом не глубже FLOAT_GAP.
        int cursor = logBottom - 1;
        pos.set(x, cursor, z);
        // A support up to 24 blocks below the bottom log is accepted. At 25 the loop ends and the
        // tree is rejected below.
        while (logBottom - cursor <= FLOAT_GAP && cursor - 1 >= floor) {
            if (level.getBlockState(pos).isSolid()) {
                break;
            }
            cursor--;
            pos.set(x, cursor, z);
        }
        BlockState floorState = level.getBlockState(pos);
        if (logBottom - cursor > FLOAT_GAP
                || !natural(floorState) || RoadPlanner.isRoad(floorState)) {
            return null;
        }
        // For a hanging trunk, the stand point is sought just above the support, not beside the
        // log.
        BlockPos stand = standNear(level, new BlockPos(x, cursor + 1, z));
        if (stand == null) {
            return null;
        }
        return new Tree(root, stand, height, level.getBlockState(top).getBlock(), town);
    }

    /** Природный грунт под деревом. */
    private static boolean natural(BlockState under) {
        return under.is(BlockTags.SUBSTRATE_OVERWORLD) || Plans.isTerrain(under);
    }

    /** Есть ли листва вокруг блока, кроме снизу; незагруженные чанки не читаем. */
    private static boolean leavesNear(ServerLevel level, int x, int y, int z, BlockPos.MutableBlockPos scratch) {
        for (Direction dir : Direction.values()) {
            if (dir == Direction.DOWN) continue;
            scratch.set(x + dir.getStepX(), y + dir.getStepY(), z + dir.getStepZ());
            if (!level.hasChunk(scratch.getX() >> 4, scratch.getZ() >> 4)) continue;
            if (level.getBlockState(scratch).is(BlockTags.LEAVES)) {
                return true;
            }
        }
        return false;
    }

    /** Бревно в данной точке, только в загруженном чанке. */
    private static boolean mate(ServerLevel level, int x, int y, int z, BlockPos.MutableBlockPos scratch) {
        scratch.set(x, y, z);
        if (!level.hasChunk(x >> 4, z >> 4)) return false;
        return level.getBlockState(scratch).is(BlockTags.LOGS);
    }

    /** Лазающее растение: лоза и т.п., но не лестница и не строительные леса. */
    public static boolean climbingPlant(BlockState state) {
        return state.is(BlockTags.CLIMBABLE) && !state.is(Blocks.LADDER)
                && !state.is(Blocks.SCAFFOLDING);
    }

    /**
     * Точка, где можно стоять рядом с {@code around}: квадрат 3x3 на том же уровне,
     * затем ниже и выше, без лазающих растений под ногами и на уровне головы.
     */
    public static BlockPos standNear(ServerLevel level, BlockPos around) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The same level comes first, then one down, then one up. The first standable cell wins,
        // including the centre column.
        for (int dy : new int[]{0, -1, 1}) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Only loaded chunks are read.
                    if (!level.hasChunk(around.getX() + dx >> 4, around.getZ() + dz >> 4)) continue;
                    p.set(around.getX() + dx, around.getY() + dy, around.getZ() + dz);
                    if (!ColonyManager.standable(level, p)) {
                        continue;
                    }
                    if (climbingPlant(level.getBlockState(p)) || climbingPlant(level.getBlockState(p.above()))) {
                        continue;
                    }
                    return p.immutable();
                }
            }
        }
        return null;
    }

    /**
     * Выбрать жителю дерево и записать на него заявку: сначала остатки вырубки, затем лес.
     * Пропавшие деревья по пути убираются из списков.
     */
    public static Tree claim(ServerLevel level, ColonyState colony, WarVillager worker, long now) {
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        Forest forest = rt.forest;
        // Expired claims and denials are dropped first, so they do not block the pick.
        forest.prune(now);
        BlockPos from = worker.blockPosition();
        List<BlockPos> stale = new ArrayList<>(0);
        // Without an altar, the altar term is measured from the worker.
        BlockPos altar = colony.altarPos != null ? colony.altarPos : from;
        Tree tree = forest.pick(level, rt.fellRemnants, from, altar, now, stale);
        if (!stale.isEmpty()) {
            rt.fellRemnants.removeIf(t -> stale.contains(t.root));
            // Cleared so that the second pick reports only forest roots.
            stale.clear();
        }
        if (tree == null) {
            tree = forest.pick(level, forest.trees.values(), from, altar, now, stale);
            forest.trees.keySet().removeAll(stale);
        }
        if (tree != null) {
            // The claim lasts 600 ticks and records the worker's entity id. extend renews it the
            // same way.
            forest.claims.put(tree.root, new long[]{now + 600, worker.getId()});
        }
        return tree;
    }

    private Tree pick(ServerLevel level, Collection<Tree> feed, BlockPos from, BlockPos altar, long now, List<BlockPos> stale) {
        Tree best = null;
        double bestCost = Double.MAX_VALUE;
        for (Tree tree : feed) {
            BlockPos root = tree.root;
            if (claims.containsKey(root) || isDenied(root, now)) {
                continue;
            }
            // Цена: путь от жителя плюс часть пути от алтаря, с множителем за перепад высоты;
            // деревья вне города — только когда в городе ничего нет.
            int rise = Math.abs(tree.stand.getY() - from.getY());
            double dx = root.getX() - from.getX();
            double dz = root.getZ() - from.getZ();
            double adx = root.getX() - altar.getX();
            double adz = root.getZ() - altar.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            double altarTail = ALTAR_WEIGHT * Math.sqrt(adx * adx + adz * adz);
            double rt = rise > RISE_HARD ? STEEP_PENALTY : rise > RISE_SOFT ? RISE_PENALTY : 1.0;
            // Example: worker 20 away, root 40 from the altar, rise 4 gives (20 + 0.5·40)·3 = 120.
            // The 1,000,000 surcharge makes any in-town tree win over an outside one at ordinary
            // distances.
            double cost = (d + altarTail) * rt + (tree.inTown ? 0 : 1_000_000);
            // Load and log checks run only for a candidate that would win, so losing trees cost no
            // block reads.
            if (cost < bestCost) {
                // Незагруженное дерево временно запрещаем.
                if (!ColonyManager.isLoaded(level, root)) {
                    // An unloaded tree is denied for 600 ticks without a strike.
                    denied.put(root, now + 600);
                    continue;
                }
                // Корень уже не бревно — запись устарела.
                if (!level.getBlockState(root).is(BlockTags.LOGS)) {
                    stale.add(root);
                    continue;
                }
                bestCost = cost;
                best = tree;
            }
        }
        return best;
    }

    /** Продлить заявку жителя на дерево. */
    public static void extend(ColonyState colony, BlockPos root, WarVillager worker, long now) {
        of(colony).claims.put(root, new long[]{now + 600, worker.getId()});
    }

    /** Снять заявку без отказа. */
    public static void release(ColonyState colony, BlockPos root) {
        of(colony).claims.remove(root);
    }

    /** Дерево свалено: убрать его из всех списков. */
    public static void felled(ColonyState colony, BlockPos root) {
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        Forest forest = rt.forest;
        forest.trees.remove(root);
        forest.claims.remove(root);
        forest.denied.remove(root);
        forest.strikes.remove(root);
        rt.fellRemnants.removeIf(tree -> tree.root.equals(root));
        forest.felled++;
    }

    /** Отказ от дерева: запрет на него растёт с числом отказов. */
    public static void abandon(ColonyState colony, BlockPos root, long now) {
        Forest forest = of(colony);
        forest.claims.remove(root);
        // A repeat abandon during a denial adds no strike. Escalation needs the ban to have lapsed
        // first.
        if (forest.isDenied(root, now)) {
            return;
        }
        int hit = forest.strikes.merge(root, 1, Integer::sum);
        // Strikes 1, 2 and 3+ map to 1200, 6000 and 24000 ticks.
        forest.denied.put(root, now + DENY_TTL[Math.min(hit, DENY_TTL.length) - 1]);
        forest.abandons++;
    }

    private boolean isDenied(BlockPos root, long now) {
        Long until = denied.get(root);
        if (until == null) {
            return false;
        }
        // Expiry is strict: at now == until the tree is still denied. Expired entries are removed
        // lazily here.
        if (until < now) {
            denied.remove(root);
            return false;
        }
        return true;
    }

    /** Убрать просроченные заявки и запреты. */
    private void prune(long now) {
        claims.values().removeIf(claim -> claim[0] < now);
        denied.values().removeIf(until -> until < now);
    }

    public static int available(ColonyState colony, long now) {
        return available(colony, now, Integer.MAX_VALUE);
    }

    public static int available(ColonyState colony, long now, int cap) {
        if (cap <= 0) return 0;
        Forest forest = of(colony);
        if (forest.trees.isEmpty()) {
            // До первого скана — из сохранённой статистики.
            return Math.min(cap, forest.saved(colony));
        }
        int free = 0;
        for (BlockPos root : forest.trees.keySet()) {
            // Claimed trees still count; only denied ones are excluded. Counting stops at cap.
            if (!forest.isDenied(root, now) && ++free >= cap) {
                return cap;
            }
        }
        return free;
    }

    /** Есть ли хотя бы {@code budget} свободных деревьев. */
    public static boolean atLeast(ColonyState colony, long now, int budget) {
        // A budget of 0 or less always passes without counting.
        return budget <= 0 || available(colony, now, budget) >= budget;
    }

    private int saved(ColonyState colony) {
        // Пока в этой сессии не было скана, но сохранённые сканы были — берём сохранённое число деревьев.
        return lastScan < 0 && colony.stat("log_scans") > 0 ? colony.stat("logs_known") : 0;
    }

    public static int known(ColonyState colony) {
        return of(colony).trees.size();
    }

    public static boolean scanned(ColonyState colony) {
        return of(colony).lastScan >= 0;
    }

    /** Тиков с последнего полного скана или -1, если скана не было. */
    public static long sinceScan(ColonyState colony, long now) {
        Forest forest = of(colony);
        return forest.lastScan >= 0 ? now - forest.lastScan : -1;
    }

    public static boolean found(ColonyState colony) {
        return of(colony).found;
    }

    /** Отладочная строка о лесе и лесорубах колонии. */
    public static String debugLine(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        Forest forest = rt.forest;
        forest.prune(now);
        int inTown = 0;
        for (Tree tree : forest.trees.values()) {
            if (tree.inTown) {
                inTown++;
            }
        }
        int drops = 0;
        int terrain = 0;
        int parkour = 0;
        int falls = 0;
        int jacks = 0;
        for (WarVillager villager : alive) {
            if (villager.getJob() == Job.LUMBERJACK) {
                jacks++;
                drops += villager.rescueDrops;
                terrain += villager.rescueTerrain;
                parkour += villager.rescueParkour;
                falls += villager.fallHurts;
            }
        }
        return String.format(Locale.ROOT,
                "forest: деревьев %d (в городе %d), отказано %d (отказов за прогон %d), заявок %d, остатков %d, листвы в очереди %d, свалено за прогон %d, долг %d (в очереди %d, погашено за прогон %d), скан %d т назад (шаг %d/%d) | лесорубов %d: dropTo %d, terrainRescue %d, parkour %d, урон от падения %d",
                forest.trees.size(), inTown, forest.denied.size(),
                forest.abandons, forest.claims.size(),
                rt.fellRemnants.size(), rt.leafFall.size(),
                forest.felled, colony.stat(STAT_DEBT),
                forest.debt.size(), forest.debtPaid,
                sinceScan(colony, now), forest.step, 12,
                jacks, drops, terrain, parkour, falls);
    }

    /**
     * colony.stats are not touched, so the next full pass rebuilds the debt queue from
     * forest_debt.
     */
    public void clear() {
        trees.clear();
        buffer.clear();
        denied.clear();
        strikes.clear();
        claims.clear();
        step = 0;
        lastScan = -1;
        interval = 200L;
        found = false;
        felled = 0;
        abandons = 0;
        debt.clear();
        debtWood = 0;
        debtPaid = 0;
    }

    /**
     * @param root нижнее бревно ствола
     * @param stand где встать жителю, чтобы рубить
     */
    public record Tree(BlockPos root, BlockPos stand, int height, Block log, boolean inTown) {
    }
}
