/*
 * Runs patrol duty for armed colonists as a brain behavior. start either attaches the villager
 * behind a nearby patrol leader at night, or picks its own route: a rampart walk reached by
 * ladder, an outer ring beyond the moat, or a ring inside the outermost wall that includes tower
 * posts. tick walks the waypoints in order of their angle around the altar and pauses at each one
 * to look out and report. On rampart routes it also runs a small ladder state machine to climb up,
 * walk the wall and climb back down. The colony runtime sets patrolUntil and patrolLeaders record
 * who is patrolling and who can be followed; start adds the villager to them, stop removes it, and
 * maxPatrols caps how many patrols run at once.
 */
package ru.elnofen.core.ai.behavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Sighting;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.colony.WarMachine;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.StructurePlan;

public final class PatrolBehavior extends Behavior<WarVillager> {

    /**
     * Waypoints sorted by angle around the altar, so stepping index forward circles the colony;
     * index always points into this list while a route is being walked.
     */
    private final List<BlockPos> route = new ArrayList<>();
    /**
     * Maps a tower post to a gate point within 5 blocks horizontally. Only route() fills it, so
     * moat and rampart routes never make peek detours.
     */
    private final Map<BlockPos, BlockPos> peeks = new HashMap<>();
    /**
     * Current detour target. While it is non-null, tick walks to it instead of the waypoint, and
     * arriving there pauses 30 ticks instead of 60 or 80.
     */
    private BlockPos peek;
    private int index;
    /**
     * pause counts down the ticks spent standing at a reached point. stuck holds the no-progress
     * count from BehaviorHelper.stuckTicks, and canStillUse ends the patrol once it reaches 300.
     */
    private int pause, stuck;
    /**
     * A one-element array so that BehaviorHelper.stuckTicks can read and replace the last recorded
     * position.
     */
    private final Vec3[] lastPos = new Vec3[1];
    private WarVillager leader;
    /**
     * reported makes report run once per pause. done ends the behavior at the next canStillUse.
     * outer marks a moat route, which ends when it gets dark. rampart marks a wall-top route.
     */
    private boolean reported, done, outer, rampart;
    /**
     * Ladder phase: 0 walks to the ladder bottom, 1 climbs up, 2 walks the wall route, 3 walks
     * back to the rim and 4 climbs down. Any other value ends the patrol.
     */
    private int climb;
    /**
     * Game-time deadline for phase 1 (up) and phase 4 (down); passing it sets done.
     */
    private long climbUntil;
    /**
     * Set as a side effect of rampartRoute for the ladder it chose. ladderWall is the side
     * opposite the ladder's FACING, where the wall is.
     */
    private BlockPos ladderBottom, ladderRim;
    private Direction ladderWall;
    /**
     * entry is the first waypoint index walked; laps counts how often next() has come back to it.
     */
    private int entry, laps;
    /**
     * Starts far in the past so the first sighting passes the 60-tick throttle in watchOut.
     */
    private long lastReport = -1000L;

    /**
     * A wall plan with fewer settled walk points than this yields no rampart route.
     */
    private static final int RAMPART_MIN_POINTS = 4;
    /**
     * Maximum horizontal distance from a ladder's rim to some walk point for that ladder to count
     * as reaching the rampart.
     */
    private static final int RAMPART_LADDER_REACH = 10;

    public PatrolBehavior() {
        // Starts only when there is no attack target, and runs 600 to 2400 ticks. start also
        // records a 2400-tick patrolUntil entry.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 600, 2400);
    }

    /**
     * Only these five jobs patrol, and the same test caps the count in maxPatrols.
     */
    private static boolean applies(WarVillager body) {
        Job job = body.getJob();
        return job == Job.GUARD || job == Job.KNIGHT || job == Job.CAPTAIN
                || job == Job.ADVENTURER || job == Job.ARCHER;
    }

