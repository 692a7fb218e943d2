/*
 * Sends a badly hurt villager to get healed and keeps it there until its health recovers. A start
 * check that runs at most once per 20-tick brain slot, and no earlier than nextCheck, fills in the
 * goal. The goal is the nearest awake, non-panicking healer within 48 blocks, otherwise the
 * nearest infirmary bed point, otherwise a shelter point. Start raises the villager's seeking-aid
 * flag and walks toward that goal. Each tick keeps walking, with forced repaths while stuck, until
 * the villager is within 2.5 blocks, and then it stands still. The run ends on recovery, timeout,
 * being stuck, the healer dying, combat or panic, and stop lowers the flag and sets a 200-tick
 * cooldown.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Alarm;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * A badly hurt villager goes to the nearest healer, or otherwise to an infirmary bed or a
 * shelter point, and waits there until healed enough.
 */
public final class SeekAidBehavior extends Behavior<WarVillager> {

    /** Health fraction below which the villager seeks aid. */
    private static final float HURT = 0.4f;
    /** Health fraction at which seeking aid ends. */
    private static final float HEALED = 0.7f;
    /**
     * Kept squared so it can be compared directly with distanceToSqr. Only healers strictly closer
     * than 48 blocks qualify.
     */
    private static final double HEALER_REACH_SQ = 48.0 * 48.0;
    /** Maximum duration of one attempt. */
    private static final int MAX_TICKS = 600;

    /** Target healer. */
    private @Nullable WarVillager healer;
    /** Fallback: infirmary bed or shelter point. */
    private @Nullable BlockPos spot;
    /**
     * Counts tick calls for this run, and canStillUse ends the run once it reaches MAX_TICKS.
     */
    private int ticks;
    /**
     * Ticks without progress, as counted by BehaviorHelper.stuckTicks while the villager is still
     * walking. At 300 the run ends.
     */
    private int stuck;
    /** Set once the goal is reached and walking has been stopped. */
    private boolean arrived;
    /** Earliest game time for the next attempt. */
    private long nextCheck;
    /**
     * Single-slot holder handed to BehaviorHelper.stuckTicks together with stuck. Start seeds it
     * with the current position.
     */
    private final Vec3[] lastPos = new Vec3[1];

    public SeekAidBehavior() {
        // Runs only with no attack target in memory. The run length is between 100 and MAX_TICKS
        // ticks.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 100, MAX_TICKS);
    }

    private static boolean hurt(final WarVillager body) {
        // The positive-health test excludes dead villagers. With a max health of 20, any health
        // below 8 counts as hurt.
        return body.getHealth() > 0.0f && body.getHealth() < body.getMaxHealth() * HURT;
    }

