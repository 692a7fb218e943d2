/*
 * Lays out a 25x25 stepped pyramid: a paved base, stone tiers that rise from the edges toward the
 * middle, four passages cut through them, and an open court around a 9x9 core where nothing is
 * placed. Named points for doors, posts, gathering, ceremony and the throne are recorded as the
 * layers go down, so the plan carries both blocks and places. Level 2 hollows a ring gallery into
 * the tiers, and level 3 adds lit columns on the tier tops. The gallery runs after the tiers are
 * filled, because its corridors carve into that stone.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Алтарь-пирамида 25x25: ступенчатые ярусы вокруг открытого двора, посреди которого
 * оставлено место под ядро 9x9.
 */
public final class AltarPyramidPlan {

    private AltarPyramidPlan() {}

    /** Сторона основания. */
    private static final int SIZE = 25;

    /** Клетка внутри ядра 9x9 в центре. */
    public static boolean core(int lx, int lz) {
        // With CORE 8 and CORE_SIDE 9, both coordinates must fall in 8..16 inclusive.
        return lx >= CORE && lx <= CORE + CORE_SIDE - 1
            && lz >= CORE && lz <= CORE + CORE_SIDE - 1;
    }

    /** Начало ядра и его сторона. */
    private static final int CORE = 8;
    private static final int CORE_SIDE = 9;

    /** Клетка внутри двора, окружающего ядро. */
    private static boolean court(int lx, int lz) {
        // Core grown by one cell each way, 7..17, so the court is the one-cell ring around the
        // core plus the core itself.
        return lx >= CORE - 1 && lx <= CORE + CORE_SIDE && lz >= CORE - 1 && lz <= CORE + CORE_SIDE;
    }

    /** Высота яруса: растёт от краёв к середине, не выше семи. */
    private static int surface(int lx, int lz) {
        // Distance to the nearest edge, capped at 6, plus one: cell (0,z) gives 1, (3,3) gives 4,
        // and any cell six or more in gives 7.
        return 1 + Math.min(6, Math.min(Math.min(lx, SIZE - 1 - lx), Math.min(lz, SIZE - 1 - lz)));
    }

