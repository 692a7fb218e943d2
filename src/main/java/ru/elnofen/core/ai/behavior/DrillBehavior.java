package ru.elnofen.core.ai.behavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Drill for war-party soldiers: twice per in-game day, in the morning and the
 * evening window, the colony's troops line up near a wall post (or the rally
 * point) and go through a shared routine of warm-up, march, strikes and finale.
 * One leader (captain, else a leader, else the highest-level soldier) faces
 * outward; the rest stand in a line beside him and follow a phase clock shared
 * through the colony runtime.
 *
 * <p>The drill does not start while the colony is at war, under alarm, in
 * pursuit or after a fresh hostile report, and stops on war, alarm, pursuit,
 * panic, getting stuck or high suspicion. Finishing the routine grants +2 drill XP.
 */
public final class DrillBehavior extends Behavior<WarVillager> {

    private static final int PHASE = 150;           // ticks per drill phase
    private static final int TOTAL = 600;           // full drill length in ticks
    private static final long MUSTER = 100L;        // settle time before the clock starts

    private BlockPos post;                          // this villager's position in the ranks
    private BlockPos step;                          // march spot ahead of the post (null for the leader)
    private int ticks;
    private int stuck;
    private final Vec3[] lastPos = new Vec3[1];
    private boolean done;
    private boolean arrived;
    private boolean leader;
    private WarVillager lead;                       // the villager everyone watches
    private long lastDrillSlot = -1L;               // once per half-day slot
    private int phaseSeen = -2;
    private boolean squat;
    private boolean drawing;                        // bow draw in progress
    private float baseYaw;

    public DrillBehavior() {
        // Runs only while there is no attack target. The 700-900 tick duration has to cover
        // the muster and the 600-tick routine; walking to the post runs on the same clock.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), TOTAL + (int) MUSTER, 900);
    }

    /** Morning (1000-2500) and evening (12000-13500) drill windows of the day clock. */
    private static boolean drillTime(ServerLevel level) {
        long t = level.getOverworldClockTime() % 24000L;
        return (t >= 1000L && t <= 2500L) || (t >= 12000L && t <= 13500L);
    }

    /** Two slots per day: before and after clock time 6000. */
    private static long drillSlot(ServerLevel level) {
        long t = level.getOverworldClockTime();
        long day = t / 24000L;
        // For example, clock 25000 gives day 1 and 1000 < 6000, so slot 2. Clock 12500 gives slot
        // 1 (day 0, evening).
        long hour = t % 24000L < 6000L ? 0L : 1L;
        return day * 2L + hour;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager e) {
        if (!e.getJob().isWarParty() || BehaviorHelper.busy(e)
                || e.isPanicking() || e.isRetreating() || e.isDisarmed() || e.tired()) return false;
        if (!drillTime(level) || !TickSlots.brain(e, 10)) return false;
        long slot = drillSlot(level);
        if (slot == this.lastDrillSlot) return false;
        ColonyState colony = ColonyManager.colonyOf(e);
        long now = level.getGameTime();
        if (colony == null || colony.destroyed || colony.warActive()
                || colony.alarmActive(now) || colony.hostileReportFresh(now)
                || Pursuit.of(colony).mode != Pursuit.Mode.NONE || GuardPosts.onAnyDuty(colony, e)) return false;
        List<WarVillager> troops = soldiers(level, colony);
        if (troops.size() < 2) return false;            // one soldier alone does not drill
        WarVillager lead = leader(troops);
        this.leader = lead == e;
        this.post = slot(level, colony, troops, lead, e);
        return this.post != null;
    }

    private static List<WarVillager> soldiers(ServerLevel level, ColonyState colony) {
        List<WarVillager> out = new ArrayList<>();
        for (WarVillager w : ColonyManager.get().aliveMembers(level, colony)) {
            if (w.getJob().isWarParty() && !w.isDisarmed() && !w.isSleeping()) out.add(w);
        }
        // Every soldier sorts the same list the same way, so each one works out its own rank index
        // without coordination.
        out.sort((a, b) -> a.getUUID().compareTo(b.getUUID())); // stable column order
        return out;
    }

    private static WarVillager leader(List<WarVillager> troops) {
        WarVillager lead = null;
        for (WarVillager w : troops) {
            // A captain wins outright. Otherwise the last leader in UUID order is used.
            if (w.isCaptain()) return w;
            if (w.isLeader()) lead = w;
        }
        if (lead != null) return lead;
        for (WarVillager w : troops) {
            // Strictly greater, so among equal levels the earliest in UUID order is kept.
            if (lead == null || w.getLevel() > lead.getLevel()) lead = w;
        }
        return lead;
    }

