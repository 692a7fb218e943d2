/*
 * Keeps the master plan of one settlement: the wall ring radii, the belts between them, a saved
 * list of building plots and the list of lit cells, all stored through CODEC. found() and ensure()
 * drive the work. They compute the seed, then choose the rings, either from walls already standing
 * or by scoring candidate first-wall radii with a trial layout minus a ring hazard penalty. They
 * then call layout(), which fills belts 1 to 3 through layoutBelt() and tryPlot() as more terrain
 * becomes known. A plot moves from free to reserved by reserve() or reserveGrove() for 6000 ticks,
 * then to assigned by assign(), occupy() or adopt(); sweep() frees expired reservations and the
 * plots of buildings that are gone. The same ring and axis geometry also gives walkable columns,
 * facade directions and routes out to the road end.
 */
package ru.elnofen.core.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import ru.elnofen.core.structure.StructureBuilder;

/**
 * Генеральный план поселения: кольца стен, пояса между ними и участки под застройку.
 */
public final class TownPlan {

    /**
     * ensure() compares the stored version with this value, and on a mismatch it wipes the rings,
     * plots, belt count and id counter and lays the plan out again. Raising it therefore rebuilds
     * every saved plan the next time ensure() runs.
     */
    public static final int VERSION = 5;

    /** Радиусы стен по умолчанию, пока кольца не выбраны. */
    public static final int[] DEFAULT_RINGS = {40, 80};
    /** Варианты радиуса первой стены. */
    public static final int[] W1_CHOICES = {44, 48, 52};
    /** Предел числа участков в каждом поясе. */
    public static final int[] BELT_CAP = {32, 40, 40};
    /** Полуширина снимка, по которому выбирают первое кольцо. */
    private static final int W1_KNOWN = W1_CHOICES[W1_CHOICES.length - 1];

    /** Вес опасности кольца при выборе радиуса первой стены. */
    private static final double RING_HAZARD_WEIGHT = 80.0;

    /** Перепад высот между соседними точками кольца, который считается обрывом. */
    private static final int RING_CLIFF = 6;

    /** Размеры участков по поясам (ширина, глубина). */
    private static final int[][] SIZES_1 = {{7, 7}, {9, 7}, {9, 9}, {11, 9}, {13, 13}};
    /**
     * The first number of each pair is the extent along the facade and the second is the depth
     * away from the street: layoutBelt swaps them into x/z by the facing axis. The order of pairs
     * does not set the order in which sizes are tried, because that order is shuffled for each
     * sample point.
     */
    private static final int[][] SIZES_2 = {{11, 9}, {11, 11}, {9, 9}, {13, 13}, {15, 15}};
    /**
     * sizes() returns this table for every belt number other than 1 and 2, not only for belt 3.
     */
    private static final int[][] SIZES_3 = {{11, 11}, {13, 13}, {9, 9}, {15, 15}};

    /**
     * Decodes to 0 when the field is absent, which never equals VERSION, so a plan saved without a
     * version is rebuilt by ensure().
     */
    public int version;
    /**
     * Zero means not computed yet; computeSeed() replaces it and never leaves it at zero. It feeds
     * mix() for the perimeter random source, the size shuffles and the score jitter, so the same
     * seed reproduces the same layout and ranking.
     */
    public long seed;
    /** Радиусы стен: {@code rings.get(k)} - радиус стены пояса k+1. */
    public final List<Integer> rings = new ArrayList<>();
    /** Сколько поясов размечено целиком. */
    public int belts;
    /** Предел территории поселения, за который участки не выходят. */
    private int layoutLimit = 1048576;

    /**
     * Next id handed out by layout() and occupy(); reset to 1 when an outdated plan is rebuilt.
     * Candidate plots from tryPlot() carry id 0 until layout() copies them with a real id.
     */
    public int nextPlotId = 1;

    /**
     * Holds free, reserved, built and virtual plots alike. Plots leave this list only through
     * sweep(), which drops virtual plots whose building is gone, and refresh(), which drops plots
     * whose terrain turned bad.
     */
    public final List<Plot> plots = new ArrayList<>();
    /** Уже зажжённые клетки. */
    public final List<Long> lit = new ArrayList<>();

    /** Счётчики отказов при закладке по причинам. */
    public final transient int[] rejects = new int[TownPlanner.Reject.values().length];
    /** Сколько построек поставлено мимо плана. */
    public transient int fallbacks;
    /**
     * Known-cell count of the terrain snapshot at the last layout pass. ensure() lays out again
     * only when the count has changed. Because the field is transient, it is -1 after loading, so
     * the first ensure() after a load always gets a layout pass if belts are still incomplete.
     */
    private transient int lastLayoutKnown = -1;
    /**
     * Lazy set mirror of lit, built on the first markLit() so that duplicate checks cost O(1).
     * Being transient, it is rebuilt from lit after loading.
     */
    private transient Set<Long> litSet;

