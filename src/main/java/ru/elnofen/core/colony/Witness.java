package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.forge.Network;

/**
 * Witnessing and punishing crime. Damage marks `ColonyRuntime.freshDamage`,
 * and a villager can trace it back to the player standing nearby
 * ({@link #suspect}). A villager who SEES a player kill or beat another
 * colonist reacts at once: a war-party fighter hands the testimony over on the
 * spot and shouts ({@link Alarm#shout}), a civilian keeps the testimony and
 * runs off to tell ({@link #deliver}). Players hidden by {@link Observers} are
 * never seen.
 *
 * <h3>Who and how far they see</h3>
 * A guard on post ({@link GuardPosts}), a {@link Job#LOOKOUT lookout} and a
 * {@link Job#SCOUT} are the eyes of the colony: they see up to
 * {@link #GUARD_RADIUS} blocks within a 110° cone, an ordinary villager up to
 * {@link #RADIUS} blocks within {@link #FOV}°. Closer than {@link #HEAR}
 * blocks the cone doesn't matter. Walls block the view.
 *
 * <h3>Darkness</h3>
 * When the player stands at light level &lt; 8, the reach drops to
 * {@link #SEE_DARK} blocks ({@link #SEE_GUARD_BONUS} more for guards). The
 * {@code NIGHT_STEALTH} effect lowers the chance to be noticed in the dark.
 *
 * <h3>Unseen murders</h3>
 * A kill with no witnesses is remembered (`UNSEEN`); after
 * {@link #DISCOVER_TICKS} the colony notices the missing villager and the
 * threat rises.
 */
public final class Witness {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Ordinary vision radius in blocks. */
    public static final double RADIUS = 24.0;
    /** The eyes of the post: guards on post, lookouts and scouts reach this far. */
    public static final double GUARD_RADIUS = 36.0;
    /** Closer than this, vision works even at the back. */
    public static final double HEAR = 5.0;
    /** Field-of-view cone half-angle, degrees (ordinary villagers). */
    public static final double FOV = 80.0;
    /** A damage this young is fresh and can be traced to the culprit. */
    public static final long FRESH_TICKS = 1200;
    /** How much freshDamage to keep in memory. */
    public static final int MAX_DAMAGE = 200;

    /** How far a villager sees the player in the light. */
    public static final double SEE_RADIUS = 24.0;
    /** How far a villager sees the player in the dark (light level < 8). */
    public static final double SEE_DARK = 12.0;
    /** Extra reach for guards, by light and by dark. */
    public static final double SEE_GUARD_BONUS = 12.0;
    /** How long before the colony notices a victim killed without witnesses (2 min). */
    public static final long DISCOVER_TICKS = 2400;

    /** How long a testimony is kept before it is forgotten (90 s). */
    private static final long TESTIMONY_TTL = 1800;

    /** Unseen murders kept per colony: at most so many. */
    private static final int MAX_UNSEEN = 32;

    /** A testimony memorised by a witness: who did it, to whom, where, when, and whether it was a murder. */
    public record Testimony(UUID player, String playerName, String victimName,
                            BlockPos pos, long since, boolean murder) {}

    /** A murder with no living witnesses: who, of whom, where, when. */
    private record Unseen(UUID culprit, String victimName, BlockPos pos, long tick) {}

    /** Testimonies carried by witnesses, by entity id. */
    private static final Map<Integer, Testimony> TESTIMONY = new HashMap<>();

    /** Unseen murders per colony id. */
    private static final Map<Integer, List<Unseen>> UNSEEN = new HashMap<>();

    private Witness() {
    }

    /** Clears all static witness state. */
    public static void resetStatics() {
        TESTIMONY.clear();
        UNSEEN.clear();
    }

