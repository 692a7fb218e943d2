package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import ru.elnofen.core.structure.HallKit;
import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * The altar castle: an outer wall with four gates and four corner towers around a courtyard.
 * {@code level} &ge; 2 adds the citadel around the core; {@code level} &ge; 3 adds the upper
 * tower storeys, the underground passage, the outer ledges and banners.
 */
public final class AltarCastlePlan {

    private AltarCastlePlan() {
    }

    private static final int CITADEL_MIN = 5;
    private static final int CITADEL_MAX = 25;
    private static final int CORE0 = 9;
    private static final int CORE1 = 21;
    private static final int CIT_WALL_TOP = 11;
    private static final int CIT_ROOF = 11;
    private static final int GALLERY_A = 4;
    private static final int GALLERY_B = 8;
    private static final int TOWER = 4;
    private static final int TOWER_TOP = 16;
    /** Centre coordinate of each gate along its wall. */
    private static final int GATE = 15;

    /** Height of the rampart walk. */
    private static final int RAMPART_Y = 7;

    private static final int PASSAGE_Y = -2;
    private static final int PASSAGE_X = 3;
    /** South end of the underground passage. */
    private static final int PASSAGE_EXIT_Z = 18;
    private static final int HATCH_X = 7;
    private static final int HATCH_Z = 6;

    /** True inside the central core area, which the outer works leave untouched. */
    public static boolean core(int x, int z) {
        // A 13x13 square, 9 to 21 inclusive, centred on GATE at 15.
        return x >= CORE0 && x <= CORE1 && z >= CORE0 && z <= CORE1;
    }

