package ru.elnofen.core.colony;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.Felling;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.StructurePlan;

/** Расчистка зарослей на участках построек: листва и самосевные стволы там, где по плану воздух. */
public final class Overgrowth {

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    private Overgrowth() {}

	/**
	 * Спящей колонии: тот же обход построек, но бюджет чтений и рубок начинается уже наполовину
	 * израсходованным.
	 */
	public static void tickDormant(ServerLevel level, ColonyState colony, long gameTime) {
		ColonyRuntime rt = ColonyManager.get().runtime(colony);
		// Takes 60 units of the shared tick budget. With no buildings or no budget, nothing runs.
		if (colony.buildings.isEmpty() || !TickBudget.take(60)) return;
		// The counters start at half of the 240 reads and 24 cuts caps.
		int reads = 120;
		int cuts = 12;
		// At most 3 steps run per tick. Each next step resumes from the counters the previous one
		// stored in rt.
		for (int attempt = 0; attempt < 3 && reads < 240 && cuts < 24 && step(level, colony, rt, reads, cuts); attempt++) {
			reads = rt.weedReads;
			cuts = rt.weedCuts;
		}
	}

    public static void tick(ServerLevel level, ColonyState colony, ColonyRuntime rt, long gameTime) {
        List<Building> buildings = colony.buildings;
        if (buildings.isEmpty() || !TickBudget.take(60)) return;
        // Несколько шагов за тик, пока не исчерпан общий бюджет чтений и рубок.
        int reads = 0;
        int cuts = 0;
        for (int attempt = 0; attempt < 3 && reads < 240 && cuts < 24 && step(level, colony, rt, reads, cuts); attempt++) {
            reads = rt.weedReads;
            cuts = rt.weedCuts;
        }
    }

    /**
     * Один шаг прополки текущей постройки. Возвращает true, если можно сразу браться за следующую.
     */
    private static boolean step(ServerLevel level, ColonyState colony, ColonyRuntime rt, int reads0, int cuts0) {
        List<Building> buildings = colony.buildings;
        // The cursor wraps to the first building when it runs past the end, also when the list has
        // shrunk.
        if (rt.weedCursor >= buildings.size()) {
			rt.weedCursor = 0;
			rt.weedIndex = 0;
		}
        rt.weedReads = reads0;
        rt.weedCuts = cuts0;
        Building b = buildings.get(rt.weedCursor);
        // Planned buildings, buildings awaiting materialization and buildings in unloaded areas
        // are skipped, and the next one can follow at once.
        StructurePlan plan = b.state == Building.State.PLANNED || b.materializePending
                ? null : ColonyManager.get().cachedPlan(colony, b);
        if (plan == null || !ColonyManager.isLoaded(level, b.center())
                || !ColonyManager.isLoaded(level, b.origin)) { next(rt); return true; }
        var blocks = plan.blocks();
        List<BlockPos> saplings = plan.points("sapling");
        Boolean tended = null;
        int reads = reads0, cuts = cuts0, wood = 0;
        boolean felled = false;
        int index = rt.weedIndex;
        while (index < blocks.size() && reads < 240 && cuts < 24) {
            PlannedBlock pb = blocks.get(index++);
            // Only positions the plan leaves as air are cleared.
            if (!pb.state().isAir()) continue;
            BlockPos at = pb.pos();
            // Unloaded chunks are skipped without costing a read.
            if (!level.hasChunk(at.getX() >> 4, at.getZ() >> 4)) continue;
            reads++;
            BlockState state = level.getBlockState(at);
            if (state.is(BlockTags.LEAVES)) {
				// Leaves are removed without drops and give no wood.
				level.destroyBlock(at, false);
				cuts++;
				continue;
			}
            if (!state.is(BlockTags.LOGS) || masonry(colony, b, at)) {
				continue;
			}
            // стволы в столбе саженца на работающей ферме не трогаем
            if (inSaplingColumn(saplings, at)) {
                if (tended == null) tended = tended(level, colony, b);
                if (tended) continue;
            }
            // --index makes the same log be revisited first on the next step. Because the plan is
            // then unfinished, the step returns false and the tick stops.
            if (reads - reads0 > 60) {
                // валка дорогая: после 60 чтений ствол откладывается до следующего шага
                --index;
            } else {
                // спуститься к основанию ствола (не глубже 8 блоков) и свалить колонну целиком
                var base = at; var height = 0;
                // The descent is capped at 8 blocks and stops at unloaded chunks.
                while (height < 8 && level.hasChunk(base.getX() >> 4, base.getZ() >> 4)
                        && level.getBlockState(base.below()).is(BlockTags.LOGS)) {
					base = base.below(); ++height;
				}
                var logs = Felling.column(level, base, LogGuard.of(level), 40);
                for (BlockPos logpos : logs) {
                    // Positions are rechecked as logs. Only removed logs add wood.
                    if (level.getBlockState(logpos).is(BlockTags.LOGS)) { level.destroyBlock(logpos, false); wood++; }
                }
                cuts++;
                felled = true;
            }
            break;
        }
        rt.weedIndex = index;
        rt.weedReads = reads;
        rt.weedCuts = cuts;
        boolean done = index >= blocks.size();

        if (done) next(rt);
        if (wood > 0) colony.add(Resource.WOOD, wood);
        if (Debug.ENABLED && cuts > cuts0) LOGGER.info("elnofen/ground: {} прополка {}: снято {} (брёвен {}), курсор {}/{}",
                colony, b, cuts - cuts0, wood, rt.weedIndex, blocks.size());
        // Felling ends the tick even when the plan is finished. Another step follows only after a
        // clean finish.
        return done && !felled;
    }

    /** К следующей постройке, с начала её плана. */
    private static void next(ColonyRuntime rt) {
        rt.weedCursor++;
		rt.weedIndex = 0;
    }

    /**
     * Бревно принадлежит кольцу укреплений или другой постройке колонии, а не дереву.
     */
    private static boolean masonry(ColonyState colony, Building self, BlockPos at) {
        // Logs within 2.5 of the wall ring are kept.
        if (TownPlanner.onRing(colony, at, 2.5)) return true;
        for (Building other : colony.buildings) {
            if (other != self && other.state != Building.State.PLANNED
                    && other.contains(at, 0, other.height())) return true;
        }
        return false;
    }

    /** Блок лежит в столбе над точкой саженца из плана. */
    private static boolean inSaplingColumn(List<BlockPos> saplings, BlockPos at) {
        for (BlockPos sap : saplings) {
            // The column includes the sapling point itself and everything above it.
            if (sap.getX() == at.getX() && sap.getZ() == at.getZ() && at.getY() >= sap.getY()) return true;
        }
        return false;
    }

    /** Работающая древесная ферма — деревья на ней свои, их не рубят. */
    private static boolean tended(ServerLevel level, ColonyState colony, Building b) {
        return b.type == BuildingType.TREE_FARM && b.isFunctional();
    }
}