    /**
     * Every plan field is optional with a default, and the getters hand over copies of the lists.
     * layoutLimit, rejects, fallbacks and the cached fields are not saved; they are recomputed or
     * start from zero.
     */
    public static final Codec<TownPlan> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("version", 0).forGetter(p -> p.version),
            Codec.LONG.optionalFieldOf("seed", 0L).forGetter(p -> p.seed),
            Codec.INT.listOf().optionalFieldOf("rings", List.of()).forGetter(p -> new ArrayList<>(p.rings)),
            Codec.INT.optionalFieldOf("belts", 0).forGetter(p -> p.belts),
            Codec.INT.optionalFieldOf("next_id", 1).forGetter(p -> p.nextPlotId),
            Plot.CODEC.listOf().optionalFieldOf("plots", List.of()).forGetter(p -> new ArrayList<>(p.plots)),
            Codec.LONG.listOf().optionalFieldOf("lit", List.of()).forGetter(p -> new ArrayList<>(p.lit))
    ).apply(i, (Integer version, Long seed, List<Integer> rings, Integer belts, Integer nextPlotId, List<Plot> plots,
            List<Long> lit) -> new TownPlan(version, seed, rings, belts, nextPlotId, plots, lit)));

    /**
     * Leaves an empty plan with version 0 and seed 0; found() or ensure() must run before the plan
     * is used.
     */
    public TownPlan() {
    }

    /**
     * Only CODEC calls this; the decoded lists are copied into the final lists that the fields
     * already own.
     */
    private TownPlan(int version, long seed, List<Integer> rings, int belts, int nextPlotId, List<Plot> plots,
            List<Long> lit) {
        this.version = version;
        this.seed = seed;
        this.rings.addAll(rings);
        this.belts = belts;
        this.nextPlotId = nextPlotId;
        this.plots.addAll(plots);
        this.lit.addAll(lit);
    }

    /** Радиусы стен; пока кольца не выбраны - радиусы по умолчанию. */
    public int[] ringRadii() {
        // With no rings chosen, the shared static array itself is returned, so callers must treat
        // the result as read-only.
        if (rings.isEmpty()) {
            return DEFAULT_RINGS;
        }
        int[] radii = new int[rings.size()];
        for (int i = 0; i < radii.length; i++) {
            radii[i] = rings.get(i);
        }
        return radii;
    }

    /** Радиус кольцевой улицы внутри стены. */
    public static int ringStreet(int wall) {
        // The street runs six blocks inside its wall: a wall at radius 44 gives a ring street at
        // 38.
        return wall - 6;
    }

    /** Пересекает ли прямоугольник хоть одно кольцо стен. */
    public boolean crossesWallRing(BlockPos altar, int x0, int z0, int x1, int z1) {
        for (int rr : ringRadii()) {
            if (TownPlanner.crossesRing(altar, rr, x0, z0, x1, z1)) {
                return true;
            }
        }
        return false;
    }

    /** Задевает ли прямоугольник кольцо между радиусами {@code rIn} и {@code rOut}. */
    static boolean crossesAnnulus(BlockPos altar, double rIn, double rOut,
            int x0, int z0, int x1, int z1) {
        int ax = altar.getX();
        int az = altar.getZ();
        // Ближайшая к центру и самая дальняя точки прямоугольника.
        int nx = x0 > ax ? x0 - ax : x1 < ax ? ax - x1 : 0;
        int nz = z0 > az ? z0 - az : z1 < az ? az - z1 : 0;
        int fx = Math.max(Math.abs(x0 - ax), Math.abs(x1 - ax));
        int fz = Math.max(Math.abs(z0 - az), Math.abs(z1 - az));
        double near = Math.sqrt(nx * nx + nz * nz);
        double far = Math.sqrt(fx * fx + fz * fz);
        // The rectangle touches the band when its nearest point is not beyond the outer radius and
        // its farthest corner is not inside the inner radius.
        return near <= rOut && far >= rIn;
    }

    /** Лежит ли клетка на одной из осевых улиц, идущих от центра. */
    public static boolean onAxis(BlockPos altar, int x, int z) {
        int dx = Math.abs(x - altar.getX());
        int dz = Math.abs(z - altar.getZ());
        // Each axis street is three blocks wide (offset -1..1) and reaches 98 blocks from the
        // centre along both directions of its axis.
        return (dx <= 1 && dz <= 98) || (dz <= 1 && dx <= 98);
    }

    /**
     * Радиус кольцевой улицы, на которой лежит клетка, иначе -1.
     *
     * @return радиус улицы или -1
     */
    public int ringStreetAt(BlockPos altar, int x, int z) {
        // A cell counts as on a street when its distance is within one block of the street radius;
        // the first matching ring in list order wins.
        double d = dist(altar, x, z);
        for (int rr : ringRadii()) {
            int street = TownPlan.ringStreet(rr);
            if (Math.abs(d - street) <= 1.0) {
                return street;
            }
        }
        return -1;
    }

    /** Расстояние до центра по прямой. */
    private static double dist(BlockPos altar, double x, double z) {
        double dx = x - altar.getX();
        double dz = z - altar.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** До какого радиуса тянуть осевые улицы. */
    public int streetReach(ColonyState colony) {
        int wall = TownPlanner.orderedWallRadius(colony);
        // With an ordered wall, the axis streets reach its ring street but never less than 9
        // blocks; for example, a wall at 40 gives 34. Without one, the reach is the first ring
        // minus 5: 44 gives 39.
        return wall > 0 ? Math.max(9, ringStreet(wall)) : ringRadii()[0] - 9 + 4;
    }

    /** Замкнутая окружность радиуса {@code rr} без повтора первой точки. */
    public static List<BlockPos> ringPoints(BlockPos altar, int rr) {
        // A full turn from 0 to 2π ends on the start block, so that closing duplicate is dropped.
        List<BlockPos> ring = arcPoints(altar, rr, 0, 2 * Math.PI);
        if (ring.size() > 1 && ring.get(0).equals(ring.get(ring.size() - 1))) {
            ring.remove(ring.size() - 1);
        }
        return ring;
    }

    /** Точки дуги радиуса {@code rr} от угла {@code from} до {@code to}, примерно через каждые четыре блока, без повторов подряд. */
    public static List<BlockPos> arcPoints(BlockPos altar, int rr, double from, double to) {
        // There are about one step per four blocks of arc, and never fewer than 2. Example: a full
        // circle at radius 38 gives 2π·38/4 ≈ 59.7, so 60 steps and 61 samples. Rounding to blocks
        // can make neighbouring samples equal, and only such adjacent repeats are skipped.
        int steps = Math.max(2, (int) Math.round(Math.abs(to - from) * rr / 4.0));
        List<BlockPos> arc = new ArrayList<>(steps + 1);
        for (int s = 0; s <= steps; s++) {
            double a = from + (to - from) * s / steps;
            BlockPos block = new BlockPos(
                    altar.getX() + (int) Math.round(Math.cos(a) * rr),
                    altar.getY(),
                    altar.getZ() + (int) Math.round(Math.sin(a) * rr));
            if (arc.isEmpty() || !arc.get(arc.size() - 1).equals(block)) {
                arc.add(block);
            }
        }
        return arc;
    }

    /** Радиусы кольцевых улиц тех поясов, где застроено не меньше трёх участков. */
    public List<Integer> ringStreetsDue(ColonyState colony) {
        int[] rr = ringRadii();
        List<Integer> due = new ArrayList<>(rr.length);
        for (int i = 0; i < rr.length; i++) {
            // Ring index i bounds belt i+1. Only plots with a building id count, so reservations
            // alone never make a street due.
            int ci = i + 1;
            int seated = 0;
            for (Plot plot : plots) {
                if (plot.ci == ci && plot.buildingId >= 0) {
                    seated++;
                }
            }
            if (seated >= 3) {
                due.add(ringStreet(rr[i]));
            }
        }
        return due;
    }

    /**
     * Столбцы, по которым ходят жители: осевые улицы, кольцевые улицы застроенных поясов, участки с
     * домами и подходы к фасадам. {@code half} - полуширина полосы улицы.
     */
    public long[] walkColumns(ColonyState colony, int half) {
        // Columns are keyed with y 0, so each key stands for an x/z column; the set merges
        // overlaps between streets, plots and approaches.
        BlockPos altar = colony.altarPos;
        int innerR = streetReach(colony);
        int wall = TownPlanner.orderedWallRadius(colony);
        // ext bounds which ring streets and plots count as inside the town: the ordered wall
        // radius, or else the first ring.
        int ext = wall > 0 ? wall : ringRadii()[0];
        Set<Long> columns = new HashSet<>();
        // Осевые улицы.
        for (int s = 5; s <= innerR; s++) {
            for (int w = -half; w <= half; w++) {
                columns.add(BlockPos.asLong(altar.getX() + s, 0, altar.getZ() + w));
                columns.add(BlockPos.asLong(altar.getX() - s, 0, altar.getZ() + w));
                columns.add(BlockPos.asLong(altar.getX() + w, 0, altar.getZ() + s));
                columns.add(BlockPos.asLong(altar.getX() + w, 0, altar.getZ() - s));
            }
        }
        // Кольцевые улицы внутри стены.
        for (int rr : ringStreetsDue(colony)) {
            // Ring streets beyond ext are left out even when they are due.
            if (rr > ext) {
                continue;
            }
            for (BlockPos p : ringPoints(altar, rr)) {
                for (int dx = -half; dx <= half; dx++) {
                    for (int dz = -half; dz <= half; dz++) {
                        columns.add(BlockPos.asLong(p.getX() + dx, 0, p.getZ() + dz));
                    }
                }
            }
        }
        // Занятые участки внутри стены вместе с обходом.
        for (Plot plot : plots) {
            // Only typed plots (reserved or built) whose centre lies within ext are walkable. The
            // loops cover the plot plus two columns on every side, since the plot spans x..x+w-1.
            if (plot.type.isEmpty() || dist(altar, plot.x + plot.w / 2.0, plot.z + plot.d / 2.0) > ext) {
                continue;
            }
            for (int dx = plot.x - 2; dx <= plot.x + plot.w + 1; dx++) {
                for (int dz = plot.z - 2; dz <= plot.z + plot.d + 1; dz++) {
                    columns.add(BlockPos.asLong(dx, 0, dz));
                }
            }
        }
        // Подходы к фасадам стоящих зданий.
        for (Building building : colony.buildings) {
            // Ring, centre and destroyed buildings are skipped. Every other building adds a
            // 5-wide, 4-deep block of columns in front of its facade, found through
            // TownPlanner.frontColumn.
            if (building.type.isRing() || building.type.isCenter() || building.state == Building.State.DESTROYED) {
                continue;
            }
            int fx = building.footprintX();
            int fz = building.footprintZ();
            for (int depth = 1; depth <= 4; depth++) {
                for (int lateral = -2; lateral <= 2; lateral++) {
                    BlockPos front = TownPlanner.frontColumn(building.origin.getX(), building.origin.getZ(),
                            fx, fz, building.facing, depth, lateral);
                    columns.add(BlockPos.asLong(front.getX(), 0, front.getZ()));
                }
            }
        }
        // The array order follows HashSet iteration and carries no meaning.
        long[] out = new long[columns.size()];
        int i = 0;
        for (long col : columns) {
            out[i++] = col;
        }
        return out;
    }

    /** Пояс точки на расстоянии {@code dist}: k+1, если точка внутри стены k; за последней стеной - следующий. */
    public int beltAt(double dist) {
        // Example with rings 40 and 80: distance 30 gives belt 1, 50 gives belt 2, and 90 gives
        // belt 3.
        int[] rr = ringRadii();
        for (int i = 0; i < rr.length; i++) {
            if (dist < rr[i]) {
                return i + 1;
            }
        }
        return rr.length + 1;
    }

    /** Диапазон радиусов, на которых размечаются участки пояса. */
    private static int[] beltRange(ColonyState colony, int belt, int[] rr) {
        // Belt 1 runs from just outside the citadel reserve to 9 inside the first wall; belt 2
        // from 4 outside it to 9 inside the second; later belts from 4 outside the second up to
        // 96. With rings 44 and 84, belt 2 is 48..75 and belt 3 is 88..96. Belts above 1 read
        // rr[1], and every ring set chooseRings() makes has at least two radii.
        return switch (belt) {
            case 1 -> new int[]{TownPlanner.citadelReserve(colony) + 1, rr[0] - 9};
            case 2 -> new int[]{rr[0] + 4, rr[1] - 9};
            default -> new int[]{rr[1] + 4, 96};
        };
    }

    /** Радиус снимка, который должен быть известен, чтобы пояс считался размеченным целиком. */
    private static int beltKnownR(ColonyState colony, int belt, int[] rr) {
        // Upper layout radius plus 8, capped at 96: belt 1 with ring 44 ends at 35 and so needs 43
        // known.
        return Math.min(96, beltRange(colony, belt, rr)[1] + 8);
    }

    /** Размеры участков пояса. */
    private static int[][] sizes(int belt) {
        return belt == 1 ? SIZES_1 : belt == 2 ? SIZES_2 : SIZES_3;
    }

    // ---------- разметка участков ----------

    /** Перемешивание в духе splitmix64. */
    private static long mix(long a, long b) {
        // Multiplies b by the 64-bit golden-ratio constant, xors it into a, and runs the
        // splitmix64 finaliser; equal inputs always give equal output, which keeps layouts
        // repeatable for one seed.
        long z = a ^ (b * 0x9E3779B97F4A7C15L);
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Детерминированная перетасовка Фишера - Йетса. */
    private static void shuffle(int[] a, long seed) {
        long s = seed;
        for (int i = a.length - 1; i > 0; i--) {
            s = mix(s, i);
            // floorMod keeps j in 0..i even when the mixed value is negative.
            int j = (int) Math.floorMod(s, i + 1L);
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    /** Фасад смотрит на ближайшую улицу: одну из осей или кольцевую. */
    private static Direction faceFor(BlockPos altar, int px, int pz, int[] rings) {
        int dx = px - altar.getX();
        int dz = pz - altar.getZ();
        // The distance to the east-west axis street is |dz|, and NORTH (towards negative z) faces
        // it when dz > 0. The east-west choice replaces it only when |dx| is strictly smaller, so
        // ties keep the z choice.
        double best = Math.abs(dz);
        Direction face = dz > 0 ? Direction.NORTH : Direction.SOUTH;
        if (Math.abs(dx) < best) {
            best = Math.abs(dx);
            face = dx > 0 ? Direction.WEST : Direction.EAST;
        }
        double d = Math.sqrt(dx * dx + dz * dz);
        for (int rr : rings) {
            int street = ringStreet(rr);
            // A ring street nearer than the best axis wins. Inside the street the facade turns
            // outward, and outside it turns toward the centre, along whichever of x or z
            // dominates. Example: dx 30, dz 5, inside the street gives EAST.
            if (Math.abs(d - street) < best) {
                best = Math.abs(d - street);
                boolean inside = d < street;
                if (Math.abs(dx) >= Math.abs(dz)) {
                    face = dx > 0 == inside ? Direction.EAST : Direction.WEST;
                } else {
                    face = dz > 0 == inside ? Direction.SOUTH : Direction.NORTH;
                }
            }
        }
        return face;
    }

    /** Через сколько шагов от клетки в сторону фасада начинается улица; -1, если не дальше {@code max}. */
    private int access(BlockPos altar, int x, int z, Direction face, int max, int[] rings) {
        // Walks from the given cell in the facade direction and returns the first step that lands
        // on an axis street or within one block of any ring street of the given rings, whether or
        // not that street is due.
        for (int s = 1; s <= max; s++) {
            int px = x + face.getStepX() * s;
            int pz = z + face.getStepZ() * s;
            if (onAxis(altar, px, pz)) {
                return s;
            }
            double d = dist(altar, px, pz);
            for (int rr : rings) {
                if (Math.abs(d - ringStreet(rr)) <= 1.0) {
                    return s;
                }
            }
        }
        return -1;
    }

    /** Проверить место под участок; null, если место не подходит. */
    private Plot tryPlot(ColonyState colony, Terrain t, int belt, int reserve,
                         int x0, int z0, int fx, int fz, Direction face, int gap, int[] rings, List<Plot> stamped) {
        BlockPos altar = colony.altarPos;
        int x1 = x0 + fx - 1;
        int z1 = z0 + fz - 1;
        // Цитадель в центре.
        if (x0 <= altar.getX() + reserve && x1 >= altar.getX() - reserve
                && z0 <= altar.getZ() + reserve && z1 >= altar.getZ() - reserve) {
            return null;
        }
        // За пределом территории.
        if (Territory.farCorner(altar, x0 - 1, z0 - 1, x1 + 1, z1 + 1) > layoutLimit) {
            return null;
        }
        // Осевые улицы.
        if ((x0 - 1 <= altar.getX() + 1 && x1 + 1 >= altar.getX() - 1)
                || (z0 - 1 <= altar.getZ() + 1 && z1 + 1 >= altar.getZ() - 1)) {
            return null;
        }
        // Стены и кольцевые улицы.
        for (int rr : rings) {
            // Keeps two blocks clear of each wall line and one block clear of the three-wide ring
            // street band.
            if (TownPlanner.crossesRing(altar, rr, x0 - 2, z0 - 2, x1 + 2, z1 + 2)
                    || crossesAnnulus(altar, TownPlan.ringStreet(rr) - 1, TownPlan.ringStreet(rr) + 1,
                    x0 - 1, z0 - 1, x1 + 1, z1 + 1)) {
                return null;
            }
        }
        // Соседние участки с зазором.
        for (Plot s : stamped) {
            // The candidate grown by gap on every side must miss every accepted plot, leaving at
            // least gap blocks between plots.
            if (s.overlaps(x0 - gap, z0 - gap, fx + 2 * gap, fz + 2 * gap)) {
                return null;
            }
        }
        // Besides other plots, TownPlanner.occupied also gets a say over the bare footprint.
        if (TownPlanner.occupied(colony, x0, z0, fx, fz)) {
            return null;
        }
        // Grade is measured over the plot plus a one-block margin. Any unknown cell rejects the
        // spot for now; a later pass with more terrain known can accept it.
        Terrain.Grade lot = t.grade(x0 - 1, z0 - 1, fx + 2, fz + 2);
        if (lot.unknown() > 0 || lot.hazard() || lot.span() > 10) {
            return null;
        }
        int dy = Math.abs(lot.medianY() - altar.getY());
        // The median height may differ from the altar by at most 10 blocks in belt 1 and 14
        // elsewhere.
        if (dy > (belt == 1 ? 10 : 14)) {
            return null;
        }

        // Клетка перед дверью.
        int dx = x0 + fx / 2;
        int dz = z0 + fz / 2;
        switch (face) {
            case NORTH -> dz = z0 - 1;
            case SOUTH -> dz = z1 + 1;
            case WEST -> dx = x0 - 1;
            default -> dx = x1 + 1;
        }
        // A street must start within 10 steps of the door cell, or the spot is rejected.
        int step = access(altar, dx, dz, face, 10, rings);
        if (step < 0) {
            return null;
        }
        // Путь от двери до улицы не должен идти через другие участки.
        for (int s = 0; s < step; s++) {
            int px = dx + face.getStepX() * s;
            int pz = dz + face.getStepZ() * s;
            for (Plot o : stamped) {
                if (px >= o.x && px < o.x + o.w && pz >= o.z && pz < o.z + o.d) {
                    return null;
                }
            }
        }
        // A span of 7..10 sets both TERRACE and SLOPE, and 4..6 sets SLOPE alone; spans over 10
        // were already rejected.
        int flags = 0;
        if (lot.span() > 6) {
            flags |= Plot.TERRACE;
        }
        if (lot.span() >= 4) {
            flags |= Plot.SLOPE;
        }
        // Water and forest are judged over a skirt extending six blocks beyond the plot on every
        // side; a tree share of 0.3 or more marks FOREST.
        Terrain.Grade skirt = t.grade(x0 - 6, z0 - 6, fx + 12, fz + 12);
        if (skirt.water() > 0) {
            flags |= Plot.WATERSIDE;
        }
        if (skirt.treeShare() >= 0.3F) {
            flags |= Plot.FOREST;
        }
        // The candidate has id 0 and cj 0, no type, no building and until -1; layout() gives it
        // its real id and cj.
        return new Plot(0, x0, z0, fx, fz, belt, 0, "", -1, -1L, lot.medianY(), lot.span(), flags,
                face.get2DDataValue());
    }

    /**
     * Разметить пояс: обход колец радиусов пояса с шагом 2 в случайном порядке точек, на каждой точке
     * первый подошедший размер участка. Возвращает число добавленных участков.
     */
    private int layoutBelt(ColonyState colony, Terrain t, int belt, int[] rr, List<Plot> into, int cap) {
        // When layoutLimit is below its initial value, the outer radius is pulled in to 8 inside
        // it. An empty range adds nothing.
        int[] range = beltRange(colony, belt, rr);
        if (layoutLimit < 1048576) {
            range[1] = Math.min(range[1], layoutLimit - 8);
        }
        if (range[1] < range[0]) {
            return 0;
        }
        BlockPos altar = colony.altarPos;
        int reserve = TownPlanner.citadelReserve(colony);

        int have = 0;
        // Only non-virtual plots of this belt already present count toward the cap, so repeated
        // passes continue toward the cap instead of starting over.
        for (Plot s : into) {
            if (s.ci == belt && (s.flags & Plot.VIRTUAL) == 0) {
                have++;
            }
        }
        int added = 0;

        int gap = 4;
        int[][] takes = sizes(belt);
        // The random source depends only on the seed and the belt, so every pass repeats the same
        // phase and point orders. Spots taken before fail the overlap check, and new plots come
        // from terrain that has since become known.
        RandomSource perimeter = RandomSource.create(mix(seed, belt));
        double phase = perimeter.nextDouble() * Math.PI * 2.0;

        // Radii advance by 2 from the inner end. Each ring has about one sample per four blocks of
        // circumference and at least 8: r 20 gives 2π·20/4 ≈ 31.4, so 31 points.
        for (int r = range[0]; r <= range[1] && have < cap; r += 2) {
            int points = Math.max(8, (int) Math.round(2.0 * Math.PI * r / 4.0));
            int[] order = new int[points];
            for (int i = 0; i < points; i++) {
                order[i] = i;
            }
            shuffle(order, perimeter.nextLong());

            for (int p : order) {
                if (have >= cap) {
                    break;
                }
                double angle = phase + Math.PI * 2.0 * p / points;
                int cx = altar.getX() + (int) Math.round(Math.cos(angle) * r);
                int cz = altar.getZ() + (int) Math.round(Math.sin(angle) * r);
                Direction facing = faceFor(altar, cx, cz, rr);
                int[] order2 = new int[takes.length];
                for (int t2 = 0; t2 < order2.length; t2++) {
                    order2[t2] = t2;
                }
                // The size order is seeded by seed, belt, radius and point index, with the radius
                // shifted past the point index so that the pairs do not collide.
                shuffle(order2, mix(mix(seed, belt), (long) r << 20 | p));
                // Пока в первом поясе мало больших участков, сначала пробуем самые крупные размеры.
                if (belt == 1 && bigPlots(into, belt) < 3) {
                    Arrays.sort(order2);
                    for (int t2 = 0, t3 = order2.length - 1; t2 < t3; t2++, t3--) {
                        int swap = order2[t2];
                        order2[t2] = order2[t3];
                        order2[t3] = swap;
                    }
                }
                for (int s : order2) {
                    // For a NORTH or SOUTH facade the first number of the pair lies along x; for
                    // EAST or WEST it lies along z.
                    boolean across = facing.getAxis() == Direction.Axis.Z;
                    int nx = across ? takes[s][0] : takes[s][1];
                    int nz = across ? takes[s][1] : takes[s][0];
                    // The candidate is centred on the sample point: with nx 9 its x range starts 4
                    // to the west of cx.
                    Plot sit = tryPlot(colony, t, belt, reserve, cx - nx / 2, cz - nz / 2, nx, nz,
                            facing, gap, rr, into);
                    if (sit != null) {
                        // The first size that fits is kept and appended to into, so later
                        // candidates in this pass keep their gap from it.
                        into.add(sit);
                        have++;
                        added++;
                        break;
                    }
                }
            }
        }
        return added;
    }

    /** Сколько в поясе больших участков (от 11 блоков по стороне). */
    private static int bigPlots(List<Plot> plots, int belt) {
        // Counts every plot of the belt, whether free, reserved, built or virtual.
        int n = 0;
        for (Plot s : plots) {
            if (s.ci == belt && (s.w >= 11 || s.d >= 11)) {
                n++;
            }
        }
        return n;
    }

    /** Радиусы уже стоящих стен по возрастанию, без повторов. */
    private static List<Integer> wallRadii(ColonyState colony) {
        // Each wall building contributes its radius through TownPlanner.ringRadius; repeats are
        // dropped and sort(null) orders by natural integer order.
        List<Integer> walls = new ArrayList<>();
        for (Building b : colony.buildings) {
            if (b.type == BuildingType.WALL) {
                int r = TownPlanner.ringRadius(colony, b);
                if (!walls.contains(r)) {
                    walls.add(r);
                }
            }
        }
        walls.sort(null);
        return walls;
    }

    /** Известен ли весь снимок вокруг первого кольца. */
    private boolean snapshotReady(ColonyState colony, Terrain t) {
        BlockPos altar = colony.altarPos;
        // The checked square is 2·52+1 = 105 blocks on a side, centred on the altar.
        return t.known(altar.getX() - W1_KNOWN, altar.getZ() - W1_KNOWN,
                W1_KNOWN * 2 + 1, W1_KNOWN * 2 + 1);
    }

    /**
     * Fraction of the same square that is known; found() and ensure() compare it with 0.30.
     */
    private float snapshotShare(ColonyState colony, Terrain t) {
        BlockPos altar = colony.altarPos;
        return t.knownShare(altar.getX() - W1_KNOWN, altar.getZ() - W1_KNOWN,
                W1_KNOWN * 2 + 1, W1_KNOWN * 2 + 1);
    }

    /**
     * Выбрать кольца: по стоящим стенам, если они есть, иначе радиус первой стены, при котором в первый
     * пояс влезает больше участков с учётом опасности кольца. {@code force} - выбирать, даже если снимок
     * известен не целиком.
     */
    private boolean chooseRings(ColonyState colony, Terrain t, boolean force) {
        // Rings, once chosen, stay fixed until a version rebuild clears them.
        if (!rings.isEmpty()) {
            return true;
        }
        List<Integer> walls = wallRadii(colony);
        if (!walls.isEmpty()) {
            rings.addAll(walls);
            // A single standing wall gets a second ring 40 blocks further out, because belts above
            // 1 need two radii.
            if (rings.size() == 1) {
                rings.add(rings.get(0) + 40);
            }
            return true;
        }
        // Without force, the choice waits until the whole square around the largest first-wall
        // choice is known.
        if (!force && !snapshotReady(colony, t)) {
            return false;
        }
        int step = W1_CHOICES[0];
        double best = Double.NEGATIVE_INFINITY;
        for (int candidate : W1_CHOICES) {
            // Larger choices are skipped when their ring plus 4 exceeds layoutLimit; the first
            // choice is always scored.
            if (candidate != W1_CHOICES[0] && candidate + 4 > layoutLimit) {
                continue;
            }
            // The trial runs on a copy of plots, so scoring leaves the plan itself unchanged.
            List<Plot> trial = new ArrayList<>(plots);
            int planted = layoutBelt(colony, t, 1, new int[]{candidate, candidate + 40}, trial,
                    BELT_CAP[0]);
            // Example: 20 plots with hazard 0.1 score 12, so 18 plots with hazard 0 win. The
            // strict comparison keeps the smaller radius on ties.
            double score = planted - RING_HAZARD_WEIGHT
                    * TownPlan.ringHazard(colony, t, candidate);
            if (score > best) {
                best = score;
                step = candidate;
            }
        }
        rings.add(step);
        rings.add(step + 40);
        return true;
    }

    /**
     * Опасность кольца {@code rr}: доля известных точек окружности на воде (вес 1) или на обрыве
     * относительно предыдущей точки (вес 0.5).
     */
    public static double ringHazard(ColonyState colony, Terrain t, int rr) {
        // Points come roughly every four blocks around the ring.
        List<BlockPos> dial = TownPlan.ringPoints(colony.altarPos, rr);
        if (dial.isEmpty()) {
            return 0.0;
        }
        double bad = 0.0;
        int seen = 0;
        int prevY = Integer.MIN_VALUE;
        for (BlockPos p : dial) {
            int y = t.heightAt(p.getX(), p.getZ());
            if (y == Integer.MIN_VALUE) { // высота неизвестна
                prevY = Integer.MIN_VALUE; // обрыв через неизвестную точку не считаем
                continue;
            }
            seen++;
            if (t.isWater(p.getX(), p.getZ())) {
                bad += 1.0;
            } else if (prevY != Integer.MIN_VALUE && Math.abs(y - prevY) > RING_CLIFF) {
                bad += 0.5;
            }
            prevY = y;
        }
        // Unknown points are left out of the denominator. Example: 40 known points with 2 on water
        // and 2 cliff steps give (2 + 1) / 40 = 0.075.
        return seen == 0 ? 0.0 : bad / seen;
    }

    /** Доразметить пояса, которые ещё не размечены целиком. */
    private void layout(ColonyState colony, Terrain t) {
        int[] rr = ringRadii();
        BlockPos altar = colony.altarPos;
        // Starts after the last complete belt, so complete belts are never laid out again;
        // incomplete later belts still get a pass even when an earlier one is incomplete.
        for (int belt = this.belts + 1; belt <= 3; belt++) {
            // layoutBelt appends to this copy, so the plots just added are exactly its last added
            // entries.
            List<Plot> found = new ArrayList<>(plots);
            int added = layoutBelt(colony, t, belt, rr, found, BELT_CAP[belt - 1]);
            // Новые участки в конце списка: выдать им номера и перенести в план.
            for (int i = found.size() - added; i < found.size(); i++) {
                Plot plot = found.get(i);
                plots.add(new Plot(nextPlotId++, plot.x, plot.z, plot.w, plot.d, plot.ci,
                        countBelt(belt), "", -1, -1L, plot.floorY, plot.grade, plot.flags, plot.face));
            }
            // Пояс размечен целиком, когда снимок вокруг него известен.
            int known = beltKnownR(colony, belt, rr);
            // A belt becomes complete only when every earlier belt is complete and its whole
            // snapshot square is known, so belts stays a contiguous prefix.
            if (belts >= belt - 1
                    && t.known(altar.getX() - known, altar.getZ() - known, known * 2 + 1, known * 2 + 1)) {
                belts = belt;
            }
        }
    }

    private int countBelt(int belt) {
        // Virtual plots count here too, so cj also counts them.
        int n = 0;
        for (Plot s : plots) {
            if (s.ci == belt) {
                n++;
            }
        }
        return n;
    }

    /** Сид плана из номера поселения, сида мира и позиции алтаря; ноль не допускается. */
    private void computeSeed(ServerLevel level, ColonyState colony) {
        if (this.seed == 0L) {
            // Multiplication binds tighter than xor, so the colony id times the golden constant is
            // xored with the world seed and the packed altar position.
            this.seed = colony.id * 0x9E3779B97F4A7C15L ^ level.getSeed() ^ colony.altarPos.asLong();
            // Zero is replaced because zero marks a seed that is not yet computed.
            if (this.seed == 0L) {
                this.seed = 0x9E3779B97F4A7C15L;
            }
        }
    }

    /** Составить план при основании поселения. */
    public void found(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        // Founding always stamps the current version, so a new plan is never rebuilt by ensure().
        this.version = VERSION;
        computeSeed(level, colony);
        this.layoutLimit = Territory.limit(level, colony);
        Terrain t = rt.terrain(colony);
        BlockPos altar = colony.altarPos;
        // The terrain is filled over a square eight blocks wider than the square that
        // snapshotReady checks, so that square can be complete right after this fill.
        int seedR = TownPlan.W1_KNOWN + 8;
        t.fill(level, altar.getX() - seedR, altar.getZ() - seedR,
                altar.getX() + seedR, altar.getZ() + seedR);
        // Rings are chosen from a partial snapshot when more than 30% of it is known; otherwise
        // ensure() retries later.
        if (chooseRings(colony, t, snapshotShare(colony, t) > 0.30f)) {
            layout(colony, t);
        }
        // Recording the count keeps ensure() from repeating this layout until more terrain is
        // known.
        lastLayoutKnown = t.knownCount();
    }

    /** Поддержать план в актуальном виде: сброс старой версии, уборка, доразметка по мере роста снимка. */
    public void ensure(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        // The rebuild keeps the lit cells and clears the runtime site searches, which may refer to
        // plots that no longer exist.
        if (this.version != VERSION) { // план старой версии строится заново
            this.version = VERSION;
            this.belts = 0;
            this.nextPlotId = 1;
            this.plots.clear();
            this.rings.clear();
            this.lastLayoutKnown = -1;
            rt.siteSearches.clear();
        }
        computeSeed(level, colony);
        this.layoutLimit = Territory.limit(level, colony);
        // sweep() runs before adopt(), so plots of removed buildings are freed before buildings
        // without a plot are mapped onto free plots.
        sweep(colony, now);
        adopt(colony);
        Terrain t = rt.terrain(colony);
        if (rings.isEmpty()) {
            // Поселение постарше выбирает кольца и по неполному снимку.
            boolean real = now - colony.foundedTick > 2400L
                    && snapshotShare(colony, t) > 0.30f;
            if (!chooseRings(colony, t, real)) {
                return;
            }
        }
        // Layout runs only while some belt is incomplete, the known count has changed and
        // TickBudget.take(600) returns true; the count is recorded before layout runs.
        if (belts < 3 && t.knownCount() != this.lastLayoutKnown && TickBudget.take(600)) {
            lastLayoutKnown = t.knownCount();
            layout(colony, t);
        }
    }

    /** Снять просроченные брони и освободить участки снесённых зданий. */
    private void sweep(ColonyState colony, long now) {
        // The set of live building ids is built only when some plot has a building.
        Set<Integer> alive = null;
        // Walking backwards lets remove(i) run without skipping the next plot.
        for (int i = plots.size() - 1; i >= 0; i--) {
            Plot plot = plots.get(i);
            if (plot.type.isEmpty()) {
                continue;
            }
            if (plot.buildingId < 0) {
                // A reservation with a deadline that has passed is freed with no cooldown;
                // reservations with until -1 never expire here.
                if (plot.until >= 0L && now > plot.until) {
                    plot.free(-1L);
                }
                continue;
            }
            if (alive == null) {
                alive = new HashSet<>();
                for (Building b : colony.buildings) {
                    alive.add(b.id);
                }
            }
            if (!alive.contains(plot.buildingId)) {
                // A virtual plot exists only for its building, so it is removed; a laid-out plot
                // just becomes free again.
                if ((plot.flags & Plot.VIRTUAL) != 0) {
                    plots.remove(i); // виртуальный участок без здания не нужен
                } else {
                    plot.free(-1L);
                }
            }
        }
    }

    /** Внести в план здания, которых в нём ещё нет. */
    private void adopt(ColonyState colony) {
        Set<Integer> mapped = null;
        for (Building b : colony.buildings) {
            // Ring, outpost and centre buildings never receive plots.
            if (b.type.isRing() || b.type.isOutpost() || b.type.isCenter()) {
                continue;
            }
            if (mapped == null) {
                mapped = new HashSet<>();
                for (Plot plot : plots) {
                    if (plot.buildingId >= 0) {
                        mapped.add(plot.buildingId);
                    }
                }
            }
            if (!mapped.contains(b.id)) {
                occupy(colony, b);
            }
        }
    }

    /** Отдать зданию все свободные участки под ним, а если таких нет - завести виртуальный участок. */
    public void occupy(ColonyState colony, Building b) {
        int ox = b.origin.getX();
        int oz = b.origin.getZ();
        int fx = b.footprintX();
        int fz = b.footprintZ();
        int merged = 0;
        for (Plot plot : plots) {
            // Every plot without a building that overlaps the footprint grown by one block is
            // taken over, including plots reserved for another type, so one building can hold
            // several plots.
            if (plot.buildingId < 0 && plot.overlaps(ox - 1, oz - 1, fx + 2, fz + 2)) {
                plot.type = b.type.name();
                plot.buildingId = b.id;
                plot.until = -1L;
                merged++;
            }
        }
        // With no plot under it, the building gets a virtual plot of its footprint plus one block,
        // its belt set by the distance of its centre, floor at the origin height, grade 0 and cj
        // 0.
        if (merged == 0) {
            int ci = beltAt(dist(colony.altarPos, ox + fx / 2.0, oz + fz / 2.0));
            plots.add(new Plot(nextPlotId++, ox - 1, oz - 1, fx + 2, fz + 2, ci, 0,
                    b.type.name(), b.id, -1L, b.origin.getY(), 0, Plot.VIRTUAL, b.facing.get2DDataValue()));
        }
    }

    /**
     * Linear scan; returns the first match or null.
     */
    public Plot byId(int id) {
        for (Plot plot : plots) {
            if (plot.id == id) {
                return plot;
            }
        }
        return null;
    }

    /**
     * A building merged into several plots is found through the first of them in list order.
     */
    public Plot ofBuilding(int buildingId) {
        for (Plot plot : plots) {
            if (plot.buildingId == buildingId) {
                return plot;
            }
        }
        return null;
    }

    /**
     * Plots are half-open rectangles; the first one containing the column is returned.
     */
    public Plot plotAt(int x, int z) {
        for (Plot plot : plots) {
            if (x >= plot.x && x < plot.x + plot.w && z >= plot.z && z < plot.z + plot.d) {
                return plot;
            }
        }
        return null;
    }

    /** Есть ли рядом с прямоугольником (с отступом 1) другие занятые участки, кроме {@code except}. */
    public boolean taken(int x, int z, int w, int d, Plot except) {
        for (Plot plot : plots) {
            // Only reserved or built plots block; free plots are ignored.
            if (plot != except && !plot.type.isEmpty() && plot.overlaps(x - 1, z - 1, w + 2, d + 2)) {
                return true;
            }
        }
        return false;
    }

    /** Радиус застройки - до дальнего угла занятых участков с запасом, не меньше 30. */
    public int extent(ColonyState colony) {
        BlockPos altar = colony.altarPos;
        double reach = 30.0;
        for (Plot plot : plots) {
            if (plot.type.isEmpty()) {
                continue;
            }
            // Uses the far corner (x+w is one past the last block) plus a 4-block margin, and the
            // result is never below 30.
            int dx = Math.max(Math.abs(plot.x - altar.getX()), Math.abs(plot.x + plot.w - altar.getX()));
            int dz = Math.max(Math.abs(plot.z - altar.getZ()), Math.abs(plot.z + plot.d - altar.getZ()));
            reach = Math.max(reach, Math.sqrt(dx * dx + dz * dz) + 4.0);
        }
        return (int) Math.ceil(reach);
    }

    /** Забронировать под здание типа {@code type} свободный участок с наименьшей оценкой. */
    public Plot reserve(ColonyState colony, BuildingType type, long now) {
        Plot best = null;
        double bestScore = Double.MAX_VALUE;
        int have = 0;
        // have counts reserved or built plots in belt 1 and switches score() between its early and
        // normal modes.
        for (Plot plot : plots) {
            if (plot.ci == 1 && !plot.type.isEmpty()) {
                have++;
            }
        }
        int defence = defenceBelt(colony);
        int reserve = TownPlanner.citadelReserve(colony);
        BlockPos altar = colony.altarPos;
        for (Plot plot : plots) {
            // Skips typed plots and free plots whose until is still ahead, which covers the
            // cooldown left by release(). Tree farms never take belt-1 plots.
            if (!plot.type.isEmpty() || plot.until > now
                    || (type == BuildingType.TREE_FARM && plot.ci < 2)) {
                continue;
            }
            Direction face = facing(colony, plot);
            // The footprint rotated to the plot's facing must fit inside the plot.
            if (StructureBuilder.footprintX(type.width, type.depth, face) > plot.w
                    || StructureBuilder.footprintZ(type.width, type.depth, face) > plot.d) {
                continue;
            }
            // Участок не должен задевать цитадель.
            if (!(plot.x - 1 > altar.getX() + reserve
                    || plot.x + plot.w < altar.getX() - reserve
                    || plot.z - 1 > altar.getZ() + reserve
                    || plot.z + plot.d < altar.getZ() - reserve)) {
                continue;
            }
            // The lowest score wins, and ties keep the earlier plot in the list.
            double value = score(colony, type, plot, have, defence);
            if (value < bestScore) {
                bestScore = value;
                best = plot;
            }
        }
        if (best != null) {
            // The reservation lasts 6000 ticks unless renew() extends it.
            best.type = type.name();
            best.buildingId = -1;
            best.until = now + 6000L;
        }
        return best;
    }

    /**
     * Counts plots that are untyped and have no cooldown running.
     */
    public int freePlots(long now) {
        int free = 0;
        for (Plot plot : plots) {
            if (plot.type.isEmpty() && plot.until <= now) {
                free++;
            }
        }
        return free;
    }

    /** Забронировать участок под рощу: за первым поясом, ближе к центру, лесные участки в приоритете. */
    public Plot reserveGrove(ColonyState colony, long now) {
        Plot best = null;
        double bestScore = Double.MAX_VALUE;
        for (Plot plot : plots) {
            // The tree farm size is checked unrotated against w and d.
            if (!plot.type.isEmpty() || plot.until > now || plot.ci < 2 || plot.w < BuildingType.TREE_FARM.width
                    || plot.d < BuildingType.TREE_FARM.depth) {
                continue;
            }
            double d = dist(colony.altarPos, plot.x + plot.w / 2.0, plot.z + plot.d / 2.0);
            // The 100-block forest bonus outweighs distance: a forest plot at 90 scores -10 and
            // beats a plain plot at 50.
            if (plot.has(Plot.FOREST)) {
                d -= 100.0;
            }
            if (d < bestScore) {
                bestScore = d;
                best = plot;
            }
        }
        if (best != null) {
            best.type = BuildingType.TREE_FARM.name();
            best.buildingId = -1;
            best.until = now + 6000L;
        }
        return best;
    }

    /**
     * Перемерить участок по снимку. Негодный участок убирается из плана, и возвращается причина;
     * иначе обновляются высота, перепад и флаги рельефа, и возвращается null.
     */
    public TownPlanner.Reject refresh(Terrain t, Plot plot) {
        // Virtual plots are never measured again or removed here.
        if (plot.has(Plot.VIRTUAL)) {
            return null;
        }
        Terrain.Grade g = t.grade(plot.x - 1, plot.z - 1, plot.w + 2, plot.d + 2);
        // Unknown cells leave the plot untouched until the snapshot is known.
        if (g.unknown() > 0) {
            return null; // снимок ещё не известен
        }
        // The plot is removed; any water or lava reports WATER, and other hazards or a span over
        // 10 report SLOPE.
        if (g.hazard() || g.span() > 10) {
            plots.remove(plot);
            return g.water() > 0 || g.lava() > 0 ? TownPlanner.Reject.WATER : TownPlanner.Reject.SLOPE;
        }
        plot.floorY = g.medianY();
        plot.grade = g.span();
        // Only the TERRACE and SLOPE bits are recomputed; WATERSIDE, FOREST and VIRTUAL are kept.
        plot.flags = plot.flags & ~(Plot.SLOPE | Plot.TERRACE)
                | (g.span() > 6 ? Plot.TERRACE : 0)
                | (g.span() >= 4 ? Plot.SLOPE : 0);
        return null;
    }

    /** Продлить бронь участка. */
    public void renew(Plot plot, long now) {
        // Only reservations without a building are extended; null is ignored.
        if (plot != null && plot.buildingId < 0) {
            plot.until = now + 6000L;
        }
    }

    /** Снять бронь с участка. */
    public void release(Plot plot, long until) {
        // A free plot whose until lies in the future stays out of reserve() and freePlots() until
        // then; passing -1 frees it at once.
        if (plot != null && plot.buildingId < 0) {
            plot.free(until);
        }
    }

    /** Закрепить участок за зданием. */
    public void assign(Plot plot, Building b) {
        // Overwrites the type and building without checking what the plot was reserved for, and
        // clears the deadline.
        if (plot != null) {
            plot.type = b.type.name();
            plot.buildingId = b.id;
            plot.until = -1L;
        }
    }

    // ---------- оценка ----------

    /** Пояс, на границе которого стоит заказанная стена. */
    private int defenceBelt(ColonyState colony) {
        // With no ordered wall the defence belt is 1; a radius matching ring i gives belt i+1, and
        // a radius matching no ring gives min(ring count, 2).
        int radius = TownPlanner.orderedWallRadius(colony);
        if (radius <= 0) {
            return 1;
        }
        int[] rr = ringRadii();
        for (int i = 0; i < rr.length; i++) {
            if (rr[i] == radius) {
                return i + 1;
            }
        }
        return Math.min(rr.length, 2);
    }

    /** Оценка участка под здание: чем меньше, тем лучше. */
    private double score(ColonyState colony, BuildingType type, Plot s, int have, int defence) {
        BlockPos altar = colony.altarPos;
        double d = dist(altar, s.x + s.w / 2.0, s.z + s.d / 2.0);
        double dy = Math.abs(s.floorY - altar.getY());
        // Until 12 plots of belt 1 are typed, any non-tree-farm building simply takes the closest
        // and flattest plot; id × 1e-4 breaks ties toward lower ids.
        if (have < 12 && type != BuildingType.TREE_FARM) {
            // Пока первый пояс почти пуст, строимся поближе к центру.
            return d + dy * 3.0 + s.id * 1e-4;
        }
        int belt = Math.max(1, s.ci);
        boolean dry = (s.flags & Plot.SLOPE) != 0;
        boolean treed = (s.flags & Plot.FOREST) != 0;
        boolean water = (s.flags & Plot.WATERSIDE) != 0;
        // Terrace plots start with a penalty of 1, worth 10 score points.
        double fit = (s.flags & Plot.TERRACE) != 0 ? 1.0 : 0.0;

        double need;
        double gap = 0.0;
        switch (type) {
            // need is the distance from beltFor(type); STOREHOUSE, WAREHOUSE and FORGE are not in
            // beltFor's first-belt list, so they aim at belt 2.
            case LIBRARY, MARKET, TAVERN, WELL, ADVENTURERS_GUILD, GUILD_HALL, STOREHOUSE, WAREHOUSE, FORGE,
                    INFIRMARY, BARRACKS, KEEP -> need = Math.abs(belt - beltFor(type));

            // beltFor gives 2 here, so belt 1 costs 1, belt 2 costs 0 and belt 3 costs 0.5.
            case HUT, LONGHOUSE -> need = belt < beltFor(type) ? 1.0 : (belt - beltFor(type)) * 0.5;

            case FARM, ANIMAL_PEN -> {
                // Belt 2 always suits; belt 1 suits only without the SLOPE bit. fit then adds 1
                // with SLOPE and takes 0.5 off for water nearby.
                need = belt == 2 ? 0.0 : belt == 1 && !dry ? 0 : 1;
                fit += (dry ? 1.0 : 0.0) - (water ? 0.5 : 0.0);
            }

            case QUARRY, MINE -> {
                // The reverse of farms: belt 1 suits only with the SLOPE bit, and plots without it
                // add 0.5 to fit.
                need = belt == 2 ? 0.0 : belt == 1 && dry ? 0 : 1;
                fit += dry ? 0.0 : 0.5;
            }

            case LUMBER_CAMP -> {
                // Belt 1 suits only forest plots, and non-forest plots add 0.5 to fit.
                need = belt == 2 ? 0.0 : belt == 1 && treed ? 0 : 1;
                fit += treed ? 0.0 : 0.5;
            }

            case TREE_FARM -> {
                // Tree farms never reach belt 1 through reserve(), so need is 0 in belt 2 and 1 in
                // belt 3; forest lowers fit by 0.5.
                need = belt - 2;
                fit -= treed ? 0.5 : 0.0;
            }

            case ARCHERY_RANGE, WATCHTOWER -> {
                need = Math.abs(belt - defence); // в поясе обороны
                int[] rr = ringRadii();
                if (belt <= rr.length) {
                    // штраф за удалённость от кольцевой улицы внутрь
                    gap = Math.max(0.0, TownPlan.ringStreet(rr[belt - 1]) - d) * 0.2;
                }
            }

            // Any other type aims at belt 2.
            default -> need = Math.abs(belt - 2);
        }

        // Jitter is in [0, 3) and fixed for each seed and plot id.
        double jitter = (mix(seed, s.id) & 0xFFFFL) / 65536.0 * 3.0; // детерминированный разброс по участку
        // Example: a HUT on a plain belt-3 plot at distance 90 with dy 2 and jitter 1.2 gives 10 +
        // 0 + 22.5 + 1 + 0 + 1.2 = 34.7.
        return need * 20.0 + fit * 10.0 + d * 0.25 + dy * 0.5 + gap + jitter;
    }

    /** Предпочтительный пояс здания: общественные и военные - первый, остальные - второй. */
    public static int beltFor(BuildingType type) {
        // Public and military types map to belt 1 and all others to belt 2.
        return switch (type) {
            case LIBRARY, MARKET, TAVERN, WELL, ADVENTURERS_GUILD, GUILD_HALL, INFIRMARY, BARRACKS, KEEP -> 1;
            default -> 2;
        };
    }

    // ---------- путь к зданию ----------

    /** Направление фасада участка; если оно не задано - к центру поселения. */
    public static Direction facing(ColonyState colony, Plot plot) {
        // A stored face of -1 falls back to facing the altar from the plot centre, computed by
        // TownPlanner.facingToward.
        return plot.face >= 0 ? Direction.from2DDataValue(plot.face)
                : TownPlanner.facingToward(plot.x + plot.w / 2, plot.z + plot.d / 2, colony.altarPos);
    }

    /** Угол здания с размерами {@code fx} x {@code fz} на участке: по центру, фасадом вплотную к краю участка. */
    public static BlockPos origin(Plot plot, int fx, int fz, Direction facing) {
        // The building is centred first, then pushed flush to the facade edge along the facing
        // axis. Example: plot x 10, w 11 and fx 7 give x 12 when facing NORTH or SOUTH. The result
        // has y 0.
        int x = plot.x + (plot.w - fx) / 2;
        int z = plot.z + (plot.d - fz) / 2;
        switch (facing) {
            case NORTH -> z = plot.z;
            case SOUTH -> z = plot.z + plot.d - fz;
            case WEST -> x = plot.x;
            default -> x = plot.x + plot.w - fx;
        }
        return new BlockPos(x, 0, z);
    }

    /**
     * Путь от здания по улицам: от {@code start} по направлению фасада до ближайшей улицы, затем по оси
     * или по кольцу до оси и наружу до конца дороги. Пустой список, если пути по плану нет.
     */
    public List<BlockPos> route(ColonyState colony, Building b, BlockPos start) {
        // Only non-virtual plots with a stored face get a planned route.
        Plot plot = ofBuilding(b.id);
        if (plot == null || (plot.flags & Plot.VIRTUAL) != 0 || plot.face < 0) {
            return List.of();
        }
        BlockPos altar = colony.altarPos;
        int y = altar.getY();
        Direction facing = b.facing;

        BlockPos gate = null;
        // Looks up to 13 blocks ahead along the building's facing for the first axis or ring
        // street cell.
        for (int s = 1; s <= 13; s++) {
            BlockPos c = start.relative(facing, s);
            if (TownPlan.onAxis(altar, c.getX(), c.getZ())
                    || ringStreetAt(altar, c.getX(), c.getZ()) >= 0) {
                gate = c;
                break;
            }
        }
        if (gate == null) {
            return List.of(); // перед фасадом нет улицы
        }
        List<BlockPos> route = new ArrayList<>(8);
        int rr = TownPlanner.roadReach(colony);
        if (onAxis(altar, gate.getX(), gate.getZ())) {
            // A gate within one block of the altar's x lies on the axis that runs along z.
            boolean alongZ = Math.abs(gate.getX() - altar.getX()) <= 1;
            // The corner snaps the gate onto the axis centre line, and the route then runs out
            // along that axis on the gate's side to the road end.
            BlockPos corner = alongZ
                    ? new BlockPos(altar.getX(), y, gate.getZ())
                    : new BlockPos(gate.getX(), y, altar.getZ());
            route.add(corner);
            route.add(axisEnd(altar, alongZ, alongZ ? gate.getZ() - altar.getZ() : gate.getX() - altar.getX(), rr));
        } else {
            // По кольцевой улице до ближайшей оси.
            int rad = ringStreetAt(altar, gate.getX(), gate.getZ());
            // a1 is a0 rounded to the nearest multiple of 90°, that is, the closest axis. Example:
            // a gate at 30° on street 38 gives a1 0 and ceil(0.524 × 38 / 4) = 5 steps; the
            // samples stop short of a1.
            double a0 = Math.atan2(gate.getZ() - altar.getZ(), gate.getX() - altar.getX());
            double a1 = Math.round(a0 / (Math.PI / 2)) * (Math.PI / 2);
            int steps = Math.max(1, (int) Math.ceil(Math.abs(a1 - a0) * rad / 4.0));
            for (int s = 0; s < steps; s++) {
                double a = a0 + (a1 - a0) * s / steps;
                route.add(new BlockPos(
                        altar.getX() + (int) Math.round(Math.cos(a) * rad), y,
                        altar.getZ() + (int) Math.round(Math.sin(a) * rad)));
            }
            // Rounding cos and sin of a multiple of 90° gives a unit axis vector such as (1, 0).
            int offx = (int) Math.round(Math.cos(a1));
            int offz = (int) Math.round(Math.sin(a1));
            // After the arc, the exact point where the ring street meets the axis is added, then
            // the road end on that axis.
            route.add(new BlockPos(altar.getX() + offx * rad, y, altar.getZ() + offz * rad));
            route.add(new BlockPos(altar.getX() + offx * rr, y, altar.getZ() + offz * rr));
        }
        return route;
    }

    /** Конец осевой дороги в сторону {@code signedDelta}. */
    private static BlockPos axisEnd(BlockPos altar, boolean alongZ, int signedDelta, int reach) {
        // A zero delta counts as positive.
        int sign = signedDelta < 0 ? -1 : 1;
        return alongZ
                ? new BlockPos(altar.getX(), altar.getY(), altar.getZ() + sign * reach)
                : new BlockPos(altar.getX() + sign * reach, altar.getY(), altar.getZ());
    }

    /** Путь без плана: на ближайшую ось и по ней до конца дороги; пустой, если точка внутри дорог. */
    public static List<BlockPos> fallbackRoute(ColonyState colony, BlockPos from) {
        BlockPos altar = colony.altarPos;
        int dx = from.getX() - altar.getX();
        int dz = from.getZ() - altar.getZ();
        int rr = TownPlanner.roadReach(colony);
        // Any point inside the square of half-width roadReach gets no route.
        if (Math.abs(dx) <= rr && Math.abs(dz) <= rr) {
            return List.of();
        }
        // The nearer axis is chosen, with ties going to the z axis. Example: offset (30, 150)
        // gives alongZ, the offset clamps to 100, and the route goes to z+100 on the axis and then
        // to the road end.
        boolean alongZ = Math.abs(dx) <= Math.abs(dz);
        int sign = Mth.clamp(alongZ ? dz : dx, -100, 100);
        BlockPos axis = alongZ
                ? new BlockPos(altar.getX(), altar.getY(), altar.getZ() + sign)
                : new BlockPos(altar.getX() + sign, altar.getY(), altar.getZ());
        return List.of(axis, axisEnd(altar, alongZ, sign, rr));
    }

    // ---------- освещение ----------

    private Set<Long> litSet() {
        // Built on first use from the saved list, since the set itself is not stored.
        if (litSet == null) {
            litSet = new HashSet<>(lit);
        }
        return litSet;
    }

    /** Есть ли зажжённая клетка ближе {@code r} по каждой оси. */
    public boolean litNear(int x, int z, int r) {
        // Linear scan with a strict square window: r 4 matches offsets up to 3 on both axes.
        for (long key : lit) {
            BlockPos p = BlockPos.of(key);
            if (Math.abs(p.getX() - x) < r && Math.abs(p.getZ() - z) < r) {
                return true;
            }
        }
        return false;
    }

    public void markLit(BlockPos ground) {
        // The set keeps the saved list free of duplicates.
        if (litSet().add(ground.asLong())) {
            lit.add(ground.asLong());
        }
    }

    // ---------- отладка ----------

    public String debug(ColonyState colony, ColonyRuntime rt, long now) {
        int vacant = 0;
        int planned = 0;
        int built = 0;
        // Belt numbers are clamped into 0..MAX_BELT so that stray values cannot index out of
        // bounds.
        int[] bySection = new int[Plot.MAX_BELT + 1];
        int terraces = 0;
        int waterside = 0;
        int slopes = 0;
        int forests = 0;
        for (Plot r : plots) {
            if (!r.type.isEmpty()) {
                if (r.buildingId >= 0) {
                    built++;
                } else {
                    planned++;
                }
            } else {
                vacant++;
            }
            bySection[Math.min(Plot.MAX_BELT, Math.max(0, r.ci))]++;
            terraces += (r.flags & Plot.TERRACE) != 0 ? 1 : 0;
            waterside += (r.flags & Plot.WATERSIDE) != 0 ? 1 : 0;
            slopes += (r.flags & Plot.SLOPE) != 0 ? 1 : 0;
            forests += (r.flags & Plot.FOREST) != 0 ? 1 : 0;
        }
        double reach = 0.0;
        int shown = 0;
        for (Building b : colony.buildings) {
            if (b.type.isRing() || b.type.isCenter() || b.type.isOutpost()) {
                continue;
            }
            // Only the first eight eligible buildings, in list order, feed the distance figure.
            if (++shown > 8) {
                break;
            }
            BlockPos at = b.center();
            reach = Math.max(reach, dist(colony.altarPos, at.getX(), at.getZ()));
        }
        StringBuilder rejectText = new StringBuilder();
        for (TownPlanner.Reject r : TownPlanner.Reject.values()) {
            int n = rejects[r.ordinal()];
            if (n > 0) {
                rejectText.append(rejectText.isEmpty() ? "" : ", ").append(reason(r)).append(' ').append(n);
            }
        }
        // Reads the terrain field directly rather than calling terrain(colony), so the text is
        // built even when no terrain exists yet.
        Terrain t = rt.terrain;
        return "генплан v" + version + ": снимок известно "
                + (t == null ? 0 : t.knownCount()) + "/" + (t == null ? 9409 : t.total())
                + " (вода " + (t == null ? 0 : t.count((byte) 2))
                + ", обрыв " + (t == null ? 0 : t.count((byte) 8))
                + "), кольца " + (rings.isEmpty() ? "не выбраны" : rings.toString())
                + ", участков пояс1/2/3 = " + bySection[1] + "/" + bySection[2] + "/" + bySection[3]
                + " (террас " + terraces + ", у воды " + waterside + ", склон " + slopes
                + ", лес " + forests + "), застроено " + built + "/забронировано " + planned
                + "/свободно " + vacant
                + ", первые 8 зданий: max dist " + (int) Math.ceil(reach)
                + ", фонарей " + lit.size()
                + ", очередь дорог " + rt.roadQueue.size() + " (дублей отброшено "
                + rt.roadQueue.dropped + "); поясов целиком " + belts + "/3; отказы при закладке: "
                + (rejectText.isEmpty() ? "нет" : rejectText) + "; мимо плана " + fallbacks;
    }

    /**
     * One line per plot. Free plots with a positive until, meaning a cooldown left by release(),
     * get a different label from plain free plots, and reservations are marked apart from built
     * plots.
     */
    public String plotList() {
        StringBuilder out = new StringBuilder();
        for (Plot q : plots) {
            out.append('\n').append('#').append(q.id).append(" пояс ").append(q.ci)
                    .append(' ').append(q.x).append(',').append(q.z).append(' ').append(q.w).append('×').append(q.d)
                    .append(" y=").append(q.floorY).append(" перепад ").append(q.grade)
                    .append(' ').append(flagsOf(q.flags)).append(' ')
                    .append(q.type.isEmpty()
                            ? (q.until > 0L ? "брак" : "свободен")
                            : q.type + (q.buildingId >= 0 ? "" : " (бронь)"));
        }
        return out.toString();
    }

    /** Флаги участка словами. */
    public static String flagsOf(int flags) {
        // The trailing space is trimmed, so no flags gives [].
        StringBuilder out = new StringBuilder("[");
        if ((flags & Plot.TERRACE) != 0) {
            out.append("терраса ");
        }
        if ((flags & Plot.WATERSIDE) != 0) {
            out.append("вода ");
        }
        if ((flags & Plot.SLOPE) != 0) {
            out.append("склон ");
        }
        if ((flags & Plot.FOREST) != 0) {
            out.append("лес ");
        }
        if ((flags & Plot.VIRTUAL) != 0) {
            out.append("виртуальный ");
        }
        return out.toString().trim() + ']';
    }

    private static String reason(TownPlanner.Reject r) {
        // The switch has no default, so every Reject constant needs its own case here or the code
        // does not compile.
        return switch (r) {
            case PLAZA -> "площадь";
            case STREET -> "улица";
            case NEIGHBOUR -> "сосед";
            case RING -> "кольцо";
            case UNLOADED -> "чанки";
            case WATER -> "вода";
            case SLOPE -> "уклон";
            case DOOR -> "вход";
            case NEIGHBOUR_DY -> "перепад";
            case INTRUDER -> "самострой";
            case STALE -> "снимок устарел";
            case DROP -> "высота";
            case EDGE -> "край мира";
            case TERRITORY -> "территория соседа";
        };
    }

    /** Участок плана под одно здание. */
    public static final class Plot {

        /**
         * Only id, position and size are required; the other fields default to a free plot with no
         * building, no deadline and no face.
         */
        public static final Codec<Plot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("id").forGetter(s -> s.id),
                Codec.INT.fieldOf("x").forGetter(s -> s.x),
                Codec.INT.fieldOf("z").forGetter(s -> s.z),
                Codec.INT.fieldOf("w").forGetter(s -> s.w),
                Codec.INT.fieldOf("d").forGetter(s -> s.d),
                Codec.INT.optionalFieldOf("ci", 0).forGetter(s -> s.ci),
                Codec.INT.optionalFieldOf("cj", 0).forGetter(s -> s.cj),
                Codec.STRING.optionalFieldOf("type", "").forGetter(s -> s.type),
                Codec.INT.optionalFieldOf("building", -1).forGetter(s -> s.buildingId),
                Codec.LONG.optionalFieldOf("until", -1L).forGetter(s -> s.until),
                Codec.INT.optionalFieldOf("floor", 0).forGetter(s -> s.floorY),
                Codec.INT.optionalFieldOf("grade", 0).forGetter(s -> s.grade),
                Codec.INT.optionalFieldOf("flags", 0).forGetter(s -> s.flags),
                Codec.INT.optionalFieldOf("face", -1).forGetter(s -> s.face)
        ).apply(i, Plot::new));

        /** Перепад больше 6 блоков. */
        public static final int TERRACE = 1;
        /** Рядом есть вода. */
        public static final int WATERSIDE = 1 << 1;
        /** Перепад от 4 блоков. */
        public static final int SLOPE = 1 << 2;
        /** Рядом лес. */
        public static final int FOREST = 1 << 3;
        /** Участок заведён под уже стоящее здание, а не размечен планом. */
        public static final int VIRTUAL = 1 << 4;

        /** Наибольший номер пояса в отладочной сводке. */
        public static final int MAX_BELT = 3;

        /**
         * Unique within a plan through nextPlotId; candidates from tryPlot carry 0 until layout()
         * copies them.
         */
        public final int id;
        /**
         * x and z are the minimum corner; the plot covers x..x+w-1 and z..z+d-1, with w along x
         * and d along z.
         */
        public final int x;
        public final int z;
        public final int w;
        public final int d;
        /** Номер пояса. */
        public final int ci;
        /** Порядковый номер участка в поясе при разметке. */
        public final int cj;

        /** Тип здания или пустая строка для свободного участка. */
        public String type;
        /** Id здания или -1, пока участок свободен или только забронирован. */
        public int buildingId;
        /** До какого тика действует бронь; -1 - без срока. */
        public long until;
        /** Высота пола. */
        public int floorY;
        /** Перепад высот на участке. */
        public int grade;
        /** Флаги рельефа и происхождения участка. */
        public int flags;
        /** Направление фасада; -1 - не задано. */
        public final int face;

        /**
         * Parameter order matches the codec fields, so Plot::new serves as its factory.
         */
        public Plot(int id, int x, int z, int w, int d, int ci, int cj, String type, int buildingId,
             long until, int floorY, int grade, int flags, int face) {
            this.id = id;
            this.x = x;
            this.z = z;
            this.w = w;
            this.d = d;
            this.ci = ci;
            this.cj = cj;
            this.type = type;
            this.buildingId = buildingId;
            this.until = until;
            this.floorY = floorY;
            this.grade = grade;
            this.flags = flags;
            this.face = face;
        }

        /**
         * Clears the type and building; an until in the future keeps the plot from being reserved
         * until then.
         */
        void free(long until) {
            this.type = "";
            this.buildingId = -1;
            this.until = until;
        }

        public boolean has(int flag) {
            return (flags & flag) != 0;
        }

        public boolean overlaps(int px, int pz, int pw, int pd) {
            // Half-open test, so touching edges do not overlap: a plot at x 0 with w 5 covers 0..4
            // and does not overlap a rectangle starting at x 5.
            return px < x + w && x < px + pw && pz < z + d && z < pz + pd;
        }

        @Override
        public String toString() {
            return "участок#" + id + "[" + x + "," + z + " " + w + "×" + d
                    + (type.isEmpty() ? " свободен" : " " + type) + "]";
        }
    }
}
