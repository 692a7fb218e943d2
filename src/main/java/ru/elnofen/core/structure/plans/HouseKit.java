/*
 * Supplies the building blocks that the house plans share: seeded picks of a layout variant, the
 * walled shell, gable and hip roof helpers, attic cut-outs, a porch, shutters, eave lights,
 * furniture and the front-yard entry decor. A plan first calls variant to get a Variant, then box
 * for the shell, then one roof helper whose ridge height it may use, and then the interior
 * helpers. Every helper takes the plan's StructureBuilder and Palette and works in the builder's
 * local coordinates, where x runs across the front, z = 0 is the front wall and z = -1 is the
 * strip just outside it.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import ru.elnofen.core.structure.HallKit;
import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;

final class HouseKit {

    /**
     * Number of roof styles. Both variant methods reduce their hash modulo this, so roof indices
     * are always 0, 1 or 2.
     */
    static final int VARIANTS = 3;

    private HouseKit() {}

    /**
     * Seedless roof pick that depends only on the origin's x and z. Both literals are long, so the
     * products are computed in 64 bits, and floorMod keeps the result in 0..2 even when h is
     * negative.
     */
    static int variant(BlockPos origin) {
        long h = origin.getX() * 341873128712L + origin.getZ() * 132897987541L;
        return Math.floorMod(h ^ (h >>> 17), VARIANTS);
    }

    /**
     * Spreads a seed with two multiply and xor-shift rounds so that the separate bit ranges read
     * by variant and mirrored vary even for neighbouring seeds.
     */
    static long mix(long seed) {
        long h = seed * -7046029254386353131L;
        h ^= h >>> 32;
        h *= -4658895280553007687L;
        return h ^ (h >>> 29);
    }

    /**
     * Seed 0 means a legacy layout: only the roof varies, taken from the origin, with front door,
     * no entry decor, default interior and no mirroring. Any other seed takes each field from its
     * own slice of mix(seed): roof from the low bits, door from bits 8 up, windows from bit 16,
     * entry from 24, interior from 32 and mirror from bit 40.
     */
    static Variant variant(long seed, BlockPos origin) {
        if (seed == 0L) {
            return new Variant(variant(origin), 0, 0, -1, 0, false);
        }
        long h = mix(seed);
        int roof = Math.floorMod(h, VARIANTS);
        // The door is 1 only when the residue is 0, so about one seed in three gets it.
        int door = Math.floorMod(h >>> 8, 3) == 0 ? 1 : 0;
        int windows = (int) ((h >>> 16) & 1L);
        // Ranges from -1 to 2. Entry has no case for -1, so about a quarter of seeds get no entry
        // decor.
        int entry = Math.floorMod(h >>> 24, 4) - 1;
        int interior = Math.floorMod(h >>> 32, 3);
        boolean mirror = ((h >>> 40) & 1L) != 0L;
        return new Variant(roof, door, windows, entry, interior, mirror);
    }

    /**
     * Reads bit 3 of the mixed seed, which is a different bit from the Variant.mirror flag, and is
     * always false for seed 0.
     */
    static boolean mirrored(long seed) {
        return seed != 0L && ((mix(seed) >>> 3) & 1L) != 0L;
    }

    /**
     * Places one of three ornaments at column x just outside the front wall. Any other kind,
     * including -1, places nothing.
     */
    static void entry(StructureBuilder b, Palette p, int kind, int x) {
        switch (kind) {
            case 0 -> b.decor(x, 0, -1, Blocks.BARREL);
            case 1 -> {
                b.set(x, 0, -1, p.fence);
                b.decor(x, 1, -1, p.pottedSapling);
            }
            case 2 -> {
                b.set(x, 0, -1, p.lampPost());
                p.light(b, x, 1, -1);
            }
        }
    }

    static int stoneRows(int level) {
        return HallKit.stoneRows(level);
    }

    /**
     * The lower walls take the stone palette and the rest take house wall, split at the stone row
     * count capped by wallH. For example, wallH 3 with 1 stone row gives stone at y1 and houseWall
     * at y2..3; if the stone rows reach wallH, only the stone call runs. Corner posts are placed
     * last, over both bands.
     */
    static void box(StructureBuilder b, Palette p, int w, int d, int wallH, int level, Block floor) {
        int maxX = w - 1;
        int maxZ = d - 1;
        b.floor(floor);
        int stone = Math.min(wallH, p.stoneRows(level));
        if (stone > 0) {
            b.walls(0, 0, maxX, maxZ, 1, stone, p.wall);
        }
        if (stone < wallH) {
            b.walls(0, 0, maxX, maxZ, stone + 1, wallH, p.houseWall);
        }
        b.corners(0, 0, maxX, maxZ, 1, wallH, p.post());
    }

    static void beams(StructureBuilder b, Palette p, int w, int d, int y) {
        HallKit.beams(b, p, w, d, y);
    }

    /**
     * Roof with its ridge running along x, so the height comes from depth d. Ridge decor sits one
     * above the ridge at x = 1 and x = w - 2, at z = d / 2 (2 for d = 5). Returns the ridge y.
     */
    static int gableX(StructureBuilder b, Palette p, int w, int d, int yBase, Block gableWall, Block filler) {
        b.gableRoofX(0, 0, w - 1, d - 1, yBase, p.roofStairs, p.roofSlab, filler, 1);
        b.gableEndsX(0, 0, w - 1, d - 1, yBase, 1, gableWall);
        beams(b, p, w, d, yBase);
        int ridgeY = StructureBuilder.gableTop(d, yBase, 1);
        p.ridgeDecor(b, 1, ridgeY + 1, d / 2);
        p.ridgeDecor(b, w - 2, ridgeY + 1, d / 2);
        return ridgeY;
    }

    static int gableX(StructureBuilder b, Palette p, int w, int d, int yBase, Block gableWall) {
        return gableX(b, p, w, d, yBase, gableWall, p.roofFiller);
    }

    /**
     * Same as gableX but with the ridge along z, so the height comes from width w, and the decor
     * is at x = w / 2 near both gable ends.
     */
    static int gableZ(StructureBuilder b, Palette p, int w, int d, int yBase, Block gableWall) {
        b.gableRoofZ(0, 0, w - 1, d - 1, yBase, p.roofStairs, p.roofSlab, p.roofFiller, 1);
        b.gableEndsZ(0, 0, w - 1, d - 1, yBase, 1, gableWall);
        beams(b, p, w, d, yBase);
        int ridgeY = StructureBuilder.gableTop(w, yBase, 1);
        p.ridgeDecor(b, w / 2, ridgeY + 1, 1);
        p.ridgeDecor(b, w / 2, ridgeY + 1, d - 2);
        return ridgeY;
    }

    /**
     * Cuts one layer per y level from yBase, narrowing by one per layer from the east side only.
     * For w = 5 and 3 layers the x spans are 1..3, 1..3, then 2..2. The loop stops early once the
     * span would be empty.
     */
    static void atticZ(StructureBuilder b, int w, int d, int yBase, int layers) {
        for (int layer = 0; layer < layers; layer++) {
            int startX = Math.max(1, layer);
            int endX = Math.min(w - 2, w - 1 - layer);
            if (startX > endX) {
                break;
            }
            b.cut(startX, yBase + layer, 1, endX, yBase + layer, d - 2);
        }
    }

    static void porch(StructureBuilder b, Palette p, int x1, int x2, int doorX, int yBase) {
        porch(b, p, x1, x2, doorX, yBase, false);
    }

    /**
     * Lays a slab roof at height yBase along z = -1 from x1 to x2, a top slab unless low is set.
     * The end columns get posts from y1 up to just below the slab. Inner columns get a fence,
     * except doorX, which stays open as the way in.
     */
    static void porch(StructureBuilder b, Palette p, int x1, int x2, int doorX, int yBase, boolean low) {
        for (int x = x1; x <= x2; x++) {
            b.slab(x, yBase, -1, p.roofSlab, low ? SlabType.BOTTOM : SlabType.TOP);
            if (x == x1 || x == x2) {
                b.fill(x, 1, -1, x, yBase - 1, -1, p.post());
            } else if (x != doorX) {
                b.set(x, 1, -1, p.fence);
            }
        }
    }

    static void gardenBox(StructureBuilder b, int x, Block crop) {
        b.crop(x, 0, -1, crop, 7);
    }

    static void attic(StructureBuilder b, int w, int d, int yBase, int layers) {
        HallKit.attic(b, w, d, yBase, layers);
    }

    static void facade(StructureBuilder b, Palette p, int doorX, int wallH) {
        HallKit.facade(b, p, doorX, wallH, false);
    }

    /**
     * Does nothing below level 2. Each value in along is a position along the chosen wall, and the
     * shutter goes one block outside it: z = -1 for north, z = d for south, x = -1 for west. Any
     * other direction, up and down included, falls to the east wall at x = w.
     */
    static void shutters(StructureBuilder b, Palette p, int level, int w, int d, Direction out, int... along) {
        if (level < 2) {
            return;
        }
        for (int i : along) {
            switch (out) {
                case NORTH -> p.shutter(b, i, 2, -1, Direction.NORTH);
                case SOUTH -> p.shutter(b, i, 2, d, Direction.SOUTH);
                case WEST -> p.shutter(b, -1, 2, i, Direction.WEST);
                default -> p.shutter(b, w, 2, i, Direction.EAST);
            }
        }
    }

    /**
     * Two lights one block outside the front corners, just under the roof base.
     */
    static void eaves(StructureBuilder b, Palette p, int w, int yBase) {
        p.eaveLight(b, -1, yBase - 1, -1);
        p.eaveLight(b, w, yBase - 1, -1);
    }

    /**
     * A fence with a pressure plate makes the tabletop. Two stairs flank it on the given axis,
     * each facing the table, and seat points on those stairs are added only when seats is true.
     */
    static void table(StructureBuilder b, Palette p, int x, int z, Direction.Axis axis, boolean seats) {
        b.set(x, 1, z, p.fence);
        b.decor(x, 2, z, p.pressurePlate);
        if (axis == Direction.Axis.X) {
            b.stairs(x - 1, 1, z, p.stairs, Direction.EAST, Half.BOTTOM);
            b.stairs(x + 1, 1, z, p.stairs, Direction.WEST, Half.BOTTOM);
            if (seats) {
                b.point("seat", x - 1, 1, z);
                b.point("seat", x + 1, 1, z);
            }
        } else {
            b.stairs(x, 1, z - 1, p.stairs, Direction.SOUTH, Half.BOTTOM);
            b.stairs(x, 1, z + 1, p.stairs, Direction.NORTH, Half.BOTTOM);
            if (seats) {
                b.point("seat", x, 1, z - 1);
                b.point("seat", x, 1, z + 1);
            }
        }
    }

    /**
     * The layout choices read by a plan. Roof is 0..2, door and windows are 0 or 1, entry is -1..2
     * and interior is 0..2.
     */
    record Variant(int roof, int door, int windows, int entry, int interior, boolean mirror) {}
}
