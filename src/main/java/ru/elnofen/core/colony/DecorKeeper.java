/*
 * Restores missing non-structural decor in INTACT or DAMAGED buildings from their cached plans,
 * doing a bounded amount per tick. tick and tickDormant each need a TickBudget grant before
 * calling run. run calls step up to three times, resuming from runtime.decorCursor (the building
 * index) and decorIndex (the plan position). Blocks are placed only on air or on replaceable
 * blocks without liquid, and only where the planned state can survive. Sign positions trigger a
 * rewrite of the signage.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.behavior.BuildStructureBehavior;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Восстанавливает в целых и повреждённых зданиях неконструктивный декор по их плану.
 *
 * <p>Сверка идёт по {@link StructurePlan#blocks} курсором {@code decorCursor/decorIndex}
 * из {@link ColonyRuntime}: номер здания и позиция в его плане.
 */
public final class DecorKeeper {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Сколько блоков плана проверить за тик активной колонии. */
    private static final int READ_CAP = 140;
    /** Сколько блоков поставить за тик активной колонии. */
    private static final int PLACE_CAP = 60;

    private DecorKeeper() {
    }

    /** Тик активной колонии. */
    public static void tick(ServerLevel level, ColonyState colony, ColonyRuntime runtime, long now) {
        if (colony.buildings.isEmpty()) return;
        // The tick is skipped entirely when TickBudget.take(60) returns false.
        if (!TickBudget.take(60)) return;
        run(level, colony, runtime, READ_CAP, PLACE_CAP);
    }

    /** Спящая колония восстанавливается урывками, с меньшими лимитами. */
    public static void tickDormant(ServerLevel level, ColonyState colony, long now) {
        // The dormant caller passes no runtime, so it is fetched here.
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        if (colony.buildings.isEmpty()) return;
        if (!TickBudget.take(60)) return;
        run(level, colony, runtime, 70, 16);
    }

    private static void run(ServerLevel level, ColonyState colony, ColonyRuntime runtime,
                            int readCap, int placeCap) {
        int read = 0, placed = 0;
        // At most three buildings are visited per tick, even if each is skipped instantly. Each
        // step receives only what is left of the caps. For example, if the first step reads 100,
        // the second may read 40.
        for (int steps = 0; steps < 3 && read < readCap && placed < placeCap; steps++) {
            List<Building> buildings = colony.buildings;
            if (buildings.isEmpty()) return;
            // The cursor can pass the end after the last building or after buildings are removed.
            // Wrapping resets both the cursor and the index.
            if (runtime.decorCursor >= buildings.size()) {
                runtime.decorCursor = 0;
                runtime.decorIndex = 0;
            }
            int[] done = step(level, colony, runtime, buildings.get(runtime.decorCursor),
                    readCap - read, placeCap - placed);
            read += done[0];
            placed += done[1];
        }
    }

    /**
     * Обрабатывает часть плана здания; к следующему зданию переходит в конце плана
     * или если здание сейчас не подходит. Возвращает {проверено, поставлено}.
     */
    private static int[] step(ServerLevel level, ColonyState colony, ColonyRuntime runtime,
                              Building b, int readCap, int placeCap) {
        // Buildings in other states, or still waiting to materialize, are skipped whole and the
        // cursor moves on.
        if ((b.state != Building.State.INTACT && b.state != Building.State.DAMAGED)
                || b.materializePending) {
            next(runtime);
            return new int[]{0, 0};
        }
        StructurePlan plan = ColonyManager.get().cachedPlan(colony, b);
        if (plan == null || !ColonyManager.isLoaded(level, b.center())
                || !ColonyManager.isLoaded(level, b.origin)) {
            next(runtime);
            return new int[]{0, 0};
        }
        List<PlannedBlock> blocks = plan.blocks();
        Set<BlockPos> plot = set(plan.points("plot"));
        Set<BlockPos> signs = set(plan.points("sign"));
        int read = 0, placed = 0;
        boolean signChanged = false;
        // decorIndex advances before filtering, so skipped entries are not rechecked this pass.
        // When a cap stops the loop, the index stays put and the next tick resumes there.
        while (runtime.decorIndex < blocks.size() && read < readCap && placed < placeCap) {
            PlannedBlock b0 = blocks.get(runtime.decorIndex++);
            if (b0.structural() || b0.quiet() || b0.state().isAir() || skip(b0.state())
                    || plot.contains(b0.pos())) continue;
            BlockPos pos = b0.pos();
            // Entries in unloaded chunks are passed over without counting as read and are only
            // retried on the next pass through the plan.
            if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) continue;
            read++;
            BlockState cur = level.getBlockState(pos);
            if (b0.matches(cur)) continue;
            // Занятую клетку не трогаем: ставим только на воздух или заменяемый блок без жидкости.
            if (!cur.isAir() && !(cur.canBeReplaced() && cur.getFluidState().isEmpty())) continue;
            if (!b0.state().canSurvive(level, pos)) continue; // нет опоры — пропускаем.
            ColonyManager.placeBlockQuiet(level, colony, pos,
                    ColonyManager.shutterAware(level, colony, b, plan, b0));
            ColonyManager.refreshShape(level, pos);
            placed++;
            if (signs.contains(pos)) signChanged = true;
        }
        // Only an exhausted plan moves on to the next building; otherwise the same building
        // continues next time.
        if (runtime.decorIndex >= blocks.size()) next(runtime);
        // Signage is rewritten once per step, after all placements, and only if a sign position
        // was filled.
        if (signChanged) Signage.writeBuilding(level, colony, b, plan);
        if (Debug.ENABLED && placed > 0) {
            LOGGER.info("elnofen/decor: {} {} восстановлено декора {}, курсор {}/{}",
                    colony, b, placed, runtime.decorIndex, blocks.size());
        }
        return new int[]{read, placed};
    }

    private static void next(ColonyRuntime runtime) {
        runtime.decorCursor++;
        runtime.decorIndex = 0;
    }

    /** Опасные блоки, посевы и жидкости не восстанавливаем. */
    private static boolean skip(BlockState s) {
        return BuildStructureBehavior.isHazard(s) || s.getBlock() instanceof CropBlock
                || s.getBlock() instanceof StemBlock || s.is(BlockTags.CROPS)
                || s.is(Blocks.WATER) || !s.getFluidState().isEmpty();
    }

    private static Set<BlockPos> set(List<BlockPos> list) {
        // An empty list yields an immutable empty set, which avoids allocating a HashSet.
        return list.isEmpty() ? Set.of() : new HashSet<>(list);
    }
}
