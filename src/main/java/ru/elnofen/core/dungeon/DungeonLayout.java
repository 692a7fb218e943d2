package ru.elnofen.core.dungeon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Чистая математика подземелья — без обращений к миру.
 *
 * Этажи идут вглубь (gy 0 = зона входа, ниже — глубже). На каждом этаже свой
 * блуждающий граф комнат, этажи связаны лестницами; на самом глубоком
 * — зал босса (если он есть у вида подземелья). Этажи бывают БОЕВЫЕ, ОТДЫХ
 * (костёр, фонари, руда) и этажи правил. Комнаты бывают особыми ТИПАМИ
 * (мостик, библиотека, ловушки, ров, арена, камеры, сокровищница, алтарь) —
 * у каждого свой дизайн. Петлевые коридоры бывают СЕКРЕТНЫМИ. Генерация
 * детерминирована по seed.
 */
public final class DungeonLayout {
    /** Высота обычной комнаты. */
    public static final int ROOM_H = 5;
    /** Высота коридора. */
    public static final int HALL_H = 3;
    /** Зал босса: пол опущен на столько блоков ниже уровня этажа. */
    public static final int BOSS_DROP = 2;
    public static final int GATE_R = 1;
    public static final int RUIN_R = 4;
    /** Полуразмер стороны зала босса (полная сторона 15). */
    public static final int BOSS_HALF = 7;
    /** Шаг между этажами по высоте. */
    public static final int LEVEL_H = 9;
    public static final int PIT_DEPTH = 2;
    /** Шаг сегментов колодца выхода (вместе с ROOM_H). */
    public static final int SHAFT_STEP = 8;
    /** Высота площадки между сегментами колодца выхода. */
    private static final int SHAFT_POCKET_H = 3;

    // === отдых ===
    /** Число комнат на этаже отдыха. */
    private static final int REST_ROOMS = 2;
    /** Шанс этажа отдыха при 3–4 этажах... */
    private static final float REST_CHANCE = 0.5f;
    /** ...и при 5 и более. */
    private static final float REST_CHANCE_DEEP = 0.85f;
    /** Шанс превратить боевой этаж в этаж правил (строить/ломать нельзя). */
    private static final float RULE_CHANCE = 0.35f;
    /** Минимум попыток разместить руду в комнате отдыха. */
    private static final int REST_ORES_MIN = 6;
    /** Сколько попыток может добавиться сверх минимума. */
    private static final int REST_ORES_EXTRA = 5;

    // === комнаты ===
    /** Арена на столько шире/длиннее обычных комнат. */
    private static final int ARENA_EXTRA_HX = 2, ARENA_EXTRA_HZ = 1;
    /** Ров: дно лежит на MOAT_HALF + 1 блока ниже уровня комнаты. */
    private static final int MOAT_HALF = 1;
    /** Ловушки: дно ямы на 2 + TRAP_PIT блока ниже уровня комнаты. */
    private static final int TRAP_PIT = 2;
    /** Камеры — только в комнатах с полушириной не меньше этой. */
    private static final int PRISON_MIN_HX = 5;
    /** Библиотека: не больше стольких мобов; арена: множитель мобов. */
    private static final int LIBRARY_MOBS_MAX = 1, ARENA_MOB_MUL = 2;

    // === веса особых комнат по тематикам (в порядке SPECIAL_KINDS) ===
    private static final RoomKind[] SPECIAL_KINDS = {
            RoomKind.BRIDGE, RoomKind.LIBRARY, RoomKind.TRAPS, RoomKind.MOAT,
            RoomKind.ARENA, RoomKind.PRISON, RoomKind.TREASURY, RoomKind.SHRINE,
            RoomKind.PLAIN
    };
    private static final int[] WEIGHTS_CRYPT = {2, 3, 2, 1, 1, 1, 1, 2, 5};
    private static final int[] WEIGHTS_NEST  = {2, 0, 3, 2, 2, 1, 1, 1, 5};
    private static final int[] WEIGHTS_LAIR  = {2, 1, 1, 1, 2, 3, 2, 1, 5};
    private static final int[] WEIGHTS_FORGE = {2, 1, 2, 3, 2, 1, 1, 1, 4};

    public final DungeonKind kind;
    public final int tier;
    public final long seed;
    public final BlockPos origin;
    public final Direction facing;
    public final int surfaceY;
    /** Полы верхнего (gy=0) этажа. */
    public final int floorY;
    /** Самый нижний уровень пола. */
    public int bottomY;

    // --- модель (мировые координаты) ---
    public final List<Room> rooms = new ArrayList<>();
    public final List<Corridor> corridors = new ArrayList<>();
    public final List<Ladder> ladders = new ArrayList<>();
    /** Колодец выхода: со дна стартовой комнаты до поверхности. */
    public final List<Ladder> shaftLadders = new ArrayList<>();
    public final List<FloorKind> floorKinds = new ArrayList<>();
    /** Точки ограждения у верха межэтажных лестниц. */
    public final List<BlockPos> rails = new ArrayList<>();
    /** Точки фонарей. */
    public final List<BlockPos> lamps = new ArrayList<>();
    /** Костры зала отдыха. */
    public final List<BlockPos> campfires = new ArrayList<>();
    /** Руда в стенах комнат отдыха. */
    public final List<BlockPos> ores = new ArrayList<>();
    /** Решётки камер (упакованные BlockPos). */
    public final Set<Long> bars = new HashSet<>();
    /** Книжные шкафы библиотеки (двухэтажные колонны). */
    public final List<BlockPos> shelves = new ArrayList<>();
    /** Пюпитры в центре библиотеки. */
    public final List<BlockPos> lecterns = new ArrayList<>();
    /** Алтари часовен. */
    public final List<BlockPos> altars = new ArrayList<>();
    /** Реквизит комнат: камеры без сундука. */
    public final List<BlockPos> props = new ArrayList<>();
    /** Дно рвов и ям ловушек. */
    public final Set<Long> moat = new HashSet<>();
    /** Верхние точки межэтажных лестниц. */
    public final List<BlockPos> ladderTops = new ArrayList<>();
    /** Все вырезанные блоки (комнаты, коридоры, колодцы). */
    public final Set<Long> interior = new HashSet<>();
    /** Лужи у стен (на блок ниже пола). */
    public final Set<Long> pools = new HashSet<>();
    /** Осыпающийся пол: мостики, ловушки и полосы в коридорах. */
    public final Set<Long> crumble = new HashSet<>();
    /** Точки спавна мобов. */
    public final List<BlockPos> spawnPoints = new ArrayList<>();
    /** Места сундуков. */
    public final List<BlockPos> chestSpots = new ArrayList<>();
    /** Ступени (позиция → направление): спуски мостиков, рвов и в зал босса. */
    public final Map<BlockPos, Direction> steps = new HashMap<>();
    public BoundingBox bossRoom;
    /** Низ колодца выхода (центр стартовой комнаты). */
    public BlockPos shaftBottom;
    public BlockPos door;
    public BoundingBox bounds;

    /**
     * Floor columns taken by structure or decor, keyed with y = 0 so one entry blocks the whole
     * column.
     */
    private final Set<Long> blockedXZ = new HashSet<>();

