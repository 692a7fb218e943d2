/*
 * Builds the plan for a 15x15 guild plot: a hall shell from `HallKit` built by `SPEC`, furniture
 * on three storeys, an open flat roof, and a fenced yard behind the hall. `build` clears the area
 * first, lets `HallKit` raise walls and roof, and only then runs `hall`, `dormitory`, `library`,
 * `roof` and `yard`. That order lets the furnishing methods place blocks into an existing shell
 * and cut their openings through it. All of these methods share `SPEC`, `YARD_Z` and `X_MID` for
 * positions, and each records named points on the builder next to the blocks it places.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import ru.elnofen.core.structure.HallKit;
import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/** Гильдия 15x15: зал с доской заданий и складом, казарма с койками,
 * библиотека с картографом (зачарование с L3), тренировочный двор с мишенями
 * и открытая крыша с флагштоком. Стены и крыша строятся общим HallKit. */
public final class GuildHallPlan {

    private GuildHallPlan() {}

    /**
     * Single shape description that every method reads, so changing it moves every storey height,
     * the yard start and the central column together.
     */
    private static final HallKit.Spec SPEC =
            new HallKit.Spec(15, 11, 3, 4, HallKit.Roof.FLAT_RIM, 3, true, true);
    /** первая строка двора, сразу за залом */
    private static final int YARD_Z = SPEC.d();
    /**
     * Central column, used for the doorway to the yard, the yard gate, the flagpole and the centre
     * lights.
     */
    private static final int X_MID = SPEC.doorX();

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, 15, 15, groundY);

        // Clears one block above the shell's top so the roof and its decor are not blocked by
        // terrain.
        b.clearRing(1, SPEC.top() + 1);

        // The returned height is passed only to `yard`, which clears the yard up to one block
        // above it.
        int top = HallKit.build(b, p, SPEC, level, 0, 0, p.floor);
        hall(b, p, level);
        dormitory(b, p);
        library(b, p, level);
        roof(b, p);
        // Runs last so its clearing and its fence rows cover the cells south of the hall after all
        // interior work is done.
        yard(b, p, top);

        return b.build();
    }

    /* ---- зал: доска заданий, пюпитр, склад ---------------------------------- */

    private static void hall(StructureBuilder b, Palette p, int level) {
        // Every block in this method sits at an offset from the ground storey's walk height, so
        // furniture follows any change in `SPEC`.
        int y = SPEC.walkY(0);
        BlockState signN = p.wallSign().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
        // витрина заданий у южной стены
        for (int x = 3; x <= 6; x++) {
            // Row `YARD_Z - 2` is the row just inside the hall's last row, and the north-facing
            // signs face back into the hall.
            b.decor(x, y + 1, YARD_Z - 2, signN);
            b.point("quests", x, y + 1, YARD_Z - 2);
        }
        // The board point sits one row in front of the signs, on the carpet strip.
        b.point("board", 5, y, YARD_Z - 3);
        b.fillDecor(3, y, YARD_Z - 3, 6, y, YARD_Z - 3, p.carpet());

        // проём в стене к двору
        b.cut(X_MID, y, YARD_Z - 1, X_MID, y + 1, YARD_Z - 1);

        // пюпитр секретаря
        b.facing(2, y, 5, Blocks.LECTERN, Direction.EAST);
        // The desk point is the cell east of the lectern, in front of it, since the lectern faces
        // east.
        b.point("desk", 3, y, 5);

        // стеллажи у западной стены + столы для чтения
        b.fill(1, y, 4, 1, y + 1, 6, Blocks.BOOKSHELF);
        b.fillDecor(3, y, 4, 3, y, 6, p.carpet());
        // Four tables in all: x=5 and x=9, each at z=4 and z=6.
        for (int z : new int[]{4, 6}) {
            HouseKit.table(b, p, 5, z, Direction.Axis.X, true);
            HouseKit.table(b, p, 9, z, Direction.Axis.X, true);
        }

        // склад у восточной стены
        b.facing(12, y, 4, Blocks.CHEST, Direction.WEST);
        b.point("chest", 12, y, 4);
        b.facing(12, y, 5, Blocks.BARREL, Direction.UP);
        b.facing(12, y, 6, Blocks.BARREL, Direction.UP);
        b.set(12, y, 3, Blocks.CRAFTING_TABLE);
        if (level >= 2) {
            // Only from level 2 is the smithing table added, next to the crafting table at (12, y,
            // 3).
            b.facing(11, y, 3, Blocks.SMITHING_TABLE, Direction.WEST);
        }

        p.hangingLight(b, 4, y + 2, 3);
        p.hangingLight(b, 10, y + 2, 3);
        p.hangingLight(b, X_MID, y + 2, 7);
        b.decor(3, y + 2, YARD_Z - 2, p.wallBanner(Direction.NORTH));
        b.decor(11, y + 2, YARD_Z - 2, p.wallBanner(Direction.NORTH));
    }

    /* ---- казарма: койки и сундук ------------------------------------------ */

    private static void dormitory(StructureBuilder b, Palette p) {
        int y = SPEC.walkY(1);
        // ряд коек вдоль северной стены (головами к стене)
        for (int x = 3; x <= 9; x += 2) {
            // The bed colour alternates by x/2: x=3 gives 1, so `bedAlt`; x=5 gives 2, so `bed`;
            // then x=7 `bedAlt` and x=9 `bed`.
            b.bed(x, y, 2, Direction.NORTH, (x / 2) % 2 == 0 ? p.bed : p.bedAlt);
        }
        // две койки у запада
        b.bed(2, y, 5, Direction.WEST, p.bed);
        b.bed(2, y, 7, Direction.WEST, p.bedAlt);
        // арсенал: сундук и бочка
        b.facing(12, y, 3, Blocks.CHEST, Direction.WEST);
        b.point("chest", 12, y, 3);
        b.facing(12, y, 4, Blocks.BARREL, Direction.UP);
        // проход
        b.fillDecor(4, y, 4, 10, y, 4, p.carpet());
        p.hangingLight(b, 4, y + 2, 3);
        p.hangingLight(b, 10, y + 2, 3);
        p.hangingLight(b, X_MID, y + 2, 6);
        b.decor(X_MID, y + 1, YARD_Z - 2, p.wallBanner(Direction.NORTH));
    }

    /* ---- библиотека: картограф и зачарование ------------------------------ */

    private static void library(StructureBuilder b, Palette p, int level) {
        int y = SPEC.walkY(2);
        // стеллажи по западной стене
        b.fill(1, y, 3, 1, y + 1, 6, Blocks.BOOKSHELF);
        if (level >= 2) {
            b.facing(1, y, 7, Blocks.CHISELED_BOOKSHELF, Direction.EAST);
        }

        // A 3x3 carpet around `X_MID` at z=4..6, and the cartography table takes its centre cell.
        b.fillDecor(X_MID - 1, y, 4, X_MID + 1, y, 6, p.carpet());
        b.set(X_MID, y, 5, Blocks.CARTOGRAPHY_TABLE);

        // сундук, точило и наковальня у восточной стены
        b.facing(11, y, 3, Blocks.CHEST, Direction.WEST);
        b.point("chest", 11, y, 3);
        b.facing(12, y, 4, Blocks.GRINDSTONE, Direction.WEST);
        b.facing(12, y, 5, Blocks.ANVIL, Direction.NORTH);
        // Level 3 adds the enchanting table; level 2 only adds the chiseled bookshelf.
        if (level >= 3) {
            b.set(X_MID, y, 7, Blocks.ENCHANTING_TABLE);
        }

        p.hangingLight(b, 4, y + 2, 5);
        p.hangingLight(b, 10, y + 2, 5);
        p.hangingLight(b, X_MID, y + 2, 8);
    }

    /* ---- открытая крыша: флагшток и насесты ------------------------------- */

    private static void roof(StructureBuilder b, Palette p) {
        // First block level above the roof base, where the flagpole and the rooftop points stand.
        int y = SPEC.roofBase() + 1;
        // флагшток со знаменем
        b.fill(X_MID, y, 5, X_MID, y + 2, 5, p.post());
        b.decor(X_MID, y + 3, 5, p.banner(0));
        // точки насестов по углам
        b.point("top", X_MID, y, 7);
        b.point("post", X_MID, y, 1);
        for (int[] c : new int[][]{{3, 1}, {11, 1}, {3, 9}, {11, 9}}) {
            b.point("perch", c[0], y, c[1]);
        }
        p.light(b, 3, y, 5);
        p.light(b, 11, y, 5);
    }

    /* ---- тренировочный двор (z >= YARD_Z) ---------------------------------- */

    private static void yard(StructureBuilder b, Palette p, int top) {
        final int z1 = YARD_Z;
        final int z2 = 14;

        // The yard spans the full width from `YARD_Z` to z=14 and is cleared up to `top + 1`, the
        // same height as the hall shell, so no terrain is left standing beside the hall.
        b.clear(0, 1, z1, 14, top + 1, z2);
        b.foundation(0, z1, 14, z2, p.foundation);
        b.fill(0, 0, z1, 14, 0, z2, p.path);
        // Fences run along the south row and down both side edges up to z2-1; the north edge stays
        // open toward the doorway cut in `hall`.
        b.fill(0, 1, z2, 14, 1, z2, p.fence);
        b.fill(0, 1, z1, 0, 1, z2 - 1, p.fence);
        b.fill(14, 1, z1, 14, 1, z2 - 1, p.fence);
        // The gate goes in after the fence row, so it replaces the fence at `X_MID` on the south
        // side.
        b.facing(X_MID, 1, z2, p.fenceGate, Direction.NORTH);

        // огни
        for (int x : new int[]{1, 13}) {
            // Two lamp-post blocks on the yard's first row, with the light on top at y=3.
            b.set(x, 1, z1, p.lampPost());
            b.set(x, 2, z1, p.lampPost());
            p.light(b, x, 3, z1);
        }

        // мишени у южной ограды
        for (int x : new int[]{3, 11}) {
            // Targets sit on hay one row inside the south fence; the matching work points are
            // across the yard at `z1 + 1`, facing them.
            b.set(x, 1, z2 - 1, Blocks.HAY_BLOCK);
            b.set(x, 2, z2 - 1, Blocks.TARGET);
            b.point("work", x, 1, z1 + 1);
        }

        // чучело: столб с тыквой
        b.set(X_MID, 1, z2 - 1, p.fence);
        // The pumpkin on the fence post at `X_MID` forms the dummy between the two targets.
        b.facing(X_MID, 2, z2 - 1, Blocks.CARVED_PUMPKIN, Direction.NORTH);

        // точки тренировки
        for (int[] c : new int[][]{{5, z1 + 1}, {9, z1 + 1}, {6, z2 - 2}, {8, z2 - 2}}) {
            b.point("train", c[0], 1, c[1]);
        }

        // Post points in the two southern corners, just inside the fence.
        b.point("post", 1, 1, z2 - 1);
        b.point("post", 13, 1, z2 - 1);
    }
}
