package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/** Погост 7x7: ограда из забора (L1) или из стены (L2+),
 * калитка посередине северной стороны. Надгробия — мшистые булыжные стены по сетке,
 * огни на угловых столбах. */
public final class GraveyardPlan {

    private GraveyardPlan() {}

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        final int W = 7;
        final int D = 7;
        StructureBuilder b = new StructureBuilder(origin, facing, W, D, groundY);
        // Level 2 and up fences with wall posts. The gate's IN_WALL flag below uses the same
        // threshold, so the gate sits lowered between walls.
        final Block wall = level >= 2 ? p.wallPost : p.fence; // стена / забор

        b.clear(1, 4);
        b.foundation(p.foundation);
        b.floor(level >= 2 ? Blocks.PODZOL : Blocks.COARSE_DIRT);

        // дорожка от калитки через весь участок
        b.fill(3, 0, 0, 3, 0, D - 1, p.path);

        // ограда
        b.walls(0, 0, W - 1, D - 1, 1, 1, wall);
        // The gate is set after the ring, so it replaces the ring block at the path's north end,
        // x=3.
        b.set(3, 1, 0, p.fenceGate.defaultBlockState()
                .setValue(FenceGateBlock.FACING, Direction.NORTH)
                .setValue(FenceGateBlock.IN_WALL, level >= 2));
        b.point("door", 3, 1, 0);
        p.step(b, 3, 0, -1, Direction.SOUTH);

        // столбы с огнями на углах
        for (int[] c : new int[][]{{0, 0}, {W - 1, 0}, {0, D - 1}, {W - 1, D - 1}}) {
            // Corner columns rise one block above the ring, which is why the corner lights go at
            // y=3.
            b.set(c[0], 2, c[1], wall);
        }
        p.light(b, 0, 3, 0);
        p.light(b, W - 1, 3, 0);
        p.light(b, 0, 3, D - 1);
        p.light(b, W - 1, 3, D - 1);

        // надгробия: сетка 4x3 по обе стороны дорожки, ещё камень в её конце
        for (int gx : new int[]{1, 2, 4, 5}) {
            for (int gz : new int[]{1, 3, 5}) {
                b.replace(gx, 1, gz, Blocks.MOSSY_COBBLESTONE_WALL.defaultBlockState());
                b.point("grave", gx, 1, gz);
            }
        }
        // This headstone takes the south ring block at the path's end, and gets a light on top.
        b.replace(3, 1, D - 1, Blocks.MOSSY_COBBLESTONE_WALL.defaultBlockState());
        p.light(b, 3, 2, D - 1);

        // трава и знамёна на высоком уровне
        if (level >= 2) {
            b.decor(1, 1, 2, p.roofDecor != null ? p.roofDecor
                    : Blocks.SHORT_GRASS.defaultBlockState());
            b.decor(5, 1, 4, Blocks.SHORT_GRASS);
            // At z=D-2=5 these banners stand on the graves at (2,1,5) and (4,1,5).
            b.decor(2, 2, D - 2, p.banner(0));
            b.decor(4, 2, D - 2, p.banner(0));
        }

        // The work and gather points lie on the path, between the grave rows.
        b.point("work", 3, 1, 4);
        b.point("gather", 3, 1, 2);
        b.point("gather", 3, 1, 3);
        return b.build();
    }
}
