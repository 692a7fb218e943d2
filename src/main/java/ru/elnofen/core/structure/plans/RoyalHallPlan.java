package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;
import ru.elnofen.forge.AltarBlock;

/**
 * The central hall of a village: a 13x13 walled hall around the 9x9 footprint with four corner
 * towers and a gate in the front wall. Inside: the altar in the centre, the throne at the back
 * wall, the royal quarters to the west and the treasury to the east.
 */
public final class RoyalHallPlan {

    /**
     * The hall spans x and z from -2 to 10, which is 13 blocks and two past each side of the 9x9
     * footprint (0..8). C = 4 is the centre of both ranges, so every C ± n offset is mirrored
     * across the hall.
     */
    static final int MIN = -2;
    static final int MAX = 10;
    static final int C = 4;

    private RoyalHallPlan() {}

    public static StructurePlan build(Palette p, BlockPos origin, Direction front, int floorY, int level) {
        StructureBuilder b = new StructureBuilder(origin, front, 9, 9, floorY);

        // Wall height h sets the ceiling (hanging lights at y = h), the roof (h + 1) and the tower
        // tops (h + 3).
        int h = level >= 3 ? 6 : 5;
        Block wallB = level >= 4 ? p.accent : p.wall;
        Block postB = level >= 3 ? p.accent : p.wallPost;
        Block tierB = level >= 2 ? Blocks.OBSIDIAN : p.wall;

        // The cleared volume reaches h + 3 because that is the highest row used, by the tower
        // lights and the level-4 roof banners.
        b.clear(MIN, 1, MIN, MAX, h + 3, MAX);
        b.foundation(MIN, MIN, MAX, MAX, p.foundation);

        // Floor: a ring around the altar, accent corners and gold marks on the centre line.
        for (int x = MIN; x <= MAX; x++) {
            for (int z = MIN; z <= MAX; z++) {
                int dx = Math.abs(x - C);
                int dz = Math.abs(z - C);
                // d is the square ring index around the altar. For example (6, 3) gives dx 2, dz
                // 1, so d = 2.
                int d = Math.max(dx, dz);
                Block floor = p.floor;
                // d <= 1 is the 3x3 under the altar and its steps. d == 2 with dx == dz picks only
                // the four ring corners (C ± 2, C ± 2), where the braziers or torches stand.
                if (d <= 1) floor = tierB;
                else if (d == 2 && dx == dz && level >= 2) floor = p.accent;
                else if (x == C && level >= 5 && (z == MIN + 1 || z == C + 4)) floor = Blocks.GOLD_BLOCK;
                b.set(x, 0, z, floor);
            }
        }

        walls(b, p, wallB, postB, h, level);
        roof(b, p, wallB, postB, h, level);

        // Nothing later writes to (C, 1, C): the carpet skips the altar square. The roof also
        // leaves the 3x3 above it open.
        b.set(C, 1, C, AltarBlock.stateFor(p.type, level));

        if (level >= 2) {
            Block stair = p.wallStairs;
            // steps around the altar
            b.stairs(C, 1, C - 1, stair, Direction.SOUTH, Half.BOTTOM);
            b.stairs(C, 1, C + 1, stair, Direction.NORTH, Half.BOTTOM);
            b.stairs(C - 1, 1, C, stair, Direction.EAST, Half.BOTTOM);
            b.stairs(C + 1, 1, C, stair, Direction.WEST, Half.BOTTOM);
        }

        // These are the same four corners that got accent floor from level 2.
        for (int[] j : new int[][]{{C - 2, C - 2}, {C + 2, C - 2}, {C - 2, C + 2}, {C + 2, C + 2}}) {
            if (level >= 2) {
                b.campfire(j[0], 1, j[1], Direction.NORTH);
                b.point("brazier", j[0], 1, j[1]);
            } else {
                b.torch(j[0], 1, j[1]);
            }
        }

        carpet(b);
        throne(b, p, postB, h, level);
        quarters(b, p, wallB, h, level);
        treasury(b, p, wallB, h, level);

        // Bell post beside the gate.
        b.fill(MAX - 2, 1, MIN + 1, MAX - 2, 3, MIN + 1, p.log);
        b.set(MAX - 3, 3, MIN + 1, p.fence);
        b.bell(MAX - 3, 2, MIN + 1, Direction.NORTH, true);

        // Water cauldron between two posts, and potted flowers by the west wall.
        b.set(MAX - 2, 1, C, Blocks.WATER_CAULDRON);
        b.set(MAX - 2, 1, C - 1, p.wallPost);
        b.set(MAX - 2, 1, C + 1, p.wallPost);
        b.decor(MIN + 1, 1, C - 1, level >= 2 ? Blocks.POTTED_POPPY : Blocks.POTTED_DANDELION);
        b.decor(MIN + 1, 1, C + 1, Blocks.POTTED_DANDELION);
        if (level >= 2) {
            b.decor(MIN + 1, 1, C - 3, Blocks.FLOWERING_AZALEA);
            b.decor(MIN + 1, 1, C - 4, Blocks.AZALEA);
        }

        // Lights at y = h sit directly under the roof row at h + 1.
        for (int[] j : new int[][]{{MIN + 3, C - 3}, {MAX - 3, C - 3}, {MIN + 3, C + 2}, {MAX - 3, C + 2}, {C, MIN + 2}}) {
            p.hangingLight(b, j[0], h, j[1]);
        }

        // Banners on the inside of the front wall.
        b.decor(C - 3, 4, MIN + 1, p.wallBanner(Direction.SOUTH));
        b.decor(C + 3, 4, MIN + 1, p.wallBanner(Direction.SOUTH));
        if (level >= 3) {
            // banners on the inside of both side walls
            b.decor(MIN + 1, 3, C - 2, p.wallBanner(Direction.EAST));
            b.decor(MAX - 1, 3, C - 2, p.wallBanner(Direction.WEST));
        }

        // Points.
        b.point("door", C, 1, MIN);
        b.point("gate", C, 1, MIN);
        // Gathering points.
        for (int[] m : new int[][]{{C - 3, C - 1}, {C + 3, C - 1}, {C - 3, C + 1}, {C + 3, C + 1},
            {C - 2, MIN + 2}, {C + 2, MIN + 2}}) {
            b.point("gather", m[0], 1, m[1]);
        }
        // The four diagonal neighbours of the altar, which the altar steps never occupy.
        for (int[] m : new int[][]{{C - 1, C - 1}, {C + 1, C - 1}, {C - 1, C + 1}, {C + 1, C + 1}}) {
            b.point("heal", m[0], 1, m[1]);
        }
        // Ceremony stations around the altar.
        for (int[] pt : new int[][]{
            {C, C - 3}, {C - 2, C}, {C + 2, C}, {C, C + 2},
            {C - 1, C - 2}, {C + 1, C - 2}, {C - 1, C + 2}, {C + 1, C + 2}}) {
            b.point("ceremony", pt[0], 1, pt[1]);
        }
        return b.build();
    }