    /** Строит пирамиду; галереи - со второго уровня, вершина - с третьего. */
    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, SIZE, SIZE, groundY);
        Block stone = p.wall;
        Block contrast = p.accent;

        b.section("основание");
        // Four strips, two full-width bands at z 0..7 and 17..24 and two side bands at x 0..7 and
        // 17..24, leaving the 8..16 core without foundation.
        b.foundation(0, 0, SIZE - 1, 7, p.foundation);
        b.foundation(0, SIZE - 8, SIZE - 1, SIZE - 1, p.foundation);
        b.foundation(0, 8, 7, SIZE - 9, p.foundation);
        b.foundation(SIZE - 8, 8, SIZE - 1, SIZE - 1 - 8, p.foundation);

        // Пол везде, кроме ядра: во дворе - настил, снаружи - камень.
        for (int la = 0; la < SIZE; la++) for (int lz = 0; lz < SIZE; lz++) {
            if (core(la, lz)) continue;
            // The court ring (7 or 17 on an axis) gets the floor block; everything further out
            // gets stone.
            b.set(la, 0, lz, court(la, lz) ? p.floor : stone);
        }

        b.section("ярусы");
        // Ярусы пирамиды вне двора.
        for (int la = 0; la < SIZE; la++) for (int lz = 0; lz < SIZE; lz++) {
            // Court cells are skipped, so the tallest tier, height 7 at distance 6, ends right at
            // the court's edge.
            if (court(la, lz)) continue;
            int top = surface(la, lz);
            for (int y = 1; y <= top; y++) b.set(la, y, lz, stone);
        }

        // Проходы сквозь ярусы с четырёх сторон.
        b.section("проходы");
        // Each passage is three wide (11..13) and reaches six cells in, to the last tier before
        // the court at 7.
        b.corridor(CORE + 3, 1, 0, CORE + 5, 6, 3, null, p.floor);
        b.corridor(CORE + 3, 1, SIZE - 7, CORE + 5, SIZE - 1, 3, null, p.floor);
        b.corridor(0, 1, CORE + 3, 6, CORE + 5, 3, null, p.floor);
        b.corridor(SIZE - 7, 1, CORE + 3, SIZE - 1, CORE + 5, 3, null, p.floor);
        // Акцентные косяки у входов.
        for (int[] g : new int[][]{{CORE + 2, 0}, {CORE + 6, 0}, {CORE + 2, SIZE - 1}, {CORE + 6, SIZE - 1}}) {
            // Columns 10 and 14 flank the 11..13 passage on each side.
            b.set(g[0], 1, g[1], contrast);
            b.set(g[0], 2, g[1], contrast);
        }
        for (int[] g : new int[][]{{0, CORE + 2}, {0, CORE + 6}, {SIZE - 1, CORE + 2}, {SIZE - 1, CORE + 6}}) {
            b.set(g[0], 1, g[1], contrast);
            b.set(g[0], 2, g[1], contrast);
        }
        b.point("door", CORE + 4, 1, 1);

        // Двор открыт до высоты 8, потом лестницы на ярусы.
        for (int la = CORE - 1; la <= CORE + CORE_SIDE; la++) for (int lz = CORE - 1; lz <= CORE + CORE_SIDE; lz++) {
            // Only the court ring is cleared; the core stays untouched up to height 8.
            if (core(la, lz)) continue;
            for (int y = 1; y <= 8; y++) b.cut(la, y, lz);
        }
        b.staircase(CORE, 2, 1, Direction.SOUTH, 6, p.wallStairs, stone);
        b.staircase(CORE + CORE_SIDE - 1, 2, 1, Direction.SOUTH, 6, p.wallStairs, stone);
        b.staircase(CORE, 2, SIZE - 2, Direction.NORTH, 6, p.wallStairs, stone);
        b.staircase(CORE + CORE_SIDE - 1, 2, SIZE - 2, Direction.NORTH, 6, p.wallStairs, stone);

        // These sit six cells in, where the tier top is 7, so y 8 is the walkable top.
        b.point("post", CORE + 4, 8, CORE - 2);
        b.point("post", CORE + 4, 8, SIZE - 7);
        b.point("post", CORE - 2, 8, CORE + 4);
        b.point("post", SIZE - 7, 8, CORE + 4);

        // Посты с жаровнями на углах ярусов.
        for (int[] c : new int[][]{{3, 3}, {SIZE - 4, 3}, {3, SIZE - 4}, {SIZE - 4, SIZE - 4}}) {
            b.point("post", c[0], surface(c[0], c[1]) + 1, c[1]);
            // CORE + CORE_SIDE/2 is 12, so the brazier shifts one cell toward the middle: (3,3)
            // puts it at (4,5,3), on a tier whose top is 4.
            brazier(b, c[0] + (c[0] < CORE + CORE_SIDE / 2 ? 1 : -1), surface(c[0], c[1]) + 1, c[1]);
        }

        // Места сбора в углах двора.
        for (int[] c : new int[][]{{CORE - 1, CORE - 1}, {CORE + CORE_SIDE, CORE - 1}, {CORE - 1, CORE + CORE_SIDE}, {CORE + CORE_SIDE, CORE + CORE_SIDE}}) {
            b.point("gather", c[0], 1, c[1]);
        }

        // Места церемонии по сторонам двора.
        b.point("ceremony", CORE + (CORE_SIDE - 1) / 2, 1, CORE - 1);
        b.point("ceremony", CORE + (CORE_SIDE - 1) / 2, 1, CORE + CORE_SIDE);
        b.point("ceremony", CORE - 1, 1, CORE + (CORE_SIDE - 1) / 2);
        b.point("ceremony", CORE + CORE_SIDE, 1, CORE + (CORE_SIDE - 1) / 2);
        // Престол - на стороне двора, противоположной входу.
        b.point("throne", CORE + (CORE_SIDE - 1) / 2, 1, CORE + CORE_SIDE);
        // Посты в углах двора.
        b.point("post", CORE - 1, 1, CORE - 1);
        // The post points come in diagonal pairs, not in loop order.
        b.point("post", CORE + CORE_SIDE, 1, CORE + CORE_SIDE);
        b.point("post", CORE + CORE_SIDE, 1, CORE - 1);
        b.point("post", CORE - 1, 1, CORE + CORE_SIDE);

        b.section("галереи");
        // The gallery is laid after the passages and court, so its corridors cut through the tiers
        // that are already placed.
        if (level >= 2) gallery(b, p);

        b.section("вершина");
        if (level >= 3) {
            for (int[] c : new int[][]{{CORE - 2, CORE - 2}, {SIZE - 7, CORE - 2}, {CORE - 2, SIZE - 7}, {SIZE - 7, SIZE - 7}}) {
                b.set(c[0], 8, c[1], contrast);
                b.set(c[0], 9, c[1], contrast);
                p.light(b, c[0], 10, c[1]);
                // знамя - на наружной стороне столба
                boolean s = c[1] < SIZE / 2;
                b.decor(c[0], 9, c[1] + (s ? -1 : 1), p.wallBanner(s ? Direction.NORTH : Direction.SOUTH));
            }
            b.point("top", CORE + (CORE_SIDE - 1) / 2, 8, SIZE - 7);
        }

        return b.build();
    }

    /** Кольцевая галерея внутри ярусов с сундуками и постами. */
    private static void gallery(StructureBuilder b, Palette p) {
        final int floor = 3;
        final int lo = 3;
        final int hi = SIZE - 4;
        // Four corridors along the square at 3 and 21 form a closed ring inside the tiers, three
        // cells from each edge.
        b.corridor(lo, 1, lo, lo, hi, 3, null, null);
        b.corridor(hi, 1, lo, hi, hi, 3, null, null);
        b.corridor(lo, 1, lo, hi, lo, 3, null, null);
        b.corridor(lo, 1, hi, hi, hi, 3, null, null);
        // сундуки в противоположных углах
        b.facing(lo, 1, lo + 1, Blocks.CHEST, Direction.EAST);
        b.point("chest", lo, 1, lo + 1);
        b.facing(hi, 1, hi - 1, Blocks.CHEST, Direction.WEST);
        b.point("chest", hi, 1, hi - 1);

        // посты по бокам галереи
        b.point("post", lo, 1, CORE + (CORE_SIDE - 1) / 2);
        b.point("post", hi, 1, CORE + (CORE_SIDE - 1) / 2);
        // Прорубаем дыры в стенах.
        b.corridor(lo + 1, 1, lo, lo + 2, lo, 3, null, null);
        b.corridor(hi - 2, 1, hi, hi - 1, hi, 3, null, null);

        // These banners hang at height 3 on the gallery's outer walls, next to the cut openings.
        b.decor(lo + 1, floor, lo, p.wallBanner(Direction.SOUTH));
        b.decor(hi - 1, floor, hi, p.wallBanner(Direction.NORTH));
    }

    /**
     * Hay goes under the lit signal campfire, and both go in through decor.
     */
    private static void brazier(StructureBuilder b, int x, int y, int z) {
        b.decor(x, y, z, Blocks.HAY_BLOCK);
        b.decor(x, y + 1, z, Blocks.CAMPFIRE.defaultBlockState()
            .setValue(CampfireBlock.FACING, Direction.NORTH)
            .setValue(CampfireBlock.LIT, true)
            .setValue(CampfireBlock.SIGNAL_FIRE, true));
    }
}