    /** The closest villager of the colony who sees the point. */
    public static WarVillager find(ServerLevel level, ColonyState colony, BlockPos pos, Player player, long dayTime) {
        List<WarVillager> all = all(level, colony, pos, player, dayTime, 1);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * All villagers of the colony who SEE the point where the player acts
     * ({@code limit} pieces at most, closest first).
     */
    public static List<WarVillager> all(ServerLevel level, ColonyState colony, BlockPos pos,
                                        Player player, long dayTime, int limit) {
        List<WarVillager> result = new ArrayList<>();
        if (colony == null || pos == null) {
            return result;
        }

        // Detection-rate effect, night stealth in the dark and crouching lower
        // the chance to be noticed beyond arm's reach.
        float detectMul = player == null ? 1f : PlayerProgress.modifier(
                level.getServer(), player.getUUID(), Effect.DETECTION_RATE);
        // Darkness is measured at the point being acted on. With NIGHT_STEALTH factor 0 the chance
        // is halved (0.5 + 0.5 * 0), and with factor 1 it is unchanged. Example: a rate of 1.0 and
        // a factor of 0.5 give 0.75, and crouching then brings it to 0.6.
        if (player != null && level.getMaxLocalRawBrightness(pos) < 8) {
            float factor = PlayerProgress.modifier(level.getServer(), player.getUUID(), Effect.NIGHT_STEALTH);
            detectMul *= 0.5f + 0.5f * factor;
        }
        if (player != null && player.isCrouching()) {
            detectMul *= 0.8f;   // stepped carefully
        }

        // Candidates within the guard radius, closest first, so the nearest
        // witness is the one reported.
        double reach = GUARD_RADIUS;
        // The box is a single block inflated by 36 horizontally and only 8 vertically, so a
        // villager more than 8 blocks above or below is never a candidate, whatever their job.
        List<WarVillager> near = level.getEntitiesOfClass(WarVillager.class,
                new AABB(pos).inflate(reach, 8, reach),
                v -> v.isAlive() && !v.isSleeping()
                        && ColonyManager.colonyOf(v) == colony);
        Vec3 eye = Vec3.atCenterOf(pos);
        // Sorting by squared distance to the block centre keeps the closest-first order that find
        // relies on when it takes the first element.
        near.sort((a, b) -> Double.compare(a.distanceToSqr(eye), b.distanceToSqr(eye)));

        for (WarVillager v : near) {
            // Each candidate rolls its own detection chance, so with a detectMul below 1 the same
            // call can return different villagers each time.
            if (!sees(level, colony, v, pos, eye, detectMul)) {
                continue;
            }
            result.add(v);
            if (result.size() >= limit) {
                break;
            }
        }
        return result;
    }

    /**
     * Does a villager see the point: within reach, inside the view cone (unless
     * close by), passing the {@code detectMul} roll, and with a clear line of sight.
     */
    private static boolean sees(ServerLevel level, ColonyState colony, WarVillager v,
                                BlockPos pos, Vec3 eye, float detectMul) {
        // The eyes of the colony: whoever stands on a post, or is a lookout/scout.
        boolean guard = GuardPosts.onPost(colony, v)
                || v.getJob() == Job.LOOKOUT || v.getJob() == Job.SCOUT;
        double radius = guard ? GUARD_RADIUS : RADIUS;
        double d2 = v.distanceToSqr(eye);
        if (d2 > radius * radius) {
            return false;
        }
        // Within HEAR blocks (squared, 25) both the cone test and the detection roll are skipped,
        // so anyone that close sees the point whenever the line of sight is clear.
        if (d2 > HEAR * HEAR) {    // far ones see only in an open sector
            // Both vectors are flattened to the horizontal plane, so pitch is ignored and only yaw
            // decides the cone.
            Vec3 look = new Vec3(eye.subtract(v.getEyePosition()).x, 0, eye.subtract(v.getEyePosition()).z);
            Vec3 view = v.getViewVector(1f);
            Vec3 forward = new Vec3(view.x, 0, view.z);
            // A guard watches a wider cone.
            double cone = guard ? 110.0 : FOV;
            // If either flattened vector is near zero (target straight above or below, or the
            // villager looking straight up or down), the cone test is passed. The half-angle of
            // 80° gives a dot limit of about 0.17. The 110° used for guards gives about -0.34,
            // which reaches behind the villager's shoulders.
            if (forward.lengthSqr() > 1.0E-4 && look.lengthSqr() > 1.0E-4
                    && forward.normalize().dot(look.normalize()) < Math.cos(Math.toRadians(cone))) {
                return false;
            }
            // A detectMul of 1 or more never fails the roll, so bonuses above 1 change nothing.
            if (detectMul < 1f && v.getRandom().nextFloat() >= detectMul) {
                return false;  // missed it
            }
        }
        // Line of sight: nothing solid between the eyes and the point.
        Vec3 hitVec = eye;
        // The ray runs from the villager's eyes to the centre of the target block. A hit within
        // sqrt(1.3), about 1.14 blocks of that centre, still counts as seen, so the acted-on block
        // or its neighbour stopping the ray does not hide it.
        HitResult hit = level.clip(new ClipContext(v.getEyePosition(), hitVec,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, v));
        return hit.getType() == HitResult.Type.MISS
                || hit.getLocation().distanceToSqr(hitVec) <= 1.3;
    }

    /** Marks fresh damage at a position: who did it and whether it was terrain. */
    public static void remember(ColonyRuntime runtime, BlockPos pos, UUID culprit, boolean terrain, long dayTime) {
        // The key is made immutable so a mutable position passed in cannot later change under the
        // map. A second hit at the same position replaces the earlier record.
        runtime.freshDamage.put(pos.immutable(),
                new ColonyRuntime.Damage(dayTime, culprit, terrain));
        // Eviction removes whatever the iterator yields first. That is the oldest entry only if
        // freshDamage keeps insertion order.
        while (runtime.freshDamage.size() > MAX_DAMAGE) {
            Iterator<Map.Entry<BlockPos, ColonyRuntime.Damage>> it = runtime.freshDamage.entrySet().iterator();
            it.next();
            it.remove();
        }
    }

    /**
     * Is there fresh non-terrain damage near this player that points to him.
     * If so, the witness accuses him and spreads the rumour; returns true.
     */
    public static boolean suspect(ServerLevel level, ColonyState colony,
                                  WarVillager witness, Player player, long nowTick) {
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        if (runtime.freshDamage.isEmpty()) {
            return false;
        }
        BlockPos playerPos = player.blockPosition();
        // Stale entries are dropped on the way; the first matching fresh one counts.
        BlockPos hit = null;
        Iterator<Map.Entry<BlockPos, ColonyRuntime.Damage>> it = runtime.freshDamage.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, ColonyRuntime.Damage> e = it.next();
            ColonyRuntime.Damage d = e.getValue();
            // Entries older than 4 × FRESH_TICKS (4800 ticks) are pruned. Those aged 1201–4800 are
            // kept but can no longer convict anyone.
            if (nowTick - d.tick() > FRESH_TICKS * 4) {
                it.remove();
                continue;
            }
            if (nowTick - d.tick() <= FRESH_TICKS
                    && player.getUUID().equals(d.culprit())
                    && e.getKey().closerThan(playerPos, 10) && !d.terrain()) {
                hit = e.getKey();
                // The matched damage is consumed, so the same spot cannot accuse twice. The scan
                // stops here, which leaves later stale entries for a future call.
                it.remove();   // single use
                break;
            }
        }
        if (hit == null) {
            return false;
        }

        witness.getLookControl().setLookAt(player, 30.0f, 30.0f);
        witness.setMood(Mood.ANGRY, 60);
        witness.say(Speech.phrase(120, Mood.EYE, Mood.QUESTION, Mood.ANGRY));
        witness.detectNow(player, nowTick);
        WarMachine.reportPlayer(level, colony, playerPos, false, null);
        // This is a lighter accusation (4) than the one made for a delivered murder testimony
        // (128).
        Justice.accuse(level, colony, player.getUUID(), 4, nowTick);
        ColonyManager.get().changeReputation(level, colony, player.getUUID(), -1);
        ColonyManager.get().taunt(level, colony, "suspect", witness, 300);
        Crime.rumour(level, colony, witness, player,
                new Mood[]{Mood.EYE, Mood.ANGRY}, nowTick);
        return true;
    }

