/*
 * Builds the block plan for a terem whose outer walls span −2..10 on both axes around a hall
 * centred on (4, 4). It builds in this order: floor, walls, roof, watch tower, central altar,
 * braziers, carpet, throne, the partitioned quarters and treasury, the porch, decor, and finally
 * the named points. The tier drives most material choices and extras, such as obsidian around the
 * altar from tier 2, a taller wall and gold trim from tier 3, stripped logs and banners from tier
 * 4, and gold floor marks and an end rod from tier 5. The private helpers each take the builder
 * and palette and place blocks at coordinates derived from MIN, MAX and C. The tower cuts through
 * the roof volume, so it must run after roof().
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;
import ru.elnofen.forge.AltarBlock;

/**
 * Терем — 13 × 13 по внешнему периметру: зал с алтарём в центре, трон у задней
 * стены, покои, сокровищница и сторожевая башня; отделка зависит от уровня.
 */
public final class TeremPlan {
    /**
     * MIN..MAX gives 13 cells, and C is 6 cells from each end; the 9 × 9 size given to the builder
     * is smaller than this span.
     */
    static final int MIN = -2;   // стена-периметр
    static final int MAX = 10;
    static final int C = 4;      // центр по X и Z

    private TeremPlan() {}

    public static StructurePlan build(Palette p, BlockPos base, Direction front, int groundY, int tier) {
        int w = 9;
        int d = 9;
        StructureBuilder b = new StructureBuilder(base, front, w, d, groundY);
        // A taller wall from tier 3 raises every later height that is derived from wallTop: the
        // ceiling, roof, spire, tower and hanging lights.
        int wallTop = tier >= 3 ? 6 : 5;
        Block wall = tier >= 4 ? p.strippedLog : p.planks;
        Block post = p.log;
        Block ring = tier >= 2 ? Blocks.OBSIDIAN : p.wall;

        // The height wallTop + 9 reaches the end rod at ridge + 2, where ridge = wallTop + 7; the
        // tower clears its own taller column.
        b.clear(MIN, 1, MIN, MAX, wallTop + 9, MAX);
        b.foundation(MIN, MIN, MAX, MAX, p.foundation);

        // Пол: доски, кольцо вокруг алтаря, брёвна по диагоналям и золото при tier5.
        for (int x = MIN; x <= MAX; x++) {
            for (int z = MIN; z <= MAX; z++) {
                // Chebyshev distance from the centre. For example, (5, 3) gives 1 and gets the
                // ring block; (6, 6) gives 2 on a diagonal and gets a log; at tier 5, (4, −1) and
                // (4, 8) become gold.
                int ring_r = Math.max(Math.abs(x - C), Math.abs(z - C));
                Block floor = p.planks;
                if (ring_r <= 1) floor = ring;
                else if (ring_r == 2 && Math.abs(x - C) == Math.abs(z - C)) floor = p.log; // лучи орнамента
                else if (x == C && tier >= 5 && (z == MIN + 1 || z == MAX - 2)) floor = Blocks.GOLD_BLOCK;
                b.set(x, 0, z, floor);
            }
        }

        walls(b, p, wall, post, wallTop, tier);
        roof(b, p, post, wallTop, tier);
        tower(b, p, wall, post, wallTop, tier);

        // Алтарь в центре, при tier2+ — ступени вокруг.
        b.set(C, 1, C, AltarBlock.stateFor(p.type, tier));
        if (tier >= 2) {
            b.stairs(C, 1, C - 1, p.stairs, Direction.SOUTH, Half.BOTTOM);
            b.stairs(C, 1, C + 1, p.stairs, Direction.NORTH, Half.BOTTOM);
            b.stairs(C - 1, 1, C, p.stairs, Direction.EAST, Half.BOTTOM);
            b.stairs(C + 1, 1, C, p.stairs, Direction.WEST, Half.BOTTOM);
        }
        // Жаровни (tier2+) или факелы по диагоналям от алтаря.
        for (int[] cor : new int[][] {{2, 2}, {6, 2}, {2, 6}, {6, 6}}) {
            if (tier >= 2) {
                b.campfire(cor[0], 1, cor[1], Direction.NORTH);
                b.point("brazier", cor[0], 1, cor[1]);
            } else {
                b.torch(cor[0], 1, cor[1]);
            }
        }

        // Ковёр от двери к трону и трон.
        carpet(b);
        throne(b, p, wallTop, tier);
        // Покои князя и сокровищница.
        quarters(b, p, wall, wallTop, tier);
        treasury(b, p, wall, wallTop, tier);
        porch(b, p);
        // Котёл с водой у стены, цветы.
        b.set(MAX - 2, 1, C, Blocks.WATER_CAULDRON);
        b.set(MAX - 2, 1, C - 1, p.fence);
        b.set(MAX - 2, 1, C + 1, p.fence);
        b.decor(MIN + 1, 1, C - 1, Blocks.POTTED_RED_TULIP);
        b.decor(MIN + 1, 1, C + 1, Blocks.POTTED_DANDELION);
        if (tier >= 2) {
            b.decor(MIN + 1, 1, C - 3, Blocks.FLOWERING_AZALEA);
            b.decor(MIN + 1, 1, C - 4, Blocks.AZALEA);
        }
        // Подвесные фонари под потолком.
        for (int[] ll : new int[][] {{1, 1}, {7, 1}, {1, 6}, {7, 6}, {C, 0}}) {
            p.hangingLight(b, ll[0], wallTop, ll[1]);
        }
        // Знамёна у входа.
        b.decor(MIN + 3, 3, MIN + 1, p.wallBanner(Direction.SOUTH));
        b.decor(MAX - 3, 3, MIN + 1, p.wallBanner(Direction.SOUTH));
        if (tier >= 3) {
            b.decor(MIN + 1, 3, C - 2, p.wallBanner(Direction.EAST));
            b.decor(MAX - 1, 3, C - 2, p.wallBanner(Direction.WEST));
        }
        // Точки.
        b.point("door", C, 1, MIN);
        b.point("gate", C, 1, MIN);
        for (int[] pt : new int[][] {{1, 3}, {7, 3}, {1, 5}, {7, 5}, {C - 2, MIN + 2}, {C + 2, MIN + 2}}) {
            b.point("gather", pt[0], 1, pt[1]);
        }
        for (int[] pt : new int[][] {{C - 1, C - 1}, {C + 1, C - 1}, {C - 1, C + 1}, {C + 1, C + 1}}) {
            b.point("heal", pt[0], 1, pt[1]);
        }
        // Ceremony points circle the altar and sit on its stairs and the carpet line.
        for (int[] pt : new int[][] {{C, C - 3}, {C - 2, C}, {C + 2, C}, {C, C + 2}, {C - 1, C - 2}, {C + 1, C - 2}, {C - 1, C + 2}, {C + 1, C + 2}}) {
            b.point("ceremony", pt[0], 1, pt[1]);
        }
        return b.build();
    }

