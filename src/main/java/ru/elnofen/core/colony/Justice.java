/*
 * Tracks each player's legal standing in a colony: a status code, a defiance count from 0 to 20, a
 * mask of evidence bits, and warn and deed ticks. These are kept as immutable ColonyState.Standing
 * records that are replaced whole through putStanding. Every read goes through of(), which returns
 * the NONE standing for a null colony or for a player that Realm.loyal accepts. markWarned and
 * apply raise the status to the larger code, then mark colony data dirty and post StandingChanged
 * only when the status moved; apply also asks Membership to re-check the player. pardon and
 * tickDaily are the paths that lower status, and tickDaily also lifts banishments that have run
 * out.
 */
package ru.elnofen.core.colony;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.realm.Realm;

public final class Justice {

    /**
     * Status codes are compared as plain numbers: writers keep the larger of the old and new code,
     * so a later lower code never overwrites a higher one. Code 0 means no status; pardon writes
     * it and note passes it.
     */
    public static final int STATUS_SUSPECT = 1;
    public static final int STATUS_ENEMY = 2;
    public static final int STATUS_CITIZEN = 3;
    public static final int STATUS_BANISHED = 4;

    /**
     * Evidence flags are distinct bits OR-ed into one mask per player, so several crimes can be on
     * record at once and tickDaily can drop them one bit at a time.
     */
    public static final int EV_ARSON = 2;
    public static final int EV_VANDAL = 8;
    public static final int EV_ALTAR = 16;
    public static final int EV_MURDER = 128;

    private Justice() {
    }

    /**
     * Every query below reads through this method, so a null colony or a player Realm.loyal
     * accepts sees the NONE standing rather than the stored record.
     */
    public static ColonyState.Standing of(ColonyState colony, UUID player) {
        if (colony == null || Realm.loyal(colony, player)) {
            return ColonyState.Standing.NONE;
        }
        return colony.standing(player);
    }

    public static int status(ColonyState colony, UUID player) {
        return of(colony, player).status();
    }

    public static boolean isEnemy(ColonyState colony, UUID player) {
        int status = status(colony, player);
        return status == STATUS_ENEMY || status == STATUS_BANISHED;
    }

    public static boolean isCitizen(ColonyState colony, UUID player) {
        return status(colony, player) == STATUS_CITIZEN;
    }

    public static boolean isBanished(ColonyState colony, UUID player) {
        return status(colony, player) == STATUS_BANISHED;
    }

    public static int defiance(ColonyState colony, UUID player) {
        return of(colony, player).defiance();
    }

    public static boolean hasEvidence(ColonyState colony, UUID player, int bit) {
        return (of(colony, player).evidence() & bit) != 0;
    }

    public static long lastWarn(ColonyState colony, UUID player) {
        return of(colony, player).lastWarnTick();
    }

    /**
     * A lastWarnTick of zero or below counts as never warned. Example: warned at 900, now 1000,
     * window 200 gives 100 < 200, so the result is true.
     */
    public static boolean warnedWithin(ColonyState colony, UUID player, long now, long ticks) {
        long warnedAt = lastWarn(colony, player);
        return warnedAt > 0L && now - warnedAt < ticks;
    }

    /**
     * Enemies and banished players rank 3 plus one per three defiance, capped at 4; everyone else
     * ranks by defiance, capped at 3. Example: an enemy with defiance 5 gives 3 + 1 = 4, and a
     * suspect with defiance 2 gives 2.
     */
    public static int rank(ColonyState colony, UUID player) {
        int count = defiance(colony, player);
        return isEnemy(colony, player) ? Math.min(4, 3 + count / 3) : Math.min(3, count);
    }

