/*
 * Lays out a 9×9 quarry in local coordinates. The plan has a bordered rim at y 0, a stepped pit
 * whose depth grows with level, stone rings and floors drawn from a fixed hash pattern, an entry
 * gate on the z 0 edge, a tool corner and a covered cauldron. Level chooses most block types and
 * adds lower tiers, ore, scaffolding, bars and lights. Named points door, work, ore, gem and chest
 * are registered on the builder alongside the blocks.
 */
package ru.elnofen.core.structure.plans;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;

import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/** Карьер — воронка с разноуровневой добычей по породам. */
public final class QuarryPlan {
	private QuarryPlan() {
	}

	/** Глубина выемки по уровню карьера. */
	public static int depth(int level) {
		// Level 3 or more gives 4 and level 2 gives 3; any other value, including zero or a
		// negative one, gives 2.
		return level >= 3 ? 4 : level == 2 ? 3 : 2;
	}

	/**
	 * Локальная геометрия карьера 9×9: ступенчатая выемка, ограда с воротами и точки
	 * {@code door}, {@code work}, {@code ore}, {@code gem}, {@code chest}.
	 */
	public static StructurePlan build(Palette p, BlockPos origin, Direction facing, int groundY, int level) {
		StructureBuilder builder = new StructureBuilder(origin, facing, 9, 9, groundY);
		int dig = depth(level);
		Block wall = p.wall;
		Block trim = level >= 2 ? p.accent : Blocks.MOSSY_COBBLESTONE;
		Block trimRare = level >= 3 ? p.accent : Blocks.STONE;
		Block stoneRing = level >= 2 ? Blocks.STONE : Blocks.COBBLESTONE;
		Block ringAlt = level >= 3 ? p.wall : level == 2 ? Blocks.ANDESITE : Blocks.STONE;
		Block ringRare = level >= 3 ? Blocks.STONE_BRICKS : Blocks.COBBLESTONE;
		Block stone = Blocks.STONE;
		Block andesite = level >= 2 ? Blocks.ANDESITE : Blocks.COBBLESTONE;
		Block gravel = Blocks.GRAVEL;
		Block stairs = level >= 3 ? Blocks.COBBLED_DEEPSLATE_STAIRS
				: level == 2 ? Blocks.STONE_STAIRS : Blocks.COBBLESTONE_STAIRS;
		Block postBlock = level >= 3 ? p.wallPost : p.fence;
		Block bars = level >= 3 ? Blocks.IRON_BARS : p.fence;
		Block pillar = level >= 3 ? p.wall : p.post();
		Block roof = level >= 3 ? p.roofStairs : p.wallStairs;
		Block roofFiller = level >= 3 ? p.roofFiller : p.wall;

		builder.clear(1, 5);
		// After builder.clear, the cuts open a 7×7 layer at y 0 from 1 to 7, then a 5×5 shaft from
		// y 1 − dig to −1; with dig 3, the shaft spans y −2 to −1.
		builder.cut(1, 0, 1, 7, 0, 7);
		builder.cut(2, 1 - dig, 2, 6, -1, 6);
		// Only the 32 border cells at y 0 are set; at level 3 the four corners take accent instead
		// of the hashed pick.
		for (int x = 0; x < 9; x++)
			for (int z = 0; z < 9; z++) {
				boolean edge = x == 0 || x == 8 || z == 0 || z == 8;
				if (edge) {
					boolean corner = (x == 0 || x == 8) && (z == 0 || z == 8);
					builder.set(x, 0, z, corner && level >= 3 ? p.accent : pick(x, z, wall, trim, trimRare));
				}
			}

		// Inset-1 rings outline x and z from 1 to 7 at y −1, then −2 and −3 as level rises, lining
		// the 5×5 shaft.
		ring(builder, 1, -1, stoneRing, ringAlt, ringRare);
		if (level >= 2)
			ring(builder, 1, -2, Blocks.STONE, Blocks.ANDESITE, Blocks.COBBLESTONE);
		if (level >= 3) {
			ring(builder, 1, -3, Blocks.COBBLED_DEEPSLATE, Blocks.STONE, Blocks.DEEPSLATE);
		}
		if (level >= 3) {
			// At level 3 the floor has two tiers over x 2..6. Blocks at y −3 across z 2..3 refill
			// the bottom of the shaft, which reaches −3, while blocks at y −4 across z 4..6 lie
			// below it, leaving z 4..6 open at −3.
			fillPick(builder, 2, -3, 2, 6, -3, 3, stone, andesite, Blocks.COBBLED_DEEPSLATE);
			fillPick(builder, 2, -4, 4, 6, -4, 6, Blocks.COBBLED_DEEPSLATE,
					Blocks.POLISHED_DEEPSLATE, Blocks.DEEPSLATE_BRICKS);
		} else {
			// Below level 3 the floor sits at −dig, directly under the shaft bottom 1 − dig.
			fillPick(builder, 2, -dig, 2, 6, -dig, 6, stone, andesite, gravel);
		}

		// The entry stair descends toward higher z, one step per level: y 0 at z 1, −1 at z 2, −2
		// at z 3 from level 2, and −3 at z 4 at level 3.
		builder.stairs(4, 0, 1, stairs, Direction.NORTH);
		builder.stairs(4, -1, 2, stairs, Direction.NORTH);
		if (level >= 2) {
			// This fills the cut cell under the y −1 step.
			builder.set(4, -2, 2, level >= 3 ? Blocks.STONE : Blocks.COBBLESTONE);
			builder.stairs(4, -2, 3, stairs, Direction.NORTH);
		}
		if (level >= 3) {
			builder.stairs(4, -3, 4, stairs, Direction.NORTH);
		}
		builder.point("door", 4, 1, 0);

		/* Угловые ступени. */
		builder.stairs(1, 0, 1, stairs, Direction.WEST);
		builder.stairs(7, 0, 1, stairs, Direction.EAST);
		builder.stairs(1, 0, 7, stairs, Direction.WEST);
		builder.stairs(7, 0, 7, stairs, Direction.EAST);

		/* Точки работы на дне выемки и свет над ними. */
		int workY = level >= 3 ? -3 : 1 - dig;
		int lightY = level >= 3 ? -2 : workY;
		builder.point("work", 2, workY, 4);
		builder.point("work", 6, workY, 4);
		builder.point("work", 3, workY, 6);
		builder.point("work", 5, workY, 6);
		p.light(builder, 2, lightY, 2);
		p.light(builder, 6, lightY, 2);
		/* Руда в стенах нижних ярусов, каждая отмечена точкой «ore». */
		if (level >= 2) {
			// Every spot lies in the y −2 ring, with x or z at 1 or 7, so iron ore replaces a ring
			// block there.
			int[][] ores = {{1, -2, 3}, {7, -2, 5}, {3, -2, 7}, {6, -2, 1}};
			for (int[] spot : ores)
				ore(builder, spot[0], spot[1], spot[2]);
		}
		if (level >= 3) {
			ore(builder, 1, -3, 5);
			ore(builder, 7, -3, 4);
			builder.point("gem", 2, -3, 3);
			builder.point("gem", 5, -4, 5);
		}

		if (level >= 3) {
			// A five-block scaffold column at x 2, z 6 runs from y −3 to 1 with a light on top. A
			// ladder from y −3 to −1 at x 6 gives a second way out.
			BlockState scaffold = Blocks.SCAFFOLDING.defaultBlockState().setValue(ScaffoldingBlock.DISTANCE, 0)
					.setValue(ScaffoldingBlock.BOTTOM, false);
			for (int y = -3; y <= 1; y++)
				builder.set(2, y, 6, scaffold);
			p.light(builder, 2, 2, 6);
			builder.ladder(6, -3, -1, 6, Direction.NORTH);
		}

		// slab applies only to the pit slab; the two rim slabs are always cobblestone.
		Block slab = level >= 3 ? Blocks.COBBLED_DEEPSLATE_SLAB : Blocks.COBBLESTONE_SLAB;
		builder.slab(6, 0, 1, Blocks.COBBLESTONE_SLAB);
		builder.slab(2, 0, 7, Blocks.COBBLESTONE_SLAB);
		if (level >= 3) {
			builder.slab(4, -3, 6, slab);
		} else {
			builder.slab(6, workY, 6, slab);
		}
		// Pillars at x 3 and 5 from y 1 to 3, with a lintel at y 4, frame the gate around the door
		// point at x 4.
		builder.fill(3, 1, 0, 3, 3, 0, pillar);
		builder.fill(5, 1, 0, 5, 3, 0, pillar);
		for (int x = 3; x <= 5; x++) {
			if (level >= 3) {
				builder.set(x, 4, 0, x == 4 ? p.accent : p.wall);
			} else {
				builder.pillar(x, 4, 0, pillar, Direction.Axis.X);
			}
		}
		if (level >= 2) {
			p.hangingLight(builder, 4, 3, 0);
		} else {
			builder.wallTorch(2, 3, 0, Direction.WEST);
			builder.wallTorch(6, 3, 0, Direction.EAST);
		}
		if (level >= 3) {
			builder.decor(2, 3, 0, p.wallBanner(Direction.WEST));
			builder.decor(6, 3, 0, p.wallBanner(Direction.EAST));
		}
		if (level >= 2) {
			// From level 2, bars fill x 1–2 and 6–7 at y 1 on the z 0 edge beside the gate; below
			// level 3, bars is the palette fence.
			builder.fill(1, 1, 0, 2, 1, 0, bars);
			builder.fill(6, 1, 0, 7, 1, 0, bars);
		}

		int[][] corners = {{0, 0}, {8, 0}, {0, 8}, {8, 8}};
		// Corner posts rise from y 1 to lampY with a light just above, at y 2 below level 3 and at
		// y 3 at level 3.
		int lampY = level >= 3 ? 2 : 1;
		for (int[] corner : corners) {
			builder.fill(corner[0], 1, corner[1], corner[0], lampY, corner[1], postBlock);
			p.light(builder, corner[0], lampY + 1, corner[1]);
		}

		builder.facing(0, 1, 2, Blocks.CHEST, Direction.EAST);
		builder.point("chest", 0, 1, 2);
		builder.facing(0, 1, 3, Blocks.STONECUTTER, Direction.EAST);
		if (level >= 2) {
			builder.set(0, 1, 6, Blocks.BARREL);
		}
		if (level >= 3) {
			builder.set(0, 1, 5, Blocks.GRINDSTONE.defaultBlockState()
					.setValue(GrindstoneBlock.FACE, AttachFace.FLOOR).setValue(GrindstoneBlock.FACING, Direction.EAST));
		}

		builder.stairs(8, 1, 2, p.wallStairs, Direction.SOUTH);
		builder.set(8, 1, 3, p.wall);
		builder.slab(8, 2, 3, p.wallSlab);
		builder.stairs(8, 1, 4, p.wallStairs, Direction.NORTH);
		if (level >= 3) {
			/* Штабель сырого железа. */
			builder.set(8, 1, 6, Blocks.RAW_IRON_BLOCK);
			builder.set(8, 1, 7, Blocks.RAW_IRON_BLOCK);
			builder.set(8, 2, 6, Blocks.RAW_IRON_BLOCK);
		} else if (level == 2) {
			builder.set(8, 1, 6, Blocks.BARREL);
		} else {
			builder.slab(8, 1, 6, Blocks.COBBLESTONE_SLAB);
		}

		/* Котёл с водой под навесом. */
		builder.set(3, 1, 8, p.wall);
		builder.set(5, 1, 8, p.wall);
		// A LEVEL value of 3 makes the cauldron full.
		builder.set(4, 1, 8, Blocks.WATER_CAULDRON.defaultBlockState()
				.setValue(LayeredCauldronBlock.LEVEL, 3));

		builder.set(3, 2, 8, p.wallPost);
		builder.set(5, 2, 8, p.wallPost);
		// The mirrored stairs at x 3 and 5 face each other over the filler at x 4, roofing the
		// cauldron.
		builder.stairs(3, 3, 8, roof, Direction.EAST);
		builder.set(4, 3, 8, roofFiller);
		builder.stairs(5, 3, 8, roof, Direction.WEST);
		if (level >= 2) {
			p.hangingLight(builder, 4, 2, 8);
			if (level >= 3) {
				builder.set(4, 4, 8, p.wallPost);
			}
		} else {
			builder.torch(4, 4, 8);
		}
		return builder.build();
	}

