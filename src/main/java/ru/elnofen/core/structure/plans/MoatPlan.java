/*
 * Builds a dry moat around the colony altar as a StructurePlan, working along two rings of columns
 * at radius and radius + 1. Each column's height is re-taken from terrain beyond the outer edge.
 * Gates of an inner wall at radius − 3 are projected outward to mark causeway columns, which are
 * paved instead of dug. With no such wall, the strips within one block of the altar's X or Z axis
 * serve as causeways. All other columns are dug out unless water lies below, floored with gravel,
 * and given a rim, parapet and dripstone pits as moatLevel rises; named causeway points close the
 * plan.
 */
package ru.elnofen.core.structure.plans;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SpeleothemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SpeleothemThickness;

import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.structure.Adornment;
import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;
import ru.elnofen.core.structure.Style;

/** План рва по живущему рельефу круга — вдоль настоящих контуров берега. */
public final class MoatPlan {
	/** Глубина рва под поверхностью колонны. */
	private static final int DEPTH = 5;

	private MoatPlan() {
	}

	/**
	 * Gathers fixed moat blocks plus the wall, post, fence, foundation, path and stripped-log
	 * blocks of every Style and variants 1 to 3 of the palette's type. The set is passed to every
	 * WallPlan.ringColumns and ringY call in this plan.
	 */
	private static Set<Block> materials(Palette p) {
		Set<Block> mats = new HashSet<>(List.of(Blocks.GRAVEL, Blocks.COBBLESTONE,
				Blocks.POINTED_DRIPSTONE, Blocks.OAK_FENCE, Blocks.DIRT_PATH));
		for (Style style : Style.values())
			for (int variant = 1; variant <= 3; variant++) {
				Palette palette = Palette.of(p.type, variant, EnumSet.noneOf(Adornment.class), style);
				mats.add(palette.wall);
				mats.add(palette.wallPost);
				mats.add(palette.fence);
				mats.add(palette.foundation);
				mats.add(palette.path);
				mats.add(palette.strippedLog);
			}
		return mats;
	}

	/** Позиция на насыпи/тропе перехода, там ров не копаем. */
	private static boolean onCauseway(BlockPos altar, List<BlockPos> gates, BlockPos q) {
		// With gates, a column is causeway when it lies within one block of any gate point on both
		// X and Z, a 3×3 square; a gate at x 10, z 4 covers x 9..11 and z 3..5.
		if (!gates.isEmpty()) {
			for (BlockPos gate : gates)
				if (Math.abs(q.getX() - gate.getX()) <= 1 && Math.abs(q.getZ() - gate.getZ()) <= 1)
					return true;
			return false;
		}
		// Without gates, any column whose X or Z is within one of the altar's counts, giving four
		// crossings along the axes.
		return Math.abs(q.getX() - altar.getX()) <= 1 || Math.abs(q.getZ() - altar.getZ()) <= 1;
	}

	/** Проекция ворот внутренней стены (радиус − 3) на кромку рва; без стены — пустой список. */
	private static List<BlockPos> gateProjection(ServerLevel level, ColonyState colony, int radius, Set<Block> mats) {
		// The wall ring sits three blocks inside the moat, so a moat radius below 11 (wall radius
		// under 8) yields no gate points.
		int r = radius - 3;
		if (r < 8)
			return List.of();

		List<BlockPos> ring = WallPlan.ringColumns(level, colony, r - 0, mats);
		if (ring.isEmpty())
			return List.of();

		BlockPos altar = colony.altarPos;
		List<BlockPos> projected = new ArrayList<>(8);
		// Each gate adds two points, from its a and c ends, each moved radius − r = 3 outward
		// through WallPlan.radial. The list therefore holds pairs, which the causeway-point loop
		// in build relies on.
		for (WallPlan.Gate gate : WallPlan.gates(altar, ring, r - 0, WallPlan.deepColumns(level, ring))) {
			projected.add(WallPlan.radial(altar, gate.a(), r - 0, 0 + radius - r));
			projected.add(WallPlan.radial(altar, gate.c(), r - 0, 0 + radius - r));
		}
		return projected;
	}

	private static BlockPos out(BlockPos altar, BlockPos q, int radius, int k) {
		return WallPlan.radial(altar, q, radius, k);
	}

	private static long key(BlockPos p) {
		return WallPlan.key(p);
	}

	/** Вода у колонны — русло естественное, не врезаем. */
	private static boolean natural(ServerLevel level, BlockPos col) {
		return WallPlan.waterDepth(level, col, 2) > 0;
	}

