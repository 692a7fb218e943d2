package ru.elnofen.core.entity;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import ru.elnofen.core.ai.BoatNav;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.Vertical;
import ru.elnofen.core.ai.behavior.DescendBehavior;
import ru.elnofen.core.ai.behavior.TunnelBehavior;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Pursuit;

public class WarVillager extends PathfinderMob implements InventoryCarrier, RangedAttackMob, PlayerRideableJumping {
    private static final Logger LOGGER = LogUtils.getLogger();

    private Vec3 stuckAnchor;
    private int stuckTicks;

    /** Подозрительность к игроку, 0..100. */
    private float suspicion;
    private UUID suspectId;
    private long detectedUntil;

    /** Долгая возня на заборе/крыше → спуск. */
    private int elevatedTicks;
    /** Сколько раз срабатывал телепорт-спасение. */
    public int rescueTerrain;
    private int waterTicks;
    private int underwaterTicks;
    private boolean diving;
    private long diverUntil = -1L;
    private long climbTick = -1L;
    private int foreignRideTicks;
    private final List<BlockPos> tempWater = new java.util.ArrayList<>(3);
    private long tempWaterUntil;
    private int pitTicks;
    /**
     * Integer.MIN_VALUE means no level yet, so the first check always counts as a change.
     */
    private int pitY = Integer.MIN_VALUE;

    private int pitSteps;
    private BlockPos pitRim;
    private BlockPos pitFloor;
    private BlockPos pitRimCachePos;
    private int noPathTicks;
    private int deepTicks;
    private int deepY = Integer.MIN_VALUE;
    private final NavTuning.DigJob rescueDig = new NavTuning.DigJob();
    private BlockPos lastWalkTarget;
    private long lastWalkTargetTick = -1L;

    private void tickMovementRescue(ServerLevel level, ColonyState colony, long now) {
        if (isPassenger()) {
            stuckTicks = 0;
            stuckAnchor = null;
            waterTicks = 0;
            // A boat counts as ours if it carries the elnofen_boat tag or a crossing is under
            // way. Any other boat is left after 100 ticks, and the colony taunts.
            if (getVehicle() instanceof AbstractBoat boat) {
                boolean crossing = BoatNav.crossing(this);
                boolean ours = crossing || boat.entityTags().contains("elnofen_boat");
                if (!ours) {
                    foreignRideTicks++;
                    if (foreignRideTicks > 100) {
                        foreignRideTicks = 0;
                        stopRiding();
                        if (colony != null) ColonyManager.get().taunt(level, colony, "boat_kidnap", this, 1200L);
                    }
                } else {
                    foreignRideTicks = 0;
                }
            } else {
                foreignRideTicks = 0;
            }
            return;
        }

        // Expired placed water is removed first. A new drop needs the list empty, so only one set
        // exists at a time.
        if (!tempWater.isEmpty() && now >= tempWaterUntil) removeTempWater(level);
        if (!onGround() && fallDistance > 5.0 && getDeltaMovement().y < -0.5 && tempWater.isEmpty()
                && mlgJob(getJob()) && Economy.canWaterDrop(colony)) tryWaterDrop(level);

        if (isSleeping()) {
            stuckTicks = 0;
            stuckAnchor = null;
            waterTicks = 0;
            return;
        }

        // tickLadder returns false while a climb is still in progress, which skips all other
        // rescue this tick. True means the climb ended and normal handling goes on.
        if (ladderRim != null && !tickLadder(level, colony, now)) return;

        if (TickSlots.every(this, 2)) clearVegetationOnPath(level);
        if (tickDeepRescue(level, colony)) return;

        if (colony != null && climbTick >= 0L && TickSlots.every(this, 5)
                && Vertical.stepDown(level, colony, this, now)) return;

        // The latest walk target is kept with its tick, so a goal survives after the brain drops
        // it.
        boolean walk = getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET);
        if (walk) {
            BlockPos wp = NavTuning.walkTargetPos(this);
            if (wp != null) {
                lastWalkTarget = wp;
                lastWalkTargetTick = now;
            }
        }

