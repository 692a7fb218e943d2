package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

// Рыночная площадь, ступени 1-3: две лавки под навесами и задний прилавок.
public final class MarketPlan {

    private MarketPlan() {}

    public static StructurePlan build(Palette palette, BlockPos origin, Direction forward, int pad, int tier) {
        return build(palette, origin, forward, pad, tier, 0L);
    }

    // The seed decides the mirror and may swap the hay and barrel of the back
    // counter for a barrel with a cauldron on top.
    public static StructurePlan build(Palette palette, BlockPos origin, Direction forward,
                                      int pad, int tier, long seed) {
        // The footprint is 7 by 7 (x and z 0-6), with the entrance at (3,0).
        StructureBuilder b = new StructureBuilder(origin, forward, 7, 7, pad);
        b.mirror(HouseKit.mirrored(seed));
        Block wool = palette.wool; // шерсть палитры для навесов
        Block whiteWool = Blocks.WOOL.white();

        b.clear(1, 5);
        b.clearRing(1, 5);
        b.foundation(palette.foundation);
        b.floor(palette.path);
        if (tier >= 2) {
            b.walls(0, 0, 6, 6, 0, 0, palette.wall); // обвод площади
            b.set(3, 0, 3, palette.accent);          // центр площади
        }

        // For x0=0 facing EAST the canopy is at x0, the counter at x1 and the merchant at x2. For
        // x0=5 facing WEST they are at x6, x5 and x4. Both stalls span z1-3 and the merchant
        // stands at z2.
        stall(b, palette, 0, 1, Direction.EAST, wool, whiteWool); // навес слева
        stall(b, palette, 5, 1, Direction.WEST, wool, whiteWool); // зеркально

        // Задний прилавок под навесом.
        for (int gx = 2; gx <= 4; gx++) {
            b.slab(gx, 1, 5, palette.slab, SlabType.BOTTOM);
            b.slab(gx, 3, 6, palette.slab, SlabType.TOP);
            b.slab(gx, 3, 5, palette.slab, SlabType.TOP);
            // Even x (2 and 4) take the palette wool and x3 takes white, so the awning alternates.
            b.set(gx, 3, 4, gx % 2 == 0 ? wool : whiteWool);
        }
        b.fill(2, 1, 6, 2, 2, 6, palette.fence);
        b.fill(4, 1, 6, 4, 2, 6, palette.fence);
        // Back counter centre: barrel with a cauldron for some seeds,
        // otherwise hay with a barrel on top.
        if (seed != 0L && (HouseKit.mix(seed) >>> 12 & 1L) != 0L) {
            b.set(3, 1, 6, Blocks.BARREL);
            b.decor(3, 2, 6, Blocks.CAULDRON);
        } else {
            b.set(3, 1, 6, Blocks.HAY_BLOCK);
            b.set(3, 2, 6, Blocks.BARREL);
        }
        palette.flower(b, 2, 2, 5);
        palette.flower(b, 4, 2, 5);
        // x3 of the z4 decor row below is left empty so this point stays free.
        b.point("stall", 3, 1, 4); // место торговца у заднего прилавка

        // Угловые фонарные столбы.
        for (int[] corner : new int[][]{{0, 0}, {6, 0}, {0, 6}, {6, 6}}) {
            // Each post stands at y1-2 with its light at y3.
            b.fill(corner[0], 1, corner[1], corner[0], 2, corner[1], palette.lampPost());
            palette.light(b, corner[0], 3, corner[1]);
        }

        // Сундук, бочка и вход.
        b.facing(1, 1, 5, Blocks.CHEST, Direction.NORTH);
        b.point("chest", 1, 1, 5);
        b.set(5, 1, 5, Blocks.BARREL);
        b.point("door", 3, 1, 0);
        palette.step(b, 3, 0, -1, Direction.SOUTH);
        // Места сбора посетителей.
        for (int[] spot : new int[][]{{2, 1}, {4, 1}, {2, 3}, {4, 3}}) {
            b.point("gather", spot[0], 1, spot[1]);
        }

        // Decor along the row in front of the back counter: composter, hay,
        // barrels and a cauldron.
        b.decor(1, 1, 4, Blocks.COMPOSTER);
        b.decor(2, 1, 4, Blocks.HAY_BLOCK);
        b.decor(2, 2, 4, palette.carpet());
        b.decor(4, 1, 4, Blocks.BARREL);
        palette.flower(b, 4, 2, 4);
        b.decor(5, 1, 4, Blocks.CAULDRON);
        b.decor(0, 1, 4, Blocks.BARREL);
        palette.flower(b, 0, 2, 4);
        b.decor(6, 1, 4, Blocks.HAY_BLOCK);
        b.trapdoor(6, 2, 4, palette.trapdoor, Direction.WEST, Half.BOTTOM, true);

        if (tier >= 2) {
            // Цепи над входной стороной.
            for (int x = 1; x <= 5; x++) {
                b.decor(x, 3, 0, Blocks.IRON_CHAIN.defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
            }
        }
        // Рабочее место в центре площади.
        b.point("work", 3, 1, 3);

        // Знамёна, огни под навесами и дорожка.
        palette.banner(b, 1, 2, 0, Direction.EAST, tier >= 3);
        palette.banner(b, 5, 2, 0, Direction.WEST, tier >= 3);
        palette.eaveLight(b, 1, 2, 3);
        palette.eaveLight(b, 5, 2, 3);
        palette.runner(b, 3, 1, 3, 3);
        return b.build();
    }

    // Лавка в три блока: прилавок, навес над ним и место торговца;
    // open -- сторона, куда лавка открыта.
    private static void stall(StructureBuilder b, Palette palette, int x0, int z0,
                              Direction open, Block awning, Block awningAlt) {
        // The canopy column is on the closed side and the counter (aisle) column is on the open
        // side.
        int canopy = open == Direction.EAST ? x0 : x0 + 1;
        int aisle = open == Direction.EAST ? x0 + 1 : x0;
        for (int z = z0; z < z0 + 3; z++) {
            b.slab(aisle, 1, z, palette.slab, SlabType.BOTTOM);
            // Even z takes awning and odd z awningAlt. With z0=1 that gives alt, awning, alt, and
            // both stalls match.
            b.set(aisle, 3, z, (z % 2 == 0) ? awning : awningAlt);
            b.slab(canopy, 3, z, palette.slab, SlabType.TOP);
        }
        // Fences at both ends of the canopy column carry the top slab, with the barrel and hay
        // between them.
        b.fill(canopy, 1, z0, canopy, 2, z0, palette.fence);
        b.fill(canopy, 1, z0 + 2, canopy, 2, z0 + 2, palette.fence);
        b.set(canopy, 1, z0 + 1, Blocks.BARREL);    // товар за прилавком
        b.set(canopy, 2, z0 + 1, Blocks.HAY_BLOCK); // сено над бочкой
        palette.flower(b, aisle, 2, z0 + 1);
        // The merchant stands one step past the counter on the open side.
        int standX = open == Direction.EAST ? aisle + 1 : aisle - 1;
        b.point("stall", standX, 1, z0 + 1);
    }
}
