package ru.elnofen.core.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.elnofen.forge.Config;

/**
 * Взаимное сжатие границ рядом стоящих колоний.
 *
 * <p>Старшая колония держит место под свой город, младшая получает остаток зазора между алтарями,
 * но не меньше {@link #MIN_TERRITORY}.
 */
public final class Territory {
    private static final Logger LOGGER = LoggerFactory.getLogger("elnofen");

    /** Зазор между территориями по умолчанию. */
    public static final int MARGIN_DEFAULT = 12;
    /** Младшему оставляют не меньше. */
    public static final int MIN_TERRITORY = 40;
    /** Полный нормативный размах города. */
    public static final int FULL_EXTENT = 112;
    /** Расстояние основания для владений типа REALM. */
    public static final int REALM_SPACING = 80;
    /** Сколько тиков держится посчитанная граница. */
    public static final long CACHE_TICKS = 600L;
    /** Границы нет. */
    public static final int UNLIMITED = 1048576;

    /** Поколение кэша — растёт при каждом основании и падении, чтобы старые расчёты ушли. */
    private static int GENERATION = 0;
    private static boolean registered = false;

    private Territory() {}

    /** Слушатель смены расстановки: и основание, и падение двигают границы. */
    public static void register() {
        // The guard keeps repeat calls from subscribing twice and counting each event more than
        // once.
        if (!registered) {
            registered = true;
            ColonyEvents.subscribe(ColonyEvents.ColonyFounded.class, e -> GENERATION++);
            ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, e -> GENERATION++);
        }
    }

    /** Сбросить кэш границ. */
    public static void resetStatics() { GENERATION++; }

    /** Включено ли адаптивное сжатие в конфиге. */
    public static boolean active() { return Config.adaptiveTerritory; }

    public static int margin() {
        return Config.territoryMargin > 0 ? Config.territoryMargin : MARGIN_DEFAULT;
    }

    /**
     * Радиус, дальше которого городу строить нельзя: {@link #UNLIMITED}, если границ нет
     * (закон выключен, соседей нет, алтаря ещё нет).
     */
    public static int limit(ServerLevel level, ColonyState colony) {
        if (!active() || colony == null || colony.altarPos == null) return UNLIMITED;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        long now = level.getGameTime();
        // The cache is recomputed when it was never computed, is at least 600 ticks old, or the
        // generation changed after a founding or a fall.
        if (rt.territoryTick < 0 || now - rt.territoryTick >= CACHE_TICKS
                || rt.territoryGen != GENERATION) {
            compute(level, colony, rt, now);
        }
        return rt.territoryLimit;
    }

    private static void compute(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        int limit = UNLIMITED;
        ColonyState near = null;
        int margin = margin();
        int mine = TownPlanner.townExtent(colony);
        for (ColonyState o : ColonyManager.colonies(level)) {
            if (o == colony || o.id == colony.id || o.destroyed || o.altarPos == null) continue;
            double dist = flat(colony.altarPos, o.altarPos);
            int r = share(colony, o, dist, margin, mine);
            // The tightest share over all neighbours wins, and that neighbour is remembered for
            // the status line.
            if (r < limit) { limit = r; near = o; }
        }
        rt.territoryLimit = limit;
        rt.territoryNeighbour = near == null ? null : near.displayName();
        rt.territoryTick = now;
        rt.territoryGen = GENERATION;
        if (near != null && limit < Math.max(mine, colony.townPlan.extent(colony))) {
            // The squeeze is logged only once per runtime.
            if (!rt.territoryLogged) {
                rt.territoryLogged = true;
                LOGGER.info("elnofen: {} — территория ужата соседом {} до {} блоков",
                        colony, near.displayName(), limit);
            }
        }
    }

    /**
     * Чья очередь расширяться: старшему держат место, молодому отдают остаток.
     * Возвращает радиус в плоскости, не меньше {@link #MIN_TERRITORY}.
     */
    static int share(ColonyState me, ColonyState other, double dist, int margin, int mineExtent) {
        // Worked example with dist 200 and margin 12: free = 188 and half = 94. An elder with
        // extent 112 wants 120, and clamp(120, 94, 148) gives 120. The younger gets 188 − 120 =
        // 68.
        double free = dist - margin;
        double half = free / 2.0;
        // Ties in founding tick go to the lower id, so exactly one of the two is the elder.
        boolean elder = me.foundedTick < other.foundedTick
                || (me.foundedTick == other.foundedTick && me.id < other.id);
        double limit;
        if (elder) {
            // старшему — свой размах с запасом, но не меньше половины зазора
            double wants = mineExtent + 8;
            // When free − 40 is below half (free < 80), clamp returns half.
            limit = clamp(wants, half, free - MIN_TERRITORY);
        } else {
            // молодому — остаток после доли старшего
            double theirs = clamp(TownPlanner.townExtent(other) + 8, half, free - MIN_TERRITORY);
            limit = free - theirs;
        }
        // The result is never below MIN_TERRITORY, even when the gap between altars is smaller.
        return (int) Math.floor(Math.max(MIN_TERRITORY, limit));
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(v, hi));
    }

    /** Расстояние в плоскости. */
    public static double flat(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Расстояние от алтаря до дальнего угла прямоугольника. Участок влезает целиком, если влезает он.
     */
    public static double farCorner(BlockPos altar, int x0, int z0, int x1, int z1) {
        // Since the bound is a disc, the rectangle fits when its farthest corner does. For an
        // altar at 0 and x in −3..5, z in 2..4: dx = 5, dz = 4, about 6.4.
        int dx = Math.max(Math.abs(x0 - altar.getX()), Math.abs(x1 - altar.getX()));
        int dz = Math.max(Math.abs(z0 - altar.getZ()), Math.abs(z1 - altar.getZ()));
        return Math.sqrt((double) dx * dx + (double) dz * dz);
    }

    /** Прямоугольник влезает в границу целиком. */
    public static boolean inside(ServerLevel level, ColonyState colony, int x0, int z0,
                                 int x1, int z1) {
        int lim = limit(level, colony);
        // UNLIMITED is a sentinel meaning no limit. It is compared with >= rather than used as a
        // distance.
        return lim >= UNLIMITED || farCorner(colony.altarPos, x0, z0, x1, z1) <= lim;
    }

    /**
     * Потолок радиуса для Экономики: граница минус четыре блока, а при земляных работах для всех
     * построек, кроме рва, — минус восемь.
     */
    public static int ringCap(ServerLevel level, ColonyState colony, BuildingType type) {
        int lim = limit(level, colony);
        if (lim >= UNLIMITED) return Integer.MAX_VALUE;
        if (type != BuildingType.MOAT && Economy.earthworks(colony)) return lim - 8;
        return lim - 4;
    }

    // ---- расстояния основания ---------------------------------------------------------------

    /** Нормативный полный размах города по его виду. */
    public static int extentMax(ColonyState.Kind kind) {
        return kind == ColonyState.Kind.REALM ? MIN_TERRITORY : FULL_EXTENT;
    }

    /**
     * Минимальное расстояние между алтарями при основании новой колонии.
     */
    public static double spacing(ServerLevel level, ColonyState.Kind kind, ColonyState.Kind other) {
        // REALM spacing is fixed at 80, even when adaptive territory is off.
        if (kind == ColonyState.Kind.REALM) return REALM_SPACING;
        double old = Expansion.spacing(level);
        if (!active()) return old;
        // For two non-REALM colonies this is 112 + 112 + 12 = 236 with the default margin.
        return Math.max(old, extentMax(kind) + extentMax(other) + margin());
    }

    /** Строка состояния территории. */
    public static String statusLine(ServerLevel level, ColonyState colony) {
        int lim = limit(level, colony);
        if (lim >= UNLIMITED) return " | территория: без соседей";
        String near = ColonyManager.get().runtime(colony).territoryNeighbour;
        return " | территория: " + lim + " блоков"
                + (near == null ? "" : " (сосед " + near + ")");
    }
}