    private static void walls(StructureBuilder b, Palette p, Block wall, Block post, int wallTop, int tier) {
        Block pane = tier >= 2 ? p.window : p.fence;
        for (int y = 1; y <= wallTop; y++) {
            for (int i = MIN; i <= MAX; i++) {
                // Only the front wall (z = MIN) skips the door gap of x 3..5, y 1..2; the other
                // three walls get no opening.
                boolean door = i >= C - 1 && i <= C + 1 && y <= 2;
                boolean upper = y == 2 || y == 3;
                // столбы каркаса — без окон
                boolean farCol = i == MIN || i == MAX || i == C || i == C - 3 || i == C + 3;
                Block s = door ? null : (upper && !farCol && i != C - 2 && i != C + 2) ? pane : wall;
                if (s != null) b.set(i, y, MIN, s);
                b.set(i, y, MAX, (upper && !farCol && i != C - 2 && i != C + 2) ? pane : wall);
                b.set(MIN, y, i, (upper && !farCol && i != C - 2 && i != C + 2) ? pane : wall);
                b.set(MAX, y, i, (upper && !farCol && i != C - 2 && i != C + 2) ? pane : wall);
            }
        }
        // Posts go at −2, 1, 4, 7 and 10 on all walls; at k = C on the front wall the y-1 pillar
        // and y 2 are skipped so the post does not block the doorway.
        for (int k : new int[] {MIN, MIN + 3, C, MAX - 3, MAX}) {
            b.pillar(k, 1, MAX, post, Direction.Axis.Y);
            b.pillar(MIN, 1, k, post, Direction.Axis.Y);
            b.pillar(MAX, 1, k, post, Direction.Axis.Y);
            if (k != C) b.pillar(k, 1, MIN, post, Direction.Axis.Y);
            for (int y = 2; y <= wallTop; y += 1) {
                if (k != C || y > 2) b.set(k, y, MIN, post); // над дверным проёмом столб начинается выше
                b.set(k, y, MAX, post);
                b.set(MIN, y, k, post);
                b.set(MAX, y, k, post);
            }
        }
        // A ring of posts at wallTop caps all four walls.
        for (int k = MIN; k <= MAX; k++) {
            b.set(k, wallTop, MIN, post); b.set(k, wallTop, MAX, post);
            b.set(MIN, wallTop, k, post); b.set(MAX, wallTop, k, post);
        }
        // Блок над входом в центре передней стены.
        b.set(C, 3, MIN, tier >= 3 ? Blocks.GOLD_BLOCK : p.accent);
        // Свет по бокам входа.
        if (p.lanternLight()) {
            p.hangingLight(b, C - 2, wallTop, MIN + 1);
            p.hangingLight(b, C + 2, wallTop, MIN + 1);
        } else {
            p.wallLight(b, C - 2, 3, MIN + 1, Direction.SOUTH);
            p.wallLight(b, C + 2, 3, MIN + 1, Direction.SOUTH);
        }
    }