    @Override
    protected boolean checkExtraStartConditions(final ServerLevel level, final WarVillager body) {
        final long gt = level.getGameTime();
        // The cheap time and slot checks come before the health check and the colony lookups.
        if (gt < this.nextCheck || !TickSlots.brain(body, 20) || !hurt(body)) {
            return false;
        }
        // Healers do not seek another healer.
        if (body.getJob() == Job.HEALER
                || body.isPanicking()
                || body.isRetreating()
                || body.isSleeping()
                || BehaviorHelper.busy(body)) {
            return false;
        }
        final ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null || colony.destroyed) {
            return false;
        }
        // This condition check also writes healer and spot, and start and tick rely on those
        // fields. A healer, when one is found, always wins over any spot.
        this.healer = findHealer(level, colony, body);
        this.spot = null;
        if (this.healer == null) {
            this.spot = BehaviorHelper.nearestPoint(level, colony, body, BuildingType.INFIRMARY, "bed", false);
            if (this.spot == null) {
                this.spot = Alarm.shelterPoint(level, colony, body);
            }
        }
        if (this.healer == null && this.spot == null) {
            // Nowhere to go: retry later.
            this.nextCheck = gt + 400L;
            return false;
        }
        return true;
    }

    private static @Nullable WarVillager findHealer(
            final ServerLevel level, final ColonyState colony, final WarVillager body) {
        WarVillager best = null;
        // Starting from the reach limit means only closer healers replace the best so far. On
        // equal distance, the first member listed is kept.
        double bestD = HEALER_REACH_SQ;
        for (final WarVillager other : ColonyManager.get().aliveMembers(level, colony)) {
            if (other == body
                    || other.getJob() != Job.HEALER
                    || other.isSleeping()
                    || other.isPanicking()) {
                continue;
            }
            final double d = other.distanceToSqr(body);
            if (d < bestD) {
                bestD = d;
                best = other;
            }
        }
        return best;
    }

    @Override
    protected void start(final ServerLevel level, final WarVillager body, final long gameTime) {
        this.ticks = 0;
        this.stuck = 0;
        this.arrived = false;
        this.lastPos[0] = body.position();
        body.setSeekingAid(true);
        if (this.healer != null) {
            BehaviorHelper.walkToNow(body, this.healer, 0.6F, 2);
        } else if (this.spot != null) {
            BehaviorHelper.walkToNow(body, this.spot, 0.6F, 2);
        }
        body.setMood(Mood.HEAL, 40);
        body.setPhrase("elnofen.phrase.seek_aid", 80);
    }

    @Override
    protected boolean canStillUse(final ServerLevel level, final WarVillager body, final long gameTime) {
        // The gap between HURT and HEALED stops the behaviour from flapping on and off. With a max
        // health of 20, it starts below 8 and keeps running until health reaches 14.
        return this.ticks < MAX_TICKS
                && this.stuck < 300
                && body.getHealth() > 0.0f
                && body.getHealth() < body.getMaxHealth() * HEALED
                && !body.isPanicking()
                && !body.isRetreating()
                && !body.isSleeping()
                && !body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                && !Relations.onMission(body)
                && (this.healer == null || this.healer.isAlive());
    }

    @Override
    protected void tick(final ServerLevel level, final WarVillager body, final long gameTime) {
        this.ticks++;
        // The healer's position is read on every tick, so the goal follows a healer that moves.
        final Vec3 goal = this.healer != null
                ? this.healer.position()
                : (this.spot != null ? Vec3.atBottomCenterOf(this.spot) : null);
        if (goal == null) {
            // With no goal, the tick counter is forced to its limit so that canStillUse ends the
            // run.
            this.ticks = MAX_TICKS;
            return;
        }
        // 2.5 blocks, compared squared as 6.25.
        if (body.position().distanceToSqr(goal) > 2.5 * 2.5) {
            // Walk to the goal, forcing a new path while stuck.
            this.arrived = false;
            this.stuck = BehaviorHelper.stuckTicks(body, this.lastPos, this.stuck);
            // Every 60 stuck ticks a fresh path is forced. Otherwise walkTo is called as usual.
            if (this.stuck > 0 && this.stuck % 60 == 0) {
                if (this.healer != null) {
                    BehaviorHelper.walkToNow(body, this.healer, 0.6F, 2);
                } else {
                    BehaviorHelper.walkToNow(body, this.spot, 0.6F, 2);
                }
            } else if (this.healer != null) {
                BehaviorHelper.walkTo(body, this.healer.blockPosition(), 0.6F, 2);
            } else {
                BehaviorHelper.walkTo(body, this.spot, 0.6F, 2);
            }
            return;
        }
        // The walk target is erased and navigation stopped only once per arrival. Walking away
        // from the goal clears the flag again.
        if (!this.arrived) {
            // Arrived: stop walking.
            this.arrived = true;
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            body.getNavigation().stop();
        }
        if (this.ticks % 20 == 0) {
            // Keep standing still and face the healer.
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            if (this.healer != null) {
                body.getLookControl().setLookAt(this.healer, 30.0F, 30.0F);
            }
        }
        // Fires at ticks 30, 130, 230 and so on, which is offset from the 20-tick look refresh.
        if (this.ticks % 100 == 30) {
            body.setMood(Mood.TIRED, 40);
        }
    }

    @Override
    protected void stop(final ServerLevel level, final WarVillager body, final long gameTime) {
        // Lowers the flag raised in start, whatever made the run end.
        body.setSeekingAid(false);
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Both goals are cleared, so the next start check picks a fresh one.
        this.healer = null;
        this.spot = null;
        // Retry no earlier than 200 ticks from now.
        this.nextCheck = level.getGameTime() + 200L;
    }
}
