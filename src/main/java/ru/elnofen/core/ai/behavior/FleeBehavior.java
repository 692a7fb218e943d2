package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Alarm;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Panic flight. Runs while {@code IS_PANICKING} is set, away from the threat, towards a nearby
 * fighter, the colony's shelter, an escape point or the rally point.
 */
public final class FleeBehavior extends Behavior<WarVillager> {

    /**
     * Compared with a stuck count that is refreshed only on every fifth brain tick.
     */
    private static final int STUCK_LIMIT = 40;
    /** Only fighters closer than this (squared) count as a refuge. */
    private static final double GUARD_REACH_SQ = 24.0 * 24.0;

    private @Nullable BlockPos target;
    private int stuck;
    private int retries;
    private final Vec3[] lastPos = new Vec3[1];

    public FleeBehavior() {
        // IS_PANICKING must be present to start; one run lasts at most 300 ticks.
        super(Map.of(MemoryModuleType.IS_PANICKING, MemoryStatus.VALUE_PRESENT), 300);
    }

    /** The panic trigger sets the memory itself. */
    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        return true;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        this.stuck = 0;
        this.retries = 0;
        this.lastPos[0] = body.position();
        ColonyState colony = ColonyManager.colonyOf(body);
        // With no colony the target stays null, and tick shows only the drops.
        this.target = colony == null ? null : safePoint(level, colony, body, 0);
        if (this.target != null) {
            BehaviorHelper.walkToNow(body, this.target, 0.75F, 2);
        }
    }

    /** Flees until there is no fear left in him. */
    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        return body.getBrain().hasMemoryValue(MemoryModuleType.IS_PANICKING);
    }

    /** The one he flees from: the avoid target, else whoever hurt him, if still alive. */
    private static @Nullable LivingEntity threat(WarVillager body) {
        LivingEntity avoid = body.getBrain().getMemory(MemoryModuleType.AVOID_TARGET).orElse(null);
        LivingEntity foe = avoid != null ? avoid : body.getBrain().getMemory(MemoryModuleType.HURT_BY_ENTITY).orElse(null);
        return foe != null && foe.isAlive() ? foe : null;
    }

    /** Whether this refuge lies towards the threat rather than away from it. */
    private static boolean towardsThreat(WarVillager body, @Nullable LivingEntity threat, BlockPos spot) {
        // Example: 10 blocks from the threat gives distSqr 100, so a spot closer to the threat
        // than sqrt(60), about 7.7 blocks, is avoided.
        return threat != null && spot.distSqr(threat.blockPosition())
                < body.blockPosition().distSqr(threat.blockPosition()) * 0.6;
    }

    /** Where to run, skipping spots towards the threat: a nearby fighter, then the shelter, then an escape point or the rally point. Each retry skips one more stage. */
    private static @Nullable BlockPos safePoint(ServerLevel level, ColonyState colony, WarVillager body, int retry) {
        LivingEntity threat = threat(body);
        // Retry 0 tries a fighter, then the shelter, then the escape point. Retry 1 starts at the
        // shelter, and 2 or more at the escape point.
        if (retry <= 0) {
            WarVillager guard = null;
            // Starting at the reach means fighters 24 or more blocks away are never chosen.
            double bestD = GUARD_REACH_SQ;
            for (WarVillager mate : ColonyManager.get().aliveMembers(level, colony)) {
                if (mate == body || !mate.getJob().isWarParty()) continue;
                if (mate.isPanicking() || mate.isRetreating() || mate.isSleeping()) continue;
                double d = mate.distanceToSqr(body);
                if (d < bestD && !towardsThreat(body, threat, mate.blockPosition())) {
                    bestD = d;
                    guard = mate;
                }
            }
            if (guard != null) return guard.blockPosition();
        }
        BlockPos shelter = retry <= 1 ? Alarm.shelterPoint(level, colony, body) : null;
        if (shelter != null && !towardsThreat(body, threat, shelter)) return shelter;
        BlockPos refuge = BehaviorHelper.escapeTarget(level, colony, body);
        if (refuge != null && !towardsThreat(body, threat, refuge)) return refuge;
        // The last resort ignores the threat's direction. It is null only when there is neither a
        // rally point nor an escape target.
        return colony.rally() != null ? colony.rally() : refuge;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(body);
        // Cleared every tick so he never turns to fight while fleeing.
        body.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        if (body.brainTicks() % 8 == 0) {
            WorkFx.puff(level, body, ParticleTypes.FALLING_WATER, body.getX(), body.getEyeY() - 0.2, body.getZ(), 2, 0.2, 0.0, 0.2, 0.0);
        }
        if (colony == null) return;

        if (body.brainTicks() % 5 == 0) this.stuck = BehaviorHelper.stuckTicks(body, this.lastPos, this.stuck);
        // Being stuck within 2.5 blocks of the target does not trigger a retry.
        boolean arrived = this.target != null && body.blockPosition().closerThan(this.target, 2.5);
        if (this.stuck >= STUCK_LIMIT && !arrived) {
            // Wedged on the way: move on to the next kind of refuge instead of the same point.
            this.retries++;
            this.stuck = 0;
            this.target = safePoint(level, colony, body, this.retries);
            if (this.target != null) BehaviorHelper.walkToNow(body, this.target, 0.75F, 2);
        } else if (!body.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
            if (this.target == null || arrived) {
                // After arriving, the search starts one stage later; retries grows only when
                // stuck. Arriving at the shelter asks for stage 1 again, which can return the same
                // shelter.
                this.target = safePoint(level, colony, body, arrived ? this.retries + 1 : this.retries);
            }
            // Within 2 blocks he stays put and gets the scared mood every 40th brain tick.
            if (this.target != null && !body.blockPosition().closerThan(this.target, 2.0)) {
                BehaviorHelper.walkToNow(body, this.target, 0.75F, 2);
            } else if (body.brainTicks() % 40 == 0) {
                // He runs and has stopped.
                body.setMood(Mood.SCARED, 30);
            }
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        this.target = null;
    }
}