	/**
	 * Sets the square outline at height y from inset to 8 − inset; inset 1 gives 24 cells.
	 */
	private static void ring(StructureBuilder b, int inset, int y, Block main, Block alt, Block rare) {
		int max = 8 - inset;
		int maxZ = 8 - inset;
		for (int x = inset; x <= max; x++)
			for (int z = inset; z <= maxZ; z++)
				if (x == inset || x == max || z == inset || z == maxZ) {
					b.set(x, y, z, pick(x, z, main, alt, rare));
				}
	}

	private static void fillPick(StructureBuilder b, int x1, int y1, int z1, int x2, int y2, int z2,
			Block main, Block alt, Block rare) {
		for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
			for (int x = x1; x <= x2; x++)
				for (int z = z1; z <= z2; z++) {
					// y is folded in as z + 3y so each layer shifts the pattern; for example, x 2,
					// y −3, z 2 hashes as pick(2, −7).
					b.set(x, y, z, pick(x, z + y * 3, main, alt, rare));
				}
	}

	private static Block pick(int x, int z, Block main, Block alt, Block rare) {
		// floorMod keeps h in 0..9 for negative input. h 0 picks rare, 1 to 3 pick alt, and 4 to 9
		// pick main; for example, (0, 0) gives 0, rare, and (1, 0) gives 7, main.
		int h = Math.floorMod(x * 7 + z * 13 + x * z * 5, 10);
		if (h == 0)
			return rare;
		return h <= 3 ? alt : main;
	}

	private static void ore(StructureBuilder b, int x, int y, int z) {
		b.set(x, y, z, Blocks.IRON_ORE);
		b.point("ore", x, y, z);
	}
}
