/*
 * Builds a 25x25 stepped temple plan on a StructureBuilder and returns it from b.build(). Three
 * pyramid calls with shrinking footprints are laid at heights 1, 4 and 8. An entrance passage
 * leads into a central hall with a campfire and chests. Guard corridors are added at level 2 and a
 * summit chamber at level 3. Both build and terraceDecor use surface to stand markers and braziers
 * just above the slope, and named points such as door, post, ceremony, chest and top are recorded
 * alongside the blocks.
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
 * Пустынный храм ступенчатой пирамидой: три яруса с лестницей, холл с костром
 * и сундуками, со второго уровня — дозорные коридоры, с третьего — камера на вершине.
 */
public final class DesertPyramidPlan {

    private DesertPyramidPlan() {
    }

    // высота поверхности пирамиды 25x25 над клеткой: ступень на каждый блок от края
    private static int surface(int x, int z) {
        // Slope height is the distance to the nearest edge plus one, so it rises one block per
        // block inward. For example (4,4) gives 1+min(4,20,4,20)=5, and (10,1) gives 2.
        // Coordinates outside 0..24 give 0 or less.
        return 1 + Math.min(Math.min(x, 24 - x), Math.min(z, 24 - z));
    }

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, 25, 25, groundY);

        Block wall = p.wall;
        Block accent = p.accent;

        b.section("основание");
        b.foundation(p.foundation);
        b.fill(0, 0, 0, 24, 0, 24, wall);
        b.pyramid(0, 0, 24, 24, 1, 1, wall);

        b.section("ярусы");
        b.pyramid(3, 3, 21, 21, 4, 1, wall);

        b.section("террасы");
        b.pyramid(7, 7, 17, 17, 8, 1, wall);

        b.staircase(23, 3, 12, Direction.WEST, 11, p.wallStairs, wall);

        // посты на склонах пирамиды
        for (int[] post : new int[][]{{4, 4}, {20, 4}, {4, 20}, {20, 20}}) {
            // Each marker sits one above the slope. Post (4,4) lands at y=6, and both inner posts
            // (10,10) and (14,14) get 1+10+1=12.
            b.point("post", post[0], surface(post[0], post[1]) + 1, post[1]);
        }
        b.point("post", 10, surface(10, 10) + 1, 10);
        b.point("post", 14, surface(14, 14) + 1, 14);

        b.section("проходы");
        // вход шириной x=11..13
        b.cut(11, 1, 0, 13, 3, 2);
        b.arch(12, 1, 3, Direction.NORTH, 3, 3, accent);
        b.corridor(11, 1, 4, 13, 8, 3, null, p.floor);
        b.point("door", 12, 1, 1);
        // центральный холл
        b.corridor(9, 1, 9, 15, 15, 4, null, null);

        // The hall floor at y=0 covers 9..15. The accent block at (12,0,12) is set afterwards, in
        // the centre cell under the campfire.
        b.fill(9, 0, 9, 15, 0, 15, p.floor);

        // колонны по четырём углам холла
        for (int[] pillar : new int[][]{{10, 10}, {14, 10}, {10, 14}, {14, 14}}) {
            for (int i = 1; i <= 4; i++) {
                b.set(pillar[0], i, pillar[1], accent);
            }
        }
        b.set(12, 0, 12, accent);
        b.campfire(12, 1, 12, Direction.NORTH);
        p.hangingLight(b, 11, 4, 11);
        p.hangingLight(b, 13, 4, 12);
        // места вокруг костра
        b.point("ceremony", 11, 1, 13);
        b.point("ceremony", 13, 1, 11);
        b.point("ceremony", 12, 1, 14);
        b.point("ceremony", 12, 1, 10);
        b.point("gather", 12, 1, 14);
        // два сундука по сторонам холла
        b.facing(9, 1, 11, Blocks.CHEST, Direction.EAST);
        b.point("chest", 9, 1, 11);
        b.facing(15, 1, 11, Blocks.CHEST, Direction.WEST);
        b.point("chest", 15, 1, 11);
        b.point("post", 10, 1, 12);
        b.point("post", 14, 1, 12);
        for (int i = 1; i <= 4; i++) {
            b.set(14, i, 13, accent);
        }

        b.section("стража");
        // The ring corridors along x=5, x=19, z=5 and z=19 meet at the corners. The first three
        // branches end right beside the hall's edges at 8/9, 16/15 and z 16/15.
        if (level >= 2) {
            // обходной контур вокруг холла
            b.corridor(5, 1, 5, 5, 19, 3, null, null);
            b.corridor(19, 1, 5, 19, 19, 3, null, null);
            b.corridor(5, 1, 5, 19, 5, 3, null, null);
            b.corridor(5, 1, 19, 19, 19, 3, null, null);
            // ответвления от контура
            b.corridor(6, 1, 12, 8, 12, 3, null, null);
            b.corridor(16, 1, 12, 18, 12, 3, null, null);
            b.corridor(12, 1, 16, 12, 18, 3, null, null);
            b.corridor(6, 1, 8, 7, 8, 3, null, null);
            b.corridor(16, 1, 17, 16, 18, 3, null, null);
            b.point("post", 5, 1, 6);
            b.point("post", 19, 1, 18);
        }

        // Runs at every level. Only its gold blocks and cauldrons need level 3.
        terraceDecor(b, p, level);

        b.section("вершина");
        // The shaft column (13,13) lies inside both the hall footprint 9..15 and the chamber
        // footprint 11..13. The cut spans y=5..9, just below the chamber placed at y=10.
        if (level >= 3) {
            // шахта к камере на вершине
            b.cut(13, 5, 13, 13, 9, 13);
            // камера на высоте 10
            b.corridor(11, 10, 11, 13, 13, 2, null, null);
            b.ladder(13, 1, 10, 13, Direction.WEST);
            p.hangingLight(b, 13, 11, 11);
            b.decor(11, 10, 11, p.carpet());
            b.point("top", 12, 10, 12);
        }

        return b.build();
    }

    private static void terraceDecor(StructureBuilder b, Palette p, int level) {
        // сторожевые костры на склонах
        for (int[] brazier : new int[][]{{6, 4}, {18, 4}, {6, 20}, {18, 20}}) {
            // Example: (6,4) has surface 5, so the hay goes at y=6 and the fire at y=7. The two
            // entrance braziers at z=1 get surface 2, with hay at y=3.
            brazier(b, brazier[0], surface(brazier[0], brazier[1]) + 1, brazier[1]);
        }
        // по костру с каждой стороны от входа
        brazier(b, 10, surface(10, 1) + 1, 1);
        brazier(b, 14, surface(14, 1) + 1, 1);
        b.decor(11, 3, 10, p.wallBanner(Direction.EAST));
        b.decor(13, 3, 14, p.wallBanner(Direction.WEST));
        if (level >= 3) {
            b.decor(11, 1, 11, Blocks.GOLD_BLOCK);
            b.decor(13, 1, 12, Blocks.GOLD_BLOCK);
            b.decor(11, 1, 14, Blocks.WATER_CAULDRON);
            b.decor(13, 1, 10, Blocks.WATER_CAULDRON);
        }
    }

    // тюк сена с сигнальным костром сверху
    private static void brazier(StructureBuilder b, int x, int y, int z) {
        b.decor(x, y, z, Blocks.HAY_BLOCK);
        // The campfire state is set lit and as a signal fire explicitly, matching the hay block
        // placed just below it.
        b.decor(x, y + 1, z, Blocks.CAMPFIRE.defaultBlockState()
                .setValue(CampfireBlock.FACING, Direction.NORTH)
                .setValue(CampfireBlock.LIT, true)
                .setValue(CampfireBlock.SIGNAL_FIRE, true));
    }
}
