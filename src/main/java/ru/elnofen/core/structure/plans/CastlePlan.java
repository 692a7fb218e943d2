package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Half;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Castle: curtain wall with crenellations, four corner towers, a gate with iron bars,
 * a courtyard and, from level 2, a keep.
 *
 * All coordinates are in local space. The rampart walkway sits at 7.
 */
public final class CastlePlan {
    private CastlePlan() {}

    private static final int RAMPART_Y = 7;

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        final int S = 31;
        StructureBuilder b = new StructureBuilder(origin, facing, S, S, groundY);
        Block wall = p.wall, trim = p.accent, pillar = p.wallPost;

        // ---- курчина: зубчатый периметр + боевой настил ----
        b.section("стены");
        b.cut(1, 1, 1, S - 2, 3, S - 2);                 // чистим двор
        // This clears the two layers above the walkway, the same height as the openings
        // rampartPass cuts through the towers.
        b.cut(1, RAMPART_Y, 1, S - 2, RAMPART_Y + 1, S - 2);
        b.foundation(p.foundation);
        // The curtain wall runs from y=1 to 6. The walkway layer is y=6, so points stand on it at
        // RAMPART_Y = 7.
        b.walls(0, 0, S - 1, S - 1, 1, RAMPART_Y - 1, wall);
        b.fill(0, 0, 0, S - 1, 0, S - 1, p.floor);
        int idx = 0;
        // The walkway ring at y=6 runs just inside the curtain wall; ring(1, 1, 29, 29) is 112
        // cells. Every fourth cell also gets a support column from y=1 to 5.
        for (int[] c : ring(1, 1, S - 2, S - 2)) {
            b.set(c[0], RAMPART_Y - 1, c[1], wall);       // настил
            if (idx % 4 == 0)                              // опоры настила
                for (int y = 1; y < RAMPART_Y - 1; y++) b.set(c[0], y, c[1], wall);
            // A rampart point goes on every seventh cell, except cells inside a corner tower.
            if (idx % 7 == 3 && !inTower(c[0], c[1])) b.point("rampart", c[0], RAMPART_Y, c[1]);
            idx++;
        }
        // The crenellation sits at walkway height and skips tower cells, so it does not cut into
        // the towers.
        b.crenellation(0, 0, S - 1, S - 1, RAMPART_Y, pillar, 2, CastlePlan::inTower);

        // ---- ворота: арка, кованая решётка, по бокам — столбы ----
        b.arch(S / 2, 1, 0, Direction.NORTH, 3, 4, trim);
        for (int x = S / 2 - 1; x <= S / 2 + 1; x++) {
            // Bars fill y=4 across the three gate columns x=14..16.
            b.set(x, 4, 0, Blocks.IRON_BARS);             // решётка
            b.set(x, 0, 0, p.path);
            p.step(b, x, 0, -1, Direction.SOUTH);
        }
        b.set(S / 2 - 2, 1, 0, trim); b.set(S / 2 + 2, 1, 0, trim);   // столбы у ворот
        // 13 and 17 are S/2 - 2 and S/2 + 2. Level 3 adds banners at S/2 ± 3, below the hanging
        // lights at y=4.
        b.decor(13, 3, -1, p.wallBanner(Direction.NORTH));            // стяги
        b.decor(17, 3, -1, p.wallBanner(Direction.NORTH));
        for (int side : new int[]{-3, 3}) {
            b.stairs(S / 2 + side, 5, -1, p.wallStairs, Direction.NORTH, Half.TOP);
            p.hangingLight(b, S / 2 + side, 4, -1);
        }
        b.point("door", S / 2, 1, 0);
        b.point("gate", S / 2, 1, -2);
        b.point("post", S / 2 - 2, 1, 2); b.point("post", S / 2 + 2, 1, 2);

        // ---- лестницы на стену с внутренней стороны ----
        b.staircase(2, 1, RAMPART_Y + 1, Direction.SOUTH, RAMPART_Y - 1, p.wallStairs, wall);
        b.staircase(S - 3, 1, RAMPART_Y + 1, Direction.SOUTH, RAMPART_Y - 1, p.wallStairs, wall);
        b.point("rampart", 1, RAMPART_Y, 13);
        b.point("rampart", S - 2, RAMPART_Y, 13);

