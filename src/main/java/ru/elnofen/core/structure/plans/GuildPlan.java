/*
 * Builds the plan for a 9x9 guild house with a gable roof. At level 2 or higher it adds a plank
 * second floor at y=5, raises the roof by one block and carves out the attic. The shell comes
 * first (foundation, floor, walls, windows, roof), then the ground-floor furniture, the facade
 * decor and the upper storey. Several `two` checks spread across the method must stay consistent
 * with `floor2` and `roofY`.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/** Гильдия 9x9. Зал с доской заданий, стойка секретаря с пюпитром,
 * стеллажи, гостевые кровати, общий стол и мастерская с сундуком;
 * с L2 — второй этаж со спальней и лестницей. */
public final class GuildPlan {

    private GuildPlan() {}

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        final int W = 9;
        final int D = 9;
        final int top = 4;
        final int floor2 = 5;
        final boolean two = level >= 2;
        // The walls end at `top`=4 and `floor2` is 5, so the roof must start at 6 when the second
        // floor exists, or it would sit on the floor planks.
        final int roofY = two ? 6 : 5;
        StructureBuilder b = new StructureBuilder(origin, facing, W, D, groundY);

        // The clear height matches the `roofY + 6` used for the ridge decor below, so the decor
        // falls inside the cleared space.
        b.clear(1, roofY + 6);
        b.foundation(p.foundation);
        b.floor(p.planks);
        // The bottom ring uses `p.wall`, rows 2 to `top` use `p.houseWall`, and the corner posts
        // then overwrite all four corners from y=1 to `top`.
        b.walls(0, 0, W - 1, D - 1, 1, 1, p.wall);
        b.walls(0, 0, W - 1, D - 1, 2, top, p.houseWall);
        b.corners(0, 0, W - 1, D - 1, 1, top, p.post());
        // The door is in the middle of the north side at x=4; the step at the end of the method
        // matches this x.
        b.door(4, 0, Direction.NORTH, p.door);
        // окна по фасадам
        for (int x : new int[]{2, 6}) {
            b.window(x, 2, 0, p.window);
            b.window(x, 3, 0, p.window);
        }
        b.window(0, 2, 2, p.window);
        b.window(0, 2, 6, p.window);
        b.window(W - 1, 2, 2, p.window);
        b.window(W - 1, 2, 6, p.window);
        b.window(0, 3, 4, p.window);
        b.window(W - 1, 3, 4, p.window);

        // A horizontal beam along the front at `top` height, over the door and the upper windows.
        for (int x = 1; x <= W - 2; x++) b.pillar(x, top, 0, p.post(), Direction.Axis.X);

        if (two) {
            // The second-floor planks fill only the inside 1..W-2 and 1..D-2, and the wall ring at
            // y=5 closes the edge.
            b.fill(1, floor2, 1, W - 2, floor2, D - 2, p.planks);
            b.walls(0, 0, W - 1, D - 1, floor2, floor2, p.houseWall);
            b.corners(0, 0, W - 1, D - 1, floor2, floor2, p.post());
            b.window(0, floor2, 4, Blocks.IRON_BARS);
            b.window(W - 1, floor2, 4, Blocks.IRON_BARS);
        }

        b.gableRoofX(0, 0, W - 1, D - 1, roofY, p.roofStairs, p.roofSlab, p.roofFiller, 1);
        p.ridgeDecor(b, 1, roofY + 6, 4);
        p.ridgeDecor(b, W - 2, roofY + 6, 4);
        if (two) {
            // освобождаем чердак под скатами
            for (int y = 0; y <= 3; y++) {
                // The carved attic narrows as it rises: y=0 and y=1 cut z 1..7, y=2 cuts z 2..6,
                // y=3 cuts z 3..5, so the cut stays under both roof slopes.
                int z = Math.max(1, y);
                b.cut(1, roofY + y, z, W - 2, roofY + y, D - 1 - z);
            }
        }

        // витрина заданий у задней стены
        for (int x : new int[]{2, 6}) {
            // Two posts frame the quest board on the back wall; the beam below at y=3 joins them
            // over the signs.
            b.pillar(x, 1, D - 1, p.post(), Direction.Axis.Y);
            b.pillar(x, 2, D - 1, p.post(), Direction.Axis.Y);
        }
        // The posts at x=2 and x=6, with a beam at y=3, frame the signs at x 3..5 hung on the
        // inside of the back wall.
        for (int x = 2; x <= W - 3; x++) b.pillar(x, 3, D - 1, p.post(), Direction.Axis.X);
        // The same north-facing sign state is reused for the outer sign at z=-1.
        BlockState sign = p.wallSign().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
        for (int x = 3; x <= 5; x++) {
            b.decor(x, 2, D - 2, sign);
            b.point("quests", x, 2, D - 2);
        }
        // The board point is one row in front of the signs and their carpet.
        b.point("board", 4, 1, D - 3);
        b.fillDecor(3, 1, D - 2, 5, 1, D - 2, p.carpet());

