/*
 * Builds an 11×11 camp plan through a StructureBuilder. It clears and floors the site, rings it
 * with a palisade that has a three-wide gap on the z=0 side, then adds the fire circle, three
 * tents, three bedrolls, a corner watchtower, supplies and a bell post, and returns the builder's
 * plan. The level argument only swaps the post block and adds torches and a target on hay.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.properties.SlabType;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/** Camp: palisade, campfire, tents and bedrolls, a watchtower, supplies and a bell post. */
public final class CampPlan {
    private CampPlan() {}

    public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
        StructureBuilder b = new StructureBuilder(origin, facing, 11, 11, groundY);
        Block fence = p.fence;
        // From level 2 the posts use the palette's wall post instead of a log.
        Block totem = level >= 2 ? p.wallPost : p.log;

        // ---- палисад из жердей -------------------------------------------------
        b.clear(1, 7); b.foundation(Blocks.DIRT); b.floor(Blocks.COARSE_DIRT);
        for (int x = 0; x < 11; x++) for (int z = 0; z < 11; z++) {
            boolean edge = x == 0 || x == 10 || z == 0 || z == 10;
            // Only border cells are built, and x 4..6 on z=0 is skipped so the gap stays open
            // around the door point at (5,1,0).
            if (!edge || (z == 0 && x >= 4 && x <= 6)) continue; // проход в палисаде
            boolean corner = (x == 0 || x == 10) && (z == 0 || z == 10);
            // Of the cells this matches, (5,0) falls in the gap, so only (0,5), (10,5) and (5,10)
            // become posts.
            boolean midTower = (x % 5 == 0 && z % 5 == 0) && !corner;
            if (corner || midTower) {           // стоечка; с огнём на углах, а со 2-го уровня — везде
                b.set(x, 1, z, totem); b.set(x, 2, z, totem);
                if (level >= 2 || corner) b.torch(x, 3, z);
            } else b.set(x, 1, z, fence);
        }
        // These posts overwrite the fence cells at x=3 and x=7 that flank the gap.
        b.set(3, 1, 0, totem); b.set(3, 2, 0, totem); b.set(7, 1, 0, totem); b.set(7, 2, 0, totem);
        b.torch(3, 3, 0); b.torch(7, 3, 0);
        b.point("door", 5, 1, 0);

        // ---- центр: костёр, вокруг брёвна; шатры и лежаки -----------------------
        for (int z = 1; z <= 4; z++) b.set(5, 0, z, Blocks.DIRT_PATH);
        b.set(5, 0, 5, p.wall);
        b.campfire(5, 1, 5, Direction.NORTH);
        // The four logs sit two cells from the fire at (5,5): x-axis logs north and south, z-axis
        // logs west and east.
        b.pillar(5, 1, 3, p.log, Direction.Axis.X); b.pillar(5, 1, 7, p.log, Direction.Axis.X);
        b.pillar(3, 1, 5, p.log, Direction.Axis.Z); b.pillar(7, 1, 5, p.log, Direction.Axis.Z);
        // The gather points are the four diagonal cells next to the fire.
        for (int[] g : new int[][]{{4, 4}, {6, 4}, {4, 6}, {6, 6}}) b.point("gather", g[0], 1, g[1]);
        tent(b, p, 1, 1, Direction.SOUTH, p.bed);
        tent(b, p, 7, 1, Direction.SOUTH, p.bedAlt);
        tent(b, p, 1, 6, Direction.NORTH, p.bed);
        bedroll(b, p, 4, 2, Direction.SOUTH, p.bedAlt);
        bedroll(b, p, 6, 2, Direction.SOUTH, p.bed);
        bedroll(b, p, 6, 8, Direction.SOUTH, p.bedAlt);

