/*
 * A villager brain behaviour that sends villagers of a colony whose cult is exposed to tear down
 * the founder's shrine. checkExtraStartConditions gates entry on timing, eligibility, a per-colony
 * cap and distance to the shrine. start claims an errand duty, counts the villager in the static
 * PURGERS map and picks the first block; tick walks there, hits the block for BREAK_TICKS,
 * destroys it and picks the next. stop releases the duty and undoes the count. A run ends when no
 * block is left, the target is dropped as stuck, MAX_TICKS pass, BLOCKS_PER_RUN are broken or the
 * villager stops qualifying.
 */
package ru.elnofen.core.cult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.PlayerProgress;

/**
 * Dismantling the shrine of an exposed cult: non-follower villagers near the shrine
 * walk to it and break it block by block through {@code destroyBlock}, the lodestone
 * core first.
 *
 * <p>At most {@value #MAX_PURGERS} villagers per colony do this at once ({@link #PURGERS}).
 */
public final class CultPurgeBehavior extends Behavior<WarVillager> {
    /** Longest run in ticks. */
    private static final int MAX_TICKS = 1400;
    /**
     * Compared against PURGERS at start; with 3 already counted for a colony, a fourth villager of
     * that colony can't start.
     */
    private static final int MAX_PURGERS = 3;
    /** Hit a block this long before it breaks. */
    private static final int BREAK_TICKS = 40;
    /** Blocks one run is worth. */
    private static final int BLOCKS_PER_RUN = 12;
    private static final double SEARCH_RANGE = 48.0D;

    /**
     * Colony id to the number of running purgers, shared by all instances; start adds one and stop
     * takes it away, so the two must stay paired.
     */
    private static final Map<Integer, Integer> PURGERS = new HashMap<>();

    /**
     * A one-element array used as a mutable holder for the last seen position, handed to
     * BehaviorHelper.stuckTicks.
     */
    private final Vec3[] lastPos = new Vec3[1];
    private CultShrine.@Nullable Plans plans;
    private @Nullable BlockPos target;
    /**
     * Per-run counters, all reset in start: ticks of the run, the stuck estimate, ticks spent
     * hitting the current block, and blocks broken.
     */
    private int ticks;
    private int stuck;
    private int work;
    private int broken;
    /**
     * Whether this run added to PURGERS, and under which colony id, so stop subtracts from the
     * same entry even if the villager's colony changes in between.
     */
    private boolean counted;
    private int countedColony;

    public CultPurgeBehavior() {
        // No required memories, a minimum of 200 ticks and a maximum of MAX_TICKS.
        super(Map.of(), 200, MAX_TICKS);
    }

    /** Clears the per-colony purger counts. */
    public static void resetStatics() {
        PURGERS.clear();
    }

    private static boolean applies(WarVillager body, @Nullable ColonyState colony) {
        // A null colony is rejected first, which lets callers read colony.id after a true result
        // without their own null check.
        return colony != null
                && Cult.exposed(colony)
                && !Cult.isFollower(colony, body)
                && body.getJob() != Job.ADVISOR
                && !body.isPanicking()
                && !body.isRetreating()
                && !body.isSleeping()
                // not while fighting
                && !body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                && !BehaviorHelper.busyExcept(body, Duty.Kind.ERRAND);
    }

    /** Shrine plans of the cult's owner, or {@code null} if there is no founded cult. */
    private static CultShrine.@Nullable Plans shrine(ServerLevel level, ColonyState colony) {
        // No owner and an unfounded cult both mean there is nothing to purge.
        UUID founder = Cult.ownerOf(colony);
        if (founder == null) {
            return null;
        }
        PlayerProgress progress = PlayerProgress.get(level.getServer(), founder);
        return Cult.founded(progress) ? CultShrine.plans(level, progress, founder) : null;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        // Only one brain tick in 40 can start the behaviour, which spares the shrine lookup below
        // on the other 39.
        if (body.brainTicks() % 40 != 11) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(body);
        if (!applies(body, colony) || PURGERS.getOrDefault(colony.id, 0) >= MAX_PURGERS) {
            return false;
        }
        CultShrine.Plans plans = shrine(level, colony);
        return plans != null && plans.front().closerThan(body.blockPosition(), SEARCH_RANGE);
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(body);
        this.plans = colony == null ? null : shrine(level, colony);
        this.ticks = 0;
        this.stuck = 0;
        this.work = 0;
        this.broken = 0;
        this.lastPos[0] = body.position();
        // without plans or a claimed errand the run ends at once
        if (plans == null || colony == null || !Duty.claim(body, Duty.Kind.ERRAND)) {
            // With plans null, canStillUse fails and the run ends; counted stays false, so stop
            // subtracts nothing.
            this.plans = null;
            return;
        }
        // Counted only after a successful claim, paired with the decrement in stop.
        PURGERS.merge(colony.id, 1, Integer::sum);
        this.countedColony = colony.id;
        this.counted = true;
        body.setMood(Mood.ANGRY, 80);
        body.setPhrase("elnofen.cult.phrase.purge", 100);
        target = nextBlock(level, body);
        if (target != null) {
            BehaviorHelper.walkToNow(body, target, 0.65F, 2);
        }
    }