    /** Standing spot on the ground at the given XZ, or null if unloaded or above fluid. */
    static BlockPos ground(ServerLevel level, BlockPos around) {
        if (!level.hasChunk(around.getX() >> 4, around.getZ() >> 4)) return null;
        BlockPos pos = around.atY(TownPlanner.groundTop(level, around.getX(), around.getZ()) + 1);
        pos = GuardPosts.settle(level, pos);
        // Rejects spots standing on fluid.
        if (pos == null || !level.getFluidState(pos.below()).isEmpty()) return null;
        return pos;
    }

    private BlockPos slot(ServerLevel level, ColonyState colony, List<WarVillager> troops,
                          WarVillager lead, WarVillager self) {
        BlockPos anchor = null;
        long cycle = level.getOverworldClockTime() / 24000L;
        for (Building wall : colony.buildings) {
            if (wall.type != BuildingType.WALL || !wall.isFunctional()) continue;
            List<BlockPos> posts = new ArrayList<>();
            for (BlockPos p : BehaviorHelper.points(level, colony, wall, "post")) {
                // Only posts at most three blocks above the altar count.
                if (p.getY() - colony.altarPos.getY() <= 3) posts.add(p);
            }
            if (!posts.isEmpty()) {                     // the chosen wall post rotates daily
                // floorMod keeps the index in range even if the sum is negative. Adding
                // foundedTick shifts which post each colony starts from.
                anchor = posts.get(Math.floorMod(colony.foundedTick + cycle, posts.size()));
                break;
            }
        }
        if (anchor == null) anchor = colony.rally();
        Direction out = TownPlanner.facingToward(anchor.getX(), anchor.getZ(), colony.altarPos);
        step = null;
        // The leader never gets a step spot, because step was cleared just above.
        if (lead == self) return ground(level, anchor);     // the leader stands at the anchor
        int index = 0;
        for (WarVillager w : troops) {
            if (w == lead) continue;
            if (w == self) break;
            index++;
        }
        // Offsets alternate sides at two-block spacing along the right axis: index 0 → 0, 1 → -2,
        // 2 → +2, 3 → -4, 4 → +4, all three blocks along the out direction from the anchor.
        int side = (index % 2 == 0 ? 1 : -1) * ((index + 1) / 2) * 2;
        Direction right = out.getClockWise();
        BlockPos spot = ground(level, anchor.relative(out, 3).relative(right, side));
        if (spot != null) {
            BlockPos ahead = ground(level, spot.relative(out, 2));  // the marching step
            // A step more than one block higher or lower is dropped, and the soldier jumps in
            // place instead.
            step = ahead != null && Math.abs(ahead.getY() - spot.getY()) <= 1 ? ahead : null;
        }
        return spot;
    }

