/*
 * Lays out a fenced 9×9 woodlot as a StructurePlan by issuing placement calls to one
 * StructureBuilder and returning its build result. The Palette supplies most block choices, and
 * the level argument switches between the base and upgraded layouts. From level 2, the fence sits
 * on palette wall blocks instead of coarse dirt, and the wood yard gains a second log layer, a
 * campfire seat and a composter.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Open-air woodlot: a fenced 9×9 grove of sapling points with a small lean-to store and a wood yard.
 */
public final class TreeFarmPlan {

    private TreeFarmPlan() {}

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, 9, 9, groundY);
        Block fence = p.fence;
        b.clear(1, 3);
        b.foundation(p.foundation);
        b.floor(Blocks.GRASS_BLOCK);
        // fence perimeter with a front gate
        b.walls(0, 0, 8, 8, 0, 0, level >= 2 ? p.wall : Blocks.COARSE_DIRT);
        // The fence ring at y=1 runs on top of the y=0 base ring and also covers (4,1,0), so the
        // gate is set only after it.
        b.walls(0, 0, 8, 8, 1, 1, fence);
        BlockState gate = p.fenceGate.defaultBlockState()
                .setValue(FenceGateBlock.FACING, Direction.NORTH)
                .setValue(FenceGateBlock.IN_WALL, false);
        b.set(4, 1, 0, gate);
        b.point("door", 4, 1, 0);
        // The step sits at z=-1, one block outside the perimeter in front of the gate.
        p.step(b, 4, 0, -1, Direction.SOUTH);
        // sapling grid, leaving the cell behind the gate free
        for (int x = 1; x <= 7; x += 3) for (int z = 1; z <= 7; z += 3) {
            if (x == 4 && z == 1) continue;
            b.set(x, 0, z, Blocks.DIRT);
            b.decor(x, 1, z, p.sapling);
            b.point("sapling", x, 1, z);
        }
        // lean-to store on the east fence: chest, hay and barrel under a slab roof
        b.facing(8, 1, 3, Blocks.CHEST, Direction.WEST);
        b.point("chest", 8, 1, 3);
        b.set(8, 1, 4, Blocks.HAY_BLOCK);
        b.facing(8, 1, 5, Blocks.BARREL, Direction.UP);
        // Planks at y=2 cover all three store blocks (z=3..5); above them, at y=3, bottom slabs at
        // z=3 and z=5 flank a plank block at z=4, which carries the light at y=4.
        b.fill(8, 2, 3, 8, 2, 5, p.planks);
        b.slab(8, 3, 3, p.roofSlab, SlabType.BOTTOM);
        b.set(8, 3, 4, p.planks);
        b.slab(8, 3, 5, p.roofSlab, SlabType.BOTTOM);
        p.light(b, 8, 4, 4);
        // lantern posts at the corners
        for (int[] lp : new int[][]{{0, 0}, {8, 0}, {0, 8}, {8, 8}}) {
            // Each corner post stacks a fence at y=2 on the y=1 fence ring, and its light goes at
            // y=3.
            b.set(lp[0], 2, lp[1], fence);
            p.light(b, lp[0], 3, lp[1]);
        }
        // wood yard
        b.decor(5, 1, 2, p.strippedLog.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y));
        b.decor(6, 1, 5, p.log.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
        b.decor(7, 1, 5, p.log.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
        if (level >= 2) { // stacked logs, a campfire on hay with stair benches, and a composter
            // These logs sit on the y=1 logs at (6,5) and (7,5), doubling the pile.
            b.decor(6, 2, 5, p.log.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
            b.decor(7, 2, 5, p.log.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
            b.decor(2, 1, 6, Blocks.HAY_BLOCK);
            b.decor(2, 2, 6, Blocks.CAMPFIRE.defaultBlockState()
                    .setValue(CampfireBlock.FACING, Direction.NORTH).setValue(CampfireBlock.LIT, true));
            b.decor(3, 1, 6, p.stairs.defaultBlockState().setValue(StairBlock.FACING, Direction.WEST));
            b.decor(1, 1, 6, p.stairs.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST));
            b.decor(5, 1, 3, Blocks.COMPOSTER);
        }
        // work points around the grove
        for (int[] w : new int[][]{{2, 4}, {6, 2}, {4, 6}}) b.point("work", w[0], 1, w[1]);
        // roofDecor is optional; when it is null, both extra decorations are skipped.
        if (p.roofDecor != null) {
            b.decor(2, 1, 2, p.roofDecor);
            b.decor(6, 1, 6, p.roofDecor);
        }
        return b.build();
    }
}
