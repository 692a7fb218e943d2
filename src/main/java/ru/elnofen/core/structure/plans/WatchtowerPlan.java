package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * The watchtower plan: a 3×3 shaft with an interior ladder, topped by an overhanging 5×5 railed gallery.
 * Higher levels raise the tower and dress it in stone, shutters, a signal fire and a bell.
 */
public final class WatchtowerPlan {

    private WatchtowerPlan() {}

    /** The gallery floor Y for a level. */
    public static int platformY(int level) {
        // Level is clamped to 1..3, so the deck is at y=9, 10 or 11. Out-of-range levels get the
        // nearest bound.
        return 8 + Math.max(1, Math.min(3, level));
    }

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, 3, 3, groundY);
        int top = platformY(level);
        Block postBlock = level >= 3 ? p.wall : p.post();      // corner posts of the shaft
        Block capBlock = level >= 3 ? p.roofFiller : p.planks; // gallery deck
        Block rail = level >= 3 ? p.wallPost : p.fence;        // gallery railing
        Block windowBarsMaybe = p.barsWindow();

        b.clear(1, top + 2);
        b.clearRing(1, top + 2);
        b.foundation(p.foundation);
        b.floor(p.wall);
        // Level 1 (top 9) is house wall from y=1 to 7. Level 2 (top 10) is stone y=1..2 and house
        // wall y=3..8. Level 3 (top 11) is stone y=1..9, and the house-wall call is skipped.
        int shaftTop = level >= 3 ? top - 2 : level >= 2 ? 2 : 0; // stone base from level 2, all stone at level 3
        // The guard keeps level 1 from getting an empty stone range y=1..0.
        if (shaftTop > 0) b.walls(0, 0, 2, 2, 1, shaftTop, p.wall);
        if (shaftTop < top - 2) b.walls(0, 0, 2, 2, shaftTop + 1, top - 2, p.houseWall);
        b.corners(0, 0, 2, 2, 1, top - 2, postBlock);
        if (level >= 3) b.walls(0, 0, 2, 2, top - 1, top - 1, p.accent); // beam course under the deck
        else HouseKit.beams(b, p, 3, 3, top - 1);
        b.door(1, 0, Direction.NORTH, p.door);
        // Front windows sit at even y from 4 and side windows at odd y from 5, so they stagger. At
        // level 1 (top-2 = 7) that is y=4, 6 on the front and y=5, 7 on the sides.
        for (int y = 4; y <= top - 2; y += 2) b.window(1, y, 0, windowBarsMaybe); // front windows
        for (int y = 5; y <= top - 2; y += 2) { // side windows, shuttered from level 2
            b.window(0, y, 1, windowBarsMaybe); b.window(2, y, 1, windowBarsMaybe);
            if (level >= 2) {
                // The shutters stand outside the side walls at z=0 and z=2, flanking each window
                // at z=1.
                p.shutter(b, -1, y, 0, Direction.WEST); p.shutter(b, -1, y, 2, Direction.WEST);
                p.shutter(b, 3, y, 0, Direction.EAST); p.shutter(b, 3, y, 2, Direction.EAST);
            }
        }

        // The deck spans -1..3, one block past the 3×3 shaft on every side.
        b.fill(-1, top, -1, 3, top, 3, capBlock); // overhanging gallery floor
        b.walls(-1, -1, 3, 3, top + 1, top + 1, rail);
        // i takes only 0 and 2. The middle of each side at top-1 is left for the lights placed
        // below.
        for (int i = 0; i <= 2; i += 2) {         // upside-down stairs under the overhang
            b.stairs(-1, top - 1, i, p.roofStairs, Direction.EAST, Half.TOP);
            b.stairs(3, top - 1, i, p.roofStairs, Direction.WEST, Half.TOP);
            b.stairs(i, top - 1, -1, p.roofStairs, Direction.SOUTH, Half.TOP);
            b.stairs(i, top - 1, 3, p.roofStairs, Direction.NORTH, Half.TOP);
        }
        // The rungs reach deck level top, so the ladder takes the deck's centre cell. It must come
        // after the deck fill.
        b.ladder(1, 1, top, 1, Direction.NORTH);  // interior shaft ladder
        p.light(b, 2, top + 1, 0);
        b.point("top", 1, top + 1, 2);
        b.point("gallery", 1, top + 1, 0);
        p.roofDecor(b, 0, top + 1, 0);
        if (level >= 2) {
            b.set(2, top + 1, 2, Blocks.BARREL);
            b.set(0, top + 1, 1, p.wall);         // base for the unlit signal fire
            b.decor(0, top + 2, 1, Blocks.CAMPFIRE.defaultBlockState()
                    .setValue(CampfireBlock.FACING, Direction.EAST)
                    .setValue(CampfireBlock.LIT, false).setValue(CampfireBlock.SIGNAL_FIRE, true));
            b.point("beacon", 0, top + 2, 1);
            b.decor(2, top + 1, 1, p.carpet());
            // From level 2 a barrel stands at (2,top+1,2), so the flower moves up one block onto
            // it.
            p.flower(b, 2, top + 2, 2); // on top of the barrel
        } else {
            p.flower(b, 2, top + 1, 2);
        }
        if (level >= 3) {
            b.bell(0, top + 1, 2, Direction.EAST, false);
            b.decor(1, top + 1, 0, p.carpet());
            b.decor(0, top - 2, -1, p.wallBanner(Direction.NORTH));
            b.decor(2, top - 2, -1, p.wallBanner(Direction.NORTH));
        }
        // lights under the overhang: hanging lights from level 2, eave lights otherwise
        for (int[] e : new int[][]{{1, -1}, {1, 3}, {-1, 1}, {3, 1}}) {
            if (level >= 2) p.hangingLight(b, e[0], top - 1, e[1]);
            else p.eaveLight(b, e[0], top - 1, e[1]);
        }
        p.banner(b, 0, top - 3, -1, Direction.NORTH, level >= 2);
        // slab awning over the door
        b.slab(0, 3, -1, p.roofSlab);
        b.slab(1, 3, -1, p.roofSlab);
        b.slab(2, 3, -1, p.roofSlab);
        // lanterns or wall torches beside the door
        if (p.lanternLight()) {
            p.hangingLight(b, 0, 2, -1);
            p.hangingLight(b, 2, 2, -1);
        } else {
            b.wallTorch(0, 2, -1, Direction.NORTH);
            b.wallTorch(2, 2, -1, Direction.NORTH);
        }
        p.step(b, 1, 0, -1, Direction.SOUTH);
        return b.build();
    }
}