    @Override
    protected void start(ServerLevel level, WarVillager e, long gameTime) {
        // The behavior instance is reused across runs, so all per-run state is reset here.
        this.done = false;
        this.arrived = false;
        this.ticks = 0;
        this.stuck = 0;
        this.lastPos[0] = e.position();
        this.lead = null;
        this.phaseSeen = -2;
        this.squat = false;
        this.drawing = false;
        // Recorded at start, so a drill cut short still uses up its slot and does not restart
        // until the next half-day.
        this.lastDrillSlot = drillSlot(level);
        e.setAlertOverride(true);
        BehaviorHelper.walkToNow(e, post, 0.55F, 1);
        ColonyState colony = ColonyManager.colonyOf(e);
        if (colony != null) {
            ColonyRuntime runtime = ColonyManager.get().runtime(colony);
            // Everyone who starts within this window joins the existing clock. The clock resets
            // only when none is set or it began more than 1200 ticks ago, so a later slot gets a
            // fresh start with 100 ticks of muster.
            if (runtime.drillStartTick < 0L || gameTime - runtime.drillStartTick > 1200L) {
                runtime.drillStartTick = gameTime + MUSTER;
            }
            if (leader) ColonyManager.get().taunt(level, colony, "drill", e, 200L);
        }
        e.setMood(leader ? Mood.STAR : Mood.SWORD, 60);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager e, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(e);
        return !done && !BehaviorHelper.busy(e) && !e.isPanicking() && colony != null
                && !colony.warActive() && !colony.alarmActive(gameTime)
                && Pursuit.of(colony).mode == Pursuit.Mode.NONE
                && stuck < 300 && e.suspicion() < 100.0F;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager e, long gameTime) {
        if (!arrived) {
            if (!e.blockPosition().closerThan(post, 1.6)) {
                stuck = BehaviorHelper.stuckTicks(e, lastPos, stuck);
                BehaviorHelper.walkTo(e, post, 0.55F, 1);
                return;
            }
            arrived = true;
            e.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            e.getNavigation().stop();                   // the column stands to attention
        }
        ticks++;
        ColonyState colony = ColonyManager.colonyOf(e);
        if (colony == null) {
            done = true;
            return;
        }
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        // Soldiers share the colony start tick, so phases stay in step across the ranks. Only when
        // no positive start tick is stored does each villager fall back to its own arrival count.
        long t = runtime.drillStartTick > 0L ? gameTime - runtime.drillStartTick : ticks;
        // With 150-tick phases: t 0-149 is phase 0, 150-299 is 1, 300-449 is 2, 450-599 is 3, and
        // 600 or more hits the default branch. A negative t means mustering (-1).
        int phase = t < 0L ? -1 : (int) (t / PHASE);
        Direction out = TownPlanner.facingToward(post.getX(), post.getZ(), colony.altarPos);

        // The leader looks outward; the rest of the ranks watch the leader.
        if (leader) {
            BlockPos ahead = post.relative(out, 3);
            e.getLookControl().setLookAt(ahead.getX() + 0.5, e.getEyeY(), ahead.getZ() + 0.5);
        } else {
            // Rechecked every 20 ticks, first on tick 1, so a new captain or a death changes whom
            // the ranks watch.
            if (lead == null || !lead.isAlive() || ticks % 20 == 1) {
                lead = leader(soldiers(level, colony));     // deaths promote the next in line
            }
            // During warm-up the ranks turn sideways at t%60 == 0 and back at 30. Watching the
            // leader in the first half would undo that turn.
            if (lead != null && (phase != 0 || t % 60L >= 30L)) { // not while turned during warm-up
                e.getLookControl().setLookAt(lead, 30.0F, 30.0F);
            }
        }
        if (phase != phaseSeen) {
            phaseSeen = phase;
            onPhase(e, phase);
        }
        // While marching out to the step, don't pull the soldier back to the post.
        boolean marching = phase == 1 && step != null && !leader && t % 80L < 40L;
        // Every 5 ticks, clearing the walk target keeps pathing from overriding the look and pose
        // set by the phase beats.
        if (!marching && ticks % 5 == 0) {
            e.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);  // look/posture goals must win
            if (!e.blockPosition().closerThan(post, 1.6)) {
                BehaviorHelper.walkToNow(e, post, 0.55F, 0);         // nudged out of line: close ranks
            }
        }

