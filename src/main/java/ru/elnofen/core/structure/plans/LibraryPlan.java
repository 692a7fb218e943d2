package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Библиотека 7×7 под двускатной крышей; с уровня 3 — два этажа.
 * Точки: {@code work} у пюпитров, {@code shelf} у полок,
 * {@code chest} у сундука.
 */
public final class LibraryPlan {

    private LibraryPlan() {}

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing,
                                      int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, 7, 7, groundY);
        // Two floors appear only from level 3, so every level ≥ 2 addition (chimney, chiseled
        // shelves, gable bars) is always present with two floors.
        boolean twoFloor = level >= 3;
        int wallTop = 3;                                     // высота стен одного этажа
        if (twoFloor) {
            wallTop = 6;                                     // высота стен двух этажей
        }
        // gableY is 4 with one floor and 7 with two.
        int gableY = wallTop + 1;

        b.clear(1, 13);
        b.clearRing(1, 13);
        b.foundation(p.foundation);
        HouseKit.box(b, p, 7, 7, wallTop, level, p.planks);
        // Окна и ставни первого этажа.
        b.window(1, 2, 0, p.window);
        b.window(5, 2, 0, p.window);
        b.window(0, 2, 2, p.window);
        b.window(0, 2, 4, p.window);
        b.window(6, 2, 2, p.window);
        b.window(6, 2, 4, p.window);
        b.window(2, 2, 6, p.window);
        b.window(4, 2, 6, p.window);
        HouseKit.shutters(b, p, level, 7, 7, Direction.NORTH, 0, 2, 4, 6);
        HouseKit.shutters(b, p, level, 7, 7, Direction.SOUTH, 1, 3, 5);
        HouseKit.shutters(b, p, level, 7, 7, Direction.WEST, 1, 3, 5);
        HouseKit.shutters(b, p, level, 7, 7, Direction.EAST, 1, 3, 5);
        HouseKit.facade(b, p, 3, wallTop);

        if (twoFloor) {
            // Полы второго этажа перекрывают весь внутренний квадрат.
            b.fill(1, 4, 1, 5, 4, 5, p.planks);
            // Upper windows at y=5 sit three blocks above the ground-floor row at y=2.
            b.window(1, 5, 0, p.window);
            b.window(5, 5, 0, p.window);
            b.window(0, 5, 2, p.window);
            b.window(0, 5, 4, p.window);
            b.window(6, 5, 2, p.window);
            b.window(6, 5, 4, p.window);
            b.window(2, 5, 6, p.window);
            b.window(4, 5, 6, p.window);
        }

        int ridgeCellY = HouseKit.gableX(b, p, 7, 7, gableY, p.houseWall);
        // Чердак.
        HouseKit.attic(b, 7, 7, gableY, twoFloor ? 1 : 2);
        // Окна фронтона; с уровня 2 — решётки.
        b.window(0, gableY + 1, 3, level >= 2 ? Blocks.IRON_BARS : p.window);
        b.window(6, gableY + 1, 3, level >= 2 ? Blocks.IRON_BARS : p.window);

        // Стеллажи вдоль боковых стен первого этажа.
        b.fill(1, 1, 2, 1, 2, 4, Blocks.BOOKSHELF);
        b.fill(5, 1, 2, 5, 2, 4, Blocks.BOOKSHELF);
        if (level >= 2) {
            // С уровня 2 — резные книжные полки.
            b.facing(1, 2, 3, Blocks.CHISELED_BOOKSHELF, Direction.EAST);
            b.facing(5, 2, 3, Blocks.CHISELED_BOOKSHELF, Direction.WEST);
        }
        // With two floors, column x=3, z=5 is left open because the ladder runs there.
        if (!twoFloor) {
            b.fill(3, 1, 5, 3, 2, 5, Blocks.BOOKSHELF);
        }

        // Пюпитры у задней стены; точки переписчиков перед ними и у полок.
        b.facing(2, 1, 5, Blocks.LECTERN, Direction.NORTH);
        b.facing(4, 1, 5, Blocks.LECTERN, Direction.NORTH);
        b.point("work", 2, 1, 4);
        b.point("work", 4, 1, 4);
        b.point("shelf", 2, 1, 3);
        b.point("shelf", 4, 1, 3);
        b.point("shelf", 2, 1, 2);
        b.point("shelf", 4, 1, 2);

        // Сундук, стол картографа и бочка.
        b.facing(1, 1, 5, Blocks.CHEST, Direction.NORTH);
        b.point("chest", 1, 1, 5);
        b.set(5, 1, 1, Blocks.CARTOGRAPHY_TABLE);
        b.facing(1, 1, 1, Blocks.BARREL, Direction.UP);

        // Читальный стол и ковры.
        HouseKit.table(b, p, 3, 3, Direction.Axis.X, false);
        b.decor(2, 1, 2, Blocks.CARPET.blue());
        b.decor(4, 1, 2, Blocks.CARPET.blue());

        // С уровня 2 — очаг с дымоходом, иначе ещё один стеллаж.
        if (level >= 2) {
            // The wall block replaces the floor under the campfire at y=0.
            b.set(5, 0, 5, p.wall);
            b.campfire(5, 1, 5, Direction.NORTH);
            p.chimney(b, 5, 5, 2, ridgeCellY + 1);
        } else {
            b.fill(5, 1, 5, 5, 2, 5, Blocks.BOOKSHELF);
        }
        if (twoFloor) {
            // Лестница на второй этаж.
            b.ladder(3, 1, 5, 5, Direction.NORTH);
            // Стеллажи второго этажа.
            b.fill(1, 5, 1, 1, 6, 5, Blocks.BOOKSHELF);
            // The east stack stops at z=4 because (5,5) holds the chimney, which always exists
            // with two floors.
            b.fill(5, 5, 1, 5, 6, 4, Blocks.BOOKSHELF);
            b.facing(1, 6, 3, Blocks.CHISELED_BOOKSHELF, Direction.EAST);
            b.facing(5, 6, 3, Blocks.CHISELED_BOOKSHELF, Direction.WEST);
            // Стол из забора с нажимной плитой, два стула и ковёр.
            b.set(3, 5, 2, p.fence);
            b.decor(3, 6, 2, p.pressurePlate);
            b.stairs(2, 5, 2, p.stairs, Direction.EAST);
            b.stairs(4, 5, 2, p.stairs, Direction.WEST);
            b.fillDecor(2, 5, 3, 4, 5, 4, (Blocks.CARPET.blue()).defaultBlockState());
            // Подвесные светильники второго этажа.
            p.hangingLight(b, 2, gableY, 3);
            p.hangingLight(b, 4, gableY, 3);
        }
        // Освещение первого этажа: фонари или факелы, по палитре.
        if (p.lanternLight()) {
            // With two floors the lights hang at y=3 under the upper floor at y=4. Otherwise they
            // hang at gableY + 1 = 5.
            int lightY = twoFloor ? 3 : gableY + 1;
            p.hangingLight(b, 2, lightY, 3);
            p.hangingLight(b, 4, lightY, 3);
        } else {
            b.wallTorch(2, 3, 1, Direction.SOUTH);
            b.wallTorch(4, 3, 1, Direction.SOUTH);
            // With two floors the torch moves to x=4 because the ladder occupies x=3 at z=5.
            b.wallTorch(twoFloor ? 4 : 3, 3, 5, Direction.NORTH);
        }

        // Знамёна у входа, цветы, карнизы и дорожка.
        p.banner(b, 1, 3, -1, Direction.NORTH, level >= 3);
        p.banner(b, 5, 3, -1, Direction.NORTH, level >= 3);
        p.flower(b, 1, 3, 2);
        p.flower(b, 5, 3, 2);
        HouseKit.eaves(b, p, 7, gableY);
        p.runner(b, 3, 1, 3, 2);
        return b.build();
    }
}
