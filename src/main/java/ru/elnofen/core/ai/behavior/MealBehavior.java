/*
 * Sends a villager to eat once per in-game day. The meal starts at a random time between clock
 * ticks 6000 and 6999 and can start until tick 8000. checkExtraStartConditions throttles itself,
 * checks the time window, the villager's state, the colony's state and its food, then picks the
 * nearest colony barrel. tick walks to that barrel, then eats for hold ticks. Only a glutton
 * actually spends one unit of colony food, and it heals. mealDay is written only when the meal
 * finishes, so an interrupted meal can start again later inside the same window.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.Storage;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Trait;
import ru.elnofen.core.entity.WarVillager;

/**
 * Обед: раз в игровой день, после полудня (тики 6000–8000), в спокойную минуту житель идёт к ближайшей бочке
 * колонии и ест хлеб. Еду из запасов тратит только обжора: он ест дольше, съедает порцию и лечится.
 */
public final class MealBehavior extends Behavior<WarVillager> {

    private BlockPos barrel;
    /**
     * -1 never equals a real day index, so the first day always allows a meal.
     */
    private long mealDay = -1;
    /** Случайное смещение начала обеда от начала суток, чтобы жители не шли к бочкам все разом. */
    private long offset = -1;
    private int ticks;
    private int stuck;
    private boolean arrived;
    private boolean done;
    /** Условия проверяются не чаще раза в пять секунд. */
    private long nextCheck;
    /**
     * How many ticks of eating after arrival: 60, or 100 for a glutton, set in start.
     */
    private int hold = 60;
    /**
     * A one-slot holder that start seeds and BehaviorHelper.stuckTicks receives along with stuck.
     */
    private final Vec3[] lastPos = new Vec3[1];

    public MealBehavior() {
        // The run may last 100 to 600 game ticks.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 100, 600);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        long now = level.getGameTime();
        if (now < this.nextCheck) return false;
        this.nextCheck = now + 100;

        long clockTime = level.getOverworldClockTime();
        // For example, clock time 30500 gives day 1 and dayTime 6500.
        long day = clockTime / 24000L;
        long dayTime = clockTime % 24000L;
        // The offset is drawn once per behavior instance, in the range 6000 to 6999.
        if (this.offset < 0) this.offset = 6000 + body.getRandom().nextInt(1000);
        // Обедаем раз в день, от своего смещения до тика 8000; позже обед пропускается.
        if (day == this.mealDay || dayTime < this.offset || dayTime > 8000) return false;

        if (body.isOnDuty() || body.needsDeposit() || BehaviorHelper.busy(body)
                || body.isPanicking() || body.isRetreating()) return false;
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null || colony.destroyed || colony.warActive() || colony.alarmActive(now)
                // Без еды в запасах колонии обеда нет.
                || colony.get(Resource.FOOD) <= 0) return false;

        this.barrel = nearestBarrel(level, colony, body.blockPosition());
        return this.barrel != null;
    }

    private static BlockPos nearestBarrel(ServerLevel level, ColonyState colony, BlockPos pos) {
        BlockPos nearest = null;
        // Only barrels strictly closer than 64 blocks qualify, and on equal distance the first one
        // found is kept.
        double bestDistSqr = 64.0 * 64.0;
        for (Storage.Bin bin : Storage.bins(level, colony)) {
            if (bin.kind() != Storage.Kind.BARREL) continue;
            double distSqr = bin.pos().distSqr(pos);
            if (distSqr < bestDistSqr) { bestDistSqr = distSqr; nearest = bin.pos(); }
        }
        return nearest;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long timestamp) {
        this.done = false;
        this.arrived = false;
        this.ticks = 0;
        this.stuck = 0;
        this.lastPos[0] = body.position();
        this.hold = body.getTrait() == Trait.GLUTTON ? 100 : 60;
        BehaviorHelper.walkToNow(body, this.barrel, 0.55F, 1);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long timestamp) {
        return !this.done && this.stuck < 200
                && !body.isPanicking() && !body.isRetreating() && !body.needsDeposit()
                && !BehaviorHelper.busy(body)
                && ColonyManager.colonyOf(body) != null;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long timestamp) {
        if (!this.arrived) {
            // 6.25 means the villager counts as arrived within 2.5 blocks of the barrel's center.
            if (body.position().distanceToSqr(Vec3.atCenterOf(this.barrel)) > 6.25) {
                this.stuck = BehaviorHelper.stuckTicks(body, this.lastPos, this.stuck);
                BehaviorHelper.walkTo(body, this.barrel, 0.55F, 1);
                return;
            }
            this.arrived = true;
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            body.getNavigation().stop();
            body.getLookControl().setLookAt(Vec3.atCenterOf(this.barrel));
            // The bread stays displayed 20 ticks past the planned end of eating.
            body.holdDisplay(new ItemStack(Items.BREAD), timestamp + this.hold + 20L);
            body.setMood(Mood.FOOD, 60);
        }

        this.ticks++;
        // Bites fall on ticks 5, 20, 35, 50…, which makes 4 bites for hold 60 and 7 for hold 100.
        if (this.ticks % 15 == 5) {
            body.swing(InteractionHand.MAIN_HAND);
            level.playSound(null, body.blockPosition(), SoundEvents.GENERIC_EAT.value(),
                    SoundSource.NEUTRAL, 0.6F, 0.9F + body.getRandom().nextFloat() * 0.2F);
        }
        if (this.ticks >= this.hold) {
            if (body.getTrait() == Trait.GLUTTON) {
                ColonyState colony = ColonyManager.colonyOf(body);
                // Food is checked again here because it may have run out since the start check.
                if (colony != null && colony.get(Resource.FOOD) > 0) {
                    colony.set(Resource.FOOD, colony.get(Resource.FOOD) - 1);
                    body.heal(4.0F);
                    body.setMood(Mood.PARTY, 40);
                }
            }
            // Recording today's index blocks further meals until the clock reaches the next day.
            this.mealDay = level.getOverworldClockTime() / 24000L;
            this.done = true;
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long timestamp) {
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Only bread is put away, so stop does not touch any other item in the main hand.
        if (body.getMainHandItem().is(Items.BREAD)) body.stowHand();
        this.barrel = null;
    }
}