    private static void walls(StructureBuilder b, Palette p, Block wallB, Block postB, int h, int level) {
        for (int y = 1; y <= h; y++) {
            for (int i = MIN; i <= MAX; i++) {
                // The opening is x 3..5, y 1..3, in the front wall only. The side walls reuse i as
                // z, so corner columns are written by two loops.
                boolean gate = i >= C - 1 && i <= C + 1 && y <= 3;
                if (!gate) b.set(i, y, MIN, wallB);
                b.set(i, y, MAX, wallB);
                b.set(MIN, y, i, wallB);
                b.set(MAX, y, i, wallB);
            }
        }
        // Gate: two flanking columns and a keystone.
        for (int y = 1; y <= 4; y++) {
            // The columns stand at x 2 and 6, one block taller than the opening. The keystone
            // fills y 4 above its centre.
            b.set(C - 2, y, MIN, postB);
            b.set(C + 2, y, MIN, postB);
        }
        b.set(C, 4, MIN, p.accent);

        // Windows in the front and side walls; fences instead of glass below level 2.
        Block panel = level >= 2 ? p.window : p.fence;
        // Front windows at x 0 and 8. Side windows at z 0, 4 and 8, all at y 3.
        for (int x : new int[]{MIN + 2, MAX - 2}) b.set(x, 3, MIN, panel);
        for (int z : new int[]{MIN + 2, C, MAX - 2}) {
            b.set(MIN, 3, z, panel);
            b.set(MAX, 3, z, panel);
        }

        // Four corner towers rising above the walls.
        for (int[] c : new int[][]{{MIN, MIN}, {MAX, MIN}, {MIN, MAX}, {MAX, MAX}}) {
            for (int y = 1; y <= h + 2; y++) b.set(c[0], y, c[1], postB);
            // Top of the tower: a beacon from level 5, a soul lantern from level 3, otherwise the palette's light.
            if (level >= 5) b.decor(c[0], h + 3, c[1], Blocks.BEACON);
            else if (level >= 3) b.decor(c[0], h + 3, c[1], Blocks.SOUL_LANTERN);
            else p.light(b, c[0], h + 3, c[1]);
        }

        if (p.lanternLight()) {
            p.hangingLight(b, C - 2, h, MIN + 1);
            p.hangingLight(b, C + 2, h, MIN + 1);
        } else {
            p.wallLight(b, C - 2, 3, MIN + 1, Direction.SOUTH);
            p.wallLight(b, C + 2, 3, MIN + 1, Direction.SOUTH);
        }
    }