    private DungeonLayout(DungeonKind kind, int tier, long seed, BlockPos origin, Direction facing,
                          int surfaceY, int floorY) {
        this.kind = kind;
        this.tier = tier;
        this.seed = seed;
        this.origin = origin;
        this.facing = facing;
        this.surfaceY = surfaceY;
        this.floorY = floorY;
        this.bottomY = floorY;
    }

    public static DungeonLayout generate(DungeonKind kind, long seed, BlockPos origin,
                                         Direction facing, int minSurface, int tier) {
        int surfaceY = origin.getY();
        // Keeps the roof of the top floor at least 8 blocks under the origin and 4 under the
        // lowest sampled surface. E.g. surfaceY 70 and minSurface 66 give ceilY min(62, 62) = 62,
        // so floorY = 57 and gy 0 rooms span y 57..61.
        int ceilY = Math.min(surfaceY - 8, minSurface - 4);
        int floorY = ceilY - ROOM_H;
        DungeonLayout layout = new DungeonLayout(kind, tier, seed, origin, facing, surfaceY, floorY);
        layout.build(RandomSource.create(seed));
        return layout;
    }

    /** Число этажей для тира: базовые этажи схемы + 1 с тира 7 (и ещё с тира 9). */
    public static int floors(DungeonKind kind, int tier) {
        // E.g. tier 9 adds two floors to the kind's base count.
        return kind.floors() + (tier >= 7 ? 1 : 0) + (tier >= 9 ? 1 : 0);
    }

    /** Поправка кол-ва комнат для тира: с тира 6 по 2 на тир сверх пятого. */
    public static int extraRooms(int tier) {
        // Tier 5 and below add 0, tier 7 adds 4.
        return Math.max(0, (tier - 5) * 2);
    }

    public int levelY(int gy) {
        return floorY - gy * LEVEL_H;
    }

    // ---------------------------------------------------------------- граф
    private void build(RandomSource r) {
        int floors = floors(kind, tier);
        int total = kind.minRooms + r.nextInt(kind.maxRooms - kind.minRooms + 1) + extraRooms(tier);
        floorKinds.addAll(pickFloorKinds(r, floors));
        int[] quotas = quotas(total, floors);

        // клетки [gx, gz, gy]; рёбра [ax, az, bx, bz, gy, loop?]
        // петли соединяют соседние клетки дополнительным путём.
        List<int[]> cells = new ArrayList<>();
        Set<Long> occupied = new HashSet<>();
        List<int[]> edges = new ArrayList<>();
        List<int[]> descents = new ArrayList<>();

        int[] entry = { 0, 0 };
        int deepFirst = 0;
        for (int gy = 0; gy < floors; gy++) {
            int first = cells.size();
            // Every floor below the first starts at the grid cell of the descent cell above it.
            // The rooms of a descent sit directly over each other, and the ladder joins them.
            cells.add(new int[] { entry[0], entry[1], gy });
            occupied.add(cellKey(entry[0], entry[1], gy));
            grow(r, cells, occupied, edges, first, quotas[gy], r.nextFloat() * 0.7f);
            loops(r, cells, edges, first, 0.2f + r.nextFloat() * 0.3f);
            deepFirst = first;
            if (gy + 1 < floors) {
                int far = descentCell(r, cells, first, entry);
                descents.add(new int[] { cells.get(far)[0], cells.get(far)[1], gy });
                entry = new int[] { cells.get(far)[0], cells.get(far)[1] };
            }
        }

        // босс — в самой дальней (или второй по дальности) от входа клетке
        // глубокого этажа; хранилище — в случайной другой клетке.
        int[] deepEntry = { cells.get(deepFirst)[0], cells.get(deepFirst)[1] };
        int bossIndex = -1, vaultIndex = -1;
        if (kind.hasBossHall()) {
            int far1 = farthest(cells, deepFirst, deepEntry, -1);
            int far2 = farthest(cells, deepFirst, deepEntry, far1);
            // far2 is -1 when the deepest floor has only one other cell, and the boss then goes to
            // far1. If that floor has only its entry cell, far1 is -1 and no boss room is chosen.
            bossIndex = far2 > 0 && r.nextBoolean() ? far2 : far1;
            vaultIndex = randomCell(r, cells, deepFirst, bossIndex);
        }
        if (vaultIndex < 0 && cells.size() > 1) {
            // Without a boss hall the vault is the last cell generated, which lies on the deepest
            // floor. With a boss it goes to the farthest cell other than the boss.
            vaultIndex = bossIndex > 0
                    ? farthest(cells, deepFirst, deepEntry, bossIndex)
                    : cells.size() - 1;
        }
        rooms(r, cells, descents, edges, bossIndex, vaultIndex);

        for (int[] e : edges) {
            Room a = roomAt(e[0], e[1], e[4]);
            Room b = roomAt(e[2], e[3], e[4]);
            boolean loop = e.length > 5;
            // к сокровищнице петлевые коридоры не ведут
            if (a == null || b == null
                    || loop && (a.kind == RoomKind.TREASURY || b.kind == RoomKind.TREASURY)) continue;
            corridor(a, b, r, loop && r.nextFloat() < 0.3f);
        }
        for (int[] d : descents) {
            // Joins the descent cell on gy with the cell at the same gx, gz on gy + 1, which is
            // that floor's first cell.
            ladder(roomAt(d[0], d[1], d[2]), roomAt(d[0], d[1], d[2] + 1), d[2]);
        }

        // Order matters. Special rooms and ladders fill blockedXZ before decorate checks it,
        // spawns must exist before chests (wallSpot skips spawn points), and computeBounds needs
        // the finished interior. All steps draw from one RandomSource, so reordering them changes
        // the layout for the same seed.
        shaft();
        gatehouse();
        decorate(r);
        spawns(r);
        chests(r);
        computeBounds();
    }

    /** Типы этажей сверху вниз: отдых возможен при трёх и более этажах, не на крайних. */
    private static List<FloorKind> pickFloorKinds(RandomSource r, int floors) {
        List<FloorKind> kinds = new ArrayList<>(floors);
        for (int gy = 0; gy < floors; gy++) kinds.add(FloorKind.COMBAT);
        // чем больше этажей, тем вероятнее отдых
        if (floors >= 3 && r.nextFloat() < (floors >= 5 ? REST_CHANCE_DEEP : REST_CHANCE)) {
            // The index lies in 1..floors-2, so the top and bottom floors are never rest floors.
            kinds.set(1 + r.nextInt(floors - 2), FloorKind.REST);
        }
        // средние боевые этажи могут стать этажами правил
        for (int gy = 1; gy < floors - 1; gy++) {
            if (kinds.get(gy) == FloorKind.COMBAT && r.nextFloat() < RULE_CHANCE) {
                kinds.set(gy, r.nextBoolean() ? FloorKind.NO_BUILD : FloorKind.NO_BREAK);
            }
        }
        return kinds;
    }

    private int[] quotas(int total, int floors) {
        int[] quotas = new int[floors];
        int combat = 0;
        for (int gy = 0; gy < floors; gy++) {
            if (floorKinds.get(gy) == FloorKind.REST) { quotas[gy] = REST_ROOMS; total -= REST_ROOMS; }
            else combat++;
        }
        int i = 0;
        for (int floor = 0; floor < floors; floor++) {
            if (floorKinds.get(floor) != FloorKind.REST) {
                // The rest-floor rooms are taken out first. The remainder is shared among combat
                // floors, with extra rooms going to the upper ones. E.g. 13 rooms, 4 floors, one
                // of them rest: 11 over 3 floors gives 4, 4, 3. A rest floor is only chosen with
                // 3+ floors, so combat is never 0.
                quotas[floor] = Math.max(1, total / combat + (i < total % combat ? 1 : 0));
                i++;
            }
        }
        return quotas;
    }

