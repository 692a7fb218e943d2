package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Alarm;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Observers;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Гонец. Если житель заметил игрока, а тревога не поднята или отчёт о игроке устарел, — бежит к ближайшему колоколу
 * (или к алтарю колонии) и звонит; если до него не добраться — кричит вслух или передаёт отчёт.
 * Если тревога уже идёт со свежим отчётом, только передаёт своё наблюдение, когда оно новее.
 */
public final class MessengerBehavior extends Behavior<WarVillager> {

    private BlockPos bell;
    /** Ожидающее сообщение о замеченном игроке. */
    private Alarm.Pending pending;
    private boolean done;
    private int stuck;
    private int ticks;
    private final Vec3[] lastPos = new Vec3[1];

    public MessengerBehavior() {
        // Runs 1200 ticks. The 600-tick shout fallback in tick counts brain ticks, which come every
        // second tick at half rate, so it fires before the cap.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 1200, 1200);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        // Checked on every fifth brain tick.
        if (body.brainTicks() % 5 != 0 || body.isPanicking() || body.isSleeping() || Duty.any(body)) return false;

        Alarm.Pending alarm = Alarm.pending(body);
        if (alarm == null) return false;

        ColonyState colony = ColonyManager.colonyOf(body);
        // Drops the observation so it is not retried for a colony that no longer exists.
        if (colony == null || colony.destroyed) { Alarm.clearPending(body); return false; }

        // Runs to the bell when no alarm is active or the last player report is stale.
        if (!colony.alarmActive(level.getGameTime()) || !colony.playerReportFresh(level.getGameTime())) {
            this.pending = alarm;
            return true;
        }

        // Тревога уже поднята и отчёт свежий: бежать незачем, передаём наблюдение, только если оно новее.
        if (alarm.since() > colony.lastPlayerSeenTick) {
            ColonyManager.get().reportPlayer(level, colony, alarm.pos(), false);
        }
        Alarm.clearPending(body);
        return false;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long timestamp) {
        this.done = false;
        this.stuck = 0;
        this.ticks = 0;
        this.lastPos[0] = body.position();
        ColonyState colony = ColonyManager.colonyOf(body);
        this.bell = colony != null ? Alarm.nearestBell(level, colony, body) : null;
        // Falls back to the altar. With neither, start marks the run done and canStillUse ends it.
        if (this.bell == null && colony != null) this.bell = colony.altarPos;
        if (this.bell == null) { this.done = true; return; }
        body.setMood(Mood.RUN, 60);
        // Вне отступления убираем предмет из руки.
        if (!body.isRetreating()) body.stowHand();
        BehaviorHelper.walkToNow(body, this.bell, body.isRetreating() ? 0.75F : 0.65F, 2);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long timestamp) {
        return !this.done && !body.isPanicking()
                && !body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                // Назначенное дежурство прерывает бег к колоколу.
                && !Duty.any(body)
                && this.stuck < 200;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long timestamp) {
        this.ticks++;
        if (TickSlots.every(body, 200)) body.setMood(Mood.RUN, 40);
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null || this.bell == null) { this.done = true; return; }
        // Measured to the horizontal block centre at the block's base height.
        double distSq = body.position().distanceToSqr(this.bell.getX() + 0.5, this.bell.getY(), this.bell.getZ() + 0.5);

        // 9.0 is 3 blocks squared.
        if (distSq > 9.0) {
            if (this.ticks % 10 == 0) {
                // Updated only on every tenth tick. The shout check below runs in the same tick,
                // so reaching 200 raises the alarm before canStillUse stops the run.
                this.stuck = BehaviorHelper.stuckTicks(body, this.lastPos, this.stuck) + 9;
                BehaviorHelper.walkTo(body, this.bell, body.isRetreating() ? 0.75F : 0.65F, 2);
            }
            // Не добрался за 600 тиков или застрял — поднимаем тревогу криком.
            if (this.ticks >= 600 || this.stuck >= 200) shoutInstead(level, colony, body);
            return;
        }

        this.done = true;
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.getNavigation().stop();
        body.getLookControl().setLookAt(Vec3.atCenterOf(this.bell));
        body.swing(InteractionHand.MAIN_HAND);
        Alarm.ringBell(level, colony, body, this.bell, this.pending);
    }

    private void shoutInstead(ServerLevel level, ColonyState colony, WarVillager body) {
        Alarm.clearPending(body);
        // If the player entity is missing the pattern fails, and the last known position is
        // reported instead.
        if (level.getEntity(this.pending.player()) instanceof Player player && Observers.seen(player)) {
            Alarm.shout(level, colony, body, player, false);
        } else {
            ColonyManager.get().reportPlayer(level, colony, this.pending.pos(), false);
        }
        this.done = true;
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long timestamp) {
        // An interrupted run leaves the villager's pending alarm in place, so the behaviour can
        // start again for the same observation.
        if (!this.done) this.stuck = 0;
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        this.bell = null;
        this.pending = null;
    }
}