        // стойка секретаря у восточной стены
        for (int z = 2; z <= 5; z++) {
            // The counter runs along x=W-3 (x=6) from z=2 to 5: fence legs with bottom slabs, and
            // the lectern then takes the slab cell at z=3.
            b.set(W - 3, 1, z, p.fence);
            b.slab(W - 3, 2, z, p.wallSlab, SlabType.BOTTOM);
        }
        b.facing(W - 3, 2, 3, Blocks.LECTERN, Direction.WEST);
        // The clerk stands behind the counter at x=7, on the carpet at z=3..5.
        b.point("desk", W - 2, 1, 4);
        b.decor(W - 2, 1, 3, p.carpet());
        b.decor(W - 2, 1, 4, p.carpet());
        b.decor(W - 2, 1, 5, p.carpet());

        // стеллажи в южных углах
        b.fill(W - 2, 1, 6, W - 2, 2, D - 2, Blocks.BOOKSHELF);
        b.fill(1, 1, D - 2, 1, 2, D - 2, Blocks.BOOKSHELF);
        if (two) {
            // Chiseled bookshelves go on top of the two-high corner shelves, only with the second
            // floor.
            b.facing(1, 3, D - 2, Blocks.CHISELED_BOOKSHELF, Direction.EAST);
            b.facing(W - 2, 3, D - 2, Blocks.CHISELED_BOOKSHELF, Direction.WEST);
        }

        // гостевые кровати
        b.bed(1, 1, 2, Direction.SOUTH, p.bed);
        b.bed(1, 1, 5, Direction.SOUTH, p.bedAlt);
        b.decor(2, 1, 2, p.carpet());
        b.decor(2, 1, 5, p.carpet());

        // общий стол со скамьями
        b.set(3, 1, 3, p.fence);
        b.decor(3, 2, 3, p.pressurePlate);
        // Stairs on both sides of the fence-and-plate table face it and serve as benches; the seat
        // points are the stair cells.
        b.stairs(2, 1, 3, p.stairs, Direction.EAST, Half.BOTTOM);
        b.stairs(4, 1, 3, p.stairs, Direction.WEST, Half.BOTTOM);
        b.point("seat", 2, 1, 3);
        b.point("seat", 4, 1, 3);

        // мастерская у северной стены
        b.set(3, 1, 1, Blocks.BARREL);
        b.set(5, 1, 1, Blocks.CRAFTING_TABLE);
        b.decor(5, 2, 1, Blocks.POTTED_DANDELION);
        b.facing(1, 1, 1, Blocks.CHEST, Direction.SOUTH);
        b.point("chest", 1, 1, 1);

        // свет и штандарты
        p.hangingLight(b, 2, top, 4);
        p.hangingLight(b, 5, top, 5);
        // With a second floor there is a third hanging light; without one, a torch hangs above the
        // middle quest sign at (4, 3, 7).
        if (two) p.hangingLight(b, 4, top, 2);
        else b.wallTorch(4, 3, D - 2, Direction.NORTH);
        // z=-1 is just outside the north facade: the sign, a wall light under the eaves, and two
        // banners.
        b.decor(3, 2, -1, sign);
        b.point("sign", 3, 2, -1);
        p.wallLight(b, 5, roofY - 1, -1, Direction.NORTH);
        b.decor(1, 3, -1, p.wallBanner(Direction.NORTH));
        b.decor(W - 2, 3, -1, p.wallBanner(Direction.NORTH));

        // второй этаж: лаз с лестницей и спальня
        if (two) {
            // The hole in the second-floor planks and the ladder share the column at x=W-2, z=1,
            // beside the counter.
            b.cut(W - 2, 5, 1);
            b.ladder(W - 2, 1, 6, 1, Direction.WEST);
            b.bed(2, floor2 + 1, 2, Direction.SOUTH, p.bed);
            b.bed(5, floor2 + 1, 2, Direction.SOUTH, p.bedAlt);
            b.facing(6, floor2 + 1, 5, Blocks.CHEST, Direction.WEST);
            b.fillDecor(3, floor2 + 1, 4, 5, floor2 + 1, 4, p.carpet());
            p.hangingLight(b, 4, floor2 + 4, 4);
            p.light(b, 2, floor2 + 1, 6);
        }

        // A step in front of the door at x=4, one block outside the facade.
        p.step(b, 4, 0, -1, Direction.SOUTH);
        return b.build();
    }
}
