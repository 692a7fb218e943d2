/*
 * Keeps a per-colony registry of guard posts and decides which guard villagers stand at each one.
 * rebuild turns the structure plans of functional buildings, plus fallback posts around the altar,
 * into Post entries keyed by type, building id and index, so holders carry over from one rebuild
 * to the next. assign is called with the colony's workers. It rebuilds when the registry is dirty
 * or due, drops holders who no longer qualify, runs shift rotation through a successor handover,
 * and fills vacant posts from spare villagers, elevated posts first and then by type priority. All
 * mutable state lives in ColonyRuntime, which postOf, release, giveUp and markDirty also read and
 * change.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.PatrolBehavior;
import ru.elnofen.core.ai.behavior.SquadPatrolBehavior;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.dungeon.DungeonRaids;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.StructurePlan;

public final class GuardPosts {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The type drives the fill order in priority, alarm behaviour in holdsDuringAlarm, job fit in
     * fit, and elevation, since a RAMPART post always counts as elevated.
     */
    public enum PostType { GATE, ELDER, STOREHOUSE, ALTAR, TOWER, RAMPART, WALL, DOOR }

    /**
     * shiftOk accepts a BOTH post in either shift, a NIGHT post only at night and a DAY post only
     * in daytime.
     */
    public enum Shift { DAY, NIGHT, BOTH }

    /**
     * One slot in the registry. The type, building, key and shift are fixed at construction;
     * position, holder and handover fields change over time. rebuild matches entries across
     * rebuilds by key.
     */
    public static final class Post {

        public final PostType type;

        public final int buildingId;

        /**
         * Built as TYPE/buildingId/index. Generators add offsets to the index (100, 200, 300, 500)
         * so that different point kinds of one building never produce the same key.
         */
        public final String key;

        public final Shift shift;

        /**
         * Null means the post cannot be stood on right now; only the colony-level ELDER post is
         * set to null, by updateElderPost. assign skips such posts and vacates them.
         */
        public BlockPos pos;

        /**
         * The block the guard should face, usually a few blocks outward from pos.
         */
        public BlockPos look;

        /**
         * Entity id of the current guard; -1 means vacant.
         */
        public int holderId = -1;

        /**
         * Value of now when the current holder took the post; expired measures shift length from
         * here.
         */
        public long since;

        /**
         * The post is left out of the vacant list while now is below this value; giveUp sets it.
         */
        public long badUntil = -1L;

        /**
         * Entity id of the villager walking in to relieve the holder, or -1.
         */
        public int successorId = -1;

        /**
         * now when the successor was picked; -1 when idle; -2 for one assign pass to mark the post
         * as due for rotation.
         */
        public long handoverTick = -1L;

        /**
         * Marks a roof or high-ground spot that counts as elevated whatever its height.
         */
        public final boolean roof;

        /**
         * Shorthand for a non-roof post.
         */
        Post(PostType type, int buildingId, int index, Shift shift, BlockPos pos, BlockPos look) {
            this(type, buildingId, index, shift, pos, look, false);
        }

        Post(PostType type, int buildingId, int index, Shift shift, BlockPos pos, BlockPos look, boolean roof) {
            this.type = type;
            this.buildingId = buildingId;
            this.key = type.name() + "/" + buildingId + "/" + index;
            this.shift = shift;
            this.pos = pos;
            this.look = look;
            this.roof = roof;
        }

        /**
         * A post can be held while its pos is null; assign then vacates it on the next pass.
         */
        public boolean held() {
            return holderId >= 0;
        }

        /**
         * Needs a pos and an altar position. Then it is true for roof and RAMPART posts, or for
         * posts more than 4 blocks above the altar: altar at Y 64, post at Y 69 gives 5 and
         * counts, Y 68 does not.
         */
        public boolean elevated(ColonyState c) {
            return pos != null && c != null && c.altarPos != null
                    && (roof || type == PostType.RAMPART || pos.getY() - c.altarPos.getY() > 4);
        }

        @Override
        public String toString() {
            // Looks like GATE/7/0@10, 64, -3#42, with a dash for a null pos and no #part when
            // vacant.
            return key + "@" + (pos == null ? "-" : pos.toShortString()) + (holderId >= 0 ? "#" + holderId : "");
        }
    }

    /**
     * Static helpers only; never instantiated.
     */
    private GuardPosts() {
    }

    /**
     * Holder matches are checked before successor matches. A villager who holds one post and is
     * named successor on another therefore gets the post it holds.
     */
    public static Post postOf(ColonyRuntime rt, WarVillager v) {
        int id = v.getId();
        for (Post p : rt.guardPosts) {
            if (p.holderId == id) return p;
        }
        for (Post p : rt.guardPosts) {
            if (p.successorId == id) return p;
        }
        return null;
    }

    /**
     * Resolves the runtime through ColonyManager; a null colony gives null.
     */
    public static Post postOf(ColonyState c, WarVillager v) {
        return c == null ? null : postOf(ColonyManager.get().runtime(c), v);
    }

    /**
     * True when the villager holds or is walking to a post, is patrolling, or is in a squad.
     */
    public static boolean onAnyDuty(ColonyState c, WarVillager v) {
        return c != null && (onPost(c, v)
                || PatrolBehavior.patrolling(c, v)
                || SquadPatrolBehavior.inSquad(c, v));
    }

    public static boolean onPost(ColonyState c, WarVillager v) {
        return postOf(c, v) != null;
    }

    /**
     * Uses the villager's cached colony first and looks it up only when that is null. A villager
     * with no colony changes nothing.
     */
    public static void release(WarVillager v) {
        ColonyState c = v.cachedColony();
        if (c == null) {
            c = ColonyManager.colonyOf(v);
        }
        if (c != null) {
            release(ColonyManager.get().runtime(c), v.getId());
        }
    }

    /**
     * Clears the id from both holder and successor roles on every post. handoverTick is left as it
     * is.
     */
    public static void release(ColonyRuntime rt, int id) {
        for (Post p : rt.guardPosts) {
            if (p.holderId == id) p.holderId = -1;
            if (p.successorId == id) p.successorId = -1;
        }
    }

    /**
     * A successor who gives up only cancels the handover, so the holder stays. A holder vacates
     * the post, which is then barred from refilling until now + 3000. Both cases record the post
     * as the villager's last one, so nearest and assignHeights first try to send them elsewhere.
     */
    public static void giveUp(ColonyRuntime rt, WarVillager v, long now) {
        Post p = postOf(rt, v);
        if (p != null) {
            if (p.successorId == v.getId()) {
                p.successorId = -1;
            } else {
                p.holderId = -1;
                p.successorId = -1;
                p.handoverTick = -1L;
                p.badUntil = now + 3000L;
            }
            rt.guardLastPost.put(v.getId(), p.key);
        }
    }

    /**
     * Forces a rebuild on the next assign and empties both protected caches.
     */
    public static void markDirty(ColonyState c) {
        ColonyRuntime rt = ColonyManager.get().runtime(c);
        rt.guardPostsDirty = true;
        rt.protectedCache.clear();
        rt.protectedCacheAltar.clear();
    }

    /**
     * Decides whether a post holder stays put during an alarm instead of responding.
     */
    public static boolean holdsDuringAlarm(ColonyState c, WarVillager v, long now) {
        if (c == null) {
            return false;
        }
        Post p = postOf(ColonyManager.get().runtime(c), v);
        if (p == null || p.pos == null) {
            return false;
        }
        // A ranged villager on an elevated post always holds. So does anyone on a GATE post while
        // a horde is active or a dungeon raid targets the colony.
        boolean hold = (p.elevated(c) && v.getJob().isRanged())
                || (p.type == PostType.GATE
                && (Horde.active(c.id) || DungeonRaids.targets(c.id)));
        if (hold) {
            return true;
        }
        // Threat 3 or more pulls every other holder off. At threat 0 or 1 any type holds; at
        // threat 2 only GATE, STOREHOUSE, ALTAR and DOOR do. Either way the alarm point must not
        // be within 12 blocks: at threat 2 a TOWER holder leaves, and a GATE holder 20 blocks from
        // the alarm stays.
        int tl = Army.threatLevel(c, now);
        if (tl >= 3) {
            return false;
        }
        return (tl <= 1
                || p.type == PostType.GATE || p.type == PostType.STOREHOUSE
                || p.type == PostType.ALTAR || p.type == PostType.DOOR)
                && !Alarm.alarmPoint(c, now).closerThan(p.pos, 12.0);
    }

    /**
     * Same table with no threat raise for ramparts.
     */
    public static int priority(PostType type, boolean night) {
        return priority(type, night, false);
    }

    /**
     * Higher values are filled first. At night: ALTAR 65, GATE 60, STOREHOUSE 50, DOOR and RAMPART
     * 45, TOWER 40, ELDER 30, WALL 10. By day: GATE 60, ALTAR 58, DOOR 55, ELDER 50, STOREHOUSE
     * and TOWER 40, RAMPART 25 (45 when threatened), WALL 10.
     */
    public static int priority(PostType type, boolean night, boolean threatened) {
        return switch (type) {
            case GATE -> 60;
            case ALTAR -> night ? 65 : 58;
            case DOOR -> night ? 45 : 55;
            case TOWER -> 40;
            case STOREHOUSE -> night ? 50 : 40;
            case ELDER -> night ? 30 : 50;
            case RAMPART -> (night || threatened) ? 45 : 25;
            case WALL -> 10;
        };
    }

    /**
     * Posts with a negative building id (the colony-level elder, passage and hill posts) are
     * always alive. Others need their building to exist and be functional.
     */
    private static boolean postAlive(ColonyState c, Post p) {
        if (p.buildingId < 0) return true;
        Building b = c.building(p.buildingId);
        return b != null && b.isFunctional();
    }

    private static boolean shiftOk(Post p, boolean nightShift) {
        // Parsed as (p.shift == NIGHT) == nightShift, so a NIGHT post passes only at night and a
        // DAY post only by day.
        return p.shift == Shift.BOTH || p.shift == Shift.NIGHT == nightShift;
    }

    /**
     * A single post runs both shifts. Otherwise shifts alternate from NIGHT: with 3 posts, idx 0
     * is NIGHT, 1 is DAY and 2 is NIGHT.
     */
    private static Shift alternate(int idx, int total) {
        return total < 2 ? Shift.BOTH : ((idx % 2 == 0) ? Shift.NIGHT : Shift.DAY);
    }

    /**
     * Non-captain GUARD, KNIGHT and ARCHER villagers work shifts, and so does every LOOKOUT.
     */
    public static boolean shiftWorker(WarVillager v) {
        Job j = v.getJob();
        return ((j == Job.GUARD || j == Job.KNIGHT || j == Job.ARCHER) && !v.isCaptain())
                || j == Job.LOOKOUT;
    }

    /**
     * Lookouts always take the night shift. Others split on the lowest UUID bit, odd for DAY and
     * even for NIGHT, which spreads them roughly evenly and keeps each one's shift stable.
     */
    public static Shift shiftOf(WarVillager v) {
        return (v.getJob() != Job.LOOKOUT && (v.getUUID().getLeastSignificantBits() & 1L) != 0L)
                ? Shift.DAY : Shift.NIGHT;
    }

    /**
     * Rest applies only to shift workers and only while rotation is allowed, so alarms, hordes and
     * raids cancel it. Night-shift villagers rest during the first 3000 of each 24000-long clock
     * day; day-shift villagers rest whenever it is dark outside.
     */
    public static boolean restHours(ServerLevel level, ColonyState c, WarVillager v, long now) {
        if (c == null || !shiftWorker(v) || !rotationAllowed(c, now)) {
            return false;
        }
        return shiftOf(v) == Shift.NIGHT
                ? (level.getOverworldClockTime() % 24000L) < 3000L
                : level.isDarkOutside();
    }

    /**
     * Only non-captain GUARD, KNIGHT or ARCHER villagers that are alive can hold posts.
     * Patrolling, squad roles, retreat and panic exclude them, as does being busy with anything
     * except DOORWATCH, unless the duty is MOBHUNT.
     */
    public static boolean eligible(WarVillager v, ColonyRuntime rt) {
        Job j = v.getJob();
        if ((j != Job.GUARD && j != Job.KNIGHT && j != Job.ARCHER) || v.isCaptain()
                || !v.isAlive()) {
            return false;
        }
        int id = v.getId();
        return !rt.patrolUntil.containsKey(id)
                && rt.squadLeaderId != id
                && rt.squadCandidateId != id
                && !rt.squadMembers.contains(id)
                && !v.isRetreating()
                && !v.isPanicking()
                && (!BehaviorHelper.busyExcept(v, Duty.Kind.DOORWATCH) || Duty.is(v, Duty.Kind.MOBHUNT));
    }

    /**
     * Shift rotation and rest pause while an alarm, a horde or a dungeon raid involves the colony.
     */
    private static boolean rotationAllowed(ColonyState c, long now) {
        return !c.alarmActive(now) && !Horde.active(c.id)
                && !DungeonRaids.targets(c.id);
    }

    /**
     * Caps how many posts one assign pass may rotate, counting both successor picks and plain
     * vacating.
     */
    private static final int MAX_ROTATION_PER_PASS = 2;

    /**
     * Worked example: a key whose hash floor-mods to 700 gives a period of 3700. A ranged holder
     * on an elevated post doubles it to 7400. floorMod keeps the offset in 0..1199 even when
     * hashCode is negative.
     */
    private static boolean expired(Post p, ColonyState c, WarVillager v, long now) {
        // Base term plus a per-post offset so shifts don't all change at once.
        long period = 3000L + Math.floorMod(p.key.hashCode(), 1200);
        if (v.getJob().isRanged() && p.elevated(c)) {
            period *= 2;
        }
        return now - p.since >= period;
    }

    public static void assign(ServerLevel level, ColonyState c, List<WarVillager> workers, long now) {
        ColonyRuntime rt = ColonyManager.get().runtime(c);
        // A destroyed colony only loses its squad candidate; the posts stay as they are until a
        // rebuild.
        if (c.destroyed) {
            rt.squadCandidateId = -1;
            return;
        }
        SquadPatrolBehavior.validate(rt, workers);
        // guardLastPost and patrolLeaders are pruned to current workers only once they exceed the
        // worker count by 32, so the set is not rebuilt on every pass.
        if (rt.guardLastPost.size() > workers.size() + 32) {
            java.util.HashSet<Integer> alive = new java.util.HashSet<>();
            for (WarVillager v : workers) alive.add(v.getId());
            rt.guardLastPost.keySet().retainAll(alive);
            rt.patrolLeaders.retainAll(alive);
        }
        // While the registry is empty or incomplete (plan chunks not loaded), rebuild is retried
        // at most once per 600; a negative tick means it has never been built.
        boolean cadence = (rt.guardPosts.isEmpty() || !rt.guardPostsComplete)
                && (rt.guardPostsTick < 0L || now - rt.guardPostsTick >= 600L);
        if (rt.guardPostsDirty || cadence) {
            rebuild(level, c, rt, now);
        }
        // The floating elder post gets its position before holders are checked, so a leader who
        // moved or fell asleep is reflected in this pass.
        updateElderPost(level, c, rt, workers);
        updateSquadCandidate(rt, workers);
        if (rt.guardPosts.isEmpty()) return;

        boolean night = level.isDarkOutside();
        boolean alarm = c.alarmActive(now);
        // guards counts GUARD, KNIGHT and CAPTAIN workers and is used only in the debug log line.
        Map<Integer, WarVillager> byId = new HashMap<>();
        int guards = 0;
        for (WarVillager v : workers) {
            byId.put(v.getId(), v);
            if (v.getJob() == Job.GUARD || v.getJob() == Job.KNIGHT || v.getJob() == Job.CAPTAIN) {
                guards++;
            }
        }
        boolean rotate = rotationAllowed(c, now);
        int rotated = 0;

        // Ids that hold, will hold or are walking to a post in this pass; none of them may become
        // spare.
        Set<Integer> covered = new HashSet<>();
        for (Post p : rt.guardPosts) {
            if (p.holderId < 0) continue;
            WarVillager h = byId.get(p.holderId);
            boolean alive = postAlive(c, p);
            if (!alive) rt.guardPostsDirty = true;
            // A holder stays only if the building is alive, the villager is still a worker and
            // eligible, the post has a position, the post's shift matches the current time
            // (ignored during an alarm) and the villager is not in rest hours.
            boolean keep = alive && h != null && eligible(h, rt)
                    && p.pos != null
                    && (alarm || shiftOk(p, night))
                    && !restHours(level, c, h, now);
            // A successor who is gone, ineligible or resting is dropped. Otherwise the swap
            // happens once they stand within 3 blocks of the post or more than 900 has passed
            // since they were picked. The continue skips the clearing below; the old holder is not
            // marked covered and can become spare at once.
            if (keep && p.successorId >= 0) {
                WarVillager succ = byId.get(p.successorId);
                if (succ == null || !eligible(succ, rt) || restHours(level, c, succ, now)) {
                    p.successorId = -1;
                } else if (succ.blockPosition().closerThan(p.pos, 3.0)
                        || now - p.handoverTick > 900L) {
                    handover(p, h, succ, rt, now);
                    covered.add(p.holderId);
                    continue;
                } else {
                    // The successor is still on the way; reserving them keeps them out of spare.
                    covered.add(p.successorId);
                }
            } else if (keep && rotate && rotated < MAX_ROTATION_PER_PASS
                    && expired(p, c, h, now)) {
                // -2 marks the post as due for a shift change
                p.handoverTick = -2L;
            }
            // A dropped holder who still exists has the post recorded as their last one before the
            // post and any pending handover are cleared.
            if (keep) {
                covered.add(p.holderId);
            } else {
                if (h != null) {
                    rt.guardLastPost.put(p.holderId, p.key);
                }
                p.holderId = -1;
                p.successorId = -1;
                p.handoverTick = -1L;
            }
        }

        // Spare villagers are eligible workers who are not covered and not resting.
        List<WarVillager> spare = new ArrayList<>();
        for (WarVillager v : workers) {
            if (!covered.contains(v.getId()) && eligible(v, rt) && !restHours(level, c, v, now)) {
                spare.add(v);
            }
        }

        // Each marked post gets the nearest spare as successor while the rotation budget lasts.
        // With no spare but budget left, the holder is simply released. Once the budget is spent
        // the mark is cleared, and expired marks the post again on a later pass.
        for (Post rp : rt.guardPosts) {
            if (rp.holderId >= 0 && rp.handoverTick == -2L) {
                WarVillager newcomer = (rotated < MAX_ROTATION_PER_PASS && !spare.isEmpty())
                        ? nearest(spare, rp, rt, c) : null;
                if (newcomer != null) {
                    rotated++;
                    spare.remove(newcomer);
                    rp.successorId = newcomer.getId();
                    rp.handoverTick = now;
                    covered.add(newcomer.getId());
                } else if (rotated < MAX_ROTATION_PER_PASS) {
                    rotated++;
                    rt.guardLastPost.put(rp.holderId, rp.key);
                    rp.holderId = -1;
                    rp.handoverTick = -1L;
                } else {
                    rp.handoverTick = -1L;
                }
            }
        }

        if (spare.isEmpty()) return;

        // Vacant posts are grouped by type, skipping any without a position, off-shift outside an
        // alarm, barred by badUntil or in a dead building. Elevated ones are also collected
        // separately.
        EnumMap<PostType, List<Post>> vacant = new EnumMap<>(PostType.class);
        List<Post> heights = new ArrayList<>();
        for (Post p : rt.guardPosts) {
            if (p.holderId >= 0 || p.pos == null
                    || (!alarm && !shiftOk(p, night)) || p.badUntil > now
                    || !postAlive(c, p)) {
                continue;
            }
            vacant.computeIfAbsent(p.type, k -> new ArrayList<>()).add(p);
            if (p.elevated(c)) heights.add(p);
        }
        // Ranged villagers claim elevated posts before the type order runs; assignHeights removes
        // the posts it fills from vacant.
        assignHeights(c, rt, spare, heights, vacant, now);

        // Gates facing the threat side come first, so the head of the list taken below is the gate
        // closest to the enemy base or the altar's front.
        List<Post> gates = vacant.get(PostType.GATE);
        if (gates != null && gates.size() > 1) {
            BlockPos side = threatSide(c);
            gates.sort((a, b) -> Double.compare(a.pos.distSqr(side), b.pos.distSqr(side)));
        }

        // Types are sorted by descending priority; a colony threat of 40 or more counts as
        // threatened and raises RAMPART.
        List<PostType> order = new ArrayList<>(List.of(PostType.values()));
        boolean threatened = c.threat >= 40;
        order.sort((a, b) -> priority(b, night, threatened) - priority(a, night, threatened));
        // Keep a few villagers free for the squad forming at the barracks.
        int reserve = rt.squadCandidateId >= 0 && rt.squadLeaderId < 0
                && c.has(BuildingType.BARRACKS) ? 3 : 0;
        {
            // Round-robin in priority order: each round hands the head post of every non-empty
            // type to its best spare, so high-priority types fill first but every type gets a
            // guard before any type gets its second. With 3 spare at night and no reserve, round
            // one fills ALTAR, GATE and STOREHOUSE. A head post nobody qualifies for is still
            // removed, and the loop ends after a round that assigns nobody.
            boolean advanced = true;
            while (spare.size() > reserve && advanced) {
                advanced = false;
                for (PostType t : order) {
                    List<Post> list = vacant.get(t);
                    if (list == null || list.isEmpty()) {
                        continue;
                    }
                    Post p = list.remove(0);
                    WarVillager chosen = nearest(spare, p, rt, c);
                    if (chosen != null) {
                        p.holderId = chosen.getId();
                        p.since = now;
                        spare.remove(chosen);
                        advanced = true;
                        if (spare.size() <= reserve) {
                            break;
                        }
                    }
                }
            }
        }

        // Debug-only summary of posts, held count, guards, spare and squad state; the suffix flags
        // a registry built with unloaded plan chunks.
        if (Debug.ENABLED) {
            int held = 0;
            for (Post p : rt.guardPosts) {
                if (p.held()) held++;
            }
            LOGGER.info("elnofen/guard: {} постов {} занято {} стражей {} свободных {} отряд {}+{} "
                            + "кандидат {}{}",
                    c, rt.guardPosts.size(), held, guards, spare.size(),
                    rt.squadLeaderId, rt.squadMembers.size(), rt.squadCandidateId,
                    rt.guardPostsComplete ? "" : " (реестр неполный: чанки планов не загружены)");
        }
    }

    /**
     * Makes the successor the holder, resets the handover and restarts the shift timer. The old
     * holder gets the post as last post and a HOUSE mood; the newcomer swings and speaks.
     */
    private static void handover(Post p, WarVillager old, WarVillager succ, ColonyRuntime rt, long now) {
        rt.guardLastPost.put(old.getId(), p.key);
        p.holderId = succ.getId();
        p.successorId = -1;
        p.handoverTick = -1L;
        p.since = now;
        succ.swing(InteractionHand.MAIN_HAND);
        succ.say(Speech.phrase(80, Mood.GUARD, Mood.YES));
        old.setMood(Mood.HOUSE, 40);
        if (Debug.ENABLED) {
            LOGGER.info("elnofen/guard: {} сменяет {} на посту {}",
                    succ.getVillagerName(), old.getVillagerName(), p.key);
        }
    }

    /**
     * Archers fit RAMPART and TOWER posts and everyone else fits the other types. A mismatch adds
     * 4096, which is what standing 64 blocks farther away costs in squared distance.
     */
    private static double fit(Job job, PostType t) {
        return (job == Job.ARCHER) == (t == PostType.RAMPART || t == PostType.TOWER) ? 0 : 64 * 64;
    }

    /**
     * Lower is better: squared distance plus mismatch penalty, minus level times 16 (times 32 with
     * VETERANS researched) when the post suits the villager. That means elevated posts for ranged
     * jobs and GATE or ALTAR for the rest. A level-3 knight 10 blocks from a gate scores 100 - 48
     * = 52.
     */
    private static double score(WarVillager v, Post p, ColonyState c) {
        double s = v.blockPosition().distSqr(p.pos) + fit(v.getJob(), p.type);
        boolean seesFar = v.getJob().isRanged() ? p.elevated(c)
                : (p.type == PostType.GATE || p.type == PostType.ALTAR);
        if (seesFar) {
            s -= v.getLevel() * 16.0 * (c.active(Research.VETERANS) ? 2.0 : 1.0);
        }
        return s;
    }

    /**
     * Highest-level ranged villagers choose first; each takes the free elevated post with the
     * lowest score after subtracting 16 per block of height above the altar. The last-post rule is
     * waived when only one elevated post exists. The loop stops as soon as a villager finds
     * nothing free.
     */
    private static void assignHeights(ColonyState c, ColonyRuntime rt, List<WarVillager> spare,
                                      List<Post> heights, EnumMap<PostType, List<Post>> vacant, long now) {
        if (heights.isEmpty()) {
            return;
        }
        List<WarVillager> ranged = new ArrayList<>();
        for (WarVillager v : spare) {
            if (v.getJob().isRanged()) ranged.add(v);
        }
        if (ranged.isEmpty()) {
            return;
        }
        ranged.sort((a, b) -> b.getLevel() - a.getLevel());
        // Without an altar the height bonus is measured from Y 0.
        int altarY = c.altarPos != null ? c.altarPos.getY() : 0;
        for (WarVillager a : ranged) {
            Post best = null;
            double bestS = Double.MAX_VALUE;
            boolean onlyRamp = heights.size() == 1;
            for (Post p : heights) {
                if (p.holderId >= 0 || (!onlyRamp && p.key.equals(rt.guardLastPost.get(a.getId())))) {
                    continue;
                }
                double s = score(a, p, c) - (p.pos.getY() - altarY) * 16.0;
                if (s < bestS) {
                    bestS = s;
                    best = p;
                }
            }
            if (best == null) {
                break;
            }
            best.holderId = a.getId();
            best.since = now;
            spare.remove(a);
            List<Post> list = vacant.get(best.type);
            if (list != null) {
                list.remove(best);
            }
        }
    }

    /**
     * Returns the lowest-scoring spare. Leaders are never sent to an ELDER post. The first pass
     * also skips anyone whose last post was this one, unless they are the only spare. If that
     * leaves nobody, a second pass drops the last-post rule. The result is null only when every
     * spare is a leader and the post is an ELDER post.
     */
    private static WarVillager nearest(List<WarVillager> spare, Post p, ColonyRuntime rt, ColonyState c) {
        WarVillager best = null;
        double bestS = Double.MAX_VALUE;
        boolean only = spare.size() == 1;
        for (WarVillager a : spare) {
            if (p.type == PostType.ELDER && a.isLeader()
                    || (!only && p.key.equals(rt.guardLastPost.get(a.getId())))) {
                continue;
            }
            double s = score(a, p, c);
            if (s < bestS) {
                bestS = s;
                best = a;
            }
        }
        if (best == null && !only) {
            for (WarVillager a : spare) {
                if (p.type == PostType.ELDER && a.isLeader()) {
                    continue;
                }
                double s = score(a, p, c);
                if (s < bestS) {
                    bestS = s;
                    best = a;
                }
            }
        }
        return best;
    }

    /**
     * Aims at the enemy base when the colony knows one. Otherwise it aims 30 blocks out from the
     * altar along the altar building's facing, or north without one.
     */
    private static BlockPos threatSide(ColonyState c) {
        BlockPos ruin = c.enemyBase(null);
        if (ruin != null) {
            return ruin;
        }
        Building alt = c.altarBuilding();
        Direction f = alt != null ? alt.facing : Direction.NORTH;
        return c.altarPos.relative(f, 30);
    }

    /**
     * Only colonies with at least 16 workers name a squad candidate. The first CAPTAIN found wins
     * outright. Otherwise the highest-level GUARD or KNIGHT is chosen, with ties going to the
     * smaller UUID so the choice is stable between passes.
     */
    private static void updateSquadCandidate(ColonyRuntime rt, List<WarVillager> workers) {
        if (workers.size() < 16) {
            rt.squadCandidateId = -1;
            return;
        }
        WarVillager best = null;
        for (WarVillager a : workers) {
            Job j = a.getJob();
            if (j == Job.CAPTAIN) {
                best = a;
                break;
            }
            if ((j == Job.GUARD || j == Job.KNIGHT)
                    && (best == null || a.getLevel() > best.getLevel()
                    || (a.getLevel() == best.getLevel() && a.getUUID().compareTo(best.getUUID()) < 0))) {
                best = a;
            }
        }
        rt.squadCandidateId = best == null ? -1 : best.getId();
    }

    /**
     * Moves the colony-level ELDER post (the one with no building) to follow the leader. It does
     * nothing when only keep or fort elder posts exist.
     */
    private static void updateElderPost(ServerLevel level, ColonyState c, ColonyRuntime rt,
                                        List<WarVillager> workers) {
        Post post = null;
        for (Post p : rt.guardPosts) {
            if (p.type == PostType.ELDER && p.buildingId < 0) {
                post = p;
                break;
            }
        }
        if (post == null) {
            return;
        }
        WarVillager leader = null;
        for (WarVillager v : workers) {
            if (v.isLeader()) {
                leader = v;
                break;
            }
        }
        // With no leader, a sleeping leader or one farther than town radius + 8 from the altar,
        // pos is set to null, which vacates the post and keeps it out of the vacant list.
        double radius = TownPlanner.townRadius(c);
        if (leader == null || leader.isSleeping()
                || !leader.blockPosition().closerThan(c.altarPos, radius + 8)) {
            post.pos = null;
            return;
        }
        BlockPos l = leader.blockPosition();
        // Within 4 blocks of the leader the spot stays and only the gaze updates, so the guard
        // does not shuffle every pass.
        if (post.pos != null && post.pos.closerThan(l, 4)) {
            post.look = l;
            return;
        }
        // A new spot is tried only in a loaded chunk: two blocks along facingToward for the
        // leader's column and the altar, then two blocks to the clockwise side, then the leader's
        // own block.
        if (level.hasChunk(l.getX() >> 4, l.getZ() >> 4)) {
            Direction f = TownPlanner.facingToward(l.getX(), l.getZ(), c.altarPos);
            BlockPos sp = settle(level, l.relative(f, 2));
            if (sp == null) {
                sp = settle(level, l.relative(f.getClockWise(), 2));
            }
            post.pos = sp != null ? sp : l;
            post.look = l;
        }
    }

    /**
     * Skips the rebuild and leaves the registry dirty when TickBudget refuses 60 units, so a later
     * assign retries.
     */
    public static void rebuild(ServerLevel level, ColonyState c, ColonyRuntime rt, long now) {
        if (!TickBudget.take(60)) {
            rt.guardPostsDirty = true;
            return;
        }
        // Old posts indexed by key, to carry holders over to the matching fresh posts.
        Map<String, Post> old = new HashMap<>();
        for (Post p : rt.guardPosts) {
            old.put(p.key, p);
        }
        List<Post> fresh = new ArrayList<>();
        // complete turns false whenever a plan or probe chunk is not loaded, which keeps assign
        // retrying on its cadence. fortified and keep record whether walls gave gates and whether
        // a keep or fort gave an elder post.
        boolean complete = true;
        boolean fortified = false;
        boolean keep = false;
        if (!c.destroyed) {
            for (Building b : c.buildings) {
                if (!b.isFunctional()) {
                    continue;
                }
                switch (b.type) {
                    case WALL, ALTAR, STOREHOUSE, WAREHOUSE, KEEP, WATCHTOWER, CASTLE,
                         PYRAMID, GREAT_CASTLE, GREAT_PYRAMID,
                         BARRACKS, LIBRARY, MARKET, FORGE, TAVERN, INFIRMARY, ADVENTURERS_GUILD,
                         GUILD_HALL, CAMP -> {
                        // An unloaded plan marks the registry incomplete and the building's posts
                        // are skipped until a later rebuild.
                        if (!ColonyManager.planLoaded(level, c, b)) {
                            complete = false;
                            continue;
                        }
                        StructurePlan plan = ColonyManager.get().plan(level, c, b);
                        // Every listed type gets roof posts before its own generator; roofPosts
                        // returns early for watchtowers.
                        roofPosts(level, c, b, plan, fresh);
                        switch (b.type) {
                            case WALL -> fortified |= wallPosts(level, c, b, plan, fresh);
                            case ALTAR -> altarPosts(level, b, plan, fresh);
                            case STOREHOUSE -> storePosts(level, b, plan, fresh);
                            case WAREHOUSE -> warehousePosts(level, b, plan, fresh);
                            case KEEP -> keep |= keepPosts(level, c, b, plan, fresh);
                            case WATCHTOWER -> towerPosts(level, b, plan, fresh);
                            case CASTLE, PYRAMID, GREAT_CASTLE, GREAT_PYRAMID ->
                                    keep |= fortPosts(level, b, plan, fresh);
                            case BARRACKS, LIBRARY, MARKET, FORGE, TAVERN, INFIRMARY, ADVENTURERS_GUILD ->
                                    doorPosts(level, b, plan, fresh);
                            case GUILD_HALL -> hallPosts(level, c, b, plan, fresh);
                            default -> {
                            }
                        }
                    }
                    default -> {
                    }
                }
            }
            // Without a wall that has gate points, the altar passage gets GATE posts instead.
            if (!fortified) {
                complete &= passagePosts(level, c, fresh);
            }
            // Without a throne-based elder post, a floating one is added with no position;
            // updateElderPost places it.
            if (!keep) {
                fresh.add(new Post(PostType.ELDER, -1, 0, Shift.DAY, null, null));
            }
            // Hill posts are added only when nothing else is elevated.
            if (!anyElevated(c, fresh)) {
                complete &= hillPosts(level, c, fresh);
            }
        }
        // Matching keys keep holder, start time and ban. Successor and handover state start fresh,
        // so any rotation in progress is cancelled. The floating elder also keeps its last
        // position.
        for (Post p : fresh) {
            Post o = old.get(p.key);
            if (o != null) {
                p.holderId = o.holderId;
                p.since = o.since;
                p.badUntil = o.badUntil;
                if (p.buildingId < 0 && p.type == PostType.ELDER) {
                    p.pos = o.pos;
                    p.look = o.look;
                }
            }
        }
        // Old Post objects are emptied so any reference still held elsewhere no longer reports a
        // holder.
        for (Post o : old.values()) {
            o.holderId = -1;
        }
        rt.guardPosts.clear();
        rt.guardPosts.addAll(fresh);
        rt.guardPostsTick = now;
        rt.guardPostsDirty = false;
        rt.guardPostsComplete = complete;
        if (Debug.ENABLED) {
            LOGGER.info("elnofen/guard: {} реестр постов пересобран: {} {}", c, fresh.size(), fresh);
        }
    }

    /**
     * Uses the plan's marked ladder points when there are any, otherwise every ladder block in the
     * plan.
     */
    public static List<BlockPos> ladders(StructurePlan plan) {
        List<BlockPos> res = plan.points("ladder");
        if (!res.isEmpty()) {
            return res;
        }
        List<BlockPos> fromBlocks = new ArrayList<>();
        for (PlannedBlock pb : plan.blocks()) {
            if (pb.state().is(Blocks.LADDER)) {
                fromBlocks.add(pb.pos());
            }
        }
        return fromBlocks;
    }

    /**
     * Horizontal check only, plus the ladder must not be above the post: with radius 10, a ladder
     * at dx 6, dz 8 qualifies since 36 + 64 = 100.
     */
    public static boolean nearLadder(List<BlockPos> ladders, BlockPos top, int radius) {
        if (ladders.isEmpty()) {
            return false;
        }
        int r2 = radius * radius;
        for (BlockPos l : ladders) {
            int dx = l.getX() - top.getX();
            int dz = l.getZ() - top.getZ();
            if (dx * dx + dz * dz <= r2 && l.getY() <= top.getY()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Horizontal distance only; height is ignored.
     */
    private static boolean nearAny(List<BlockPos> placed, BlockPos top, int radius) {
        int r2 = radius * radius;
        for (BlockPos p : placed) {
            int dx = p.getX() - top.getX();
            int dz = p.getZ() - top.getZ();
            if (dx * dx + dz * dz <= r2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds gate, rampart and tower posts from a wall plan and returns whether the plan has gate
     * points.
     */
    private static boolean wallPosts(ServerLevel level, ColonyState c, Building b, StructurePlan plan,
                                     List<Post> out) {
        List<BlockPos> gates = plan.points("gate");
        BlockPos center = c.altarPos;
        List<BlockPos> ladders = ladders(plan);
        List<BlockPos> parapets = new ArrayList<>();
        int g = 0;
        int p = 0;
        // A post point within horizontal squared distance below 26 (about 5 blocks) of a gate, and
        // less than 3 blocks above it, becomes a ground-level GATE post. It looks past the gate by
        // twice the offset. Other post points become rampart posts.
        for (BlockPos post : plan.points("post")) {
            BlockPos nearest = null;
            double bestD = 26.0;
            for (BlockPos gate : gates) {
                double dx = gate.getX() - post.getX();
                double dz = gate.getZ() - post.getZ();
                double d = dx * dx + dz * dz;
                if (d < bestD) {
                    bestD = d;
                    nearest = gate;
                }
            }
            if (nearest != null && post.getY() - nearest.getY() < 3) {
                BlockPos gp = settle(level, post);
                if (gp != null) {
                    BlockPos look = gp.offset((nearest.getX() - post.getX()) * 2, 0,
                            (nearest.getZ() - post.getZ()) * 2);
                    out.add(new Post(PostType.GATE, b.id, g, Shift.BOTH, gp, look));
                }
                g++;
            } else {
                // Rampart spots must be standable exactly there or one block up, and reachable by
                // a ladder within 10. They alternate night and day, and their positions are kept
                // so walkway posts do not crowd them.
                BlockPos top = settleHigh(level, post);
                if (top == null) {
                    top = settleHigh(level, post.above());
                }
                if (top != null && nearLadder(ladders, top, 10)) {
                    Direction out2 = TownPlanner.facingToward(center.getX(), center.getZ(), top);
                    out.add(new Post(PostType.RAMPART, b.id, 500 + p, alternate(p, 2), top,
                            top.relative(out2, 12)));
                    parapets.add(top);
                }
                p++;
            }
        }
        // Tower points may drop to the ground; perch points must be standable exactly where
        // planned.
        int t = 0;
        List<BlockPos> towers = plan.points("tower");
        for (BlockPos tp : towers) {
            BlockPos st = settle(level, tp);
            if (st != null) {
                Direction face = TownPlanner.facingToward(center.getX(), center.getZ(), st);
                out.add(new Post(PostType.TOWER, b.id, t, alternate(t, towers.size()), st, st.relative(face, 6)));
            }
            t++;
        }
        int pr = 0;
        List<BlockPos> perches = plan.points("perch");
        for (BlockPos perch : perches) {
            BlockPos st = settleHigh(level, perch);
            if (st != null) {
                Direction face = TownPlanner.facingToward(center.getX(), center.getZ(), st);
                out.add(new Post(PostType.TOWER, b.id, 100 + pr, alternate(pr, perches.size()), st,
                        st.relative(face, 10)));
            }
            pr++;
        }
        // Walkway points are thinned to about eight ramparts; with beacon fires an extra night post sits midway.
        List<BlockPos> walks = plan.points("walk");
        // With 20 walk points, step is 3 and there are 7 regular posts at i = 0, 3, ..., 18. With
        // beacon fires, NIGHT posts are added at i = 1, 4, ... (i % 3 == 1). Fewer than 9 points
        // give step 1 and no extra posts.
        int step = Math.max(1, (walks.size() + 8 - 1) / 8);
        int nightGuards = (walks.size() + step - 1) / step;
        boolean beacons = Economy.beaconFires(c);
        for (int i = 0; i < walks.size(); i++) {
            boolean post = i % step == 0;
            boolean light = !post && beacons && step >= 2
                    && i % step == step / 2;
            if (!post && !light) {
                continue;
            }
            BlockPos top = settleHigh(level, walks.get(i));
            // Walkway spots need a ladder within 10 and must be more than 4 blocks horizontally
            // from every parapet post.
            if (top == null || !nearLadder(ladders, top, 10) || nearAny(parapets, top, 4)) {
                continue;
            }
            Direction face = TownPlanner.facingToward(center.getX(), center.getZ(), top);
            out.add(new Post(PostType.RAMPART, b.id, i,
                    post ? alternate(i / step, nightGuards) : Shift.NIGHT, top, top.relative(face, 12)));
        }
        return !gates.isEmpty();
    }

    /**
     * Without a door point the altar gets no posts at all.
     */
    private static void altarPosts(ServerLevel level, Building b, StructurePlan plan, List<Post> out) {
        BlockPos door = plan.firstPoint("door");
        if (door == null) {
            return;
        }
        BlockPos center = b.center();
        Direction out0 = TownPlanner.facingToward(center.getX(), center.getZ(), door);
        Direction side = out0.getClockWise();
        int idx = 0;
        boolean big = b.hallMargin() > 0;
        // Two posts flank the door at 2 blocks sideways, one step outward first when the building
        // has a hall margin, falling back to 1 block sideways at the door. idx advances even when
        // a spot fails, so later keys do not shift.
        for (int off : new int[]{-2, 2}) {
            BlockPos sp = settle(level, big ? door.relative(out0).relative(side, off) : door.relative(side, off));
            if (sp == null) {
                sp = settle(level, door.relative(side, off / 2));
            }
            if (sp != null) {
                out.add(new Post(PostType.ALTAR, b.id, idx, Shift.BOTH, sp, sp.relative(out0, 6)));
            }
            idx++;
        }
        // Three more posts stand half the larger footprint from the centre, one block up, at the
        // back and both sides, with one block closer as fallback: a 9 by 7 footprint gives 4.
        int half = Math.max(b.footprintX(), b.footprintZ()) / 2;
        for (Direction dir : new Direction[]{out0.getOpposite(), side, side.getOpposite()}) {
            BlockPos sp = settle(level, center.relative(dir, half).above());
            if (sp == null) {
                sp = settle(level, center.relative(dir, half - 1).above());
            }
            if (sp != null) {
                out.add(new Post(PostType.ALTAR, b.id, idx, Shift.BOTH, sp, sp.relative(dir, 6)));
            }
            idx++;
        }
    }

    /**
     * One STOREHOUSE post per planned guard point, facing along the building's facing.
     */
    private static void storePosts(ServerLevel level, Building b, StructurePlan plan, List<Post> out) {
        int i = 0;
        for (BlockPos g : plan.points("guard")) {
            BlockPos st = settle(level, g);
            if (st != null) {
                out.add(new Post(PostType.STOREHOUSE, b.id, i, Shift.BOTH, st, st.relative(b.facing, 6)));
            }
            i++;
        }
    }

    /**
     * The first guard point takes the day shift and the rest the night. A planned post point adds
     * a both-shift post with index 10 that watches the door, or 4 blocks ahead without one.
     */
    private static void warehousePosts(ServerLevel level, Building b, StructurePlan plan, List<Post> out) {
        List<BlockPos> guards = plan.points("guard");
        int i = 0;
        for (BlockPos g : guards) {
            BlockPos st = settle(level, g);
            if (st != null) {
                Shift shift = i == 0 ? Shift.DAY : Shift.NIGHT;
                out.add(new Post(PostType.STOREHOUSE, b.id, i, shift, st, st.relative(b.facing, 6)));
            }
            i++;
        }
        BlockPos guard = plan.firstPoint("post");
        if (guard != null) {
            BlockPos st = settle(level, guard);
            if (st != null) {
                BlockPos door = plan.firstPoint("door");
                out.add(new Post(PostType.STOREHOUSE, b.id, 10, Shift.BOTH, st,
                        door != null ? door : st.relative(b.facing, 4)));
            }
        }
    }

    /**
     * A single post one block out from the door along the building's facing, looking back at the
     * door.
     */
    private static void doorPosts(ServerLevel level, Building b, StructurePlan plan, List<Post> out) {
        BlockPos door = plan.firstPoint("door");
        if (door != null) {
            BlockPos st = settle(level, door.relative(b.facing));
            if (st != null) {
                out.add(new Post(PostType.DOOR, b.id, 0, Shift.BOTH, st, door));
            }
        }
    }

    /**
     * Guild halls get a door post, ground TOWER posts facing away from the hall centre, and high
     * perch posts facing away from the altar (from the hall centre without one).
     */
    private static void hallPosts(ServerLevel level, ColonyState c, Building b, StructurePlan plan,
                                  List<Post> out) {
        doorPosts(level, b, plan, out);
        BlockPos center = b.center();
        BlockPos alt = c.altarPos != null ? c.altarPos : center;
        int idx = 0;
        for (BlockPos post : plan.points("post")) {
            BlockPos st = settle(level, post);
            if (st != null) {
                Direction out0 = TownPlanner.facingToward(center.getX(), center.getZ(), st);
                out.add(new Post(PostType.TOWER, b.id, idx, Shift.BOTH, st, st.relative(out0, 6)));
            }
            idx++;
        }
        int pr = 100;
        for (BlockPos perch : plan.points("perch")) {
            BlockPos st = settleHigh(level, perch);
            if (st != null) {
                Direction face = TownPlanner.facingToward(alt.getX(), alt.getZ(), st);
                out.add(new Post(PostType.TOWER, b.id, pr, Shift.BOTH, st, st.relative(face, 10)));
            }
            pr++;
        }
    }

    /**
     * A throne 24 or more blocks from the altar is ignored. Otherwise the elder stands 2 blocks
     * from the throne toward the door and looks at it. Two GATE posts sit one block inside the
     * door on either side. Returns whether an elder post was added.
     */
    private static boolean keepPosts(ServerLevel level, ColonyState c, Building b, StructurePlan plan,
                                     List<Post> out) {
        BlockPos throne = plan.firstPoint("throne");
        BlockPos door = plan.firstPoint("door");
        boolean hasElder = false;
        if (throne != null && c.altarPos != null
                && !throne.closerThan(c.altarPos, 24.0)) {
            throne = null;
        }
        if (throne != null) {
            Direction out0 = door != null
                    ? TownPlanner.facingToward(throne.getX(), throne.getZ(), door) : b.facing;
            BlockPos sp = settle(level, throne.relative(out0, 2));
            if (sp != null) {
                out.add(new Post(PostType.ELDER, b.id, 0, Shift.BOTH, sp,
                        door != null ? door : sp.relative(out0, 6)));
                hasElder = true;
            }
        }
        if (door != null) {
            Direction inw = b.facing.getOpposite();
            Direction side = b.facing.getClockWise();
            int idx = 0;
            for (int off : new int[]{-1, 1}) {
                BlockPos sp = settle(level, door.relative(inw).relative(side, off));
                if (sp != null) {
                    out.add(new Post(PostType.GATE, b.id, idx, Shift.BOTH, sp,
                            sp.relative(b.facing, 6)));
                }
                idx++;
            }
        }
        return hasElder;
    }

    /**
     * Like keepPosts without the altar distance limit. Post points within 10 blocks of the centre
     * of a citadel-ring building become ALTAR posts, others TOWER; rampart points become WALL
     * posts.
     */
    private static boolean fortPosts(ServerLevel level, Building b, StructurePlan plan, List<Post> out) {
        boolean hasElder = false;
        BlockPos throne = plan.firstPoint("throne");
        BlockPos door = plan.firstPoint("door");
        if (throne != null) {
            Direction out0 = door != null
                    ? TownPlanner.facingToward(throne.getX(), throne.getZ(), door) : b.facing;
            BlockPos sp = settle(level, throne.relative(out0, 2));
            if (sp != null) {
                out.add(new Post(PostType.ELDER, b.id, 0, Shift.BOTH, sp,
                        door != null ? door : sp.relative(out0, 6)));
                hasElder = true;
            }
        }
        BlockPos center = b.center();
        int idx = 0;
        for (BlockPos p : plan.points("post")) {
            BlockPos st = settle(level, p);
            if (st != null) {
                Direction face = TownPlanner.facingToward(center.getX(), center.getZ(), st);
                PostType rel = b.type.isCitadelRing() && st.closerThan(center, 10.0)
                        ? PostType.ALTAR : PostType.TOWER;
                out.add(new Post(rel, b.id, idx, Shift.BOTH, st, st.relative(face, 6)));
            }
            idx++;
        }
        int r = 0;
        for (BlockPos w : plan.points("rampart")) {
            BlockPos st = settle(level, w);
            if (st != null) {
                Direction face = TownPlanner.facingToward(center.getX(), center.getZ(), st);
                out.add(new Post(PostType.WALL, b.id, r, Shift.BOTH, st, st.relative(face, 6)));
            }
            r++;
        }
        return hasElder;
    }

    /**
     * Top and gallery points become roof TOWER posts, trying the exact spot, then one block up,
     * then one down. Indices start at 300 and run on across both marks. Watchtowers are left to
     * towerPosts.
     */
    private static void roofPosts(ServerLevel level, ColonyState c, Building b, StructurePlan plan,
                                  List<Post> out) {
        if (b.type == BuildingType.WATCHTOWER) {
            return;
        }
        BlockPos alt = c.altarPos;
        int idx = 0;
        for (String mark : new String[]{"top", "gallery"}) {
            for (BlockPos cell : plan.points(mark)) {
                BlockPos st = settleHigh(level, cell);
                if (st == null) {
                    st = settleHigh(level, cell.above());
                }
                if (st == null) {
                    st = settleHigh(level, cell.below());
                }
                if (st != null) {
                    Direction face = alt != null
                            ? TownPlanner.facingToward(alt.getX(), alt.getZ(), st) : b.facing;
                    out.add(new Post(PostType.TOWER, b.id, 300 + idx, Shift.BOTH, st,
                            st.relative(face, 10), true));
                }
                idx++;
            }
        }
    }

    /**
     * Used by rebuild to decide whether hill posts are needed.
     */
    private static boolean anyElevated(ColonyState c, List<Post> posts) {
        for (Post p : posts) {
            if (p.elevated(c)) {
                return true;
            }
        }
        return false;
    }

    // With no raised posts, look for high ground on a ring of eight points around the altar.
    private static boolean hillPosts(ServerLevel level, ColonyState c, List<Post> out) {
        // Without an altar there is nothing to search and the result counts as complete.
        BlockPos alt = c.altarPos;
        if (alt == null) {
            return true;
        }
        // Half the town radius, at least 8: a radius of 30 probes 15 blocks out, and at 45 degrees
        // that rounds to offsets of 11 and 11.
        int radius = Math.max(8, TownPlanner.townRadius(c) / 2);
        boolean complete = true;
        for (int i = 0; i < 8; i++) {
            double angle = i * (Math.PI / 4);
            int x = alt.getX() + (int) Math.round(Math.cos(angle) * radius);
            int z = alt.getZ() + (int) Math.round(Math.sin(angle) * radius);
            // An unloaded probe column makes the result incomplete so a later rebuild tries again.
            if (!level.hasChunk(x >> 4, z >> 4)) {
                complete = false;
                continue;
            }
            int y = TownPlanner.groundTop(level, x, z) + 1;
            // Only ground more than 4 blocks above the altar qualifies, and the spot must be
            // standable exactly. The post has no building, so it is always alive.
            if (y - alt.getY() > 4) {
                BlockPos st = settleHigh(level, new BlockPos(x, y, z));
                if (st != null) {
                    Direction face = TownPlanner.facingToward(alt.getX(), alt.getZ(), st);
                    out.add(new Post(PostType.TOWER, -1, 200 + i, Shift.BOTH, st,
                            st.relative(face, 10), true));
                }
            }
        }
        return complete;
    }

    /**
     * A ground post one or two blocks out from the door, plus roof posts on gallery cells other
     * than the top point.
     */
    private static void towerPosts(ServerLevel level, Building b, StructurePlan plan, List<Post> out) {
        BlockPos door = plan.firstPoint("door");
        if (door != null) {
            BlockPos st = settle(level, door.relative(b.facing));
            if (st == null) {
                st = settle(level, door.relative(b.facing, 2));
            }
            if (st != null) {
                out.add(new Post(PostType.TOWER, b.id, 0, Shift.BOTH, st, st.relative(b.facing, 6)));
            }
        }
        BlockPos top = plan.firstPoint("top");
        int idx = 0;
        for (BlockPos cell : plan.points("gallery")) {
            // The top point itself is not a gallery post.
            if (top == null || !top.equals(cell)) {
                BlockPos st = settleHigh(level, cell);
                if (st == null) {
                    st = settleHigh(level, cell.above());
                }
                // The settled spot is checked again, since a cell just below the top settles onto
                // the top point.
                if (st != null && (top == null || !top.equals(st))) {
                    out.add(new Post(PostType.TOWER, b.id, 300 + idx, Shift.BOTH, st,
                            st.relative(b.facing, 10), true));
                }
            }
            idx++;
        }
    }

    // Without walls, guard the passage in front of and behind the altar.
    private static boolean passagePosts(ServerLevel level, ColonyState c, List<Post> out) {
        // Both posts sit 5 blocks from the altar position, in front along the altar building's
        // facing (north without one) and behind, dropped to the ground surface.
        Building alt = c.altarBuilding();
        Direction f = alt != null ? alt.facing : Direction.NORTH;
        boolean complete = true;
        int idx = 0;
        for (Direction dir : new Direction[]{f, f.getOpposite()}) {
            BlockPos at = c.altarPos.relative(dir, 5);
            if (!level.hasChunk(at.getX() >> 4, at.getZ() >> 4)) {
                complete = false;
            } else {
                BlockPos st = settle(level,
                        at.atY(TownPlanner.groundTop(level, at.getX(), at.getZ()) + 1));
                if (st != null) {
                    out.add(new Post(PostType.GATE, -1, idx, Shift.BOTH, st, st.relative(dir, 6)));
                }
            }
            idx++;
        }
        return complete;
    }

    /**
     * A block counts as passable when its collision shape is empty, so grass, open doors and air
     * qualify.
     */
    private static boolean passable(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Feet and head space must be open and the block below solid.
     */
    static boolean standable(ServerLevel level, BlockPos pos) {
        return passable(level, pos) && passable(level, pos.above()) && !passable(level, pos.below());
    }

    // Accepts the exact spot only, without dropping to the ground.
    public static BlockPos settleHigh(ServerLevel level, BlockPos pos) {
        // A null position or one whose chunk hasChunk reports absent gives null before any block
        // is read.
        return pos != null && level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4) && standable(level, pos) ? pos : null;
    }

    // Accepts the spot, or else the ground surface in the same column.
    public static BlockPos settle(ServerLevel level, BlockPos pos) {
        // A standable spot is kept as it is; otherwise the column's surface is tried. A post point
        // inside a wall therefore moves to the ground on top of that column, or gives null if that
        // is blocked too.
        if (pos == null || !level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            return null;
        }
        if (standable(level, pos)) {
            return pos;
        }
        BlockPos ground = pos.atY(TownPlanner.groundTop(level, pos.getX(), pos.getZ()) + 1);
        return standable(level, ground) ? ground : null;
    }
}
