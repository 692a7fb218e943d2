/*
 * Plans a 7 by 5 infirmary with fixed walls three high, a gable roof running along x at y4, and a
 * centre facade door at x 3. The level raises the detail: shutters and iron-barred gable openings
 * plus a third bed from level 2, and light-blue glass, a chiseled bookshelf and white banners
 * outside at level 3. The Palette's lanternLight switches between hanging lights and wall torches.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

public final class InfirmaryPlan {

    private InfirmaryPlan() {}

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, 7, 5, groundY);
        // Light-blue glass replaces the palette window only at level 3 and up. The beds and carpet
        // are always white.
        Block window = level >= 3 ? Blocks.STAINED_GLASS_PANE.lightBlue() : p.window;
        Block bed = Blocks.BED.white();
        BlockState carpet = Blocks.CARPET.white().defaultBlockState();

        b.clear(1, 8);
        b.clearRing(1, 8);
        b.foundation(p.foundation);
        HouseKit.box(b, p, 7, 5, 3, level, p.planks);

        b.window(1, 2, 0, window);
        b.window(5, 2, 0, window);
        b.window(0, 2, 2, window);
        b.window(6, 2, 2, window);
        b.window(1, 2, 4, window);
        b.window(3, 2, 4, window);
        b.window(5, 2, 4, window);
        // Shutter positions fall between the window columns on each wall, and shutters only
        // appears from level 2.
        HouseKit.shutters(b, p, level, 7, 5, Direction.NORTH, 0, 2, 4, 6);
        HouseKit.shutters(b, p, level, 7, 5, Direction.SOUTH, 0, 2, 4, 6);
        HouseKit.shutters(b, p, level, 7, 5, Direction.WEST, 1, 3);
        HouseKit.shutters(b, p, level, 7, 5, Direction.EAST, 1, 3);
        HouseKit.facade(b, p, 3, 3);
        HouseKit.gableX(b, p, 7, 5, 4, p.houseWall);
        // The openings sit in the gable ends at y5, above the wall top at y3.
        if (level >= 2) {
            b.window(0, 5, 2, Blocks.IRON_BARS);
            b.window(6, 5, 2, Blocks.IRON_BARS);
        }

        b.bed(1, 1, 2, Direction.SOUTH, bed);
        b.bed(5, 1, 2, Direction.SOUTH, bed);
        if (level >= 2) {
            b.bed(3, 1, 3, Direction.EAST, bed);
        }
        // Work points sit beside the beds and on the carpet aisle at x 3.
        b.point("work", 2, 1, 2);
        b.point("work", 4, 1, 2);
        b.point("work", 2, 1, 3);
        b.decor(3, 1, 1, carpet);
        b.decor(3, 1, 2, carpet);
        b.facing(1, 1, 1, Blocks.CHEST, Direction.SOUTH);
        b.point("chest", 1, 1, 1);
        b.decor(2, 1, 1, Blocks.BREWING_STAND);
        // Cauldron level 3 is the fullest state of a layered cauldron.
        b.set(4, 1, 1, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
        if (level >= 3) {
            b.facing(5, 1, 1, Blocks.CHISELED_BOOKSHELF, Direction.SOUTH);
        } else {
            b.facing(5, 1, 1, Blocks.BARREL, Direction.UP);
        }
        // With lanterns there are two hanging lights over the aisle. Without them there are three
        // wall torches, two on the front wall and one facing north near the back.
        if (p.lanternLight()) {
            p.hangingLight(b, 2, 3, 2);
            p.hangingLight(b, 4, 3, 2);
        } else {
            b.wallTorch(2, 3, 1, Direction.SOUTH);
            b.wallTorch(4, 3, 1, Direction.SOUTH);
            b.wallTorch(3, 3, 3, Direction.NORTH);
        }
        // White wall banners hang outside the front wall at z -1 beside the door. The palette
        // banners after them go on the inner back wall at z 3.
        if (level >= 3) {
            b.decor(1, 3, -1, Blocks.WALL_BANNER.white().defaultBlockState().setValue(WallBannerBlock.FACING, Direction.NORTH));
            b.decor(5, 3, -1, Blocks.WALL_BANNER.white().defaultBlockState().setValue(WallBannerBlock.FACING, Direction.NORTH));
        }
        p.banner(b, 1, 3, 3, Direction.NORTH, false);
        p.banner(b, 5, 3, 3, Direction.NORTH, false);

        p.flower(b, 1, 2, 1);
        p.flower(b, 5, 2, 1);
        HouseKit.eaves(b, p, 7, 4);
        return b.build();
    }
}
