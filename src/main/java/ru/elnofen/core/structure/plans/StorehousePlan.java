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
 * The village storehouse: a 7x5 house under a gable roof with chests, barrels and hay on the
 * ground floor and a loft reached by a ladder.
 */
public final class StorehousePlan {

    private StorehousePlan() {}

    public static StructurePlan build(Palette p, BlockPos origin, Direction front, int floorY, int level) {
        // A fixed seed of 0 gives every call with equal arguments the same mirroring.
        return build(p, origin, front, floorY, level, 0L);
    }

    public static StructurePlan build(Palette p, BlockPos origin, Direction front, int floorY, int level, long seed) {
        StructureBuilder b = new StructureBuilder(origin, front, 7, 5, floorY);

        // Set before anything is placed, so every placement below goes through the same mirror
        // setting.
        b.mirror(HouseKit.mirrored(seed));
        Block pane = level >= 3 ? Blocks.IRON_BARS : p.window;
        BlockState barrelUp = Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP);

        b.clear(1, 9);
        b.clearRing(1, 9);

        // Foundation, walls and windows; iron bars instead of glass from level 3.
        b.foundation(p.foundation);
        HouseKit.box(b, p, 7, 5, 4, level, p.wall);
        b.window(1, 2, 0, pane);
        b.window(5, 2, 0, pane);
        b.window(0, 2, 2, pane);
        b.window(6, 2, 2, pane);
        b.window(0, 4, 2, pane);
        b.window(6, 4, 2, pane);
        b.window(1, 2, 4, pane);
        b.window(5, 2, 4, pane);
        // Shutters at x 0, 2 and 4, 6 flank the windows at x 1 and 5. On the sides, z 1 and 3
        // flank the windows at z 2.
        HouseKit.shutters(b, p, level, 7, 5, Direction.NORTH, 0, 2, 4, 6);
        HouseKit.shutters(b, p, level, 7, 5, Direction.SOUTH, 0, 2, 4, 6);
        HouseKit.shutters(b, p, level, 7, 5, Direction.WEST, 1, 3);
        HouseKit.shutters(b, p, level, 7, 5, Direction.EAST, 1, 3);

        // Double door with steps, a signboard and a facade light.
        b.door(3, 0, Direction.NORTH, p.door);
        b.door(4, 0, Direction.NORTH, p.door);
        p.step(b, 3, 0, -1, Direction.SOUTH);
        p.step(b, 4, 0, -1, Direction.SOUTH);
        p.signboard(b, 4, 3, -1, Direction.NORTH);
        p.facadeLight(b, 3, 4);
        // From level 3 the gable matches the p.wall used by the box below. Otherwise it uses the
        // house wall block.
        HouseKit.gableX(b, p, 7, 5, 5, level >= 3 ? p.wall : p.houseWall);
        HouseKit.attic(b, 7, 5, 5, 2);
        // The loft floor covers only the back half (z 2..3). The front row z 1 stays open to the
        // roof.
        b.fill(1, 3, 2, 5, 3, 3, p.planks);           // loft floor
        b.ladder(3, 1, 4, 3, Direction.NORTH);

        // Chests along the back, with frame points above them; stacked barrels at the front.
        for (int i : new int[]{1, 2, 4, 5}) {
            // x 3 is skipped so the centre of the back row stays free.
            b.facing(i, 1, 3, Blocks.CHEST, Direction.NORTH);
            b.point("chest", i, 1, 3);
            b.point("frame_up", i, 2, 3);
        }
        // Two barrels stacked at each front corner, each with its own point.
        b.set(1, 1, 1, barrelUp); b.set(1, 2, 1, barrelUp);
        b.set(5, 1, 1, barrelUp); b.set(5, 2, 1, barrelUp);
        b.point("barrel", 1, 1, 1); b.point("barrel", 1, 2, 1);
        b.point("barrel", 5, 1, 1); b.point("barrel", 5, 2, 1);

        // Frame points beside the barrels.
        b.point("frame_east", 2, 1, 1);
        b.point("frame_west", 4, 1, 1);

        // Hay bales and open trapdoors by the barrels.
        b.point("frame_south", 1, 2, 2);
        b.point("frame_south", 5, 2, 2);
        b.set(1, 1, 2, Blocks.HAY_BLOCK);
        b.set(5, 1, 2, Blocks.HAY_BLOCK);
        b.trapdoor(2, 2, 1, p.trapdoor, Direction.SOUTH, Half.BOTTOM, true);
        b.trapdoor(4, 2, 1, p.trapdoor, Direction.SOUTH, Half.BOTTOM, true);

        // Loft: a barrel, a hay bale and open trapdoors.
        b.set(2, 4, 3, barrelUp);
        b.point("barrel", 2, 4, 3);
        b.point("frame_south", 2, 4, 2);
        b.set(5, 4, 3, Blocks.HAY_BLOCK);
        b.trapdoor(1, 4, 3, p.trapdoor, Direction.SOUTH, Half.BOTTOM, true);
        b.trapdoor(4, 4, 2, p.trapdoor, Direction.SOUTH, Half.BOTTOM, true);

        // Lights, a hanging light for lantern palettes, the work point and the guard points.
        p.light(b, 1, 3, 1);
        p.light(b, 5, 3, 1);
        if (p.lanternLight()) p.hangingLight(b, 3, 6, 2);
        b.point("work", 3, 1, 2);
        b.point("guard", 2, 1, -1);
        b.point("guard", 5, 1, -1);

        // Banners at the front corners.
        p.banner(b, 1, 3, -1, Direction.NORTH, level >= 3);
        p.banner(b, 5, 3, -1, Direction.NORTH, level >= 3);
        // A banner in the loft, and flowers.
        p.banner(b, 4, 4, 3, Direction.NORTH, level >= 2);
        p.flower(b, 1, 4, 2);
        // This flower stands on the loft hay bale at (5, 4, 3).
        p.flower(b, 5, 5, 3);
        HouseKit.eaves(b, p, 7, 5);

        p.runner(b, 3, 1, 4, 2);

        return b.build();
    }
}