        // ---- четыре угловые башни ----
        b.section("башни");
        // Towers are 5×5 with corners at 0 and S - 5 = 26, the same squares inTower tests.
        for (int[] conr : new int[][]{{0, 0}, {S - 5, 0}, {0, S - 5}, {S - 5, S - 5}}) {
            tower(b, p, conr[0], conr[1]);
        }

        // ---- двор: мостовая, фонари, колодец ----
        b.section("двор");
        b.fill(1, 0, 1, S - 2, 0, S - 2, p.floor);        // двор полностью под плитку
        // The path strip x=14..16, z=1..8 carries the gate path into the yard.
        b.fill(S / 2 - 1, 0, 1, S / 2 + 1, 0, 8, p.path); // мостовая от ворот
        // 4 фонарных столба
        for (int[] lamp : new int[][]{{6, 6}, {S - 7, 6}, {6, S - 7}, {S - 7, S - 7}}) {
            b.set(lamp[0], 1, lamp[1], p.lampPost()); b.set(lamp[0], 2, lamp[1], p.lampPost());
            p.light(b, lamp[0], 3, lamp[1]);
            // Each ceremony point sits two blocks from its lamp toward the middle: (6, 6) gives
            // (8, 6), and (24, 6) gives (22, 6).
            b.point("ceremony", lamp[0] + (lamp[0] < S / 2 ? 2 : -2), 1, lamp[1]);
        }
        b.point("gather", 8, 1, 4); b.point("gather", S - 9, 1, 4);
        b.point("ceremony", S / 2, 1, 5); b.point("ceremony", S / 2, 1, S - 4);
        courtyardDecor(b, p);

        // ---- центральный донжон со второго уровня ----
        b.section("донжон");
        if (level >= 2) KeepPlan.keep(b, p, 9, 9, level >= 3 ? 2 : 1);

