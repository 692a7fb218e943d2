/*
 * Builds the barracks plan by making a series of placement calls on one StructureBuilder sized
 * nine by seven, then returning its build result. The level picks the materials: level 1 uses
 * planks, fences and plain slabs for the roof deck, crenellation and roof edging, and level 2 and
 * up switch these to wall blocks, wall posts and wall slabs. The level also sets how high the
 * stone band of the walls reaches. Work runs from clearing and foundation through walls, openings
 * and roof to furniture, lights and trim.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Barracks: soldiers' lodging with beds along the side walls, chests, an anvil,
 * a grindstone and a smithing table, and a flat crenellated roof reached by a
 * ladder. Higher levels raise the stone part of the walls, add a third bed row
 * and trapdoors.
 * Points: {@code door}, {@code chest} (two), {@code anvil}, {@code work}.
 */
public final class BarracksPlan {

  private BarracksPlan() {
  }

  public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
    int w = 9;
    int d = 7;
    StructureBuilder b = new StructureBuilder(origin, facing, w, d, groundY);

    Block bars = p.barsWindow();
    Block floorBlock = level >= 2 ? p.wall : p.planks;
    Block postBlock = level >= 2 ? p.wallPost : p.fence;
    Block slabBlock = level >= 2 ? p.wallSlab : p.slab;

    b.clear(1, 10);
    b.clearRing(1, 10);

    b.foundation(p.foundation);
    b.floor(p.wall);
    // Top layer of the stone band. Level 1 gives 0, so there is no stone band. Level 2 gives 2,
    // with stone on layers 1 and 2. Level 3 and up give 4, so the walls are stone all the way up.
    int wallTop = level >= 3 ? 4 : level >= 2 ? 2 : 0;
    if (wallTop > 0) {
      b.walls(0, 0, w - 1, d - 1, 1, wallTop, p.wall);
    }
    // Fills the layers above the stone band up to 4 with the house wall. This is skipped at level
    // 3 and up, where the stone band already reaches layer 4.
    if (wallTop < 4) {
      b.walls(0, 0, w - 1, d - 1, wallTop + 1, 4, p.houseWall);
    }
    b.corners(0, 0, w - 1, d - 1, 1, 4,
        level >= 3 ? p.accent : p.post());
    // barred windows on every side
    b.window(2, 2, 0, bars);
    b.window(w - 3, 2, 0, bars);
    b.window(0, 2, 2, bars);
    b.window(0, 2, 4, bars);
    b.window(w - 1, 2, 2, bars);
    b.window(w - 1, 2, 4, bars);
    b.window(2, 2, d - 1, bars);
    b.window(w - 3, 2, d - 1, bars);
    // shutters by the windows
    HouseKit.shutters(b, p, level, w, d, Direction.NORTH, 1, 3, 5, 7);
    HouseKit.shutters(b, p, level, w, d, Direction.SOUTH, 1, 3, 5, 7);
    HouseKit.shutters(b, p, level, w, d, Direction.WEST, 1, 3, 5);
    HouseKit.shutters(b, p, level, w, d, Direction.EAST, 1, 3, 5);

    // With w = 9, cx is 4, the middle column. The door, the step, the facade light and the paired
    // items at cx - 1 and cx + 1 are therefore symmetric about it.
    int cx = w / 2;
    b.door(cx, 0, Direction.NORTH, p.door);
    p.step(b, cx, 0, -1, Direction.SOUTH);
    p.signboard(b, cx + 1, 3, -1, Direction.NORTH);

    p.facadeLight(b, cx, 4);

    // flat roof under the crenellation
    b.fill(0, 5, 0, w - 1, 5, d - 1, floorBlock);
    // The north and south edging rows run from x = -1 to x = w, so they also cover the four outer
    // corners. The west and east rows below only span z from 0 to d - 1.
    for (int x = -1; x <= w; x++) {
      b.slab(x, 5, -1, slabBlock, SlabType.BOTTOM);
      b.slab(x, 5, d, slabBlock, SlabType.BOTTOM);
    }
    for (int z = 0; z <= d - 1; z++) {
      b.slab(-1, 5, z, slabBlock, SlabType.BOTTOM);
      b.slab(w, 5, z, slabBlock, SlabType.BOTTOM);
    }
    b.crenellation(0, 0, w - 1, d - 1, 6, postBlock, 2);
    b.ladder(4, 1, 5, 5, Direction.NORTH);