    private static void roof(StructureBuilder b, Palette p, Block wallB, Block postB, int h, int level) {
        // The roof row sits directly on the top wall row.
        int y = h + 1;
        for (int x = MIN; x <= MAX; x++) {
            for (int z = MIN; z <= MAX; z++) {
                boolean rim = x == MIN || x == MAX || z == MIN || z == MAX;
                int d = Math.max(Math.abs(x - C), Math.abs(z - C));
                // The rim and the d == 2 ring get full blocks, and d > 2 gets slabs. d < 2 gets
                // nothing, so the 3x3 above the altar stays open as cleared in build().
                if (rim) {
                    b.set(x, y, z, wallB);
                } else if (d == 2) {
                    // raised ring with a fence on top
                    b.set(x, y, z, wallB);
                    b.set(x, y + 1, z, p.fence);
                } else if (d > 2) {
                    b.slab(x, y, z, p.roofSlab, SlabType.BOTTOM);
                }
            }
        }
        // Crenellation around the whole roof rim; the predicate marks the corner towers.
        b.crenellation(MIN, MIN, MAX, MAX, y + 1, postB, 2,
            (x, z) -> (x == MIN || x == MAX) && (z == MIN || z == MAX));

        if (level >= 4) {
            // Village banners at the middle of each side.
            for (int[] c : new int[][]{{C, MIN}, {C, MAX}, {MIN, C}, {MAX, C}}) {
                // Each side passes its own value: front 0, back 8, west 12, east 4.
                b.decor(c[0], y + 2, c[1], p.banner(c[1] == MIN ? 0 : c[1] == MAX ? 8 : (c[0] == MIN ? 12 : 4)));
            }
        }
    }

    private static void carpet(StructureBuilder b) {
        BlockState rug = Blocks.CARPET.pick(DyeColor.RED).defaultBlockState();
        // The carpet runs from z -1 inside the gate to z 7, just short of the dais at z 8. It
        // skips z 3..5, where the altar and its steps stand.
        for (int z = MIN + 1; z <= C + 3; z++) {
            if (z >= C - 1 && z <= C + 1) continue; // altar square
            b.decor(C, 1, z, rug);
        }
        // The petitioner kneels at the end of the red carpet.
        b.point("petition", C, 1, C + 3);
    }