    /**
     * Picks the functional wall of level 2 or higher with the largest ring radius. On equal radius
     * the earlier building is kept.
     */
    static Building rampartWall(ColonyState colony) {
        Building pick = null;
        for (Building b : colony.buildings) {
            if (b.type != BuildingType.WALL || b.level < 2 || !b.isFunctional()) continue;
            if (pick == null || TownPlanner.ringRadius(colony, b) > TownPlanner.ringRadius(colony, pick)) {
                pick = b;
            }
        }
        return pick;
    }

    public static boolean patrolling(ColonyState colony, WarVillager body) {
        return colony != null && ColonyManager.get().runtime(colony).patrolUntil.containsKey(body.getId());
    }

    /**
     * Allows half the eligible guards, rounded down, but at least one if any exist: 0 gives 0, 1
     * gives max(1,0)=1, 3 gives 1, 5 gives 2.
     */
    public static int maxPatrols(List<WarVillager> alive) {
        int guards = 0;
        for (WarVillager w : alive) if (applies(w)) guards++;
        return Math.max(Math.min(guards, 1), guards / 2);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        // Checked only on one brain tick in 20, then passed with a 1-in-6 chance, so villagers do
        // not all start at once.
        if (body.brainTicks() % 20 != 11) return false;
        if (!applies(body) || body.isRetreating() || body.isPanicking() || body.needsDeposit()
                || BehaviorHelper.busy(body)) return false;
        ColonyState colony = ColonyManager.colonyOf(body);
        long now = level.getGameTime();
        if (colony == null || colony.destroyed || colony.warActive() || colony.alarmActive(now)
                || body.isAlertOverride()) return false;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        int id = body.getId();
        // Squad members and villagers holding a guard post keep those duties instead.
        if (rt.squadLeaderId == id || rt.squadMembers.contains(id)
                || GuardPosts.postOf(rt, body) != null) return false;
        // Archers patrol only on ramparts, so without a rampart wall there is nothing for them to
        // do.
        if (body.getJob() == Job.ARCHER && rampartWall(colony) == null) return false;
        if (rt.patrolActive(now) >= maxPatrols(ColonyManager.get().aliveMembers(level, colony))) return false;
        return body.getRandom().nextInt(6) == 0;
    }

