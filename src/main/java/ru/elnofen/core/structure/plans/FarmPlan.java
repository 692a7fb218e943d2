/*
 * Lays out an 11x9 farm plot on a StructureBuilder and returns b.build(). It places a dirt floor
 * and border, crop rows split by a water channel, a gated rail ring, a slab-roofed shed over
 * x=7..10, z=0..2, and a scarecrow. The seedless build passes seed 0, and the seed only reaches
 * HouseKit.mirrored to decide whether the builder mirrors the layout. Level picks materials and
 * extras: wall posts replace the fence at 3, crops vary through cropFor, and level 3 adds a
 * covered well over x=0..2, z=0..2, so some crops and a corner light post skip those cells.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Ферма 11x9: огороженные грядки с оросительным каналом, навес с сеном и
 * сундуком, пугало. На третьем уровне — каменная ограда и крытый колодец.
 */
public final class FarmPlan {

    private FarmPlan() {
    }

    /** Ферма без зеркалирования. */
    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        return build(p, origin, facing, groundY, level, 0L);
    }

    /** С {@code seed}: зеркалит план. */
    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level,
                                      long seed) {
        StructureBuilder b = new StructureBuilder(origin, facing, 11, 9, groundY);
        b.mirror(HouseKit.mirrored(seed));
        // At level 3 the rail becomes wall posts, and the gate below is set IN_WALL at the same
        // level so it matches the wall's lower height.
        Block rail = level >= 3 ? p.wallPost : p.fence;
        Block post = p.post();
        Block wall = p.wall;

        b.clear(1, 6);
        b.clearRing(1, 6);
        b.foundation(p.foundation);
        b.floor(Blocks.DIRT);

        // бордюр по периметру
        b.walls(0, 0, 10, 8, 0, 0, wall);
        // тропы вдоль северной и южной кромки
        b.fill(1, 0, 1, 9, 0, 1, Blocks.DIRT_PATH);
        b.fill(1, 0, 7, 9, 0, 7, Blocks.DIRT_PATH);
        // грядки в рядах 2, 3, 5, 6
        for (int row : new int[]{2, 3, 5, 6}) {
            for (int col = 1; col <= 9; col++) {
                if (row == 2 && col >= 7) {
                    continue; // под навесом
                }
                if (row == 6 && col == 5) {
                    continue; // место пугала
                }
                // под колодцем
                if (level >= 3 && row == 2 && col == 2) {
                    continue;
                }
                // Growth stage is (col*3 + row*5 + level) mod 8, which scatters ages 0..7 across
                // the field. For example, col 1, row 2, level 1 gives 3+10+1=14, stage 6.
                b.crop(col, 0, row, cropFor(level, col, row), (col * 3 + row * 5 + level) % 8);
            }
        }
        // оросительный канал
        for (int col = 1; col <= 9; col++) {
            // Row 4 is never planted, so every cell from col 1 to 9 becomes water. The slab at
            // (5,1,4) sits on the gate's x=5 line.
            b.replace(col, 0, 4, Blocks.WATER.defaultBlockState());
        }
        b.slab(5, 1, 4, p.slab);

        // ограда с калиткой
        b.walls(0, 0, 10, 8, 1, 1, rail);
        BlockState gate = p.fenceGate.defaultBlockState()
                .setValue(FenceGateBlock.FACING, Direction.NORTH)
                .setValue(FenceGateBlock.IN_WALL, level >= 3);
        b.set(5, 1, 0, gate);
        b.point("door", 5, 1, 0);
        p.step(b, 5, 0, -1, Direction.SOUTH);

        // фонарные столбы у калитки и по углам
        lightPost(b, p, 4, 0, level);
        lightPost(b, p, 6, 0, level);
        lightPost(b, p, 0, 8, level);
        lightPost(b, p, 10, 8, level);
        // The (0,0) corner light post is left out at level 3 because the well puts one of its wall
        // posts there.
        if (level < 3) {
            lightPost(b, p, 0, 0, level);
        }
        p.light(b, 0, 2, 4);
        p.light(b, 10, 2, 4);
        // столбы навеса
        for (int[] pillar : new int[][]{{7, 0}, {10, 0}, {7, 2}, {10, 2}}) {
            b.set(pillar[0], 0, pillar[1], wall);
            b.fill(pillar[0], 1, pillar[1], pillar[0], 3, pillar[1], post);
        }

        // пол и крыша навеса
        b.fill(8, 0, 1, 9, 0, 2, p.planks);
        for (int x = 7; x <= 10; x++) {
            for (int z = 0; z <= 2; z++) {
                b.slab(x, 4, z, p.roofSlab);
            }
        }

        // сено и компостер под навесом
        b.set(8, 1, 0, Blocks.HAY_BLOCK);
        b.set(9, 1, 0, Blocks.HAY_BLOCK);
        b.pillar(9, 2, 0, Blocks.HAY_BLOCK, Direction.Axis.X);
        b.set(10, 1, 1, Blocks.COMPOSTER.defaultBlockState().setValue(ComposterBlock.LEVEL, 3));

        // сундук для урожая
        b.facing(9, 1, 2, Blocks.CHEST, Direction.NORTH);
        b.point("chest", 9, 1, 2);
        if (level >= 2) {
            b.facing(8, 1, 2, Blocks.BARREL, Direction.UP);
            p.hangingLight(b, 9, 3, 1);
            b.decor(8, 2, 0, Blocks.POTTED_DANDELION);
        } else {
            b.wallTorch(9, 2, 1, Direction.SOUTH);
        }
        // The iron bars sit directly above the composter at (10,1,1).
        if (level >= 3) {
            b.set(10, 2, 1, Blocks.IRON_BARS);
        }
        p.signboard(b, 7, 2, -1, Direction.NORTH);

        // пугало из забора с тыквой
        b.set(5, 0, 6, Blocks.COARSE_DIRT);
        b.fill(5, 1, 6, 5, 3, 6, p.fence);
        b.set(4, 3, 6, p.fence);
        b.set(6, 3, 6, p.fence);
        b.facing(5, 4, 6, Blocks.CARVED_PUMPKIN, Direction.NORTH);

        if (level >= 2) {
            b.stairs(9, 1, 7, p.stairs, Direction.SOUTH, Half.BOTTOM);
        }
        if (level >= 3) {
            b.stairs(1, 1, 7, p.stairs, Direction.SOUTH, Half.BOTTOM);
            // крытый колодец в северо-западном углу
            for (int[] post2 : new int[][]{{0, 0}, {2, 0}, {0, 2}, {2, 2}}) {
                b.set(post2[0], 0, post2[1], p.wall);
                b.fill(post2[0], 1, post2[1], post2[0], 3, post2[1], p.wallPost);
            }
            b.set(1, 0, 1, p.wall);
            b.set(1, 1, 1, Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3));
            b.hipRoof(0, 0, 2, 2, 4, p.wallStairs, p.wall, 0);
            p.hangingLight(b, 1, 3, 1);
        }

        b.point("work", 3, 1, 1);
        b.point("work", 7, 1, 7);

        // знамёна у калитки, лицом к дороге
        p.banner(b, 4, 2, -1, Direction.NORTH, level >= 3);
        p.banner(b, 6, 2, -1, Direction.NORTH, level >= 3);

        p.eaveLight(b, 8, 3, 1);
        return b.build();
    }

    /** Level 1 grows wheat only; later levels rotate crops. */
    private static Block cropFor(int level, int col, int row) {
        // Checks run in order. Level 1, or rows 2 and 3, give wheat. At level 3, row 6 is beetroot
        // and row 5 alternates carrots on even columns with potatoes on odd ones. Level 2 keeps
        // carrots in row 5 and potatoes in row 6, and level 3, col 4, row 5 gives carrots.
        if (level == 1 || row <= 3) {
            return Blocks.WHEAT;
        }
        if (level >= 3 && row == 6) {
            return Blocks.BEETROOTS;
        }
        if (level >= 3) {
            return (col % 2 == 0) ? Blocks.CARROTS : Blocks.POTATOES;
        }
        return (row == 5) ? Blocks.CARROTS : Blocks.POTATOES;
    }

    private static void lightPost(StructureBuilder b, Palette p, int x, int z, int level) {
        // Both variants fill y=1..2, so the light always goes at y=3 on top.
        if (level >= 3) {
            b.set(x, 1, z, p.wall);
            b.set(x, 2, z, p.accent);
        } else {
            b.fill(x, 1, z, x, 2, z, p.post());
        }
        p.light(b, x, 3, z);
    }
}
