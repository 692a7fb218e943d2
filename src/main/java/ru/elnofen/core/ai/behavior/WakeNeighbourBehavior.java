/*
 * Lets an awake colony member find a neighbour who is still asleep, walk over and shake them
 * awake. The colony runtime's sleepyheads map lists who is still asleep, and its wakers map links
 * each claimed sleeper to the id of the member waking them. checkExtraStartConditions picks the
 * nearest unclaimed sleeper and stores it in instance fields, so it must run before start. start
 * claims the WAKE duty and registers in wakers; tick walks up and shakes the sleeper once every 10
 * ticks. After three shakes it calls Alarm.wake and clears both map entries, and stop drops only
 * its own wakers entry.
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
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Alarm;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;

/**
 * Будит соседа, который всё ещё спит, хотя колония уже проснулась.
 */
public final class WakeNeighbourBehavior extends Behavior<WarVillager> {

    /**
     * Compared squared: 2.4 blocks gives 5.76, the reach within which shaking starts.
     */
    private static final double REACH = 2.4;
    /**
     * Search radius in blocks; candidate distances are compared against 40² = 1600.
     */
    private static final double SEARCH = 40;
    private static final int SHAKES = 3;

    /**
     * Entity id of the chosen sleeper, -1 while idle; set in checkExtraStartConditions and reset
     * in stop.
     */
    private int sleeper = -1;
    private BlockPos bed;
    private int ticks;
    private int shakes;
    private int stuck;
    /**
     * One-element holder passed to BehaviorHelper.stuckTicks with stuck; start seeds it with the
     * current position.
     */
    private final Vec3[] lastPos = new Vec3[1];
    private boolean done;