        switch (phase) {
            case -1 -> {                                     // mustering before the clock starts
                if (ticks % 40 == 0) e.setMood(leader ? Mood.STAR : Mood.SWORD, 30);
            }
            case 0 -> warmup(level, e, t, out);
            case 1 -> march(level, e, t);
            case 2 -> strikes(level, e, t);
            case 3 -> finale(level, e, t);
            default -> done = true;
        }
        // Granted once. At 599 the last routine tick has run, and done blocks a second grant.
        if (t >= TOTAL - 1L && !done) {
            e.addDrillXp(2);
            e.setMood(Mood.STRONG, 60);
            done = true;
        }
    }

    // ---------- phase beats -------------------------------------------------

    /** Phase change: reset posture and bow; the leader calls the phase, the others remember their yaw. */
    private void onPhase(WarVillager e, int phase) {
        setSquat(e, false);
        release(e);
        if (leader) {
            String key = switch (phase) {
                case 0 -> "elnofen.phrase.drill_warmup";
                case 1 -> "elnofen.phrase.drill_step";
                case 2 -> "elnofen.phrase.drill_strike";
                default -> null;
            };
            if (key != null) e.setPhrase(key, 100);
        } else {
            baseYaw = e.getYRot();
        }
    }

    private void warmup(ServerLevel level, WarVillager e, long t, Direction out) {
        if (leader) {
            if (t % 40L == 0L) {
                e.swing(InteractionHand.MAIN_HAND);
                if (t % 120L == 0L) {
                    level.playSound(null, e.blockPosition(), SoundEvents.VILLAGER_YES,
                            SoundSource.NEUTRAL, 1.0F, 0.9F);
                }
            }
        } else {
            // Crouches for the first 8 ticks of every 40.
            setSquat(e, t % 40L < 8L);
            if (t % 60L == 0L) {                    // turn sideways, alternating left and right
                baseYaw = out.getOpposite().toYRot();
                // The direction alternates each 60-tick turn: t=0 turns +90, t=60 turns -90, t=120
                // turns +90 again.
                float oblique = baseYaw + ((t / 60L) % 2L == 0L ? 90F : -90F);
                turn(e, oblique);
            } else if (t % 60L == 30L) {
                turn(e, baseYaw);
            }
            if (t % 200L == 100L) e.getJumpControl().jump();
        }
    }

    private void march(ServerLevel level, WarVillager e, long t) {
        if (leader) {
            if (t % 40L == 0L) e.swing(InteractionHand.MAIN_HAND);  // beats the marching time
        } else if (step != null) {
            // Step forward, then back to the post.
            if (t % 80L == 0L) {
                BehaviorHelper.walkToNow(e, step, 0.55F, 0);
            } else if (t % 80L == 40L) {
                BehaviorHelper.walkToNow(e, post, 0.55F, 0);
            }
        } else if (t % 40L == 20L) {                // no step spot: jump in place
            e.getJumpControl().jump();
        }
    }

    private void strikes(ServerLevel level, WarVillager e, long t) {
        if (leader) {
            if (t % 40L == 0L) {                    // the shown blow, every two seconds
                e.swing(InteractionHand.MAIN_HAND);
                level.playSound(null, e.blockPosition(), SoundEvents.VILLAGER_YES,
                        SoundSource.NEUTRAL, 1.0F, 0.9F);
            }
        } else if (e.getJob() == Job.ARCHER && e.getMainHandItem().getItem() instanceof BowItem) {
            // Archers draw and release together without firing an arrow.
            if (t % 40L == 6L && !drawing) {
                drawing = true;
                e.startUsingItem(InteractionHand.MAIN_HAND);
            } else if (t % 40L == 21L && drawing) {
                release(e);
                e.swing(InteractionHand.OFF_HAND);
                level.playSound(null, e.blockPosition(), SoundEvents.ARROW_SHOOT,
                        SoundSource.NEUTRAL, 0.5F, 1.2F);
            }
        } else {
            // Six ticks after the leader's blow at t%40 == 0.
            if (t % 40L == 6L) {                    // repeat the blow just after the leader
                e.swing(InteractionHand.MAIN_HAND);
                level.playSound(null, e.blockPosition(), SoundEvents.PLAYER_ATTACK_WEAK,
                        SoundSource.NEUTRAL, 0.5F, 1.1F);
                if (e.getRandom().nextInt(6) == 0) e.setMood(Mood.STRONG, 40);
            }
        }
    }

    private void finale(ServerLevel level, WarVillager e, long t) {
        if (leader) {
            if (t % 50L == 0L) {
                e.swing(InteractionHand.MAIN_HAND);
                level.playSound(null, e.blockPosition(), SoundEvents.VILLAGER_YES,
                        SoundSource.NEUTRAL, 1.0F, 1.0F);
            }
        } else if (t % 50L == 25L) {                // answer the leader with a show of strength
            e.setMood(Mood.STRONG, 40);
            if (t % 100L == 25L) e.swing(InteractionHand.MAIN_HAND);
        }
    }

    // ---------- primitives --------------------------------------------------

    private void turn(WarVillager e, float yaw) {
        e.setYRot(yaw);
        e.setYBodyRot(yaw);
        e.setYHeadRot(yaw);
    }

    private void setSquat(WarVillager e, boolean down) {
        // The pose is set only when it changes, so a pose set elsewhere is not overwritten every
        // tick.
        if (down != squat) {
            squat = down;
            e.setPose(down ? Pose.CROUCHING : Pose.STANDING);
        }
    }

    private void release(WarVillager e) {
        // Stops item use only for a draw this behavior began.
        if (drawing) {
            drawing = false;
            if (e.isUsingItem()) e.stopUsingItem();
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager e, long gameTime) {
        e.setAlertOverride(false);
        e.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // The pose and bow state can still be set if the run was interrupted mid-phase.
        setSquat(e, false);
        release(e);
        lead = null;
    }
}
