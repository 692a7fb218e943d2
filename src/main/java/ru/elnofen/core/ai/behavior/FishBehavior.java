package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Docks;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Names;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.WorkReserve;
import ru.elnofen.core.entity.LifePerk;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * The fisherman casts from the colony's dock or, failing that, from the nearest shore with a dry step.
 * Needs seafaring researched; each catch goes into the colony's food stock, a dock catch gives more.
 */
public final class FishBehavior extends Behavior<WarVillager> {

    /** Search radius for water. */
    private static final int RADIUS = 12;
    /** Ticks of one cast, from throwing the float to reeling in the fish. */
    private static
    final int CATCH_PERIOD = 80;
    /** The float sinks on the last ticks of the cast — only here a fish bites. */
    private static final int BITE_BEFORE = 20;
    /** Extra food for a catch from a dock. */
    private static final int DOCK_BONUS = 1;
    /** Cooldown of the taunt after a catch. */
    private static final long FISH_TAUNT_COOLDOWN = 20L * 60L;

    /** The edge to stand at (water in front) and the water point itself. */
    private BlockPos water;
    /**
     * Set together with water by findDock or find during the start check; start walks here without
     * a null test, since it only runs after that check succeeded.
     */
    private BlockPos stand;
    /** Whether they cast from a dock — it yields more food. */
    private boolean atDock;
    /** Ticks of standing for the cast. */
    private int timer;
    /**
     * Counts ticks without progress while walking to the stand; canStillUse ends fishing once it
     * reaches 200.
     */
    private int stuck;
    /**
     * A one-element array, passed with the stuck count to BehaviorHelper.stuckTicks.
     */
    private final Vec3[] lastPos = new Vec3[1];
    /** Set when fishing can't go on. */
    private boolean done;
    /** Memory of the last failed sweep — not to search the same place again. */
    private BlockPos noWaterAt;
    /**
     * -1 means no failed sweep yet: game time is never below it, so the skip in find cannot fire.
     */
    private long noWaterUntil = -1;

    public FishBehavior() {
        // No required memories; one run lasts 120 to 600 ticks, so 600 / 80 gives at most 7
        // catches per run without perk speed-up.
        super(Map.of(), 120, 600);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        // Staggered scan of the seaside.
        if (body.getJob() != Job.FISHERMAN
                || (body.brainTicks() % 40) != 7
                || body.needsDeposit() || body.isRetreating() || body.isPanicking() || BehaviorHelper.busy(body)) return false;
        ColonyState colony = ColonyManager.colonyOf(body);
        // Research, stock and reserve are checked only here, before any search. The dock is tried
        // first, and the shore sweep runs only when it fails.
        return colony != null && !colony.destroyed && colony.active(Research.SEAFARING)
                && colony.get(Resource.FOOD) < colony.cap(Resource.FOOD)
                && !WorkReserve.stopsWork(level, colony, body)
                && (findDock(level, colony, body) || find(level, body));
    }

    /** Casts from the dock's work point when there is water next to it. */
    private boolean findDock(ServerLevel level, ColonyState colony, WarVillager body) {
        // Setting the fields is a side effect of the start check; stop clears them again.
        BlockPos work = Docks.workPoint(level, colony, body);
        if (work == null) return false;
        BlockPos dock = Docks.waterNear(level, work);
        if (dock == null) return false;
        this.stand = work;
        this.water = dock;
        this.atDock = true;
        return true;
    }