    /**
     * Uses the first functional moat. Each causeway point is projected onto a ring 3 blocks beyond
     * the moat radius, and evenly spaced ring points fill the gaps; without at least one causeway
     * point the route stays empty.
     */
    static List<BlockPos> moatRoute(ServerLevel level, ColonyState colony) {
        Building moat = null;
        for (Building b : colony.buildings) {
            if (b.type == BuildingType.MOAT && b.isFunctional()) { moat = b; break; }
        }
        if (moat == null) return List.of();
        StructurePlan plan = ColonyManager.get().cachedPlan(colony, moat);
        if (plan == null) return List.of();
        BlockPos altar = colony.altarPos;
        int ring = TownPlanner.ringRadius(colony, moat) + 3;
        List<BlockPos> bridges = plan.points("causeway");
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos bridge : bridges) {
            BlockPos p = ringPoint(level, colony, bridge.getX(), bridge.getZ());
            if (p != null) out.add(p);
        }
        if (out.isEmpty()) return List.of();
        // Point count scales with the radius: ring 12 gives 12*2/3 = 8, and ring 30 gives 20,
        // clamped to 14.
        int n = Mth.clamp(ring * 2 / 3, 8, 14);
        for (int i = 0; i < n; i++) {
            double angle = i * (2 * Math.PI / n);
            int x = altar.getX() + (int) Math.round(ring * Math.cos(angle));
            int z = altar.getZ() + (int) Math.round(ring * Math.sin(angle));
            BlockPos p = ringPoint(level, colony, x, z);
            // Skips samples within 4 blocks of a point already taken, so causeway points win over
            // nearby ring samples.
            if (p == null || nearestFlat(out, p, 4) != null) continue;
            out.add(p);
        }
        // atan2 runs from -π to π, so this sort orders points around the altar and walking by
        // index circles it.
        out.sort((a, b) -> Double.compare(
                Math.atan2(a.getZ() - altar.getZ(), a.getX() - altar.getX()),
                Math.atan2(b.getZ() - altar.getZ(), b.getX() - altar.getX())));
        return out;
    }

    /**
     * Builds a ring 2 blocks inside the outermost functional wall, or inside the planned wall
     * radius if there is none, and swaps in tower posts wherever a ring sample falls near one. The
     * tower-to-gate pairs are written into peeks when peeks is non-null.
     */
    static List<BlockPos> route(ServerLevel level, ColonyState colony, Map<BlockPos, BlockPos> peeks) {
        BlockPos altar = colony.altarPos;
        Building wall = null;
        for (Building b : colony.buildings) {
            if (b.type != BuildingType.WALL || !b.isFunctional()) continue;
            if (wall == null || TownPlanner.ringRadius(colony, b) > TownPlanner.ringRadius(colony, wall)) wall = b;
        }
        // Never smaller than 6: a wall radius of 20 gives 18, and a radius of 7 gives 6.
        int ring = Math.max(6, (wall != null ? TownPlanner.ringRadius(colony, wall)
                : TownPlanner.wallRadius(colony)) - 2);

        List<BlockPos> towers = new ArrayList<>();
        Map<BlockPos, BlockPos> towerPeek = new HashMap<>();
        // A post counts as a tower only if the plan is loaded, a gate lies within 5 blocks
        // horizontally, and the post is less than 3 blocks above that gate.
        if (wall != null && ColonyManager.planLoaded(level, colony, wall)) {
            StructurePlan plan = ColonyManager.get().plan(level, colony, wall);
            List<BlockPos> gates = plan.points("gate");
            for (BlockPos tower : plan.points("post")) {
                BlockPos peekFrom = nearestFlat(gates, tower, 5);
                if (peekFrom == null || tower.getY() - peekFrom.getY() >= 3) continue;
                towers.add(tower);
                towerPeek.put(tower, peekFrom);
            }
        }

        // Between 8 and 12 samples, fewer than the moat route allows.
        int n = Mth.clamp(ring * 2 / 3, 8, 12);
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double angle = i * (2 * Math.PI / n);
            int x = altar.getX() + (int) Math.round(ring * Math.cos(angle));
            int z = altar.getZ() + (int) Math.round(ring * Math.sin(angle));
            // A sample within 6 blocks of a tower is replaced by that tower, and the tower is
            // added only once.
            BlockPos tower = nearestFlat(towers, new BlockPos(x, altar.getY(), z), 6);
            if (tower != null) {
                if (!out.contains(tower)) out.add(tower);
                continue;
            }
            BlockPos p = ringPoint(level, colony, x, z);
            // If the ring spot is unusable, the spot 2 blocks further in is tried once.
            if (p == null) {
                p = ringPoint(level, colony,
                        altar.getX() + (int) Math.round((ring - 2) * Math.cos(angle)),
                        altar.getZ() + (int) Math.round((ring - 2) * Math.sin(angle)));
            }
            if (p != null) out.add(p);
        }
        // Towers far from every sample are still added, so each qualifying tower is on the route.
        for (BlockPos tower : towers) {
            if (!out.contains(tower)) out.add(tower);
        }
        if (peeks != null) {
            for (BlockPos tower : towers) peeks.put(tower, towerPeek.get(tower));
        }
        out.sort((a, b) -> Double.compare(
                Math.atan2(a.getZ() - altar.getZ(), a.getX() - altar.getX()),
                Math.atan2(b.getZ() - altar.getZ(), b.getX() - altar.getX())));
        return out;
    }

    /**
     * Settles each plan "walk" point at its own height, one above or one below, and drops points
     * standing on fluid. It then picks the ladder whose bottom is nearest the villager among
     * ladders whose rim reaches the walk, and stores that ladder in the ladder fields.
     */
    private List<BlockPos> rampartRoute(ServerLevel level, ColonyState colony, WarVillager body) {
        Building wall = rampartWall(colony);
        if (wall == null || !ColonyManager.planLoaded(level, colony, wall)) return List.of();
        StructurePlan plan = ColonyManager.get().plan(level, colony, wall);

        List<BlockPos> walk = new ArrayList<>();
        for (BlockPos p : plan.points("walk")) {
            BlockPos top = GuardPosts.settleHigh(level, p);
            if (top == null) top = GuardPosts.settleHigh(level, p.above());
            if (top == null) top = GuardPosts.settleHigh(level, p.below());
            if (top == null || !level.getFluidState(top.below()).isEmpty()) continue;
            walk.add(top);
        }
        if (walk.size() < RAMPART_MIN_POINTS) return List.of();

        // Ladders are keyed by column (x, z, with y zeroed), and each maps to a {bottom, top}
        // pair.
        Map<Long, BlockPos[]> ladders = new HashMap<>();
        Map<Long, Direction> ladderFacing = new HashMap<>();
        List<BlockPos> tagged = plan.points("ladder");
        if (!tagged.isEmpty()) {
            // Tagged points are taken as bottoms checked in the world, and the top is found by
            // climbing at most 16 ladder blocks upward.
            for (BlockPos ladder : tagged) {
                if (!ColonyManager.isLoaded(level, ladder)) continue;
                BlockState state = level.getBlockState(ladder);
                if (!state.is(Blocks.LADDER)) continue;
                BlockPos top = ladder;
                while (top.getY() - ladder.getY() < 16
                        && level.getBlockState(top.above()).is(Blocks.LADDER)) top = top.above();
                long key = BlockPos.asLong(ladder.getX(), 0, ladder.getZ());
                ladders.put(key, new BlockPos[] { ladder, top });
                ladderFacing.put(key, state.getValue(LadderBlock.FACING));
            }
        } else {
            // Without tags, the plan's own ladder blocks are grouped by column, widening each span
            // to the lowest and highest y.
            for (PlannedBlock pb : plan.blocks()) {
                BlockState state = pb.state();
                if (!state.is(Blocks.LADDER)) continue;
                BlockPos ladder = pb.pos();
                long key = BlockPos.asLong(ladder.getX(), 0, ladder.getZ());
                BlockPos[] span = ladders.get(key);
                if (span == null) {
                    ladders.put(key, new BlockPos[] { ladder, ladder });
                    ladderFacing.put(key, state.getValue(LadderBlock.FACING));
                } else {
                    if (ladder.getY() < span[0].getY()) span[0] = ladder;
                    if (ladder.getY() > span[1].getY()) span[1] = ladder;
                }
            }
        }
        BlockPos bottom = null;
        double best = Double.MAX_VALUE;
        int reach = RAMPART_LADDER_REACH * RAMPART_LADDER_REACH;
        for (var entry : ladders.entrySet()) {
            BlockPos[] span = entry.getValue();
            BlockPos top = span[1];
            // The ladder must be at least 3 blocks tall (top minus bottom of 2 or more), and its
            // top must still be a ladder in the world.
            if (top.getY() - span[0].getY() < 2 || !ColonyManager.isLoaded(level, top)
                    || !level.getBlockState(top).is(Blocks.LADDER)) continue;
            Direction facing = ladderFacing.get(entry.getKey());
            // The rim is the standing spot on the wall side, one block above the ladder top, or
            // two above if the first does not settle.
            BlockPos rim = GuardPosts.settleHigh(level, top.above().relative(facing.getOpposite()));
            if (rim == null) rim = GuardPosts.settleHigh(level, top.above(2).relative(facing.getOpposite()));
            if (rim == null) continue;
            boolean reaches = false;
            for (BlockPos wp : walk) {
                int dx = wp.getX() - rim.getX(), dz = wp.getZ() - rim.getZ();
                // Within RAMPART_LADDER_REACH horizontally and 3 blocks vertically of some walk
                // point.
                if (dx * dx + dz * dz <= reach && Math.abs(wp.getY() - rim.getY()) <= 3) { reaches = true; break; }
            }
            if (!reaches) continue;
            // The ladder fields change only when a closer bottom is found, so they end up
            // describing the chosen ladder.
            double d = span[0].distSqr(body.blockPosition());
            if (d < best) {
                best = d;
                bottom = span[0];
                ladderBottom = span[0];
                ladderRim = rim;
                ladderWall = facing.getOpposite();
            }
        }
        if (bottom == null) return List.of();

        BlockPos altar = colony.altarPos;
        walk.sort((a, b) -> Double.compare(
                Math.atan2(a.getZ() - altar.getZ(), a.getX() - altar.getX()),
                Math.atan2(b.getZ() - altar.getZ(), b.getX() - altar.getX())));
        return walk;
    }

    /**
     * Returns null if the chunk is absent, no standing spot settles above the ground top, the spot
     * sits on fluid, or a building not destroyed passes contains(p, 1, 12).
     */
    static BlockPos ringPoint(ServerLevel level, ColonyState colony, int x, int z) {
        if (!level.hasChunk(x >> 4, z >> 4)) return null;
        BlockPos p = GuardPosts.settle(level, new BlockPos(x, TownPlanner.groundTop(level, x, z) + 1, z));
        if (p == null || !level.getFluidState(p.below()).isEmpty()) return null;
        for (Building b : colony.buildings) {
            if (b.state != Building.State.DESTROYED && b.contains(p, 1, 12)) return null;
        }
        return p;
    }

    /**
     * Horizontal-only nearest point within r, inclusive. On equal distance the later point wins,
     * since only a greater distance is skipped.
     */
    private static BlockPos nearestFlat(List<BlockPos> pts, BlockPos p, double r) {
        BlockPos best = null;
        double bd = r * r;
        for (BlockPos t : pts) {
            double dx = t.getX() - p.getX(), dz = t.getZ() - p.getZ();
            double d = dx * dx + dz * dz;
            if (d > bd) continue;
            bd = d;
            best = t;
        }
        return best;
    }

    /**
     * Returns the first registered leader, in iteration order, that is not this villager, is alive
     * and is within 24 blocks.
     */
    private static WarVillager findLeader(ServerLevel level, ColonyRuntime rt, WarVillager body) {
        for (Integer id : rt.patrolLeaders) {
            if (id == body.getId()) continue;
            if (!(level.getEntity(id) instanceof WarVillager w) || !w.isAlive()) continue;
            if (w.distanceToSqr(body) < 24 * 24) return w;
        }
        return null;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long time) {
        ColonyState colony = ColonyManager.colonyOf(body);
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        done = false;
        stuck = 0;
        pause = 0;
        peek = null;
        outer = false;
        reported = false;
        rampart = false;
        climb = 0;
        laps = 0;
        ladderBottom = null;
        ladderRim = null;
        ladderWall = null;
        lastPos[0] = body.position();
        Job job = body.getJob();
        // Only non-archers at night look for a leader to follow; followers get no route of their
        // own.
        leader = level.isDarkOutside() && job != Job.ARCHER ? findLeader(level, rt, body) : null;
        // Registered before any route is chosen. If done is set below, canStillUse fails and stop
        // removes the entry again.
        rt.patrolUntil.put(body.getId(), time + 2400L);
        route.clear();
        peeks.clear();
        body.setOnDuty(true);
        if (leader == null) {
            // Archers always try the rampart, and guards try it half the time when a rampart wall
            // exists.
            if (job == Job.ARCHER
                    || (job == Job.GUARD && body.getRandom().nextBoolean() && rampartWall(colony) != null)) {
                route.addAll(rampartRoute(level, colony, body));
                rampart = !route.isEmpty();
            }
            if (route.isEmpty() && job == Job.ARCHER) {
                done = true;
                return;
            }
            // During the day, 1 in 3 patrols without a rampart route try the moat ring.
            if (route.isEmpty() && !level.isDarkOutside() && body.getRandom().nextInt(3) == 0) {
                route.addAll(moatRoute(level, colony));
                outer = !route.isEmpty();
            }
            if (route.isEmpty()) route.addAll(route(level, colony, peeks));
            if (route.isEmpty()) {
                done = true;
                return;
            }
            // Only villagers walking their own route become leaders that others can follow.
            rt.patrolLeaders.add(body.getId());
            index = 0;
            double best = Double.MAX_VALUE;
            // For rampart routes the nearest waypoint is measured from the rim, where the villager
            // steps onto the wall.
            BlockPos from = rampart ? ladderRim : body.blockPosition();
            for (int i = 0; i < route.size(); i++) {
                double d = route.get(i).distSqr(from);
                if (d < best) {
                    best = d;
                    index = i;
                }
            }
            entry = index;
            // A rampart patrol begins in ladder phase 0, heading for the ladder bottom.
            if (rampart) BehaviorHelper.walkToNow(body, ladderBottom, 0.55f, 0);
            else BehaviorHelper.walkToNow(body, route.get(index), 0.55f, 1);
            if (body.getRandom().nextInt(6) == 0) {
                ColonyManager.get().taunt(level, colony, rampart ? "patrol_wall" : "patrol", body, 2400L);
            }
        }
        if (body.getRandom().nextInt(3) == 0) body.setMood(ru.elnofen.core.entity.Mood.EYE, 40);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long time) {
        ColonyState colony = ColonyManager.colonyOf(body);
        // A follower keeps going only while its leader is alive and still registered, which stops
        // once the leader's stop runs.
        if (done || !applies(body) || body.isRetreating() || body.isPanicking()
                || BehaviorHelper.busy(body) || stuck >= 300) return false;
        if (colony == null || colony.destroyed || colony.warActive() || colony.alarmActive(time)
                || body.isAlertOverride()) return false;
        if (outer && level.isDarkOutside()) return false;
        if (leader == null) return !route.isEmpty();
        return leader.isAlive() && ColonyManager.get().runtime(colony).patrolLeaders.contains(leader.getId());
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long time) {
        body.setOnDuty(true);
        if (TickSlots.every(body, 200)) body.setMood(ru.elnofen.core.entity.Mood.EYE, 40);
        if (leader != null) {
            follow(body);
            return;
        }
        // Every ladder phase except 2 (walking the wall) is handled in tickLadder.
        if (rampart && climb != 2) {
            tickLadder(level, body, time);
            return;
        }
        if (rampart && body.brainTicks() % 20 == 0) body.allowHeight(60);
        BlockPos wp = route.get(index);
        BlockPos target = peek != null ? peek : wp;
        if (pause > 0) {
            pause--;
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            // Navigation is stopped only every fifth tick of the pause.
            if (pause % 5 == 0) body.getNavigation().stop();
            if (rampart) {
                watchOut(level, body, target, time);
            } else if (pause % 20 == 0) {
                float a = body.getRandom().nextFloat() * Mth.TWO_PI;
                body.getLookControl().setLookAt(body.getX() + Mth.cos(a) * 8, body.getEyeY(),
                        body.getZ() + Mth.sin(a) * 8);
            }
            if (!reported) {
                reported = true;
                report(level, body, target, time);
            }
            // When the pause runs out, the villager moves on to the peek detour or the next
            // waypoint.
            if (pause == 0) advance(body, wp);
            return;
        }
        // Arriving within 2.5 blocks starts a pause of 30 ticks at a peek, 80 on a rampart or 60
        // on the ground.
        if (body.blockPosition().closerThan(target, 2.5)) {
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            body.getNavigation().stop();
            pause = peek != null ? 30 : (rampart ? 80 : 60);
            reported = false;
            return;
        }
        stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
        // After 100 stuck ticks the current target is skipped, and any peek detour is abandoned.
        if (stuck >= 100) {
            stuck = 0;
            lastPos[0] = body.position();
            if (peek != null) peek = null;
            next(body);
            return;
        }
        BehaviorHelper.walkTo(body, target, 0.55f, 1);
    }

    /**
     * Every 20 pause ticks it scans 32 blocks for a threat, looks at it and files a sighting at
     * most once per 60 ticks, and then skips the outward look. Otherwise every 10 ticks it looks
     * 12 blocks outward, in the direction from the altar toward the point.
     */
    private void watchOut(ServerLevel level, WarVillager body, BlockPos point, long time) {
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null) return;
        if (pause % 20 == 0) {
            body.allowHeight(60);
            ServerPlayer threat = LookoutBehavior.watch(level, body, colony, 32.0, time);
            if (threat != null) {
                body.getLookControl().setLookAt(threat, 30, 30);
                if (time - lastReport >= 60) {
                    lastReport = time;
                    Sighting.lookout(level, colony, body, threat, time);
                    body.setMood(ru.elnofen.core.entity.Mood.ALERT, 40);
                }
                return;
            }
        }
        if (pause % 10 == 0) {
            Direction out = TownPlanner.facingToward(colony.altarPos.getX(), colony.altarPos.getZ(), point);
            BlockPos far = point.relative(out, 12);
            body.getLookControl().setLookAt(far.getX() + 0.5, body.getEyeY(), far.getZ() + 0.5);
        }
    }

    private void tickLadder(ServerLevel level, WarVillager body, long time) {
        if (body.brainTicks() % 20 == 0) body.allowHeight(60);
        BlockPos me = body.blockPosition();
        switch (climb) {
            case 0 -> {
                double dx = ladderBottom.getX() + 0.5 - body.getX();
                double dz = ladderBottom.getZ() + 0.5 - body.getZ();
                // Close enough means within 1.5 blocks horizontally and 2 vertically. The climb is
                // then started with a 140-tick limit, and this phase waits 160 ticks.
                if (dx * dx + dz * dz <= 1.5 * 1.5
                        && Math.abs(me.getY() - ladderBottom.getY()) <= 2) {
                    body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                    body.getNavigation().stop();
                    body.startLadderClimb(ladderRim, ladderWall, time + 140);
                    climb = 1;
                    climbUntil = time + 160;
                    return;
                }
                stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
                // Failing to reach the ladder for 200 ticks ends the patrol.
                if (stuck >= 200) {
                    done = true;
                    return;
                }
                BehaviorHelper.walkTo(body, ladderBottom, 0.55f, 0);
            }
            case 1 -> {
                // The climb counts as done once the villager is on the ground at or above the rim
                // height, and the wall walk starts at the entry waypoint.
                if (body.onGround() && me.getY() >= ladderRim.getY()) {
                    climb = 2;
                    stuck = 0;
                    lastPos[0] = body.position();
                    BehaviorHelper.walkToNow(body, route.get(index), 0.55f, 1);
                } else if (time >= climbUntil) done = true;
            }
            case 3 -> {
                // Returning to the rim uses the slower 0.45 speed on the wall top.
                if (me.closerThan(ladderRim, 1.5)) {
                    body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                    body.getNavigation().stop();
                    climb = 4;
                    climbUntil = time + 200;
                    return;
                }
                stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
                if (stuck >= 100) {
                    done = true;
                    return;
                }
                BehaviorHelper.walkTo(body, ladderRim, 0.45f, 0);
            }
            case 4 -> {
                // down is the ladder column next to the rim, on the side away from the wall.
                BlockPos down = ladderRim.relative(ladderWall.getOpposite());
                if (me.getY() <= ladderBottom.getY() + 1 || time >= climbUntil) {
                    done = true;
                } else if (me.getY() >= ladderRim.getY() - 1) {
                    // у верха вручную сталкиваем на лестницу
                    body.getMoveControl().setWantedPosition(down.getX() + 0.5, down.getY(), down.getZ() + 0.5, 0.45f);
                    // Clearing fallDistance each tick while descending keeps the climb down from
                    // adding up to fall damage.
                    body.fallDistance = 0;
                } else {
                    body.fallDistance = 0;
                }
            }
            // Phase 2 never arrives here because tick handles it, so this covers only unknown
            // values.
            default -> done = true;
        }
    }

    /**
     * At a tower with a peek point there is a 1-in-3 chance to detour there first. After the
     * detour, peek is cleared and the route advances.
     */
    private void advance(WarVillager body, BlockPos arrived) {
        stuck = 0;
        lastPos[0] = body.position();
        if (peek == null) {
            BlockPos out = peeks.get(arrived);
            if (out != null && body.getRandom().nextInt(3) == 0) {
                peek = out;
                BehaviorHelper.walkToNow(body, out, 0.55f, 1);
                return;
            }
        }
        peek = null;
        next(body);
    }

    private void next(WarVillager body) {
        // The modulo wraps the index back to 0 after the last waypoint.
        index = (index + 1) % route.size();
        // laps is 1 on the first return to entry, so a rampart patrol walks exactly one lap. For
        // example, with 6 points and entry 2 the order is 3, 4, 5, 0, 1, 2, and then it heads for
        // the ladder.
        if (rampart && index == entry && ++laps >= 1) {
            climb = 3;
            stuck = 0;
            lastPos[0] = body.position();
            BehaviorHelper.walkToNow(body, ladderRim, 0.45f, 0);
        } else BehaviorHelper.walkToNow(body, route.get(index), 0.55f, 1);
    }

    /**
     * Every 10 ticks it aims for a spot 2 blocks behind the leader along the leader's horizontal
     * look. Once within 2.5 blocks of that spot it stands still and looks 6 blocks ahead of the
     * leader.
     */
    private void follow(WarVillager body) {
        if (body.brainTicks() % 10 != 0) return;
        Vec3 look = leader.getLookAngle();
        Vec3 spot = leader.position().subtract(look.x * 2, 0, look.z * 2);
        if (body.position().distanceToSqr(spot) > 2.5 * 2.5) {
            BehaviorHelper.walkToNow(body, BlockPos.containing(spot), 0.55f, 0);
        } else {
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            body.getLookControl().setLookAt(leader.getX() + look.x * 6, leader.getEyeY(), leader.getZ() + look.z * 6);
        }
    }

    /**
     * Scans for a player base when WarMachine asks for one. It then flags at most two intact or
     * damaged non-ring buildings centred within 12 blocks whose last check is at least 0 and more
     * than 600 ticks old, and calls out fires within 6 blocks.
     */
    private void report(ServerLevel level, WarVillager body, BlockPos wp, long time) {
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null) return;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        if (WarMachine.wantsBaseScan(colony, rt, time)) {
            BlockPos cluster = ColonyManager.get().visiblePlayerCluster(level, body, 24);
            if (cluster != null) ColonyManager.get().reportPlayerBase(level, colony, cluster, body);
        }
        int bought = 0;
        for (Building b : colony.buildings) {
            if (bought >= 2) break;
            if ((b.state != Building.State.INTACT && b.state != Building.State.DAMAGED)
                    || b.type.isRing() || !b.center().closerThan(wp, 12)
                    || b.lastCheckTick < 0 || time - b.lastCheckTick <= 600) continue;
            // Setting -1 also keeps this building out of this selection until lastCheckTick is set
            // again.
            b.lastCheckTick = -1;
            bought++;
        }
        if (Hazards.firesNear(rt, wp, 6) > 0) {
            body.say(ru.elnofen.core.entity.Speech.phrase(100,
                    ru.elnofen.core.entity.Mood.FIRE, ru.elnofen.core.entity.Mood.HOUSE));
            ColonyManager.get().taunt(level, colony, "fire", body, 300);
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long time) {
        // colonyOf may return null here, and the result is passed to onAnyDuty as it is.
        if (!GuardPosts.onAnyDuty(ColonyManager.colonyOf(body), body)) body.setOnDuty(false); // дежурство снимаем, только если нет другого поста
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony != null) {
            ColonyRuntime rt = ColonyManager.get().runtime(colony);
            // Removing both entries frees a maxPatrols slot and ends any followers of this leader
            // at their next canStillUse.
            rt.patrolUntil.remove(body.getId());
            rt.patrolLeaders.remove(body.getId());
        }
        leader = null;
        peek = null;
        rampart = false;
        ladderBottom = null;
        ladderRim = null;
        ladderWall = null;
        route.clear();
        peeks.clear();
    }
}