    private static void roof(StructureBuilder b, Palette p, Block post, int wallTop, int tier) {
        // Потолочная плоскость + шатёр.
        b.fill(MIN, wallTop + 1, MIN, MAX, wallTop + 1, MAX, p.planks);
        b.hipRoof(MIN, MIN, MAX, MAX, wallTop + 1, p.roofStairs, p.roofFiller, 1);
        // Шпиль на вершине шатра.
        int ridge = wallTop + 1 + 6; // высота шатра
        b.set(C, ridge, C, post);
        b.set(C, ridge + 1, C, tier >= 3 ? Blocks.GOLD_BLOCK : p.fence);
        if (tier >= 5) b.decor(C, ridge + 2, C, Blocks.END_ROD);
        // Знамёна у свесов шатра спереди и по бокам.
        for (int[] ls : new int[][] {{C, MIN - 1}, {MIN - 1, C}, {MAX + 1, C}}) {
            if (tier >= 4) b.decor(ls[0], wallTop + 2, ls[1],
                p.banner(ls[1] == MIN - 1 ? 0 : (ls[0] == MIN - 1 ? 12 : 4)));
        }
    }

    // Сторожевая башня 3×3 в переднем углу зала.
    private static void tower(StructureBuilder b, Palette p, Block wall, Block post, int wallTop, int tier) {
        // The tower occupies x 8..10, z −2..0, the hall corner at MAX and MIN. bot is the ceiling
        // level and top is three blocks above it.
        int tx = MAX - 2;
        int tz = MIN;
        int tox = MAX;
        int bot = wallTop + 1;
        int top = wallTop + 4;
        Block pane = tier >= 2 ? p.window : p.fence;
        // The first cut opens the tower column through the roof; the second, one cell wider on
        // each side, clears room for the pyramid cap's overhang from top + 2.
        b.cut(tx, bot, tz, tox, top + 7, tz + 2);
        b.cut(tx - 1, top + 2, tz - 1, tox + 1, top + 7, tz + 3);
        for (int y = 1; y <= top; y++) {
            for (int x = tx; x <= tox; x++) {
                for (int z = tz; z <= tz + 2; z++) {
                    boolean corner = (x == tx || x == tox) && (z == tz || z == tz + 2);
                    boolean edge = x == tx || x == tox || z == tz || z == tz + 2;
                    if (corner) b.set(x, y, z, post);
                    else if (edge) b.set(x, y, z, (y >= bot + 1 && y % 2 == 0 && !(x == tx + 1 && z == tz)) ? pane : wall);
                    else if (y == bot || y == top) b.set(x, y, z, p.planks);
                    else b.air(x, y, z);
                }
            }
        }
        // The door sits in the tower's west face at (8, 1, −1), opening into the hall.
        b.door(tx, 1, tz + 1, Direction.WEST, p.door);
        b.ladder(tx + 1, 1, top, tz + 1, Direction.SOUTH); // лестница наверх
        // Зубцы по периметру и шатёр.
        b.set(tx, top + 1, tz, post); b.set(tox, top + 1, tz, post);
        b.set(tx, top + 1, tz + 2, post); b.set(tox, top + 1, tz + 2, post);
        b.set(tx + 1, top + 1, tz, p.fence); b.set(tx + 1, top + 1, tz + 2, p.fence);
        b.set(tx, top + 1, tz + 1, p.fence); b.set(tox, top + 1, tz + 1, p.fence);
        // Leaves the centre of the parapet open above the ladder column.
        b.air(tx + 1, top + 1, tz + 1); // проём над лестницей
        b.pyramid(tx - 1, tz - 1, tox + 1, tz + 3, top + 2, 1, p.roofFiller);
        b.set(tx + 1, top + 5, tz + 1, tier >= 3 ? Blocks.GOLD_BLOCK : post);
        p.light(b, tx + 1, top + 6, tz + 1);
        b.point("lookout", tx + 1, top + 1, tz + 1);
        // The bell is set in the hall at (0, 1, −1), not in the tower.
        b.bell(MIN + 2, 1, tz + 1, Direction.EAST, false);
    }

