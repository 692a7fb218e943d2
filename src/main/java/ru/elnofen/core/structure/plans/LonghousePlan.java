/*
 * Builds the plan for a 9 by 7 clan longhouse of tier 1 to 3 on a StructureBuilder and returns it
 * from b.build(). It clears and founds the site, raises the walls through HouseKit.box, cuts
 * windows and shutters on all four faces, then builds one of three roof forms. After the roof come
 * the hearth, beds, storage, hall furniture, lights, banners, entry and runner. The seed and
 * origin go through HouseKit.variant, whose fields steer mirror, roof, door bay, window pattern,
 * interior and entry. The roof switch must run before the chimney, because it sets ridgeY.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

// Дом клана, ступени 1-3. Вид крыши задаёт зерно: 1 -- с крыльцом,
// 2 -- вальмовая с грядками, иначе -- двускатная с мансардой.
public final class LonghousePlan {

    private LonghousePlan() {}

    /**
     * Uses seed 0, so the porch call in roof form 1 gets false for its last flag. The variant is
     * still taken from HouseKit.variant(0, origin).
     */
    public static StructurePlan build(Palette palette, BlockPos origin, Direction forward, int pad, int tier) {
        return build(palette, origin, forward, pad, tier, 0L);
    }

    // The seed picks the side mirror, roof form, door bay, window pattern,
    // hall layout and doorstep.
    public static StructurePlan build(Palette palette, BlockPos origin, Direction forward,
                                      int pad, int tier, long seed) {
        // Local footprint is x 0..8 by z 0..6, so x 0 and 8 and z 0 and 6 are the wall lines that
        // the window calls target.
        StructureBuilder b = new StructureBuilder(origin, forward, 9, 7, pad);
        HouseKit.Variant var = HouseKit.variant(seed, origin);
        // Mirroring is set first, before any block is placed.
        b.mirror(var.mirror());
        final int roof = var.roof();
        // Column 4 is the centre of 0..8. This value is also read by shuttersFront, facade, entry
        // and the runner choice at the end.
        final int door = var.door() != 0 ? 3 : 4;        // дверь сдвинута от середины
        final boolean alt = var.windows() != 0;          // другая раскладка окон

        b.clear(1, 12);
        b.clearRing(1, 10);
        b.foundation(palette.foundation);

        HouseKit.box(b, palette, 9, 7, 3, tier, palette.planks);

        // Окна по всем четырём фасадам.
        int[] front = alt ? new int[]{1, 7} : new int[]{2, 6};
        // Each side row is used twice, once on wall x 0 and once on wall x 8.
        int[] sides = alt ? new int[]{1, 3, 5} : new int[]{2, 4};
        int[] back = alt ? new int[]{3, 5} : new int[]{2, 6};
        for (int wx : front) b.window(wx, 2, 0, palette.window);
        for (int wz : sides) {
            b.window(0, 2, wz, palette.window);
            b.window(8, 2, wz, palette.window);
        }
        for (int wx : back) b.window(wx, 2, 6, palette.window);

        // Ставни по фасадам и отделка у двери.
        HouseKit.shutters(b, palette, tier, 9, 7, Direction.NORTH, shuttersFront(alt, door));
        // Shutter columns sit beside window columns. For example, back windows at 2 and 6 get
        // shutters at 1, 3, 5 and 7, and alt back windows at 3 and 5 get 2, 4 and 6.
        HouseKit.shutters(b, palette, tier, 9, 7, Direction.SOUTH, alt ? new int[]{2, 4, 6} : new int[]{1, 3, 5, 7});
        HouseKit.shutters(b, palette, tier, 9, 7, Direction.WEST, alt ? new int[]{2, 4} : new int[]{1, 3, 5});
        HouseKit.shutters(b, palette, tier, 9, 7, Direction.EAST, alt ? new int[]{2, 4} : new int[]{1, 3, 5});
        HouseKit.facade(b, palette, door, 3);

        // From tier 2 the attic openings use iron bars instead of the palette window.
        Block attic = tier >= 2 ? Blocks.IRON_BARS : palette.window;
        int ridgeY;
        // Every branch assigns ridgeY, which the chimney height below depends on.
        switch (roof) {
            case 1 -> {
                // Двускатная с мансардой и крыльцом.
                ridgeY = HouseKit.gableZ(b, palette, 9, 7, 4, palette.houseWall);
                HouseKit.atticZ(b, 9, 7, 4, 5);
                // The porch is placed at the door bay, and its last flag is true only for a
                // non-zero seed.
                HouseKit.porch(b, palette, 2, 6, door, 4, seed != 0L);
                b.window(4, 5, 0, attic);
                b.window(2, 5, 6, attic);
                b.window(6, 5, 6, attic);
            }
            case 2 -> {
                // Вальмовая с открытым чердаком и грядками под навесом.
                b.hipRoof(0, 0, 8, 6, 4, palette.roofStairs, palette.roofFiller, 1);
                HouseKit.beams(b, palette, 9, 7, 4);
                // Hollows the hip roof in three shrinking layers: y 4-5 over x 1-7, z 1-5, then y
                // 6 over x 2-6, z 2-4, then y 7 at x 3-5, z 3. ridgeY is fixed at 8 because this
                // branch gets no height back.
                b.cut(1, 4, 1, 7, 5, 5);
                b.cut(2, 6, 2, 6, 6, 4);
                b.cut(3, 7, 3, 5, 7, 3);
                ridgeY = 8;
                // Garden boxes go at columns 0, 1, 7 and 8, with wheat outside and carrots inside.
                HouseKit.gardenBox(b, 0, Blocks.WHEAT);
                HouseKit.gardenBox(b, 1, Blocks.CARROTS);
                HouseKit.gardenBox(b, 7, Blocks.CARROTS);
                HouseKit.gardenBox(b, 8, Blocks.WHEAT);
            }
            default -> {
                // Двускатная крыша с мансардой.
                ridgeY = HouseKit.gableX(b, palette, 9, 7, 4, palette.houseWall);
                HouseKit.attic(b, 9, 7, 4, 4);
                b.window(0, 5, 3, attic);
                b.window(8, 5, 3, attic);
            }
        }

        // Очаг под дымоходом.
        b.set(4, 0, 5, palette.wall);
        // The campfire stands on the wall block set one below it. The chimney call ends at ridgeY
        // + 1, one block above the ridge.
        b.campfire(4, 1, 5, Direction.NORTH);
        palette.chimney(b, 4, 6, 1, ridgeY + 1);

        // Спальные места; на высших ступенях их больше.
        int[] bedSlots = tier >= 3 ? new int[]{1, 2, 3, 5, 6, 7}
            : tier >= 2 ? new int[]{1, 2, 3, 6, 7} : new int[]{1, 2, 6, 7};
        // All beds face south in row 4 and alternate between the two bed blocks by index. Tier 1
        // gets 4 beds, tier 2 gets 5 and tier 3 gets 6. Column 4, the hearth column, is in none of
        // the lists.
        for (int i = 0; i < bedSlots.length; i++) {
            b.bed(bedSlots[i], 1, 4, Direction.SOUTH, i % 2 == 0 ? palette.bed : palette.bedAlt);
        }
        b.facing(1, 1, 2, Blocks.CHEST, Direction.EAST);
        b.point("chest", 1, 1, 2);
        b.facing(7, 1, 2, Blocks.CHEST, Direction.WEST);
        b.point("chest", 7, 1, 2);
        b.facing(1, 1, 3, Blocks.BARREL, Direction.UP);
        // From tier 2 the crafting table takes the spot the second barrel holds at tier 1.
        if (tier >= 2) {
            b.set(7, 1, 3, Blocks.CRAFTING_TABLE);
        } else {
            b.facing(7, 1, 3, Blocks.BARREL, Direction.UP);
        }

        // Обстановка зала по варианту интерьера.
        hall(b, palette, var.interior());
        // Освещение: подвесные светильники или настенные факелы, по палитре.
        if (palette.lanternLight()) {
            int[][] lights;
            switch (roof) {
                case 1 -> lights = new int[][]{{1, 5, 2}, {7, 5, 2}, {4, 8, 3}, {1, 5, 4}, {7, 5, 4}, {4, 8, 2}, {4, 8, 4}};
                case 2 -> lights = new int[][]{{2, 5, 1}, {6, 5, 1}, {4, 7, 3}, {2, 5, 5}, {6, 5, 5}, {3, 7, 3}, {5, 7, 3}};
                default -> lights = new int[][]{{2, 5, 1}, {6, 5, 1}, {4, 7, 3}, {2, 5, 5}, {6, 5, 5}, {2, 7, 3}, {6, 7, 3}};
            }
            // Below tier 3 only the first three entries are lit. For example, tier 2 with roof 2
            // gets (2,5,1), (6,5,1) and (4,7,3). Roof 1 hangs its centre lights at y 8 instead of
            // 7.
            int count = tier >= 3 ? lights.length : 3;
            for (int i = 0; i < count; i++) {
                palette.hangingLight(b, lights[i][0], lights[i][1], lights[i][2]);
            }
        } else {
            // These torches exist only without lantern light, so the banner spots below never
            // collide with them.
            b.wallTorch(3, 3, 1, Direction.SOUTH);
            b.wallTorch(5, 3, 1, Direction.SOUTH);
            b.wallTorch(3, 3, 5, Direction.NORTH);
            b.wallTorch(5, 3, 5, Direction.NORTH);
        }
        // Настенные факелы занимают те же места у задней стены.
        if (tier >= 3 && palette.lanternLight()) {
            BlockState wallBanner = palette.wallBanner(Direction.NORTH);
            b.decor(3, 3, 5, wallBanner);
            b.decor(5, 3, 5, wallBanner);
        }
        // Знамёна на фасаде, кроме дома с крыльцом.
        if (roof != 1) {
            // At z -1 the banners hang just outside the front wall.
            palette.banner(b, 2, 3, -1, Direction.NORTH, tier >= 3);
            palette.banner(b, 6, 3, -1, Direction.NORTH, tier >= 3);
        }
        if (roof != 2) {
            // For a centred door the entry goes to side 1 when mirrored and to side 7 otherwise.
            // The offset door (column 3) always uses 7. Hip-roofed houses get no entry.
            HouseKit.entry(b, palette, var.entry(), door == 4 ? (var.mirror() ? 1 : 7) : 7);
        }
        palette.flower(b, 1, 2, 2);
        palette.flower(b, 7, 2, 2);
        HouseKit.eaves(b, palette, 9, 4);

        // A centred door gets one straight runner. The offset door gets two runners, one joining
        // column 3 to column 4 and one continuing along column 4.
        if (door == 4) palette.runner(b, door, 1, door, 4);
        else {
            palette.runner(b, door, 1, 4, 1);
            palette.runner(b, 4, 2, 4, 4);
        }
        return b.build();
    }

    /**
     * Returns the shutter columns minus the door column, counting first and then filling an
     * exact-size array. Only the non-alt pattern with door 3 loses an entry (1, 3, 5, 7 becomes 1,
     * 5, 7). Door 4 is in neither base pattern, so nothing is removed then.
     */
    private static int[] shuttersFront(boolean alt, int door) {
        int[] base = alt ? new int[]{0, 2, 6, 8} : new int[]{1, 3, 5, 7};
        int count = 0;
        for (int wx : base) if (wx != door) count++;
        int[] out = new int[count];
        int i = 0;
        for (int wx : base) if (wx != door) out[i++] = wx;
        return out;
    }

    /**
     * Furnishes row 2, between the chests at x 1 and 7, with tables. Each table is a fence with a
     * pressure plate, plus a stair seat facing north in row 3. Variant 2 also registers a "barrel"
     * and a "chest" point.
     */
    private static void hall(StructureBuilder b, Palette palette, int variant) {
        switch (variant) {
            case 1 -> {
                // Книжный угол и стол чтения.
                for (int sx : new int[]{2, 6}) {
                    b.set(sx, 1, 2, Blocks.BOOKSHELF);
                    b.set(sx, 2, 2, Blocks.BOOKSHELF);
                    b.decor(sx, 1, 3, palette.carpet());
                }
                for (int sx : new int[]{3, 5}) {
                    b.set(sx, 1, 2, palette.fence);
                    b.decor(sx, 2, 2, palette.pressurePlate);
                    b.stairs(sx, 1, 3, palette.stairs, Direction.NORTH);
                }
            }
            case 2 -> {
                // Кладовая: бочки и сундуки вдоль стола.
                for (int sx : new int[]{2, 6}) {
                    b.set(sx, 1, 2, palette.fence);
                    b.decor(sx, 2, 2, palette.pressurePlate);
                    b.stairs(sx, 1, 3, palette.stairs, Direction.NORTH);
                }
                b.facing(3, 1, 2, Blocks.BARREL, Direction.UP);
                b.point("barrel", 3, 1, 2);
                b.facing(5, 1, 2, Blocks.CHEST, Direction.SOUTH);
                b.point("chest", 5, 1, 2);
                b.decor(3, 1, 3, palette.carpet());
                b.decor(5, 1, 3, palette.carpet());
            }
            default -> {
                // Общий стол на все места.
                for (int sx : new int[]{2, 3, 5, 6}) {
                    b.set(sx, 1, 2, palette.fence);
                    b.decor(sx, 2, 2, palette.pressurePlate);
                    b.stairs(sx, 1, 3, palette.stairs, Direction.NORTH);
                }
            }
        }
    }
}