    private static void throne(StructureBuilder b, Palette p, Block postB, int h, int level) {
        Block dais = level >= 4 ? Blocks.GOLD_BLOCK : p.accent;
        // Dais at the back wall, the throne between two armrests.
        b.fill(C - 1, 0, C + 4, C + 1, 0, C + 5, dais);
        // Armrest slabs at x 3 and 5. The centre (4, 1, 8) is left open as the step up to the
        // throne.
        b.slab(C - 1, 1, C + 4, p.wallSlab, SlabType.BOTTOM);
        b.slab(C + 1, 1, C + 4, p.wallSlab, SlabType.BOTTOM);
        b.stairs(C, 1, C + 5, p.stairs, Direction.SOUTH, Half.BOTTOM);

        b.set(C - 1, 1, C + 5, postB);
        b.set(C + 1, 1, C + 5, postB);
        b.set(C - 1, 2, C + 5, level >= 4 ? Blocks.GOLD_BLOCK : p.wallSlab);
        b.set(C + 1, 2, C + 5, level >= 4 ? Blocks.GOLD_BLOCK : p.wallSlab);
        // Crown block as the chair back.
        b.set(C, 2, MAX, p.accent);
        b.set(C, 3, MAX, level >= 3 ? Blocks.GOLD_BLOCK : p.accent);
        // Banners behind the throne.
        b.decor(C - 1, 3, C + 5, p.wallBanner(Direction.NORTH));
        b.decor(C, 4, C + 5, p.wallBanner(Direction.NORTH));
        b.decor(C + 1, 3, C + 5, p.wallBanner(Direction.NORTH));

        p.hangingLight(b, C - 1, h, C + 4);
        p.hangingLight(b, C + 1, h, C + 4);
        b.point("throne", C, 1, C + 5);
    }

    private static void quarters(StructureBuilder b, Palette p, Block wallB, int h, int level) {
        // Small room in the south-west corner with the royal bed, a chest and a night table.
        b.fill(C - 2, 1, C + 3, C - 2, h, C + 5, wallB);
        b.door(C - 2, 1, C + 4, Direction.EAST, p.door);
        BlockState foot = p.bed.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH)
            .setValue(BedBlock.PART, BedPart.FOOT);
        // With FACING north the head takes z 7, one block north of the foot at z 8.
        BlockState head = foot.setValue(BedBlock.PART, BedPart.HEAD);
        b.set(C - 4, 1, C + 4, foot);
        b.set(C - 4, 1, C + 3, head);
        b.point("royal_bed", C - 4, 1, C + 4);
        b.facing(MIN + 1, 1, C + 5, Blocks.CHEST, Direction.EAST);  // private stash
        b.set(C - 3, 1, C + 5, Blocks.BARREL);                      // night table
        // Dressing carpet and a lantern.
        b.decor(MIN + 1, 1, C + 3, p.carpet());
        b.decor(C - 3, 1, C + 3, p.carpet());
        b.decor(C - 3, 1, C + 4, p.carpet());
        b.decor(C - 4, 1, C + 5, p.carpet());
        p.hangingLight(b, C - 4, h, C + 4);
        if (level >= 3) {
            b.decor(MIN + 1, 3, C + 4, p.wallBanner(Direction.EAST)); // sigil beside the bed
        }
    }

    private static void treasury(StructureBuilder b, Palette p, Block wallB, int h, int level) {
        // East room with a chest and two barrels.
        b.fill(C + 2, 1, C + 3, C + 2, h, C + 5, wallB);
        b.door(C + 2, 1, C + 4, Direction.WEST, p.door);
        b.facing(MAX - 1, 1, C + 4, Blocks.CHEST, Direction.WEST);
        // Each point marks the container placed just before it.
        b.point("chest", MAX - 1, 1, C + 4);
        b.set(MAX - 1, 1, C + 3, Blocks.BARREL);
        b.point("barrel", MAX - 1, 1, C + 3);
        b.set(MAX - 1, 1, C + 5, Blocks.BARREL);
        b.point("barrel", MAX - 1, 1, C + 5);
        if (level >= 3) {
            b.set(MAX - 3, 1, C + 5, Blocks.GOLD_BLOCK);
        }
        if (level >= 5) {
            b.set(MAX - 3, 1, C + 3, Blocks.GOLD_BLOCK);
            b.set(MAX - 2, 1, C + 5, Blocks.GOLD_BLOCK);
        }
        p.hangingLight(b, MAX - 2, h, C + 4);
    }
}