    // Ковёр от двери к трону.
    private static void carpet(StructureBuilder b) {
        var red = Blocks.CARPET
            .pick(DyeColor.RED).defaultBlockState();
        // Runs z −1..7 along x = 4, skipping z 3..5 where the altar and its north and south stairs
        // stand.
        for (int z = MIN + 1; z <= MAX - 3; z++) {
            if (z >= C - 1 && z <= C + 1) continue; // в центре — алтарь
            b.decor(C, 1, z, red);
        }
        // z = 7 is the last carpet cell, just in front of the throne dais at z 8..9.
        b.point("petition", C, 1, MAX - 3); // проситель стоит на ковре у подножья
    }

    // Крыльцо у парадного входа: ступени, стойки, навес и фонари.
    private static void porch(StructureBuilder b, Palette p) {
        // Широкие ступени перед дверью.
        b.stairs(3, 0, MIN - 1, p.stairs, Direction.SOUTH, Half.BOTTOM);
        b.stairs(4, 0, MIN - 1, p.stairs, Direction.SOUTH, Half.BOTTOM);
        b.stairs(5, 0, MIN - 1, p.stairs, Direction.SOUTH, Half.BOTTOM);
        // Стойки и перекладина с фонарями.
        b.set(2, 1, MIN - 1, p.fence);
        b.set(6, 1, MIN - 1, p.fence);
        b.set(2, 2, MIN - 1, p.fence);
        b.set(6, 2, MIN - 1, p.fence);
        b.set(2, 3, MIN - 1, p.log);
        b.set(6, 3, MIN - 1, p.log);
        // A slab row at y 3 spans between the two logs on top of the fence posts.
        b.fill(3, 3, MIN - 1, 5, 3, MIN - 1, p.slab);
        b.lantern(3, 2, MIN - 1, true);
        b.lantern(5, 2, MIN - 1, true);
    }

    // Трон у задней стены: помост, сиденье, боковины, спинка и знамёна.
    private static void throne(StructureBuilder b, Palette p, int wallTop, int tier) {
        var dais = tier >= 4 ? Blocks.GOLD_BLOCK : p.strippedLog;
        // The dais replaces the floor at y 0 over x 3..5, z 8..9, between the two partitions at x
        // 2 and x 6.
        b.fill(C - 1, 0, MAX - 2, C + 1, 0, MAX - 1, dais);   // помост в уровень пола
        b.slab(C - 1, 1, MAX - 2, p.slab, SlabType.BOTTOM);
        b.slab(C + 1, 1, MAX - 2, p.slab, SlabType.BOTTOM);
        b.stairs(C, 1, MAX - 1, p.stairs, Direction.SOUTH, Half.BOTTOM);
        b.set(C - 1, 1, MAX - 1, p.log);            // боковины трона
        b.set(C + 1, 1, MAX - 1, p.log);
        b.set(C - 1, 2, MAX - 1, tier >= 4 ? Blocks.GOLD_BLOCK : p.slab);
        b.set(C + 1, 2, MAX - 1, tier >= 4 ? Blocks.GOLD_BLOCK : p.slab);
        // The back at (4, 2..3, 10) is placed in the back-wall post column.
        b.set(C, 2, MAX, p.log);                    // спинка
        b.set(C, 3, MAX, tier >= 3 ? Blocks.GOLD_BLOCK : p.strippedLog);
        b.decor(C - 1, 3, MAX - 1, p.wallBanner(Direction.NORTH));
        b.decor(C, 4, MAX - 1, p.wallBanner(Direction.NORTH));
        b.decor(C + 1, 3, MAX - 1, p.wallBanner(Direction.NORTH));
        p.hangingLight(b, C - 1, wallTop, MAX - 2);
        p.hangingLight(b, C + 1, wallTop, MAX - 2);
        b.point("throne", C, 1, MAX - 1);
    }

