/*
 * Runs a colony guard squad: one guard becomes leader and enlists up to six nearby free guards and
 * knights into the squad fields shared through the colony runtime. The leader then walks a looping
 * route while members hold formation slots behind him. Formation needs at least 16 living colony
 * members, at least three free guards within 48 blocks, and the guard to be the runtime's squad
 * candidate. Members join and stay only while they are listed and the leader is alive. An alarm
 * diverts the leader, after 2400 ticks he goes to rest, and at 3000 ticks the run ends. Stopping
 * the leader, or validate finding him dead, clears the shared squad so members drop out.
 */
package ru.elnofen.core.ai.behavior;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Alarm;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyEvents;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Network;

public final class SquadPatrolBehavior extends Behavior<WarVillager> {
    /**
     * Caps recruits only, so a squad has at most seven villagers counting the leader.
     */
    private static final int MAX_MEMBERS = 6;
    /**
     * Recruiting radius; freeGuards compares its square, 2304, with squared distances.
     */
    private static final double LEAD_DEFENCE = 48.0;
    /**
     * Members farther than this from the leader are dropped by prune.
     */
    private static final double KEEP_DEFENCE = 64.0;
    /**
     * Members start only on brain ticks where ticks % 10 == 5, and follow recomputes its slot
     * target once per 10 ticks.
     */
    private static final int PAIR_TICKS = 10;
    private static final int ADMIN_TICKS = 100;
    private static final int REGROUP_TICKS = 60;
    /**
     * A leader can form a squad only on brain ticks where ticks % 20 == 7.
     */
    private static final int FORM_EVERY = 20;
    private static final int MD_EVERY = 200;
    private static final int REST_AFTER = 2400;
    private static final int TIMEOUT = 3000;
    private static final int PAUSE = 40;
    private static final int STUCK = 100;
    private static final int FOLLOW_GAP = 2;
    private static final int LOOK_GAP = 20;
    private static final double CLOSE = 2.5;
    private static final double REST_CLOSE = 3.0;
    private static final float SPEED = 0.55F;
    private static final float RUN = 0.65F;
    private static final float LISTEN = 8.0F;
    /**
     * Waypoints of the current loop, built once per run by the leader.
     */
    private final List<BlockPos> route = new ArrayList<>();
    /**
     * Kept index-aligned with route: the guard post behind each waypoint, or null for ring points.
     */
    private final List<GuardPosts.Post> nightPosts = new ArrayList<>();
    private int index;
    private int pause;
    private int ticks;
    private int stuck;
    /**
     * Formation position of a member, from slotOf.
     */
    private int slot;
    private boolean leader;
    private boolean night;
    private boolean resting;
    private boolean alarmed;
    private boolean done;
    private BlockPos rest;
    /**
     * Last position, held in a one-element array so it can be passed to BehaviorHelper.stuckTicks
     * together with the stuck counter.
     */
    private final Vec3[] lastPos = new Vec3[1];

