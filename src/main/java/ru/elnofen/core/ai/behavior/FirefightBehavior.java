/*
 * Moves a worker or jobless villager who is assigned to the colony fire crew to a fire and puts it
 * out with water. A start check picks a fire from Firefighting.targetFor, and retarget then
 * searches for a stand spot from which that fire can be fought. Each tick first plugs lava near
 * the fire, then walks toward the stand spot until the fire is in reach, and then splashes water
 * every tenth brain tick, subject to the shared TickBudget. Fires with no stand spot, or ones the
 * villager stays stuck on for 200 ticks, are marked unreachable and the next one is taken. start
 * claims the FIREFIGHT duty and allows walking through fire; stop undoes both.
 */
package ru.elnofen.core.ai.behavior;

import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Firefighting;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.TickBudget;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;

/**
 * Тушение пожара: работник или житель без профессии, назначенный {@link Firefighting},
 * идёт к безопасной точке рядом с очагом и заливает его водой. Лаву возле очага
 * сперва закрывает. Очаги, к которым не подойти, помечаются недостижимыми.
 */
public final class FirefightBehavior extends Behavior<WarVillager> {
    /**
     * Used only for the diagnostic lines written when NavTuning.DEBUG is on.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Выбранный очаг; поливаем его, пока не погаснет. */
    private BlockPos fire;
    /** Безопасный стоячий пункт, откуда достижим {@link #fire}; якорь подхода. */
    private BlockPos stand;
    /**
     * Counter from BehaviorHelper.stuckTicks; it is reset whenever retarget switches to a new
     * fire.
     */
    private int stuck;
    /**
     * Total of extinguished blocks across the run; it is read only by the debug log.
     */
    private int splashes;
    /** Последняя позиция для обнаружения застревания. */
    private final Vec3[] lastPos = new Vec3[1];
    private boolean done;

