package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Alarm;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.MobAlert;
import ru.elnofen.core.colony.Witness;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;

/**
 * Гонец бежит к ближайшему колоколу (или к ближайшему стражнику, если тот ближе) и докладывает о мобах.
 * У колокола он ещё и звонит. Свидетель вместо доклада передаёт свои показания через {@link Witness}.
 */
public final class MobReportBehavior extends Behavior<WarVillager> {
    public MobReportBehavior() {
        // Starts only while no attack target is held. The last two arguments are the minimum and
        // maximum run length in ticks; both are unbounded so that canStillUse alone ends the run.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    private BlockPos dest;
    private BlockPos bell;
    /** ≥ 0 — гонец бежит к стражнику с этим id; -1 — к колоколу. */
    private int guardId = -1;
    /** Гонец-свидетель: передаёт показания через {@link Witness}, а не доклад через {@link MobAlert}. */
    private boolean witness;
    private int ticks;
    private int stuck;
    /**
     * A single-slot holder that is passed to BehaviorHelper.stuckTicks along with stuck. start
     * seeds it with the current position.
     */
    private final Vec3[] lastPos = new Vec3[1];
    private boolean done;
    /**
     * 0 means not ringing. Once at the bell it counts up from 1, and the run ends at 70.
     */
    private int ringing;

    private static boolean mayRun(WarVillager body) {
        // Воин бежит с докладом только при отступлении.
        return !body.isPanicking() && !body.isSleeping() && (!body.getJob().isWarParty() || body.isRetreating());
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        // The check passes on only one brain tick in ten, the ones ending in 5.
        if (body.brainTicks() % 10 != 5 || !mayRun(body)) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null || colony.asleep || colony.destroyed) {
            return false;
        }
        BlockPos here = body.blockPosition();
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        boolean anchor = MobAlert.isRunner(runtime, body);
        // This is written even when the check fails. A runner never counts as a witness, and stop
        // resets the flag.
        witness = !anchor && Witness.testimony(body) != null;
        if (!anchor && !witness) {
            return false;
        }
        if (BehaviorHelper.busyExcept(body, Duty.Kind.MOBHUNT)) {
            return false;
        }
        bell = Alarm.nearestBell(level, colony, body);
        WarVillager guard = nearestGuard(level, colony, body);
        BlockPos guardPos = guard == null ? null : guard.blockPosition();
        // Бегу к тому, кто ближе: колоколу или стражнику.
        if (bell != null && (guardPos == null || bell.distSqr(here) <= guardPos.distSqr(here))) {
            dest = bell;
            guardId = -1;
        } else {
            dest = guardPos;
            bell = null; // бегу к стражнику, звонить не буду
            guardId = guard == null ? -1 : guard.getId();
        }
        // Reached when there is no bell and no awake war-party member closer than 64 blocks.
        // Returning false keeps the behavior from starting.
        if (dest == null) {
            // Бежать некуда — докладываю на месте.
            if (witness) {
                Witness.deliver(level, colony, body, null, level.getGameTime());
            } else {
                MobAlert.report(level, colony, body, null, level.getGameTime());
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the nearest awake war-party member other than body that is strictly within 64
     * blocks, or null.
     */
    private static WarVillager nearestGuard(ServerLevel level, ColonyState colony, WarVillager body) {
        WarVillager best = null;
        double bestDist = 64 * 64;
        for (WarVillager other : ColonyManager.get().aliveMembers(level, colony)) {
            double d = other.distanceToSqr(body);
            if (other == body || !other.getJob().isWarParty() || other.isSleeping() || d >= bestDist) {
                continue;
            }
            bestDist = d;
            best = other;
        }
        return best;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long timestamp) {
        Duty.claim(body, Duty.Kind.MOBHUNT);
        // Снимает дежурство stop, если других дежурств не осталось.
        body.setOnDuty(true);
        done = false;
        stuck = 0;
        ticks = 0;
        ringing = 0;
        lastPos[0] = body.position();
        BehaviorHelper.walkToNow(body, dest, witness ? 0.75F : body.isRetreating() ? 0.75F : 0.65F, 2);
        body.say(witness ? Speech.phrase(100, 160, 100, Mood.PLAYER, Mood.RUN)
                : Speech.phrase(100, 160, 100, Mood.SKULL, Mood.SWORD));
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long timestamp) {
        // Начатый звон доводится до конца.
        if (ringing > 0) {
            // While ringing, the time, stuck and runner checks no longer apply, so only done or
            // panic ends the run.
            return !done && !body.isPanicking();
        }
        if (done || ticks >= 600 || stuck >= 200 || body.isPanicking()) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(body);
        return colony != null && (witness ? Witness.testimony(body) != null : MobAlert.isRunner(ColonyManager.get().runtime(colony), body))
                && !BehaviorHelper.busyExcept(body, Duty.Kind.MOBHUNT);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long timestamp) {
        ticks++;
        if (ringing > 0) {
            ringing++;
            // Стою у колокола, пока звоню.
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            body.getNavigation().stop();
            if (bell != null) {
                body.getLookControl().setLookAt(Vec3.atCenterOf(bell));
            }
            // Swings at ringing 5, 25, 45 and 65, four in all before done at 70. This matches the
            // 70-tick bell mood.
            if (ringing % 20 == 5) {
                body.swing(InteractionHand.MAIN_HAND);
            }
            if (ringing >= 70) {
                done = true;
            }
            return;
        }
        // Стражник мог погибнуть или уйти — тогда доклад отменяется, иначе бегу за ним.
        if (guardId >= 0) {
            if (!(level.getEntity(guardId) instanceof WarVillager guard) || !guard.isAlive()) {
                done = true;
                return;
            }
            // The guard moves, so the target is refreshed every tick and walked to again every 20
            // ticks.
            dest = guard.blockPosition();
        }
        if (body.blockPosition().closerThan(dest, 3.0)) {
            ColonyState colony = ColonyManager.colonyOf(body);
            // With no colony nothing is reported, but the bell is still rung.
            if (colony != null) {
                if (witness) {
                    Witness.deliver(level, colony, body, bell, timestamp);
                } else {
                    MobAlert.report(level, colony, body, bell, timestamp);
                }
            }
            if (bell != null) {
                body.setMood(Mood.BELL, 70);
                ringing = 1;
            } else {
                done = true;
            }
            return;
        }
        stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
        if (ticks % 20 == 0) {
            BehaviorHelper.walkToNow(body, dest, witness || body.isRetreating() ? 0.75F : 0.65F, 2);
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long timestamp) {
        Duty.release(body, Duty.Kind.MOBHUNT);
        ColonyState colony = ColonyManager.colonyOf(body);
        // Дежурство снимаю, только если других постов у меня нет.
        if (!GuardPosts.onAnyDuty(colony, body)) {
            body.setOnDuty(false);
        }
        if (colony != null) {
            ColonyRuntime runtime = ColonyManager.get().runtime(colony);
            // The role is cleared only if this villager holds it, so another villager's runner
            // role is left alone.
            if (MobAlert.isRunner(runtime, body)) {
                // Гонец больше не гонец.
                runtime.mobRunner = -1;
            }
        }
        // Свидетель не добрался вовремя — показания забываются.
        if (witness && !done && (ticks >= 600 || stuck >= 200)) {
            // Only these two limits erase the testimony. Panic or another duty keep it.
            Witness.forget(body);
        }
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Cleared so the next start check picks a fresh destination and role.
        dest = null;
        bell = null;
        guardId = -1;
        witness = false;
    }
}
