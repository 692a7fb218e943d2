package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * An 11×9 warehouse hall with a chest wall along the back, stacked barrels and a loft reached by ladder.
 * Level 2 adds iron-barred windows and a cellar; level 3 adds accent corners and a second cellar chest row.
 */
public final class WarehousePlan {

    public static final int W = 11;
    public static final int D = 9;

    private static final int WALL_H = 5;       // loft floor at y=5
    private static final int ROOF_Y = WALL_H + 1;

    private WarehousePlan() {}

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, W, D, groundY);
        Block window = level >= 2 ? Blocks.IRON_BARS : p.window;
        BlockState barrelUp = Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP);

        // ROOF_Y + 5 = 11.
        b.clear(1, ROOF_Y + 5);
        b.clearRing(1, ROOF_Y + 5);
        b.foundation(p.foundation);
        b.floor(p.floor);
        b.walls(0, 0, W - 1, D - 1, 1, WALL_H, p.wall);
        b.corners(0, 0, W - 1, D - 1, 1, WALL_H, level >= 3 ? p.accent : p.wallPost);
        // windows on all four walls
        b.window(2, 2, 0, window);
        b.window(8, 2, 0, window);
        b.window(2, 4, 0, window);
        b.window(8, 4, 0, window);
        b.window(0, 2, 2, window);
        b.window(0, 2, 6, window);
        b.window(10, 2, 2, window);
        b.window(10, 2, 6, window);
        b.window(2, 2, 8, window);
        b.window(5, 3, 8, window);
        b.window(8, 2, 8, window);
        // shutters on the north, west and east walls
        HouseKit.shutters(b, p, level, W, D, Direction.NORTH, 1, 3, 7, 9);
        HouseKit.shutters(b, p, level, W, D, Direction.WEST, 1, 3, 5, 7);
        HouseKit.shutters(b, p, level, W, D, Direction.EAST, 1, 3, 5, 7);
        // front door with step, sign and facade lights
        b.door(5, 0, Direction.NORTH, p.door);
        p.step(b, 5, 0, -1, Direction.SOUTH);
        p.signboard(b, 5, 3, -1, Direction.NORTH);
        p.facadeLight(b, 4, 5);
        p.facadeLight(b, 6, 5);
        HouseKit.gableX(b, p, W, D, WALL_H + 1, p.wall);   // gabled roof over the attic
        HouseKit.attic(b, W, D, WALL_H + 1, 2);
        // The loft covers x 1..9 except (9,5,1), which stays open above the ladder at x=9, z=1.
        b.fill(1, WALL_H, 1, 8, WALL_H, 7, p.planks);                // loft floor, open above the ladder
        b.fill(9, WALL_H, 2, 9, WALL_H, 7, p.planks);
        // Rungs run from y=1 to WALL_H-1 = 4, ending just under the loft opening.
        b.ladder(9, 1, WALL_H - 1, 1, Direction.SOUTH);
        // chest wall along the back: two rows, the middle column keeps only the lower chest
        for (int x = 1; x <= 9; x++) {
            b.facing(x, 1, 7, Blocks.CHEST, Direction.NORTH);
            b.point("chest", x, 1, 7);
            if (x != 5) {
                b.facing(x, 2, 7, Blocks.CHEST, Direction.NORTH);
                b.point("chest", x, 2, 7);
                if (x % 2 == 1) b.point("frame_up", x, 3, 7);
            } else {
                b.point("frame_north", x, 2, 7);
            }
        }
        // west wall: stacked barrels and hay; east side: fences from level 2, otherwise barrels
        for (int z = 2; z <= 5; z++) {
            b.set(1, 1, z, barrelUp);
            b.point("barrel", 1, 1, z);
            if (z % 2 == 0) {
                b.set(1, 2, z, barrelUp);
                b.point("barrel", 1, 2, z);
            } else {
                b.set(1, 2, z, Blocks.HAY_BLOCK);
                b.point("frame_east", 2, 1, z);
            }
            // From level 2, x=9, z=2..5 is the cellar stairwell. The east barrels give way to a
            // fence line at x=8 beside it.
            if (level >= 2) {
                b.set(8, 1, z, p.fence);
            } else {
                b.set(9, 1, z, barrelUp);
                b.point("barrel", 9, 1, z);
            }
        }
        b.set(2, 1, 1, Blocks.HAY_BLOCK);
        b.trapdoor(3, 1, 1, p.trapdoor, Direction.EAST, Half.BOTTOM, true);
        b.trapdoor(7, 1, 1, p.trapdoor, Direction.WEST, Half.BOTTOM, true);
        // From level 2 the lectern desk is in the cellar. At level 1 it stands in the hall at
        // (5,1,5).
        if (level >= 2) {
            cellar(b, p, level, barrelUp);
        } else {
            b.set(8, 1, 1, Blocks.HAY_BLOCK);
            b.facing(5, 1, 5, Blocks.LECTERN, Direction.NORTH);
            b.point("lectern", 5, 1, 5);
            b.point("desk", 5, 1, 4);
        }
        // These carpets flank the level-1 lectern spot at (5,1,5).
        b.decor(4, 1, 5, Blocks.CARPET.blue());
        b.decor(6, 1, 5, Blocks.CARPET.blue());
        b.set(4, 1, 6, Blocks.BOOKSHELF);
        b.set(6, 1, 6, Blocks.BOOKSHELF);
        b.set(4, 2, 6, Blocks.BOOKSHELF);
        b.set(6, 2, 6, Blocks.BOOKSHELF);
        b.point("work", 5, 1, 2);
        // guard points outside the door
        b.point("guard", 3, 1, -1);
        b.point("guard", 7, 1, -1);
        b.point("post", 5, 1, 1);
        // hanging lights under the loft floor
        p.hangingLight(b, 3, WALL_H - 1, 3);
        p.hangingLight(b, 7, WALL_H - 1, 3);
        p.hangingLight(b, 5, WALL_H - 1, 5);
        // exterior: banners, roof flowers and eaves
        p.banner(b, 2, WALL_H - 2, -1, Direction.NORTH, level >= 2);
        p.banner(b, 8, WALL_H - 2, -1, Direction.NORTH, level >= 2);
        // This banner is inside, on the back wall at z = D-2 = 7, one above the chest-wall frame
        // points.
        p.banner(b, 5, WALL_H - 1, D - 2, Direction.NORTH, level >= 3);
        p.flower(b, 1, WALL_H + 1, 1);
        p.flower(b, 8, WALL_H + 1, D - 2);
        HouseKit.eaves(b, p, W, WALL_H + 1);
        p.runner(b, 5, 1, 4, 2);
        return b.build();
    }

    /**
     * The cellar below the hall from level 2: a stair down the east side, chest rows, barrels and a
     * lectern desk between bookshelves.
     */
    private static void cellar(StructureBuilder b, Palette p, int level, BlockState barrelUp) {
        // Cellar rooms span y=-3..-1 below the hall floor at y=0. Their floor is at CY-1 = -4.
        final int CY = -3;   // cellar floor level
        final int HEAD = -1; // ceiling level
        b.clear(1, CY, 1, 9, HEAD, 7);
        // The floor covers the whole footprint at y=-4, so the cellar walls at y=-3..-1 stand on
        // it.
        b.fill(0, CY - 1, 0, W - 1, CY - 1, D - 1, p.floor);
        b.walls(0, 0, W - 1, D - 1, CY, HEAD, p.wall);
        b.corners(0, 0, W - 1, D - 1, CY, HEAD, level >= 3 ? p.accent : p.wallPost);
        // stairwell at x=9 descending southward, with wall blocks filling in under the steps
        b.cut(9, 0, 3);
        b.cut(9, 0, 4);
        // Each step drops one block per block south, from (y=0, z=2) to (y=-3, z=5), and lands at
        // cellar floor level.
        b.stairs(9, 0, 2, p.wallStairs, Direction.SOUTH, Half.BOTTOM);
        b.stairs(9, -1, 3, p.wallStairs, Direction.SOUTH, Half.BOTTOM);
        b.stairs(9, -2, 4, p.wallStairs, Direction.SOUTH, Half.BOTTOM);
        b.stairs(9, -3, 5, p.wallStairs, Direction.SOUTH, Half.BOTTOM);
        // Fills every cell below each step down to y=-3: three under z=2, two under z=3 and one
        // under z=4.
        b.set(9, CY + 2, 2, p.wall);
        b.set(9, CY + 1, 3, p.wall);
        b.set(9, CY, 4, p.wall);
        b.set(9, CY + 1, 2, p.wall);
        b.set(9, CY, 3, p.wall);
        b.set(9, CY, 2, p.wall);
        b.set(8, CY + 3, 1, p.fence); // railing beside the stair top
        // chests along the back wall (two rows at level 3) and along the front wall
        for (int x = 1; x <= 8; x++) {
            b.facing(x, CY, 7, Blocks.CHEST, Direction.NORTH);
            b.point("chest", x, CY, 7);
            if (level >= 3) {
                b.facing(x, CY + 1, 7, Blocks.CHEST, Direction.NORTH);
                b.point("chest", x, CY + 1, 7);
            }
            if (x % 2 == 1) b.point("frame_up", x, level >= 3 ? CY + 2 : CY + 1, 7);
            if (x <= 7 && x != 5) {
                b.facing(x, CY, 1, Blocks.CHEST, Direction.SOUTH);
                b.point("chest", x, CY, 1);
            }
        }
        // west wall barrels, double-stacked on even rows
        for (int z = 2; z <= 6; z++) {
            b.set(1, CY, z, barrelUp);
            b.point("barrel", 1, CY, z);
            if (z % 2 == 0) {
                b.set(1, CY + 1, z, barrelUp);
                b.point("barrel", 1, CY + 1, z);
            }
        }
        // lectern desk between bookshelves, with carpets
        b.facing(5, CY, 4, Blocks.LECTERN, Direction.NORTH);
        b.point("lectern", 5, CY, 4);
        b.point("desk", 5, CY, 3);
        b.set(4, CY, 5, Blocks.BOOKSHELF);
        b.set(6, CY, 5, Blocks.BOOKSHELF);
        b.set(5, CY, 5, Blocks.CHISELED_BOOKSHELF);
        b.decor(5, CY, 2, Blocks.CARPET.blue());
        b.decor(3, CY, 3, Blocks.CARPET.blue());
        b.decor(7, CY, 3, Blocks.CARPET.blue());
        // lights under the ceiling
        p.hangingLight(b, 3, HEAD, 3);
        p.hangingLight(b, 7, HEAD, 3);
        p.hangingLight(b, 5, HEAD, 5);
        b.wallTorch(9, CY + 2, 6, Direction.WEST);
        b.wallTorch(1, CY + 2, 4, Direction.EAST);
    }
}
