package ru.elnofen.core.colony;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * Сеточная карта рельефа вокруг алтаря — строительные пласты смотрят на окружающую местность, а не
 * только в свой прямоугольник.
 *
 * <p>Сетка 97×97 (радиус 96 блоков, шаг 2). Высоты хранятся как смещение от уровня алтаря (short).
 *
 * <p>Сканирование ленивое и под {@link TickBudget}: ячейки добираются по кругу, а посмотренное
 * забывается через {@code touch} и читается заново. Пока ячейка не посмотрена, она считается
 * неизученной.
 */
public final class Terrain {

    /** Радиус обзора, блоков. */
    public static final int R = 96;
    /** Шаг сетки, блоков. */
    public static final int STEP = 2;
    /** Сторона сетки, ячеек. */
    public static final int N = 2 * R / STEP + 1;

    /** Ячейка ещё не посмотрена. */
    public static final byte UNKNOWN = 1;
    /** Под рельефом лава. */
    public static final byte LAVA = 4;

    private final int ax;
    private final int ay;
    private final int az;

    /** Смещение высоты от уровня алтаря; определённый смысл только при снятом {@link #UNKNOWN}. */
    private final short[] height = new short[N * N];
    /** Признаки ячеек: 1 — не посмотрена, 2 — вода, 4 — лава, 8 — рядом обрыв, 16 — деревья. */
    private final byte[] flags = new byte[N * N];

    /** Куда продолжить ленивое сканирование. */
    private int cursor;
    /** Куда продолжить перепроверку посмотренного. */
    private int refresh;
    /** Сколько ячеек посмотрено. */
    private int known;

    /**
     * Every cell starts as UNKNOWN, so `known` begins at 0 and rises only as read() first sees
     * each cell.
     */
    public Terrain(BlockPos altar) {
        this.ax = altar.getX();
        this.ay = altar.getY();
        this.az = altar.getZ();
        java.util.Arrays.fill(flags, UNKNOWN);
    }

    public int knownCount() { return known; }

    public int total() { return N * N; }

    /** Сколько ячеек несёт хотя бы один признак из маски. */
    public int count(byte mask) {
        int n = 0;
        for (byte f : flags) if ((f & mask) != 0) n++;
        return n;
    }

    /** Ленивое сканирование. */
    public void tick(ServerLevel level) {
        // Without 60 budget units this tick, no scanning happens at all.
        if (!TickBudget.take(TickBudget.COST_MATERIALIZE_BATCH)) return;
        // за вызов читаем не больше 128 непосмотренных ячеек и обходим поле не больше одного раза
        int found = 0;
        int scanned = 0;
        // The scan is limited both by loaded reads and by one full lap. Unknown cells in unloaded
        // chunks are passed over, and the cursor moves on.
        while (found < 128 && scanned < N * N) {
            int idx = cursor;
            cursor = (cursor + 1) % (N * N);
            scanned++;
            if ((flags[idx] & UNKNOWN) == 0) continue;
            if (read(level, idx)) found++;
        }
        // новых ячеек не нашлось — перечитываем посмотренное по кругу
        if (found == 0) {
            for (int i = 0; i < 32; i++) {
                int idx = refresh;
                refresh = (refresh + 1) % (N * N);
                read(level, idx);
            }
        }
    }

    /** Принудительно глянуть участок прямоугольника целиком (площадка под застройку). */
    public void fill(ServerLevel level, int x0, int z0, int x1, int z1) {
        int ix0 = Math.max(0, Math.floorDiv(x0 - (ax - R), STEP));
        int ix1 = Math.min(N - 1, Math.floorDiv(x1 - (ax - R), STEP));
        int iz0 = Math.max(0, Math.floorDiv(z0 - (az - R), STEP));
        int iz1 = Math.min(N - 1, Math.floorDiv(z1 - (az - R), STEP));
        for (int z = iz0; z <= iz1; z++)
            for (int x = ix0; x <= ix1; x++)
                read(level, z * N + x);
    }

