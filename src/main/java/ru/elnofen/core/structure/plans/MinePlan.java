package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.properties.Half;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Шахта: дом на поверхности и выработка под ним. Уровень 2 добавляет второй ярус, уровень 3 — кабинет под домом и
 * дополнительную руду.
 */
public final class MinePlan {

    /** Первый пролёт лестницы: точки ступеней {x, y, z}. */
    private static final int[][] FLIGHT1 = { { 5, -1, 1 }, { 5, -2, 2 }, { 5, -3, 3 }, { 5, -4, 4 }, { 5, -5, 5 },
            { 4, -6, 5 } };
    private static final Direction[] FACE1 = { Direction.NORTH, Direction.NORTH, Direction.NORTH, Direction.NORTH,
            Direction.NORTH, Direction.EAST };
    /** Второй пролёт (уровень 2): точки ступеней {x, y, z}. */
    private static final int[][] FLIGHT2 = { { 1, -8, 5 }, { 1, -9, 4 }, { 1, -10, 3 }, { 1, -11, 2 }, { 1, -12, 1 },
            { 2, -13, 1 } };
    private static final Direction[] FACE2 = { Direction.SOUTH, Direction.SOUTH, Direction.SOUTH, Direction.SOUTH,
            Direction.SOUTH, Direction.WEST };
    /** Опорные столбы первого и второго ярусов. */
    private static final int[][] POSTS1 = { { 1, -6, 1 }, { 1, -5, 1 }, { 5, -6, 1 }, { 5, -5, 1 } };
    private static final int[][] POSTS2 = { { 5, -13, 5 }, { 5, -12, 5 }, { 1, -13, 5 }, { 1, -12, 5 } };