    /** Builds the 31x31 castle; level 2 adds the citadel, level 3 the upper towers, passage, ledges and banners. */
    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, 31, 31, groundY);
        Block wall = p.wall;
        Block wallPost = p.wallPost;

        b.section("стены");
        // Clears y 1 to 8 outside the core before anything is built, so later blocks are not cut
        // away. The citadel clears higher.
        for (int y = 1; y <= GALLERY_B; y++) {
            for (int x = 1; x <= 29; x++) {
                for (int z = 1; z <= 29; z++) {
                    if (!core(x, z)) {
                        b.cut(x, y, z);
                    }
                }
            }
        }

        // Foundation and floor everywhere except the core.
        structureStrips(b, (x1, z1, x2, z2) -> b.foundation(x1, z1, x2, z2, p.foundation));
        b.walls(0, 0, 30, 30, 1, 6, wall);
        structureStrips(b, (x1, z1, x2, z2) -> b.fill(x1, 0, z1, x2, 0, z2, p.floor));
        // Each edge of ring(1, 1, 29, 29) is 28 cells, a multiple of 4, so the corners at indices
        // 0, 28, 56 and 84 all get pillars.
        int ri = 0;
        for (int[] c : ring(1, 1, 29, 29)) {
            b.set(c[0], 6, c[1], wall);
            // Every fourth cell of the inner ring gets a pillar, except in the gate passages.
            if (ri % 4 == 0 && !inGatePath(c[0], c[1])) {
                for (int y = 1; y < 6; y++) {
                    b.set(c[0], y, c[1], wall);
                }
            }
            // Tower cells are skipped because tower() later hollows its footprint and opens its
            // own way onto the walk.
            if (ri % 7 == 3 && !inTower(c[0], c[1])) {
                b.point("rampart", c[0], RAMPART_Y, c[1]);
            }
            ri++;
        }
        b.crenellation(0, 0, 30, 30, 7, p.wallPost, 2, (x, z) -> inTower(x, z) || inGate(x, z));
        gate(b, p, Direction.NORTH);
        gate(b, p, Direction.SOUTH);
        gate(b, p, Direction.WEST);
        gate(b, p, Direction.EAST);
        // Top of the wall walk. The inner ring is capped at y 6, and the rampart points stand at
        // 7.
        int rampartTop = RAMPART_Y - 1;
        b.staircase(2, 1, TOWER + 4, Direction.SOUTH, rampartTop, p.wallStairs, wall);
        // 26 + TOWER - 2 = 28 mirrors x 2 across the plot (30 - 2).
        b.staircase(26 + TOWER - 2, 1, TOWER + 4, Direction.SOUTH, rampartTop, p.wallStairs, wall);
        b.point("rampart", 1, RAMPART_Y, 13);
        b.point("rampart", 29, RAMPART_Y, 13);

        b.section("башни");
        for (int[] c : new int[][] {{0, 0}, {26, 0}, {0, 26}, {26, 26}}) {
            tower(b, p, c[0], c[1]);
        }

        b.section("двор");
        // Path strips are 3 wide, x or z 14 to 16 about GATE. They run from each gate to the core
        // edge at 8 or 22.
        b.fill(14, 0, 1, 16, 0, TOWER + 4, p.path);
        b.fill(14, 0, 22, 16, 0, 29, p.path);
        b.fill(1, 0, 14, TOWER + 4, 0, 16, p.path);
        b.fill(22, 0, 14, 29, 0, 16, p.path);
        // Lamp posts in the yard, each with a ceremony point beside it.
        for (int[] l : new int[][] {{3, 10}, {27, 10}, {3, 20}, {27, 20}}) {
            b.set(l[0], 1, l[1], p.lampPost());
            b.set(l[0], 2, l[1], p.lampPost());
            p.light(b, l[0], 3, l[1]);
            // The ceremony point sits one cell toward the middle row z 15.
            b.point("ceremony", l[0], 1, l[1] + (l[1] < 15 ? 1 : -1));
        }
        b.point("gather", 8, 1, 3);
        b.point("gather", 22, 1, 3);
        b.point("gather", 8, 1, 27);
        b.point("gather", 22, 1, 27);
        courtyardDecor(b, p);

        b.section("цитадель");
        if (level >= 2) {
            citadel(b, p);
        }

        b.section("отделка");
        // This block relies on level 2 having built the citadel. The ledges and the banners at x
        // or z 6 and 24 sit against the citadel walls at 5 and 25, one below their top at 11.
        if (level >= 3) {
            // Upper tower storeys, lit posts on the wall top, the passage, the ledges and banners.
            for (int[] c : new int[][] {{0, 0}, {26, 0}, {0, 26}, {26, 26}}) {
                towerUpper(b, p, c[0], c[1]);
            }
            for (int[] c : new int[][] {{0, 8}, {0, 22}, {30, 8}, {30, 22}, {8, 0}, {22, 0}, {8, 30}, {22, 30}}) {
                b.set(c[0], RAMPART_Y, c[1], wallPost);
                p.light(b, c[0], RAMPART_Y + 1, c[1]);
            }
            passage(b, p);
            ledges(b, p);
            b.decor(6, CIT_WALL_TOP - 1, GATE, p.wallBanner(Direction.EAST));
            b.decor(30 - 6, CIT_WALL_TOP - 1, GATE, p.wallBanner(Direction.WEST));
            b.decor(GATE, CIT_WALL_TOP - 1, 6, p.wallBanner(Direction.SOUTH));
            b.decor(GATE, CIT_WALL_TOP - 1, 30 - 6, p.wallBanner(Direction.NORTH));
        }
        return b.build();
    }

    /** Callback over one rectangle {@code (x1, z1)..(x2, z2)}. */
    private interface Strip { void run(int x1, int z1, int x2, int z2); }

    /** The four strips of the plot around the core. */
    private static void structureStrips(StructureBuilder b, Strip s) {
        // The strips tile the plot minus the core without overlap. Full-width bands cover z 0 to 8
        // and 22 to 30, then x 0 to 8 and 22 to 30 fill the space between them.
        s.run(0, 0, 30, CORE0 - 1);
        s.run(0, CORE1 + 1, 30, 30);
        s.run(0, CORE0, CORE0 - 1, CORE1);
        s.run(CORE1 + 1, CORE0, 30, CORE1);
    }

    /** The four strips of the citadel ring between its walls and the core. */
    private static void ringStrips(Strip s) {
        s.run(CITADEL_MIN + 1, CORE0, CORE0 - 1, CORE1);
        s.run(CORE1 + 1, CORE0, CITADEL_MAX - 1, CORE1);
        s.run(CORE0, CITADEL_MIN + 1, CORE1, CORE0 - 1);
        s.run(CORE0, CORE1 + 1, CORE1, CITADEL_MAX - 1);
    }

    /** True for the whole 3-wide gate passage on any side, so the rim wall is not built across it. */
    private static boolean inGatePath(int x, int z) {
        return (Math.abs(x - GATE) <= 1 && (z == 1 || z == 29))
                || (Math.abs(z - GATE) <= 1 && (x == 1 || x == 29));
    }

    /** True for the perimeter cells around a wall gate, kept free of crenellation. */
    private static boolean inGate(int x, int z) {
        boolean left = z == 0 || z == 30;
        boolean right = x == 0 || x == 30;
        return (left && Math.abs(x - GATE) <= 2) || (right && Math.abs(z - GATE) <= 2);
    }

    /** An arched, iron-barred gate with lit, bannered flanks on one wall. */
    private static void gate(StructureBuilder b, Palette p, Direction side) {
        int x = side == Direction.WEST ? 0 : side == Direction.EAST ? 30 : GATE;
        int z = side == Direction.NORTH ? 0 : side == Direction.SOUTH ? 30 : GATE;
        Direction along = side.getClockWise();
        Direction in = side.getOpposite();
        b.arch(x, 1, z, side, 3, 4, p.accent);
        for (int w = -1; w <= 1; w++) {
            int gx = x + along.getStepX() * w;
            int gz = z + along.getStepZ() * w;
            b.set(gx, 4, gz, Blocks.IRON_BARS);
            b.set(gx, 0, z + along.getStepZ() * w, p.path);
            p.step(b, gx + side.getStepX(), 0, z + along.getStepZ() * w + side.getStepZ(), in);
        }
        for (int w : new int[] {-3, 3}) {
            int gx = x + along.getStepX() * w;
            int gz = z + along.getStepZ() * w;
            // With GATE at 15, plus or minus 3 gives 12 and 18, always inside. The check only
            // matters for a gate within 3 cells of a corner.
            if (gx >= 0 && gx < 31 && gz >= 0 && gz < 31) {
                // The flank stairs, lantern and banner go one cell outward from the wall face, as
                // do the steps at y 0.
                b.stairs(gx + side.getStepX(), 5, gz + side.getStepZ(), p.wallStairs, side, Half.TOP);
                p.hangingLight(b, gx + side.getStepX(), 4, gz + side.getStepZ());
                b.decor(gx + side.getStepX(), 3, gz + side.getStepZ(), p.wallBanner(side));
            }
        }
        if (side == Direction.NORTH) {
            b.point("door", x, 1, z);
        }
        b.point("gate", x + side.getStepX() * 2, 1, z + side.getStepZ() * 2);
        b.point("post", x + in.getStepX() * 3 + along.getStepX() * 2, 1, z + in.getStepZ() * 3 + along.getStepZ() * 2);
        b.point("post", x + in.getStepX() * 3 - along.getStepX() * 2, 1, z + in.getStepZ() * 3 - along.getStepZ() * 2);
    }

    /** The citadel: a walled ring of floors around the core with corner towers. */
    private static void citadel(StructureBuilder b, Palette p) {
        Block wall = p.wall;
        for (int x = CITADEL_MIN; x <= CITADEL_MAX; x++) {
            for (int z = CITADEL_MIN; z <= CITADEL_MAX; z++) {
                if (!core(x, z)) {
                    // CORE0 serves here as a height. The outer cut cleared y 1 to 8, and this one
                    // goes on from y 9 up to CIT_WALL_TOP + 6 = 17 over the citadel square.
                    b.cut(x, CORE0, z, x, CIT_WALL_TOP + 6, z);
                }
            }
        }
        b.walls(CITADEL_MIN, CITADEL_MIN, CITADEL_MAX, CITADEL_MAX, 1, CIT_WALL_TOP, wall);
        // Barred windows on every floor of each citadel wall.
        for (int y : new int[] {2, 6, 10}) {
            for (int v : new int[] {CORE0 + 1, 12, 18, CORE1 - 1}) {
                b.set(v, y, CITADEL_MIN, Blocks.IRON_BARS);
                b.set(v, y, CITADEL_MAX, Blocks.IRON_BARS);
                b.set(CITADEL_MIN, y, v, Blocks.IRON_BARS);
                b.set(CITADEL_MAX, y, v, Blocks.IRON_BARS);
            }
        }
        for (Direction d : Direction.Plane.HORIZONTAL) {
            citadelGate(b, p, d);
        }
        // Floors at y 4 (GALLERY_A), 8 (GALLERY_B) and 11, the wall top. The ring corners are not
        // in the strips because the citadel towers stand there.
        ringStrips((x1, z1, x2, z2) -> {
            b.fill(x1, CIT_WALL_TOP - 7, z1, x2, CIT_WALL_TOP - 7, z2, p.planks);
            b.fill(x1, CIT_WALL_TOP - 3, z1, x2, CIT_WALL_TOP - 3, z2, p.planks);
            b.fill(x1, CIT_WALL_TOP, z1, x2, CIT_WALL_TOP, z2, wall);
        });
        b.crenellation(CITADEL_MIN, CITADEL_MIN, CITADEL_MAX, CITADEL_MAX,
                CIT_WALL_TOP + 1, p.wallPost, 2, AltarCastlePlan::inCitadelTower);
        // Rails on the ring's inner edge at y 9, one above the floor at 8, and at y 12 on the wall
        // top.
        rails(b, p, CORE0);
        rails(b, p, CIT_WALL_TOP + 1);
        // Three flights starting at y 1, 5 and 9 link the ground, the two plank floors and the
        // wall top.
        b.staircase(CITADEL_MIN + 1, 1, GALLERY_B + 2, Direction.SOUTH, GALLERY_A, p.wallStairs, wall);
        b.staircase(CORE1 + 3, GALLERY_A + 1, GALLERY_B + 2, Direction.SOUTH, GALLERY_A,
                p.wallStairs, wall);
        b.staircase(GALLERY_B + 2, CORE0, CORE1 + 3, Direction.EAST, GALLERY_A - 1,
                p.wallStairs, wall);

        // Citadel corner towers with spiral exits onto every floor on both inner sides.
        for (int[] t : new int[][] {{CITADEL_MIN, CITADEL_MIN}, {CORE1 + 1, CITADEL_MIN},
                {CITADEL_MIN, CORE1 + 1}, {CORE1 + 1, CORE1 + 1}}) {
            HallKit.tower(b, p, t[0], t[1], 4, TOWER_TOP);
            Direction dz = t[1] == CITADEL_MIN ? Direction.SOUTH : Direction.NORTH;
            Direction dx = t[0] == CITADEL_MIN ? Direction.EAST : Direction.WEST;
            // Exit heights 1, 5, 9 and 12 are one above the ground, the two plank floors and the
            // wall top.
            for (int f : new int[] {1, GALLERY_A + 1, GALLERY_B + 1, CIT_WALL_TOP + 1}) {
                HallKit.spiralExit(b, t[0], t[1], 4, f, dz);
                HallKit.spiralExit(b, t[0], t[1], 4, f, dx);
            }
            // Wall torches up the tower shaft, starting at a height that depends on the corner.
            int dxc = t[0] == CITADEL_MIN ? 1 : 2;
            int dzc = t[1] == CITADEL_MIN ? 1 : 2;
            // Start heights per corner: north-west and north-east 3, south-west 2, south-east 4.
            // Stepping by 4 up to 12 gives 3, 7, 11, or 2, 6, 10, or 4, 8, 12.
            int ty = dxc == 2 && dzc == 2 ? 4 : dxc == 1 && dzc == 2 ? 2 : 3;
            for (int y = ty; y <= CIT_WALL_TOP + 1; y += 4) {
                b.wallTorch(t[0] + dxc, y, t[1] + dzc, dx);
            }
        }
        // Braziers in the ring, then lanterns and lights on each floor.
        for (int[] s : new int[][] {
                {CORE0 - 3, CORE1 - 1}, {CORE1 + 3, CORE0 + 1},
                {CORE0 + 1, CORE0 - 3}, {CORE1 - 1, CORE1 + 3}}) {
            b.decor(s[0], 1, s[1], Blocks.HAY_BLOCK);
            b.campfire(s[0], 2, s[1], Direction.NORTH);
            b.point("brazier", s[0], 2, s[1]);
        }
        for (int[] w : new int[][] {
                {7, 12}, {7, 18}, {23, 12}, {23, 18},
                {12, 7}, {18, 7}, {12, 23}, {18, 23}}) {
            // CORE0 - 6 = 3 and GALLERY_A + 3 = 7 hang the lanterns one below the floors at 4 and
            // 8.
            p.hangingLight(b, w[0], CORE0 - 6, w[1]);
            p.hangingLight(b, w[0], GALLERY_A + 3, w[1]);
        }
        for (int[] w : new int[][] {
                {8, 12}, {8, 18}, {22, 12}, {22, 18},
                {12, 8}, {18, 8}, {12, 22}, {18, 22}}) {
            // Heights 10 and 13 are two above the floor at 8 and the wall top at 11.
            p.light(b, w[0], CORE0 + 1, w[1]);
            p.light(b, w[0], CORE0 + 4, w[1]);
        }
        b.point("throne", GATE, 1, 23);
        for (int[] c : new int[][] {{11, 7}, {19, 7}, {11, 23}, {19, 23}}) {
            b.point("ceremony", c[0], 1, c[1]);
        }
        for (int[] g : new int[][] {{GATE, 7}, {GATE, 23}, {7, GATE}, {23, GATE}}) {
            b.point("gallery", g[0], GALLERY_A + 1, g[1]);
            b.point("gallery", g[0], GALLERY_B + 1, g[1]);
            b.point("top", g[0], CIT_WALL_TOP + 1, g[1]);
        }
    }

    /** {@code true} for the corner cells of the citadel, where its towers stand. */
    private static boolean inCitadelTower(int x, int z) {
        // These are the same corner squares that ringStrips leaves out.
        return (x < CORE0 || x > CORE1) && (z < CORE0 || z > CORE1);
    }

    /** Fence rails along the inner edge of the citadel ring at height {@code y}. */
    private static void rails(StructureBuilder b, Palette p, int y) {
        b.fill(CITADEL_MIN + 3, y, CORE0, CITADEL_MIN + 3, y, CORE1, p.fence);
        b.fill(CORE1 + 1, y, CORE0, CORE1 + 1, y, CORE1, p.fence);
        b.fill(CORE0, y, CITADEL_MIN + 3, CORE1, y, CITADEL_MIN + 3, p.fence);
        b.fill(CORE0, y, CORE1 + 1, CORE1, y, CORE1 + 1, p.fence);
    }

    /** An archway with a lantern and two guard posts on one side of the citadel. */
    private static void citadelGate(StructureBuilder b, Palette p, Direction side) {
        int x = side == Direction.WEST ? CITADEL_MIN : side == Direction.EAST ? CITADEL_MAX : GATE;
        int z = side == Direction.NORTH ? CITADEL_MIN : side == Direction.SOUTH ? CITADEL_MAX : GATE;
        Direction along = side.getClockWise();
        Direction in = side.getOpposite();
        // CORE0 - 8 = 1 puts the arch on the ground. The lantern goes at CORE0 - 6 = 3 and the
        // posts at 1.
        b.arch(x, CORE0 - 8, z, side, 3, 3, p.accent);
        p.hangingLight(b, x + in.getStepX(), CORE0 - 6, z + in.getStepZ());
        for (int w : new int[] {-2, 2}) {
            b.point("post", x + in.getStepX() * 2 + along.getStepX() * w, CORE0 - 8,
                    z + in.getStepZ() * 2 + along.getStepZ() * w);
        }
    }

    /**
     * Underground passage below the courtyard between two trapdoor hatches, one near the
     * north-west corner and one further south, each reached by a ladder.
     */
    private static void passage(StructureBuilder b, Palette p) {
        int y = PASSAGE_Y;
        // Two legs: south along PASSAGE_X and east to the first hatch.
        b.corridor(PASSAGE_X, y, CORE0 - 2, PASSAGE_X, PASSAGE_EXIT_Z, 2, p.wall, p.wall);
        b.corridor(PASSAGE_X, y, HATCH_Z, HATCH_X - 1, HATCH_Z, 2, p.wall, p.wall);
        // The south leg starts at z 7 and the east leg runs along z 6. This 2-high cut joins them
        // at the corner.
        b.cut(PASSAGE_X, y, HATCH_Z, PASSAGE_X, y + 1, CORE0 - 2);
        b.fill(PASSAGE_X, 0, CORE0 - 2, PASSAGE_X, 0, PASSAGE_EXIT_Z, p.floor);
        b.fill(PASSAGE_X, 0, HATCH_Z, HATCH_X - 1, 0, HATCH_Z, p.floor);
        // This fill covers both earlier strips and more (x 2 to 7, z 5 to 19). The path at z 14 to
        // 16 is laid again because the fill overwrote part of the west gate path.
        b.fill(PASSAGE_X - 1, 0, HATCH_Z - 1, HATCH_X, 0, PASSAGE_EXIT_Z + 1, p.floor);
        b.fill(PASSAGE_X - 1, 0, 14, HATCH_X, 0, 16, p.path);
        // Ladder shafts up to the hatches.
        b.cut(HATCH_X, y, HATCH_Z, HATCH_X, y + 1, HATCH_Z);
        b.ladder(HATCH_X, y, y + 1, HATCH_Z, Direction.SOUTH);
        b.ladder(PASSAGE_X, y, y + 1, PASSAGE_EXIT_Z, Direction.EAST);
        // Top-half closed trapdoors sit flush with the floor at y 0 over each ladder shaft.
        b.replace(HATCH_X, 0, HATCH_Z, hatch(p, Direction.NORTH));
        b.replace(PASSAGE_X, 0, PASSAGE_EXIT_Z, hatch(p, Direction.WEST));
        b.wallTorch(PASSAGE_X, y + 1, 10, Direction.EAST);
        b.wallTorch(PASSAGE_X, y + 1, 15, Direction.EAST);
    }

    /** A closed trapdoor on the upper half of its block, facing {@code side}. */
    private static BlockState hatch(Palette p, Direction side) {
        return p.trapdoor.defaultBlockState()
                .setValue(TrapDoorBlock.FACING, side)
                .setValue(TrapDoorBlock.HALF, Half.TOP)
                .setValue(TrapDoorBlock.OPEN, false);
    }

    /** Diagonal runs of slabs climbing the outside of each citadel wall. */
    private static void ledges(StructureBuilder b, Palette p) {
        for (int y = 1; y <= CIT_WALL_TOP; y++) {
            // Bottom slabs just outside each wall rise one block per cell: y 1 at 9 along the
            // wall, y 11 at 19.
            b.slab(CITADEL_MIN - 1, y, GALLERY_B + y, p.wallSlab, SlabType.BOTTOM);
            b.slab(CITADEL_MAX + 1, y, GALLERY_B + y, p.wallSlab, SlabType.BOTTOM);
            b.slab(GALLERY_B + y, y, CITADEL_MIN - 1, p.wallSlab, SlabType.BOTTOM);
            b.slab(GALLERY_B + y, y, CITADEL_MAX + 1, p.wallSlab, SlabType.BOTTOM);
        }
    }

    /**
     * Courtyard props: a walled well in the north-west, hay, barrels and a composter in the
     * north-east, a fence-and-chain rail in the south and banners on the inner walls.
     */
    private static void courtyardDecor(StructureBuilder b, Palette p) {
        // Eight wall cells around (3, 6), where the water goes.
        for (int[] c : ring(2, 5, 4, 7)) {
            b.replace(c[0], 1, c[1], p.wall.defaultBlockState());
        }
        b.replace(3, 1, 6, Blocks.WATER.defaultBlockState());
        b.replace(2, 2, 5,
                p.fence.defaultBlockState());
        b.replace(4, 2, 5,
                p.fence.defaultBlockState());
        b.replace(3, 2, 6, Blocks.IRON_CHAIN.defaultBlockState());

        b.replace(27, 1, 6, Blocks.HAY_BLOCK.defaultBlockState());
        b.replace(27, 1, 7, Blocks.HAY_BLOCK.defaultBlockState());
        b.replace(27, 2, 6, Blocks.HAY_BLOCK.defaultBlockState());
        b.replace(28, 1, 7, Blocks.BARREL.defaultBlockState());
        b.replace(29, 1, 7, Blocks.BARREL.defaultBlockState());
        b.replace(28, 2, 7, Blocks.BARREL.defaultBlockState());
        b.replace(26, 1, 6, Blocks.COMPOSTER.defaultBlockState());

        b.replace(9, 1, 27, p.fence.defaultBlockState());
        b.replace(9, 2, 27, p.fence.defaultBlockState());
        b.replace(12, 1, 27, p.fence.defaultBlockState());
        b.replace(12, 2, 27, p.fence.defaultBlockState());
        for (int x = 10; x <= 11; x++) {
            b.replace(x, 2, 27, Blocks.IRON_CHAIN.defaultBlockState());
        }

        for (int z : new int[] {8, 22}) {
            b.replace(1, 3, z, p.wallBanner(Direction.EAST));
            b.replace(29, 3, z, p.wallBanner(Direction.WEST));
        }
        for (int x : new int[] {8, 22}) {
            b.replace(x, 3, 1, p.wallBanner(Direction.SOUTH));
            b.replace(x, 3, 29, p.wallBanner(Direction.NORTH));
        }
    }

    /** {@code true} for the four corner-tower footprints. */
    private static boolean inTower(int x, int z) {
        // Matches the 5x5 footprints that tower() builds with TOWER = 4: 0 to 4 and 26 to 30 on
        // each axis.
        return (x < TOWER + 1 || x >= 26) && (z < TOWER + 1 || z >= 26);
    }

    /** Perimeter cells of an axis-aligned rectangle in course order. */
    private static int[][] ring(int x1, int z1, int x2, int z2) {
        int n = 2 * ((x2 - x1) + (z2 - z1));
        int[][] out = new int[Math.max(1, n)][];
        int i = 0;
        for (int x = x1; x < x2; x++) {
            out[i++] = new int[] {x, z1};
        }
        for (int z = z1; z < z2; z++) {
            out[i++] = new int[] {x2, z};
        }
        for (int x = x2; x > x1; x--) {
            out[i++] = new int[] {x, z2};
        }
        for (int z = z2; z > z1; z--) {
            out[i++] = new int[] {x1, z};
        }
        return out;
    }

    /** A 5x5 corner tower of the outer wall with its corner at {@code (x0, z0)}. */
    private static void tower(StructureBuilder b, Palette p, int x0, int z0) {
        int x1 = x0 + TOWER;
        int z1 = z0 + TOWER;
        boolean sx = x0 == 0;
        int roof = TOWER_TOP - 3;
        b.cut(x0 + 1, 1, z0 + 1, x1 - 1, roof - 1, z1 - 1);
        b.walls(x0, z0, x1, z1, 1, roof - 1, p.wall);
        b.corners(x0, z0, x1, z1, 1, roof - 1, p.accent);
        b.fill(x0, 0, z0, x1, 0, z1, p.wall);
        b.fill(x0, roof, z0, x1, roof, z1, p.wall);
        b.crenellation(x0, z0, x1, z1, roof + 1, p.wallPost, 2);

        // Barred windows on two faces.
        int doorx = sx ? x0 : x1;
        int doorz = z0 == 0 ? z0 : z1;
        for (int y : new int[] {GALLERY_A, GALLERY_B}) {
            b.set(doorx, y, z1 - 1, Blocks.IRON_BARS);
            b.set(x0 + TOWER - 2, y, doorz, Blocks.IRON_BARS);
        }

        // The inner x face, where a 2-high doorway opens to the courtyard at z0 + 2.
        int holex = sx ? x1 : x0;
        b.cut(holex, 1, z0 + 2);
        b.cut(holex, 2, z0 + 2);
        int ladderx = sx ? x0 + 1 : x1 - 1;
        // Makes the block behind the ladder's top rung solid, whatever the crenellation left
        // there. The ladder runs from y 1 to roof + 1 = 14.
        b.set(doorx, roof + 1, z0 + 2, p.wall);
        // Runs before the ladder, because the y 6 floor covers the ladder column and the ladder
        // must be laid over it.
        rampartPass(b, p, x0, z0, x1, z1);
        b.ladder(ladderx, 1, roof + 1, z0 + 2, sx ? Direction.EAST : Direction.WEST);
        p.light(b, x0 + 2, roof + 1, z0 + 2);
        b.point("post", x0 + 2, roof + 1, z0 + 3);
        int chestx = sx ? x0 + 1 : x1 - 1;
        b.facing(chestx, 1, z1 - 1, Blocks.CHEST, sx ? Direction.EAST : Direction.WEST);
        b.point("chest", chestx, 1, z1 - 1);
    }

    /** A floor at rampart level inside the tower and openings through to the wall walk on both sides. */
    private static void rampartPass(StructureBuilder b, Palette p, int x0, int z0, int x1, int z1) {
        b.fill(x0 + 1, RAMPART_Y - 1, z0 + 1, x1 - 1, RAMPART_Y - 1, z1 - 1, p.wall);
        int xwall = x0 == 0 ? x1 : x0;
        int zwall = z0 == 0 ? z1 : z0;
        // Two-high openings at y 7 and 8 on the tower's inner faces, in row 1 or 29, where the
        // inner ring's wall top at y 6 meets the tower. The floor at y 6 is level with that walk.
        b.cut(xwall, RAMPART_Y, z0 == 0 ? 1 : z1 - 1, xwall, RAMPART_Y + 1, z0 == 0 ? 1 : z1 - 1);
        b.cut(x0 == 0 ? 1 : x1 - 1, RAMPART_Y, zwall, x0 == 0 ? 1 : x1 - 1, RAMPART_Y + 1, zwall);
    }

    /** The upper storey of a corner tower, reached by a ladder from the roof below. */
    private static void towerUpper(StructureBuilder b, Palette p, int x0, int z0) {
        int x1 = x0 + TOWER;
        int z1 = z0 + TOWER;
        boolean sx = x0 == 0;
        int roof = TOWER_TOP - 3;
        int base = roof;
        int top = base + 8;
        // Starting the cut at base + 1 = 14 clears the light tower() left on the old roof. The
        // roof at 13 becomes this storey's floor, and the new roof is at 21.
        b.cut(x0 + 1, base + 1, z0 + 1, x1 - 1, top - 1, z1 - 1);
        b.walls(x0, z0, x1, z1, base, top - 1, p.wall);
        b.corners(x0, z0, x1, z1, base, top - 1, p.accent);
        b.fill(x0, top, z0, x1, top, z1, p.wall);
        b.crenellation(x0, z0, x1, z1, top + 1, p.wallPost, 2);

        int doorx = sx ? x0 : x1;
        for (int y : new int[] {base + 3, base + 6}) {
            b.set(doorx, y, z1 - 1, Blocks.IRON_BARS);
        }
        int ladderx = sx ? x0 + 1 : x1 - 1;
        b.set(doorx, top + 1, z0 + 2, p.wall);
        b.ladder(ladderx, base, top + 1, z0 + 2, sx ? Direction.EAST : Direction.WEST);
        p.light(b, x0 + 2, top + 1, z0 + 2);
        b.decor(x0 + 2, top + 1, z0 + 1, p.banner(0));
        b.point("post", x0 + 2, top + 1, z0 + 3);
    }

}