    /**
     * Does the villager see the player AT THIS MOMENT: within reach (shorter
     * in the dark, longer for guards, shorter for a crouching player), inside
     * the field of view unless close by, and with a clear line of sight.
     */
    public static boolean seesActor(ServerLevel level, ColonyState colony, WarVillager v, Player actor) {
        if (v == null || actor == null || !v.isAlive() || v.isSleeping()) {
            return false;
        }
        if (Observers.unseen(actor)) {
            return false;   // observers are never seen
        }
        boolean guard = GuardPosts.onPost(colony, v)
                || v.getJob() == Job.LOOKOUT || v.getJob() == Job.SCOUT;
        // Darkness at the player shortens the reach.
        double reach = SEE_RADIUS;
        // Light is read at the player's feet block. The guard bonus is added after the dark cut: a
        // guard reaches 36 blocks in light and 24 in the dark. Crouching then scales by 0.8, for
        // example 24 becomes 19.2, and an ordinary villager in the dark drops to 9.6.
        if (level.getMaxLocalRawBrightness(actor.blockPosition()) < 8) {
            reach = SEE_DARK;
        }
        if (guard) {
            reach += SEE_GUARD_BONUS;
        }
        if (actor.isCrouching()) {
            reach *= 0.8;   // a crouching one is harder to notice
        }
        double d2 = v.distanceToSqr(actor);
        if (d2 > reach * reach) {
            return false;
        }
        // Close by anyone notices; further only inside the field of view.
        if (d2 > HEAR * HEAR && !v.inFieldOfView(actor, guard ? 110.0 : FOV)) {
            return false;
        }
        HitResult hit = level.clip(new ClipContext(v.getEyePosition(), actor.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, v));
        return hit.getType() == HitResult.Type.MISS
                || hit.getLocation().distanceToSqr(actor.getEyePosition()) <= 1.3;
    }

