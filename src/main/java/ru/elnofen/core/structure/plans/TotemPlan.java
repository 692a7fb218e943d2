package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Totem shrine: a log column on a flat 5×5 platform, taller with each level.
 */
public final class TotemPlan {

    private TotemPlan() {}

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, 5, 5, groundY);
        // Level 1 and below give a 4-block column, level 2 gives 5, level 3 and above gives 6.
        // Everything above the column is placed relative to h.
        int h = level >= 3 ? 6 : level == 2 ? 5 : 4;
        // The clear height follows h, so the crown (h+1) and the light (h+2) stay inside it. At
        // level 3, h=6 puts the light at y=8 and clears up to y=9.
        b.clear(1, h + 3);
        b.foundation(p.foundation);
        b.floor(level >= 2 ? p.wall : p.path);
        // accent blocks in the centre and the four corners
        b.set(2, 0, 2, p.accent);
        for (int[] o : new int[][]{{0, 0}, {4, 0}, {0, 4}, {4, 4}}) b.set(o[0], 0, o[1], p.accent);
        // the log column, alternating plain and stripped logs
        for (int y = 1; y <= h; y++) {
            // Odd heights get plain logs, so the column always starts with a plain log at y=1.
            b.pillar(2, y, 2, (y % 2 == 0) ? p.strippedLog : p.log, Direction.Axis.Y);
        }
        b.set(2, h + 1, 2, p.accent); // crowning block
        p.light(b, 2, h + 2, 2);
        // These hang at y=h, directly under the fence arms set at h+1.
        p.hangingLight(b, 1, h, 2);
        p.hangingLight(b, 3, h, 2);
        // fence arms around the crown
        b.set(1, h + 1, 2, p.fence); b.set(3, h + 1, 2, p.fence);
        b.set(2, h + 1, 1, p.fence); b.set(2, h + 1, 3, p.fence);
        // banner flagpoles
        b.set(0, 1, 0, p.fence); b.decor(0, 2, 0, p.banner(8));
        b.set(4, 1, 0, p.fence); b.decor(4, 2, 0, p.banner(8));
        // log post carrying the bell
        b.fill(4, 1, 4, 4, 3, 4, p.log);
        b.set(3, 3, 4, p.fence);
        // Stacked in the x=3, z=4 column beside the log post: chest at y=1, bell at y=2, fence at
        // y=3.
        b.bell(3, 2, 4, Direction.NORTH, true);
        // campfire on a wall block
        b.set(0, 0, 4, p.wall);
        b.campfire(0, 1, 4, Direction.NORTH);
        if (level >= 2) {
            b.decor(4, 1, 2, Blocks.POTTED_POPPY);
            b.decor(0, 1, 2, p.pottedSapling);
        }
        if (level >= 3) {
            b.decor(2, 1, 4, p.roofDecor != null ? p.roofDecor : p.carpet()); // mat by the bell
            b.decor(2, 1, 0, p.carpet()); // mat at the entrance
        }
        b.decor(3, 1, 4, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH));
        b.point("chest", 3, 1, 4);
        b.decor(1, 1, 4, Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
        b.point("barrel", 1, 1, 4);
        b.point("door", 2, 1, 0);
        for (int[] g : new int[][]{{1, 1}, {3, 1}, {1, 3}, {3, 3}}) b.point("gather", g[0], 1, g[1]);
        for (int[] c : new int[][]{{2, 1}, {1, 2}, {3, 2}, {2, 3}}) b.point("ceremony", c[0], 1, c[1]);
        // Both heal points share cells with the west and east ceremony points.
        b.point("heal", 1, 1, 2);
        b.point("heal", 3, 1, 2);
        return b.build();
    }
}