    /** Посмотреть один участок. Возвращает false, если чанка ещё нет. */
    private boolean read(ServerLevel level, int idx) {
        int wx = ax - R + (idx % N) * STEP;
        int wz = az - R + (idx / N) * STEP;
        if (!level.hasChunk(wx >> 4, wz >> 4)) return false;
        int top = TownPlanner.top(level, wx, wz);
        BlockPos at = new BlockPos(wx, top, wz);
        FluidState fluid = level.getFluidState(at);
        // Fluid one block higher also counts, so shallow surface water is caught.
        if (fluid.isEmpty()) fluid = level.getFluidState(at.above());
        byte f = 0;
        if (!fluid.isEmpty()) f |= fluid.is(FluidTags.LAVA) ? LAVA : 2;
        // When leaves reach at least 3 blocks above the non-leaf top, the cell is marked as trees
        // (16).
        if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz)
                - level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz) >= 3)
            f |= 16;
        int h = TownPlanner.groundTop(level, wx, wz) - ay;
        boolean wasUnknown = (flags[idx] & UNKNOWN) != 0;
        // Clamped into the short range. It is an offset from the altar Y, not an absolute height.
        height[idx] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, h));
        // Overwriting clears UNKNOWN and the old drop bit (8), which recomputeDrops restores from
        // current heights.
        flags[idx] = f;
        if (wasUnknown) known++;
        recomputeDrops(idx);
        // соседям тоже: обрыв между двумя ячейками помечается с обеих сторон
        int x = idx % N, z = idx / N;
        if (x > 0) recomputeDrops(idx - 1);
        if (x < N - 1) recomputeDrops(idx + 1);
        if (z > 0) recomputeDrops(idx - N);
        if (z < N - 1) recomputeDrops(idx + N);
        return true;
    }

    /**
     * Bit 8 is set when any known 4-neighbour, 2 blocks away, differs by more than 12 in height.
     * Unknown cells and unknown neighbours never set it.
     */
    private void recomputeDrops(int idx) {
        if ((flags[idx] & UNKNOWN) != 0) return;
        int x = idx % N, z = idx / N;
        int h = height[idx];
        boolean drop = (x > 0 && drop(h, idx - 1)) || (x < N - 1 && drop(h, idx + 1))
                || (z > 0 && drop(h, idx - N)) || (z < N - 1 && drop(h, idx + N));
        flags[idx] = drop ? (byte) (flags[idx] | 8) : (byte) (flags[idx] & ~8);
    }

    private boolean drop(int h, int other) {
        if ((flags[other] & UNKNOWN) != 0) return false;
        return Math.abs(height[other] - h) > 12;
    }

    /**
     * Перепроверка застроенного участка по живому миру. Возвращает 1, если рельеф сильно изменился
     * (участок тогда забывается), 0 — если всё как прежде, −1 — если чанки ещё не загружены.
     */
    public int verify(ServerLevel level, int wx0, int wz0, int sx, int sz) {
        // Five samples are taken: the four corners and the centre. If any chunk is missing, the
        // result is -1 before anything is compared.
        int[][] checks = {
                {wx0, wz0}, {wx0 + sx - 1, wz0}, {wx0, wz0 + sz - 1},
                {wx0 + sx - 1, wz0 + sz - 1}, {wx0 + sx / 2, wz0 + sz / 2}
        };
        for (int[] p : checks) if (!level.hasChunk(p[0] >> 4, p[1] >> 4)) return -1;
        for (int[] p : checks) {
            int idx = index(p[0], p[1]);
            if (idx < 0 || (flags[idx] & UNKNOWN) != 0) continue;
            int top = TownPlanner.top(level, p[0], p[1]);
            BlockPos at = new BlockPos(p[0], top, p[1]);
            boolean wet = !level.getFluidState(at).isEmpty()
                    || !level.getFluidState(at.above()).isEmpty();
            int h = TownPlanner.groundTop(level, p[0], p[1]) - ay;
            // A height change over 2 blocks, or a change between wet and dry (water or lava),
            // forgets the plot. The plot is widened by 2 blocks, one cell, on each side.
            if (Math.abs(h - height[idx]) > 2 || wet != ((flags[idx] & (2 | LAVA)) != 0)) {
                touch(wx0 - 2, wz0 - 2, wx0 + sx - 1 + 2, wz0 + sz - 1 + 2);
                return 1;
            }
        }
        return 0;
    }

    /** Забыть участок — пусть посмотрят заново. */
    public void touch(int wx, int wz) {
        int idx = index(wx, wz);
        // Only known cells decrement `known`, which keeps the counter equal to the number of known
        // cells.
        if (idx >= 0 && (flags[idx] & UNKNOWN) == 0) {
            flags[idx] = UNKNOWN;
            known--;
        }
    }

    /** Забыть прямоугольник. */
    public void touch(int wx0, int wz0, int wx1, int wz1) {
        // Stepping by STEP can stop before wx1/wz1, so the far corner is touched separately.
        for (int x = wx0; x <= wx1; x += STEP)
            for (int z = wz0; z <= wz1; z += STEP) touch(x, z);
        touch(wx1, wz1);
    }

    /**
     * Rounds up to the next sample point. A block offset of 3 from the grid edge maps to cell 2
     * (offset 4). Exact even offsets map to their own cell. Outside the grid it gives -1.
     */
    private int index(int wx, int wz) {
        int ix = Math.floorDiv(wx - (ax - R) + STEP - 1, STEP);
        int iz = Math.floorDiv(wz - (az - R) + STEP - 1, STEP);
        if (ix < 0 || ix >= N || iz < 0 || iz >= N) return -1;
        return iz * N + ix;
    }

    /** Диапазон ячеек под прямоугольником [x0..x0+w) × [z0..z0+d) или {@code null}, если не влезает. */
    private int[] cells(int x0, int z0, int w, int d) {
        int box0x = ax - R, box0z = az - R;
        int i0 = Math.floorDiv(x0 - box0x + STEP - 1, STEP);
        int i1 = Math.floorDiv(x0 + w - 1 - box0x, STEP);
        int j0 = Math.floorDiv(z0 - box0z + STEP - 1, STEP);
        int j1 = Math.floorDiv(z0 + d - 1 - box0z, STEP);
        // A strip too narrow to hold a sample point (offset 3, w = 1 gives i0 = 2, i1 = 1)
        // collapses to the single next point, so it still gets one cell.
        if (i1 < i0) i0 = i1 = Math.floorDiv(x0 - box0x + STEP - 1, STEP);
        if (j1 < j0) j0 = j1 = Math.floorDiv(z0 - box0z + STEP - 1, STEP);
        // The result is clamped to the grid, so a rectangle partly outside covers only its in-grid
        // cells.
        if (i1 < 0 || j1 < 0 || i0 >= N || j0 >= N) return null;
        return new int[]{Math.max(0, i0), Math.min(N - 1, i1), Math.max(0, j0), Math.min(N - 1, j1)};
    }

    /**
     * Прямоугольник стоит целиком на посмотренной земле (и внутри обзора).
     */
    public boolean known(int x0, int z0, int w, int d) {
        // Because cells() clamps to the grid, the whole rectangle is first checked against the
        // view radius.
        if (x0 < ax - R || z0 < az - R || x0 + w - 1 > ax + R || z0 + d - 1 > az + R) return false;
        int[] c = cells(x0, z0, w, d);
        if (c == null) return false;
        for (int j = c[2]; j <= c[3]; j++)
            for (int i = c[0]; i <= c[1]; i++)
                if ((flags[j * N + i] & UNKNOWN) != 0) return false;
        return true;
    }

    /** Доля уже посмотренного под прямоугольником. */
    public float knownShare(int x0, int z0, int w, int d) {
        int[] c = cells(x0, z0, w, d);
        if (c == null) return 0;
        int n = 0, k = 0;
        for (int j = c[2]; j <= c[3]; j++)
            for (int i = c[0]; i <= c[1]; i++) { n++; if ((flags[j * N + i] & UNKNOWN) == 0) k++; }
        return n == 0 ? 0 : (float) k / n;
    }

    /** Оценка рельефа прямоугольника по карте. */
    public record Grade(int minY, int maxY, int medianY, int water, int lava, int chasm, int unknown,
                        float treeShare) {
        public int span() { return maxY - minY; }

        public boolean hazard() { return water > 0 || lava > 0 || chasm > 0; }
    }

    /** Оценка рельефа прямоугольника [x0..x0+w) × [z0..z0+d). */
    public Grade grade(int x0, int z0, int w, int d) {
        int[] c = cells(x0, z0, w, d);
        // Without cells, unknown = 1, so callers do not take the area as fully surveyed.
        if (c == null) return new Grade(0, 0, 0, 0, 0, 0, 1, 0f);
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        int water = 0, lava = 0, drop = 0, unknown = 0, trees = 0, n = 0;
        int[] heights = new int[(c[1] - c[0] + 1) * (c[3] - c[2] + 1)];
        for (int j = c[2]; j <= c[3]; j++)
            for (int i = c[0]; i <= c[1]; i++) {
                int idx = j * N + i;
                byte f = flags[idx];
                if ((f & UNKNOWN) != 0) { unknown++; continue; }
                int y = height[idx] + ay;
                heights[n++] = y;
                min = Math.min(min, y);
                max = Math.max(max, y);
                if ((f & 2) != 0) water++;
                if ((f & LAVA) != 0) lava++;
                if ((f & 8) != 0) drop++;
                if ((f & 16) != 0) trees++;
            }
        if (n == 0) return new Grade(0, 0, 0, water, lava, drop, unknown, 0f);
        java.util.Arrays.sort(heights, 0, n);
        // The median is heights[n / 2], which is the upper middle value when n is even. Unknown
        // cells are left out of all counts except `unknown`.
        return new Grade(min, max, heights[n / 2], water, lava, drop, unknown,
                (float) trees / n);
    }

    public int cellCount() { return N * N; }

    /** Под посмотренной ячейкой лава. */
    public boolean isLavaCell(int idx) {
        return idx >= 0 && idx < flags.length && (flags[idx] & (LAVA | UNKNOWN)) == LAVA;
    }

    /** Мировая координата ячейки. */
    public int cellX(int idx) { return ax - R + (idx % N) * STEP; }

    public int cellZ(int idx) { return az - R + (idx / N) * STEP; }

    /** Высота поверхности в точке сетки — если ячейка уже посмотрена. */
    public int heightAt(int wx, int wz) {
        int idx = index(wx, wz);
        // Integer.MIN_VALUE means outside the grid or not yet seen.
        return idx < 0 || (flags[idx] & UNKNOWN) != 0 ? Integer.MIN_VALUE
                : height[idx] + ay;
    }

    /** Под ячейкой — вода. */
    public boolean isWater(int wx, int wz) {
        int idx = index(wx, wz);
        // Forgotten cells hold only UNKNOWN, so this is false for them.
        return idx >= 0 && (flags[idx] & 2) != 0;
    }
}