    /** The lodestone core first, then the closest breakable block of the chapel. */
    private @Nullable BlockPos nextBlock(ServerLevel level, WarVillager body) {
        if (plans == null) {
            return null;
        }
        // The lodestone at plans.core(1) is always chosen while it is still a lodestone, before
        // any chapel block.
        BlockPos core = plans.core(1);
        if (level.getBlockState(core).is(Blocks.LODESTONE)) {
            return core;
        }
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : plans.chapelBlocks()) {
            BlockState state = level.getBlockState(pos);
            // Air and blocks with a negative destroy speed, which Minecraft uses for unbreakable
            // blocks, are skipped.
            if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0F) {
                continue;
            }
            double distance = pos.distSqr(body.blockPosition());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos;
            }
        }
        // Null when nothing breakable remains, which ends the run through canStillUse.
        return best;
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        // applies is checked again each time, so the villager drops out once it fights, sleeps or
        // panics, or once the cult is no longer exposed.
        return plans != null
                && target != null
                && ticks < MAX_TICKS
                && broken < BLOCKS_PER_RUN
                && applies(body, ColonyManager.colonyOf(body));
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        ticks++;
        if (target == null) {
            return;
        }
        double distance = body.position().distanceToSqr(Vec3.atCenterOf(target));
        // Farther than 4 blocks (16 squared) counts as still walking.
        if (distance > 4.0D * 4.0D) {
            if (ticks % 5 == 0) {
                // Every 5 ticks stuck is updated; a new path is requested every 40 ticks or once
                // stuck passes 60, and past 200 the target is dropped, which ends the run.
                stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
                if (ticks % 40 == 0 || stuck > 60) {
                    BehaviorHelper.walkToNow(body, target, 0.65F, 2);
                }
                if (stuck > 200) {
                    target = null;
                }
            }
            return;
        }
        // In reach the villager stops moving and adds a tick of work; the run's ticks, not work,
        // time the swing and hit sound every 10 ticks.
        body.getNavigation().stop();
        work++;
        if (ticks % 10 == 0) {
            body.getLookControl().setLookAt(
                    target.getX() + 0.5D, target.getY() + 0.5D, target.getZ() + 0.5D);
            body.swing(InteractionHand.MAIN_HAND);
            BlockState state = level.getBlockState(target);
            if (!state.isAir()) {
                level.playSound(null, target, state.getSoundType().getHitSound(),
                        SoundSource.BLOCKS, 0.6F, 0.8F);
            }
        }
        // work is reset only after a break, so it keeps its count while the villager is out of
        // reach; 40 ticks in reach break a block.
        if (work < BREAK_TICKS) {
            return;
        }
        // Drop flag false removes the block without items, and the villager is passed as the
        // breaking entity.
        level.destroyBlock(target, false, body);
        work = 0;
        broken++;
        // Reset so the walk to the next block starts with a fresh stuck count.
        stuck = 0;
        target = nextBlock(level, body);
        if (target != null) {
            BehaviorHelper.walkToNow(body, target, 0.65F, 2);
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        // Minecraft calls stop for every run, including one whose start failed to claim the
        // errand; the counted flag limits the decrement to runs that added to PURGERS.
        Duty.release(body, Duty.Kind.ERRAND);
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        if (counted) {
            PURGERS.merge(countedColony, -1, Integer::sum);
            counted = false;
        }
        plans = null;
        target = null;
    }
}