    /**
     * Colonists who see the assault against {@code victim} as it is happening,
     * closest first. The victim is not counted.
     */
    public static List<WarVillager> ofAssault(ServerLevel level, ColonyState colony,
                                              WarVillager victim, Player actor, int limit) {
        List<WarVillager> result = new ArrayList<>();
        if (colony == null || victim == null || actor == null) {
            return result;
        }
        double reach = GUARD_RADIUS;
        // The box uses GUARD_RADIUS, the largest possible reach, so no villager able to pass
        // seesActor is left out. Vertically it still extends only 8 blocks.
        List<WarVillager> near = level.getEntitiesOfClass(WarVillager.class,
                actor.getBoundingBox().inflate(reach, 8, reach),
                v -> v != victim && v.isAlive() && !v.isSleeping()
                        && ColonyManager.colonyOf(v) == colony);
        // Closest to the actor first. Since react takes the first fit fighter, the nearest
        // eligible defender is the one who shouts.
        near.sort((a, b) -> Double.compare(a.distanceToSqr(actor), b.distanceToSqr(actor)));
        for (WarVillager v : near) {
            if (!seesActor(level, colony, v, actor)) {
                continue;
            }
            result.add(v);
            if (result.size() >= limit) {
                break;
            }
        }
        return result;
    }

    /**
     * A villager was attacked by a player. The witnesses and the victim
     * himself (if still alive) react. True — someone reacted.
     */
    public static boolean assault(ServerLevel level, ColonyState colony,
                                  WarVillager victim, Player actor, long nowTick) {
        if (colony == null || colony.destroyed || Observers.unseen(actor)) {
            return false;
        }
        // Up to 6 onlookers are taken. The living victim is added after the limit, so the list can
        // hold 7, with the victim always last and never duplicated because ofAssault excludes
        // them.
        List<WarVillager> witnesses = ofAssault(level, colony, victim, actor, 6);
        // The attacked one saw the hitter himself.
        if (victim.isAlive()) {
            witnesses.add(victim);
        }
        if (witnesses.isEmpty()) {
            return false;
        }
        react(level, colony, victim, actor, witnesses, false, nowTick);
        return true;
    }