        tickSwim();
        if (isInWater()) {
            waterTicks++;
            underwaterTicks = isUnderWater() ? underwaterTicks + 1 : 0;
            // After a second underwater, non-divers jump toward the surface.
            if (underwaterTicks > 20 && !diving && !isDiver()) getJumpControl().jump();

            if (underwaterTicks > 0 && tickCount % 10 == 0 && rescueFromDrowning(level, colony)) return;

            boolean chasing = walk && Pursuit.chasing(this)
                    && getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET);
            // Shore search runs every 40 ticks after 60 in water. It is skipped for divers, when
            // chasing an attack target, and when a walk target is reachable with no stall.
            // stuckTicks here is the value from the last 20-tick check.
            if (waterTicks > 60 && tickCount % 40 == 0 && !chasing && !isDiver()
                    && (!walk || NavTuning.unreachableFor(this, now) > 40L || stuckTicks >= 40)) {
                BlockPos shore = NavTuning.findShore(level, this, walk ? NavTuning.walkTargetPos(this) : null);
                if (shore != null)
                    BehaviorUtils.setWalkAndLookTargetMemories(this, shore, 0.65f, 0);
            }
            // waterTicks drops to 120 after an escape, so another try needs at least 80 more ticks
            // in water. Shore seeking stays active meanwhile.
            if (colony != null && waterTicks > 200 && !isDiver() && tickCount % 20 == 0
                    && (stuckTicks >= 60 || NavTuning.unreachableFor(this, now) > 100L)
                    && NavTuning.waterEscape(level, colony, this, now)) {
                stuckTicks = 0;
                waterTicks = 120;
            }
        } else {
            waterTicks = 0;
            underwaterTicks = 0;
        }

        if (TickSlots.every(this, 5)) {
            boolean trap = NavTuning.trapAhead(level, this);
            if ((walk && stuckTicks >= 20) || NavTuning.unreachableFor(this, now) > 10L || trap) {
                if (NavTuning.tryParkourJump(level, this)) stuckTicks = 0;
                else if (trap) {
                    getNavigation().stop();
                    getNavigation().recomputePath();
                    setMood(Mood.SURPRISED, 20);
                }
            }
        }

        // Everything below runs once per 20-tick slot, so the counters it advances grow by 20 and
        // their thresholds read as ticks: stuckTicks >= 40 means two checks in a row without
        // moving.
        if (!TickSlots.every(this, 20)) return;
        // A dive ends when its time is up or water breathing is gone.
        if (isDiver() && (now >= diverUntil || !hasEffect(MobEffects.WATER_BREATHING))) endDive();

        // floorMod keeps phase in 0..99 even if the sum goes negative. Adding the id spreads
        // colony-wide upkeep across villagers.
        int phase = Math.floorMod(tickCount + getId(), 100);
        if (colony != null && phase == 0) {
            NavTuning.tickDoors(level, colony, this, now);
            NavTuning.tickTempBlocks(level, colony, now);
            Vertical.tickTunnelFill(level, colony, now);
            NavTuning.tickSiegeStone(level, colony, now);
            if (NavTuning.DEBUG) NavTuning.debugTick(level, colony, now);
        }
        if (phase == 40) NavTuning.closeGates(level, this, false);
        // Counts checks in a row that have a walk target but no path. After two of them inside a
        // pit, the target is marked unreachable, dated one tick back.
        noPathTicks = walk && getNavigation().getPath() == null ? noPathTicks + 20 : 0;
        if (noPathTicks >= 40 && pitRim != null
                && !getBrain().hasMemoryValue(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE))
            getBrain().setMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE, now - 1L);

        int hy = DescendBehavior.heightAboveGround(level, colony, this);
        elevatedTicks = hy > 4 ? elevatedTicks + 20 : 0;

        if (tickTerrainRescue(level, colony)) return;
        if (tickUnderground(level, colony, now)) return;
        if (tickPit(level, colony, now)) return;

        BlockPos goal = null;
        if (walk) {
            goal = NavTuning.walkTargetPos(this);
        } else {
            // With no walk target, an attack target more than 2.5 blocks away (6.25 squared) is
            // the goal. Otherwise a walk target seen in the last 100 ticks is used, while
            // unreachableFor is positive.
            LivingEntity tgt = getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
            if (tgt != null && tgt.isAlive() && tgt.distanceToSqr(this) > 6.25) goal = tgt.blockPosition();
            if (goal == null && NavTuning.unreachableFor(this, now) > 0L) goal = recentWalkTarget(now, 100L);
        }
        if (goal == null) goal = pitRim;
        // No goal means idle, so standing still is not counted as stuck.
        if (goal == null) {
            stuckTicks = 0;
            stuckAnchor = null;
            return;
        }

        Vec3 pos = position();
        // Moving less than about 0.45 blocks (0.2 squared) between checks counts as standing
        // still.
        if (stuckAnchor != null && pos.distanceToSqr(stuckAnchor) < 0.2) stuckTicks += 20;
        else {
            stuckAnchor = pos;
            stuckTicks = 0;
        }
        // Escalation by time stuck: gates at 40, a built step at 60, rim escape at 160, then
        // tunnel or unstick at 300. After more than 200 ticks too high up, a drop comes as early
        // as 100.
        if (stuckTicks >= 40 && NavTuning.openGateAhead(level, this)) stuckTicks = 0;
        else if (stuckTicks >= 40 && NavTuning.seekGate(level, colony, this, goal, now)) stuckTicks = 0;
        else if (stuckTicks < 40 || !breakVegetationAhead(level, goal)) {
            if ((stuckTicks >= 60 || NavTuning.unreachableFor(this, now) > 60L)
                    && NavTuning.tryBuildStep(level, colony, this, goal, now)) {
                stuckTicks = 0;
                getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
            } else if (stuckTicks >= 160 && pitRim != null && NavTuning.rimEscape(level, colony, this, goal)) {
                stuckTicks = 0;
                getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
                onPitExit(level, colony, now);
            } else {
                boolean tooHigh = elevatedTicks > 200 && hy > 4 && !heightAllowed(now);
                if (stuckTicks >= 300 || (tooHigh && stuckTicks >= 100)) {
                    if (TunnelBehavior.allowed(level, this, colony)
                            && TunnelBehavior.canStart(level, this, colony)) {
                        // дальше выручает подкоп
                    } else if (tooHigh) {
                        if (DescendBehavior.drop(level, this)) {
                            stuckTicks = 0;
                            elevatedTicks = 0;
                        }
                    } else if (NavTuning.unstick(level, colony, this, goal, now)) stuckTicks = 0;
                }
            }
        }
    }

    /**
     * Counts stuck checks while under a building at a steady Y. After 200 ticks it tries a door
     * escape. A failure sets the counter to 100, so the next try comes 100 ticks later.
     */
    private boolean tickUnderground(ServerLevel level, ColonyState colony, long now) {
        if (colony == null || isInWater() || !onGround()) {
            deepTicks = 0;
            return false;
        }
        BlockPos pos = blockPosition();
        if (!ColonyManager.isLoaded(level, pos)) {
            deepTicks = 0;
            return false;
        }
        Building inB = NavTuning.buildingUnder(colony, pos);
        if (inB == null) {
            deepTicks = 0;
            deepY = Integer.MIN_VALUE;
            return false;
        }
        // A new Y restarts counting, and this check itself is not counted.
        if (pos.getY() != deepY) {
            deepY = pos.getY();
            deepTicks = 0;
            return false;
        }

        boolean stuck = NavTuning.unreachableFor(this, now) > 0L || stuckTicks >= 40 || isPanicking();
        if (!stuck) {
            deepTicks = 0;
            return false;
        }
        deepTicks += 20;
        if (deepTicks < 200) return false;
        if (NavTuning.doorEscape(level, colony, this, inB)) {
            deepTicks = 0;
            deepY = Integer.MIN_VALUE;
            stuckTicks = 0;
            getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
            return true;
        }
        deepTicks = 100;
        return false;
    }

    private BlockPos ladderRim;
    private Direction ladderWall;
    private long ladderUntil = -1L;

    /**
     * until is an absolute game time, and the climb is abandoned once it is reached.
     */
    public void startLadderClimb(BlockPos rim, Direction wall, long until) {
        ladderRim = rim;
        ladderWall = wall;
        ladderUntil = until;
    }

    private boolean tickLadder(ServerLevel level, ColonyState colony, long now) {

        if (now < ladderUntil && NavTuning.tickLadderClimb(level, this, ladderRim, ladderWall)) {
            return false;
        }
        boolean out = blockPosition().getY() >= ladderRim.getY();
        if (NavTuning.DEBUG) LOGGER.info("elnofen[debug] {}: {} лестница — {}", colony,
                getVillagerName(), out ? "вылез" : "не долез, дальше по-старому");
        ladderRim = null;
        ladderWall = null;
        if (out) onPitExit(level, colony, now);
        return true;
    }

    /**
     * Rim and floor are copied before the pit state is cleared, since the fill request needs both.
     * The state is reset even with no colony or a destroyed one; only the taunt and the fill are
     * skipped.
     */
    private void onPitExit(ServerLevel level, ColonyState colony, long now) {
        BlockPos rim = pitRim;
        BlockPos floor = pitFloor;
        pitTicks = 0;
        pitSteps = 0;
        pitRim = null;
        pitFloor = null;
        pitY = Integer.MIN_VALUE;
        rescueDig.reset(level, this);
        if (colony == null || colony.destroyed) return;
        ColonyManager.get().taunt(level, colony, "pit_out", this, 600L);
        if (rim != null && floor != null)
            ru.elnofen.core.colony.GroundKeeper.queuePitFill(level, colony,
                    ColonyManager.get().runtime(colony), floor, rim.getY());
    }

    private BlockPos pitRimCache;
    private long pitRimCacheUntil = -1L;

    /**
     * Cached per block position. A null rim is reused for 100 ticks and a found rim for 40.
     * Stepping onto another block forces a fresh lookup.
     */
    private BlockPos belowRimCached(ServerLevel level, ColonyState colony, long now) {
        BlockPos pos = blockPosition();
        if (now < pitRimCacheUntil && pos.equals(pitRimCachePos)) return pitRimCache;
        BlockPos rim = NavTuning.belowRim(level, colony, this, NavTuning.walkTargetPos(this));
        pitRimCachePos = pos;
        pitRimCache = rim;
        pitRimCacheUntil = now + (rim == null ? 100L : 40L);
        return rim;
    }

    private boolean tickPit(ServerLevel level, ColonyState colony, long now) {
        boolean digging = colony != null
                && ColonyManager.get().runtime(colony).tunnelUntil.containsKey(getId());
        if (isInWater() || digging) {
            if (pitTicks > 0) rescueDig.reset(level, this);
            pitTicks = 0;
            pitSteps = 0;
            return false;
        }
        if (!onGround()) return false;
        boolean inside = NavTuning.inPit(level, this);
        boolean check = inside || NavTuning.unreachableFor(this, now) > 40L
                || stuckTicks >= 40 || pitTicks > 0;
        // pitRim is rewritten on every call and becomes null when no check is due. The main loop
        // uses it as a fallback goal and to mark the walk target unreachable.
        pitRim = check ? belowRimCached(level, colony, now) : null;
        inside |= pitRim != null;
        boolean moat = !inside && NavTuning.inMoat(level, colony, this);
        if (!inside && !moat) {
            if (pitTicks > 0) rescueDig.reset(level, this);
            pitTicks = 0;
            pitSteps = 0;
            return false;
        }
        BlockPos here = blockPosition();
        // Changing level inside the pit restarts the count and the dig job.
        if (here.getY() != pitY) {
            pitY = here.getY();
            pitTicks = 0;
            rescueDig.reset(level, this);
        }
        pitFloor = here;
        pitTicks += 20;
        // Wait 60 ticks at one floor level before acting. Without signs of being stuck, wait until
        // 200.
        if (pitTicks < 60) return false;
        boolean stuck = NavTuning.unreachableFor(this, now) > 0L || stuckTicks >= 40;
        if (!stuck && pitTicks < 200) return false;

        BlockPos goal = NavTuning.walkTargetPos(this);
        if (goal == null) {
            LivingEntity t = getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
            if (t != null && t.isAlive()) goal = t.blockPosition();
        }
        if (goal == null) goal = pitRim;

        // At most 6 successful climb steps (results 2 or 3) per pit, and any non-zero result ends
        // the tick. In a moat, climbing is skipped and only rimEscape is tried.
        if (!moat && pitSteps < 6 && colony != null) {
            int r = NavTuning.climbOut(level, colony, this, goal, now);
            if (r == 2 || r == 3) {
                pitSteps++;
                stuckTicks = 0;
                getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
            }
            if (r != 0) return true;
        }
        if (pitTicks >= 160 && (stuck || moat) && NavTuning.rimEscape(level, colony, this, goal)) {
            stuckTicks = 0;
            getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
            onPitExit(level, colony, now);
            return true;
        }
        return false;
    }

    /**
     * Runs when standing on passable vegetation more than 2 blocks above the column's ground top.
     * It teleports to the nearest lower standable spot within 3 blocks horizontally.
     */
    private boolean tickTerrainRescue(ServerLevel level, ColonyState colony) {
        BlockPos pos = blockPosition();
        if (!ColonyManager.isLoaded(level, pos)) return false;
        BlockPos under = pos.below();
        BlockState uState = level.getBlockState(under);
        if (!onGround() || !passableVegetation(uState)) return false;
        int groundY = ru.elnofen.core.colony.TownPlanner.groundTop(level, pos.getX(), pos.getZ());
        if (pos.getY() - groundY <= 2) return false;
        BlockPos best = null;
        // Rings grow outward from r = 0, the villager's own column. Only the border of each square
        // is scanned, so r = 2 covers 16 cells. The first hit wins: break leaves the dz loop, and
        // the best == null tests stop the rest.
        for (int r = 0; r <= 3 && best == null; r++) {
            for (int dx = -r; dx <= r && best == null; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    int gy1 = ru.elnofen.core.colony.TownPlanner.groundTop(level, pos.getX() + dx, pos.getZ() + dz) + 1;
                    BlockPos cand = new BlockPos(pos.getX() + dx, gy1, pos.getZ() + dz);
                    if (gy1 < pos.getY() && ColonyManager.standable(level, cand)) {
                        best = cand;
                        break;
                    }
                }
            }
        }
        if (best == null) return false;
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, under, Block.getId(uState));
        getNavigation().stop();
        teleportTo(best.getX() + 0.5, best.getY(), best.getZ() + 0.5);
        rescueTerrain++;
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
        setMood(Mood.TIRED, 40);
        return true;
    }

    private boolean breakVegetationAhead(ServerLevel level, BlockPos goal) {
        BlockPos pos = blockPosition();
        Vec3 here = position();
        Direction dir = getDirection();
        Vec3 g = Vec3.atCenterOf(goal);
        // Within 1 block of the goal's centre, the current facing is kept.
        if (g.distanceToSqr(here) > 1.0)
            dir = Direction.getApproximateNearest(g.x - here.x, 0, g.z - here.z);
        // The order sets priority: ahead, head height ahead, above the head, ahead at that height,
        // then two blocks ahead.
        java.util.List<BlockPos> cands = new java.util.ArrayList<>(java.util.List.of(
                pos.relative(dir), pos.relative(dir).above(), pos.above(2),
                pos.relative(dir).above(2), pos.relative(dir, 2), pos.relative(dir, 2).above()));
        // The other sides are checked last, at feet and head height.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (d == dir) continue;
            cands.add(pos.relative(d));
            cands.add(pos.relative(d).above());
        }
        for (BlockPos cell : cands) {
            if (!ColonyManager.isLoaded(level, cell)) continue;
            BlockState state = level.getBlockState(cell);
            if (!passableVegetation(state)) continue;
            // Only the first match is broken, with no drops.
            level.destroyBlock(cell, false, this);
            swing(InteractionHand.MAIN_HAND);
            stuckTicks = 0;
            return true;
        }
        return false;
    }

    public boolean isPlayerDetected(Player p) {
        // True only for the current suspect, and only before detectedUntil in game time.
        return p != null && p.getUUID().equals(suspectId) && detectedUntil > level().getGameTime();
    }

    public boolean suspectIs(Player p) {
        return p != null && p.getUUID().equals(suspectId);
    }

    public float suspicion() {
        return suspicion;
    }

    public void resetSuspicion() {
        suspicion = 0;
        suspectId = null;
        detectedUntil = -1;
    }

    public void alertedBy(Player p, long now) {
        suspectId = p.getUUID();
        suspicion = Math.max(suspicion, 70.0F);
        getLookControl().setLookAt(p, 30.0f, 30.0f);
        if (!isSleeping()) setMood(Mood.QUESTION, 40);
    }

    public void detectNow(Player p, long now) {
        suspectId = p.getUUID();
        suspicion = 100;
        // Detection lasts 200 ticks, which is 10 seconds.
        detectedUntil = now + 200L;
    }

    public void loseTrack() {
        // Caps suspicion at the level alertedBy raises it to and keeps suspectId, so suspectIs
        // stays true.
        suspicion = Math.min(suspicion, 70.0F);
        detectedUntil = -1;
    }

    /**
     * Anything within 1.5 blocks eye to eye is seen whatever the facing.
     */
    public boolean inFieldOfView(Entity e, double halfAngle) {
        Vec3 to = e.getEyePosition().subtract(getEyePosition());
        return to.lengthSqr() < 1.5 * 1.5 || facing(e, halfAngle);
    }

    /**
     * Only horizontal directions are compared. halfAngle is in degrees: 60 gives cos 0.5, a
     * 120-degree cone. Looking straight up or down, or a target straight above or below, counts as
     * facing.
     */
    public boolean facing(Entity e, double halfAngle) {
        Vec3 to = e.getEyePosition().subtract(getEyePosition());
        Vec3 look = getViewVector(1.0F);
        Vec3 look2 = new Vec3(look.x, 0, look.z);
        Vec3 to2 = new Vec3(to.x, 0, to.z);
        if (look2.lengthSqr() < 1.0E-4 || to2.lengthSqr() < 1.0E-4) return true;
        return look2.normalize().dot(to2.normalize()) >= Math.cos(Math.toRadians(halfAngle));
    }
}
