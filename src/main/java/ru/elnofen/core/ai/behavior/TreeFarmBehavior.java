/*
 * Runs the lumberjack's tree-farm loop as a brain behaviour. The start check runs for a free
 * lumberjack at most every 100 ticks. It needs the economy to assign the villager to a loaded,
 * usable tree farm, and it collects the farm's sapling points and plan logs. pickSpot scores those
 * points, preferring trees, then bare soil, then saplings, and nearer ones; it then walks to a
 * stand beside the best. On arrival, tick tends the spot by starting a Felling run, trying to grow
 * the sapling or planting one, then picks again. A started felling takes over tick until it is
 * done, after which the spot is replanted with a matching sapling; unreachable spots are skipped
 * for the rest of the run.
 */
package ru.elnofen.core.ai.behavior;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Felling;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.Saplings;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Forest;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.LogGuard;
import ru.elnofen.core.colony.WorkReserve;
import ru.elnofen.core.entity.LifePerk;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Tree farm cycle for lumberjacks: plant saplings on the farm's "sapling"
 * points, help planted saplings grow, and fell grown trees, replanting the
 * spot afterwards.
 */
public final class TreeFarmBehavior extends Behavior<WarVillager> {

    /**
     * Grow chance per tend is the base plus a share per farm level and per villager level above 1:
     * farm level 3 with villager level 2 gives 0.12 + 0.12 + 0.02 = 0.26.
     */
    private static final float GROW_BASE = 0.12F;
    private static final float GROW_PER_FARM_LEVEL = 0.06F;
    private static final float GROW_PER_VILLAGER_LEVEL = 0.02F;

    private Building farm;
    /**
     * The farm's sapling points, refilled at each start check that gets this far.
     */
    private final List<BlockPos> spots = new ArrayList<>();
    /**
     * Spots given up as unreachable during this run; start clears them.
     */
    private final Set<BlockPos> skipped = new HashSet<>();
    private BlockPos target;
    /** Where the villager stands to work the current spot. */
    private BlockPos stand;
    /**
     * Tends done this run; after 8 the behaviour ends unless a felling is active.
     */
    private int visits;
    /**
     * Ticks of swinging before the next tend, counted down only while near the target.
     */
    private int delay;
    private boolean done;
    private long nextCheck;

    /**
     * Holds the felling of one tree; once started it takes over tick entirely.
     */
    private final Felling felling = new Felling();
    /** Last position the villager moved away from, and the tick it was set. */
    private Vec3 anchor;
    private long anchorTick;
    /** Position on the previous tick, to notice sudden jumps away from the stand. */
    private Vec3 prevPos;
    /** Spot whose tree the current {@code felling} run belongs to. */
    private BlockPos rootPos;
    /**
     * Block of the felled trunk, mapped to a matching sapling when replanting at rootPos.
     */
    private Block rootLog;
    /** Log positions of the farm's cached plan, read when the cycle may start. */
    private Set<BlockPos> planLogs = Set.of();

    public TreeFarmBehavior() {
        // No memory conditions; the duration runs from 300 to 2400 ticks, and timedOut extends it
        // while a felling is within its deadline.
        super(Map.of(), 300, 2400);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager villager) {
        long now = level.getGameTime();
        if (now < nextCheck) return false;
        // These early returns leave nextCheck untouched, so these conditions are retried on every
        // call; only a villager past them pushes the next check 100 ticks out.
        if (villager.getJob() != Job.LUMBERJACK || villager.needsDeposit()
                || villager.isRetreating() || villager.isPanicking()
                || BehaviorHelper.busy(villager)) return false;
        nextCheck = now + 100;
        ColonyState col = ColonyManager.colonyOf(villager);
        if (col == null || col.destroyed) return false;
        if (WorkReserve.stopsWork(level, col, villager)) return false;
        if (!Balance.mobGriefing()) return false;
        // Only when the economy assigns this villager to the tree farm.
        if (Economy.workplace(level, col, villager) != BuildingType.TREE_FARM) return false;
        farm = col.nearestUsable(BuildingType.TREE_FARM, villager.blockPosition());
        if (farm == null || !ColonyManager.isLoaded(level, farm.center())) return false;
        spots.clear();
        spots.addAll(BehaviorHelper.points(level, col, farm, "sapling"));
        // The plan logs are snapshotted here and used by every felling begun in this run.
        planLogs = planLogs(col, farm);
        return !spots.isEmpty();
    }