        // ---- третий уровень: надстройки на углах, огни на стенах, стяги ----
        b.section("отделка");
        if (level >= 3) {
            for (int[] conr : new int[][]{{0, 0}, {S - 5, 0}, {0, S - 5}, {S - 5, S - 5}})
                towerUpper(b, p, conr[0], conr[1]);            // второй ярус
            // столбы с огнями по периметру
            for (int[] fl : new int[][]{{0, 8}, {0, S - 9}, {S - 1, 8}, {S - 1, S - 9},
                    {8, 0}, {S - 9, 0}, {8, S - 1}, {S - 9, S - 1}}) {
                // At level 3, pillars with lights go into the crenellation layer at 8 and S - 9 =
                // 22 along each outer wall.
                b.set(fl[0], RAMPART_Y, fl[1], pillar);
                p.light(b, fl[0], RAMPART_Y + 1, fl[1]);
            }
            b.decor(S / 2 - 3, 3, -1, p.wallBanner(Direction.NORTH));
            b.decor(S / 2 + 3, 3, -1, p.wallBanner(Direction.NORTH));
        }
        return b.build();
    }

    /** Мелочи двора: колодец, сено и бочки, коновязь, цветы, стяги. */
    private static void courtyardDecor(StructureBuilder b, Palette p) {
        // колодец: кольцо из камня стены, вода, цепь между столбиками
        for (int[] c : ring(3, 15, 5, 17)) b.decor(c[0], 1, c[1], p.wall);
        b.decor(4, 1, 16, net.minecraft.world.level.block.Blocks.WATER);
        b.replace(3, 2, 15, p.fence.defaultBlockState()); b.replace(5, 2, 15, p.fence.defaultBlockState());
        b.replace(4, 2, 16, net.minecraft.world.level.block.Blocks.IRON_CHAIN.defaultBlockState());
        // сено, бочки и компостер у стены
        b.decor(27, 1, 14, net.minecraft.world.level.block.Blocks.HAY_BLOCK);
        b.decor(27, 1, 15, net.minecraft.world.level.block.Blocks.HAY_BLOCK);
        b.decor(27, 2, 14, net.minecraft.world.level.block.Blocks.HAY_BLOCK);
        b.decor(27, 1, 17, net.minecraft.world.level.block.Blocks.BARREL);
        b.decor(27, 1, 18, net.minecraft.world.level.block.Blocks.BARREL);
        b.decor(27, 2, 17, net.minecraft.world.level.block.Blocks.BARREL);
        b.decor(26, 1, 18, net.minecraft.world.level.block.Blocks.COMPOSTER);
        // коновязь: два столба и цепи между ними
        b.replace(2, 1, 6, p.fence.defaultBlockState()); b.replace(2, 2, 6, p.fence.defaultBlockState());
        b.replace(2, 1, 10, p.fence.defaultBlockState()); b.replace(2, 2, 10, p.fence.defaultBlockState());
        for (int z = 7; z <= 9; z++)
            b.replace(2, 2, z, net.minecraft.world.level.block.Blocks.IRON_CHAIN.defaultBlockState());
        // цветы в горшках
        for (int i : new int[]{4, 7}) {
            b.decor(12, 1, i, net.minecraft.world.level.block.Blocks.POTTED_POPPY);
            b.decor(18, 1, i, net.minecraft.world.level.block.Blocks.POTTED_DANDELION);
        }
        // стяги на стенах
        for (int s : new int[]{10, 20}) {
            b.decor(1, 3, s, p.wallBanner(Direction.EAST));     // боковые стены
            b.decor(29, 3, s, p.wallBanner(Direction.WEST));
        }
        for (int s : new int[]{10, 20}) {
            b.decor(s, 3, 29, p.wallBanner(Direction.NORTH));   // дальняя стена
        }
    }

    // клетка лежит в квадрате 5×5 одной из угловых башен
    private static boolean inTower(int x, int z) { return (x < 5 || x >= 26) && (z < 5 || z >= 26); }

    /** Border cells of a rectangle, walked around starting at (minX, minZ). */
    private static int[][] ring(int minX, int minZ, int maxX, int maxZ) {
        // This is the perimeter cell count. Each side walks from its start up to but not including
        // its end, so every corner appears once. For example, ring(3, 15, 5, 17) gives the 8 cells
        // around (4, 16).
        int n = 2 * (maxX - minX + maxZ - minZ);
        int[][] out = new int[Math.max(1, n)][]; int i = 0;
        for (int x = minX; x < maxX; x++) out[i++] = new int[]{x, minZ};
        for (int z = minZ; z < maxZ; z++) out[i++] = new int[]{maxX, z};
        for (int x = maxX; x > minX; x--) out[i++] = new int[]{x, maxZ};
        for (int z = maxZ; z > minZ; z--) out[i++] = new int[]{minX, z};
        return out;
    }

    private static void tower(StructureBuilder b, Palette p, int cx, int cz) {
        // r is the side length, so a tower spans cx..cx+4. Its walls run y=1..12, with the roof at
        // 13 and the crenellation at 14.
        final int r = 5, top = 13;
        // стены, пол и крыша башни
        int x2 = cx + r - 1, z2 = cz + r - 1;
        // West towers (cx = 0) face the courtyard on x = x2, and east towers on x = cx. out, in,
        // the ladder column and the chest all mirror on this flag.
        boolean westSide = cx == 0;
        b.cut(cx + 1, 1, cz + 1, x2 - 1, top - 1, z2 - 1);
        b.walls(cx, cz, x2, z2, 1, top - 1, p.wall);
        b.corners(cx, cz, x2, z2, 1, top - 1, p.accent);
        b.fill(cx, 0, cz, x2, 0, z2, p.wall);
        b.fill(cx, top, cz, x2, top, z2, p.wall);
        b.crenellation(cx, cz, x2, z2, top + 1, p.wallPost, 2);

        // бойницы (железные решётки)
        int out = westSide ? cx : x2;
        for (int y : new int[]{4, 8}) {
            b.set(out, y, z2 - 1, net.minecraft.world.level.block.Blocks.IRON_BARS);
            // The second loophole is on the outer z face: cz for the north corners, z2 for the
            // south ones.
            b.set(cx + 2, y, cz == 0 ? cz : z2, net.minecraft.world.level.block.Blocks.IRON_BARS);
        }
        // проход из двора и лестница наверх
        int in = westSide ? x2 : cx;
        b.cut(in, 1, cz + 2);
        b.cut(in, 2, cz + 2);
        int sx = westSide ? cx + 1 : x2 - 1;
        // This gives the top ladder rung at y=14 in column sx a solid block on the outer face.
        b.set(out, top + 1, cz + 2, p.wall);
        // This must run after the interior cut above, which removed the walkway inside the tower;
        // it refills the walkway at y=6.
        rampartPass(b, p, cx, cz, x2, z2);
        b.ladder(sx, 1, top + 1, cz + 2, westSide ? Direction.EAST : Direction.WEST);
        p.light(b, cx + 2, top + 1, cz + 2);
        b.point("post", cx + 2, top + 1, cz + 3);

        // сундук в башне
        int chX = westSide ? cx + 1 : x2 - 1;
        b.facing(chX, 1, z2 - 1, net.minecraft.world.level.block.Blocks.CHEST, westSide ? Direction.EAST : Direction.WEST);
        b.point("chest", chX, 1, z2 - 1);
    }

    /** Open a walkway on the rampart (y=7) through the tower at cx,cz. */
    private static void rampartPass(StructureBuilder b, Palette p, int cx, int cz, int x2, int z2) {
        b.fill(cx + 1, 6, cz + 1, x2 - 1, 6, z2 - 1, p.wall);            // настил башни
        int zEdge = cz == 0 ? z2 : cz, xEdge = cx == 0 ? x2 : cx;
        // проёмы в стенах башни на уровне хода
        b.cut(xEdge, 7, cz == 0 ? 1 : z2 - 1, xEdge, 8, cz == 0 ? 1 : z2 - 1);
        b.cut(cx == 0 ? 1 : x2 - 1, 7, zEdge, cx == 0 ? 1 : x2 - 1, 8, zEdge);
    }

    /** Второй ярус башни: +8 блоков, парапет, штандарт. */
    private static void towerUpper(StructureBuilder b, Palette p, int cx, int cz) {
        // This storey stands on tower(). Its walls start at y=13 over the old roof rim, with the
        // roof at 21 and the crenellation at 22, which adds 8 blocks. The interior cut starts at
        // 14, so the old roof stays as this storey's floor.
        int x2 = cx + 5 - 1, z2 = cz + 5 - 1;
        boolean westSide = cx == 0;
        int baseY = 13, topY = 21;
        b.cut(cx + 1, baseY + 1, cz + 1, x2 - 1, topY - 1, z2 - 1);
        b.walls(cx, cz, x2, z2, baseY, topY - 1, p.wall);
        b.corners(cx, cz, x2, z2, baseY, topY - 1, p.accent);
        b.fill(cx, topY, cz, x2, topY, z2, p.wall);
        b.crenellation(cx, cz, x2, z2, topY + 1, p.wallPost, 2);
        // бойницы
        int out = westSide ? cx : x2;
        for (int y : new int[]{baseY + 3, baseY + 6})
            b.set(out, y, z2 - 1, net.minecraft.world.level.block.Blocks.IRON_BARS);
        // лестница с нижнего яруса до парапета и штандарт
        int sx = westSide ? cx + 1 : x2 - 1;
        b.set(out, topY + 1, cz + 2, p.wall);
        // The ladder starts at 13 and overlaps the lower ladder's top rung at 14, so the climb is
        // continuous.
        b.ladder(sx, baseY, topY + 1, cz + 2, westSide ? Direction.EAST : Direction.WEST);
        p.light(b, cx + 2, topY + 1, cz + 2);
        b.decor(cx + 2, topY + 1, cz + 1, p.banner(0));
        b.point("post", cx + 2, topY + 1, cz + 3);
    }
}
