/*
 * Runs one farming shift for a villager with the FARMER job. checkExtraStartConditions picks the
 * farm building, and start loads its "plot" points. Each tick walks to the current target plot,
 * waits out a work delay, tends the plot once, and then pickPlot chooses and reserves the next
 * one. The reservation lives in the colony runtime's farmPlotOf map, so farmers skip each other's
 * plots, and stop releases it together with the workplace record. The shift ends after 14 tended
 * plots, 300 stuck ticks, or when no plot can be chosen.
 */
package ru.elnofen.core.ai.behavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.WorkReserve;
import ru.elnofen.core.entity.LifePerk;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Фермер: сам распахивает землю, сеет, подгоняет рост и собирает урожай. Участки
 * берём из {@link BuildingType#FARM}, а выбор участка — по ситуации. Собранный
 * урожай идёт в кладовую колонии как еда.
 */
public final class FarmBehavior extends Behavior<WarVillager> {
    /**
     * Set as a side effect of checkExtraStartConditions and read by start, canStillUse and tend,
     * so start depends on that check having just succeeded.
     */
    private Building farm;
    /**
     * Rebuilt from the farm's "plot" points at every start; pickPlot scores only these positions.
     */
    private final List<BlockPos> plots = new ArrayList<>();
    private BlockPos target;
    private int stuck;
    /**
     * A one-element array so that BehaviorHelper.stuckTicks can read and replace the last seen
     * position between ticks.
     */
    private final Vec3[] lastPos = new Vec3[1];
    /**
     * Ticks left before the next plot may be tended; while it counts down, the villager stands at
     * the plot and swings.
     */
    private int delay;
    private boolean done;
    /** Сколько участков обработано за смену; после 14 поведение завершается. */
    private int visits;

    /**
     * No memory requirements; once started, a run lasts between 400 and 3000 ticks.
     */
    public FarmBehavior() {
        super(Map.of(), 400, 3000);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager entity) {
        if (entity.getJob() != Job.FARMER || !TickSlots.brain(entity, 10) || entity.needsDeposit()
                || entity.isRetreating() || entity.isPanicking() || BehaviorHelper.busy(entity)) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(entity);
        if (colony == null || colony.destroyed || WorkReserve.stopsWork(level, colony, entity)) {
            return false;
        }
        // Stores the chosen workplace in the farm field as a side effect, even when the pen check
        // below then refuses the start.
        farm = WorkAtPointBehavior.pickWorkplace(colony, BuildingType.FARM, entity);
        // На выпасе работает животновод — фермер не дублирует его обязанность.
        return farm != null && Economy.workplace(level, colony, entity) != BuildingType.ANIMAL_PEN;
    }

    @Override
    protected void start(ServerLevel level, WarVillager entity, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(entity);
        plots.clear();
        plots.addAll(BehaviorHelper.points(level, colony, farm, "plot"));
        ColonyManager.get().runtime(colony).setWorkplace(entity.getUUID(), farm.id);
        // A farm without plot points ends the run on the first canStillUse check; pickPlot can
        // also set done when every plot is rejected.
        done = plots.isEmpty();
        visits = 0;
        stuck = 0;
        delay = 0;
        lastPos[0] = entity.position();
        pickPlot(level, entity);
    }

    /**
     * Выбор следующего участка: спелый урожай важнее всего, затем распашка и посев.
     * Участки, закреплённые за другими членами колонии, пропускаем.
     */
    private void pickPlot(ServerLevel level, WarVillager entity) {
        BlockPos best = null;
        int bestScore = -1;
        ColonyState colony = ColonyManager.colonyOf(entity);
        // When there is no colony, an immutable empty map is used, so the put further down must
        // stay behind the colony null check.
        Map<UUID, BlockPos> rent = colony == null ? Map.of() : ColonyManager.get().runtime(colony).farmPlotOf;
        for (BlockPos p : plots) {
            boolean mine = false;
            for (Map.Entry<UUID, BlockPos> e : rent.entrySet()) {
                // Skips a plot reserved by another villager, but only while that villager is still
                // a colony member; reservations left by departed members are ignored.
                if (p.equals(e.getValue()) && !e.getKey().equals(entity.getUUID())
                        && colony.members.contains(e.getKey())) {
                    mine = true;
                    break;
                }
            }
            if (mine) {
                continue;
            }
            BlockState on = level.getBlockState(p);
            int score;
            if (!level.getBlockState(p.below()).is(net.minecraft.world.level.block.Blocks.FARMLAND)) {
                score = 24; // нет пашни: надо распахать
            } else if (on.getBlock() instanceof CropBlock crop) {
                // Priorities: ripe crop 30, untilled soil 24, empty farmland 20, crop younger than
                // age 3 scores 4, an older unripe crop 2, anything else 1.
                score = crop.getAge(on) >= crop.getMaxAge() ? 30 : (crop.getAge(on) < 3 ? 4 : 2);
            } else if (on.isAir()) {
                score = 20; // пустая грядка: посеять
            } else {
                score = 1;
            }
            // Близкое тянет чуть сильнее, но случай перемешивает участки между собой.
            score += entity.getRandom().nextInt(6) - (int) Math.sqrt(p.distSqr(entity.blockPosition())) / 4;
            // bestScore starts at -1, so a plot whose final score is -1 or lower is never chosen;
            // if no plot beats it, best stays null and the run ends.
            if (score > bestScore) {
                bestScore = score;
                best = p;
            }
        }
        target = best;
        if (best != null) {
            // Закрепляем выбранный надел — другие фермеры его не перехватят.
            if (colony != null) {
                rent.put(entity.getUUID(), best);
            }
            BehaviorHelper.walkToNow(entity, best, 0.55F, 1);
        } else {
            done = true;
        }
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager entity, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(entity);
        // Besides the start checks, this also stops the run when the farm becomes unusable, after
        // 300 stuck ticks, or after 14 visits.
        return !done && entity.getJob() == Job.FARMER && !entity.needsDeposit() && !entity.isRetreating()
                && !entity.isPanicking() && !BehaviorHelper.busy(entity) && colony != null
                && !colony.destroyed && !WorkReserve.stopsWork(level, colony, entity)
                && farm.isUsable() && stuck < 300 && visits < 14;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager entity, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(entity);
        if (colony == null || target == null) {
            done = true;
            return;
        }
        Vec3 center = Vec3.atCenterOf(target);
        // The threshold is 2.8 squared, so work begins once the eyes are within 2.8 blocks of the
        // plot's centre; until then the villager keeps walking and the stuck counter grows.
        if (entity.getEyePosition().distanceToSqr(center) > 7.839999999999999D) {
            stuck = BehaviorHelper.stuckTicks(entity, lastPos, stuck);
            BehaviorHelper.walkTo(entity, target, 0.55F, 1);
            return;
        }
        // Clears the walk target so that movement does not continue while the villager works in
        // place.
        entity.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        entity.getLookControl().setLookAt(center);
        // The villager swings on every sixth tick of the countdown, purely as animation; the plot
        // itself is changed only by tend.
        if (delay > 0) {
            delay--;
            if (delay % 6 == 0) {
                entity.swing(InteractionHand.MAIN_HAND);
            }
            return;
        }
        tend(level, entity, colony, target);
        visits++;
        stuck = 0;
        // Delay is (18 − min(8, 2·(level−1))) / workRate, with a floor of 4. At level 1 and rate 1
        // this gives 18 ticks; at level 5 or higher it gives 10; at level 5 with rate 2 it gives
        // 5.
        delay = Math.max(4, Math.round((18 - Math.min(8, 2 * (entity.getLevel() - 1))) / LifePerk.workRate(entity)));
        entity.workMood(Mood.WHEAT);
        // Re-reserves and starts walking right away; a null choice sets done and ends the run.
        pickPlot(level, entity); // сразу к следующему участку
    }

    /**
     * Обработка одного участка: распахать, собрать зрелое, подогнать рост или
     * посадить. Собранное зачисляется в кладовую колонии как еда.
     */
    private void tend(ServerLevel level, WarVillager entity, ColonyState colony, BlockPos plot) {
        BlockState on = level.getBlockState(plot);
        BlockPos soil = plot.below();
        // Tilling returns early, so the same plot needs a later visit before it can be sown.
        if (!level.getBlockState(soil).is(net.minecraft.world.level.block.Blocks.FARMLAND)) {
            // Нет пашни: убираем заменяемое (например, траву) и ставим увлажнённую пашню.
            if (!on.isAir() && on.canBeReplaced()) {
                level.setBlock(plot, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            }
            level.setBlock(soil,
                    net.minecraft.world.level.block.Blocks.FARMLAND.defaultBlockState()
                            .setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.MOISTURE, 7),
                    3);
            level.playSound(null, soil, SoundEvents.HOE_TILL, SoundSource.BLOCKS, 0.8F, 1.0F);
            entity.swing(InteractionHand.MAIN_HAND);
            return;
        }
        if (on.getBlock() instanceof CropBlock crop) {
            if (crop.getAge(on) >= crop.getMaxAge()) {
                // Базовый урожай растёт с уровнем фермы, уровнем фермера и бонусом колонии.
                int fruit = 2 + (farm.level >= 2 ? 1 : 0) + (entity.getLevel() >= 4 ? 1 : 0)
                        + Economy.farmYieldBonus(colony);
                level.levelEvent(2001, plot, net.minecraft.world.level.block.Block.getId(on));
                // Setting the crop back to age 0 replants it in place, so the plot never stands
                // empty after a harvest.
                level.setBlock(plot, crop.getStateForAge(0), 3);
                // Учитываем перк жителя и множитель урожайности колонии.
                int amount = Math.max(1, farm.scaled(fruit));
                amount = Math.max(1, Math.round(LifePerk.thriftyYield(entity, amount)
                        * Economy.cropFactor(colony, level.getGameTime())));
                Economy.credit(colony, Resource.FOOD, amount, "farm");
                ColonyManager.markDirty(level);
                entity.addXp(1);
                entity.swing(InteractionHand.MAIN_HAND);
                level.playSound(null, plot, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 0.9F, 1.1F);
            } else {
                // Подгоняем рост; с шансом, растущим с уровнем фермы, — дважды.
                crop.growCrops(level, plot, on);
                // The chance of a second growth step is 0.35 + 0.1·(farm level − 1): 35% at level
                // 1 and 55% at level 3.
                if (entity.getRandom().nextFloat() < 0.35F + 0.1F * (farm.level - 1)) {
                    BlockState again = level.getBlockState(plot);
                    // The first growth step may have replaced the block, so the second step runs
                    // only if the same crop block is still there.
                    if (again.getBlock() == crop) {
                        crop.growCrops(level, plot, again);
                    }
                }
                // Видимая забота о посевах: частицы над растущим колосом.
                WorkFx.puff(level, entity, ParticleTypes.HAPPY_VILLAGER, plot.getX() + 0.5, plot.getY() + 0.5,
                        plot.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.0);
                entity.swing(InteractionHand.MAIN_HAND);
            }
        } else if (on.isAir()) {
            // Случайная культура; морковь, картофель и свёкла — с фермы второго уровня.
            Block crop = switch (entity.getRandom().nextInt(farm.level >= 2 ? 4 : 1)) {
                case 1 -> net.minecraft.world.level.block.Blocks.CARROTS;
                case 2 -> net.minecraft.world.level.block.Blocks.POTATOES;
                case 3 -> net.minecraft.world.level.block.Blocks.BEETROOTS;
                default -> net.minecraft.world.level.block.Blocks.WHEAT;
            };
            level.setBlock(plot, crop.defaultBlockState(), 3);
            level.playSound(null, plot, SoundEvents.CROP_PLANTED, SoundSource.BLOCKS, 0.8F, 1.0F);
            entity.swing(InteractionHand.MAIN_HAND);
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager entity, long gameTime) {
        entity.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ColonyState colony = ColonyManager.colonyOf(entity);
        if (colony != null) {
            ColonyRuntime rt = ColonyManager.get().runtime(colony);
            // Drops this villager's plot reservation so that other farmers can take that plot
            // again.
            rt.farmPlotOf.remove(entity.getUUID());
            rt.clearWorkplace(entity.getUUID());
        }
    }
}
