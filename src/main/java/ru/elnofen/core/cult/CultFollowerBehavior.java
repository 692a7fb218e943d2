/*
 * A brain behaviour for villagers who follow a colony's cult. On a throttled start check it picks
 * one errand in priority order: a pending leader order, delivering carried loot, building the
 * shrine, stealing from a storage bin, returning to the shrine, then praying or guarding. It walks
 * to that errand's goal and, once within reach, runs the errand's work each tick. pick writes the
 * instance fields target, order and guarding as a side effect, and start calls it again to fix the
 * run's task. Three static maps are shared by every instance: a per-follower steal throttle, a
 * per-owner blame cooldown and one shrine guard slot per owner.
 */
package ru.elnofen.core.cult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Justice;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.Storage;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.PlayerProgress;

/**
 * Errands for cult followers.
 *
 * <ul>
 *   <li><b>orders</b> — whatever the leader asked for (gather / attack / break / dig / burn / lure /
 *       fetch);</li>
 *   <li><b>tribute</b> — carry the satchel's loot into the shrine's chest as tithe;</li>
 *   <li><b>steal</b> — take loot out of the colony's storage bins while the cult neither rules nor
 *       is exposed;</li>
 *   <li><b>build</b> — raise the shrine, a few blocks at a time;</li>
 *   <li><b>pray / stand guard</b> — idle at the shrine, with one follower per owner on guard.</li>
 * </ul>
 *
 * Hostile deeds seen by other colonists are charged to the cult's owner.
 */
public final class CultFollowerBehavior extends Behavior<WarVillager> {
    /**
     * Upper bound on one run, counted in tick calls. canStillUse ends the run once ticks reaches
     * it, and the constructor also passes it as the maximum duration.
     */
    private static final int MAX_TICKS = 1_600;
    /**
     * During the walk, a stuck count above this makes the follower give up the errand.
     */
    private static final int STUCK_LIMIT = 200;
    /**
     * Game ticks between steal attempts for one follower. blame reuses it as the per-owner
     * cooldown between reputation charges.
     */
    private static final int STEAL_INTERVAL = 1_200;
    /**
     * Most items one steal moves out of a bin.
     */
    private static final int STEAL_COUNT = 6;
    /**
     * Most items a FETCH order takes from a container.
     */
    private static final int FETCH_COUNT = 8;
    /**
     * Block budget handed to CultShrine.buildStep on each build step, and a step runs every 20
     * ticks.
     */
    private static final int BUILD_BLOCKS = 4;
    /**
     * A praying non-guard finishes after this many work ticks.
     */
    private static final int PRAY_TICKS = 300;

    /** Last time each follower tried to steal, or found nothing worth stealing. */
    private static final Map<UUID, Long> LAST_STEAL = new HashMap<>();

    /** Last time each owner was charged for a witnessed deed. */
    private static final Map<UUID, Long> LAST_BLAME = new HashMap<>();

    /** Current shrine guard per owner: {villager entity id, until game time}. */
    private static final Map<UUID, long[]> GUARD = new HashMap<>();

    /**
     * Length of a guard slot hold, and also the length of the guard's vigil in pray.
     */
    private static final int GUARD_TICKS = 900;

    /**
     * RETURN has no work case: once the follower is in reach, tick's default branch just finishes
     * it.
     */
    private enum Task { ORDER, DELIVER, STEAL, BUILD, PRAY, RETURN }

    /**
     * Null means no errand, and canStillUse then ends the run.
     */
    private Task task;
    /**
     * Block goal of the current task. For LURE orders, goal() follows the live victim instead of
     * this position.
     */
    private @Nullable BlockPos target;
    private CultOrders.@Nullable Order order;
    /**
     * Tick calls since start. The work phases key off its multiples (5, 10, 20, 40, 100).
     */
    private int ticks;
    private int stuck;
    /**
     * Effort spent on the current block, or elapsed prayer ticks. DIG resets it for each block it
     * breaks.
     */
    private int work;
    /**
     * How far below the order position DIG is working. It runs 0, 1, 2 and the order ends when it
     * reaches 3.
     */
    private int stage;
    /** Whether the goal has been reached and the task's work has begun. */
    private boolean arrived;
    /**
     * Held in a one-element array that is handed to BehaviorHelper.stuckTicks together with the
     * stuck count.
     */
    private final Vec3[] lastPos = new Vec3[1];
    /**
     * Set by pick when this follower takes its owner's guard slot. pray uses it to choose the
     * mood, phrase and vigil length.
     */
    private boolean guarding;

