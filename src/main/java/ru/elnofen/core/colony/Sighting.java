package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;

/**
 * A colony's watch noticing a player.
 *
 * <p>Lookouts and watch buildings report sightings here. Each sighting is
 * graded as stranger, wary or enemy: enemies raise the alarm, others are
 * watched and may have guards sent to them, and the player is told about it
 * at most once per {@link #MESSAGE_EVERY}. Repeated distinct sightings within
 * {@link #MEMORY} escalate a stranger to wary.
 */
public final class Sighting {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Minimum ticks between messages to one player about one colony. */
    public static final long MESSAGE_EVERY = 600L;

    /** Minimum ticks between guard dispatches, and between alarms, for one player. */
    public static final long DISPATCH_EVERY = 400L;

    /** A sighting older than this is forgotten and the count starts over. */
    public static final long MEMORY = 12000L;

    /** The gap that makes a second look a <em>second</em> sighting. */
    public static final long DISTINCT_GAP = 1200L;

    /** Distinct sightings within {@link #MEMORY} that make a stranger wary. */
    public static final int REPEAT_ESCALATE = 3;

    /** How far from the player a guard may be and still be sent. */
    public static final double GUARD_REACH = 48.0;

    /** How far from the post fighters are alerted. */
    public static final double PARTY_ALERT = 32.0;

    /** Watched, no more. */
    public static final int TIER_STRANGER = 0;

    /** Watched, followed by guards and marked as spotted. */
    public static final int TIER_WARY = 1;

    /** Raises the alarm. */
    public static final int TIER_ENEMY = 2;

    /**
     * One watch record per player per colony.
     *
     * <p>Old records are pruned once the map grows past 64 entries.
     */
    private static final Map<String, Seen> SEEN = new HashMap<>();

    private Sighting() {}

    /** Clears all sighting records. */
    public static void resetStatics() {
        SEEN.clear();
    }

    /** A lookout villager saw the player. */
    public static void lookout(ServerLevel level, ColonyState colony,
                               WarVillager lookout, ServerPlayer player, long now) {
        noticed(level, colony, lookout, lookout.blockPosition(),
                Component.translatable("elnofen.colony.sentry.lookout",
                        lookout.getVillagerName()), player, true, now);
    }

    /**
     * A building's watch saw the player.
     *
     * <p>With {@code freshly} set, a sighting that sends nobody still gets a
     * message.
     */
    public static void tower(ServerLevel level, ColonyState colony, Building building,
                             ServerPlayer player, boolean freshly, long now) {
        String who = switch (building.type) {
            case CAMP -> "elnofen.colony.sentry.camp";
            case WATCHTOWER -> "elnofen.colony.sentry.tower";
            default -> "elnofen.colony.sentry.walls";
        };
        noticed(level, colony, null, building.center(),
                Component.translatable(who), player, freshly, now);
    }

    /** How the colony reads the player on sight: stranger, wary or enemy. */
    public static int tier(ColonyState colony, ServerPlayer player, long now) {
        UUID who = player.getUUID();
        // Enemy conditions are checked first, so repeat sightings never lower a hostile player to
        // wary.
        if (Relations.stage(colony, player).atLeast(Relations.Stage.HOSTILE)
                || colony.alarmSuspectIs(who, now)
                || Warnings.hurtRecently(colony, who, now)
                || Warnings.deedEnemy(colony, who, now)) {
            return TIER_ENEMY;
        }
        // The record must be within MEMORY of its last look as well as counted; an expired record
        // no longer escalates.
        Seen seen = SEEN.get(key(colony, who));
        boolean repeat = seen != null && now - seen.lastTick <= MEMORY
                && seen.count >= REPEAT_ESCALATE;
        if (Relations.stage(colony, player).atLeast(Relations.Stage.WARY)
                || Justice.hasDeed(colony, who)
                || Justice.warnedWithin(colony, who, now, Warnings.repeatTicks())
                || repeat) {
            return TIER_WARY;
        }
        return TIER_STRANGER;
    }

