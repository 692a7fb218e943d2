/*
 * Carries out a villager's current order from CommandMode: walk to a point, attack a given entity,
 * or go to bed. start takes the ORDER duty with override, wakes the villager, halts its movement
 * and applies the order at once. Each tick re-reads the order and dispatches on its kind. An order
 * that cannot be carried out is cleared. stop releases the duty, removes an order whose time has
 * run out and, after an attack order, drops the attack target.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.realm.Call;
import ru.elnofen.core.realm.CommandMode;

/**
 * Исполнение приказа ({@link CommandMode.Order}): иду на точку, атакую цель или ложусь спать.
 * Приказ перебивает прочие обязанности через {@link Duty#override}.
 */
public final class OrderBehavior extends Behavior<WarVillager> {
    public OrderBehavior() {
        // No memory conditions; runs between 100 and DURATION ticks.
        super(Map.of(), 100, OrderBehavior.DURATION);
    }

    /**
     * Blocks; a target 64 or more away (squared 4096) cancels the order.
     */
    private static final int ATTACK_RANGE = 64;
    /** Уже дошёл до точки приказа «идти». */
    private boolean arrived;
    private int ticks;
    @Nullable
    private BlockPos bed;

    private static boolean applies(WarVillager body, long now) {
        CommandMode.Order order = CommandMode.orderOf(body);
        // Призванный, одержимый, паникующий или отступающий приказ не исполняет.
        return order != null && now < order.until() && Call.ofWarrior(body) == null && !body.isPossessed()
                && !body.isPanicking() && !body.isRetreating();
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        return applies(body, level.getGameTime());
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        ticks = 0;
        arrived = false;
        bed = null;
        // canStillUse also requires the ORDER duty, so losing the duty to another claim ends the
        // run.
        Duty.override(body, Duty.Kind.ORDER);
        body.setOnDuty(true);
        if (body.isSleeping()) {
            body.stopSleeping();
        }
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.getNavigation().stop();
        // Сразу применяю приказ, не дожидаясь следующего тика.
        tick(level, body, gameTime);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        return applies(body, level.getGameTime()) && Duty.is(body, Duty.Kind.ORDER);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        Duty.release(body, Duty.Kind.ORDER);
        // Cleared regardless of any other posts.
        body.setOnDuty(false);
        // Истёкший приказ снимаю сам.
        CommandMode.Order order = CommandMode.orderOf(body);
        // Only an expired order is removed. One interrupted by panic or retreat stays, so the
        // behaviour can start again once applies holds.
        if (order != null && level.getGameTime() >= order.until()) {
            CommandMode.clearOrder(body);
        }
        // После приказа атаковать цель не преследую.
        if (order != null && order.kind() == 1) {
            body.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        ticks++;
        CommandMode.Order order = CommandMode.orderOf(body);
        if (order == null) {
            return;
        }
        // 0 — идти, 1 — атаковать, 3 — спать.
        switch (order.kind()) {
            case 0 -> move(body, order.pos());
            case 1 -> attack(level, body, order);
            case 3 -> sleep(level, body);
            // Kind 2 and any other unlisted kind clear the order.
            default -> CommandMode.clearOrder(body);
        }
    }

    /** Иду на точку и встаю; если отошёл дальше — иду снова. */
    private void move(WarVillager body, BlockPos target) {
        double distSq = body.distanceToSqr(Vec3.atCenterOf(target));
        // 4.0 = 2 blocks squared, measured to the block centre; moving farther away resets
        // arrived, so the villager walks back.
        if (distSq > 4.0) {
            arrived = false;
            // Re-paths on ticks 1, 21, 41 and so on, or whenever the walk target is gone. Beyond
            // 20 blocks (400 squared) it moves faster.
            if (ticks % 20 == 1 || !body.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
                BehaviorHelper.walkToNow(body, target, distSq > 400.0 ? 0.65F : 0.6F, 1);
            }
        } else if (!arrived) {
            // arrived makes the stop and the mood happen once per arrival.
            arrived = true;
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            body.getNavigation().stop();
            body.setMood(Mood.YES, 30);
        }
    }

    /**
     * Держу указанную цель как цель атаки; если цель мертва, пропала или слишком далеко — приказ снимается.
     */
    private void attack(ServerLevel level, WarVillager body, CommandMode.Order order) {
        Entity target = level.getEntity(order.targetId());
        if (!(target instanceof LivingEntity living) || !living.isAlive() || living.distanceToSqr(body) >= ATTACK_RANGE * ATTACK_RANGE) {
            CommandMode.clearOrder(body);
            return;
        }
        if (!body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                && (ticks <= 1 || ticks % 20 == 1)) {
            body.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, living);
        }
    }

    /** Дохожу до кровати и ложусь; занятую кровать ищу заново. */
    private void sleep(ServerLevel level, WarVillager body) {
        if (body.isSleeping()) {
            return;
        }
        if (bed == null) {
            ColonyState colony = ColonyManager.colonyOf(body);
            // The bed found is cached until it turns out occupied or not a bed.
            bed = colony == null ? null : SleepBehavior.findBed(level, colony, body);
        }
        // Кровати нет — приказ снимается.
        if (bed == null) {
            CommandMode.clearOrder(body);
            return;
        }
        // 6.0 is a squared distance, about 2.45 blocks.
        if (body.distanceToSqr(Vec3.atCenterOf(bed)) > 6.0) {
            if (ticks % 20 == 1) {
                BehaviorHelper.walkToNow(body, bed, 0.6F, 1);
            }
            return;
        }
        BlockState bedState = level.getBlockState(bed);
        if (!(bedState.getBlock() instanceof BedBlock) || bedState.getValue(BedBlock.OCCUPIED)) {
            // Resetting bed makes the next tick search for another one.
            bed = null;
            return;
        }
        // A bed's FACING points from its foot to its head, so a foot position is moved one block
        // along it.
        BlockPos head = bedState.getValue(BedBlock.PART) == BedPart.HEAD
                ? bed : bed.relative(bedState.getValue(BedBlock.FACING));
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.getNavigation().stop();
        body.startSleeping(head);
        body.setMood(Mood.SLEEP, 100);
    }

    /**
     * Maximum run length in ticks.
     */
    private static final int DURATION = 6000;
}