    /**
     * Needs no attack target; a run lasts between 60 and 1200 ticks.
     */
    public FirefightBehavior() {
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 60, 1200);
    }

    /**
     * Combat and other non-worker jobs are excluded; only jobs flagged as worker, and NONE, may
     * fight fires.
     */
    private static boolean applies(WarVillager e) {
        Job j = e.getJob();
        return j.worker || j == Job.NONE;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager entity) {
        // Start checks run only on brain ticks whose remainder modulo 10 is 3, which spreads this
        // check away from the tick handlers' remainder-0 steps.
        if (entity.brainTicks() % 10 != 3 || !applies(entity) || entity.isRetreating()
                || entity.isPanicking() || BehaviorHelper.busyExcept(entity, Duty.Kind.FIREFIGHT)) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(entity);
        if (colony == null || colony.destroyed || colony.asleep) {
            return false;
        }
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // Тушат только назначенные в пожарный расчёт.
        if (Firefighting.assignment(rt, entity) == null) {
            return false;
        }
        var tgt = Firefighting.targetFor(rt, entity, level.getGameTime());
        if (tgt == null) {
            return false;
        }
        // Kept for start, where retarget(true) tries this fire before asking for another.
        fire = tgt;
        return true;
    }

    @Override
    protected void start(ServerLevel level, WarVillager entity, long gameTime) {
        // Claimed here and released in stop, so that busyExcept lets the villager through while
        // other duties stay blocked.
        Duty.claim(entity, Duty.Kind.FIREFIGHT);
        entity.setOnDuty(true);
        // На время тушения огонь проходим со штатным штрафом; в stop он снова закрыт.
        entity.setPathfindingMalus(PathType.FIRE, PathType.FIRE.getMalus());
        done = false;
        splashes = 0;
        retarget(level, entity, true);
        entity.say(Speech.phrase(80, 120, 60,
                Mood.FIRE, Mood.HOUSE));
        // Shows a water bucket in hand; stop removes it only if the main hand still holds one.
        entity.holdDisplay(new ItemStack(Items.WATER_BUCKET));
        ColonyState colony = ColonyManager.colonyOf(entity);
        if (colony != null) {
            ColonyManager.get().taunt(level, colony, "fire", entity, 200L);
        }
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager entity, long gameTime) {
        // Also ends once retarget has found no fire with a stand spot, since that sets done and
        // clears fire.
        if (done || fire == null || entity.isRetreating() || entity.isPanicking()
                || BehaviorHelper.busyExcept(entity, Duty.Kind.FIREFIGHT)) {
            return false;
        }
        // Продолжаем, пока назначение в расчёте не снято и колония существует.
        ColonyState colony = ColonyManager.colonyOf(entity);
        return colony != null
                && Firefighting.assignment(ColonyManager.get().runtime(colony), entity) != null;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager entity, long gameTime) {
        // Очаг в незагруженном чанке — заканчиваем.
        if (!ColonyManager.isLoaded(level, fire)) {
            // A fire in an unloaded chunk cannot be checked or doused, so the run ends instead of
            // waiting.
            done = true;
            return;
        }
        // Очаг погас — ищем следующий.
        if (!Hazards.isFire(level.getBlockState(fire))) {
            retarget(level, entity, false);
            return;
        }
        BlockPos p = entity.blockPosition();
        // Сперва закрываем лаву рядом с очагом.
        BlockPos lv = Hazards.adjacentLava(level, fire);
        if (lv == null) {
            lv = Hazards.adjacentLava(level, fire.below());
        }
        // Lava farther than 4 blocks from the villager is ignored, and the villager goes on with
        // the fire.
        if (lv != null && p.closerThan(lv, 4.0D)) {
            entity.getNavigation().stop();
            entity.getLookControl().setLookAt(Vec3.atCenterOf(lv));
            // Plugging happens on every tenth brain tick only; in between, the villager stays
            // still and faces the lava.
            if (entity.brainTicks() % 10 == 0) {
                Hazards.plugLava(level, entity, lv);
                entity.workMood(Mood.FIRE);
            }
            return;
        }
        // В зоне: не дальше четырёх блоков по горизонтали, не больше пяти по высоте и на виду.
        boolean reach = horiz(p, fire) <= 4.0D
                && Math.abs(fire.getY() - p.getY()) <= 5
                && Hazards.canSee(level, entity, fire);
        // Out of reach means more than 4 blocks away horizontally, more than 5 blocks apart
        // vertically, or with no line of sight.
        if (!reach) {
            // stand is null when the tick budget ran out during retarget, so the search is retried
            // on every tenth brain tick.
            if (stand == null) {
                // Точки подхода нет — время от времени ищем заново.
                if (entity.brainTicks() % 10 == 0) {
                    retarget(level, entity, true);
                }
                return;
            }
            stuck = BehaviorHelper.stuckTicks(entity, lastPos, stuck);
            // Слишком долго не можем подойти: помечаем очаг недостижимым и берём другой.
            if (stuck >= 200) {
                // After 200 stuck ticks the fire is marked unreachable before retargeting, so
                // targetFor has a record of it when the next fire is chosen.
                markUnreachable(level, entity);
                retarget(level, entity, false);
                return;
            }
            // The path is refreshed only on every tenth brain tick, which limits pathfinding work.
            if (entity.brainTicks() % 10 == 0) {
                BehaviorHelper.walkToNow(entity, stand, 0.65F, 0);
            }
            return;
        }
        // The villager is halted once within 1.5 blocks of the stand spot; a villager in reach
        // farther away keeps moving along its path.
        if (stand != null && p.closerThan(stand, 1.5D)) {
            entity.getNavigation().stop();
        }
        entity.getLookControl().setLookAt(Vec3.atCenterOf(fire));
        if (entity.brainTicks() % 10 != 0) {
            return;
        }
        ColonyState colony = ColonyManager.colonyOf(entity);
        if (colony == null) {
            done = true;
            return;
        }
        // The swing and sound play even when the budget below refuses the splash; the splash is
        // then retried ten brain ticks later.
        entity.swingAndSound(level, SoundEvents.BUCKET_EMPTY, 1.2F);
        // Сам залив расходует общий бюджет тика.
        if (TickBudget.take(20)) {
            ColonyRuntime rt = ColonyManager.get().runtime(colony);
            // Douses the fire; the returned count, with 0 meaning nothing was put out, drives
            // mood, experience and the splash total.
            int doused = Hazards.splash(level, colony, rt, entity, fire, 2, gameTime);
            if (doused > 0) {
                splashes += doused;
                entity.workMood(Mood.FIRE);
                entity.addXp(1);
                if (NavTuning.DEBUG) {
                    LOGGER.info("elnofen[debug] {}: пожарный {} stand={} reach={} splash={}",
                            colony, entity.getVillagerName(), stand == null ? "-" : stand.toShortString(),
                            true, splashes);
                }
            }
            // Очаг погас — ищем следующий.
            if (!Hazards.isFire(level.getBlockState(fire))) {
                retarget(level, entity, false);
            }
        }
    }

    /**
     * Horizontal distance only: for (0,64,0) and (3,70,4) it returns 5.0, which is already out of
     * reach although the height gap is 6.
     */
    private static double horiz(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Выбирает очаг и точку, откуда его можно тушить; при {@code keepCurrent} сперва
     * пробует текущий очаг. Очаги без такой точки помечаются недостижимыми; не больше
     * 24 попыток, затем поведение завершается.
     */
    private void retarget(ServerLevel level, WarVillager entity, boolean keepCurrent) {
        // Each probe sets fire, clears stand and stuck, and resets lastPos, so the stuck count
        // always starts fresh for a new fire.
        ColonyState colony = ColonyManager.colonyOf(entity);
        if (colony == null) {
            done = true;
            return;
        }
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        long gameTime = level.getGameTime();
        // With keepCurrent and a null fire, the first probe falls back to targetFor.
        BlockPos candidate = keepCurrent ? fire : null;
        for (int probes = 0; probes < 24; probes++) {
            if (candidate == null) {
                candidate = Firefighting.targetFor(runtime, entity, gameTime);
            }
            if (candidate == null) {
                break;
            }
            fire = candidate;
            stand = null;
            stuck = 0;
            // Сбрасываем отсчёт застревания от текущей позиции.
            lastPos[0] = entity.position();
            // If the tick budget is spent, the method returns with fire set and stand null; tick
            // then retries every tenth brain tick.
            if (!TickBudget.take(20)) {
                return;
            }
            stand = Hazards.standSpot(level, entity, candidate);
            if (stand != null) {
                BehaviorHelper.walkToNow(entity, stand, 0.65F, 0);
                if (NavTuning.DEBUG) {
                    LOGGER.info("elnofen[debug] {}: пожарный {} очаг {} stand={} reach={} splash={}",
                            colony, entity.getVillagerName(), candidate.toShortString(),
                            stand.toShortString(), false, splashes);
                }
                return;
            }
            // A fire with no stand spot is marked unreachable, and the loop asks targetFor for
            // another, up to 24 probes.
            Firefighting.markUnreachable(runtime, candidate, gameTime);
            candidate = null;
        }
        // Reached when targetFor returns null or all 24 probes fail; the run ends on the next
        // canStillUse check.
        fire = null;
        done = true;
    }

    /** Помечаем текущий очаг недостижимым. */
    private void markUnreachable(ServerLevel level, WarVillager entity) {
        // Both guards are needed: the colony may be gone, and fire is null after a failed
        // retarget.
        ColonyState colony = ColonyManager.colonyOf(entity);
        if (colony != null && fire != null) {
            Firefighting.markUnreachable(ColonyManager.get().runtime(colony), fire, level.getGameTime());
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager entity, long gameTime) {
        Duty.release(entity, Duty.Kind.FIREFIGHT);
        entity.setPathfindingMalus(PathType.FIRE, -1.0F);
        ColonyState colony = ColonyManager.colonyOf(entity);
        // Stays on duty if a guard post still claims the villager, so ending firefighting does not
        // end that duty.
        if (!GuardPosts.onAnyDuty(colony, entity)) {
            entity.setOnDuty(false);
        }
        entity.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Убираем ведро из руки.
        if (entity.getMainHandItem().is(net.minecraft.world.item.Items.WATER_BUCKET)) {
            entity.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        // Clearing both fields means the next start begins without an old fire or stand spot.
        fire = null;
        stand = null;
    }
}