    /**
     * The colony's watch noticed the player.
     *
     * @param lookout null for a building's watch
     * @param post    where the sighting was made; bells sound there
     */
    private static void noticed(ServerLevel level, ColonyState colony, @Nullable WarVillager lookout,
                                BlockPos post, Component who, ServerPlayer player,
                                boolean freshly, long now) {
        if (colony == null || colony.destroyed || colony.altarPos == null) return;
        if (Observers.unseen(player) || Relations.isFriend(colony, player)) return;

        UUID key = player.getUUID();
        // Records are per colony and per player, so a player's standing in one colony does not
        // affect another.
        Seen seen = SEEN.computeIfAbsent(key(colony, key), s -> new Seen());
        // Fields start at -100000, so a first sighting resets the count, counts as distinct and
        // passes every rate limit.
        if (now - seen.lastTick > MEMORY) seen.count = 0;
        // Only a look a while after the last one is another count (see
        // DISTINCT_GAP).
        boolean distinct = now - seen.lastTick > DISTINCT_GAP;
        // Example: looks at ticks 0, 1300 and 2600 give a count of 3. A look within 1200 ticks of
        // the previous one only moves lastTick.
        if (distinct) seen.count++;
        // Updated before tier, so the third distinct look itself makes the player wary.
        seen.lastTick = now;
        // Runs after the update, so the current record is never pruned.
        prune(now);

        int tier = tier(colony, player, now);

        if (tier != TIER_STRANGER) {
            // Reported on every wary or enemy sighting, without a rate limit here.
            ColonyManager.get().playerSpotted(level, colony, player, lookout, false);
        }

        String consequence = null;
        if (tier == TIER_ENEMY) {
            // lastAlarm moves only when an alarm is actually raised. While an alarm is active, an
            // enemy sighting sends no message.
            if (!colony.alarmActive(now) && now - seen.lastAlarm >= DISPATCH_EVERY) {
                // Rate-limited per player so one source cannot keep re-raising the alarm
                seen.lastAlarm = now;
                ColonyManager.get().raiseAlarm(level, colony,
                        ColonyEvents.AlarmSource.BUILDING_WATCH, player);
                level.playSound(null, post, SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 1.5F, 1.0F);
                if (lookout != null) lookout.say(Speech.phrase(80, Mood.ALERT, Mood.SWORD));
                detectParty(level, colony, post, player, now);
                consequence = "elnofen.colony.sentry.alarm";
            }
        } else {
            // Watch everyone; a wary player gets two guards sent, a stranger
            // one on a distinct visit, at most once per DISPATCH_EVERY.
            boolean dispatch = (tier == TIER_WARY || distinct)
                    && now - seen.lastDispatch >= DISPATCH_EVERY;
            // Alerting around the post happens even when nobody is dispatched.
            int sent = rouse(level, colony, post, player, tier == TIER_WARY,
                    dispatch ? (tier == TIER_WARY ? 2 : 1) : 0, now);
            if (sent > 0) {
                // Stamped only when someone was sent, so a sighting that finds no free fighter
                // lets the next sighting try again.
                seen.lastDispatch = now;
                consequence = tier == TIER_WARY
                        ? "elnofen.colony.sentry.follow" : "elnofen.colony.sentry.look";
            }
            // With nobody sent, a fresh building sighting still tells the player they are watched.
            if (consequence == null && freshly) {
                consequence = tier == TIER_WARY
                        ? "elnofen.colony.sentry.party" : "elnofen.colony.sentry.watch";
            }
        }
        // At most one message per MESSAGE_EVERY for each player and colony, whatever the
        // consequence.
        if (consequence != null && now - seen.lastMsg >= MESSAGE_EVERY) {
            seen.lastMsg = now;
            player.sendSystemMessage(Component.translatable(consequence, who));
            if (tier != TIER_ENEMY) {
                // The enemy tier already rang the bell above
                level.playSound(null, post, SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 1.0F, 1.2F);
            }
        }
        if (Debug.ENABLED && consequence != null) {
            LOGGER.info("elnofen/sighting: {} — дозор заметил игрока {} (уровень {}, "
                            + "замечаний {}): {}",
                    colony, player.getName().getString(), tier, seen.count, consequence);
        }
    }