    public static void markWarned(ServerLevel level, ColonyState colony, UUID player, long now) {
        if (colony == null || player == null) {
            return;
        }

        // An online player for whom Observers.unseen holds leaves no record at all.
        if (level.getEntity(player) instanceof Player online && Observers.unseen(online)) {
            return;
        }

        ColonyState.Standing standing = of(colony, player);
        // A warning lifts the status to at least suspect. since keeps its old value unless the
        // status actually changed, lastWarnTick becomes now, and lastDeedTick is kept.
        int status = Math.max(standing.status(), STATUS_SUSPECT);
        long since = standing.status() == status ? standing.since() : now;
        colony.putStanding(player, new ColonyState.Standing(
                status, standing.defiance(), standing.evidence(), since, now, standing.lastDeedTick()));
        ColonyManager.markDirty(level);
        if (status != standing.status()) {
            ColonyEvents.post(new ColonyEvents.StandingChanged(colony, player, standing.status(), status, standing.defiance()));
        }
    }

    public static void clearWarn(ServerLevel level, ColonyState colony, UUID player) {
        if (colony == null || player == null) {
            return;
        }

        // Reads the stored map directly rather than through of(), so a warning is cleared even for
        // a player that of() reports as NONE. It writes only when a warning exists, which avoids
        // needless dirty marks, and -1 is the unset value that warnedWithin ignores.
        ColonyState.Standing standing = colony.standing.get(player);
        if (standing != null && standing.lastWarnTick() >= 0L) {
            colony.putStanding(player, new ColonyState.Standing(
                    standing.status(), standing.defiance(), standing.evidence(), standing.since(),
                    -1L, standing.lastDeedTick()));
            ColonyManager.markDirty(level);
        }
    }

    /**
     * True if any trace of wrongdoing remains: a deed tick, evidence, defiance, or an enemy or
     * banished status.
     */
    public static boolean hasDeed(ColonyState colony, UUID player) {
        ColonyState.Standing standing = of(colony, player);
        return standing.lastDeedTick() >= 0L
                || standing.evidence() != 0
                || standing.defiance() > 0
                || standing.status() == STATUS_ENEMY
                || standing.status() == STATUS_BANISHED;
    }

    public static boolean disobey(ServerLevel level, ColonyState colony, UUID player, String reason, long now) {
        if (colony == null || player == null) {
            return false;
        }

        // The same reason from the same player in the same colony within 200 ticks is ignored and
        // returns false, before the alibi is even checked.
        if (!Relations.cooldownReady("deed:" + colony.id + ":" + player + ":" + reason, now, 200L)) {
            return false;
        }

        // The first three deeds (defiance 0 to 2) only mark a suspect; from the fourth on, the
        // status raised is enemy. Example: defiance 3 gives next 4, so amount is STATUS_ENEMY. The
        // value goes to apply as the new status, while defiance always grows by 1.
        int next = defiance(colony, player) + 1;
        int amount = next < 4 ? 1 : STATUS_ENEMY;
        // an alibi lets a minor deed go unrecorded, at most once per cooldown
        if (amount == 1 && (PlayerProgress.modifier(level.getServer(), player, Effect.ALIBI) > 0f)
                && Relations.cooldownReady("alibi:" + colony.id + ":" + player, now, 24000L)) {
            // The deed still counts as handled even though nothing was stored.
            return true;
        }

        apply(level, colony, player, amount, 1, 0, now);
        return true;
    }

    public static void pardon(ServerLevel level, ColonyState colony, UUID player) {
        ColonyState.Standing standing = of(colony, player);
        // Only a suspect can be pardoned. Status drops to 0 and since to -1, while defiance,
        // evidence and ticks stay, so hasDeed can still be true afterwards.
        if (colony == null || standing.status() != STATUS_SUSPECT) {
            return;
        }

        colony.putStanding(player, new ColonyState.Standing(
                0, standing.defiance(), standing.evidence(), -1L,
                standing.lastWarnTick(), standing.lastDeedTick()));
        ColonyManager.markDirty(level);
        ColonyEvents.post(new ColonyEvents.StandingChanged(colony, player,
                standing.status(), 0, standing.defiance()));
    }

    public static void accuse(ServerLevel level, ColonyState colony, UUID player, int evidenceBit, long now) {
        // Arson, altar and murder evidence raise the player to enemy; vandalism and any other bit
        // raise only to suspect.
        int status = evidenceBit == EV_ARSON
                || evidenceBit == EV_ALTAR
                || evidenceBit == EV_MURDER ? STATUS_ENEMY : STATUS_SUSPECT;
        apply(level, colony, player, status, 0, evidenceBit, now);
    }

