package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Fenced animal pen with the entrance gate on the north side; at
 * {@code level >= 2} a second gate opens on the east side. Contains water
 * troughs, hay bales, a slab-roofed shelter, a chest and a composter.
 * Points: {@code door}, {@code pen} (animal positions), {@code work},
 * {@code chest}, {@code pengate} (side gate, only at {@code level >= 2}).
 */
public final class AnimalPenPlan {

  /**
   * Footprint width along x and depth along z. Every offset below is a cell inside 0..W-1 by
   * 0..D-1.
   */
  public static final int W = 9;
  public static final int D = 7;

  public static final String SIDE_GATE_POINT = "pengate";

  private AnimalPenPlan() {
  }

  public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
    // Without a seed the pen is built with seed 0, so its mirroring is the same on every such
    // call.
    return build(p, origin, facing, groundY, level, 0L);
  }

  public static StructurePlan build(
      Palette p, BlockPos origin, Direction facing, int groundY, int level, long seed) {
    StructureBuilder b = new StructureBuilder(origin, facing, W, D, groundY);
    b.mirror(HouseKit.mirrored(seed));
    b.clear(1, 5);

    b.foundation(p.foundation);
    b.floor(Blocks.GRASS_BLOCK);

    // The ring is three layers high: the ground layer at y=0, then y=1 and y=2. Gates and posts
    // placed later overwrite cells of this ring.
    b.walls(0, 0, W - 1, D - 1, 0, 0,
        level >= 2 ? p.wall : Blocks.COARSE_DIRT);
    b.walls(0, 0, W - 1, D - 1, 1, 1,
        level >= 2 ? p.wallPost : p.fence);
    b.walls(0, 0, W - 1, D - 1, 2, 2, p.fence);
    b.corners(0, 0, W - 1, D - 1, 1, 2, p.fence);

    // x=4 is the middle of W=9. IN_WALL lowers the gate to match wall posts, so it is true exactly
    // when the y=1 ring layer is wall posts.
    gate(b, p, 4, 0, Direction.NORTH, level >= 2);
    b.point("door", 4, 1, 0);
    if (level >= 2) {
      // z=3 is the middle of D=7 on the east side.
      gate(b, p, W - 1, 3, Direction.EAST, true);
      b.point(SIDE_GATE_POINT, W - 1, 1, 3);
    }

    trough(b, p, 6, 1, W - 2, 1);
    if (level >= 3) {
      trough(b, p, 6, 4, W - 2, 4);
    }

    // hay bales in the paddock corner
    b.set(1, 1, 1, Blocks.HAY_BLOCK);
    b.set(1, 1, 2, Blocks.HAY_BLOCK);
    b.set(2, 1, 1, Blocks.HAY_BLOCK);

    shelter(b, p, level);

    b.facing(7, 1, 5, Blocks.CHEST, Direction.WEST);
    b.point("chest", 7, 1, 5);
    b.set(6, 1, 5, Blocks.COMPOSTER);
    // Lights sit at y = D-4 = 3, just above the fence top. The corner (0, D-1) is left out because
    // the shelter's roof slabs are at y=3 there.
    for (int[] corner : new int[][] {{W - 1, 0}, {W - 1, D - 1}, {0, 0}}) {
      p.light(b, corner[0], D - 4, corner[1]);
    }
    b.decor(6, 1, 2, Blocks.HAY_BLOCK);
    // trapdoors on both sides of the hay bale
    b.trapdoor(6, 1, 1, p.trapdoor, Direction.NORTH, Half.BOTTOM, true);
    b.trapdoor(6, 1, 3, p.trapdoor, Direction.SOUTH, Half.BOTTOM, true);

    if (level >= 2) {
      // a grass tuft and a fence post topped with a carved pumpkin
      b.decor(5, 1, 3, Blocks.SHORT_GRASS);
      b.decor(4, 1, 5, p.fence);
      b.decor(4, 2, 5, p.fence);
      b.decor(4, 3, 5, p.fence);
      b.decor(4, 4, 5, Blocks.CARVED_PUMPKIN.defaultBlockState()
          .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH));
    }

    for (int[] spot : new int[][] {{3, 2}, {5, 2}, {3, 4}, {5, 4}, {W - 2, 3}, {4, 3}}) {
      b.point("pen", spot[0], 1, spot[1]);
    }
    if (level >= 2) {
      b.point("pen", 2, 1, 3);
      b.point("pen", W - 2, 1, 2);
    }
    b.point("work", 4, 1, 1);
    b.point("work", 2, 1, 3);
    return b.build();
  }

  /** A fence gate facing outward, with the block above it cleared. */
  private static void gate(StructureBuilder b, Palette p, int x, int z, Direction outward, boolean inWall) {
    BlockState gate = p.fenceGate.defaultBlockState()
        .setValue(FenceGateBlock.FACING, outward)
        .setValue(FenceGateBlock.IN_WALL, inWall);
    b.set(x, 1, z, gate);
    // Overwrites the ring's y=2 fence, so gate() must run after the ring is placed.
    b.set(x, 2, z, Blocks.AIR.defaultBlockState());
  }

  /** Two water blocks in the ground with a wall slab just before the first one. */
  private static void trough(
      StructureBuilder b, Palette p, int x1, int z1, int x2, int z2) {
    // Needs x1 >= 1, because the slab goes at x1 - 1.
    b.set(x1, 0, z1, p.wall);
    b.set(x2, 0, z2, p.wall);
    b.replace(x1, 0, z1, Blocks.WATER.defaultBlockState());
    b.replace(x2, 0, z2, Blocks.WATER.defaultBlockState());
    b.set(x1 - 1, 0, z1, p.wallSlab);
  }

  /** Open shelter on fence posts under a slab roof in the back corner. */
  private static void shelter(StructureBuilder b, Palette p, int level) {
    // From level 2 the roof covers x 0..3 and z 3..6 (16 slabs). At level 1 it covers x 0..2 and z
    // 4..6 (9 slabs). The fourth roof corner rests on the ring's corner post at (0, D-1).
    int x1 = level >= 2 ? 3 : 2;
    int z0 = level >= 2 ? 3 : 4;
    b.fill(x1, 1, z0, x1, 2, z0, p.fence);
    b.fill(x1, 1, D - 1, x1, 2, D - 1, p.fence);
    b.fill(0, 1, z0, 0, 2, z0, p.fence);
    for (int x = 0; x <= x1; x++) {
      for (int z = z0; z <= D - 1; z++) {
        b.slab(x, 3, z, p.roofSlab, SlabType.BOTTOM);
      }
    }
    p.hangingLight(b, 1, 2, 5);
    b.set(1, 0, 5, Blocks.HAY_BLOCK);
    if (level >= 3) {
      // stacked hay bales
      b.decor(1, 1, 3, Blocks.HAY_BLOCK);
      b.decor(1, 2, 3, Blocks.HAY_BLOCK);
    }
  }
}