    /** Puts every awake war-party member within {@link #PARTY_ALERT} of the post on alert. */
    private static void detectParty(ServerLevel level, ColonyState colony, BlockPos post,
                                    ServerPlayer player, long now) {
        for (WarVillager v : ColonyManager.get().aliveMembers(level, colony)) {
            // Sleeping members and members outside the war party are skipped.
            if (v.isSleeping() || !v.getJob().isWarParty() || !v.blockPosition().closerThan(post, PARTY_ALERT)) {
                continue;
            }
            v.detectNow(player, now);
            v.setMood(Mood.ALERT, 40);
        }
    }

    /**
     * Alerts members near the post and sends up to {@code dispatch} of the
     * nearest free fighters to the player.
     *
     * @return how many were sent
     */
    private static int rouse(ServerLevel level, ColonyState colony, BlockPos post,
                             ServerPlayer player, boolean party, int dispatch, long now) {
        // The nearest candidates, kept sorted by distance to the player.
        WarVillager[] nearest = dispatch > 0 ? new WarVillager[dispatch] : null;
        // Both arrays have length dispatch and hold the nearest fighters in ascending distance.
        // With dispatch 0 they stay null and only alerting runs.
        double[] dist = dispatch > 0 ? new double[dispatch] : null;
        double dispatchR2 = GUARD_REACH * GUARD_REACH;
        for (WarVillager v : ColonyManager.get().aliveMembers(level, colony)) {
            if (v.isSleeping()) continue;
            boolean fighter = v.getJob().isWarParty();
            BlockPos at = v.blockPosition();
            // Anyone right by the post, and fighters within PARTY_ALERT when
            // the party is roused, is alerted.
            if (at.closerThan(post, 10.0)
                    || (party && fighter && at.closerThan(post, PARTY_ALERT))) {
                v.alertedBy(player, now);
            }
            if (nearest == null || !fighter || v.isPanicking() || v.isRetreating()
                    || GuardPosts.onPost(colony, v) || Duty.any(v)) {
                continue;
            }
            // Measured to the player, not to the post.
            double sq = v.distanceToSqr(player);
            if (sq > dispatchR2) continue; // too far to be sent
            insert:
            for (int slot = 0; slot < dispatch; slot++) {
                // Inserts into the sorted slots; shifting right drops the farthest. Example with
                // two slots: 100 then 25 gives [25, 100], then 50 gives [25, 50].
                if (nearest[slot] == null || sq < dist[slot]) {
                    for (int shift = dispatch - 1; shift > slot; shift--) {
                        nearest[shift] = nearest[shift - 1];
                        dist[shift] = dist[shift - 1];
                    }
                    nearest[slot] = v;
                    dist[slot] = sq;
                    break insert;
                }
            }
        }
        int sent = 0;
        if (nearest != null) {
            for (WarVillager guard : nearest) {
                if (guard == null) continue;
                guard.detectNow(player, now);
                guard.setMood(Mood.EYE, 60);
                // Face the trouble while we walk the rest of the way
                guard.getLookControl().setLookAt(player, 30.0F, 30.0F);
                // Walk up unless already within six blocks
                if (!guard.blockPosition().closerThan(player.blockPosition(), 6.0)) {
                    BehaviorHelper.walkToNow(guard, player.blockPosition(), 0.6F, 4);
                }
                sent++;
            }
        }
        return sent;
    }

    private static String key(ColonyState colony, UUID player) {
        return colony.id + ":" + player;
    }

    private static void prune(long now) {
        // Only prune once the map grows past 64 entries.
        if (SEEN.size() <= 64) return;
        // Only records older than MEMORY are removed, so the map can stay above 64 entries while
        // all are recent.
        SEEN.values().removeIf(v -> now - v.lastTick > MEMORY);
    }

    /** One (colony, player) record's bookkeeping. */
    private static final class Seen {
        long lastTick = -100_000L;
        long lastMsg = -100_000L;
        long lastDispatch = -100_000L;
        long lastAlarm = -100_000L;
        int count;
    }
}
