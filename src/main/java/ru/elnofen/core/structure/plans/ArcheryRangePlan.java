package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Archery range: a railed yard with a gate at the north end and three targets
 * on hay bales along the back. A small roofed canopy by the entrance holds the
 * chest and the fletching table. At {@code level >= 3} the rail is built of
 * wall posts, the gate sits in the wall, and iron bars and banners are added.
 * Points: {@code door}, {@code target} (three), {@code chest}, {@code work} (three).
 */
public final class ArcheryRangePlan {

  private ArcheryRangePlan() {
  }

  public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
    int w = 7;
    int d = 11;
    StructureBuilder b = new StructureBuilder(origin, facing, w, d, groundY);

    Block rail = level >= 3 ? p.wallPost : p.fence;
    Block gateBlock = p.fenceGate;
    Block planks = p.planks;
    Block roofStairs = p.roofStairs;
    Block roofFiller = p.roofFiller;
    Block stairs = p.stairs;
    Block wall = p.wall;
    Block accent = p.accent;
    int roofY = 4;

    // Clears up to y=5 so the roof decor at roofY + 1 has room.
    b.clear(1, roofY + 1);

    b.foundation(p.foundation);
    b.floor(Blocks.DIRT_PATH);
    b.walls(0, 0, w - 1, d - 1, 0, 0, wall);
    // The path runs along x=3, the gate column, from z=1 to z = d-3 = 8.
    b.fill(3, 0, 1, 3, 0, d - 3, p.path);
    for (int[] spot : new int[][] {{1, 4}, {w - 2, 5}, {2, d - 4}, {4, 3}, {w - 2, 8}, {1, d - 4}}) {
      b.set(spot[0], 0, spot[1], Blocks.GRASS_BLOCK);
    }
    b.decor(1, 1, 4, Blocks.SHORT_GRASS);
    b.decor(5, 1, 5, Blocks.SHORT_GRASS);
    b.decor(2, 1, 7, Blocks.SHORT_GRASS);

    // plank floor by the entrance and a row of wall blocks under the targets
    b.fill(1, 0, 1, 2, 0, 2, planks);
    b.fill(4, 0, 1, 5, 0, 1, planks);
    b.fill(1, 0, d - 2, w - 2, 0, d - 2, wall);
    // x = 1, 3, 5. At x=3 the accent overwrites the path, so this loop must follow the path fill.
    for (int x = 1; x <= w - 2; x += 2) {
      b.set(x, 0, 2, accent);
      b.point("work", x, 1, 2);
    }

    // low rail around the yard with the gate in the north side
    b.walls(0, 0, w - 1, d - 1, 1, 1, rail);
    BlockState gate = gateBlock.defaultBlockState()
        .setValue(FenceGateBlock.FACING, Direction.NORTH)
        .setValue(FenceGateBlock.IN_WALL, level >= 3);
    b.set(3, 1, 0, gate);
    b.point("door", 3, 1, 0);
    // post beside the gate and on the remaining corners, each with a light on top
    b.fill(4, 1, 0, 4, 2, 0, rail);
    p.light(b, 4, 3, 0);
    // Corner (0, 0) is left out because the canopy pillar and roof stand there.
    for (int[] post : new int[][] {{w - 1, 0}, {0, d - 1}, {w - 1, d - 1}}) {
      b.fill(post[0], 1, post[1], post[0], 2, post[1], rail);
      p.light(b, post[0], 3, post[1]);
    }
    // raised rail along the back side
    if (level >= 2) {
      b.fill(1, 2, d - 1, w - 2, 2, d - 1, rail);
    }

    // small roofed canopy in the entrance corner
    int[][] pillars = {{0, 0}, {2, 0}, {0, 2}, {2, 2}};
    for (int[] pillar : pillars) {
      b.fill(pillar[0], 1, pillar[1], pillar[0], 3, pillar[1], rail);
    }
    b.stairs(0, roofY, 0, roofStairs, Direction.SOUTH);
    b.stairs(1, roofY, 0, roofStairs, Direction.SOUTH);
    b.stairs(2, roofY, 0, roofStairs, Direction.SOUTH);
    b.stairs(0, roofY, 2, roofStairs, Direction.NORTH);
    b.stairs(1, roofY, 2, roofStairs, Direction.NORTH);
    b.stairs(2, roofY, 2, roofStairs, Direction.NORTH);
    b.stairs(0, roofY, 1, roofStairs, Direction.EAST);
    b.stairs(2, roofY, 1, roofStairs, Direction.WEST);
    b.set(1, roofY, 1, roofFiller);
    p.roofDecor(b, 1, roofY + 1, 1);

    // chest, fletching table and light under the canopy
    b.facing(1, 1, 1, Blocks.CHEST, Direction.SOUTH);
    b.point("chest", 1, 1, 1);
    b.set(2, 1, 1, Blocks.FLETCHING_TABLE);
    if (level >= 2) {
      p.hangingLight(b, 1, 3, 1);
    } else {
      b.torch(2, 2, 1);
    }

    // stair benches by the entrance
    b.stairs(4, 1, 1, stairs, Direction.NORTH);
    b.stairs(5, 1, 1, stairs, Direction.NORTH);

    // targets on hay bales, a pumpkin-topped post between the first two
    for (int x = 1; x <= w - 2; x += 2) {
      b.set(x, 1, d - 2, Blocks.HAY_BLOCK);
      b.set(x, 2, d - 2, Blocks.TARGET);
      b.point("target", x, 2, d - 2);
    }
    // x=2 and x=4 are the gaps between the targets.
    b.set(2, 1, d - 2, p.fence);
    b.set(2, 2, d - 2, Blocks.HAY_BLOCK);
    b.facing(2, 3, d - 2, Blocks.CARVED_PUMPKIN, Direction.NORTH);

    b.set(4, 1, d - 2, Blocks.BARREL);
    p.light(b, 4, 2, d - 2);
    if (level >= 2) {
      // potted flowers on the side rails
      b.decor(w - 1, 2, 4, Blocks.POTTED_POPPY);
      b.decor(0, 2, 6, Blocks.POTTED_DANDELION);
    }

    if (level >= 3) {
      // The bars sit on the y=1 rail between the canopy pillars.
      b.set(1, 2, 0, Blocks.IRON_BARS);
      b.set(0, 2, 1, Blocks.IRON_BARS);
      // banners on the back rail
      b.decor(2, 3, d - 1, p.banner(8));
      b.decor(4, 3, d - 1, p.banner(8));
    }
    // The step sits outside the gate, at z=-1.
    p.step(b, 3, 0, -1, Direction.SOUTH);
    return b.build();
  }
}