    /**
     * A player killed a villager. Witnesses react at once; with none, the
     * killing is remembered and the colony notices the loss after
     * {@link #DISCOVER_TICKS}.
     *
     * @return true if someone saw it.
     */
    public static boolean murder(ServerLevel level, ColonyState colony,
                                 WarVillager victim, Player killer, long nowTick) {
        if (colony == null || colony.destroyed || Observers.unseen(killer)) {
            return false;
        }
        // A dead victim is not a witness, so murder counts only the onlookers.
        List<WarVillager> witnesses = ofAssault(level, colony, victim, killer, 6);
        BlockPos where = victim.blockPosition().immutable();
        if (witnesses.isEmpty()) {
            // Nobody saw it: remember the kill until the colony notices (see #tick).
            List<Unseen> list = UNSEEN.computeIfAbsent(colony.id, k -> new ArrayList<>());
            // The list is appended in time order, so removing index 0 drops the oldest unseen
            // murder once 32 are held.
            if (list.size() >= MAX_UNSEEN) {
                list.remove(0);
            }
            list.add(new Unseen(killer.getUUID(), victim.getVillagerName(), where, nowTick));
            // The body is fresh damage: a villager may still trace it to the killer (#suspect).
            remember(ColonyManager.get().runtime(colony), where, killer.getUUID(), false, nowTick);
            LOGGER.info("elnofen: {} — {} убит игроком {} без свидетелей: хватятся через {} с",
                    colony, victim.getVillagerName(), killer.getName().getString(), Witness.DISCOVER_TICKS / 20);
            return false;
        }
        react(level, colony, victim, killer, witnesses, true, nowTick);
        return true;
    }

    /**
     * The witnesses react: war-party members get angry and one fighter hands
     * the testimony over on the spot and shouts; otherwise a civilian keeps
     * the testimony and runs off to tell ({@link #deliver}).
     */
    private static void react(ServerLevel level, ColonyState colony,
                              WarVillager victim, Player killer,
                              List<WarVillager> witnesses,
                              boolean murder, long nowTick) {
        WarVillager fighter = null;   // a war-party member able to fight
        WarVillager runner = null;    // a civilian who runs to tell
        // Witnesses arrive closest first. The fighter is the first war-party member not panicking
        // or retreating. The runner is the closest civilian without a testimony, replaced only by
        // a later calm one while the current one panics.
        for (WarVillager v : witnesses) {
            v.getLookControl().setLookAt(killer, 30.0f, 30.0f);
            v.detectNow(killer, nowTick);
            if (v.getJob().isWarParty()) {
                // Defenders get angry; the first one not panicking or retreating acts.
                v.setMood(Mood.ANGRY, 60);
                if (fighter == null && !v.isPanicking() && !v.isRetreating()) {
                    fighter = v;
                }
            } else {
                v.setMood(murder ? Mood.SHOCK : v.getTrait().fearMood(true), 60);
                // Someone not already carrying a testimony; a calm one is preferred over a panicking one.
                if (!TESTIMONY.containsKey(v.getId())
                        && (runner == null || (runner.isPanicking() && !v.isPanicking()))) {
                    runner = v;
                }
            }
        }
        Testimony t = new Testimony(killer.getUUID(), killer.getName().getString(),
                victim.getVillagerName(), victim.blockPosition().immutable(), nowTick, murder);
        // A fighter always takes priority: when one exists, no civilian keeps the testimony even
        // if a runner was picked.
        if (fighter != null) {
            // A hit is reported at most once per cooldown; a murder always.
            if (murder || Relations.cooldownReady("witness_hit:" + colony.id + ":" + killer.getUUID(),
                    nowTick, 100)) {
                deliver(level, colony, fighter, t, null, nowTick);
                fighter.say(Speech.phrase(120, 160, 80,
                        murder ? Mood.SKULL : Mood.PUNCH, Mood.PLAYER, Mood.SWORD));
                Alarm.shout(level, colony, fighter, killer, false);
            }
            LOGGER.info("elnofen: {} — боец {} видел, как игрок {} {} {}: кричит",
                    colony, fighter.getVillagerName(), killer.getName().getString(),
                    murder ? "убил" : "ударил", victim.getVillagerName());
        } else if (runner != null) {
            runner.say(Speech.phrase(120, 160, 80,
                    murder ? Mood.SKULL : Mood.PUNCH, Mood.PLAYER, Mood.RUN));
            // The runner was chosen only among villagers without a testimony, so this never
            // overwrites one.
            TESTIMONY.put(runner.getId(), t);
            level.playSound(null, runner.blockPosition(), SoundEvents.VILLAGER_HURT,
                    SoundSource.NEUTRAL, 1.0f, 1.1f);
            // The player learns he was seen.
            if (killer instanceof ServerPlayer sp && Relations.cooldownReady(
                    "witness:" + colony.id + ":" + sp.getUUID(), nowTick, 200)) {
                Network.toast(sp, Network.TOAST_WARN, "elnofen.crime.witness.title",
                        murder ? "elnofen.crime.witness.murder" : "elnofen.crime.witness.hit",
                        runner.getVillagerName());
            }
            LOGGER.info("elnofen: {} — {} видел, как игрок {} {} {}: бежит доложить",
                    colony, runner.getVillagerName(), killer.getName().getString(),
                    murder ? "убил" : "ударил", victim.getVillagerName());
        }
    }