    public FloorKind floorKind(int gy) {
        return gy >= 0 && gy < floorKinds.size() ? floorKinds.get(gy) : FloorKind.COMBAT;
    }

    /**
     * Клетка спуска на следующий этаж: обычно в дальней от входа части этажа;
     * начиная с тира DESCENT_ANYWHERE_TIER иногда где угодно.
     */
    private int descentCell(RandomSource r, List<int[]> cells, int first, int[] entry) {
        int maxD = 0;
        for (int i = first + 1; i < cells.size(); i++) {
            int[] c = cells.get(i);
            maxD = Math.max(maxD, Math.abs(c[0] - entry[0]) + Math.abs(c[1] - entry[1]));
        }
        boolean anywhere = tier >= DESCENT_ANYWHERE_TIER && r.nextFloat() < DESCENT_ANYWHERE_CHANCE;
        // Normally only cells at Manhattan distance >= 60% of the farthest one qualify. E.g. maxD
        // 5 gives minD 3.
        int minD = anywhere ? 1 : Math.max(1, Math.round(maxD * DESCENT_FAR_FRAC));
        List<Integer> candidates = new ArrayList<>();
        for (int i = first + 1; i < cells.size(); i++) {
            int[] c = cells.get(i);
            if (Math.abs(c[0] - entry[0]) + Math.abs(c[1] - entry[1]) >= minD) candidates.add(i);
        }
        // A floor with only its entry cell descends from the entry cell itself.
        return candidates.isEmpty() ? first : candidates.get(r.nextInt(candidates.size()));
    }

    private static final float CRUMBLE_HALL_CHANCE = 0.6f;
    private static final float DESCENT_FAR_FRAC = 0.6f, DESCENT_ANYWHERE_CHANCE = 0.35f;
    private static final int DESCENT_ANYWHERE_TIER = 4;

    private static int randomCell(RandomSource r, List<int[]> cells, int first, int except) {
        List<Integer> candidates = new ArrayList<>();
        for (int i = first + 1; i < cells.size(); i++) if (i != except) candidates.add(i);
        return candidates.isEmpty() ? -1 : candidates.get(r.nextInt(candidates.size()));
    }

    /**
     * Рост блуждающего дерева. {@code snake} — шанс продолжить рост от последней
     * добавленной клетки: выше — вытянутые цепочки, ниже — ветвистее.
     */
    private static void grow(RandomSource r, List<int[]> cells, Set<Long> occupied,
                             List<int[]> edges, int first, int quota, float snake) {
        int[][] dirs = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
        int[] last = null;
        while (cells.size() - first < quota) {
            List<int[]> frontier = new ArrayList<>();
            List<int[]> tail = new ArrayList<>();
            for (int i = first; i < cells.size(); i++) {
                int[] c = cells.get(i);
                for (int[] d : dirs) {
                    int nx = c[0] + d[0], nz = c[1] + d[1];
                    if (occupied.contains(cellKey(nx, nz, c[2]))) continue;
                    int[] option = { nx, nz, c[0], c[1] };
                    frontier.add(option);
                    if (c == last) tail.add(option);
                }
            }
            if (frontier.isEmpty()) break;
            // Prefers extending from the last added cell with probability snake. frontier can hold
            // the same target more than once, which raises its odds.
            List<int[]> from = !tail.isEmpty() && r.nextFloat() < snake ? tail : frontier;
            int[] pick = from.get(r.nextInt(from.size()));
            int gy = cells.get(first)[2];
            last = new int[] { pick[0], pick[1], gy };
            cells.add(last);
            occupied.add(cellKey(pick[0], pick[1], gy));
            edges.add(new int[] { pick[2], pick[3], pick[0], pick[1], gy });
        }
    }