    public SquadPatrolBehavior() {
        // The behaviour only runs while the villager has no attack target, and a run lasts at most
        // 3000 ticks, the same as TIMEOUT.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT),
                3000, 3000);
    }

    /**
     * Captains pass here, while freeGuards never recruits them, so a captain can lead but not
     * follow.
     */
    private static boolean applies(WarVillager v) {
        Job j = v.getJob();
        return j == Job.GUARD || j == Job.KNIGHT || j == Job.CAPTAIN;
    }

    public static boolean inSquad(ColonyState colony, WarVillager v) {
        if (colony == null) return false;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        int id = v.getId();
        return rt.squadLeaderId == id || rt.squadMembers.contains(id);
    }

    /** Чистит состав отряда от выбывших; без живого вожака отряд распускается. */
    public static void validate(ColonyRuntime rt, List<WarVillager> alive) {
        // Nothing to check when neither a leader nor members are recorded.
        if (rt.squadLeaderId < 0 && rt.squadMembers.isEmpty()) return;
        boolean leaderAlive = false;
        Set<Integer> ids = new HashSet<>();
        for (WarVillager w : alive) {
            // Dead entries in the list are skipped, so their ids fall out of the member set below.
            if (!w.isAlive()) continue;
            ids.add(w.getId());
            if (w.getId() == rt.squadLeaderId) leaderAlive = true;
        }
        // Without a living leader the squad is disbanded; clearDuty runs before the clear because
        // it reads the member set.
        if (rt.squadLeaderId >= 0 && !leaderAlive) {
            rt.squadLeaderId = -1;
            clearDuty(rt.squadMembers, alive);
            rt.squadMembers.clear();
            rt.squadSince = -1L;
        } else {
            // Also reached when no leader is set but members remain; then only living members are
            // kept.
            rt.squadMembers.retainAll(ids);
        }
    }

    /** Снимает дозор с участников распущенного отряда, кроме стоящих на посту. */
    private static void clearDuty(Set<Integer> gone, List<WarVillager> alive) {
        for (WarVillager w : alive) {
            // Villagers on a guard post keep their duty flag.
            if (gone.contains(w.getId())
                    && !GuardPosts.onPost(ColonyManager.colonyOf(w), w)) {
                w.setOnDuty(false);
            }
        }
    }

    /** Кандидаты из числа свободных стражников рядом с вожаком, ближние первыми. */
    private static List<WarVillager> freeGuards(ColonyState colony, ColonyRuntime rt,
            WarVillager lead, List<WarVillager> alive) {
        List<WarVillager> out = new ArrayList<>();
        double r = LEAD_DEFENCE * LEAD_DEFENCE;
        for (WarVillager w : alive) {
            Job j = w.getJob();
            // Captains are skipped even when their job is GUARD or KNIGHT.
            if (w == lead || (j != Job.GUARD && j != Job.KNIGHT) || w.isCaptain()) continue;
            if (BehaviorHelper.busy(w) || w.isRetreating() || w.isPanicking()) continue;
            // Anyone with a patrolUntil entry is skipped.
            if (rt.patrolUntil.containsKey(w.getId())) continue;
            if (GuardPosts.postOf(rt, w) != null || Relations.onMission(w)) continue;
            if (w.distanceToSqr(lead) > r) continue;
            out.add(w);
        }
        // Nearest first, so start enlists the closest six.
        out.sort((a, b) -> Double.compare(a.distanceToSqr(lead), b.distanceToSqr(lead)));
        return out;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager v) {
        if (!applies(v) || v.isRetreating() || v.isPanicking() || BehaviorHelper.busy(v)) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(v);
        if (colony == null || colony.destroyed || colony.warActive()) return false;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        ColonyManager ah = ColonyManager.get();
        int id = v.getId();
        // A stale leader id triggers validate before the checks below rely on it.
        if (rt.squadLeaderId >= 0) {
            Entity e = level.getEntity(rt.squadLeaderId);
            if (!(e instanceof WarVillager wv) || !wv.isAlive()) {
                validate(rt, ah.aliveMembers(level, colony));
            }
        }
        if (rt.squadLeaderId >= 0) {
            // A running leader is not in squadMembers, so this path only starts members of an
            // existing squad.
            return v.brainTicks() % PAIR_TICKS == 5 && rt.squadMembers.contains(id)
                    && level.getEntity(rt.squadLeaderId) instanceof WarVillager ld && ld.isAlive();
        }
        // Without a squad, only the runtime's candidate may form one, and not while depositing, on
        // alert override or during an alarm.
        if (v.brainTicks() % FORM_EVERY != 7 || rt.squadCandidateId != id
                || v.needsDeposit() || v.isAlertOverride()
                || colony.alarmActive(level.getGameTime())) {
            return false;
        }
        List<WarVillager> alive = ah.aliveMembers(level, colony);
        if (alive.size() < 16) return false;
        return freeGuards(colony, rt, v, alive).size() >= 3;
    }

    @Override
    protected void start(ServerLevel level, WarVillager v, long t) {
        ColonyState colony = ColonyManager.colonyOf(v);
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // Instance fields persist between runs, so every run starts from a reset state.
        done = false;
        stuck = 0;
        pause = 0;
        ticks = 0;
        resting = false;
        alarmed = false;
        rest = null;
        lastPos[0] = v.position();
        route.clear();
        nightPosts.clear();
        v.setOnDuty(true);
        // Member path: take a formation slot and leave all routing to the leader.
        if (rt.squadLeaderId >= 0 && rt.squadLeaderId != v.getId()) {
            leader = false;
            slot = slotOf(rt, v.getId());
            v.setMood(Mood.SWORD, 40);
            return;
        }
        leader = true;
        List<WarVillager> cand = freeGuards(colony, rt, v,
                ColonyManager.get().aliveMembers(level, colony));
        // Candidates are counted again because they may have changed since the start check; done
        // ends the run at the next canStillUse.
        if (cand.size() < 3) {
            done = true;
            return;
        }
        rt.squadLeaderId = v.getId();
        rt.squadMembers.clear();
        for (int i = 0; i < cand.size() && i < MAX_MEMBERS; i++) rt.squadMembers.add(cand.get(i).getId());
        rt.squadSince = t;
        // Day or night is fixed for the whole run, so the route kind does not switch mid-patrol.
        night = level.isDarkOutside();
        buildRoute(level, colony, rt);
        if (route.isEmpty()) {
            done = true;
            return;
        }
        index = 0;
        double best = Double.MAX_VALUE;
        // Starts from the waypoint nearest the leader instead of waypoint 0.
        for (int i = 0; i < route.size(); i++) {
            double d = route.get(i).distSqr(v.blockPosition());
            if (d < best) {
                best = d;
                index = i;
            }
        }
        BehaviorHelper.walkToNow(v, route.get(index), SPEED, 1);
        v.setMood(Mood.STAR, 60);
        // Army size counts the leader plus members.
        int army = rt.squadMembers.size() + 1;
        ColonyEvents.post(new ColonyEvents.ArmyFormed(colony, v, army));
        // Only the first formation ever sets the stat, saves, taunts and toasts the nearest player
        // within 64 blocks; later ones only taunt.
        if (colony.stat("army_formed") == 0) {
            colony.stat("army_formed", 1);
            ColonyManager.markDirty(level);
            ColonyManager.get().taunt(level, colony, "army", v, 100L);
            ServerPlayer pl = ColonyManager.nearestPlayer(level, v.blockPosition(),
                    64.0);
            if (pl != null) {
                Network.toast(pl, Network.TOAST_INFO, "elnofen.toast.army.title",
                        "elnofen.toast.army.text", colony.displayName(), army);
            }
        } else {
            ColonyManager.get().taunt(level, colony, "army", v, 1200L);
        }
    }

    private void buildRoute(ServerLevel level, ColonyState colony, ColonyRuntime rt) {
        BlockPos altar = colony.altarPos;
        if (night) {
            List<GuardPosts.Post> posts = new ArrayList<>();
            for (GuardPosts.Post p : rt.guardPosts) {
                if (p.pos != null) posts.add(p);
            }
            // Posts are sorted by angle around the altar, from -π to π, so the route circles the
            // colony instead of zigzagging.
            posts.sort((a, b) -> Double.compare(
                    Math.atan2(a.pos.getZ() - altar.getZ(), a.pos.getX() - altar.getX()),
                    Math.atan2(b.pos.getZ() - altar.getZ(), b.pos.getX() - altar.getX())));
            // With fewer than three usable posts the night route falls back to the ring.
            if (posts.size() >= 3) {
                for (GuardPosts.Post p : posts) {
                    route.add(p.pos);
                    nightPosts.add(p);
                }
                return;
            }
        }
        // Ring radius sits three blocks inside the wall, never below 6: a wall radius of 20 gives
        // 17, one of 8 gives 6.
        int r = Math.max(6, TownPlanner.wallRadius(colony) - 3);
        for (int k = 0; k < 12; k++) {
            // Twelve points 30° apart; a point ringPoint rejects is retried two blocks inward, and
            // one rejected twice is left out.
            double ang = k * (Math.PI / 6);
            BlockPos p = PatrolBehavior.ringPoint(level, colony,
                    altar.getX() + (int) Math.round(r * Math.cos(ang)),
                    altar.getZ() + (int) Math.round(r * Math.sin(ang)));
            if (p == null) {
                p = PatrolBehavior.ringPoint(level, colony,
                        altar.getX() + (int) Math.round((r - 2) * Math.cos(ang)),
                        altar.getZ() + (int) Math.round((r - 2) * Math.sin(ang)));
            }
            if (p != null) {
                route.add(p);
                // A null keeps nightPosts aligned with route.
                nightPosts.add(null);
            }
        }
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager v, long t) {
        ColonyState colony = ColonyManager.colonyOf(v);
        if (done || !applies(v) || v.isRetreating() || v.isPanicking()
                || BehaviorHelper.busy(v)) {
            return false;
        }
        if (colony == null || colony.destroyed || colony.warActive()) return false;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // The leader continues only while he is still the recorded leader.
        if (leader) return rt.squadLeaderId == v.getId() && !v.isAlertOverride();
        // A member continues only while it is listed and the leader it follows is alive.
        return rt.squadLeaderId >= 0 && !v.isAlertOverride()
                && rt.squadMembers.contains(v.getId())
                && level.getEntity(rt.squadLeaderId) instanceof WarVillager ld && ld.isAlive();
    }

    @Override
    protected void tick(ServerLevel level, WarVillager v, long t) {
        // Set every tick so the flag stays on throughout the run.
        v.setOnDuty(true);
        ticks++;
        if (TickSlots.every(v, MD_EVERY)) {
            v.setMood(leader ? Mood.STAR : Mood.SWORD, 40);
        }
        ColonyState colony = ColonyManager.colonyOf(v);
        if (colony == null) {
            done = true;
            return;
        }
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        if (!leader) {
            follow(level, rt, v);
            return;
        }
        if (ticks % ADMIN_TICKS == 0) prune(level, rt, v);
        // During an alarm the leader runs to the alarm point, forcing a fresh walk every 60 ticks;
        // within 4 blocks he stops and faces it.
        if (colony.alarmActive(t)) {
            alarmed = true;
            BlockPos a = Alarm.alarmPoint(colony, t);
            if (!v.blockPosition().closerThan(a, 4.0)) {
                if (ticks % REGROUP_TICKS == 0) BehaviorHelper.walkToNow(v, a, RUN, 3);
                else BehaviorHelper.walkTo(v, a, RUN, 3);
            } else {
                v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                v.getLookControl().setLookAt(Vec3.atCenterOf(a));
            }
            return;
        }
        // First tick after an alarm: resume toward the rest spot or the current waypoint.
        if (alarmed) {
            alarmed = false;
            stuck = 0;
            lastPos[0] = v.position();
            BehaviorHelper.walkToNow(v, resting && rest != null ? rest : route.get(index), SPEED, 1);
        }
        // After 2400 ticks the leader heads for the nearest barracks work point, or the colony
        // rally point if none is found.
        if (!resting && ticks >= REST_AFTER) {
            resting = true;
            stuck = 0;
            lastPos[0] = v.position();
            BlockPos b = BehaviorHelper.nearestPoint(level, colony, v, BuildingType.BARRACKS, "work", false);
            rest = b != null ? b : colony.rally();
            BehaviorHelper.walkToNow(v, rest, SPEED, 1);
        }
        if (resting) {
            if (ticks >= TIMEOUT) {
                done = true;
                return;
            }
            // At the rest spot he idles, stopping navigation every 5 ticks and looking around
            // every 40.
            if (v.blockPosition().closerThan(rest, REST_CLOSE)) {
                v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                if (ticks % 5 == 0) v.getNavigation().stop();
                lookAround(v, LOOK_GAP * 2);
                return;
            }
            stuck = BehaviorHelper.stuckTicks(v, lastPos, stuck);
            // When he is stuck on the way, his current position becomes the rest spot, so the next
            // tick counts as arrived.
            if (stuck >= STUCK) rest = v.blockPosition();
            else BehaviorHelper.walkTo(v, rest, SPEED, 1);
            return;
        }
        BlockPos wp = route.get(index);
        // While pausing at a waypoint he stands and looks around; advancing only happens when the
        // pause reaches 0.
        if (pause > 0) {
            pause--;
            v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            if (pause % 5 == 0) v.getNavigation().stop();
            lookAround(v, LOOK_GAP);
            if (pause == 0) next(v);
            return;
        }
        // Arrival within 2.5 blocks starts a 40-tick pause, and at night may hand the post to a
        // member.
        if (v.blockPosition().closerThan(wp, CLOSE)) {
            v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            v.getNavigation().stop();
            pause = PAUSE;
            if (night) substitute(level, rt, t);
            return;
        }
        stuck = BehaviorHelper.stuckTicks(v, lastPos, stuck);
        // A waypoint he is stuck on is skipped instead of retried.
        if (stuck >= STUCK) next(v);
        else BehaviorHelper.walkTo(v, wp, SPEED, 1);
    }

    /**
     * Looks at a random heading 8 blocks away at eye height, once per gap ticks.
     */
    private void lookAround(WarVillager v, int gap) {
        if (ticks % gap != 0) return;
        float ang = v.getRandom().nextFloat() * (float) (Math.PI * 2);
        v.getLookControl().setLookAt(v.getX() + LISTEN * Mth.cos(ang),
                v.getEyeY(), v.getZ() + LISTEN * Mth.sin(ang));
    }

    private void next(WarVillager v) {
        // Wraps to 0 after the last waypoint, so the route loops.
        index = (index + 1) % route.size();
        stuck = 0;
        lastPos[0] = v.position();
        BehaviorHelper.walkToNow(v, route.get(index), SPEED, 1);
    }

    /**
     * Assigns the nearest non-captain member to the post at this waypoint when it is unheld and
     * not marked bad; removing that member from the squad ends its squad run at its next
     * canStillUse.
     */
    private void substitute(ServerLevel level, ColonyRuntime rt, long now) {
        // Guarded because nightPosts is empty on runs where no route was built.
        GuardPosts.Post p = index < nightPosts.size() ? nightPosts.get(index) : null;
        if (p == null || p.held() || p.pos == null || p.badUntil > now
                || rt.squadMembers.isEmpty()) {
            return;
        }
        WarVillager best = null;
        double bd = Double.MAX_VALUE;
        for (int id : rt.squadMembers) {
            if (!(level.getEntity(id) instanceof WarVillager m) || !m.isAlive() || m.isCaptain()) {
                continue;
            }
            double d = m.blockPosition().distSqr(p.pos);
            if (d < bd) {
                bd = d;
                best = m;
            }
        }
        if (best == null) return;
        p.holderId = best.getId();
        p.since = now;
        rt.squadMembers.remove(best.getId());
        best.setMood(Mood.EYE, 40);
    }

    private static void prune(ServerLevel level, ColonyRuntime rt, WarVillager leader) {
        for (Iterator<Integer> it = rt.squadMembers.iterator(); it.hasNext(); ) {
            Entity e = level.getEntity(it.next());
            // Removes members that are gone, dead, no longer in a guard job, or more than 64
            // blocks from the leader.
            if (!(e instanceof WarVillager m) || !m.isAlive() || !applies(m)
                    || m.distanceToSqr(leader) > KEEP_DEFENCE * KEEP_DEFENCE) {
                it.remove();
            }
        }
    }

    /**
     * Slot is the count of member ids below this one: for members {3, 9, 12}, id 9 gets slot 1.
     */
    private static int slotOf(ColonyRuntime rt, int id) {
        int s = 0;
        for (int m : rt.squadMembers) if (m < id) s++;
        return s;
    }

    private void follow(ServerLevel level, ColonyRuntime rt, WarVillager v) {
        if (v.brainTicks() % PAIR_TICKS != 0) return;
        // Slot is recomputed every 100 ticks, since members leave through prune and substitute.
        if (v.brainTicks() % ADMIN_TICKS == 0) slot = slotOf(rt, v.getId());
        Entity e = level.getEntity(rt.squadLeaderId);
        if (!(e instanceof WarVillager ldr)) return;
        Vec3 look = ldr.getLookAngle();
        Vec3 hor = new Vec3(look.x, 0.0, look.z);
        // When the leader looks almost straight up or down the horizontal part nearly vanishes, so
        // his yaw gives the heading instead.
        if (hor.lengthSqr() < 1.0E-4) hor = Vec3.directionFromRotation(0.0F, ldr.getYRot());
        hor = hor.normalize();
        Vec3 side = new Vec3(-hor.z, 0.0, hor.x);
        // Rows of two: slots 0 and 1 stand 2 blocks behind, 2 and 3 stand 4, 4 and 5 stand 6; even
        // and odd slots stand one block to opposite sides.
        double back = FOLLOW_GAP * (1 + slot / 2);
        double offSide = (slot % 2 == 0 ? -1 : 1);
        Vec3 slot3d = ldr.position().subtract(hor.scale(back)).add(side.scale(offSide));
        // Walks only when more than 1.5 blocks from the slot point (1.5² = 2.25); otherwise stands
        // and looks 6 blocks ahead of the leader.
        if (v.position().distanceToSqr(slot3d) > 2.25) {
            BehaviorHelper.walkToNow(v, BlockPos.containing(slot3d), 0.60F, 0);
        } else {
            v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            v.getLookControl().setLookAt(ldr.getX() + hor.x * 6.0, ldr.getEyeY(),
                    ldr.getZ() + hor.z * 6.0);
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager v, long t) {
        // Duty is kept only if the villager still holds another duty such as a guard post.
        if (!GuardPosts.onAnyDuty(ColonyManager.colonyOf(v), v)) v.setOnDuty(false);
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ColonyState colony = ColonyManager.colonyOf(v);
        // Only the leader clears the shared squad, and only if it is still recorded as his, so the
        // members' canStillUse checks fail.
        if (colony != null && leader) {
            ColonyRuntime rt = ColonyManager.get().runtime(colony);
            if (rt.squadLeaderId == v.getId()) {
                rt.squadLeaderId = -1;
                rt.squadMembers.clear();
                rt.squadSince = -1L;
            }
        }
        leader = false;
        route.clear();
        nightPosts.clear();
    }
}
