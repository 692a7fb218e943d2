package ru.elnofen.core.colony;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.dungeon.DungeonManager;

/**
 * Поиск и оценка места под поселение и зачистка площадки. Кандидаты лежат на
 * кольце вокруг точки; у каждого проверяются биом, вода, перепад высот,
 * свободное место и лес вокруг.
 */
public final class SiteFinder {
    private SiteFinder() {}

    public record Candidate(int x, int z) {}

    /** Допустимая доля воды среди точек выборки, в процентах. */
    public static final int MAX_WATER_PERCENT = 6;
    /** Допустимый перепад высот среди точек выборки. */
    public static final int MAX_RELIEF = 6;
    /** Точек выборки в {@link #landScore}: центр + кольцо. */
    public static final int LAND_POINTS = 9;

    /** Прогружены ли все чанки в квадрате ±24 блока вокруг кандидата. */
    public static boolean isLoaded(ServerLevel level, Candidate c) {
        // The ±24 square spans at most four chunks per axis, all within two chunks of the
        // candidate's own chunk. The shift floors, so x = -1 maps to chunk -1.
        int r = 24;
        for (int cx = (c.x() - r) >> 4; cx <= (c.x() + r) >> 4; cx++) {
            for (int cz = (c.z() - r) >> 4; cz <= (c.z() + r) >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) return false;
            }
        }
        return true;
    }

    /** Сколько точек из {@link #LAND_POINTS} лежат на пригодной суше (не вода, не горы, не бесплодные земли). */
    public static int landScore(ServerLevel level, int x, int z, int radius) {
        // Биом берётся из источника биомов генератора, без загрузки чанков.
        BiomeSource biomes = level.getChunkSource().getGenerator().getBiomeSource();
        Climate.Sampler sampler = level.getChunkSource().randomState().sampler();
        int ok = 0;
        for (int p = 0; p < LAND_POINTS; p++) {
            // Point 0 is the centre, and points 1–8 lie on the ring at 45° steps from +x. For
            // radius 16, point 2 sits at floor(16·cos 45°) = +11 on both axes.
            int px = p == 0 ? x : x + Mth.floor(Math.cos((p - 1) * Math.PI / 4) * radius);
            int pz = p == 0 ? z : z + Mth.floor(Math.sin((p - 1) * Math.PI / 4) * radius);
            // Координаты шумового биома — в четвертях блока.
            Holder<Biome> b = biomes.getNoiseBiome(px >> 2, 15, pz >> 2, sampler);
            boolean water = b.is(BiomeTags.IS_OCEAN) || b.is(BiomeTags.IS_DEEP_OCEAN)
                    || b.is(BiomeTags.IS_RIVER) || b.is(BiomeTags.IS_BEACH);
            // A point scores only when it is neither water, mountain nor badlands.
            if (!water && !b.is(BiomeTags.IS_MOUNTAIN) && !b.is(BiomeTags.IS_BADLANDS)) ok++;
        }
        return ok;
    }

    /** Принудительная загрузка чанков вокруг кандидата: тикет радиусом 2. */
    public static void requestLoad(ServerLevel level, Candidate c) {
        ChunkPos center = ChunkPos.containing(new BlockPos(c.x(), 64, c.z()));
        // Radius 2 around the centre chunk spans every chunk that isLoaded checks.
        level.getChunkSource().addTicketWithRadius(WarPlatform.probeTicket(), center, 2);
    }

    /**
     * Ставит в очередь столбы зачистки вокруг центра на высоте {@code groundY}
     * в круге радиусом clearRadius + 1.
     */
    public static void queueClearing(ColonyRuntime rt, BlockPos center, int groundY) {
        final int clearRadius = 7;
        // Any columns left from an earlier clearing are dropped.
        rt.clearingQueue.clear();
        rt.clearingCenter = new BlockPos(center.getX(), groundY, center.getZ());
        // Концентрические кольца наружу: ядро зачищается первым, окраины — в конце очереди.
        for (int ring = 0; ring <= clearRadius + 1; ring++)
            for (int dx = -ring; dx <= ring; dx++)
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only the border of each ring square is taken, so every column is queued
                    // once: ring 0 gives one column, ring 1 gives eight.
                    if (Math.abs(dx) != ring && Math.abs(dz) != ring) continue;
                    // The queue reaches radius 8 while clearColumn flattens only within radius 7,
                    // so the outer ring loses only trees, leaves and non-solid blocks.
                    if (dx * dx + dz * dz > (clearRadius + 1) * (clearRadius + 1)) continue;
                    rt.clearingQueue.addLast(new BlockPos(center.getX() + dx, groundY, center.getZ() + dz));
                }
    }

    /** Зачистка столба. Блок {@code altarPos} никогда не сносится.
     *  В {@code logsOut[0]} добавляется число срубленных брёвен.
     *  Возвращает объём работы, не меньше 1. */
    public static int clearColumn(ServerLevel level, BlockPos center, BlockPos c, BlockPos altarPos) {
        // Without an out array, logs are not counted.
        return clearColumn(level, center, c, altarPos, null);
    }

    public static int clearColumn(ServerLevel level, BlockPos center, BlockPos c,
                                   BlockPos altarPos, int[] logsOut) {
        final int clearRadius = 7;
        final int groundY = center.getY();
        int dx = c.getX() - center.getX(), dz = c.getZ() - center.getZ();
        boolean inCircle = dx * dx + dz * dz <= clearRadius * clearRadius;
        int work = 0;
        int x = c.getX(), z = c.getZ();
        // Only the 16 blocks above groundY are cleared. The ground block itself is touched only
        // inside the circle.
        for (int dy = 1; dy <= 16; dy++) {
            BlockPos p = new BlockPos(x, groundY + dy, z).mutable();
            // The altar block is skipped, not removed.
            if (altarPos != null && p.equals(altarPos)) continue;
            BlockState s = level.getBlockState(p);
            if (s.isAir()) continue;
            boolean tree = s.is(BlockTags.LOGS);
            // Any non-solid block, plants included, counts as foliage. Outside the radius-7
            // circle, solid non-log blocks are left standing.
            boolean foliage = s.is(BlockTags.LEAVES) || !s.isSolid() || s.is(BlockTags.FLOWERS);
            if (tree || foliage || inCircle) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                work++;
                if (tree && logsOut != null) logsOut[0]++;
            }
        }
        if (inCircle) {
            BlockPos top = new BlockPos(x, groundY, z).mutable();
            if (!level.getBlockState(top).is(Blocks.GRASS_BLOCK)) {
                level.setBlock(top, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                work++;
            }
            // Под ядром засыпаем землёй пустоты и воду на глубину до 6 блоков.
            for (int dy = -1; dy >= -6; dy--) {
                BlockPos p = new BlockPos(x, groundY + dy, z).mutable();
                BlockState s = level.getBlockState(p);
                // Air, non-solid and fluid-holding blocks become dirt, and each counts as work. A
                // waterlogged solid block is replaced too.
                if (s.isAir() || !s.isSolid()
                        || !level.getFluidState(p).isEmpty()) work++;
                else break; // дошли до твёрдого сухого блока
                level.setBlock(p, Blocks.DIRT.defaultBlockState(), 3);
            }
        }
        return Math.max(1, work);
    }

    /** 12 лучей × 2 кандидата на кольце [minR, maxR] вокруг anchor. */
    public static List<Candidate> candidates(BlockPos anchor, RandomSource random, int minR, int maxR) {
        List<Candidate> out = new ArrayList<>();
        // A random start angle turns the whole fan. The 12 rays are 30° apart, and both candidates
        // on one ray may coincide.
        float base = random.nextFloat() * Mth.TWO_PI;
        for (int ray = 0; ray < 12; ray++) {
            float angle = base + ray * (Mth.TWO_PI / 12);
            for (int step = 0; step < 2; step++) {
                // max(1, ...) keeps the bound positive when maxR < minR, in which case r is always
                // minR. For minR 40 and maxR 60, r falls in 40..60.
                int r = minR + random.nextInt(Math.max(1, maxR - minR + 1));
                out.add(new Candidate(anchor.getX() + Mth.floor(Mth.cos(angle) * r),
                        anchor.getZ() + Mth.floor(Mth.sin(angle) * r)));
            }
        }
        return out;
    }

    /** Причина отказа последнего {@link #evaluate} — для диагностики. */
    public static String lastReject = "";

    /** Оценка кандидата; null — не подходит (с причиной в {@link #lastReject}). */
    public static Site evaluate(ServerLevel level, Candidate c) {
        if (!isLoaded(level, c)) { lastReject = "unloaded"; return null; }
        final int radius = 7;
        BlockPos probe = new BlockPos(c.x(), 64, c.z());
        // Не ставим поселение поверх подземелий.
        if (DungeonManager.intersects(level,
                c.x() - 24, c.z() - 24,
                c.x() + 24, c.z() + 24, 16)) {
            lastReject = "dungeon"; return null;
        }
        if (level.getBiome(probe).is(BiomeTags.IS_OCEAN) || level.getBiome(probe).is(BiomeTags.IS_RIVER)) {
            lastReject = "ocean"; return null;
        }
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE, n = 0, waterLevel = 0;
        long sum = 0;
        for (int dx = -radius; dx <= radius; dx += 2)
            for (int dz = -radius; dz <= radius; dz += 2) {
                // Every second block inside radius 7 gives 32 sample points, at odd offsets
                // ±1..±7.
                if (dx * dx + dz * dz > radius * radius) continue;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        c.x() + dx, c.z() + dz);
                BlockPos top = new BlockPos(c.x() + dx, y - 1, c.z() + dz);
                if (!level.getFluidState(top).isEmpty() || !level.getFluidState(top.above()).isEmpty()) {
                    // The third wet sample ends the scan early, since percent > 270 means
                    // waterLevel ≥ 3.
                    int percent = ++waterLevel * 100;
                    if (percent > 270) {
                        lastReject = "water"; return null;
                    }
                }
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                sum += y;
                n++;
            }
        // With 32 samples the limit is 6 × 32 = 192, so two wet samples already reject. "slope" is
        // reported when both checks fail.
        if (n == 0 || waterLevel * 100 > MAX_WATER_PERCENT * n || maxY - minY > MAX_RELIEF) {
            lastReject = maxY - minY > MAX_RELIEF ? "slope" : "water"; return null;
        }
        // Вместимость: на сетке 19×19 с шагом 6 нужно ≥60% сухих ровных клеток
        // среди прогруженных.
        int cells = fitCells(level, c.x(), c.z());
        if (cells < 0) { lastReject = "cramped"; return null; }
        // The heightmap gives the first free block, so one below is the surface. The mean of the
        // samples is rounded.
        int groundY = (int) Math.round((double) sum / n) - 1; // блок опоры, не трава
        // Лес вокруг добавляет площадке очков.
        int logs = countLogs(level, c.x(), groundY, c.z(), 24);
        // Example: 5 logs, relief 3 and 200 cells give 20 − 30 + 400 = 390.
        return new Site(new BlockPos(c.x(), groundY, c.z()), groundY,
                logs * 4 - (maxY - minY) * 10 + cells * 2, logs);
    }

    /** Число сухих клеток без перепада больше 6 с соседями на сетке 19×19 шагом 6
     *  вокруг (x, z). −1, если прогружено меньше половины клеток или годных
     *  меньше 60% прогруженных. */
    static int fitCells(ServerLevel level, int x, int z) {
        final int N = 19;
        int[] h = new int[N * N];
        boolean[] dry = new boolean[N * N];
        int loaded = 0;
        for (int gz = 0; gz < N; gz++)
            for (int gx = 0; gx < N; gx++) {
                // The grid spans ±54 blocks around (x, z).
                int px = x - 54 + gx * 6, pz = z - 54 + gz * 6;
                // MIN_VALUE marks an unloaded cell, and its neighbours treat it like the grid
                // edge.
                if (!level.hasChunk(px >> 4, pz >> 4)) { h[gz * N + gx] = Integer.MIN_VALUE; continue; }
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz) - 1;
                BlockPos p = new BlockPos(px, y, pz);
                h[gz * N + gx] = y;
                dry[gz * N + gx] = level.getFluidState(p).isEmpty()
                        && level.getFluidState(p.above()).isEmpty();
                loaded++;
            }
        // At least 181 of the 361 cells must be loaded.
        if (loaded * 2 < N * N) return -1;
        int good = 0;
        for (int gz = 0; gz < N; gz++)
            for (int gx = 0; gx < N; gx++) {
                int i = gz * N + gx;
                if (h[i] == Integer.MIN_VALUE || !dry[i]) continue;
                // A missing or edge neighbour never counts against flatness.
                boolean flat = (gx == 0 || h[i - 1] == Integer.MIN_VALUE || Math.abs(h[i - 1] - h[i]) <= 6)
                        && (gx == N - 1 || h[i + 1] == Integer.MIN_VALUE || Math.abs(h[i + 1] - h[i]) <= 6)
                        && (gz == 0 || h[i - N] == Integer.MIN_VALUE || Math.abs(h[i - N] - h[i]) <= 6)
                        && (gz == N - 1 || h[i + N] == Integer.MIN_VALUE || Math.abs(h[i + N] - h[i]) <= 6);
                if (flat) good++;
            }
        // With all 361 cells loaded, at least 217 must be good.
        return good < loaded * 0.6f ? -1 : good;
    }

    /** Брёвна по редкой сетке (шаг 2) от groundY − 3 до groundY + 14. */
    public static int countLogs(ServerLevel level, int x, int groundY, int z, int radius) {
        int n = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // This covers 25 × 25 columns over 18 levels. A log counts only at even offsets from (x,
        // z), and a tall trunk counts once per level.
        for (int dx = -radius; dx <= radius; dx += 2)
            for (int dz = -radius; dz <= radius; dz += 2)
                for (int dy = -3; dy <= 14; dy++) {
                    m.set(x + dx, groundY + dy, z + dz);
                    if (level.getBlockState(m).is(BlockTags.LOGS)) n++;
                }
        return n;
    }

    public record Site(BlockPos center, int groundY, int score, int logs) {
        /** Площадка без учёта леса. */
        public Site(BlockPos center, int groundY, int score) { this(center, groundY, score, 0); }
        /**
         * Enough logs mark the site as forested.
         */
        public boolean forested() { return logs >= 12; }
    }
}