    @Override
    protected void start(ServerLevel level, WarVillager villager, long now) {
        done = false; visits = 0; delay = 0;
        skipped.clear();
        felling.reset();
        rootPos = null;
        pickSpot(level, villager, now);
    }

    /** Best-scored unskipped spot (trees, then bare soil, then saplings; nearer is better) → walk to a stand point near it. */
    private void pickSpot(ServerLevel level, WarVillager villager, long now) {
        BlockPos best = null;
        BlockPos bestStand = null;
        int bestScore = -1;
        for (BlockPos p : spots) {
            if (skipped.contains(p)) continue;
            BlockState state = level.getBlockState(p);
            int score;
            if (state.is(BlockTags.LOGS) || trunkAbove(level, p) != null) {
                score = 50; // a tree to fell outranks everything
            } else if (state.getBlock() instanceof SaplingBlock) {
                score = 10; // waiting to be grown
            } else if (state.isAir() || state.canBeReplaced()) {
                score = 30; // bare soil ready for a sapling
            } else {
                continue;   // occupied by something else
            }
            // Adds a random 0 to 5 and subtracts the distance in whole blocks divided by 4: a tree
            // 20 blocks away scores 45 to 50 and still beats bare soil beside the villager at 30
            // to 35.
            score += villager.getRandom().nextInt(6)
                    - (int) Math.sqrt(p.distSqr(villager.blockPosition())) / 4;
            // The stand search runs only for a spot that would win, and a spot without a stand is
            // passed over but not added to skipped. Ties keep the earlier spot, and a score below
            // 0 never beats the starting -1.
            if (score <= bestScore) continue;
            BlockPos s = Forest.standNear(level, p);
            if (s == null) continue;
            bestScore = score; best = p; bestStand = s;
        }
        target = best;
        stand = bestStand;
        if (best != null) {
            // Resets the progress anchor and the previous position so that unreachable measures
            // from the start of this walk.
            anchor = villager.position();
            anchorTick = now;
            prevPos = anchor;
            BehaviorHelper.walkToNow(villager, bestStand, 0.55F, 0);
        } else {
            // No workable spot is left, so the behaviour ends.
            done = true;
        }
    }

    @Override
    protected boolean timedOut(long now) {
        // While a felling runs, its own deadline replaces the base timeout.
        return felling.active() && now <= felling.deadline() ? false : super.timedOut(now);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager villager, long now) {
        ColonyState col = ColonyManager.colonyOf(villager);
        // farm is set while this runs, because the start check only returns true after choosing
        // it; a blocked felling ends the cycle.
        return !done && villager.getJob() == Job.LUMBERJACK
                && !villager.isRetreating() && !villager.isPanicking()
                && !BehaviorHelper.busy(villager)
                && col != null && !col.destroyed
                && !WorkReserve.stopsWork(level, col, villager)
                && farm.isUsable() && !felling.blocked()
                // A full pack ends the cycle only once felling has started.
                && (!felling.started() || !villager.needsDeposit())
                && (visits < 8 || felling.active());
    }

