/*
 * Runs the siege fire-setting job for a war villager. checkExtraStartConditions filters by
 * brain-tick phase, colony, siege plan, role, the shared cooldown, distance and mob griefing, then
 * spends tick budget on find, which fills fuel and spot. start walks to spot, so it relies on that
 * successful find. tick closes in, tries to light spot with light, and moves on with next. finish
 * and stop write ColonyRuntime.arsonTick, which is the cooldown every arsonist of the colony
 * reads.
 */
package ru.elnofen.core.ai.behavior;

import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import org.slf4j.Logger;

import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ArsonSafety;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.SiegePlan;
import ru.elnofen.core.colony.TickBudget;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/** Осада — ПОДЖОГ. Боец с ролью ARSON находит горючий блок у цели осады, подходит в упор,
 *  поджигает соседнюю свободную клетку и переходит к следующему горючему блоку рядом.
 *  Все проверки допустимости делегированы {@link ArsonSafety}. */
public final class ArsonBehavior extends Behavior<WarVillager> {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * UP comes first, so fire on top of a block is tried before its sides. DOWN is left out, so
     * find never puts fire under the fuel.
     */
    private static final Direction[] SIDES = {
            Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST };

    /**
     * fuel is the burnable block and spot is the air cell next to it that gets the fire. find sets
     * both before start, next moves them, and light reads fuel's state.
     */
    private BlockPos fuel, spot;
    /** Сколько очагов уже запалили в этой вылазке. После четырёх — стоп. */
    private int lit;
    /**
     * Fed by BehaviorHelper.stuckTicks from lastPos. canStillUse ends the run once it reaches 200.
     */
    private int stuck;
    /**
     * Counts ticks since start. It paces re-pathing (every 20) and lighting attempts (every 10).
     */
    private int ticks;
    /**
     * A one-element array, so stuckTicks can update the remembered position in place.
     */
    private final Vec3[] lastPos = new Vec3[1];
    /**
     * Set by finish or when the colony is gone, which makes canStillUse false. stop reads it to
     * tell whether finish already wrote the cooldown.
     */
    private boolean done;

    public ArsonBehavior() {
        // Runs only while there is no attack target, for 60 to 600 ticks.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 60, 600);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager v) {
        // Проверяем раз в 20 тиков мозга: поиск горючки дорогой.
        if (v.brainTicks() % 20 != 11) return false;
        // Panicking, retreating or busy villagers never start, and canStillUse ends a run on panic
        // or retreat as well.
        if (v.isPanicking() || v.isRetreating() || BehaviorHelper.busy(v)) return false;
        ColonyState c = ColonyManager.colonyOf(v);
        if (c == null || !Economy.canBurn(c)) return false;
        // Жечь идёт только боевой отряд.
        if (!v.getJob().isWarParty()) return false;

        long now = level.getGameTime();
        if (!ArsonSafety.timingOk(c, now) || !ArsonSafety.weatherOk(level)) return false;
        SiegePlan.Task task = SiegePlan.task(c);
        if (task == null || task.approach() != SiegePlan.Approach.ARSON || task.goal() == null) return false;
        // Поджигают только назначенные на роль ARSON.
        if (SiegePlan.role(c, v) != SiegePlan.Role.ARSON) return false;
        ColonyRuntime siege = ColonyManager.get().runtime(c);
        // Colony-wide cooldown: if any run ended at tick T, no arsonist starts before T+400. A
        // negative value lets them start at once.
        if (siege.arsonTick >= 0 && now - siege.arsonTick < 400) return false;
        // The villager must be within 16 blocks of the siege goal before any block scan is paid
        // for.
        if (!v.blockPosition().closerThan(task.goal(), 16.0)) return false;
        if (!ForgeEventFactory.getMobGriefingEvent(level, v)) return false;
        // Поиск берём из бюджета тиков.
        if (!TickBudget.take(20)) return false;
        return find(level, c, task.goal(), now);
    }

