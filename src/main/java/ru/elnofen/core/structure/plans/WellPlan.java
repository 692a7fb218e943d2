package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/** A small roofed well: a single water block ringed by a low wall, with corner fence posts and a roof. */
public final class WellPlan {

    private WellPlan() {
    }

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, 3, 3, groundY);
        // Clear the footprint and the ring around it.
        b.clear(1, 6);
        b.clearRing(1, 6);
        b.foundation(p.foundation);
        b.floor(p.wall);
        // Low wall ring around the well.
        b.walls(0, 0, 2, 2, 1, 1, p.wall);
        b.set(1, 0, 1, p.wall); // block under the water
        // Single water source in the centre.
        b.water(1, 1, 1);
        b.point("water", 1, 1, 1);
        if (level >= 2) { // accent blocks beside the water at higher levels
            // These replace the wall-ring blocks on both sides of the water.
            b.set(0, 1, 1, p.accent);
            b.set(2, 1, 1, p.accent);
        }
        // Fence posts at the four corners.
        for (int[] post : new int[][]{{0, 0}, {2, 0}, {0, 2}, {2, 2}}) {
            // Each post spans y=2..3, from the top of the wall ring up to the roof layer.
            b.fill(post[0], 2, post[1], post[0], 3, post[1], p.fence);
        }
        // Roof: filler block in the centre, stairs on the edges, slabs at the corners.
        for (int x = 0; x <= 2; x++) {
            for (int z = 0; z <= 2; z++) {
                boolean ridge = (x == 1) && (z == 1);
                if (ridge) {
                    b.set(x, 4, z, p.roofFiller);
                } else if (x == 1) {
                    // Edge stairs all face the centre cell: the z=0 edge faces south and the z=2
                    // edge faces north.
                    b.stairs(x, 4, z, p.roofStairs, (z == 0) ? Direction.SOUTH : Direction.NORTH);
                } else if (z == 1) {
                    // The x edges also face inward: x=0 faces east and x=2 faces west. Cells on
                    // neither middle row are corners and get slabs.
                    b.stairs(x, 4, z, p.roofStairs, (x == 0) ? Direction.EAST : Direction.WEST);
                } else {
                    b.slab(x, 4, z, p.roofSlab, SlabType.BOTTOM);
                }
            }
        }
        p.roofDecor(b, 1, 5, 1);
        // The beam at y=3 sits between the post tops, just under the y=4 roof. The chain below it
        // hangs straight over the water at y=1.
        b.decor(1, 3, 1, p.strippedLog.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X)); // beam along X above the water
        b.decor(1, 2, 1, Blocks.IRON_CHAIN); // chain hanging from the beam
        p.hangingLight(b, 0, 3, 1);
        if (level >= 2) {
            b.decor(1, 2, 0, Blocks.CAULDRON);
            p.hangingLight(b, 2, 3, 1);
        } else {
            p.eaveLight(b, 2, 3, 1);
        }
        p.flower(b, 0, 2, 1);
        // Door and work share the cell just outside the footprint at z=-1. The gather points flank
        // the well at x=-1 and x=3.
        b.point("door", 1, 1, -1);
        b.point("work", 1, 1, -1);
        b.point("gather", -1, 1, 1);
        b.point("gather", 3, 1, 1);
        return b.build();
    }
}