    /** Петли между соседними клетками этажа с шансом chance. */
    private static void loops(RandomSource r, List<int[]> cells, List<int[]> edges,
                              int first, float chance) {
        for (int i = first; i < cells.size(); i++) {
            int[] a = cells.get(i);
            for (int j = i + 1; j < cells.size(); j++) {
                int[] b = cells.get(j);
                if (Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) != 1) continue;
                if (hasEdge(edges, a, b)) continue;
                if (r.nextFloat() < chance) edges.add(new int[] { a[0], a[1], b[0], b[1], a[2], 1 });
            }
        }
    }

    /** Самая дальняя от from клетка этажа, кроме except. */
    private static int farthest(List<int[]> cells, int first, int[] from, int except) {
        int best = -1, bestD = -1;
        for (int i = first + 1; i < cells.size(); i++) {
            int[] c = cells.get(i);
            // Cells of one floor are contiguous in the list, so the scan ends at the next floor.
            if (c[2] != cells.get(first)[2]) break;
            int d = Math.abs(c[0] - from[0]) + Math.abs(c[1] - from[1]);
            if (i != except && d > bestD) { bestD = d; best = i; }
        }
        return best;
    }

    private static boolean hasEdge(List<int[]> edges, int[] a, int[] b) {
        for (int[] e : edges) {
            if (e[4] == a[2] && ((e[0] == a[0] && e[1] == a[1] && e[2] == b[0] && e[3] == b[1])
                    || (e[0] == b[0] && e[1] == b[1] && e[2] == a[0] && e[3] == a[1]))) return true;
        }
        return false;
    }

    private void rooms(RandomSource r, List<int[]> cells, List<int[]> descents, List<int[]> edges,
                       int bossIndex, int vaultIndex) {
        int pitch = kind.cellPitch();
        // Keyed with gy 0, so rooms stacked at the same gx, gz on every floor share one half-width
        // and their walls line up for the ladders. Whichever cell of a stack is seen first fixes
        // the width. Stack (0, 0) starts at index 0, which is never shrinkable, so it keeps full
        // width.
        Map<Long, Integer> stackHx = new HashMap<>();
        Set<Long> linked = new HashSet<>();
        for (int[] d : descents) {
            linked.add(cellKey(d[0], d[1], d[2]));
            linked.add(cellKey(d[0], d[1], d[2] + 1));
        }
        Map<Integer, Set<RoomKind>> usedPerFloor = new HashMap<>();

        for (int i = 0; i < cells.size(); i++) {
            int[] c = cells.get(i);
            int cx = origin.getX() + c[0] * pitch;
            int cz = origin.getZ() + c[1] * pitch;
            boolean boss = i == bossIndex;
            long stack = cellKey(c[0], c[1], 0);
            boolean shrinkable = i > 0;
            int wide = tier >= 6 ? 1 : 0;
            RoomKind kind;
            if (i == 0) kind = RoomKind.START;
            else if (boss) kind = RoomKind.BOSS;
            else if (i == vaultIndex) kind = RoomKind.VAULT;
            // этаж отдыха — только обычные комнаты
            else if (floorKind(c[2]) == FloorKind.REST) kind = RoomKind.PLAIN;
            else {
                Set<RoomKind> used = usedPerFloor.computeIfAbsent(c[2], k -> new HashSet<>());
                boolean isLinked = linked.contains(cellKey(c[0], c[1], c[2]));
                // Only tree edges count for the degree (treeDegree skips 6-element loop edges), so
                // a room can be a leaf even when a loop reaches it.
                kind = pickRoomKind(r, used, isLinked, treeDegree(edges, c) == 1);
                used.add(kind);
            }
            int hx = boss ? BOSS_HALF
                    : stackHx.computeIfAbsent(stack,
                    k -> this.kind.roomHx() + wide - (shrinkable && r.nextInt(3) == 0 ? 1 : 0));
            int hz = boss ? BOSS_HALF : this.kind.roomHz() + wide;
            // в суженной комнате камеры не помещаются — она остаётся обычной
            if (kind == RoomKind.PRISON && hx < PRISON_MIN_HX) kind = RoomKind.PLAIN;
            // Arena half-width ignores the shared stack width and is capped at 8, i.e. 17 blocks
            // across.
            if (kind == RoomKind.ARENA) { hx = Math.min(8, this.kind.roomHx() + wide + ARENA_EXTRA_HX); hz += ARENA_EXTRA_HZ; }
            int level = levelY(c[2]);
            // The boss hall's floor is lowered but its ceiling is not, so the hall is BOSS_DROP
            // blocks taller. Room.level() adds the drop back.
            int y0 = boss ? level - BOSS_DROP : level;
            int y1 = level + ROOM_H - 1;
            BoundingBox box = new BoundingBox(cx - hx, y0, cz - hz, cx + hx, y1, cz + hz);
            Room room = new Room(box, c[0], c[1], c[2], kind);
            rooms.add(room);
            addBox(interior, box);
            bottomY = Math.min(bottomY, y0);
            if (boss) bossRoom = box;
            switch (kind) {
                case BRIDGE -> bridge(room);
                case LIBRARY -> library(room, r);
                case TRAPS -> traps(room);
                case MOAT -> moat(room);
                case PRISON -> prison(room, r);
                case SHRINE -> shrine(room);
                default -> { }
            }
        }
    }

    // ----------------------------------------------------------- особые комнаты
    /**
     * Тип случайной комнаты — по весам тематики. Особые типы на этаже не
     * повторяются; если разрешённых весов не осталось — обычная комната.
     */
    private RoomKind pickRoomKind(RandomSource r, Set<RoomKind> used, boolean linked, boolean leaf) {
        int[] weights = switch (kind.theme) {
            case CRYPT -> WEIGHTS_CRYPT; case NEST -> WEIGHTS_NEST;
            case LAIR -> WEIGHTS_LAIR; case FORGE -> WEIGHTS_FORGE;
        };
        int total = 0;
        // weights[i] belongs to SPECIAL_KINDS[i]. PLAIN is always allowed, so total is positive
        // whenever PLAIN has weight.
        for (int i = 0; i < SPECIAL_KINDS.length; i++) if (roomKindAllowed(SPECIAL_KINDS[i], used, linked, leaf)) total += weights[i];
        if (total <= 0) return RoomKind.PLAIN;
        // The roll lies in [0, total). Allowed weights are subtracted in array order until the
        // roll goes negative. E.g. with allowed weights 2, 3, 5, a roll of 4 lands on the second
        // kind.
        int roll = r.nextInt(total);
        for (int j = 0; j < SPECIAL_KINDS.length; j++) {
            if (!roomKindAllowed(SPECIAL_KINDS[j], used, linked, leaf)) continue;
            roll -= weights[j];
            if (roll < 0) return SPECIAL_KINDS[j];
        }
        return RoomKind.PLAIN;
    }

    private boolean roomKindAllowed(RoomKind kind, Set<RoomKind> used, boolean linked, boolean leaf) {
        if (kind == RoomKind.PLAIN) return true;
        if (used.contains(kind)) return false;
        // сокровищница — только тупик дерева и не у лестницы между этажами
        if (kind == RoomKind.TREASURY) return leaf && !linked;
        // камерам нужна достаточно широкая комната
        if (kind == RoomKind.PRISON && this.kind.roomHx() + (tier >= 6 ? 1 : 0) < PRISON_MIN_HX) return false;
        // Cells that a descent enters or leaves (linked) can only be PLAIN, PRISON or SHRINE.
        // TREASURY is handled just above.
        return !linked || kind == RoomKind.PRISON || kind == RoomKind.SHRINE;
    }

    private static int treeDegree(List<int[]> edges, int[] c) {
        int n = 0;
        for (int[] e : edges) {
            if (e.length != 5 || e[4] != c[2]) continue;
            if ((e[0] == c[0] && e[1] == c[1]) || (e[2] == c[0] && e[3] == c[1])) n++;
        }
        return n;
    }

    /** Мостик: крест осыпающегося настила над провалом в два блока, по краям ступени вниз. */
    private void bridge(Room room) {
        BoundingBox b = room.box;
        int level = room.level();
        int cx = room.cx(), cz = room.cz();
        for (int x = b.minX() + 1; x <= b.maxX() - 1; x++) for (int dz = -1; dz <= 1; dz++) {
            int z = cz + dz;
            // The deck is the middle row plus the cross row at cx, one layer below the floor. The
            // other two rows and the layer under the deck are air down to level - 2.
            blockedXZ.add(BlockPos.asLong(x, 0, z));
            boolean deck = dz == 0 || x == cx;
            for (int y = level - 2; y <= level - 1; y++) { // два слоя под полом
                if (deck && y == level - 1) crumble.add(BlockPos.asLong(x, y, z));
                else interior.add(BlockPos.asLong(x, y, z));
            }
        }
        bottomY = Math.min(bottomY, level - 2);
        for (int dz = -1; dz <= 1; dz += 2) {
            steps.put(new BlockPos(b.minX() + 1, level - 2, cz + dz), Direction.WEST);
            steps.put(new BlockPos(b.maxX() - 1, level - 2, cz + dz), Direction.EAST);
        }
    }

    /** Ров поперёк комнаты: осыпающиеся мосты крестом, дно ниже пола, у краёв ступени. */
    private void moat(Room room) {
        BoundingBox b = room.box;
        int level = room.level();
        int cx = room.cx(), cz = room.cz();
        // With MOAT_HALF 1 the bottom is level - 2. The step cells at both ends are removed from
        // moat so they keep their stair.
        int bottom = level - MOAT_HALF - 1;
        for (int x = b.minX() + 1; x <= b.maxX() - 1; x++) for (int dz = -1; dz <= 1; dz++) {
            int z = cz + dz;
            blockedXZ.add(BlockPos.asLong(x, 0, z));
            boolean deck = dz == 0 || x == cx; // продольный и центральный мосты
            if (deck) crumble.add(BlockPos.asLong(x, level - 1, z));
            else interior.add(BlockPos.asLong(x, level - 1, z)); // воздух по сторонам мостов
            moat.add(BlockPos.asLong(x, bottom, z));    // дно рва
        }
        bottomY = Math.min(bottomY, bottom);
        for (int dz = -1; dz <= 1; dz++) {
            steps.put(new BlockPos(b.minX() + 1, bottom, cz + dz), Direction.WEST);
            steps.put(new BlockPos(b.maxX() - 1, bottom, cz + dz), Direction.EAST);
            moat.remove(BlockPos.asLong(b.minX() + 1, bottom, cz + dz));
            moat.remove(BlockPos.asLong(b.maxX() - 1, bottom, cz + dz));
        }
    }

    /** Поле ловушек: яма в центре комнаты, пол над ней в шахматном порядке осыпается; у краёв лестницы наверх. */
    private void traps(Room room) {
        BoundingBox b = room.box;
        int level = room.level();
        int cx = room.cx(), cz = room.cz();
        int x0 = b.minX() + 2, x1 = b.maxX() - 2, z0 = b.minZ() + 2, z1 = b.maxZ() - 2;
        // Needs an inner area of at least 3×3. E.g. half-width 4 gives span 9 and a pit 5 wide.
        if (x1 - x0 < 2 || z1 - z0 < 2) return;
        // The pit floor is at level - 4. Ladder cells skip the rest of the loop, so they get
        // neither crumble nor a moat bottom.
        int bottom = level - 2 - TRAP_PIT;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            blockedXZ.add(BlockPos.asLong(x, 0, z));
            // у середины каждого края ямы — лестница, exit смотрит внутрь ямы
            Direction exit = x == x0 && z == cz ? Direction.EAST
                    : x == x1 && z == cz ? Direction.WEST
                    : z == z0 && x == cx ? Direction.SOUTH
                    : z == z1 && x == cx ? Direction.NORTH : null;
            if (exit != null) {
                for (int y = bottom; y <= level - 1; y++) interior.add(BlockPos.asLong(x, y, z));
                ladders.add(new Ladder(x, z, bottom, level - 1, exit));
                continue;
            }
            // `x + z & 1` parses as `(x + z) & 1` because + binds tighter than &. This gives the
            // checkerboard.
            if ((x + z & 1) == 0) crumble.add(BlockPos.asLong(x, level - 1, z));
            for (int y = bottom + 1; y <= level - 2; y++) interior.add(BlockPos.asLong(x, y, z));
            moat.add(BlockPos.asLong(x, bottom, z));
        }
        bottomY = Math.min(bottomY, bottom);
    }

    /** Темница: ряд камер у северной стены, в одной из них сундук. */
    private void prison(Room room, RandomSource r) {
        BoundingBox b = room.box;
        int level = room.level();
        int cx = room.cx();
        int z0 = b.minZ(), z1 = b.minZ() + 1, front = b.minZ() + 2;
        List<BlockPos> cages = new ArrayList<>();
        // камеры слева и справа от центрального прохода
        for (int x0 = b.minX() + 1; x0 + 2 <= cx - 2; x0 += 3) cage(room, x0, z0, z1, front, cages);
        for (int x1 = b.maxX() - 2; x1 - 2 >= cx + 2; x1 -= 3) cage(room, x1 - 1, z0, z1, front, cages);
        if (!cages.isEmpty()) {
            int chest = r.nextInt(cages.size());
            for (int i = 0; i < cages.size(); i++)
                (i == chest ? chestSpots : props).add(new BlockPos(cages.get(i).getX(), level, cages.get(i).getZ()));
        }
    }

    private void cage(Room room, int x0, int z0, int z1, int front, List<BlockPos> cages) {
        int level = room.level(), top = room.box.maxY();
        for (int x = x0 - 1; x <= x0 + 2; x++) for (int z = z0; z <= front; z++) {
            blockedXZ.add(BlockPos.asLong(x, 0, z));
            boolean wall = x == x0 - 1 || x == x0 + 2 || z == front;
            if (wall) for (int y = level; y <= top; y++) bars.add(BlockPos.asLong(x, y, z));
        }
        // Records the inner column at the back row. prison() turns one of these into a chest spot
        // and the rest into props.
        cages.add(new BlockPos(x0, level, z0));
    }

    /** Библиотека: шкафы вдоль стен, пюпитр в центре. */
    private void library(Room room, RandomSource r) {
        BoundingBox b = room.box;
        int level = room.level();
        for (int x = b.minX(); x <= b.maxX(); x++) for (int z = b.minZ(); z <= b.maxZ(); z++) {
            boolean edge = x == b.minX() || x == b.maxX() || z == b.minZ() || z == b.maxZ();
            // Short-circuit: the skip roll is drawn only for free edge cells, so changing the
            // checks before it shifts later random draws.
            if (!edge || isDoorway(room, x, z) || !floorFree(room, x, z) || r.nextInt(4) == 0) continue;
            shelves.add(new BlockPos(x, level, z));
            shelves.add(new BlockPos(x, level + 1, z));
            blockedXZ.add(BlockPos.asLong(x, 0, z));
        }
        lecterns.add(new BlockPos(room.cx(), level, room.cz()));
        blockedXZ.add(BlockPos.asLong(room.cx(), 0, room.cz()));
    }

    /** Часовня: алтарь в центре. */
    private void shrine(Room room) {
        altars.add(new BlockPos(room.cx(), room.level(), room.cz()));
        blockedXZ.add(BlockPos.asLong(room.cx(), 0, room.cz()));
    }

    private Room roomAt(int gx, int gz, int gy) {
        for (Room room : rooms) if (room.gx == gx && room.gz == gz && room.gy == gy) return room;
        return null;
    }

    private void corridor(Room a, Room b, RandomSource r, boolean secret) {
        int level = a.level();
        int y1 = level + HALL_H - 1;
        BoundingBox box;
        Direction axis;
        if (a.gz == b.gz) { // бок о бок по X
            Room w = a.cx() < b.cx() ? a : b;
            Room e = w == a ? b : a;
            int z = w.cz();
            // The corridor fills exactly the gap between the two room boxes. Rooms in the same
            // grid row share cz (origin + gz·pitch, symmetric box), so the 3-wide corridor meets
            // the 3-cell doorway of both rooms.
            box = new BoundingBox(w.box.maxX() + 1, level, z - 1, e.box.minX() - 1, y1, z + 1);
            axis = Direction.EAST;
            bossSteps(w, e, box, axis);
        } else { // соседи по Z
            Room n = a.cz() < b.cz() ? a : b;
            Room s = n == a ? b : a;
            int x = n.cx();
            box = new BoundingBox(x - 1, level, n.box.maxZ() + 1, x + 1, y1, s.box.minZ() - 1);
            axis = Direction.SOUTH;
            bossSteps(n, s, box, axis);
        }
        int length = axis == Direction.EAST ? box.getXSpan() : box.getZSpan();
        boolean treasury = a.kind == RoomKind.TREASURY || b.kind == RoomKind.TREASURY;
        // секретным бывает только коридор не короче 3, не у босса и не у сокровищницы
        boolean sealed = secret && length >= 3 && !a.boss() && !b.boss() && !treasury;
        corridors.add(new Corridor(box, axis, sealed));
        addBox(interior, box);
        // осыпающаяся полоса: у сокровищницы всегда, в длинных коридорах — с шансом
        if (!sealed && (treasury && length >= 2 || length >= 7 && r.nextFloat() < CRUMBLE_HALL_CHANCE)) {
            crumbleStrip(box, axis);
        }
    }

    /** Полоса осыпающегося пола посередине коридора шириной в два блока. */
    private void crumbleStrip(BoundingBox box, Direction axis) {
        int y = box.minY() - 1;
        if (axis == Direction.EAST) {
            // The two middle blocks of the floor layer under the corridor. E.g. minX 10 and maxX
            // 16 give mid 13, so the strip is at x 13 and 14.
            int mid = (box.minX() + box.maxX()) / 2;
            for (int x = mid; x <= mid + 1; x++)
                for (int z = box.minZ(); z <= box.maxZ(); z++) crumble.add(BlockPos.asLong(x, y, z));
        } else {
            int mid = (box.minZ() + box.maxZ()) / 2;
            for (int z = mid; z <= mid + 1; z++)
                for (int x = box.minX(); x <= box.maxX(); x++) crumble.add(BlockPos.asLong(x, y, z));
        }
    }

    /** Ступени из коридора вниз в зал босса (пол зала ниже на BOSS_DROP). */
    private void bossSteps(Room first, Room second, BoundingBox corridor, Direction axis) {
        Room boss = first.boss() ? first : second.boss() ? second : null;
        if (boss == null) return;
        int level = corridor.minY();
        // Steps start at the boss room's boundary column one block under the corridor floor, then
        // drop to level - 2, the boss floor. They face back toward the corridor. side spans the
        // 3-block corridor width.
        Direction into = boss == second ? axis : axis.getOpposite();
        int cx = axis == Direction.EAST
                ? (boss == second ? corridor.maxX() + 1 : corridor.minX() - 1) : corridor.minX() + 1;
        int cz = axis == Direction.SOUTH
                ? (boss == second ? corridor.maxZ() + 1 : corridor.minZ() - 1) : corridor.minZ() + 1;
        for (int side = -1; side <= 1; side++) {
            int x = cx + (axis == Direction.SOUTH ? side : 0), z = cz + (axis == Direction.EAST ? side : 0);
            steps.put(new BlockPos(x, level - 1, z), into.getOpposite());
            steps.put(new BlockPos(x + into.getStepX(), level - 2, z + into.getStepZ()), into.getOpposite());
        }
    }

    private void ladder(Room upper, Room lower, int gy) {
        if (upper == null || lower == null) return;
        // Alternates walls by floor parity so the ladders of consecutive descents do not land in
        // the same column.
        Direction wall = gy % 2 == 0 ? Direction.EAST : Direction.WEST;
        int x = wall == Direction.EAST ? upper.box.maxX() : upper.box.minX();
        // The two ladder columns sit at cz+2 and cz+3, outside the doorway band |z - cz| <= 1, so
        // a ladder never blocks a corridor opening on that wall.
        int z = upper.cz() + 2; // двумя блоками к югу от центра
        // The ladder runs from the lower floor up to the top of the upper room. E.g. floorY 57:
        // top 61, lower level 48, so the ladder covers 48..61.
        int bottom = lower.level(), top = upper.box.maxY();
        // лестница в две колонны
        for (int dz = 0; dz <= 1; dz++) {
            for (int y = bottom; y <= top; y++) interior.add(BlockPos.asLong(x, y, z + dz));
            ladders.add(new Ladder(x, z + dz, bottom, top, wall.getOpposite()));
            // спавн и декор не ставятся в колонну лестницы
            blockedXZ.add(BlockPos.asLong(x, 0, z + dz));
        }
        // наверху — ограждение и фонарь
        int inX = x - wall.getStepX(), level = upper.level();
        ladderTops.add(new BlockPos(x, level, z));
        BlockPos[] railSpots = { new BlockPos(inX, level, z), new BlockPos(inX, level, z + 1),
                new BlockPos(x, level, z + 2) };
        boolean lamp = false;
        for (BlockPos rail : railSpots) {
            if (!decorFree(upper, rail.getX(), rail.getZ())) continue;
            rails.add(rail);
            blockedXZ.add(BlockPos.asLong(rail.getX(), 0, rail.getZ()));
            if (!lamp) { lamps.add(rail.above()); lamp = true; }
        }
        // внизу — один фонарь в первом свободном месте
        for (BlockPos spot : new BlockPos[]{ new BlockPos(x, bottom, z + 2), new BlockPos(inX, bottom, z - 1) }) {
            if (!decorFree(lower, spot.getX(), spot.getZ())) continue;
            lamps.add(spot);
            blockedXZ.add(BlockPos.asLong(spot.getX(), 0, spot.getZ()));
            break;
        }
    }

    /** Место внутри комнаты, не в проёме двери и не занятое. */
    private boolean decorFree(Room room, int x, int z) {
        return room.box.isInside(x, room.box.minY(), z) && !isDoorway(room, x, z) && floorFree(room, x, z);
    }

    // --------------------------------------------------------------- выход
    private void shaft() {
        Room start = rooms.get(0);
        int x = start.cx(), z = start.cz();
        shaftBottom = new BlockPos(x, floorY, z);
        Direction side = facing.getClockWise();
        shaftLadders.addAll(shaftSegments(shaftBottom, surfaceY, facing));
        // вся вертикаль — interior; между сегментами площадка 3×3 высотой 3 с фонарём
        for (int i = 0; i < shaftLadders.size(); i++) {
            Ladder seg = shaftLadders.get(i);
            for (int y = seg.bottomY(); y <= seg.topY(); y++) interior.add(BlockPos.asLong(seg.x(), y, seg.z()));
            if (i + 1 < shaftLadders.size()) {
                int base = seg.topY(); // низ площадки
                // The 3×3 pocket covers both the centre column and the offset column, so the
                // climber can step across to the next segment.
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    for (int dy = 0; dy < 3; dy++)
                        interior.add(BlockPos.asLong(x + dx, base + dy, z + dz));
                }
                lamps.add(new BlockPos(x - side.getStepX(), base, z - side.getStepZ()));
            }
        }
    }

    /** Сегменты колодца выхода: нечётные смещены на блок вбок от facing. */
    public static List<Ladder> shaftSegments(BlockPos bottom, int surfaceY, Direction facing) {
        List<Ladder> segments = new ArrayList<>();
        Direction side = facing.getClockWise();
        // Segments climb ROOM_H + SHAFT_STEP - 2 = 11 blocks each. E.g. bottom 40 and surface 70
        // give 40..51, 51..62 (shifted one block sideways) and 62..69. From bottom 57 it is one
        // segment, 57..69. The last segment stops at surfaceY - 1, just under the gatehouse floor.
        int base = bottom.getY() + ROOM_H + SHAFT_STEP - 2;
        int from = bottom.getY();
        for (int segment = 0; ; segment++) {
            // Stop once the next pocket would reach within 3 blocks of the surface. The final
            // segment then climbs straight to the surface instead.
            boolean last = base + SHAFT_POCKET_H > surfaceY - 3;
            int to = last ? surfaceY - 1 : base;
            int cx = bottom.getX() + (segment % 2 == 1 ? side.getStepX() : 0);
            int cz = bottom.getZ() + (segment % 2 == 1 ? side.getStepZ() : 0);
            segments.add(new Ladder(cx, cz, from, to, facing));
            if (last) return segments;
            from = base;
            base += ROOM_H + SHAFT_STEP - 2;
        }
    }

    /** Короб входа 3×3×3 на поверхности и дверь перед ним. */
    private void gatehouse() {
        int y0 = surfaceY;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            for (int dy = 0; dy < 3; dy++) {
                interior.add(BlockPos.asLong(origin.getX() + dx, y0 + dy, origin.getZ() + dz));
            }
        }
        // The door is two blocks ahead of the origin, just outside the 3×3 gatehouse.
        door = origin.relative(facing, 2);
    }

    private void decorate(RandomSource r) {
        for (Room room : rooms) {
            if (floorKind(room.gy) == FloorKind.REST) { restRoom(room, r); continue; }
            if (room.kind() == RoomKind.PLAIN && r.nextFloat() < 0.4f) pool(room, r); // лужа у стены
        }
    }

    /** Комната отдыха: костёр в центре, фонари по углам, руда в стенах. */
    private void restRoom(Room room, RandomSource r) {
        BoundingBox b = room.box;
        int cx = room.cx(), cz = room.cz();
        campfires.add(new BlockPos(cx, b.minY(), cz));
        blockedXZ.add(BlockPos.asLong(cx, 0, cz));
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) {
            // Lamps sit 2 blocks in from the half-span on each axis. E.g. span 9 puts them at
            // cx±2.
            int x = cx + sx * (b.getXSpan() / 2 - 2), z = cz + sz * (b.getZSpan() / 2 - 2);
            if (decorFree(room, x, z)) {
                lamps.add(new BlockPos(x, b.minY(), z));
                blockedXZ.add(BlockPos.asLong(x, 0, z));
            }
        }
        int veins = REST_ORES_MIN + r.nextInt(REST_ORES_EXTRA + 1);
        for (int i = 0; i < veins; i++) {
            Direction wall = Direction.from2DDataValue(r.nextInt(4));
            // Ores go into the wall one block outside the box. The along-wall coordinate skips the
            // corners, and veins in the doorway band are dropped.
            int x = wall.getAxis() == Direction.Axis.X
                    ? (wall == Direction.WEST ? b.minX() - 1 : b.maxX() + 1)
                    : b.minX() + 1 + r.nextInt(Math.max(1, b.getXSpan() - 2));
            int z = wall.getAxis() == Direction.Axis.Z
                    ? (wall == Direction.NORTH ? b.minZ() - 1 : b.maxZ() + 1)
                    : b.minZ() + 1 + r.nextInt(Math.max(1, b.getZSpan() - 2));
            boolean doorway = wall.getAxis() == Direction.Axis.X
                    ? Math.abs(z - cz) <= 1 : Math.abs(x - cx) <= 1;
            if (!doorway) ores.add(new BlockPos(x, b.minY() + r.nextInt(3), z));
        }
    }

    /** Лужа у случайной стены: до трёх клеток на блок ниже пола. */
    private void pool(Room room, RandomSource r) {
        Direction wall = Direction.from2DDataValue(r.nextInt(4));
        int y = room.box.minY() - 1;
        int cx = room.cx(), cz = room.cz();
        // The offset runs from 2 up to span/2 - 2 on either side of centre. The three pool cells
        // sit on the box's edge row.
        int off = 2 + r.nextInt(Math.max(1, room.box.getXSpan() / 2 - 3));
        if (r.nextBoolean()) off = -off;
        for (int i = -1; i <= 1; i++) {
            int x, z;
            switch (wall) {
                case NORTH -> { x = cx + off + i; z = room.box.minZ(); }
                case SOUTH -> { x = cx + off + i; z = room.box.maxZ(); }
                case WEST -> { x = room.box.minX(); z = cz + off + i; }
                default -> { x = room.box.maxX(); z = cz + off + i; }
            }
            if (room.box.isInside(x, room.box.minY(), z) && !blocked(x, z)) pools.add(BlockPos.asLong(x, y, z));
        }
    }

    // ---------------------------------------------------------------- спавн
    private void spawns(RandomSource r) {
        // Tier 1 gives 0, tier 5 gives 2, tier 10 gives 4. A boss hall gets 3 + perTier/2 points,
        // the first at its centre.
        int perTier = (tier - 1) / 2;
        for (Room room : rooms) {
            if (floorKind(room.gy) == FloorKind.REST) continue; // на этажах отдыха мобов нет
            // The start room gets a single mob unless it is the only room.
            int n = room.start() && rooms.size() > 1 ? 1
                    : kind.mobsMin + r.nextInt(kind.mobsMax - kind.mobsMin + 1) + perTier;
            if (room.boss()) {
                n = 3 + perTier / 2;
                spawnPoints.add(new BlockPos(room.cx(), room.box.minY(), room.cz()));
                n--;
            } else if (room.kind() == RoomKind.LIBRARY) n = r.nextInt(LIBRARY_MOBS_MAX + 1);
            else if (room.kind() == RoomKind.ARENA) n *= ARENA_MOB_MUL;
            Set<Long> used = new HashSet<>();
            for (int i = 0; i < n; i++) {
                BlockPos pos = floorSpot(room, r, used, 24);
                if (pos != null) spawnPoints.add(pos);
            }
        }
    }

    /** Свободная клетка пола (не под колодцем стартовой комнаты); null, если за tries попыток не нашлась. */
    private BlockPos floorSpot(Room room, RandomSource r, Set<Long> used, int tries) {
        for (int t = 0; t < tries; t++) {
            int x = room.box.minX() + 1 + r.nextInt(Math.max(1, room.box.getXSpan() - 2));
            int z = room.box.minZ() + 1 + r.nextInt(Math.max(1, room.box.getZSpan() - 2));
            BlockPos pos = new BlockPos(x, room.box.minY(), z);
            // Keeps spawns off the 3×3 around the start room centre, where the exit shaft rises.
            boolean shaftColumn = room.start()
                    && Math.abs(x - room.cx()) <= 1 && Math.abs(z - room.cz()) <= 1;
            if (!shaftColumn && floorFree(room, x, z) && used.add(pos.asLong())) return pos;
        }
        return null;
    }

    /** Не колонна, не лужа и не занято декором. */
    public boolean floorFree(Room room, int x, int z) {
        return !isPillar(room, x, z) && !pools.contains(BlockPos.asLong(x, room.box.minY() - 1, z))
                && !blocked(x, z);
    }

    private boolean blocked(int x, int z) { return blockedXZ.contains(BlockPos.asLong(x, 0, z)); }

    /** Колонны: у арены — свои, в больших комнатах — по углам. */
    public boolean isPillar(Room room, int x, int z) {
        if (room.kind() == RoomKind.ARENA && isArenaPillar(room, x, z)) return true;
        // Corner pillars only in rooms at least 9 wide (X) and 7 deep (Z), one block in from each
        // corner.
        if (room.box.getXSpan() < 9 || room.box.getZSpan() < 7) return false;
        boolean ex = x == room.box.minX() + 1 || x == room.box.maxX() - 1;
        boolean ez = z == room.box.minZ() + 1 || z == room.box.maxZ() - 1;
        return ex && ez;
    }

    /** Колонны арены по обе стороны от центра. */
    public static boolean isArenaPillar(Room room, int x, int z) {
        // E.g. X span 17: pillars at cx±4, cz±2.
        return Math.abs(x - room.cx()) == room.box.getXSpan() / 4
                && Math.abs(z - room.cz()) == ARENA_EXTRA_HZ + 1;
    }

    // ---------------------------------------------------------------- лут
    private void chests(RandomSource r) {
        for (Room room : rooms) {
            int n;
            if (room.boss()) n = 2;
            else if (room.vault()) n = kind.size.vaultChests;
            else if (room.start()) n = 0;
            else if (floorKind(room.gy) == FloorKind.REST) n = 1;
            else if (room.kind() == RoomKind.TREASURY) n = kind.size.vaultChests + 1;
            else if (room.kind() == RoomKind.LIBRARY) n = 1;
            else if (room.kind() == RoomKind.PRISON) n = 0;  // сундук уже стоит в камере
            else n = kind.size != DungeonKind.Size.LARGE && !(r.nextFloat() < 0.6f) ? 0 : 1;
            Set<Long> used = new HashSet<>();
            for (int i = 0; i < n; i++) {
                BlockPos pos = wallSpot(room, r, used, 32);
                if (pos != null) chestSpots.add(pos);
            }
        }
        // Guarantees at least one chest per dungeon if the last room has any wall spot within 64
        // tries.
        if (chestSpots.isEmpty() && rooms.size() > 0) {
            Room room = rooms.get(rooms.size() - 1);
            BlockPos pos = wallSpot(room, r, new HashSet<>(), 64);
            if (pos != null) chestSpots.add(pos);
        }
    }

    /** Клетка у стены комнаты, не угол и не проём; null, если за tries попыток не нашлась. */
    private BlockPos wallSpot(Room room, RandomSource r, Set<Long> used, int tries) {
        for (int t = 0; t < tries; t++) {
            Direction wall = Direction.from2DDataValue(r.nextInt(4));
            int x, z;
            switch (wall) {
                case NORTH -> { x = room.box.minX() + r.nextInt(room.box.getXSpan()); z = room.box.minZ(); }
                case SOUTH -> { x = room.box.minX() + r.nextInt(room.box.getXSpan()); z = room.box.maxZ(); }
                case WEST -> { x = room.box.minX(); z = room.box.minZ() + r.nextInt(room.box.getZSpan()); }
                default -> { x = room.box.maxX(); z = room.box.minZ() + r.nextInt(room.box.getZSpan()); }
            }
            boolean corner = (x == room.box.minX() || x == room.box.maxX())
                    && (z == room.box.minZ() || z == room.box.maxZ());
            BlockPos pos = new BlockPos(x, room.box.minY(), z);
            if (!corner && !isDoorway(room, x, z) && floorFree(room, x, z)
                    && spawnPointAt(pos) < 0 && used.add(pos.asLong())) return pos;
        }
        return null;
    }

    /** Проём двери: три клетки по центру каждой стены. */
    public boolean isDoorway(Room room, int x, int z) {
        // Matches the 3-wide corridors centred on cx and cz. The box's edge rows stand for the
        // walls here.
        return Math.abs(x - room.cx()) <= 1 && (z == room.box.minZ() || z == room.box.maxZ())
                || Math.abs(z - room.cz()) <= 1 && (x == room.box.minX() || x == room.box.maxX());
    }

    private int spawnPointAt(BlockPos pos) {
        for (int i = 0; i < spawnPoints.size(); i++) {
            if (spawnPoints.get(i).equals(pos)) return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- границы
    private void computeBounds() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (long key : interior) {
            BlockPos p = BlockPos.of(key);
            minX = Math.min(minX, p.getX()); minY = Math.min(minY, p.getY()); minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX()); maxY = Math.max(maxY, p.getY()); maxZ = Math.max(maxZ, p.getZ());
        }
        // One block of margin around everything carved, at least RUIN_R around the origin, and at
        // least 5 blocks above and below the surface.
        minX = Math.min(minX - 1, origin.getX() - RUIN_R);
        minZ = Math.min(minZ - 1, origin.getZ() - RUIN_R);
        maxX = Math.max(maxX + 1, origin.getX() + RUIN_R);
        maxZ = Math.max(maxZ + 1, origin.getZ() + RUIN_R);
        minY = Math.min(minY - 2, surfaceY - 5);
        maxY = Math.max(maxY + 1, surfaceY + 5);
        bounds = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public Room roomContaining(BlockPos pos) {
        for (Room room : rooms) if (room.box.isInside(pos)) return room;
        return null;
    }

    /** Радиус площади, которую может занять подземелье этого вида и тира. */
    public static int footprintRadius(DungeonKind kind, int tier) {
        // E.g. 10 rooms per floor gives ceil(√10) + 1 = 5 cells, so 5·pitch/2 + 9.
        int cells = Mth.ceil(Math.sqrt(kind.maxRoomsPerFloor(tier))) + 1;
        return cells * kind.cellPitch() / 2 + BOSS_HALF + 2;
    }

    // --------------------------------------------------------------- утили
    private static long cellKey(int gx, int gz, int gy) {
        // Each coordinate is masked to 20 bits, so keys stay distinct for grid values within
        // ±2^19. E.g. gx -1 is stored as 0xFFFFF.
        return ((long) (gx & 0xFFFFF) << 40) | ((long) (gz & 0xFFFFF) << 20) | (gy & 0xFFFFF);
    }

    private static void addBox(Set<Long> set, BoundingBox box) {
        for (int x = box.minX(); x <= box.maxX(); x++)
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++) set.add(BlockPos.asLong(x, y, z));
    }

    public enum FloorKind {
        /** Обычный боевой этаж. */
        COMBAT,
        /** Мирный зал отдыха: костры, без мобов. */
        REST,
        /** Правило «строить нельзя». */
        NO_BUILD,
        /** Правило «ломать нельзя». */
        NO_BREAK;

        /** Неизвестный номер даёт COMBAT. */
        public static FloorKind byOrdinal(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : COMBAT;
        }

        public String translationKey() {
            return "elnofen.dungeon.floor." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public enum RoomKind {
        /** Обычная комната. */
        PLAIN,
        START, BOSS, VAULT, BRIDGE,
        /** Книжные шкафы по стенам, пюпитр в центре. */
        LIBRARY,
        /** Яма с осыпающимся полом. */
        TRAPS,
        /** Ров с мостами крестом. */
        MOAT,
        /** Увеличенный зал с колоннами и удвоенным числом мобов. */
        ARENA,
        /** Камеры с решётками, в одной сундук. */
        PRISON,
        /** Тупиковая комната с большим числом сундуков. */
        TREASURY,
        /** Часовня с алтарём. */
        SHRINE;

        /** Неизвестный номер даёт PLAIN. */
        public static RoomKind byOrdinal(int ordinal) {
            // The mapping follows declaration order, so reordering constants changes which kind a
            // stored number yields.
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : PLAIN;
        }

        public String translationKey() {
            return "elnofen.dungeon.room." + name().toLowerCase(java.util.Locale.ROOT);
        }

        /**
         * Depends on declaration order: BRIDGE and everything declared after it count as special.
         */
        public boolean special() { return ordinal() >= BRIDGE.ordinal(); }
    }

    /** Прямой коридор шириной 3 между соседями одного этажа; secret — секретный. */
    public record Corridor(BoundingBox box, Direction axis, boolean secret) { }

    /** Лестница: колонна (x, z) от bottomY до topY. */
    public record Ladder(int x, int z, int bottomY, int topY, Direction facing) { }

    public record Room(BoundingBox box, int gx, int gz, int gy, RoomKind kind) {
        public boolean start() { return kind == RoomKind.START; }
        public boolean boss() { return kind == RoomKind.BOSS; }
        public boolean vault() { return kind == RoomKind.VAULT; }
        public boolean bridge() { return kind == RoomKind.BRIDGE; }
        public int cx() { return (box.minX() + box.maxX()) / 2; }
        public int cz() { return (box.minZ() + box.maxZ()) / 2; }
        /**
         * For the boss room minY is the lowered floor, so this returns the floor's nominal level,
         * the same as levelY(gy).
         */
        public int level() { return box.minY() + (boss() ? BOSS_DROP : 0); }
    }
}