    /** Ищет первый горючий блок рядом с целью, у которого есть свободная сторона для огня. */
    private boolean find(ServerLevel level, ColonyState c, BlockPos demand, long now) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos side = new BlockPos.MutableBlockPos();
        fuel = null;
        spot = null;
        // Вокруг цели жечь нельзя — не ищем.
        if (!ArsonSafety.geographyOk(level, c, demand)) return false;
        // Box of 5 layers of 7×7, so 245 cells, scanned from the lowest layer up. The first match
        // wins.
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    // hasChunk takes chunk coordinates. Shifting by 4 divides by 16 rounding down,
                    // so x=-1 gives chunk -1 and x=17 gives chunk 1.
                    if (!level.hasChunk((demand.getX() + dx) >> 4, (demand.getZ() + dz) >> 4)) continue;
                    m.set(demand.getX() + dx, demand.getY() + dy, demand.getZ() + dz);
                    if (!ArsonSafety.materialOk(level.getBlockState(m))) continue;
                    for (Direction d : SIDES) {
                        side.setWithOffset(m, d);
                        if (level.getBlockState(side).isAir()) {
                            // The cursors m and side keep moving, so the found cells are kept as
                            // immutable copies.
                            fuel = m.immutable();
                            spot = side.immutable();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void start(ServerLevel level, WarVillager v, long now) {
        // One instance is reused across runs, so per-run counters are reset here.
        stuck = 0;
        lit = 0;
        ticks = 0;
        done = false;
        lastPos[0] = v.position();
        BehaviorHelper.walkToNow(v, spot, 0.65f, 2);
        v.setMood(Mood.ANGRY, 60);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager v, long now) {
        ColonyState c = ColonyManager.colonyOf(v);
        return !done && spot != null && c != null && ArsonSafety.timingOk(c, now)
                && ArsonSafety.weatherOk(level) && !v.isPanicking() && !v.isRetreating()
                && stuck < 200;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager v, long now) {
        ticks++;
        ColonyState c = ColonyManager.colonyOf(v);
        if (c == null) { done = true; return; }
        Vec3 target = Vec3.atCenterOf(spot);
        // 12.25 is 3.5 squared, measured from the eyes to the centre of spot.
        if (v.getEyePosition().distanceToSqr(target) > 12.25) { // дальше 3.5 — подходи
            stuck = BehaviorHelper.stuckTicks(v, lastPos, stuck);
            // Re-paths only every 20 ticks, not on each tick of the approach.
            if (ticks % 20 == 0) BehaviorHelper.walkTo(v, spot, 0.65f, 2);
            return;
        }
        // На месте: останавливаемся и смотрим на очаг.
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        v.getLookControl().setLookAt(target);
        if (ticks % 10 != 0) return; // поджигаем раз в полсекунды
        // lit counts only fires actually placed. A failed light still moves on via next, so a run
        // can end at zero.
        if (light(level, c, v, spot, now)) lit++;
        // Следующий очаг — у соседнего горючего блока. Набрали четыре или не нашли — хватит.
        if (lit >= 4 || !next(level, c)) finish(level, c, v, now);
    }

    /** Ищет следующий очаг у блоков, соседних с текущей горючкой; false — больше нечего. */
    private boolean next(ServerLevel level, ColonyState c) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Checks all six neighbours of the current fuel, DOWN included. Here geographyOk is
        // applied to each candidate fire cell, while find only tested it at the goal.
        for (Direction d : Direction.values()) {
            m.setWithOffset(fuel, d);
            BlockPos b = m.immutable();
            if (!ColonyManager.isLoaded(level, b) || !ArsonSafety.materialOk(level.getBlockState(b))) continue;
            for (Direction s : SIDES) {
                BlockPos air = b.relative(s);
                if (level.getBlockState(air).isAir() && ArsonSafety.geographyOk(level, c, air)) {
                    fuel = b;
                    spot = air;
                    return true;
                }
            }
        }
        return false;
    }

    /** Ставит огонь в pos; false — ничего не поставлено. */
    private boolean light(ServerLevel level, ColonyState c, WarVillager v, BlockPos pos, long now) {
        // spot may have filled since it was chosen, so air is checked again.
        if (!ColonyManager.isLoaded(level, pos) || !level.getBlockState(pos).isAir()) return false;
        // ArsonSafety.allowed gets the current fuel state and has the final word.
        if (!ArsonSafety.allowed(level, c, pos, level.getBlockState(fuel), now)) return false;
        level.setBlock(pos, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
        level.playSound(null, pos, SoundEvents.FLINTANDSTEEL_USE, SoundSource.HOSTILE, 1.0F, 1.0F);
        v.swing(InteractionHand.MAIN_HAND);
        v.addXp(2);
        // Shared siege counter of fires placed, printed in the debug log.
        ColonyManager.get().runtime(c).siegeBurned++;
        return true;
    }

    private void finish(ServerLevel level, ColonyState c, WarVillager v, long now) {
        done = true;
        ColonyRuntime siege = ColonyManager.get().runtime(c);
        // Set even when lit is 0, so a run that placed nothing still holds off every arsonist for
        // 400 ticks.
        siege.arsonTick = now;
        if (lit > 0) {
            // Уходим в сторону, противоположную огню.
            BlockPos away = v.blockPosition().offset(v.blockPosition().getX() - spot.getX(), 0,
                    v.blockPosition().getZ() - spot.getZ());
            BehaviorHelper.walkToNow(v, away, 0.65f, 2);
            ColonyManager.announceNear(level, spot, Component.translatable("elnofen.siege.arson"));
            ColonyManager.get().taunt(level, c, "arson", v, 0L);
            if (NavTuning.DEBUG)
                LOGGER.info("elnofen siege {}: подожг у {} — очагов {}, всего сожжено {}",
                        c, spot, lit, siege.siegeBurned);
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager v, long now) {
        fuel = null;
        spot = null;
        ColonyState c = ColonyManager.colonyOf(v);
        // A run cut short by canStillUse has not gone through finish, so the cooldown is written
        // here instead.
        if (!done && c != null) ColonyManager.get().runtime(c).arsonTick = now;
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }
}
