package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Крепость: коробка 13×13 с башенками по углам, главным входом, тронным
 * залом с ритуальным очагом, спальным этажом и, с уровня 2, центральной
 * сторожевой башней.
 *
 * Точки: {@code door}, {@code throne}, {@code ceremony} (кольцо у очага),
 * {@code gather}, {@code chest}, {@code anvil}, {@code work},
 * {@code post} (точки стражи) и {@code top}.
 */
public final class KeepPlan {

    private KeepPlan() {}

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing,
                                      int groundY, int level) {
        // The 13×13 footprint matches the 0..12 coordinates used in keep and the w = 12 bound in
        // inTurret.
        StructureBuilder b = new StructureBuilder(origin, facing, 13, 13, groundY);
        keep(b, p, 0, 0, level);
        return b.build();
    }

    /** Коробка 13×13 высотой 10 с башенками по углам; ox/oz — смещение внутри строителя. */
    public static void keep(StructureBuilder b, Palette p, int ox, int oz, int level) {
        // The caller's offset is saved here and restored on exit, so a keep placed inside a larger
        // builder leaves that builder's later placements where they were.
        int prevX = b.offsetX(), prevZ = b.offsetZ();
        b.offset(ox, oz);

        // The cavity cut below reaches y=20 when the tower is built, because its spire light sits
        // at y1 + 3 = 17 + 3 = 20. Otherwise 14 is enough to cover the turret posts and lights at
        // y=13.
        Block wall = p.wall, accent = p.accent, plank = p.planks,
                roof = p.wallPost;

        // Полость, фундамент, пол, стены.
        b.cut(0, 1, 0, 12, level >= 2 ? 20 : 14, 12);
        b.foundation(0, 0, 12, 12, p.foundation);
        b.fill(0, 0, 0, 12, 0, 12, wall);
        b.walls(0, 0, 12, 12, 1, 10, wall);
        b.fill(1, 5, 1, 11, 5, 11, plank);            // этажное перекрытие
        b.fill(1, 10, 1, 11, 10, 11, wall);           // верхняя плита
        // Merlons at y=11 sit on the top slab at y=10. inTurret skips the corner 3×3 squares,
        // which the turrets fill up to y=12 and top with posts at y=13.
        b.crenellation(0, 0, 12, 12, 11, wall, 2, KeepPlan::inTurret);

        // Башенки по углам.
        int[][] corners = {{0, 0}, {10, 0}, {0, 10}, {10, 10}};
        // Turrets are placed after the walls and floors because each one fills its 3×3 column
        // solid from y=1 to 11 and overwrites what is there. These corners must match the squares
        // inTurret excludes.
        for (int[] c : corners) {
            turret(b, p, c[0], c[1]);
        }

        // Узкие бойницы стен — на двух уровнях.
        for (int y : new int[]{3, 8}) {
            // t = 4 and 8 keep the loopholes outside the turret squares (0..2, 10..12) and the
            // door span 5..7.
            for (int t : new int[]{4, 8}) {
                b.set(t, y, 0, Blocks.IRON_BARS);
                b.set(t, y, 12, Blocks.IRON_BARS);
                b.set(0, y, t, Blocks.IRON_BARS);
                b.set(12, y, t, Blocks.IRON_BARS);
            }
        }

        // Главный вход: проём, решётка над ним, арка.
        b.cut(5, 1, 0, 7, 2, 0);
        b.fill(5, 3, 0, 7, 3, 0, Blocks.IRON_BARS);          // подъёмная решётка
        b.set(6, 4, 0, accent);                              // замковый камень арки
        b.set(4, 1, 0, accent);                              // колонны арки
        b.set(8, 1, 0, accent);
        // The arch decor and steps use z = -1, one row outside the front wall, so the builder
        // accepts coordinates outside the footprint.
        b.stairs(4, 4, -1, p.wallStairs, Direction.NORTH, Half.TOP);
        b.stairs(8, 4, -1, p.wallStairs, Direction.NORTH, Half.TOP);
        p.hangingLight(b, 4, 3, -1);
        p.hangingLight(b, 8, 3, -1);
        b.decor(3, 3, -1, p.wallBanner(Direction.NORTH));
        b.decor(9, 3, -1, p.wallBanner(Direction.NORTH));
        b.point("door", 6, 1, 0);
        for (int x = 5; x <= 7; x++) p.step(b, x, 0, -1, Direction.SOUTH); // ступени у входа

        // Помост трона у задней стены.
        b.fill(5, 0, 10, 7, 0, 11, accent);
        // The dais replaces the floor at y=0 for z 10..11, and the throne stair stands on it
        // against the back wall at z=12.
        b.stairs(6, 1, 11, p.stairs, Direction.SOUTH, Half.BOTTOM);
        b.set(5, 1, 11, roof);
        b.set(7, 1, 11, roof);
        b.set(6, 2, 12, accent);                             // замковый камень повыше
        b.decor(5, 3, 11, p.wallBanner(Direction.NORTH));
        b.decor(7, 3, 11, p.wallBanner(Direction.NORTH));
        b.decor(6, 3, 11, p.wallBanner(Direction.NORTH));
        b.point("throne", 6, 1, 11);
        // Ковровая дорожка к трону, в обход очага.
        BlockState carpet = p.carpet();
        // z = 6 is skipped because the campfire stands at (6,1,6). The runner stops at z=10, in
        // front of the throne at z=11.
        for (int z = 1; z <= 10; z++) if (z != 6) {
            b.decor(6, 1, z, carpet);
        }
        b.set(6, 0, 6, accent);                               // узорный квадрат зала
        b.campfire(6, 1, 6, Direction.NORTH);                 // ритуальный очаг
        // Кольцо ритуала вокруг огня.
        for (int[] off : new int[][]{{4, 6}, {8, 6}, {6, 4}, {6, 8}, {4, 4}, {8, 8}}) {
            b.point("ceremony", off[0], 1, off[1]);
        }
        b.point("gather", 4, 1, 8);
        b.point("gather", 8, 1, 4);

        // Склад у западной стены.
        b.facing(1, 1, 6, Blocks.CHEST, Direction.EAST);
        b.point("chest", 1, 1, 6);
        b.set(1, 1, 5, Blocks.BARREL);
        b.set(1, 1, 7, Blocks.BARREL);

        // Кузня и тренировочная мишень.
        b.facing(3, 1, 1, Blocks.ANVIL, Direction.EAST);
        b.point("anvil", 3, 1, 1);
        b.set(4, 1, 1, Blocks.SMITHING_TABLE);
        b.set(9, 1, 1, Blocks.HAY_BLOCK);
        b.set(9, 2, 1, Blocks.TARGET);                       // мишень для упражнений
        b.point("work", 10, 1, 3);

        // Подвесные светильники первого этажа.
        b.point("work", 2, 1, 3);
        // Ground-floor lights at y=4 hang just under the plank floor at y=5. Upper-floor lights at
        // y=9 hang under the slab at y=10.
        p.hangingLight(b, 3, 4, 3);
        p.hangingLight(b, 9, 4, 3);
        p.hangingLight(b, 3, 4, 9);
        p.hangingLight(b, 9, 4, 9);

        // Настенные факелы.
        b.wallTorch(3, 3, 1, Direction.SOUTH);
        b.wallTorch(9, 3, 1, Direction.SOUTH);

        // Лестница на второй этаж и крышу.
        b.ladder(11, 1, 10, 6, Direction.WEST);

        // Спальня второго этажа: кровати двух цветов чередуются.
        b.bed(3, 6, 3, Direction.NORTH, p.bed);
        b.bed(5, 6, 3, Direction.NORTH, p.bedAlt);
        b.bed(7, 6, 3, Direction.NORTH, p.bed);
        b.bed(9, 6, 3, Direction.NORTH, p.bedAlt);

        // Сундук и бочки второго этажа.
        b.facing(3, 6, 11, Blocks.CHEST, Direction.NORTH);
        b.point("chest", 3, 6, 11);
        b.set(4, 6, 11, Blocks.BARREL);
        b.set(8, 6, 11, Blocks.BARREL);

        // Ковровая дорожка, стол из забора с нажимной плитой и два стула.
        b.fillDecor(3, 6, 6, 9, 6, 6, carpet);
        b.set(6, 6, 9, p.fence);                             // ножка стола
        b.decor(6, 7, 9, p.pressurePlate);
        b.stairs(5, 6, 9, p.stairs, Direction.EAST, Half.BOTTOM);
        b.stairs(7, 6, 9, p.stairs, Direction.WEST, Half.BOTTOM);
        // Подвесные светильники второго этажа.
        p.hangingLight(b, 4, 9, 4);
        p.hangingLight(b, 8, 9, 4);
        p.hangingLight(b, 6, 9, 8);

        // Знамёна второго этажа.
        b.decor(6, 8, 1, p.wallBanner(Direction.SOUTH));
        b.decor(3, 8, 11, p.wallBanner(Direction.NORTH));
        b.decor(9, 8, 11, p.wallBanner(Direction.NORTH));

        // Точки стражи на крыше коробки.
        b.point("post", 6, 11, 1);
        b.point("post", 6, 11, 11);
        b.point("post", 1, 11, 6);
        b.point("post", 10, 11, 6);

        // Светильники на крыше.
        p.light(b, 3, 11, 3);
        p.light(b, 9, 11, 9);

        // Украшения крыши.
        p.roofDecor(b, 3, 11, 9);
        p.roofDecor(b, 9, 11, 3);

        // С уровня 2 — центральная башня.
        if (level >= 2) {
            tower(b, p);
        } else {
            // Without the tower, "top" is on the box roof. The tower sets its own "top" at y=18.
            b.point("top", 9, 11, 6);
        }

        b.offset(prevX, prevZ);
    }

    /** Клетки угловых башенок 3×3: зубцы стены там не ставятся. */
    private static boolean inTurret(int x, int z) {
        int w = 12;
        // With w = 12, x ≤ 2 or x ≥ 10 (and likewise for z) gives exactly the turret squares
        // starting at 0 and 10.
        return (x <= 2 || x >= w - 2) && (z <= 2 || z >= w - 2);
    }

    /** Угловая башенка 3×3: стены с акцентными углами через каждые три блока,
     *  кровля, столбики по углам, бойницы двух уровней и светильник на кровле. */
    private static void turret(StructureBuilder b, Palette p, int cx, int cz) {
        Block wall = p.wall, accent = p.accent;
        for (int y = 1; y < 12; y++) {
            for (int x = cx; x <= cx + 2; x++) {
                for (int z = cz; z <= cz + 2; z++) {
                    boolean corner = (x == cx || x == cx + 2) && (z == cz || z == cz + 2);
                    // The accent goes on the four vertical edges at y = 3, 6 and 9.
                    b.set(x, y, z, corner && y % 3 == 0 ? accent : wall);
                }
            }
        }
        b.fill(cx, 12, cz, cx + 2, 12, cz + 2, wall);   // кровля
        for (int[] c : new int[][]{{cx, cz}, {cx + 2, cz}, {cx, cz + 2}, {cx + 2, cz + 2}}) {
            b.set(c[0], 13, c[1], p.wallPost);
        }

        // A turret at cx = 10 spans 10..12, so its outer face is x = 12.
        int outX = cx == 0 ? 0 : 12;
        int outZ = cz == 0 ? 0 : 12;
        // Turret loopholes are at y 4 and 9, one above the box-wall loopholes at 3 and 8.
        b.set(outX, 4, cz + 1, Blocks.IRON_BARS);   // бойница нижнего уровня
        b.set(outX, 9, cz + 1, Blocks.IRON_BARS);   // бойница верхнего уровня
        b.set(cx + 1, 4, outZ, Blocks.IRON_BARS);
        b.set(cx + 1, 9, outZ, Blocks.IRON_BARS);

        p.light(b, cx + 1, 13, cz + 1);             // светильник на кровле
    }

    /** Сторожевая башня 5×5 в центре крыши, высотой 6: вход, бойницы,
     *  лестница, столбики по углам, шпиль с огнём и знамёна. */
    private static void tower(StructureBuilder b, Palette p) {
        int y0 = 11;        // уровень пола этажа = крыша коробки
        int y1 = y0 + 6;    // плита верхнего этажа

        b.walls(4, 4, 8, 8, y0, y1 - 1, p.wall);
        b.corners(4, 4, 8, 8, y0, y1 - 1, p.accent);
        b.cut(5, y0, 5, 7, y1 - 1, 7);
        b.fill(4, y1, 4, 8, y1, 8, p.wall);

        // The doorway is two blocks high on the front face (z=4), with bars above it at y0 + 2 =
        // 13.
        b.cut(6, y0, 4);
        b.cut(6, y0 + 1, 4);
        b.set(6, y0 + 2, 4, Blocks.IRON_BARS);
        b.ladder(5, y0, y1, 6, Direction.EAST);
        b.set(6, y0 + 3, 8, Blocks.IRON_BARS);    // бойница
        b.set(8, y0 + 3, 6, Blocks.IRON_BARS);

        // Столбики по четырём углам плиты.
        for (int[] c : new int[][]{{4, 4}, {8, 4}, {4, 8}, {8, 8}}) {
            b.set(c[0], y1 + 1, c[1], p.wallPost);
        }

        // Шпиль с огнём на вершине.
        b.set(6, y1 + 1, 6, p.wallPost);
        b.set(6, y1 + 2, 6, p.accent);
        // The spire's post is at 18, its accent at 19 and the light at 20, which is the top of the
        // keep's cavity cut.
        b.decor(6, y1 + 3, 6, p.lanternLight() ? p.light : Blocks.LANTERN);

        // Подвесной фонарь центра этажа и знамёна.
        p.hangingLight(b, 6, y1 - 1, 6);
        b.decor(4, y1 + 2, 4, p.banner(4));
        b.decor(8, y1 + 2, 4, p.banner(12));

        // y1 + 1 = 18 is the top of the slab, beside the spire at x=6.
        b.point("top", 7, y1 + 1, 6);                    // верхняя площадка над лестницей
        b.point("post", 5, y1 + 1, 7);                   // пост стражи на верхней площадке
    }
}