        // ---- сторожевая вышка ---------------------------------------------------
        int tx = 8, tz = 8;
        // The tower centre is (8,8). Fence legs stand at the corners of the 7..9 square for y
        // 1..3, with a top-slab deck at y=4 and a fence railing at y=5.
        for (int y = 1; y <= 3; y++) {
            b.set(tx - 1, y, tz - 1, fence); b.set(tx + 1, y, tz - 1, fence);
            b.set(tx - 1, y, tz + 1, fence); b.set(tx + 1, y, tz + 1, fence); }
        for (int x = tx - 1; x <= tx + 1; x++) for (int z = tz - 1; z <= tz + 1; z++)
            b.slab(x, 4, z, p.slab, SlabType.TOP);
        b.walls(tx - 1, tz - 1, tx + 1, tz + 1, 5, 5, fence);
        // Opens the north-middle cell (8,7) of the deck and railing, so the ladder placed there
        // next reaches the top.
        b.cut(tx, 5, tz - 1); b.cut(tx, 4, tz - 1);
        b.ladder(tx, 1, 4, tz - 1, Direction.NORTH);
        b.decor(tx + 1, 6, tz + 1, Blocks.LANTERN); b.point("top", tx, 5, tz);

        // ---- склад: сундук, бочка, сено ----------------------------------------
        b.facing(1, 1, 5, Blocks.CHEST, Direction.EAST); b.point("chest", 1, 1, 5);
        b.set(1, 1, 6, Blocks.BARREL);
        b.set(4, 1, 9, Blocks.HAY_BLOCK); b.set(5, 1, 9, Blocks.HAY_BLOCK); b.set(4, 2, 9, Blocks.HAY_BLOCK);

        // ---- знамя -------------------------------------------------------------
        b.replace(8, 1, 1, p.banner(8));

        // ---- столб с колоколом --------------------------------------------------
        b.fill(9, 1, 5, 9, 3, 5, p.log); b.set(9, 3, 6, p.fence);
        // The bell hangs under the fence at (9,3,6), beside the log post.
        b.bell(9, 2, 6, Direction.NORTH, true);
        if (level >= 2) { b.set(9, 1, 3, Blocks.HAY_BLOCK); b.set(9, 2, 3, Blocks.TARGET); }   // мишень на сене
        return b.build();
    }

    /** Лежак на дощатом основании (изголовье — head). */
    private static void bedroll(StructureBuilder b, Palette p, int x, int z, Direction head, Block bed) {
        b.set(x, 0, z, p.planks);
        // The second plank lies one step toward the head. For (4,2) heading SOUTH, that puts
        // planks at z=2 and z=3.
        b.set(x + head.getStepX(), 0, z + head.getStepZ(), p.planks);
        b.bed(x, 1, z, head, bed);
    }

    /** Тент размером 3×4 на низких стенках из шерсти: вход с открытой стороны. */
    private static void tent(StructureBuilder b, Palette p,
                             int x0, int z0, Direction open, Block bed) {
        // Example: tent(b, p, 1, 1, SOUTH, …) covers x 1..3 and z 1..4, with the back wall at z=1
        // and the door at z=4.
        int doorZ = open == Direction.SOUTH ? z0 + 3 : z0;
        int backZ = open == Direction.SOUTH ? z0 : z0 + 3;
        for (int x = x0; x < x0 + 3; x++) {
            for (int z = z0; z < z0 + 4; z++) {
                boolean side = x == x0 || x == x0 + 2;
                boolean wall = side || z == backZ;
                // Side and back cells get two blocks of white wool. Only the middle door cell is
                // cut, and the middle inner cells are left for the bed and lantern. Every cell
                // gets a roof block at y=3.
                if (wall) { b.set(x, 1, z, Blocks.WOOL.white()); b.set(x, 2, z, Blocks.WOOL.white()); }
                else if (z == doorZ) { b.cut(x, 1, z); b.cut(x, 2, z); }
                b.set(x, 3, z, p.wool);                     // верх
            }
        }
        // фонарь и кровать по центральной оси
        int hearthZ = open == Direction.SOUTH ? z0 + 1 : z0 + 2;
        int bedZ = open == Direction.SOUTH ? z0 + 2 : z0 + 1;
        b.set(x0 + 1, 0, hearthZ, p.planks);
        b.set(x0 + 1, 0, bedZ, p.planks);
        // The bed's head direction is the opposite of the open side.
        b.bed(x0 + 1, 1, bedZ, open == Direction.SOUTH ? Direction.NORTH : Direction.SOUTH, bed);
        // The lantern hangs at y=2, directly under the y=3 roof.
        b.decor(x0 + 1, 2, hearthZ, Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true));
    }
}
