/*
 * Plans a 5 by 5 hut. It takes a Variant from HouseKit for the seed and origin, which decides roof
 * style, a side or centre door, window rows, interior furniture, entry decor and mirroring.
 * Building order matters: clear and foundation, shell, windows and shutters, facade, roof, then
 * the attic floor and ladder when the level is at least 2. Next come the ground-floor room, the
 * attic furnishings, and the front decor that each roof style leaves room for. Level 2 and above
 * raises the walls to 4 and adds an attic.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

public final class HutPlan {

    private HutPlan() {}

    /**
     * Seed 0 gives the legacy layout, where only the roof varies, by origin.
     */
    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        return build(p, origin, facing, groundY, level, 0L);
    }

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level, long seed) {
        StructureBuilder b = new StructureBuilder(origin, facing, 5, 5, groundY);
        HouseKit.Variant v = HouseKit.variant(seed, origin);
        b.mirror(v.mirror());
        boolean upgraded = level >= 2;
        int roof = v.roof();
        boolean side = v.door() != 0;
        // A side door moves the door to column 1, leaving the front window at x 3 only. A centre
        // door at column 2 keeps both front windows.
        int doorX = side ? 1 : 2;
        int wallH = upgraded ? 4 : 3;
        int roofBase = wallH + 1;

        b.clear(1, 10);
        b.clearRing(1, 10);
        b.foundation(p.foundation);
        HouseKit.box(b, p, 5, 5, wallH, level, p.planks);

        for (int x : new int[] {1, 3}) {
            if (x != doorX) {
                b.window(x, 2, 0, p.window);
            }
        }
        // West windows are at z 2 alone only for a centre door with windows 0, and at z 1 and 3
        // otherwise. A side door picks its own east row: z 3 when windows is set, z 2 when not. A
        // centre door mirrors the west rows.
        int[] westZ = !side && v.windows() == 0 ? new int[] {2} : new int[] {1, 3};
        int[] eastZ = side ? (v.windows() != 0 ? new int[] {3} : new int[] {2}) : westZ;
        for (int z : westZ) {
            b.window(0, 2, z, p.window);
        }
        for (int z : eastZ) {
            b.window(4, 2, z, p.window);
        }

        boolean legacy = seed == 0L;
        // The back window is only for the hip roof. For a legacy hut the door is never on the
        // side, so only roof 2 counts. A seeded upgraded centre-door hut fails the last test and
        // gets no back window.
        if (roof == 2 && (!side || v.interior() != 0) && (legacy || (upgraded && side) || !upgraded)) {
            b.window(2, 2, 4, p.window);
        }
        // Shutters fill the rows the windows left free: a single window at z 2 gets shutters at 1
        // and 3, and a single window at z 3 or a pair at 1 and 3 gets one at z 2.
        HouseKit.shutters(b, p, level, 5, 5, Direction.NORTH, side ? new int[] {4} : new int[] {0, 4});
        HouseKit.shutters(b, p, level, 5, 5, Direction.WEST, westZ.length == 1 ? new int[] {1, 3} : new int[] {2});
        HouseKit.shutters(b, p, level, 5, 5, Direction.EAST,
                eastZ.length == 1 ? (eastZ[0] == 2 ? new int[] {1, 3} : new int[] {2}) : new int[] {2});
        HouseKit.facade(b, p, doorX, wallH);

        // Roof 1 adds a front porch, low unless legacy. Roof 2 is a hip roof with crops at both
        // front corners. Any other value gets an x-running gable.
        switch (roof) {
            case 1 -> {
                HouseKit.gableZ(b, p, 5, 5, roofBase, p.houseWall);
                HouseKit.porch(b, p, 0, 4, doorX, roofBase, !legacy);
            }
            case 2 -> {
                b.hipRoof(0, 0, 4, 4, roofBase, p.roofStairs, p.roofFiller, 1);
                HouseKit.beams(b, p, 5, 5, roofBase);
                HouseKit.gardenBox(b, 0, Blocks.CARROTS);
                HouseKit.gardenBox(b, 4, Blocks.WHEAT);
            }
            default -> HouseKit.gableX(b, p, 5, 5, roofBase, p.houseWall);
        }

        if (upgraded) {
            // Attic floor at y4, the top wall row when wallH is 4. The roof-specific cuts then
            // hollow out the space above it.
            b.fill(1, 4, 1, 3, 4, 3, p.planks);
            switch (roof) {
                case 1 -> HouseKit.atticZ(b, 5, 5, roofBase, 3);
                case 2 -> {
                    b.cut(1, roofBase, 1, 3, roofBase + 1, 3);
                    b.cut(2, roofBase + 2, 2);
                }
                default -> HouseKit.attic(b, 5, 5, roofBase, 3);
            }
            if (side) {
                b.ladder(1, 1, 5, 2, Direction.EAST);
            } else {
                b.ladder(2, 1, 5, 3, Direction.NORTH);
            }
        }

        if (side) {
            sideRoom(b, p, level, v.interior());
        } else {
            // The torch row is chosen away from the east windows: windows 0 puts the east window
            // at z 2, so the torch goes to z 3; otherwise the windows at 1 and 3 leave z 2. A
            // value of -1 tells centreRoom to use the legacy torch on the back wall.
            centreRoom(b, p, level, v.interior(), legacy ? -1 : (v.windows() == 0 ? 3 : 2));
        }
        b.decor(2, 1, 2, p.carpet());
        if (upgraded) {
            attic(b, p, level, side);
            p.hangingLight(b, 2, 7, 2);
        }

        // Roof 1's porch posts stand at x 0 and 4 on z -1 up to roofBase - 1, which covers y3, so
        // the banners are skipped there.
        if (roof != 1) {
            p.banner(b, 0, 3, -1, Direction.NORTH, level >= 3);
            p.banner(b, 4, 3, -1, Direction.NORTH, level >= 3);
        }
        // Only roof 0 leaves the front strip free: roof 1 has its porch and roof 2 its garden
        // boxes at x 0 and 4.
        if (roof == 0) {
            HouseKit.entry(b, p, v.entry(), side ? 4 : (v.mirror() ? 0 : 4));
        }
        HouseKit.eaves(b, p, 5, roofBase);
        p.runner(b, doorX, 1, doorX, 1);
        return b.build();
    }

    /**
     * Two beds along the back, a chest at the front left with a chest point, and the workbench at
     * the front right facing west. A level 1 hut takes its torch from torchZ, with a negative
     * value meaning the legacy spot.
     */
    private static void centreRoom(StructureBuilder b, Palette p, int level, int interior, int torchZ) {
        boolean upgraded = level >= 2;
        b.bed(1, 1, 3, Direction.NORTH, p.bed);
        b.bed(3, 1, 3, Direction.NORTH, p.bedAlt);
        b.facing(1, 1, 1, Blocks.CHEST, Direction.EAST);
        b.point("chest", 1, 1, 1);
        workbench(b, p, level, interior, 3, 1, Direction.WEST);
        if (upgraded) {
            p.hangingLight(b, 2, 3, 2);
        } else if (torchZ < 0) {
            b.wallTorch(2, 2, 3, Direction.NORTH);
        } else {
            b.wallTorch(3, 2, torchZ, Direction.WEST);
        }
        p.flower(b, 1, 2, 1);
    }

    /**
     * Layout for the side door at x 1: the chest moves to the front right and the workbench to x
     * 2, facing south. A level 1 hut has its torch above the chest.
     */
    private static void sideRoom(StructureBuilder b, Palette p, int level, int interior) {
        boolean upgraded = level >= 2;
        b.bed(1, 1, 3, Direction.EAST, p.bed);
        b.bed(3, 1, 3, Direction.NORTH, p.bedAlt);
        b.facing(3, 1, 1, Blocks.CHEST, Direction.WEST);
        b.point("chest", 3, 1, 1);
        workbench(b, p, level, interior, 2, 1, Direction.SOUTH);
        if (upgraded) {
            p.hangingLight(b, 2, 3, 2);
        } else {
            b.wallTorch(3, 2, 1, Direction.WEST);
        }
    }

    /**
     * Interior 1 is a bookshelf, 2 a barrel with a barrel point. Any other value gives a furnace
     * and chimney at level 2 and up, or a small table at level 1.
     */
    private static void workbench(StructureBuilder b, Palette p, int level, int interior, int x, int z, Direction face) {
        switch (interior) {
            case 1 -> {
                b.set(x, 1, z, Blocks.BOOKSHELF);
                if (level >= 2) {
                    b.decor(x, 2, z, p.carpet());
                }
            }
            case 2 -> {
                b.facing(x, 1, z, Blocks.BARREL, Direction.UP);
                b.point("barrel", x, 1, z);
            }
            default -> {
                if (level >= 2) {
                    b.facing(x, 1, z, Blocks.FURNACE, face);
                    p.chimney(b, 4, 1, 1, 9);
                } else {
                    b.set(x, 1, z, p.fence);
                    b.decor(x, 2, z, p.pressurePlate);
                }
            }
        }
    }

    /**
     * Furnishes the attic floor at y5 above the planks at y4. Level 3 adds a second bed and a
     * bookshelf with a flower on top. Lower levels get a table with two stair seats at x 3
     * instead.
     */
    private static void attic(StructureBuilder b, Palette p, int level, boolean side) {
        if (side) {
            b.bed(1, 5, 3, Direction.EAST, p.bedAlt);
            if (level >= 3) {
                b.bed(3, 5, 3, Direction.NORTH, p.bed);
                b.set(3, 5, 1, Blocks.BOOKSHELF);
                p.flower(b, 3, 6, 1);
            } else {
                b.set(3, 5, 2, p.fence);
                b.decor(3, 6, 2, p.pressurePlate);
                b.stairs(3, 5, 1, p.stairs, Direction.SOUTH);
                b.stairs(3, 5, 3, p.stairs, Direction.NORTH);
            }
        } else {
            b.bed(1, 5, 3, Direction.NORTH, p.bedAlt);
            if (level >= 3) {
                b.bed(3, 5, 3, Direction.NORTH, p.bed);
                b.set(1, 5, 1, Blocks.BOOKSHELF);
                p.flower(b, 1, 6, 1);
            } else {
                b.set(3, 5, 2, p.fence);
                b.decor(3, 6, 2, p.pressurePlate);
                b.stairs(3, 5, 1, p.stairs, Direction.SOUTH);
                b.stairs(3, 5, 3, p.stairs, Direction.NORTH);
            }
        }
    }
}
