/*
 * Builds the plan for a 7 by 5 lumber camp of tier 1 to 3: an open shed on a gravel floor with a
 * beam cross, four corner posts and a gable roof, returned from b.build(). Tier 2 adds a base
 * ring, a back wall with a window, low side and front guards and a centred gate. Tier 3 switches
 * beams and guards to wall blocks and adds iron bars. Inside go log piles, work and chest points,
 * a crafting table, a grindstone, a chopping log, lights, shutters and banners. Only the mirror
 * depends on the seed.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

import ru.elnofen.core.structure.Adornment;
import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

// Стан лесорубов, ступени 1-3.
public final class LumberCampPlan {

    private LumberCampPlan() {}

    /**
     * Seed 0 is passed through to HouseKit.mirrored.
     */
    public static StructurePlan build(Palette palette, BlockPos origin, Direction forward, int pad, int tier) {
        return build(palette, origin, forward, pad, tier, 0L);
    }

    // The seed decides whether the camp is mirrored side to side. Materials
    // depend on the tier only.
    public static StructurePlan build(Palette palette, BlockPos origin, Direction forward,
                                      int pad, int tier, long seed) {
        // Local footprint is x 0..6 by z 0..4, so z 0 is the entry side and z 4 is the back edge.
        StructureBuilder b = new StructureBuilder(origin, forward, 7, 5, pad);
        b.mirror(HouseKit.mirrored(seed));
        Block post = palette.post();
        Block beam = tier >= 3 ? palette.wall : palette.planks;
        Block guard = tier >= 3 ? palette.wallPost : palette.fence;

        b.clear(1, 9);
        b.clearRing(1, 9);
        b.foundation(palette.foundation);
        b.floor(Blocks.GRAVEL);
        // A ring at floor level over the whole footprint edge, drawn before the beams so that the
        // beam ends and pillar bases overwrite it.
        if (tier >= 2) b.walls(0, 0, 6, 4, 0, 0, palette.wall); // обвод основания
        // Together with the next line this forms a cross through the centre (3, 2).
        b.fill(3, 0, 0, 3, 0, 4, beam);  // продольная полоса
        b.fill(1, 0, 2, 5, 0, 2, beam);  // поперечная
        // Each corner gets a base block at y 0 and a post from y 1 to 3.
        for (int[] pillar : new int[][]{{0, 0}, {6, 0}, {0, 4}, {6, 4}}) {
            b.set(pillar[0], 0, pillar[1], tier >= 2 ? palette.accent : palette.wall);
            b.fill(pillar[0], 1, pillar[1], pillar[0], 3, pillar[1], post);
        }

        if (tier >= 2) {
            // Задняя стена, ограда и калитка.
            b.fill(1, 1, 4, 5, 1, 4, tier >= 3 ? palette.wall : palette.planks);
            b.fill(1, 2, 4, 5, 2, 4, palette.planks);
            b.window(3, 2, 4, tier >= 3 ? Blocks.IRON_BARS : palette.window);
            // The guards run on both sides over z 1-3 and along the front at x 1-2 and 4-5,
            // leaving x 3 for the gate.
            b.fill(0, 1, 1, 0, 1, 3, guard);
            b.fill(6, 1, 1, 6, 1, 3, guard);
            b.fill(1, 1, 0, 2, 1, 0, guard);
            b.fill(4, 1, 0, 5, 1, 0, guard);
            // IN_WALL is true only at tier 3, where the guards are wall posts; in vanilla this
            // lowers the gate to wall height.
            BlockState gate = palette.fenceGate.defaultBlockState()
                .setValue(FenceGateBlock.FACING, Direction.NORTH)
                .setValue(FenceGateBlock.IN_WALL, tier >= 3);
            b.set(3, 1, 0, gate);
        }
        if (tier >= 3) {
            // The loop value goes into the z slot, so bars appear at rows 1 and 3 of both side
            // walls.
            for (int wx = 1; wx <= 3; wx += 2) {
                b.set(0, 2, wx, Blocks.IRON_BARS);
                b.set(6, 2, wx, Blocks.IRON_BARS);
            }
        }

        // Entry point with a step in front of it.
        b.point("door", 3, 1, 0);
        // The step lies at z -1, outside the gate column.
        palette.step(b, 3, 0, -1, Direction.SOUTH);
        HouseKit.gableX(b, palette, 7, 5, 4, tier >= 3 ? palette.wall : palette.planks, palette.planks);
        // Поленницы у задней стены.
        for (int wz = 1; wz <= 2; wz++) {
            // The first pillar argument is x, so piles fill columns 1-2 and 4-5 and keep column 3
            // clear. At tier 1 only column 2 gets a second layer.
            b.pillar(wz, 1, 3, palette.log, Direction.Axis.X);
            if (tier >= 2 || wz == 2) b.pillar(wz, 2, 3, palette.log, Direction.Axis.X);
        }
        for (int wz = 4; wz <= 5; wz++) {
            b.pillar(wz, 1, 3, palette.log, Direction.Axis.X);
            b.pillar(wz, 2, 3, tier >= 2 ? palette.strippedLog : palette.log, Direction.Axis.X);
        }
        // Tier 1 has no back wall, so this extra log row sits at z 4, where the wall would be.
        if (tier == 1) {
            // Without a back wall, a low row of logs closes the back edge.
            for (int wz = 1; wz <= 2; wz++) b.pillar(wz, 1, 4, palette.log, Direction.Axis.X);
            for (int wz = 4; wz <= 5; wz++) b.pillar(wz, 1, 4, palette.strippedLog, Direction.Axis.X);
        }

        // Рабочие места, бочка и сундук.
        b.point("work", 3, 1, 1);
        // Together with the unregistered (3, 1, 1) this gives two work points near the centre
        // beam.
        b.point("work", 4, 1, 2);
        b.facing(1, 1, 1, Blocks.BARREL, Direction.EAST);
        b.facing(1, 1, 2, Blocks.CHEST, Direction.EAST);
        b.point("chest", 1, 1, 2);
        // Верстак, точило и колода.
        b.set(2, 1, 1, Blocks.CRAFTING_TABLE);
        // A floor-mounted grindstone facing west.
        b.set(5, 1, 1, Blocks.GRINDSTONE.defaultBlockState()
            .setValue(GrindstoneBlock.FACE, AttachFace.FLOOR)
            .setValue(GrindstoneBlock.FACING, Direction.WEST));
        // An upright log next to the grindstone serves as the chopping block.
        b.pillar(5, 1, 2, palette.log, Direction.Axis.Y);
        // At tier 3 a second barrel is stacked on the one at (1, 1, 1).
        if (tier >= 3) b.facing(1, 2, 1, Blocks.BARREL, Direction.UP);

        if (palette.lanternLight()) {
            palette.hangingLight(b, 2, 3, 2);
            palette.hangingLight(b, 4, 3, 2);
            palette.light(b, 0, 2, 2);
            palette.light(b, 6, 2, 2);
        } else {
            b.wallTorch(1, 2, 0, Direction.EAST);
            b.wallTorch(5, 2, 0, Direction.WEST);
        }
        // Фонарь и вывеска у входа.
        palette.hangingLight(b, 3, 3, -1);
        // The signboard hangs outside the front-left corner, and the lantern above hangs over the
        // step.
        palette.signboard(b, 0, 3, -1, Direction.NORTH);

        // Ставни на задней стене.
        HouseKit.shutters(b, palette, tier, 7, 5, Direction.SOUTH, 2, 4);
        // Banners hang outside the two front posts, at x -1 and x 7.
        palette.banner(b, -1, 2, 0, Direction.WEST, tier >= 3);
        palette.banner(b, 7, 2, 0, Direction.EAST, tier >= 3);
        // The sapling stands on top of the crafting table at (2, 1, 1).
        if (palette.has(Adornment.FLOWERS)) b.decor(2, 2, 1, palette.pottedSapling);
        HouseKit.eaves(b, palette, 7, 4);
        return b.build();
    }
}