    // Покои князя (z 7–9, x -1–1): постель, сундук, бочка, ковры.
    private static void quarters(StructureBuilder b, Palette p, Block wall, int wallTop, int tier) {
        // A partition at x = 2 over z 7..9 closes off the room between it and the west wall at x =
        // −2; its door at z 8 faces the throne area.
        int rx = C - 2;
        b.fill(rx, 1, MAX - 3, rx, wallTop, MAX - 1, wall);
        b.door(rx, 1, MAX - 2, Direction.EAST, p.door);
        // The bed faces north, with its head at z 7 and its foot at z 8; the "royal_bed" point is
        // the foot.
        var foot = p.bed.defaultBlockState()
            .setValue(BedBlock.FACING, Direction.NORTH)
            .setValue(BedBlock.PART, BedPart.FOOT);
        var head = foot.setValue(BedBlock.PART, BedPart.HEAD);
        b.set(MIN + 2, 1, MAX - 2, foot);
        b.set(MIN + 2, 1, MAX - 3, head);
        b.point("royal_bed", MIN + 2, 1, MAX - 2);
        b.facing(MIN + 1, 1, MAX - 1, Blocks.CHEST, Direction.EAST);
        b.set(MIN + 3, 1, MAX - 1, Blocks.BARREL);
        // Ковры у постели.
        b.decor(MIN + 1, 1, MAX - 3, p.carpet());
        b.decor(MIN + 3, 1, MAX - 3, p.carpet());
        b.decor(MIN + 3, 1, MAX - 2, p.carpet());
        b.decor(MIN + 2, 1, MAX - 1, p.carpet());
        p.hangingLight(b, MIN + 2, wallTop, MAX - 2);
        if (tier >= 3) b.decor(MIN + 1, 3, MAX - 2, p.wallBanner(Direction.EAST)); // хоругвь
    }

    // Сокровищница: сундук, эндер-сундук, бочки, золото по уровню.
    private static void treasury(StructureBuilder b, Palette p, Block wall, int wallTop, int tier) {
        // This mirrors quarters(): a partition at x = 6 over z 7..9 forms the room out to the east
        // wall at x = 10, with its door at z 8.
        int tx = C + 2;
        b.fill(tx, 1, MAX - 3, tx, wallTop, MAX - 1, wall);
        b.door(tx, 1, MAX - 2, Direction.WEST, p.door);
        b.facing(MAX - 1, 1, MAX - 2, Blocks.CHEST, Direction.WEST);
        b.point("chest", MAX - 1, 1, MAX - 2);
        b.facing(MAX - 3, 1, MAX - 1, Blocks.ENDER_CHEST, Direction.NORTH);
        b.point("vault", MAX - 3, 1, MAX - 1);
        b.set(MAX - 1, 1, MAX - 3, Blocks.BARREL);
        b.point("barrel", MAX - 1, 1, MAX - 3);
        b.set(MAX - 1, 1, MAX - 1, Blocks.BARREL);
        b.point("barrel", MAX - 1, 1, MAX - 1);
        // The tier-3 and tier-5 gold blocks fill free floor cells inside the treasury, not storage
        // spots.
        if (tier >= 3) b.set(MAX - 2, 1, MAX - 1, Blocks.GOLD_BLOCK);
        if (tier >= 5) b.set(MAX - 3, 1, MAX - 3, Blocks.GOLD_BLOCK);
        p.hangingLight(b, MAX - 2, wallTop, MAX - 2);
    }

}