    public WakeNeighbourBehavior() {
        // Runs only while there is no attack target; duration is between 60 and 600 ticks.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 60, 600);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        // Only one brain tick in ten (remainder 7) does the full search, spreading its cost.
        if (body.brainTicks() % 10 != 7 || body.isSleeping() || body.isPanicking() || body.isRetreating()) return false;
        ColonyState c = ColonyManager.colonyOf(body);
        if (c == null || c.asleep || c.destroyed) return false;
        ColonyRuntime rt = ColonyManager.get().runtime(c);
        if (rt.sleepyheads.isEmpty() || BehaviorHelper.busyExcept(body, Duty.Kind.WAKE)) return false;
        long now = level.getGameTime();
        if (body.isDrowsy(now)) return false;
        boolean war = body.getJob().isWarParty();
        WarVillager best = null;
        // Starting at SEARCH² means only sleepers within 40 blocks qualify, and each closer one
        // shrinks the bound.
        double bd = SEARCH * SEARCH;
        for (var en : rt.sleepyheads.entrySet()) {
            int id = en.getKey();
            // Skips itself and any sleeper another member has already claimed in wakers.
            if (id == body.getId() || rt.wakers.containsKey(id)) continue;
            if (!(level.getEntity(id) instanceof WarVillager w) || !w.isSleeping()) continue;
            // Squared distance; for war party members the check below also caps it at 64 (8
            // blocks), so a sleeper 10 blocks away (d = 100) is passed over.
            double d = w.distanceToSqr(body);
            // бойцы военного отряда будят только совсем близких соседей
            if (d < bd && !(war && d > 64.0)) {
                bd = d;
                best = w;
            }
        }
        if (best == null) return false;
        sleeper = best.getId();
        bed = best.blockPosition();
        return true;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long timestamp) {
        // The behavior object is reused between runs, so every per-run counter is reset here.
        ticks = 0;
        shakes = 0;
        stuck = 0;
        done = false;
        lastPos[0] = body.position();
        Duty.claim(body, Duty.Kind.WAKE);
        body.setOnDuty(true);
        ColonyState c = ColonyManager.colonyOf(body);
        // Registering the claim makes other members' start checks skip this sleeper.
        if (c != null) ColonyManager.get().runtime(c).wakers.put(sleeper, body.getId());
        body.say(Speech.phrase(100, 120, 60, Mood.BELL, Mood.SLEEP));
        BehaviorHelper.walkToNow(body, bed, 0.6f, 1);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long timestamp) {
        // Ends when finished, after 600 running ticks, or after 200 stuck ticks.
        if (done || ticks >= 600 || stuck >= 200) return false;
        if (body.isPanicking() || body.isRetreating() || body.isSleeping()) return false;
        ColonyState c = ColonyManager.colonyOf(body);
        if (c == null) return false;
        if (!(level.getEntity(sleeper) instanceof WarVillager w) || !w.isAlive()) return false;
        // Keeps running while the sleeper sleeps (or three shakes have landed) and no duty other
        // than WAKE holds the body.
        return (w.isSleeping() || shakes >= SHAKES) && !BehaviorHelper.busyExcept(body, Duty.Kind.WAKE);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long timestamp) {
        ticks++;
        // Sleeper unloaded or dead: finish.
        if (!(level.getEntity(sleeper) instanceof WarVillager w) || !w.isAlive()) {
            done = true;
            return;
        }
        // Sleeper woke by other means: nothing left to do.
        if (!w.isSleeping()) {
            done = true;
            return;
        }
        // The sleeper can move, so the walk target follows its current block.
        bed = w.blockPosition();
        if (body.distanceToSqr(w) > REACH * REACH) {
            stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
            // The path is reissued only every 20 ticks instead of every tick.
            if (ticks % 20 == 0) BehaviorHelper.walkToNow(body, bed, 0.6f, 1);
            return;
        }
        // In reach: clearing the walk target and stopping navigation keeps the body standing
        // beside the sleeper.
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.getNavigation().stop();
        body.getLookControl().setLookAt(w, 30, 30);
        // One shake per 10 ticks; with SHAKES = 3 the third lands 20 ticks after the first.
        if (ticks % 10 != 0) return;
        body.swing(InteractionHand.MAIN_HAND);
        level.playSound(null, w.blockPosition(), SoundEvents.VILLAGER_AMBIENT, SoundSource.NEUTRAL, 0.9f,
                1.3f + body.getRandom().nextFloat() * 0.3f);
        shakes++;
        // The colony taunt fires once, on the first shake only.
        if (shakes == 1) {
            ColonyState c = ColonyManager.colonyOf(body);
            if (c != null) ColonyManager.get().taunt(level, c, "wake", body, 100L);
        }
        // Third shake wakes the sleeper and removes them from sleepyheads and wakers, so no one
        // else targets them.
        if (shakes >= SHAKES) {
            ColonyState c = ColonyManager.colonyOf(body);
            Alarm.wake(level, c, w, timestamp, true);
            w.say(Speech.phrase(100, 120, 60, Mood.SHOCK, Mood.BELL));
            w.getLookControl().setLookAt(body, 30, 30);
            body.setMood(Mood.YES, 40);
            body.addXp(1);
            if (c != null) {
                ColonyRuntime rt = ColonyManager.get().runtime(c);
                rt.sleepyheads.remove(sleeper);
                rt.wakers.remove(sleeper);
            }
            done = true;
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long timestamp) {
        Duty.release(body, Duty.Kind.WAKE);
        ColonyState c = ColonyManager.colonyOf(body);
        if (c != null) {
            ColonyRuntime rt = ColonyManager.get().runtime(c);
            Integer f = rt.wakers.get(sleeper);
            // Removes the claim only if it still points at this body, so another member's claim is
            // never dropped.
            if (f != null && f == body.getId()) rt.wakers.remove(sleeper);
        }
        // The on-duty flag stays set if the body still holds a guard post.
        if (!GuardPosts.onAnyDuty(c, body)) body.setOnDuty(false);
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        sleeper = -1;
        bed = null;
    }
}