    @Override
    protected void tick(ServerLevel level, WarVillager villager, long now) {
        ColonyState col = ColonyManager.colonyOf(villager);
        // target is null when pickSpot found nothing.
        if (col == null || target == null) { done = true; return; }

        if (felling.started()) {
            // A started felling is advanced every tick, and nothing else in tick runs until it is
            // done.
            felling.tick(level, villager, ColonyManager.get().runtime(col), now);
            if (felling.done()) {
                // Replants the spot the tree stood on with the sapling matching its log, then
                // looks for the next spot.
                replant(level, villager, rootPos, Saplings.saplingFor(rootLog));
                rootPos = null;
                felling.reset();
                villager.addXp(2);
                villager.setMood(Mood.HAPPY, 40);
                pickSpot(level, villager, now);
            }
            return;
        }

        if (!near(villager)) {
            if (unreachable(villager, now)) {
                // The spot stays skipped for the rest of this run.
                skipped.add(target);
                villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                pickSpot(level, villager, now);   // skip instead of dropping the tool
            } else {
                BehaviorHelper.walkTo(villager, stand, 0.55F, 0);
            }
            return;
        }
        villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        villager.getLookControl().setLookAt(Vec3.atCenterOf(target));
        if (delay > 0) {
            delay--;
            // Counting down from 20, swings fall at 18, 12, 6 and 0.
            if (delay % 6 == 0) villager.swing(InteractionHand.MAIN_HAND);
            return;
        }
        tend(level, villager, target, now);
        visits++;
        // The pause is 20 ticks at work rate 1 and 10 at rate 2, but never under 8: rate 4 gives
        // 5, which is raised to 8.
        delay = Math.max(8, Math.round(20.0F / LifePerk.workRate(villager)));
        villager.workMood(Mood.TREE);
        // After a felling starts, the target stays put; otherwise the villager moves on to the
        // next best spot.
        if (!felling.started()) pickSpot(level, villager, now);
    }

    private boolean near(WarVillager villager) {
        double dx = villager.getX() - (target.getX() + 0.5);
        double dz = villager.getZ() - (target.getZ() + 0.5);
        // Horizontal distance to the target's centre must be at most 2.5 blocks, and the
        // villager's block Y within one of the stand's.
        return dx * dx + dz * dz <= 6.25
                && java.lang.Math.abs(villager.blockPosition().getY() - stand.getY()) <= 1;
    }

    /** Gives up on the spot after a jump away from the stand, a long time up high, or no progress for a while. */
    private boolean unreachable(WarVillager villager, long now) {
        Vec3 pos = villager.position();
        Vec3 floor = Vec3.atBottomCenterOf(stand);
        // Bouncing means the villager moved more than 2.5 blocks since the previous call and ended
        // farther from the stand floor, with the squared distance grown by over 1.
        boolean bouncing = prevPos != null && pos.distanceToSqr(prevPos) > 6.25
                && pos.distanceToSqr(floor) > prevPos.distanceToSqr(floor) + 1.0;
        // Updated on every call, so bouncing compares consecutive ticks of the walk.
        prevPos = pos;
        // The anchor follows the villager whenever it gets over one block away, so stuckFor counts
        // ticks without a block of progress.
        if (anchor == null || pos.distanceToSqr(anchor) > 1.0) {
            anchor = pos;
            anchorTick = now;
        }
        long stuckFor = now - anchorTick;
        boolean climbing = villager.elevatedTicks() >= 60 && !villager.onClimbable();
        // Gives up after 100 ticks without progress, or after 30 once NavTuning.unreachableFor
        // exceeds 60.
        return bouncing || climbing || stuckFor >= 100
                || (stuckFor >= 30 && NavTuning.unreachableFor(villager, now) > 60);
    }

    /** Log positions in the farm's cached plan; those logs are left standing. */
    private static Set<BlockPos> planLogs(ColonyState col, Building farm) {
        StructurePlan plan = ColonyManager.get().cachedPlan(col, farm);
        // With no cached plan the set is empty, so no log inside the farm is spared.
        if (plan == null) return Set.of();
        Set<BlockPos> out = new HashSet<>();
        for (PlannedBlock pb : plan.blocks())
            if (pb.state().is(BlockTags.LOGS)) out.add(pb.pos());
        return out;
    }

    /** First log up to 10 blocks straight above, or null if a solid block comes first. */
    private static BlockPos trunkAbove(ServerLevel level, BlockPos p) {
        for (int i = 1; i <= 10; i++) {
            BlockState s = level.getBlockState(p.above(i));
            if (s.is(BlockTags.LOGS)) return p.above(i);
            // Scanning stops at the first solid block that is not a log; non-solid blocks are
            // looked through.
            if (s.isSolid()) return null;
        }
        return null;
    }