    private MinePlan() {
    }

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, 7, 7, groundY);
        Block stone = p.houseWallOrStone();
        Block logOrFrame = p.post();
        b.clear(1, 8);
        b.foundation(p.foundation);
        b.floor(p.wall);

        // выработка под домом
        excavate(b, p, origin, level);

        // дом на поверхности
        house(b, p, stone, logOrFrame, level);

        return b.build();
    }

    /** Отмечает полости, обкладывает их стенками и вырубает, затем ставит лестницы, свет и руду. */
    private static void excavate(StructureBuilder b, Palette p, BlockPos origin, int stoneLevel) {
        final int minY = -15;
        // Covers x 0..6, y -15..1 and z 0..6. The top two layers exist only so the cut pass can
        // open the stairwell at ground level.
        boolean[][][] dug = new boolean[7][17][7];
        boolean[][][] keep = new boolean[7][17][7];

        // The tiers span y -6..-4 and -13..-11, and the office spans -2..-1. The load-bearing
        // layers in the wall pass are the cells just below them: -7, -14 and -3.
        mark(dug, 1, -6, 1, 5, -4, 5);
        if (stoneLevel >= 2) mark(dug, 1, -13, 1, 5, -11, 5);
        if (stoneLevel >= 3) mark(dug, 2, -2, 2, 4, -1, 4); // помещение кабинета

        // над каждой ступенью — три блока воздуха; сами ступени не вырубаются.
        int flights = stoneLevel >= 2 ? 2 : 1;
        // Air over the steps is marked before the wall pass. That leaves openings at y = 0..1
        // above the top step, and through the y = -7 floor above the second flight's first step
        // (1, -8, 5).
        for (int f = 0; f < flights; f++) {
            for (int[] flight : (f == 0 ? FLIGHT1 : FLIGHT2)) {
                for (int h = 1; h <= 3; h++) mark(dug, flight[0], flight[1] + h, flight[2]);
            }
        }
        // Steps and posts must end up neither dug nor walled. Clearing dug keeps them out of the
        // cut pass and out of the neighbour test, and keep stops the wall pass from filling them.
        // This runs after every mark because (5, -5, 5), (4, -6, 5) and the posts already lie
        // inside the first cavity.
        for (int f = 0; f < flights; f++) {
            for (int[] flight : (f == 0 ? FLIGHT1 : FLIGHT2)) {
                mark(keep, flight[0], flight[1], flight[2]);
                clear(dug, flight[0], flight[1], flight[2]);
            }
        }
        // места столбов тоже не вырубаются.
        for (int f = 0; f < flights; f++) {
            for (int[] rail : (f == 0 ? POSTS1 : POSTS2)) {
                mark(keep, rail[0], rail[1], rail[2]);
                clear(dug, rail[0], rail[1], rail[2]);
            }
        }

        // стенка ставится в каждой клетке, касающейся полости, в том числе по диагонали.
        for (int x = 0; x < 7; x++)
            for (int y = minY; y <= -1; y++)
                for (int z = 0; z < 7; z++) {
                    // The wall pass stops at y = -1, so it never touches the house level. Dug and
                    // kept cells are skipped so they receive air, steps or logs instead of wall.
                    if (at(dug, x, y, z) || at(keep, x, y, z)) continue;
                    // All 26 neighbours count, so cells touching a cavity only at an edge or a
                    // corner are walled too, closing diagonal gaps.
                    if (!touches(dug, x, y, z)) continue;

                    // несущие слои (y = -7, y = -14 и пол кабинета) ставятся всегда, остальное — декором;
                    // материал чередуется по высоте.
                    boolean skeleton = (y == -7) || (stoneLevel >= 2 && y == -14)
                            || (stoneLevel >= 3 && y == -3 && x >= 2 && x <= 4 && z >= 2 && z <= 4);
                    // Java's remainder is negative for odd negative y (-7 % 2 == -1), so only the
                    // == 0 test is reliable. For example, y = -14 gets p.wall and y = -7 gets
                    // p.foundation.
                    Block run = (y % 2 == 0) ? p.wall : p.foundation;
                    if (skeleton) b.set(x, y, z, run);
                    else b.decor(x, y, z, run);
                }

        // вырубаем отмеченные полости
        for (int x = 0; x < 7; x++)
            for (int y = minY; y <= 1; y++)
                for (int z = 0; z < 7; z++)
                    if (at(dug, x, y, z)) b.cut(x, y, z);

        // ступени пролётов
        for (int f = 0; f < flights; f++) {
            int[][] flight = (f == 0 ? FLIGHT1 : FLIGHT2);
            // FACE1 and FACE2 are read by the same index as FLIGHT1 and FLIGHT2, so each pair must
            // have equal length.
            Direction[] face = (f == 0 ? FACE1 : FACE2);
            for (int i = 0; i < flight.length; i++)
                b.stairs(flight[i][0], flight[i][1], flight[i][2], p.wallStairs, face[i], Half.BOTTOM);
        }
        // опорные столбы
        for (int f = 0; f < flights; f++) {
            for (int[] pillar : (f == 0 ? POSTS1 : POSTS2)) b.pillar(pillar[0], pillar[1], pillar[2], p.log, Direction.Axis.Y);
        }

        // балка под сводом, факелы и рабочие места первого яруса
        for (int x = 1; x <= 5; x++) b.pillar(x, -4, 1, p.log, Direction.Axis.X);
        b.wallTorch(1, -4, 2, Direction.EAST);
        b.wallTorch(5, -4, 3, Direction.WEST);
        b.wallTorch(2, -4, 5, Direction.NORTH);
        b.point("work", 2, -6, 2);
        b.point("work", 4, -6, 2);
        b.point("work", 3, -6, 4);

        // руда в стенах первого яруса; ниже y = 0 ставится глубинный вариант
        ore(b, origin, 0, -5, 3, Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE);
        ore(b, origin, 6, -6, 2, Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE);
        ore(b, origin, 3, -5, 6, Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE);

        // The second-tier furniture and ore sit in cells that are only dug at level 2 or higher,
        // so this call shares that threshold.
        if (stoneLevel >= 2) deepLevel(b, origin, p);
        // Below level 3 the office volume is never dug, so the else branch fills it with
        // alternating rock instead.
        if (stoneLevel >= 3) office(b, origin, p);
        else {
            // без кабинета его объём заполняется породой
            for (int y = -2; y <= -1; y++)
                for (int x = 2; x <= 4; x++)
                    for (int z = 2; z <= 4; z++) b.decor(x, y, z, (y % 2 == 0) ? p.wall : p.foundation);
        }
    }

    /** Уровень 2: второй ярус — балка, свет, рабочие места, сундук, бочка, котёл, рельсы и руда. */
    private static void deepLevel(StructureBuilder b, BlockPos origin, Palette p) {
        for (int x = 1; x <= 5; x++) b.pillar(x, -11, 5, p.log, Direction.Axis.X);
        b.wallTorch(1, -11, 4, Direction.EAST);
        b.wallTorch(5, -11, 4, Direction.WEST);
        b.wallTorch(3, -11, 1, Direction.SOUTH);
        b.point("work", 2, -13, 3);
        b.point("work", 4, -13, 4);
        b.facing(0, -13, 3, Blocks.CHEST, Direction.EAST);
        b.point("chest", 0, -13, 3);
        b.set(6, -13, 3, Blocks.BARREL);

        // полный котёл с водой
        b.set(1, -13, 2, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));

        // рельсы вдоль яруса
        for (int x = 1; x <= 5; x++) b.decor(x, -13, 3, Blocks.RAIL);

        // руда второго яруса
        ore(b, origin, 0, -12, 4, Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE);
        ore(b, origin, 6, -13, 2, Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE);
        ore(b, origin, 3, -12, 6, Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE);
        ore(b, origin, 3, -10, 3, Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE);
        ore(b, origin, 0, -13, 2, Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE);
        ore(b, origin, 3, -13, 6, Blocks.EMERALD_ORE, Blocks.DEEPSLATE_EMERALD_ORE);
    }

    /** Уровень 3: кабинет под домом, ещё одно рабочее место и дополнительная руда на втором ярусе. */
    private static void office(StructureBuilder b, BlockPos origin, Palette p) {
        b.facing(2, -2, 2, Blocks.CHEST, Direction.SOUTH);
        b.point("chest", 2, -2, 2);
        b.set(4, -2, 2, Blocks.BARREL);
        b.set(2, -2, 4, Blocks.CRAFTING_TABLE);
        p.hangingLight(b, 3, -1, 3);
        b.wallTorch(4, -1, 4, Direction.NORTH);

        // This work point is on the second tier. It is safe here because level 3 also implies the
        // level-2 tier has been dug.
        b.point("work", 4, -13, 2);

        // золото, изумруд и алмаз
        ore(b, origin, 0, -11, 3, Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE);
        ore(b, origin, 6, -12, 4, Blocks.EMERALD_ORE, Blocks.DEEPSLATE_EMERALD_ORE);
        ore(b, origin, 3, -12, 0, Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE);
        ore(b, origin, 2, -10, 3, Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE);
        ore(b, origin, 6, -11, 2, Blocks.EMERALD_ORE, Blocks.DEEPSLATE_EMERALD_ORE);
    }

    /** Дом над шахтой: стены, окна, крыша, обстановка и свет. */
    private static void house(StructureBuilder b, Palette p, Block wall, Block corner, int stoneLevel) {
        // на уровне 2+ нижний ряд стен — из основного материала палитры
        if (stoneLevel >= 2) {
            b.walls(0, 0, 6, 6, 1, 1, p.wall);
            b.walls(0, 0, 6, 6, 2, 3, wall);
        } else
            b.walls(0, 0, 6, 6, 1, 3, wall);
        b.corners(0, 0, 6, 6, 1, 3, corner);
        b.door(3, 0, Direction.NORTH, p.door);

        // окна с решётками
        b.window(1, 2, 0, p.barsWindow());
        b.window(5, 2, 0, p.barsWindow());
        b.window(0, 2, 3, p.barsWindow());
        b.window(6, 2, 3, p.barsWindow());
        b.window(3, 2, 6, p.barsWindow());

        // двускатная крыша
        b.gableRoofX(0, 0, 6, 6, 4, p.roofStairs, p.roofSlab, p.roofFiller, 1);
        p.ridgeDecor(b, 1, 9, 3);
        p.ridgeDecor(b, 5, 9, 3);

        // балка под крышей
        for (int x = 1; x <= 5; x++)
            b.pillar(5, 3, x, p.log, Direction.Axis.Z);
        // цепи с балки и забор под ними
        b.decor(5, 2, 2, Blocks.IRON_CHAIN);
        b.decor(5, 2, 3, Blocks.IRON_CHAIN);
        b.set(5, 1, 4, p.fence);

        // сундук, бочка, камнерез, верстак и прочая обстановка
        b.facing(1, 1, 6, Blocks.CHEST, Direction.NORTH);
        b.point("chest", 1, 1, 6);
        b.set(5, 1, 6, Blocks.BARREL);
        b.facing(6, 1, 1, Blocks.STONECUTTER, Direction.WEST);
        b.set(0, 1, 1, Blocks.CRAFTING_TABLE);
        b.set(6, 1, 5, p.wall);
        b.slab(6, 2, 5, p.wallSlab);
        b.stairs(0, 1, 5, p.wallStairs, Direction.EAST, Half.BOTTOM);

        // свет: на уровне 2+ подвесные фонари, иначе факелы
        if (stoneLevel >= 2) {
            p.hangingLight(b, 2, 3, 2);
            p.hangingLight(b, 4, 3, 4);
            p.hangingLight(b, 3, 3, -1); // над входом снаружи
        } else {
            b.wallTorch(1, 2, 1, Direction.EAST);
            b.wallTorch(5, 2, 1, Direction.WEST);
            b.wallTorch(2, 2, -1, Direction.NORTH);
            b.wallTorch(4, 2, -1, Direction.NORTH);
        }
        if (stoneLevel >= 3) {
            // знамёна у входа и блок сырого железа
            b.decor(2, 3, -1, p.wallBanner(Direction.NORTH));
            b.decor(4, 3, -1, p.wallBanner(Direction.NORTH));
            b.set(6, 1, 6, Blocks.RAW_IRON_BLOCK);
        }

        // ступень перед дверью
        p.step(b, 3, 0, -1, Direction.SOUTH);
    }

    private static void ore(StructureBuilder b, BlockPos origin, int x, int y, int z,
                            Block exposed, Block deep) {
        // y is relative to origin. For example, with origin Y = 5, y = -6 gives world Y = -1, so
        // the deep variant is placed.
        b.decor(x, y, z, (origin.getY() + y) < 0 ? deep : exposed);
        b.point("ore", x, y, z);
    }

    // ---- сетка полостей выработки --------------------------------------------------------

    private static void mark(boolean[][][] g, int x1, int y1, int z1, int x2, int y2, int z2) {
        for (int y = y1; y <= y2; y++)
            for (int x = x1; x <= x2; x++)
                for (int z = z1; z <= z2; z++)
                    mark(g, x, y, z);
    }

    private static void mark(boolean[][][] g, int x, int y, int z) {
        // The middle index is y + 15, so y = -15 maps to 0 and y = 1 maps to 16. Points outside
        // inside() are silently dropped, so air marks at y = 2 above the top step (5, -1, 1) are
        // ignored.
        if (inside(x, y, z)) g[x][y - -15][z] = true;
    }

    private static void clear(boolean[][][] g, int x, int y, int z) {
        if (inside(x, y, z)) g[x][y - -15][z] = false;
    }

    private static boolean at(boolean[][][] g, int x, int y, int z) {
        return inside(x, y, z) && g[x][y - -15][z];
    }

    private static boolean inside(int x, int y, int z) {
        // These bounds must match the array sizes built in excavate (7 × 17 × 7). Any change to
        // one needs the other.
        return x >= 0 && x < 7 && z >= 0 && z < 7 && y >= -15 && y <= 1;
    }

    /** Проверяет соседние клетки по всем 26 направлениям. */
    private static boolean touches(boolean[][][] g, int x, int y, int z) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    if (at(g, x + dx, y + dy, z + dz)) return true;
                }
        return false;
    }

}