	/** Высота каждой колонны берётся с точки за внешней кромкой, затем кольцо сглаживается. */
	private static void reanchor(ServerLevel level, ColonyState colony, List<BlockPos> ring, int ringRadius,
			int radius, Set<Block> mats) {
		BlockPos altar = colony.altarPos;
		for (int i = 0; i < ring.size(); i++) {
			BlockPos col = ring.get(i);
			// The sample point is moved radius + 4 − ringRadius from the ring: 4 for the inner
			// ring and 3 for the outer, so both rings are anchored to terrain at radius + 4.
			BlockPos target = out(altar, col, ringRadius, radius + 4 - ringRadius);
			ring.set(i, col.atY(WallPlan.ringY(level, target.getX(), target.getZ(), mats, altar.getY())));
		}
		// Smoothing runs only after every column has its new height.
		WallPlan.smooth(ring);
	}

	/**
	 * @param p        палитра
	 * @param level    мир
	 * @param colony   колония
	 * @param radius   внутренний радиус рва; внешняя кромка — {@code +1}
	 * @param moatLevel уровень: 1 русло с гравием, 2 бруствер, 3 проломы с капельником
	 */
	public static StructurePlan build(Palette p, ServerLevel level, ColonyState colony, int radius, int moatLevel) {
		BlockPos altar = colony.altarPos;
		Set<Block> mats = materials(p);

		List<BlockPos> gates = gateProjection(level, colony, radius, mats);
		List<BlockPos> inner = WallPlan.ringColumns(level, colony, radius, mats);
		List<BlockPos> outer = WallPlan.ringColumns(level, colony, radius + 1, mats);
		// Re-anchoring replaces the heights ringColumns gave, so both rims follow the ground
		// outside the moat rather than the ground being dug.
		reanchor(level, colony, inner, radius, radius, mats);
		reanchor(level, colony, outer, radius + 1, radius, mats);

		// A 1×1 footprint at the altar; every placement below uses world coordinates through
		// setWorld, cutWorld and pointWorld.
		StructureBuilder builder = new StructureBuilder(altar, Direction.NORTH, 1, 1,
				altar.getY() - 1);
		BlockState air = Blocks.AIR.defaultBlockState();
		BlockState gravel = Blocks.GRAVEL.defaultBlockState();
		BlockState wall = p.wall.defaultBlockState();
		BlockState path = p.path.defaultBlockState();
		BlockState fence = p.fence.defaultBlockState();
		BlockState dripstone = Blocks.POINTED_DRIPSTONE.defaultBlockState()
				.setValue(SpeleothemBlock.TIP_DIRECTION, Direction.UP)
				.setValue(SpeleothemBlock.THICKNESS, SpeleothemThickness.TIP);
		BlockState log = p.strippedLog.defaultBlockState();
		// Logs lacking an AXIS property are left out of the parapet, since setValue on a missing
		// property throws.
		boolean axial = log.hasProperty(RotatedPillarBlock.AXIS);

		// Despite its name, innerKeys holds the keys of every column to be dug, from both rings.
		Set<Long> innerKeys = new HashSet<>();
		Set<Long> causewayKeys = new HashSet<>();
		List<BlockPos> cut = new ArrayList<>(inner.size() + outer.size());
		for (List<BlockPos> ring : List.of(inner, outer))
			for (BlockPos col : ring) {
				// Each ring column is either causeway or dug, never both.
				if (onCauseway(altar, gates, col)) {
					causewayKeys.add(key(col));
					continue;
				}
				innerKeys.add(key(col));
				cut.add(col);
			}

		// Насыпь продлевается на колонну за внешней кромкой.
		for (BlockPos col : outer)
			if (onCauseway(altar, gates, col))
				causewayKeys.add(key(out(altar, col, radius + 1, 1)));

		// Causeway columns come from both rings. Then the column one step past each outer causeway
		// column is added, unless it is already a dug column.
		List<BlockPos> causewayCols = new ArrayList<>();
		for (List<BlockPos> ring : List.of(inner, outer))
			for (BlockPos col : ring)
				if (causewayKeys.contains(key(col)))
					causewayCols.add(col);
		for (BlockPos col : outer)
			if (causewayKeys.contains(key(col))) {
				BlockPos moatCol = out(altar, col, radius + 1, 1);
				if (!innerKeys.contains(key(moatCol)))
					causewayCols.add(moatCol);
			}
		// Each causeway column gets path one block below its surface, foundation two and three
		// below, and three blocks of headroom cut from its Y upward.
		for (BlockPos col : causewayCols) {
			builder.setWorld(col.below(), path, true, StructureBuilder.Phase.STRUCTURE);
			for (int d = 2; d <= 3; d++)
				builder.setWorld(col.below(d), p.foundation.defaultBlockState(), false, StructureBuilder.Phase.FOUNDATION);
			for (int h = 0; h < 3; h++)
				builder.cutWorld(col.above(h));
		}

		Set<Long> channel = new HashSet<>(); // колонны у воды — русло не врезаем.
		// Columns with water are recorded in channel and left uncut; the gravel, rim and pit steps
		// later skip them as well.
		for (BlockPos col : cut) {
			if (natural(level, col)) {
				channel.add(key(col));
				continue;
			}
			// Вырезаем столб от двух блоков над поверхностью до пяти под ней.
			int top = col.getY();
			// With top 64 this clears Y 66 down to 59, so the gravel at top − 6 = 58 becomes the
			// floor.
			for (int dy = -2; dy <= 5; dy++)
				builder.cutWorld(col.atY(top - dy));
		}

		/* Дно рва из гравия; за внешней кромкой — бровка и бруствер. */
		int index = 0;
		for (BlockPos col : outer) {
			// index advances before the skip test, so decoration spacing follows ring position,
			// not the count of dug columns.
			index++;
			if (causewayKeys.contains(key(col)) || channel.contains(key(col)))
				continue;
			int baseY = col.getY();
			// low is one block below the deepest cut block (top − 5), directly under the open
			// shaft.
			int low = baseY - DEPTH - 1;
			builder.setWorld(col.atY(low), gravel, true, StructureBuilder.Phase.STRUCTURE);

			BlockPos moat = out(altar, col, radius + 1, 1);
			// The rim column one step outside gets a wall block under its surface and air at the
			// surface. This happens only when that column is not dug, not causeway and not over
			// water.
			if (!innerKeys.contains(key(moat)) && !causewayKeys.contains(key(moat))
					&& !natural(level, moat.atY(baseY))) {
				builder.setWorld(moat.atY(baseY - 1), wall, true, StructureBuilder.Phase.STRUCTURE);
				builder.cutWorld(moat.atY(baseY));
				if (moatLevel >= 2) {
					// Бруствер: брёвна и забор вдоль внешней кромки.
					if (index % 6 == 3 && axial) {
						// alongX holds where the column is farther from the altar along Z than
						// along X, on the north or south sides, where the edge runs along X.
						boolean alongX = Math.abs(moat.getZ() - altar.getZ()) >= Math.abs(moat.getX() - altar.getX());
						builder.setWorld(moat.atY(baseY), log.setValue(RotatedPillarBlock.AXIS,
								alongX ? Direction.Axis.X : Direction.Axis.Z), true, StructureBuilder.Phase.STRUCTURE);
					} else if (index % 2 == 0)
						builder.setWorld(moat.atY(baseY), fence, true, StructureBuilder.Phase.STRUCTURE);
				}
			}
			// At level 3, every fourth outer column (index 4, 8, …) clears the gravel at low and
			// the block under it. It then puts foundation at low − 3 and an upward dripstone tip
			// at low − 2, leaving low − 1 and low open; this runs even when the rim was skipped.
			if (moatLevel >= 3 && index % 4 == 0) {
				/* Пролом в дне: на фундаменте капельник остриём вверх. */
				builder.cutWorld(col.atY(low));
				builder.cutWorld(col.atY(low - 1));
				builder.setWorld(col.atY(low - 3), p.foundation.defaultBlockState(), false,
						StructureBuilder.Phase.FOUNDATION);
				builder.setWorld(col.atY(low - 2), dripstone, true, StructureBuilder.Phase.STRUCTURE);
			}
		}
		for (BlockPos col : inner) {
			if (causewayKeys.contains(key(col)) || channel.contains(key(col)))
				continue;
			// The inner ring gets the same gravel floor at surface Y − 6, just below the shaft dug
			// earlier.
			builder.setWorld(col.atY(col.getY() - DEPTH - 1), gravel, false, StructureBuilder.Phase.STRUCTURE);
		}
		/* Ров остаётся сухим. */

		if (!cut.isEmpty()) {
			if (gates.isEmpty())
				for (Direction direction : Direction.Plane.HORIZONTAL) {
					BlockPos pt = altar.relative(direction, radius + 3);
					builder.pointWorld("causeway", pt.atY(WallPlan.ringY(level, pt.getX(),
							pt.getZ(), mats, altar.getY())));
				}
			else
				for (int k = 0; k < gates.size(); k += 2) {
					BlockPos pt = out(altar, gates.get(k), radius, 3);
					builder.pointWorld("causeway", pt.atY(WallPlan.ringY(level, pt.getX(),
							pt.getZ(), mats, altar.getY())));
				}
		}

		return builder.build();
	}
}