    /** The testimony the villager still carries, or null if none or expired. */
    @Nullable
    public static Testimony testimony(WarVillager villager) {
        if (TESTIMONY.isEmpty()) {
            return null;
        }
        Testimony t = TESTIMONY.get(villager.getId());
        if (t == null) {
            return null;
        }
        // Expired testimonies are removed on read, so a stale one is never returned even before
        // the periodic cleanup in tick runs.
        if (villager.level().getGameTime() - t.since() > TESTIMONY_TTL) {
            TESTIMONY.remove(villager.getId());
            return null;
        }
        return t;
    }

    /** Drops the villager's testimony. */
    public static void forget(WarVillager villager) {
        TESTIMONY.remove(villager.getId());
    }

    /**
     * The witness hands over his testimony: at the bell ({@code bell} given)
     * or to the guard ({@code bell} null).
     */
    public static void deliver(ServerLevel level, ColonyState colony,
                               WarVillager villager, @Nullable BlockPos bell, long nowTick) {
        // The testimony is removed before it is applied, so it takes effect at most once even if
        // deliver is called again.
        Testimony t = TESTIMONY.remove(villager.getId());
        if (t == null) {
            return;
        }
        deliver(level, colony, villager, t, bell, nowTick);
    }

    /** Applies a given testimony; also used by {@link #react} for a fighter who saw it himself. */
    private static void deliver(ServerLevel level, ColonyState colony, WarVillager villager,
                                Testimony t, @Nullable BlockPos bell, long nowTick) {
        UUID culprit = t.player();
        ServerPlayer fled = level.getServer().getPlayerList().getPlayer(culprit);
        // A culprit who is offline, in another level or dead is treated as gone. The report then
        // aims at the crime scene, and the rumour and toast to him are skipped.
        if (fled != null && (fled.level() != level || !fled.isAlive())) {
            fled = null;
        }
        // Aim at the culprit if he is still near the crime, else at the crime itself.
        BlockPos aimTarget = fled != null && fled.blockPosition().closerThan(t.pos(), 64.0)
                ? fled.blockPosition() : t.pos();
        WarMachine.reportPlayer(level, colony, aimTarget, false, null);
        villager.addXp(2);
        if (t.murder()) {
            Warnings.rememberMurder(colony, culprit, nowTick);
            Warnings.cancel(colony, culprit);
            Justice.disobey(level, colony, culprit, "murder", nowTick);
            Justice.accuse(level, colony, culprit, 128, nowTick);
            // Threat is capped at 100. A murder adds 10, a hit 2, and a discovered unseen murder
            // 5.
            colony.threat = Math.min(100, colony.threat + 10);
            ColonyManager.get().changeReputation(level, colony, culprit, -6);
            Relations.provoke(colony, nowTick);
            if (bell != null) {
                // The tocsin needs a bell, but the colony-wide alarm below is raised for every
                // delivered murder, with or without one.
                Alarm.tocsin(level, colony, villager, bell, nowTick);
            }
            ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.BELL, fled);
            ColonyManager.get().tauntAt(level, colony, "killed", villager.blockPosition(), 100);
            ColonyManager.announce(level, villager.blockPosition(),
                    Component.translatable("elnofen.crime.witness.told.murder",
                            villager.getVillagerName(), t.victimName(), t.playerName()), 2);
        } else {
            Justice.disobey(level, colony, culprit, "hit", nowTick);
            colony.threat = Math.min(100, colony.threat + 2);
            ColonyManager.get().changeReputation(level, colony, culprit, -1);
            if (bell != null) {
                Alarm.ring(level, bell);
            }
            if (fled != null) {
                Crime.rumour(level, colony, villager, fled,
                        new Mood[]{Mood.EYE, Mood.ANGRY}, nowTick);
            }
            ColonyManager.get().taunt(level, colony, "vandal", villager, 100);
        }
        villager.say(Speech.phrase(120, 160, 80,
                Mood.PLAYER,
                t.murder() ? Mood.SKULL : Mood.PUNCH,
                Mood.GUARD));
        // The culprit learns who reported him and to which colony.
        if (fled != null) {
            Network.toast(fled, Network.TOAST_DANGER, "elnofen.crime.witness.told.title",
                    t.murder() ? "elnofen.crime.witness.told.murder.you"
                            : "elnofen.crime.witness.told.hit.you",
                    villager.getVillagerName(), colony.displayName());
        }
        LOGGER.info("elnofen: {} — {} доложил {}: игрок {} {} {}",
                colony, villager.getVillagerName(),
                bell != null ? "у колокола" : "страже",
                t.playerName(), t.murder() ? "убил" : "ударил", t.victimName());
    }

    /**
     * Per-colony tick: drops expired testimonies and, once {@link #DISCOVER_TICKS}
     * pass, turns an unseen murder into a missing-villager alarm.
     */
    public static void tick(ServerLevel level, ColonyState colony, long dayTime) {
        // Cleanup runs on every call falling in the first 100 ticks of each 600-tick period.
        // TESTIMONY is shared by all colonies, so any colony's tick prunes every testimony.
        if (!TESTIMONY.isEmpty() && dayTime % 600 < 100) {   // roughly every 30 s, drop expired testimonies
            TESTIMONY.values().removeIf(t -> dayTime - t.since() > TESTIMONY_TTL);
        }
        if (UNSEEN.isEmpty()) {
            return;
        }
        List<Unseen> list = UNSEEN.get(colony.id);
        if (list == null || list.isEmpty()) {
            return;
        }
        for (Iterator<Unseen> it = list.iterator(); it.hasNext(); ) {
            Unseen u = it.next();
            // A kill is kept until 2400 ticks have passed since it happened.
            if (dayTime - u.tick() < DISCOVER_TICKS) {
                continue;
            }
            it.remove();
            colony.threat = Math.min(100, colony.threat + 5);
            // The crime becomes fresh damage again, so the killer can still be traced.
            remember(ColonyManager.get().runtime(colony), u.pos(), u.culprit(), false, dayTime);
            // Awake villagers near the altar get nervous; one of them (a leader if any) speaks up.
            Vec3 center = Vec3.atCenterOf(colony.altarPos);
            WarVillager messenger = null;
            for (WarVillager m : ColonyManager.get().aliveMembers(level, colony)) {
                // 24 * 24 is the squared distance, so only awake members within 24 blocks of the
                // altar centre react.
                if (m.isSleeping() || m.distanceToSqr(center) > 24 * 24) {
                    continue;
                }
                m.setMood(Mood.NERVOUS, 80);
                // With no leader, the first nearby member speaks. Otherwise the last leader found
                // replaces any earlier choice.
                if (messenger == null || m.isLeader()) {
                    messenger = m;
                }
            }
            if (messenger != null) {
                messenger.say(Speech.phrase(120, 160, 80,
                        Mood.QUESTION, Mood.SKULL, Mood.NERVOUS));   // where are they?!
            }
            ColonyManager.announce(level, colony.altarPos, Component.translatable(
                    "elnofen.crime.missing", colony.displayName(), u.victimName()), 1);
            LOGGER.info("elnofen: {} — хватились пропавшего {} (убийцу никто не видел)",
                    colony, u.victimName());
        }
        // The empty list is dropped so the UNSEEN.isEmpty() shortcut at the top can take effect.
        if (list.isEmpty()) {
            UNSEEN.remove(colony.id);
        }
    }
}