    public CultFollowerBehavior() {
        // No required memory states. The minimum duration is 1600 / 16 = 100 ticks and the maximum
        // is 1600.
        super(Map.of(), MAX_TICKS / 16, MAX_TICKS);
    }

    /** Clears all shared throttle and guard state. */
    public static void resetStatics() {
        // These maps are static, so they outlive every behaviour instance and persist until
        // cleared here.
        LAST_STEAL.clear();
        LAST_BLAME.clear();
        GUARD.clear();
    }

    /** Whether {@code body} is a cult follower free to run errands right now. */
    private static boolean applies(WarVillager body, @Nullable ColonyState colony) {
        // canStillUse checks this every tick as well as at start. A follower that starts
        // panicking, gains an attack target or takes a non-errand duty therefore drops its errand.
        // The ERRAND duty claimed in start still passes the duty check.
        return colony != null && !colony.stats.isEmpty()
            && Cult.isFollower(colony, body)
            && !body.isPanicking() && !body.isRetreating() && !body.isSleeping()
            // Fighting or another duty takes priority over errands.
            && !body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
            && (Duty.of(body) == null || Duty.is(body, Duty.Kind.ERRAND));
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        // Look for errands only once every 20 brain ticks, on a fixed phase.
        if (body.brainTicks() % 20 != 3) return false;
        ColonyState colony = ColonyManager.colonyOf(body);
        if (!applies(body, colony)) return false;
        UUID owner = Cult.ownerOf(colony);
        if (owner == null) return false;
        PlayerProgress progress = PlayerProgress.get(level.getServer(), owner);
        if (!Cult.founded(progress)) return false;
        // Only the result is used here, but pick already has side effects: it can clear an expired
        // order, stamp LAST_STEAL, claim the guard slot and set target. start runs it again.
        return pick(level, body, colony, owner, progress) != null;
    }

    /**
     * Picks the first errand that applies and sets target for it, plus order for ORDER and
     * guarding for PRAY. It returns null only when no order is live and the errand checks fail
     * before the idle branches.
     */
    private @Nullable Task pick(ServerLevel level, WarVillager body, ColonyState colony, UUID owner, PlayerProgress progress) {
        long now = level.getGameTime();
        CultShrine.Plans plans = CultShrine.plans(level, progress, owner);

        CultOrders.Order mine = CultOrders.orderOf(body);
        if (mine != null) {
            // An expired order is cleared, and the same call falls through to the lower
            // priorities.
            if (mine.expired(now)) {
                CultOrders.clear(body.getUUID());
            } else {
                order = mine;
                target = mine.pos();
                return Task.ORDER;
            }
        }

        // Any carried loot outranks building and stealing, so a follower empties its satchel at
        // the shrine chest first.
        if (body.lootCount() > 0) {
            target = plans.chest(1);
            return Task.DELIVER;
        }

        // Keep raising the shrine while construction is pending.
        if (progress.stat("cult_building") > 0 && Cult.level(progress) < 5) {
            // Building stops being picked once the cult reaches level 5 or the cult_building stat
            // drops to zero.
            target = plans.work();
            return Task.BUILD;
        }

        // Throttle example: a last attempt at tick 1000 blocks stealing through tick 2200, because
        // 1200 is not greater than STEAL_INTERVAL; tick 2201 may steal.
        Long lastSteal = LAST_STEAL.get(body.getUUID());
        // Steal only while the cult neither rules the colony nor has been exposed.
        if (!Cult.rules(colony) && !Cult.exposed(colony) && (lastSteal == null || now - lastSteal > STEAL_INTERVAL)) {
            BlockPos bin = findBin(level, colony, body, plans);
            if (bin != null) {
                target = bin;
                return Task.STEAL;
            }
            // Nothing worth swiping — don't rescan every throttle window for an empty barn.
            LAST_STEAL.put(body.getUUID(), now);
        }

        // Idle: go back to the shrine front when too far from it.
        BlockPos front = plans.front();
        // A follower 20 or more blocks from the shrine front walks back; it prays or guards only
        // when nearer.
        if (!front.closerThan(body.blockPosition(), 20)) {
            target = front;
            return Task.RETURN;
        }
        long[] guard = GUARD.get(owner);
        // The guard slot is free when nobody holds it, this follower holds it, the hold has run
        // out, or the holder's entity id no longer resolves in this level. Entity ids are ints, so
        // storing one in the long array loses nothing.
        boolean claim = guard == null || guard[0] == body.getId() || guard[1] <= now
            || level.getEntity((int) guard[0]) == null;
        // Cleared before the claim, so a follower that does not get the slot prays with the normal
        // mood and duration.
        guarding = false;
        if (claim) {
            // Because the current holder counts as free, each new pick by the holder renews its
            // hold for another 900 ticks from now.
            GUARD.put(owner, new long[]{body.getId(), now + GUARD_TICKS});
            guarding = true;
            target = front;
            return Task.PRAY;
        }
        // Everyone else mills around the shrine: behind the core, at the work spot, or near the front.
        int built = Cult.level(progress);
        // One roll picks the spot. r = 0 with level 2 or more goes one block behind the core; r =
        // 1 goes to the work spot; anything else goes near the front, offset x by -2..2 and z by
        // 0..-2. For example, r = 0 at level 1 falls to the front offset.
        int r = body.getRandom().nextInt(3);
        target = built >= 2 && r == 0
            ? plans.core(built).relative(plans.facing().getOpposite())
            : r == 1 ? plans.work()
                : front.offset(body.getRandom().nextInt(5) - 2, 0, -body.getRandom().nextInt(3));
        return Task.PRAY;
    }