    public static void note(ServerLevel level, ColonyState colony, UUID player, int evidenceBit, long now) {
        // A new status of 0 never wins the maximum in apply, so this only adds evidence. It still
        // stamps lastDeedTick, which holds back daily decay.
        apply(level, colony, player, 0, 0, evidenceBit, now);
    }

    private static void apply(ServerLevel level, ColonyState colony, UUID player, int newStatus,
                              int defianceDelta, int evidenceBits, long now) {
        if (colony == null || player == null) {
            return;
        }

        if (level.getEntity(player) instanceof Player online && Observers.unseen(online)) {
            return;
        }

        ColonyState.Standing standing = of(colony, player);
        // Example: a suspect (1) accused of arson (2) becomes an enemy and since resets to now;
        // defiance 20 plus 1 stays 20 through the clamp.
        int status = Math.max(standing.status(), newStatus);
        int defiance = Mth.clamp(standing.defiance() + defianceDelta, 0, 20);
        int evidence = standing.evidence() | evidenceBits;
        long since = (status == standing.status()) ? standing.since() : now;
        // Every call stamps lastDeedTick with now, and tickDaily uses that tick to hold back decay
        // for 48000 ticks.
        colony.putStanding(player, new ColonyState.Standing(
                status, defiance, evidence, since, standing.lastWarnTick(), now));
        ColonyManager.markDirty(level);
        if (status != standing.status()) {
            ColonyEvents.post(new ColonyEvents.StandingChanged(colony, player, standing.status(), status, defiance));
        }
        // Runs after the new standing is stored, so Membership sees the updated record.
        Membership.check(level, colony, player, now);
    }

    public static void tickDaily(ServerLevel level, ColonyState colony, long now) {
        if (colony == null || colony.standing.isEmpty()) {
            return;
        }

        boolean changed = false;
        // Loops over a copy of the keys so entries can be replaced or lifted during the loop.
        for (UUID uuid : new ArrayList<>(colony.standing.keySet())) {
            ColonyState.Standing standing = colony.standing.get(uuid);
            // A banishment with a known start ends after 72000 ticks, and that player is skipped
            // for the rest of this pass.
            if (standing != null
                    && standing.status() == STATUS_BANISHED
                    && standing.since() >= 0L
                    && now - standing.since() >= 72000L) {
                Membership.lift(level, colony, uuid, "elnofen.banish.lift.ttl", true);
                continue;
            }

            // only players without a recent deed cool down
            if (standing == null
                    || (standing.lastDeedTick() >= 0L && now - standing.lastDeedTick() <= 48000L)) {
                continue;
            }

            // Defiance falls by one per pass, never below 0.
            int defiance = Math.max(0, standing.defiance() - 1);
            // forget the lowest evidence bit
            int evidence = standing.evidence() & (standing.evidence() - 1);
            int status = standing.status();
            long since = standing.since();
            // An enemy status with no start, or one older than 168000 ticks, relaxes to suspect,
            // but only while the colony's reputation for the player is above -70.
            boolean expired = standing.since() < 0L || now - standing.since() > 168000L;
            if (status == STATUS_ENEMY && expired && colony.reputation(uuid) > -70) {
                status = STATUS_SUSPECT;
                since = now;
            }

            // Unchanged records are not rewritten, and the colony is marked dirty once after the
            // loop rather than once per player.
            if (defiance != standing.defiance()
                    || evidence != standing.evidence()
                    || status != standing.status()) {
                colony.putStanding(uuid, new ColonyState.Standing(
                        status, defiance, evidence, since, standing.lastWarnTick(), standing.lastDeedTick()));
                changed = true;
                if (status != standing.status()) {
                    ColonyEvents.post(new ColonyEvents.StandingChanged(colony, uuid, standing.status(), status, defiance));
                }
            }
        }

        if (changed) {
            ColonyManager.markDirty(level);
        }
    }
}