    private void tend(ServerLevel level, WarVillager villager, BlockPos spot, long now) {
        BlockState state = level.getBlockState(spot);
        // A spot counts as a tree when it holds a log itself or has a trunk within 10 blocks above
        // it.
        BlockPos trunk = state.is(BlockTags.LOGS) ? spot : trunkAbove(level, spot);
        if (trunk != null) {
            // Inside the farm, plan logs are spared; outside it, protected logs are.
            rootPos = spot;
            rootLog = level.getBlockState(trunk).getBlock();
            LogGuard guard = LogGuard.of(level);
            // Copying into locals lets the predicate keep this farm and plan even if the fields
            // change before the felling ends.
            Building origin = farm;
            Set<BlockPos> owned = planLogs;
            felling.begin(level, trunk, q -> origin.contains(q, 1, 32)
                    ? !owned.contains(q)
                    : !guard.protectedLog(q), now);
            villager.addXp(1);
        } else if (state.getBlock() instanceof SaplingBlock sapling) {
            float chance = GROW_BASE + GROW_PER_FARM_LEVEL * (farm.level - 1)
                    + GROW_PER_VILLAGER_LEVEL * (villager.getLevel() - 1);
            if (villager.getRandom().nextFloat() < chance) {
                // Each tend rolls once; on success advanceTree moves the sapling on, which can
                // turn it into a tree for a later visit.
                sapling.advanceTree(level, spot, state, level.getRandom());
                WorkFx.puff(level, villager, ParticleTypes.HAPPY_VILLAGER,
                        spot.getX() + 0.5, spot.getY() + 0.5, spot.getZ() + 0.5, 8, 0.3, 0.3, 0.3, 0.0);
                level.playSound(null, spot, SoundEvents.BONE_MEAL_USE, SoundSource.BLOCKS, 0.8F, 1.0F);
                villager.swing(InteractionHand.MAIN_HAND);
            }
        } else if (state.isAir() || state.canBeReplaced()) {
            // A bare spot has no felled log to name a species, so it gets the palette default.
            replant(level, villager, spot, null);
        }
    }

    /** Plant {@code species} (or the palette default) and turn the ground below to dirt if needed. */
    private void replant(ServerLevel level, WarVillager villager, BlockPos spot,
                         Block species) {
        if (spot == null || !ColonyManager.isLoaded(level, spot)) return;
        // An occupied spot gets nothing planted and gives no XP.
        if (!level.getBlockState(spot).isAir() && !level.getBlockState(spot).canBeReplaced()) return;
        BlockPos ground = spot.below();
        BlockState under = level.getBlockState(ground);
        // Ground that is neither dirt-tagged nor grass becomes dirt; flag 3 triggers a block
        // update and sends the change to clients.
        if (!under.is(BlockTags.DIRT)
                && !under.is(Blocks.GRASS_BLOCK))
            level.setBlock(ground, Blocks.DIRT.defaultBlockState(), 3);
        Block sapling = species != null ? species
                : Palette.of(villager.villagerTypeName(), 1).sapling;
        // The fallbacks are the palette sapling when no species is given, oak when the palette has
        // none, and oak again if the chosen sapling cannot survive here.
        if (sapling == null) sapling = Blocks.OAK_SAPLING;
        BlockState planted = sapling.defaultBlockState();
        if (!planted.canSurvive(level, spot))
            planted = Blocks.OAK_SAPLING.defaultBlockState();
        level.setBlock(spot, planted, 3);
        level.playSound(null, spot, SoundEvents.GRASS_PLACE, SoundSource.BLOCKS, 0.8F, 1.0F);
        villager.swing(InteractionHand.MAIN_HAND);
        villager.addXp(1);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager villager, long now) {
        villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ColonyState col = ColonyManager.colonyOf(villager);
        // Aborts any felling in progress before resetting it; without a colony the felling is only
        // reset.
        if (col != null)
            felling.abort(level, villager, ColonyManager.get().runtime(col), null);
        felling.reset();
        rootPos = null;
    }
}