    /** The nearest water (a surface source, free above) with a dry step beside it to stand on. */
    private boolean find(ServerLevel level, WarVillager body) {
        BlockPos origin = body.blockPosition();
        // This place was swept recently and had no water — don't sweep it again yet.
        long dayTime = level.getGameTime();
        // A new sweep is skipped only within 600 ticks of a failure and within 6 blocks of where
        // it failed.
        if (dayTime < this.noWaterUntil && this.noWaterAt != null
                && origin.closerThan(this.noWaterAt, 6.0)) return false;
        BlockPos best = null;
        BlockPos bestStand = null;
        double bestDist = Double.MAX_VALUE;
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        // A 25 by 25 column grid with 8 heights each, so up to 5000 positions per sweep; this cost
        // is why the start check runs only every 40th brain tick.
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                int x = origin.getX() + dx;
                int z = origin.getZ() + dz;
                // Unloaded chunks are skipped, so the sweep never reaches into them. Heights run
                // from 3 above to 4 below the fisherman, top first.
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                // The first open water source in the column; then solid ground beside it to stand on.
                for (int dy = 3; dy >= -4; dy--) {
                    cur.set(x, origin.getY() + dy, z);
                    // Flowing water and sources of other fluids are both passed over.
                    if (!level.getFluidState(cur).isSource() || !level.getFluidState(cur).is(FluidTags.WATER)) continue;
                    if (level.getBlockState(cur.above()).isSolid()) continue; // the surface is covered
                    for (Direction dir : Direction.Plane.HORIZONTAL) {
                        BlockPos ground = cur.relative(dir);
                        if (!level.getBlockState(ground).isSolid()) continue;
                        if (!ColonyManager.standable(level, ground.above())) continue;
                        // The distance is measured to the ground block, not the water. On a tie
                        // the first position found is kept.
                        double dist = ground.distSqr(origin);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = cur.immutable();
                            bestStand = ground.above().immutable();
                        }
                    }
                    // Reached even when no side gave a standable step, so deeper sources in the
                    // same column are never tried.
                    break; // only the first source in the column counts
                }
            }
        }
        if (bestStand == null) {
            this.noWaterAt = origin;
            // The failure is remembered for 600 ticks; stop does not clear it, so it spans runs.
            this.noWaterUntil = dayTime + 600;
            return false;
        }
        this.stand = bestStand;
        this.water = best;
        this.atDock = false; // cast with no dock — from the shore
        return true;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        // The instance is reused between runs, so all per-run state is reset here.
        this.done = false;
        this.stuck = 0;
        this.timer = 0;
        this.lastPos[0] = body.position();
        // The fisherman gets a fisher nickname once.
        if (!Names.hasFisherNickname(body.getVillagerName())) {
            body.setVillagerName(Names.withFisherNickname(
                    body.getVillagerName(), body.getRandom()));
        }
        BehaviorHelper.walkToNow(body, stand, 0.55F, 1);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(body);
        // Research and the work reserve are not rechecked while fishing.
        return !this.done && body.getJob() == Job.FISHERMAN
                && !body.isRetreating() && !body.isPanicking() && !BehaviorHelper.busy(body) && colony != null
                && !colony.destroyed && colony.get(Resource.FOOD) < colony.cap(Resource.FOOD)
                && this.stuck < 200 && !body.needsDeposit();
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null || this.stand == null || this.water == null) {
            this.done = true;
            return;
        }
        double standDist = body.position().distanceToSqr(Vec3.atCenterOf(this.stand));
        // 4.0 is squared: within 2 blocks of the stand's centre counts as arrived.
        if (standDist > 4.0) {
            this.stuck = BehaviorHelper.stuckTicks(body, this.lastPos, this.stuck);
            BehaviorHelper.walkTo(body, this.stand, 0.55F, 1);
            return;
        }
        // Dropping the walk target stops navigation from moving him off the stand.
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.holdTool(Items.FISHING_ROD);
        body.getLookControl().setLookAt(Vec3.atCenterOf(this.water));

        this.timer++;
        // A faster worker sometimes skips a tick of the quiet wait between cast and bite.
        float rate = LifePerk.workRate(body);
        // The skip works only in phases 11 to 57, so the cast, the bite and the catch are never
        // skipped. A rate of 1.25 gives a 25% chance per tick of one extra step.
        if (rate > 1.0F && this.timer % CATCH_PERIOD > 10
                && this.timer % CATCH_PERIOD < CATCH_PERIOD - BITE_BEFORE - 2
                && body.getRandom().nextFloat() < rate - 1.0F) {
            this.timer++;
        }
        double fx = water.getX() + 0.5;
        double fy = water.getY() + 1.0;
        double fz = water.getZ() + 0.5;
        // Phase 1 is the cast, 2 to 59 the drift with bubbles every 10th tick, 60 to 79 the bite
        // every 4th tick, and 0 the haul. Because timer is incremented first, the first haul comes
        // at timer 80.
        int phase = this.timer % CATCH_PERIOD;
        // The ritual of casting and hauling.
        if (phase == 1) { // cast
            body.swing(InteractionHand.MAIN_HAND);
            WorkFx.puff(level, body, ParticleTypes.SPLASH, fx, fy, fz, 6, 0.2, 0.05, 0.2, 0.02);
            level.playSound(null, this.water, SoundEvents.FISHING_BOBBER_THROW, SoundSource.NEUTRAL, 0.4F, 1.0F);
        } else if (phase % 10 == 0 && phase < CATCH_PERIOD - BITE_BEFORE) { // the float is drifting, waiting
            WorkFx.puff(level, body, ParticleTypes.BUBBLE, fx, fy - 0.1, fz, 1, 0.1, 0.0, 0.1, 0.0);
        } else if (phase >= CATCH_PERIOD - BITE_BEFORE && phase % 4 == 0) { // a bite
            WorkFx.puff(level, body, ParticleTypes.FISHING, fx, fy, fz, 2, 0.3, 0.0, 0.3, 0.01);
            if (phase == CATCH_PERIOD - BITE_BEFORE) {
                level.playSound(null, this.water, SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.NEUTRAL, 0.3F, 1.2F);
            }
        }
        if (phase == 0) catchFish(level, colony, body, fx, fy, fz);
    }

    /** The catch: into the colony's stocks, with a ritual — the splash is the bobber hauled out. */
    private void catchFish(ServerLevel level, ColonyState colony, WarVillager body, double fx, double fy, double fz) {
        int food = colony.get(Resource.FOOD);
        int cap = colony.cap(Resource.FOOD);
        // Stocks can fill between ticks; the haul then yields nothing, and canStillUse ends the
        // run.
        if (food >= cap) return; // stocks are full
        body.swing(InteractionHand.MAIN_HAND);
        WorkFx.puff(level, body, ParticleTypes.SPLASH, fx, fy, fz, 10, 0.3, 0.1, 0.3, 0.05);
        // One or two fish, one more from a dock; life perks scale the yield.
        int fish = 1 + body.getRandom().nextInt(2) + (this.atDock ? DOCK_BONUS : 0);
        // Before perks: 1 to 2 fish from the shore, 2 to 3 from a dock.
        fish = LifePerk.thriftyYield(body, fish);
        Economy.credit(colony, Resource.FOOD, fish, "fish");
        body.addXp(1);
        body.setMood(Mood.HAPPY, 40);
        level.playSound(null, this.stand, SoundEvents.FISHING_BOBBER_RETRIEVE, SoundSource.NEUTRAL, 0.5F, 1.0F);
        // Now and then a catch is followed by a taunt.
        if (body.getRandom().nextInt(4) == 0) {
            // A one-in-four chance per catch, further limited by a 1200-tick cooldown.
            ColonyManager.get().taunt(level, colony, "fish", body, FISH_TAUNT_COOLDOWN);
        }
        ColonyManager.markDirty(level);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Cleared so the next start check must find a dock or shore again.
        this.water = null;
        this.stand = null;
        this.atDock = false;
    }
}