    /** The nearest of the colony's storage bins, other than the shrine chest, still holding loot. */
    private @Nullable BlockPos findBin(ServerLevel level, ColonyState colony, WarVillager body, CultShrine.Plans plans) {
        // The bound starts at 48 * 48 = 2304, so only bins strictly nearer than 48 blocks count.
        BlockPos best = null;
        double bestDist = 48 * 48;
        BlockPos mine = plans.chest(1);
        for (Storage.Bin bin : Storage.bins(level, colony)) {
            // The shrine chest is skipped so that tithe delivered there is not stolen back out.
            if (bin.pos().equals(mine)) continue;
            double d = bin.pos().distSqr(body.blockPosition());
            // The distance is tested before the container is opened, so bins no nearer than the
            // current best skip the item scan.
            if (d >= bestDist) continue;
            Container container = Storage.container(level, bin.pos());
            if (container != null && hasLoot(container)) {
                bestDist = d;
                best = bin.pos();
            }
        }
        return best;
    }

    /**
     * Tools are ignored here just as take never moves them, so a bin holding only tools counts as
     * empty.
     */
    private static boolean hasLoot(Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty() && !WarVillager.isTool(stack)) return true;
        }
        return false;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long timestamp) {
        // Per-run counters are reset, because the same instance is reused across runs.
        ticks = 0;
        stuck = 0;
        work = 0;
        stage = 0;
        arrived = false;
        // Baseline position for the stuck check.
        lastPos[0] = body.position();
        ColonyState colony = ColonyManager.colonyOf(body);
        UUID owner = Cult.ownerOf(colony);
        // The pick result from checkExtraStartConditions is discarded, so start picks again to set
        // task, target, order and guarding for this run.
        task = colony == null || owner == null ? null
            : pick(level, body, colony, owner, PlayerProgress.get(level.getServer(), owner));
        // Without the ERRAND duty the task is nulled, and canStillUse ends the run on its next
        // check.
        if (task == null || !Duty.claim(body, Duty.Kind.ERRAND)) {
            task = null;
            return;
        }
        body.setMood(Mood.MOON, 40);
        walk(body);
    }

    private void walk(WarVillager body) {
        // walk is called at start, every 40 ticks and whenever the follower seems stuck, so a
        // lure's pin on the moving victim is refreshed regularly.
        if (task == Task.ORDER && order != null && order.kind() == CultOrders.Kind.LURE) {
            // The goal MOVES — keep a live pin on the victim instead of the place they stood.
            LivingEntity victim = victim(body);
            if (victim != null) { BehaviorHelper.walkToNow(body, victim, 0.6F, 1); return; }
        }
        if (target != null) {
            // Praying followers stroll at 0.45 and others hurry at 0.55; a lure chase uses 0.6.
            BehaviorHelper.walkToNow(body, target, task == Task.PRAY ? 0.45F : 0.55F, 1);
        }
    }

    private @Nullable WarVillager victim(WarVillager body) {
        // Null when there is no order or no order target, or when the entity is missing, dead or
        // not a WarVillager. goal() then returns null, and tick finishes the task.
        return order == null || order.target() == null
            ? null : body.level().getEntity(order.target()) instanceof WarVillager v && v.isAlive() ? v : null;
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long timestamp) {
        // Once finish or giveUp nulls task, this returns false, and the framework calls stop.
        return task != null && ticks < MAX_TICKS && applies(body, ColonyManager.colonyOf(body));
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long timestamp) {
        // Counted before any check, so the phases stay aligned with start.
        ticks++;
        if (task == null || target == null) { task = null; return; }
        ColonyState colony = ColonyManager.colonyOf(body);
        UUID owner = Cult.ownerOf(colony);
        if (colony == null || owner == null) { task = null; return; }

        // Approach phase: no errand work happens until the follower is within reach of the goal.
        if (!arrived) {
            Vec3 goal = goal(body);
            if (goal == null) { finish(body); return; }
            double reach = reach();
            // Squared distances are compared. For PRAY, reach 2.6 gives 6.76, so a follower 2.5
            // blocks away (6.25) has arrived.
            if (body.position().distanceToSqr(goal) <= reach * reach) {
                arrived = true;
                // The walk target and the path are dropped so the follower stops at the goal. The
                // return makes the work begin on the next tick.
                body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                body.getNavigation().stop();
                body.getLookControl().setLookAt(goal.x, goal.y + 0.5, goal.z);
                return;
            }
            // Every 5 ticks the stuck count is updated. A new path is set every 40 ticks or once
            // stuck exceeds 60, and above STUCK_LIMIT the errand is abandoned.
            if (ticks % 5 == 0) {
                stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
                if (ticks % 40 == 0 || stuck > 60) walk(body);
                if (stuck > STUCK_LIMIT) giveUp(level, body);
            }
            return;
        }

        // Loaded once per work tick and passed to the handlers that need the cult's level,
        // religion or shrine plans.
        PlayerProgress progress = PlayerProgress.get(level.getServer(), owner);
        switch (task) {
            case ORDER -> tickOrder(level, body, colony, owner, progress);
            case DELIVER -> deliver(level, body, colony, owner, progress);
            case STEAL -> steal(level, body, colony);
            case BUILD -> build(level, body, owner, progress);
            case PRAY -> pray(level, body, owner, progress);
            default -> finish(body);
        }
    }

    private @Nullable Vec3 goal(WarVillager body) {
        if (task == Task.ORDER && order != null && order.kind() == CultOrders.Kind.LURE) {
            WarVillager victim = victim(body);
            return victim == null ? null : victim.position();
        }
        return target == null ? null : Vec3.atCenterOf(target);
    }

    /**
     * GATHER and LURE must come within 2.5 blocks. Other orders work from 4.2 blocks, so a block
     * can be hit from beside it. PRAY and BUILD use 2.6, and DELIVER, STEAL and RETURN use 3.2.
     */
    private double reach() {
        return switch (task) {
            case ORDER -> order != null && (order.kind() == CultOrders.Kind.GATHER || order.kind() == CultOrders.Kind.LURE)
                ? 2.5 : 4.2;
            case PRAY, BUILD -> 2.6;
            default -> 3.2;
        };
    }

    private void giveUp(ServerLevel level, WarVillager body) {
        // The order is cleared so pick will not choose it again, and a failed steal stamps the
        // throttle so the bin is not retried for 1200 ticks.
        if (task == Task.ORDER) CultOrders.clear(body.getUUID());
        else if (task == Task.STEAL) LAST_STEAL.put(body.getUUID(), level.getGameTime());
        body.setMood(Mood.QUESTION, 40);
        finish(body);
    }

    /**
     * Nulling task makes canStillUse fail, so stop runs and releases the duty.
     */
    private void finish(WarVillager body) {
        task = null;
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    // ── despatched orders ─────────────────────────────────────────────────────

    private void tickOrder(ServerLevel level, WarVillager body, ColonyState colony, UUID owner, PlayerProgress progress) {
        if (order == null) { finish(body); return; }
        BlockPos pos = order.pos();

        switch (order.kind()) {
            // GATHER needs nothing more than reaching the spot.
            case GATHER -> done(body);
            case ATTACK -> {
                // A living target within 32 blocks becomes the attack target for 600 ticks; the
                // long literal keeps the square in long arithmetic. The order ends either way.
                if (order.target() != null && level.getEntity(order.target()) instanceof LivingEntity living
                        && living.isAlive() && living.distanceToSqr(body) < 32 * 32L) {
                    body.getBrain().setMemoryWithExpiry(MemoryModuleType.ATTACK_TARGET, living, 600L);
                    body.rally();
                }
                done(body);
            }
            case BREAK -> {
                BlockState state = level.getBlockState(pos);
                // Air, or a block with negative destroy speed (unbreakable), ends the order at
                // once without blame.
                if (state.isAir() || state.getDestroySpeed(level, pos) < 0) { done(body); return; }
                workOn(level, body, pos);
                // Harder blocks take longer, clamped to 20..140 work ticks.
                int need = (int) Math.max(20, Math.min(140, state.getDestroySpeed(level, pos) * 30));
                if (work >= need) {
                    level.destroyBlock(pos, true, body);
                    // Breaking a block inside a colony building also costs 2 public reputation;
                    // elsewhere only witnesses matter.
                    blame(level, body, colony, owner, ColonyManager.get().buildingContaining(colony, pos) != null ? -2 : 0, -6, 8);
                    done(body);
                }
            }
            case DIG -> {
                // DIG clears three blocks straight down from the order position. Air, unbreakable
                // and fluid blocks are skipped with no work, and each breakable block takes 30
                // work ticks.
                BlockPos p = pos.below(stage);
                BlockState state = level.getBlockState(p);
                if (state.isAir() || state.getDestroySpeed(level, p) < 0 || !state.getFluidState().isEmpty()) {
                    stage++;
                } else {
                    workOn(level, body, p);
                    if (work >= 30) {
                        level.destroyBlock(p, true, body);
                        work = 0;
                        stage++;
                    }
                }
                // The blame comes once, after all three stages, with a heavier public charge of 3
                // inside a colony building.
                if (stage >= 3) {
                    blame(level, body, colony, owner, ColonyManager.get().buildingContaining(colony, pos) != null ? -3 : 0, -6, 8);
                    done(body);
                }
            }
            case BURN -> {
                workOn(level, body, pos);
                if (work >= 30) {
                    // A FLAME cult lights more fires.
                    int lit = ignite(level, pos, Cult.religion(progress) == Religion.FLAME ? 3 : 1);
                    if (lit > 0) {
                        body.setMood(Mood.FIRE, 60);
                        // Blame applies only when at least one fire was lit; a failed burn ends
                        // the order quietly.
                        blame(level, body, colony, owner, -3, -8, 2);
                    }
                    done(body);
                }
            }
            case LURE -> {
                WarVillager victim = victim(body);
                // The order ends whether or not the charm takes, and blame follows only on
                // success.
                if (victim != null && Cult.charm(level, colony, owner, victim, 6_000, null)) {
                    body.swing(InteractionHand.MAIN_HAND);
                    body.setMood(Mood.SMIRK, 60);
                    blame(level, body, colony, owner, 0, -6, 8);
                }
                done(body);
            }
            case FETCH -> {
                Container container = Storage.container(level, pos);
                int taken = 0;
                if (container != null) {
                    // Passing the colony means the moved items are debited from its resource
                    // counts.
                    taken = take(container, body.getInventory(), FETCH_COUNT, colony);
                } else {
                    // No container: break the block and pocket whatever it drops.
                    BlockState loot = level.getBlockState(pos);
                    if (!loot.isAir() && loot.getDestroySpeed(level, pos) >= 0) {
                        // Drops are gathered before the block is destroyed with drops off, so they
                        // go to the inventory rather than the ground. taken counts only the part
                        // of each drop that fit.
                        for (ItemStack drop : Block.getDrops(loot, level, pos, level.getBlockEntity(pos))) {
                            ItemStack rest = body.getInventory().addItem(drop);
                            taken += drop.getCount() - rest.getCount();
                        }
                        level.destroyBlock(pos, false, body);
                    }
                }
                body.swing(InteractionHand.MAIN_HAND);
                // A successful fetch turns straight into a delivery to the shrine chest within the
                // same run, with no new pick. arrived is reset so the approach phase runs again.
                if (taken > 0) {
                    boolean bin = Storage.binAt(level, colony, pos) != null;
                    blame(level, body, colony, owner, bin ? -2 : 0, -6, 8);
                    CultOrders.clear(body.getUUID());
                    order = null;
                    task = Task.DELIVER;
                    target = CultShrine.plans(level, progress, owner).chest(1);
                    arrived = false;
                    walk(body);
                    return;
                }
                // Nothing was taken, so the order ends.
                done(body);
            }
        }
    }

    /** Clears the finished order and ends the task. */
    private void done(WarVillager body) {
        // Removes the order from CultOrders, so the next pick will not choose it again.
        CultOrders.clear(body.getUUID());
        order = null;
        body.setMood(Mood.YES, 30);
        finish(body);
    }

    /** One work tick on a block; every 10 ticks a look, a swing and the block's hit sound. */
    private void workOn(ServerLevel level, WarVillager body, BlockPos pos) {
        // Work counts on every call, but the look, swing and sound play only when ticks is a
        // multiple of 10.
        work++;
        if (ticks % 10 != 0) return;
        body.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        body.swing(InteractionHand.MAIN_HAND);
        BlockState state = level.getBlockState(pos);
        if (!state.isAir()) {
            level.playSound(null, pos, state.getSoundType().getHitSound(), SoundSource.BLOCKS, 0.5F, 0.9F);
        }
    }

    /** Kindle up to {@code count} air spots on and around {@code pos}, in a fixed order. Returns how many caught. */
    private int ignite(ServerLevel level, BlockPos pos, int count) {
        // Spots are tried in order: above pos, pos itself, then above each of its four horizontal
        // neighbours. With count 1 only the first fitting spot burns. Flag 11 combines the
        // neighbour-update and client-sync flags with the immediate re-render flag.
        int lit = 0;
        for (BlockPos spot : new BlockPos[] {
                pos.above(), pos, pos.north().above(), pos.south().above(), pos.east().above(), pos.west().above() }) {
            if (lit >= count) break;
            if (level.getBlockState(spot).isAir() && BaseFireBlock.canBePlacedAt(level, spot, Direction.NORTH)) {
                level.setBlock(spot, BaseFireBlock.getState(level, spot), 11);
                level.playSound(null, spot, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS, 0.8F, 1.0F);
                lit++;
            }
        }
        return lit;
    }

    /**
     * Charges a hostile deed to the cult's owner, unless the cult rules the colony. With the leader
     * nearby and no charge in the last {@value #STEAL_INTERVAL} ticks, {@code public_} is applied to
     * their reputation; if a non-follower colonist sees the deed, {@code innocent} and a Justice
     * note of {@code crime} follow as well. The first witness reacts with shock.
     */
    private void blame(ServerLevel level, WarVillager body, ColonyState colony, UUID owner,
                       int public_, int innocent, int crime) {
        // Deeds done after the cult rules the colony cost nothing.
        if (Cult.rules(colony)) return;
        long now = level.getGameTime();
        ServerPlayer leader = level.getServer().getPlayerList().getPlayer(owner);
        // The leader must be online, in this level and within 24 blocks for any charge to apply.
        boolean heard = leader != null && leader.level() == level
            && leader.distanceToSqr(body) <= 24 * 24;
        Long last = LAST_BLAME.get(owner);
        // Example: a charge at tick 5000 blocks new charges until tick 6200. A deed at 6000 still
        // shocks a witness but changes no reputation.
        boolean tolled = last == null || now - last >= STEAL_INTERVAL;
        // Only a witnessed charge stamps LAST_BLAME, so public_ can apply on each unwitnessed deed
        // while the cooldown stays open.
        if (heard && tolled && public_ != 0) Relations.changeReputation(level, colony, owner, public_);
        // Only the first qualifying witness counts: living, in this colony, not a follower, awake
        // and with line of sight, within 12 blocks of the follower's box.
        for (WarVillager witness : level.getEntitiesOfClass(WarVillager.class, body.getBoundingBox().inflate(12),
                LivingEntity::isAlive)) {
            if (witness != body && witness.getColonyId() == colony.id
                    && !Cult.isFollower(colony, witness) && !witness.isSleeping()
                    && witness.hasLineOfSight(body)) {
                if (heard && tolled) {
                    Relations.changeReputation(level, colony, owner, innocent);
                    Justice.note(level, colony, owner, crime, now);
                    LAST_BLAME.put(owner, now);
                }
                witness.setMood(Mood.SHOCK, 60);
                witness.setPhrase("elnofen.cult.phrase.witness", 80);
                break;
            }
        }
    }

    /**
     * Moves up to {@code max} non-tool items from {@code from} into {@code to}, debiting the
     * colony's resource counts when a colony is given. Returns the count moved.
     */
    private static int take(Container from, SimpleContainer to, int max, @Nullable ColonyState colony) {
        int taken = 0;
        // Slots are scanned in order until max items have moved.
        for (int i = 0; i < from.getContainerSize() && taken < max; i++) {
            ItemStack stack = from.getItem(i);
            if (stack.isEmpty() || WarVillager.isTool(stack)) continue;
            // Example: a slot with 10 stone, 6 still allowed and room for 4 gives n = 6 and moved
            // = 4, so 4 leave the slot and 4 are debited from the colony.
            int n = Math.min(stack.getCount(), max - taken);
            int moved = n - to.addItem(stack.copyWithCount(n)).getCount();
            if (moved > 0) {
                // The resource is looked up before removeItem shrinks the stack.
                Resource r = Storage.resourceOf(stack);
                from.removeItem(i, moved);
                taken += moved;
                if (colony != null) {
                    if (r != null) colony.add(r, -moved);
                }
            }
        }
        // Marked changed once, and only if something moved.
        if (taken > 0) from.setChanged();
        return taken;
    }

    private void steal(ServerLevel level, WarVillager body, ColonyState colony) {
        // Stamped first, so both successful and failed steals wait out the full interval.
        LAST_STEAL.put(body.getUUID(), level.getGameTime());
        Container container = target == null ? null : Storage.container(level, target);
        int taken = container == null ? 0 : take(container, body.getInventory(), STEAL_COUNT, colony);
        body.swing(InteractionHand.MAIN_HAND);
        if (taken > 0) {
            body.setMood(Mood.SMIRK, 40);
            UUID owner = Cult.ownerOf(colony);
            if (owner != null) {
                // Stealing costs only 1 reputation per witness, against 6 for the harsher deeds.
                blame(level, body, colony, owner, 0, -1, 8);
                // Stolen loot goes straight to the shrine chest in the same run.
                task = Task.DELIVER;
                target = CultShrine.plans(level, PlayerProgress.get(level.getServer(), owner), owner).chest(1);
                arrived = false;
                walk(body);
                return;
            }
        }
        finish(body);
    }

    // ── tribute ───────────────────────────────────────────────────────────────

    private void deliver(ServerLevel level, WarVillager body, ColonyState colony, UUID owner, PlayerProgress progress) {
        // tick has already returned when target was null, so target is set here.
        Container chest = target == null ? null : Storage.container(level, target);
        SimpleContainer inventory = body.getInventory();
        int delivered = 0;
        // Each non-tool stack is handed as a copy to Storage.insertInto, then its slot is emptied
        // and its count added. The slot is cleared whether or not a chest was found.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty() || WarVillager.isTool(stack)) continue;
            int count = stack.getCount();
            if (chest != null) Storage.insertInto(chest, stack.copy());
            inventory.setItem(i, ItemStack.EMPTY);
            delivered += count;
        }
        if (chest != null) chest.setChanged();

        if (delivered > 0) {
            // A HARVEST cult counts its tithe double.
            int tithe = Cult.religion(progress) == Religion.HARVEST ? delivered * 2 : delivered;
            progress.stat("cult_tithe", tithe);
            // Marks player progress as changed after the tithe stat is updated.
            PlayerProgress.markDirty(level.getServer());
            body.swing(InteractionHand.MAIN_HAND);
            body.setMood(Mood.HAPPY, 60);
            body.setPhrase("elnofen.cult.phrase.tithe", 80);
            level.playSound(null, target, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.6F, 1.0F);
            level.sendParticles(ParticleTypes.WITCH,
                target.getX() + 0.5, target.getY() + 1.2, target.getZ() + 0.5, 6, 0.2, 0.2, 0.2, 0.02);
        }
        finish(body);
    }

    // ── building ──────────────────────────────────────────────────────────────

    private void build(ServerLevel level, WarVillager body, UUID owner, PlayerProgress progress) {
        // Another follower may have finished construction during the walk, in which case there is
        // nothing to build.
        if (progress.stat("cult_building") == 0) { finish(body); return; }
        // One build step per 20 ticks, each placing up to BUILD_BLOCKS blocks.
        if (ticks % 20 != 0) return;

        CultShrine.Plans plans = CultShrine.plans(level, progress, owner);
        BlockPos placed = CultShrine.buildStep(level, progress, plans, BUILD_BLOCKS);
        // A null means no block was placed, and the task ends.
        if (placed == null) { finish(body); return; }

        body.swing(InteractionHand.MAIN_HAND);
        body.workMood(Mood.BUILD);
        body.getLookControl().setLookAt(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
        level.sendParticles(ParticleTypes.WITCH,
            placed.getX() + 0.5, placed.getY() + 0.5, placed.getZ() + 0.5, 4, 0.3, 0.3, 0.3, 0.02);
        level.playSound(null, body.blockPosition(), SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 0.4F, 0.8F);

        // The step just taken completed the shrine.
        if (progress.stat("cult_building") == 0) {
            body.setMood(Mood.PARTY, 80);
            finish(body);
        }
    }

    // ── prayer / vigil ────────────────────────────────────────────────────────

    private void pray(ServerLevel level, WarVillager body, UUID owner, PlayerProgress progress) {
        // Every 20 ticks the follower turns to face the shrine core.
        if (ticks % 20 == 0) {
            // Face the shrine's altar.
            BlockPos altar = CultShrine.plans(level, progress, owner).core(1);
            body.getLookControl().setLookAt(altar.getX() + 0.5, altar.getY() + 0.8, altar.getZ() + 0.5);
        }
        // Every 100 ticks, offset by 50, the follower shows a mood and phrase; soul particles
        // appear only for non-guards.
        if (ticks % 100 == 50) {
            body.setMood(guarding ? Mood.ALERT : Mood.MOON, 60);
            body.setPhrase(guarding ? "elnofen.cult.phrase.guard" : "elnofen.cult.phrase.pray", 60);
            if (!guarding) level.sendParticles(ParticleTypes.SOUL,
                body.getX(), body.getY() + 1.8, body.getZ(), 2, 0.2, 0.1, 0.2, 0.0);
        }
        // The check reads work before incrementing it, so a prayer ends on its 301st work tick and
        // a vigil on its 901st. Both are still bounded by MAX_TICKS, which includes the walk.
        if (work++ >= (guarding ? GUARD_TICKS : PRAY_TICKS)) finish(body);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long timestamp) {
        // Only instance state is cleared. A guard slot in GUARD stays until its hold runs out or
        // the holder's entity id no longer resolves.
        Duty.release(body, Duty.Kind.ERRAND);
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        task = null;
        order = null;
        target = null;
    }
}