    // bed rows along the side walls
    int[] bedSlots = level >= 2 ? new int[]{1, 3, 5} : new int[]{1, 3};
    for (int i = 0; i < bedSlots.length; i++) {
      // Bed colours alternate by row index: slots 1 and 5 get p.bed, and slot 3 gets p.bedAlt.
      Block bed = i % 2 == 0 ? p.bed : p.bedAlt;
      b.bed(2, 1, bedSlots[i], Direction.WEST, bed);
      b.bed(w - 3, 1, bedSlots[i], Direction.EAST, bed);
    }
    // fence posts with pressure plates beside the door
    for (int x : new int[] {cx - 1, cx + 1}) {
      b.set(x, 1, 1, p.fence);
      b.decor(x, 2, 1, p.pressurePlate);
    }

    // chests, barrels and smithing gear
    b.facing(1, 1, 2, Blocks.CHEST, Direction.EAST);
    b.point("chest", 1, 1, 2);
    b.facing(w - 2, 1, 2, Blocks.CHEST, Direction.WEST);
    b.point("chest", w - 2, 1, 2);
    b.facing(1, 1, 4, Blocks.BARREL, Direction.UP);
    b.facing(w - 2, 1, 4, Blocks.BARREL, Direction.UP);
    b.facing(3, 1, 3, Blocks.ANVIL, Direction.EAST);
    b.point("anvil", 3, 1, 3);
    b.set(5, 1, 3, Blocks.GRINDSTONE.defaultBlockState()
        .setValue(GrindstoneBlock.FACE, AttachFace.FLOOR)
        .setValue(GrindstoneBlock.FACING, Direction.WEST));
    b.set(3, 1, d - 2, Blocks.SMITHING_TABLE);
    b.facing(5, 1, d - 2, Blocks.BARREL, Direction.UP);
    b.point("work", 3, 1, 2);
    b.point("work", 5, 1, 2);

    // trapdoors in the inner corners
    if (level >= 2) {
      b.trapdoor(1, 2, 1, p.trapdoor, Direction.SOUTH, Half.BOTTOM, true);
      b.trapdoor(w - 2, 2, 1, p.trapdoor, Direction.SOUTH, Half.BOTTOM, true);
      b.trapdoor(1, 2, d - 2, p.trapdoor, Direction.NORTH, Half.BOTTOM, true);
      b.trapdoor(w - 2, 2, d - 2, p.trapdoor, Direction.NORTH, Half.BOTTOM, true);
    }

    // A lantern palette hangs four lights from layer 4 in a cross around the centre. Any other
    // palette gets four wall torches on layer 3, placed beside the door and along the back wall.
    if (p.lanternLight()) {
      p.hangingLight(b, cx, 4, 2);
      p.hangingLight(b, cx, 4, 4);
      p.hangingLight(b, 2, 4, 3);
      p.hangingLight(b, w - 3, 4, 3);
    } else {
      b.wallTorch(cx - 1, 3, 1, Direction.SOUTH);
      b.wallTorch(cx + 1, 3, 1, Direction.SOUTH);
      b.wallTorch(cx - 1, 3, d - 2, Direction.NORTH);
      b.wallTorch(cx + 1, 3, d - 2, Direction.NORTH);
    }
    // The last argument is true only at level 3 and up, so the four banners change form at that
    // level.
    p.banner(b, 2, 3, -1, Direction.NORTH, level >= 3);
    p.banner(b, w - 3, 3, -1, Direction.NORTH, level >= 3);
    p.banner(b, -1, 3, 3, Direction.WEST, level >= 3);
    p.banner(b, w, 3, 3, Direction.EAST, level >= 3);
    HouseKit.eaves(b, p, w, 5);
    p.runner(b, cx, 1, d - 3, d - 3);
    return b.build();
  }
}
