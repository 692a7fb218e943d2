/*
 * Drives a colony's adventurer party through one expedition at a time, held in
 * ColonyRuntime.expedition and advanced by tick through four phases: muster, march, assault and
 * return. During the muster the chosen members walk to the rally point, then become
 * MemberSnapshots and leave the world. The march runs off-world until arriveTick, when tryLand
 * either respawns them by the dungeon for a live assault or leaves resolve to roll the outcome
 * from party strength at the due tick. A live assault moves through the gate, descend, floor and
 * exit stages, and on each floor through push, retreat and regroup modes; finish records the
 * result once, and depart snapshots the survivors for the timed return. The public hooks let a
 * command force a launch, let players join, report hits between allies and save expeditions when
 * the server stops.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.BoatNav;
import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.ai.goal.ExpeditionGoal;
import ru.elnofen.core.dungeon.DungeonBuilder;
import ru.elnofen.core.dungeon.DungeonCollapse;
import ru.elnofen.core.dungeon.DungeonKind;
import ru.elnofen.core.dungeon.DungeonManager;
import ru.elnofen.core.dungeon.DungeonMobs;
import ru.elnofen.core.dungeon.DungeonModule;
import ru.elnofen.core.dungeon.DungeonRaids;
import ru.elnofen.core.dungeon.DungeonState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Letters;
import ru.elnofen.core.player.Quests;
import ru.elnofen.forge.Config;

public final class Guild {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Fewest members a party may set out with; a party below it is also treated as weak when
     * deciding whether to wait at a well.
     */
    private static final int MIN_PARTY = 2;
    /**
     * Passed as the cadence to every TickSlots.everyCall in the assault code.
     */
    private static final int WATCH_CADENCE = 20;

    /**
     * Ticks a muster may last: after it, members still walking are taken off-world wherever they
     * are. Unforced launches also add it to the arrival time.
     */
    private static final long MUSTER_LIMIT = 1200L;
    /**
     * Largest distance in blocks from the altar to an entrance that pickTarget will consider; it
     * compares squared distances, so the limit works as 810000.
     */
    private static final double MAX_DIST = 900.0;
    /**
     * Chance per member of dying when an off-screen fight is lost, rolled separately for each
     * snapshot in resolve.
     */
    private static final float DEATH_CHANCE = 0.35F;
    /**
     * Value written into the survivors' snapshots after an off-screen defeat, in the constructor
     * slot after the trait.
     */
    private static final float WOUNDED_HEALTH = 0.35F;

    /**
     * Values of Expedition.phase, in the order tick moves through them; only PHASE_ASSAULT is
     * ticked on every call, the others on the colony's slow slot.
     */
    public static final int PHASE_MUSTER = 0;
    public static final int PHASE_MARCH = 1;
    public static final int PHASE_ASSAULT = 2;
    public static final int PHASE_RETURN = 3;
    /**
     * Values of Expedition.stage during an assault; finish jumps straight to STAGE_EXIT from any
     * stage.
     */
    public static final int STAGE_GATE = 0;
    public static final int STAGE_DESCEND = 1;
    public static final int STAGE_FLOOR = 2;
    public static final int STAGE_EXIT = 3;

    /**
     * A landing goes live only when a player is within this many blocks of the entrance or the
     * entrance is entity-ticking; otherwise the assault is settled off-screen.
     */
    private static final double ASSAULT_PLAYER_RADIUS = 192.0;
    /**
     * Landing candidates lie on the line from the entrance toward the altar at LANDING_DIST +
     * LANDING_STEP * i for i below LANDING_TRIES, that is 40, 64 and 88 blocks out.
     */
    private static final int LANDING_DIST = 40;
    private static final int LANDING_STEP = 24;
    private static final int LANDING_TRIES = 3;
    /**
     * Ticks tryLand keeps requesting chunk tickets for the landing and the entrance before giving
     * up and leaving the march to resolve off-screen.
     */
    private static final long LOAD_WAIT = 600L;
    /**
     * In pull, a lagging member is teleported after PULL_UNSEEN ticks in the stage only if no
     * player is within 128 blocks of it, and after PULL_SEEN ticks in any case.
     */
    private static final long PULL_UNSEEN = 300L;
    private static final long PULL_SEEN = 900L;
    /**
     * Per-floor time budgets measured from stageSince: FLOOR_LIMIT for ordinary floors, BOSS_LIMIT
     * on the boss floor.
     */
    private static final long FLOOR_LIMIT = 4800L;
    private static final long BOSS_LIMIT = 6000L;
    /**
     * Whole-assault budget: ASSAULT_LIMIT plus ASSAULT_PER_FLOOR for each floor, so a three-floor
     * dungeon allows 12000 + 3 * 1200 = 15600 ticks from assaultSince.
     */
    private static final long ASSAULT_LIMIT = 12000L;
    private static final long ASSAULT_PER_FLOOR = 1200L;
    /**
     * Search reach in blocks when sweeping members pick their own targets.
     */
    private static final double ENGAGE_RANGE = 20.0;
    /**
     * A joined player on the party's floor who is farther than this from the leader counts as
     * lagging behind.
     */
    private static final double PLAYER_PACE = 24.0;
    private static final long PLAYER_WAIT = 1200L;
    /**
     * Ticks between renewals of the chunk tickets around the party and its missing members.
     */
    private static final long TICKET_PERIOD = 100L;
    /**
     * Members within GATE_REACH of the gather spot count as assembled at the gate; SHAFT_REACH is
     * the horizontal radius around the shaft bottom from which exiting members are lifted out.
     */
    private static final double GATE_REACH = 8.0;
    private static final double SHAFT_REACH = 3.0;
    /**
     * Ticks an unloaded member stays on the roster before roster counts it as dead.
     */
    private static final long MISSING_LIMIT = 600L;
    /**
     * XP added to each survivor of a won live assault: XP_ASSAULT_BASE + XP_ASSAULT_PER_TIER *
     * tier, for example 14 at tier 3; a loss gives 2.
     */
    private static final int XP_ASSAULT_BASE = 8;
    private static final int XP_ASSAULT_PER_TIER = 2;
    /**
     * Reputation each joined player gains with the colony when a live assault is won.
     */
    private static final int JOINED_REPUTATION = 5;

    /**
     * Persistent-data key holding the dungeon id of the assault a member belongs to; assaultOf
     * reads a missing key as 0 and treats 0 as no assault.
     */
    public static final String KEY_EXPEDITION = "vw_expedition";

    /**
     * Cached once because values() returns a new array on each call; advClass indexes into it.
     */
    private static final AdvClass[] CLASSES = AdvClass.values();

    /**
     * Highest dungeon tier a party may aim for once renown is researched; without it the cap is 3.
     */
    private static final int RENOWN_TIER = 7;

    /**
     * Cap on the outbound travel time of a forced launch, which also skips the muster delay.
     */
    private static final long FORCED_TRAVEL = 400L;

    /**
     * Values of Expedition.mode while on a floor: push sweeps the floor, retreat walks to the
     * rally point, regroup heals there before pushing again.
     */
    public static final int MODE_PUSH = 0;
    public static final int MODE_RETREAT = 1;
    public static final int MODE_REGROUP = 2;
    /**
     * GATE_WAIT caps in ticks how long the party holds at the gate for an invited player; players
     * within GATE_NEAR blocks of the entrance are enrolled meanwhile.
     */
    private static final long GATE_WAIT = 3600L;
    private static final double GATE_NEAR = 24.0;

    /**
     * Players inside the dungeon within JOIN_NEAR of any member are enrolled; a joined player
     * above ground within MATE_GATE of the entrance keeps the door open; one outside but within
     * MATE_COMING counts as on the way.
     */
    private static final double JOIN_NEAR = 12.0;
    private static final double MATE_GATE = 32.0;
    private static final double MATE_COMING = 96.0;
    /**
     * Chance that a party which is not weak waits at a well for a lagging player; the choice is
     * made once per well.
     */
    private static final float WAIT_CHANCE = 0.65F;
    /**
     * Ticks a joined player must stay on a deeper floor before the party leaves its floor to
     * follow, except on the boss floor.
     */
    private static final long LEAD_DOWN = 200L;
    /**
     * The player counts as moving when they get MATE_MOVE blocks from the last recorded spot;
     * tickSweep chases them only within MATE_IDLE ticks of that move.
     */
    private static final double MATE_MOVE = 6.0;
    private static final long MATE_IDLE = 200L;
    /**
     * Ticks without progress on a sweep target before stall escalates, and also how long the
     * leader must stand still for the party to count as stuck.
     */
    private static final long STALL_LIMIT = 400L;
    /**
     * Ticks an unreachable inhabitant is left out of target searches and threat counts.
     */
    private static final long IGNORE_TTL = 2400L;
    /**
     * A member still on one spot for STUCK_NUDGE ticks gets its path dropped and a jump; after
     * STUCK_HOP ticks and more than 6 blocks from the leader it is teleported to the leader.
     */
    private static final long STUCK_NUDGE = 160L;
    private static final long STUCK_HOP = 400L;
    /**
     * A member over STRAY_DIST blocks from the leader, or on another floor, is teleported back
     * after STRAY_HOP ticks; outside the dungeon the wait is 100 ticks.
     */
    private static final double STRAY_DIST = 32.0;
    private static final long STRAY_HOP = 300L;
    /**
     * Only inhabitants within THREAT_RANGE blocks of some member weigh on the retreat decision.
     */
    private static final double THREAT_RANGE = 14.0;
    /**
     * Retreat triggers: average health fraction below RETREAT_HEALTH, or enemy threat above
     * OUTMATCHED times party power on a first encounter.
     */
    private static final float RETREAT_HEALTH = 0.35F;
    private static final double OUTMATCHED = 1.5;
    /**
     * After MAX_RETREATS counted retreats another retreat reason ends the assault instead; within
     * RETREAT_GAP ticks after a regroup no reason is checked, and RETREAT_LIMIT caps how long the
     * walk to the rally point may last.
     */
    private static final int MAX_RETREATS = 3;
    private static final long RETREAT_GAP = 600L;
    private static final long RETREAT_LIMIT = 300L;
    /**
     * Regrouping ends after REGROUP_MIN ticks once average health reaches REGROUP_HEALTH, or after
     * REGROUP_MAX regardless; a retreat caused by the player can stretch the wait for them to
     * REGROUP_MATE.
     */
    private static final long REGROUP_MIN = 200L;
    private static final long REGROUP_MAX = 600L;
    private static final long REGROUP_MATE = 1200L;
    private static final float REGROUP_HEALTH = 0.7F;
    /**
     * Share of maximum health restored per regroup heal step, and per watchdog step for hurt
     * members resting by the arrival point.
     */
    private static final float REGROUP_HEAL = 0.025F;
    /**
     * Reason string marking a retreat caused by the joined player; code compares it with equals,
     * and such retreats do not count toward MAX_RETREATS.
     */
    private static final String WHY_MATE = "игрок отходит";
    /**
     * Minimum ticks between minor lines in say; SAY_VARIANTS is how many numbered translation keys
     * exist for each kind of line.
     */
    private static final long SAY_GAP = 100L;
    private static final int SAY_VARIANTS = 3;

    private Guild() {}

    // The class is derived from the UUID, so it stays the same across reloads.
    public static AdvClass advClass(WarVillager v) {
        UUID id = v.getUUID();
        // XOR folds the 128-bit UUID into 64 bits, the multiplication by a fixed constant mixes
        // them, and floorMod keeps the index in 0..3 even when the product is negative.
        long h = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        return CLASSES[Math.floorMod(h * 2654435761L, CLASSES.length)];
    }

    public static boolean unlocked(ColonyState colony) {
        // Needs either guild building plus the research; a null colony is never unlocked.
        return colony != null
                && (colony.has(BuildingType.ADVENTURERS_GUILD) || colony.has(BuildingType.GUILD_HALL))
                && colony.active(Research.ADVENTURERS_GUILD);
    }

    public static int readyLevel(ColonyState colony) {
        // Minimum member level for a voluntary expedition: 2 once mentors are researched, 3
        // otherwise.
        return mentors(colony) ? 2 : 3;
    }

    public static boolean mentors(ColonyState colony) {
        return colony != null && colony.active(Research.GUILD_MENTORS);
    }

    public static boolean ironGear(ColonyState colony) {
        return colony != null && colony.active(Research.ADVENTURER_GEAR);
    }

    public static boolean renown(ColonyState colony) {
        return colony != null && colony.active(Research.GUILD_RENOWN);
    }

    public static boolean monsterHunts(ColonyState colony) {
        return colony != null && colony.active(Research.MONSTER_HUNTS);
    }

    public static int maxPartySize(ColonyState colony) {
        // Renown raises the party cap from 4 to 5, as it raises the tier cap below.
        return renown(colony) ? 5 : 4;
    }

    public static int maxTier(ColonyState colony) {
        return renown(colony) ? RENOWN_TIER : 3;
    }

    public static @Nullable Expedition assaultOf(WarVillager v) {
        // A missing tag reads as 0, meaning the villager is in no assault.
        int id = v.getPersistentData().getIntOr(KEY_EXPEDITION, 0);
        if (id == 0) {
            return null;
        }
        ColonyState colony = ColonyManager.colonyOf(v);
        if (colony == null) {
            return null;
        }
        Expedition e = ColonyManager.get().runtime(colony).expedition;
        // The tag only counts while the colony's expedition is still assaulting that same dungeon,
        // so a tag left behind after the expedition ended yields null.
        return e != null && e.phase == PHASE_ASSAULT && e.dungeonId == id ? e : null;
    }

    public static void tick(ServerLevel level, ColonyState colony, long now) {
        // Colonies that are destroyed or lack an altar run no expeditions; launch and travel times
        // are measured from the altar.
        if (colony.destroyed || colony.altarPos == null) {
            return;
        }
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        Expedition e = rt.expedition;
        // A live assault is ticked on every call, ahead of the slot throttle below, because it
        // steers live entities.
        if (e != null && e.phase == PHASE_ASSAULT) {
            tickAssault(level, colony, rt, e, now);
            return;
        }
        // Everything else, including the muster, the march and planning, runs only when
        // TickSlots.every admits this tick for a key derived from the colony id.
        if (!TickSlots.every(now, colony.id * 7, 40)) {
            return;
        }
        if (e != null) {
            tickExpedition(level, colony, rt, e, now);
        } else if (now >= rt.expeditionNextTick && unlocked(colony)) {
            // No new expedition while the colony is at war, alarmed or it is dark outside;
            // expeditionNextTick is left untouched so the check repeats at the next slot.
            if (colony.warActive() || colony.alarmActive(now) || level.isDarkOutside()) {
                return;
            }
            // The next attempt is scheduled before the party check, so a failed muster retries in
            // 1200 ticks; finding no target pushes it to 6000.
            rt.expeditionNextTick = now + 1200L;
            List<WarVillager> party = party(level, colony, false);
            if (party.size() < MIN_PARTY) {
                return;
            }
            DungeonState target = pickTarget(level, colony, party);
            if (target == null) {
                rt.expeditionNextTick = now + 6000L;
                return;
            }
            launch(level, colony, rt, party, target, now, false);
        }
    }

    private static List<WarVillager> party(ServerLevel level, ColonyState colony, boolean forced) {
        // Picks fit adventurers, or with forced any adventurer plus, if still fewer than
        // MIN_PARTY, every war-party member outside the garrison; panicking, retreating or
        // disarmed villagers never qualify. The list is sorted by level, highest first, and
        // trimmed to maxPartySize, so with six candidates and a cap of four the four highest
        // levels go.
        int ready = readyLevel(colony);
        List<WarVillager> party = new ArrayList<>();
        List<WarVillager> reserve = new ArrayList<>();
        for (WarVillager v : ColonyManager.get().aliveMembers(level, colony)) {
            if (v.isPanicking() || v.isRetreating() || v.isDisarmed()) {
                continue;
            }
            // Without forced, an adventurer needs the ready level and at least 80% of its maximum
            // health.
            if (v.getJob() == Job.ADVENTURER && (forced || v.getLevel() >= ready && v.getHealth() >= v.getMaxHealth() * 0.8F)) {
                party.add(v);
            } else if (forced && v.getJob().isWarParty() && !Garrison.is(colony, v.getUUID())) {
                reserve.add(v);
            }
        }
        if (forced && party.size() < MIN_PARTY) {
            party.addAll(reserve);
        }
        // Highest level first, so index 0 speaks the departure taunt in launch.
        party.sort(Comparator.comparingInt(WarVillager::getLevel).reversed());
        int cap = maxPartySize(colony);
        return party.size() > cap ? new ArrayList<>(party.subList(0, cap)) : party;
    }


    public static @Nullable String launchForced(ServerLevel level, ColonyState colony, DungeonState target, long now) {
        // Returns null when the party set out and otherwise a message for the command issuer;
        // unlike tick it ignores war, alarms, darkness, the cooldown and member readiness.
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        if (rt.expedition != null) {
            return "партия " + colony.displayName() + " уже в походе (фаза " + rt.expedition.phase + ")";
        }
        if (target.phase != DungeonState.Phase.ACTIVE || target.entrance == null) {
            return "подземелье не построено или закрыто";
        }
        List<WarVillager> party = party(level, colony, true);
        if (party.size() < MIN_PARTY) {
            // Diagnostics only: counts living members, war-party fighters and how many of those
            // are unavailable, to explain why the party fell short.
            int alive = 0;
            int fighters = 0;
            int busy = 0;
            for (WarVillager v : ColonyManager.get().aliveMembers(level, colony)) {
                alive++;
                if (v.getJob().isWarParty()) {
                    fighters++;
                    if (v.isPanicking() || v.isRetreating() || v.isDisarmed() || Garrison.is(colony, v.getUUID())) {
                        busy++;
                    }
                }
            }
            return "в колонии нет " + MIN_PARTY + " бойцов для партии (живых " + alive + ", бойцов " + fighters
                + ", из них в гарнизоне, без оружия или в бегстве " + busy + ")";
        }
        launch(level, colony, rt, party, target, now, true);
        return null;
    }


    private static void launch(
            ServerLevel level,
            ColonyState colony,
            ColonyRuntime rt,
            List<WarVillager> party,
            DungeonState target,
            long now,
            boolean forced) {
        // Members gather at the rally point, or at the altar when none is set.
        BlockPos muster = colony.rally();
        Expedition ex = new Expedition(target.id, muster != null ? muster : colony.altarPos, now, target.displayName());
        ex.strength = strength(party, colony);
        // Travel time assumes 4 blocks per second: a 200-block trip gives 200 / 4 * 20 = 1000
        // ticks.
        double dist = Math.sqrt(colony.altarPos.distSqr(target.entrance));
        long travel = (long) (dist / 4.0 * 20.0);
        if (forced) {
            travel = Math.min(travel, FORCED_TRAVEL);
        }
        // Arrival follows the muster window and the trip; the off-screen due time adds the trip
        // home, 1200 ticks and 400 per floor. With a 1000-tick trip and 3 floors, arriveTick = now
        // + 2200 and due = now + 5600.
        ex.arriveTick = now + (forced ? 0L : MUSTER_LIMIT) + travel;
        ex.due = ex.arriveTick + travel + 1200L + 400L * target.floors();
        for (WarVillager v : party) {
            ex.ids.add(v.getUUID());
            v.setMood(Mood.SWORD, 200);
            BehaviorHelper.walkToNow(v, ex.muster, 0.6F, 2);
        }
        BoatNav.crossParty(party, ex.muster, null);
        long wait = Letters.invite(level, colony, target, ex, now);
        // With invitations sent the party holds at the gate until waitUntil, and due is pushed
        // back so an off-screen resolution cannot come before that wait ends.
        if (wait > 0L) {
            ex.waitUntil = now + wait;
            ex.due = Math.max(ex.due, ex.waitUntil + 1200L + 400L * target.floors());
        }
        rt.expedition = ex;
        ColonyManager.announceNear(
                level,
                colony.altarPos,
                Component.translatable(
                        "elnofen.guild.depart",
                        colony.displayName(),
                        party.size(),
                        target.displayName()),
                3);
        // party.get(0) exists because both callers require at least MIN_PARTY members.
        ColonyManager.get().taunt(level, colony, "drill", party.get(0), 600L);
        LOGGER.info(
                "elnofen: {} — партия авантюристов ({}, сила {}) выступила к подземелью #{} «{}» (ст.{}, {} блоков, у входа через {} с, заочный срок {} с{})",
                colony,
                party.size(),
                ex.strength,
                target.id,
                target.displayName().getString(),
                target.tier,
                (int) dist,
                (ex.arriveTick - now) / 20L,
                (ex.due - now) / 20L,
                forced ? ", командой" : "");
    }


    private static void tickExpedition(ServerLevel level, ColonyState colony, ColonyRuntime rt, Expedition e, long now) {
        // Muster: each member either comes within 5 blocks of the muster point or is taken after
        // MUSTER_LIMIT; dead, unloaded or departed members are skipped and do not hold the muster
        // up.
        if (e.phase == PHASE_MUSTER) {
            boolean allGone = true;
            for (UUID id : e.ids) {
                if (!(level.getEntity(id) instanceof WarVillager v) || !v.isAlive() || !colony.members.contains(id)) {
                    continue;
                }
                if (v.blockPosition().closerThan(e.muster, 5.0) || now - e.started > MUSTER_LIMIT) {
                    // Taken members become snapshots and leave the world; from here until landing
                    // they exist only in e.members.
                    e.members.add(MemberSnapshot.of(v));
                    colony.members.remove(id);
                    rt.invalidateAlive();
                    level.sendParticles(
                            ParticleTypes.POOF,
                            v.getX(),
                            v.getY() + 0.5,
                            v.getZ(),
                            10,
                            0.3,
                            0.5,
                            0.3,
                            0.02);
                    v.releaseWorldEffects(level);
                    v.discard();
                } else {
                    allGone = false;
                    // Stragglers get their walk renewed unless fighting or crossing water by boat,
                    // so nothing else leaves them idle on the way.
                    if (!v.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET) && !BoatNav.crossing(v)) {
                        BehaviorHelper.walkToNow(v, e.muster, 0.6F, 2);
                    }
                }
            }
            if (allGone) {
                // With nobody left to wait for the march starts; if nobody was snapshotted at all
                // the expedition is dropped and the next try is 2400 ticks away.
                e.phase = PHASE_MARCH;
                e.ids.clear();
                if (e.members.isEmpty()) {
                    rt.expedition = null;
                    rt.expeditionNextTick = now + 2400L;
                } else {
                    ColonyManager.markDirty(level);
                }
            }
            return;
        }
        if (e.phase == PHASE_RETURN) {
            // Return: the snapshots come home at due.
            if (now >= e.due) {
                arriveHome(level, colony, rt, e, now);
            }
            return;
        }
        // March: landing is tried from arriveTick on until tryLand sets landed, whether it
        // succeeded or gave up.
        if (now >= e.arriveTick && !e.landed) {
            tryLand(level, colony, rt, e, now);
        }
        // Only a march that did not turn into an assault is settled off-screen; tryLand may have
        // changed the phase in this same call.
        if (rt.expedition == e && e.phase == PHASE_MARCH && now >= e.due) {
            resolve(level, colony, rt, e, now);
        }
    }

    private static void tryLand(ServerLevel level, ColonyState colony, ColonyRuntime rt, Expedition e, long now) {
        // Sets landed whenever it gives up, which leaves the march to resolve at due; a missing or
        // closed dungeon is then handled there as no fight.
        DungeonState st = DungeonManager.byId(level, e.dungeonId);
        if (st == null
                || st.phase != DungeonState.Phase.ACTIVE
                || st.entrance == null
                || e.members.isEmpty()) {
            e.landed = true;
            return;
        }
        // With no player within ASSAULT_PLAYER_RADIUS and the entrance not entity-ticking, nobody
        // could watch, so the assault is resolved off-screen instead.
        if (ColonyManager.nearestPlayer(level, st.entrance, ASSAULT_PLAYER_RADIUS) == null
                && !level.isPositionEntityTicking(st.entrance)) {
            e.landed = true;
            LOGGER.info(
                    "elnofen: {} — партия у подземелья #{}: игроков рядом нет, штурм заочно",
                    colony,
                    st.id);
            return;
        }
        // The landing spot is chosen once; its chunks and the entrance's are ticketed on each call
        // until both are entity-ticking or LOAD_WAIT runs out.
        if (e.landing == null) {
            e.landing = landingSpot(level, colony, st);
        }
        addTicket(level, e.landing);
        addTicket(level, st.entrance);
        if (e.loadSince < 0L) {
            e.loadSince = now;
        }
        if (!level.isPositionEntityTicking(e.landing) || !level.isPositionEntityTicking(st.entrance)) {
            if (now - e.loadSince > LOAD_WAIT) {
                e.landed = true;
                LOGGER.info(
                        "elnofen: {} — партия у подземелья #{}: чанки не загрузились за {} т, штурм заочно",
                        colony,
                        st.id,
                        LOAD_WAIT);
            }
            return;
        }
        // The stored spot has the entrance's height; it is replaced by the block above the ground
        // top of that column now that the chunk is loaded.
        BlockPos landing = new BlockPos(
                e.landing.getX(), TownPlanner.groundTop(level, e.landing.getX(), e.landing.getZ()) + 1, e.landing.getZ());
        e.landing = landing;
        int out = 0;
        Iterator<MemberSnapshot> it = e.members.iterator();
        while (it.hasNext()) {
            MemberSnapshot s = it.next();
            // Each member gets a free spot within 4 blocks, or the landing itself; snapshots that
            // fail to spawn stay in e.members and travel home with the others after depart.
            BlockPos spot = ColonyManager.freeSpotNear(level, landing, 4);
            WarVillager v = ColonyManager.get().spawnSnapshot(level, colony, s, spot != null ? spot : landing);
            if (v != null) {
                it.remove();
                enlist(v, e);
                level.sendParticles(
                        ParticleTypes.POOF, v.getX(), v.getY() + 0.5, v.getZ(), 10, 0.3, 0.5, 0.3, 0.02);
                out++;
            }
        }
        e.landed = true;
        // If no one spawned the phase stays MARCH with landed set, so resolve settles it at due.
        if (out == 0) {
            return;
        }
        e.phase = PHASE_ASSAULT;
        e.stage = STAGE_GATE;
        e.stageSince = now;
        e.assaultSince = now;
        // The gather spot is where members assemble at the gate and where they are lifted to on
        // the way out.
        e.gather = DungeonCollapse.exitSpot(level, st);
        rt.invalidateAlive();
        ColonyManager.markDirty(level);
        level.playSound(null, landing, SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL, 2.0F, 1.2F);
        ColonyManager.announceNear(
                level,
                st.entrance,
                Component.translatable(
                        "elnofen.guild.assault.land", colony.displayName(), out, e.dungeonName),
                3);
        LOGGER.info(
                "elnofen: {} — партия ({}) высадилась у подземелья #{} в {} и идёт на штурм",
                colony,
                out,
                st.id,
                landing.toShortString());
    }

    private static BlockPos landingSpot(ServerLevel level, ColonyState colony, DungeonState st) {
        // Steps from the entrance toward the altar; len is at least 1, so an altar straight above
        // the entrance causes no division by zero. With the altar 300 blocks due east, the
        // candidates are 40, 64 and 88 blocks east of the entrance. The first with no player
        // within 128 blocks wins, else the nearest candidate is used anyway.
        double dx = colony.altarPos.getX() - st.entrance.getX();
        double dz = colony.altarPos.getZ() - st.entrance.getZ();
        double len = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
        BlockPos first = null;
        for (int i = 0; i < LANDING_TRIES; i++) {
            int d = LANDING_DIST + LANDING_STEP * i;
            BlockPos pos = new BlockPos(
                    st.entrance.getX() + (int) Math.round(dx / len * d),
                    st.entrance.getY(),
                    st.entrance.getZ() + (int) Math.round(dz / len * d));
            if (first == null) {
                first = pos;
            }
            if (!Expansion.playerWithin(level, pos, 128.0)) {
                return pos;
            }
        }
        return first;
    }

    private static void enlist(WarVillager v, Expedition e) {
        // Tags the member, claims the expedition duty and adds the goal that steers it; its UUID
        // joins e.ids, which roster walks on each tick.
        v.getPersistentData().putInt(KEY_EXPEDITION, e.dungeonId);
        Duty.claim(v, Duty.Kind.EXPEDITION);
        v.setOnDuty(true);
        v.setMood(Mood.SWORD, 200);
        v.goalSelector.addGoal(2, new ExpeditionGoal(v));
        e.ids.add(v.getUUID());
    }

    private static void rejoin(WarVillager v, Expedition e) {
        // Restores tag, duty and goal for a member roster found without a duty, removing any
        // existing ExpeditionGoal first so the member never carries two; e.ids and mood are left
        // alone.
        v.getPersistentData().putInt(KEY_EXPEDITION, e.dungeonId);
        Duty.claim(v, Duty.Kind.EXPEDITION);
        v.setOnDuty(true);
        v.goalSelector.removeAllGoals(g -> g instanceof ExpeditionGoal);
        v.goalSelector.addGoal(2, new ExpeditionGoal(v));
    }

    private static void dismiss(WarVillager v) {
        // Undoes enlist: tag, duty and on-duty flag go, and the walk target is cleared so the
        // member stops heading for assault spots.
        v.getPersistentData().remove(KEY_EXPEDITION);
        Duty.release(v, Duty.Kind.EXPEDITION);
        v.setOnDuty(false);
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    private static void addTicket(ServerLevel level, BlockPos pos) {
        // Keeps the chunks within radius 2 of pos loaded under the dungeon raid ticket type.
        level.getChunkSource()
                .addTicketWithRadius(DungeonModule.raidTicket(), ChunkPos.containing(pos), 2);
    }


    private static void tickAssault(ServerLevel level, ColonyState colony, ColonyRuntime rt, Expedition e, long now) {
        // Roster runs first so every later step sees only present members, leader first; a
        // vanished dungeon or an empty roster ends the assault and starts the return in the same
        // call.
        DungeonState st = DungeonManager.byId(level, e.dungeonId);
        List<WarVillager> alive = roster(level, colony, e, now);

        if (st == null || st.entrance == null || st.shaftBottom == null) {
            finish(level, colony, rt, e, st, alive, false, "подземелья больше нет", now);
            depart(level, colony, rt, e, alive, now);
            return;
        }
        if (alive.isEmpty()) {
            // Skips a second finish when an earlier call already recorded the result.
            if (!e.finished) {
                finish(level, colony, rt, e, st, alive, false, "партия выбита", now);
            }
            depart(level, colony, rt, e, alive, now);
            return;
        }
        WarVillager leader = alive.get(0);

        // Keep the chunks around the party and its missing members loaded.
        if (now - e.ticketTick >= TICKET_PERIOD) {
            e.ticketTick = now;
            addTicket(level, leader.blockPosition());
            for (WarVillager v : alive) {
                if (!v.chunkPosition().equals(leader.chunkPosition())) {
                    addTicket(level, v.blockPosition());
                }
            }
            // Missing members are ticketed at their last seen block so their chunk can load and
            // roster finds them again before MISSING_LIMIT runs out.
            for (UUID id : e.missingSince.keySet()) {
                BlockPos seen = e.lastSeen.get(id);
                if (seen != null) {
                    addTicket(level, seen);
                }
            }
        }

        if (TickSlots.everyCall(now, colony.id, WATCH_CADENCE, 5)) {
            // Runs on its own short cadence so members drop fights with joined players quickly.
            guard(level, e, alive, now);
        }
        if (Debug.ENABLED && TickSlots.everyCall(now, colony.id, WATCH_CADENCE, 200)) {
            StringBuilder sb = new StringBuilder();
            for (WarVillager v : alive) {
                sb.append(' ')
                        .append(v.getVillagerName())
                        .append('@')
                        .append(v.blockPosition().toShortString())
                        .append(" hp")
                        .append((int) v.getHealth())
                        .append(" t=")
                        .append(v.getTarget() == null ? "-" : v.getTarget().getType().toShortString());
            }
            sb.append(" | цель ")
                    .append(e.sweep == null ? "-" : e.sweep.toShortString())
                    .append(" застой ")
                    .append(e.sweepId == null ? -1L : now - e.sweepSince)
                    .append(" лучш ")
                    .append((int) e.sweepBest)
                    .append(" этап-время ")
                    .append(now - e.stageSince);
            LOGGER.info(
                    "elnofen: [отладка] партия #{} этап {} этаж {} режим {} мобов {}/{}:{}",
                    e.dungeonId,
                    e.stage,
                    e.floor,
                    e.mode,
                    st.mobs.size(),
                    st.mobsTotal,
                    sb);
        }

        // Before the exit stage an open dungeon ends the assault only by time: 12000 ticks plus
        // 1200 per floor from assaultSince, less any regroup pauses credited back. A closed
        // dungeon always ends it, counted a win only if it is collapsing during the floor stage
        // and the party or a joined player inside has reached the boss floor.
        if (e.stage != STAGE_EXIT) {
            if (st.isOpen()) {
                if (now - e.assaultSince > ASSAULT_LIMIT + ASSAULT_PER_FLOOR * st.floors()) {
                    finish(level, colony, rt, e, st, alive, false, "штурм затянулся", now);
                }
            } else {
                ServerPlayer mate = e.stage == STAGE_FLOOR ? joinedInside(level, e, st) : null;
                boolean ours = st.phase == DungeonState.Phase.COLLAPSING
                        && e.stage == STAGE_FLOOR
                        && (e.floor >= bossFloor(st) || mate != null && DungeonMobs.floorOf(st, mate.blockPosition()) >= bossFloor(st));
                finish(level, colony, rt, e, st, alive, ours, "подземелье закрывается", now);
            }
        }

        // finish sets STAGE_EXIT, so an assault ended above goes straight to tickExit in this
        // call.
        switch (e.stage) {
            case STAGE_GATE -> tickGate(level, colony, e, st, alive, now);
            case STAGE_DESCEND -> tickDescend(level, colony, e, st, alive, now);
            case STAGE_FLOOR -> tickFloor(level, colony, rt, e, st, alive, now);
            default -> tickExit(level, colony, rt, e, st, alive, now);
        }
    }

    private static List<WarVillager> roster(ServerLevel level, ColonyState colony, Expedition e, long now) {
        // Sorts e.ids into three cases: a present, living colony member is kept and its block
        // noted; an unloaded member is tolerated for MISSING_LIMIT ticks from its first miss;
        // anything else, including a dead or expelled villager, is removed, stripped of its tag
        // and counted in e.dead.
        List<WarVillager> alive = new ArrayList<>(e.ids.size());
        Iterator<UUID> it = e.ids.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity entity = level.getEntity(id);
            if (entity instanceof WarVillager v && v.isAlive() && colony.members.contains(id)) {
                if (Duty.of(v) == null) {
                    rejoin(v, e);
                }
                alive.add(v);
                e.missingSince.remove(id);
                e.lastSeen.put(id, v.blockPosition());
            } else if (entity == null && now - e.missingSince.computeIfAbsent(id, k -> now) < MISSING_LIMIT) {
                continue;
            } else {
                if (entity instanceof WarVillager gone) {
                    dismiss(gone);
                }
                it.remove();
                e.missingSince.remove(id);
                e.lastSeen.remove(id);
                e.tracks.remove(id);
                e.dead++;
            }
        }
        // Highest level first, so alive.get(0) is the leader throughout the assault code.
        alive.sort(Comparator.comparingInt(WarVillager::getLevel).reversed());
        return alive;
    }

    private static void tickGate(
            ServerLevel level, ColonyState colony, Expedition e, DungeonState st, List<WarVillager> alive, long now) {
        if (e.gather == null) {
            e.gather = DungeonCollapse.exitSpot(level, st);
        }
        // Wait until the dungeon has spawned its inhabitants.
        if (!st.populated && level.getDifficulty() != Difficulty.PEACEFUL) {
            // While waiting for population, the origin and each room centre are ticketed so the
            // dungeon's chunks stay loaded.
            if (TickSlots.everyCall(now, colony.id, WATCH_CADENCE, 100)) {
                addTicket(level, st.origin);
                for (BoundingBox room : st.rooms) {
                    addTicket(level, room.getCenter());
                }
            }
            return;
        }
        {
            int there = 0;
            for (WarVillager v : alive) {
                if (v.blockPosition().closerThan(e.gather, GATE_REACH)) {
                    there++;
                }
            }
            // Members outside GATE_REACH are pulled to the gather spot; the stage waits only while
            // nobody has arrived, so one member at the gate is enough to go on.
            if (there < alive.size()) {
                pull(level, e, alive, v -> !v.blockPosition().closerThan(e.gather, GATE_REACH), e.gather, now, "к сторожке");
                if (there == 0) {
                    return;
                }
            }
        }
        WarVillager leader = alive.get(0);
        if (TickSlots.everyCall(now, colony.id, WATCH_CADENCE, 20)) {
            joinNear(level, colony, e, st.entrance, GATE_NEAR, leader, now);
        }
        // The party holds for an invited player only while none has joined, the invite wait has
        // not expired, the gate stage is under GATE_WAIT ticks old and an invitee is online in
        // this level.
        boolean waitPlayer = e.joined.isEmpty()
                && e.waitUntil > now
                && now - e.stageSince < GATE_WAIT
                && invitedOnline(level, e);
        if (waitPlayer) {
            if (!e.saidWait) {
                e.saidWait = true;
                say(level, e, leader, "wait_gate", now);
            }
        } else {
            // saidWait makes the waiting line and the going-alone line play once per wait.
            if (e.saidWait && e.joined.isEmpty()) {
                say(level, e, leader, "onward_alone", now);
            }
            e.saidWait = false;
            // Door effects play only when keepGate actually changed the door.
            if (keepGate(level, e, st, true)) {
                leader.swing(InteractionHand.MAIN_HAND);
                level.playSound(null, st.entrance, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.0F, 0.8F);
                level.sendParticles(
                        ParticleTypes.CRIT,
                        st.entrance.getX() + 0.5,
                        st.entrance.getY() + 1.0,
                        st.entrance.getZ() + 0.5,
                        12,
                        0.3,
                        0.5,
                        0.3,
                        0.1);
            }
            ColonyManager.get().taunt(level, colony, "drill", leader, 200L);
            e.stage = STAGE_DESCEND;
            e.stageSince = now;
            LOGGER.info(
                    "elnofen: {} — партия ({}) открыла дверь подземелья #{} и спускается{}",
                    colony,
                    alive.size(),
                    st.id,
                    e.joined.isEmpty() ? "" : " вместе с игроком");
        }
    }

    private static void tickDescend(
            ServerLevel level, ColonyState colony, Expedition e, DungeonState st, List<WarVillager> alive, long now) {
        // keepGate is re-applied periodically so the door stays open while members are still
        // above.
        if (TickSlots.everyCall(now, colony.id, WATCH_CADENCE, 20)) {
            keepGate(level, e, st, true);
        }
        int down = 0;
        for (WarVillager v : alive) {
            // A member counts as down at most one block above the shaft bottom.
            if (v.getY() <= st.shaftBottom.getY() + 1.0) {
                down++;
            }
        }
        if (down < alive.size()) {
            // Members standing at the shaft top are moved straight to the bottom; the rest are
            // teleported by pull once the stage is PULL_UNSEEN ticks old.
            ladderDown(
                    level,
                    alive,
                    v -> v.getY() > st.shaftBottom.getY() + 1.0,
                    st.shaftBottom.atY(st.entrance.getY()),
                    st.shaftBottom);
            pull(level, e, alive, v -> v.getY() > st.shaftBottom.getY() + 1.0, st.shaftBottom, now, "вниз по шахте");
            return;
        }
        // Once all are down the door closes, unless a joined player is still near the entrance
        // above ground.
        if (!mateAtGate(level, e, st)) {
            keepGate(level, e, st, false);
        }
        e.stage = STAGE_FLOOR;
        e.floor = 0;
        e.stageSince = now;
        e.wellEntry = null;
        e.wellExit = null;
        e.hold = false;
        enterFloor(e, st.shaftBottom, alive.size(), now);
    }

    private static void enterFloor(Expedition e, BlockPos arrive, int size, long now) {
        // Resets every per-floor field; floorPeak records the party size on arrival for the
        // heavy-losses test, and the sweep bests start at their maximum until a target is
        // measured.
        e.arrive = arrive;
        e.floorPeak = size;
        e.retreats = 0;
        e.lastRegroup = -1L;
        e.mode = MODE_PUSH;
        e.rally = null;
        e.mateLed = false;
        e.sweepId = null;
        e.sweepSince = now;
        e.sweepBest = Double.MAX_VALUE;
        e.sweepHp = Float.MAX_VALUE;
        e.mateBelowSince = -1L;
        e.holdSince = -1L;
        e.waitDecided = false;
        e.saidWait = false;
    }

    private static void tickFloor(
            ServerLevel level,
            ColonyState colony,
            ColonyRuntime rt,
            Expedition e,
            DungeonState st,
            List<WarVillager> alive,
            long now) {
        int f = e.floor;
        boolean bossHere = f >= bossFloor(st);
        WarVillager leader = alive.get(0);
        // arrive is null when the floor was not entered through enterFloor; floor 0 then uses the
        // shaft bottom and deeper floors the leader's position.
        if (e.arrive == null) {
            enterFloor(e, f == 0 ? st.shaftBottom : leader.blockPosition(), alive.size(), now);
        }
        ServerPlayer mate = joinedInside(level, e, st);

        // Housekeeping on the 20 slot: enroll players nearby, unstick members, follow the player's
        // movements, turn the boss on the nearest member and close the door once it is not needed.
        if (TickSlots.everyCall(now, colony.id, WATCH_CADENCE, 20)) {
            joinInside(level, colony, e, st, alive, now);
            watchdog(level, e, st, alive, leader, now);
            trackMate(e, st, mate, alive, now);
            if (bossHere && e.mode == MODE_PUSH) {
                engageBoss(level, st, alive);
            }
            // The door closes 1200 ticks into the floor stage even with a player at the gate, or
            // earlier once none is there.
            if (e.gateOpen && (now - e.stageSince > 1200L || !mateAtGate(level, e, st))) {
                keepGate(level, e, st, false);
            }
        }

        // Mode decides first: retreat and regroup override the sweep; without a chosen well the
        // party sweeps, with one it descends on the 5 slot.
        if (e.mode == MODE_RETREAT) {
            tickRetreat(level, colony, e, st, alive, now);
        } else if (e.mode == MODE_REGROUP) {
            tickRegroup(level, colony, rt, e, st, alive, now);
        } else if (e.wellEntry == null) {
            tickSweep(level, colony, rt, e, st, alive, mate, bossHere, now);
        } else if (TickSlots.everyCall(now, colony.id, WATCH_CADENCE, 5)) {
            tickWell(level, colony, e, st, alive, now);
        }
    }

    private static void tickSweep(
            ServerLevel level,
            ColonyState colony,
            ColonyRuntime rt,
            Expedition e,
            DungeonState st,
            List<WarVillager> alive,
            @Nullable ServerPlayer mate,
            boolean bossHere,
            long now) {
        int f = e.floor;
        WarVillager leader = alive.get(0);

        if (TickSlots.everyCall(now, colony.id, WATCH_CADENCE, 20)) {
            // A retreat reason ends the assault once MAX_RETREATS counted retreats have happened,
            // except the player-caused reason, which always retreats and never counts.
            String why = retreatReason(level, e, st, alive, f, now);
            if (why != null) {
                if (e.retreats >= MAX_RETREATS && !WHY_MATE.equals(why)) {
                    say(level, e, leader, "give_up", now);
                    finish(
                            level,
                            colony,
                            rt,
                            e,
                            st,
                            alive,
                            false,
                            "не удержались на этаже " + (f + 1) + " после " + e.retreats + " отходов (" + why + ")",
                            now);
                } else {
                    beginRetreat(level, colony, e, st, alive, why, now);
                }
                return;
            }
        }
        if (TickSlots.everyCall(now, colony.id, WATCH_CADENCE, 5)) {
            assignTargets(level, e, st, f, alive, null, ENGAGE_RANGE, now);
        }
        if (!TickSlots.everyCall(now, colony.id, WATCH_CADENCE, 10)) {
            return;
        }

        // When a joined player is on this floor the search for the next inhabitant starts from
        // them, so the party clears where the player is.
        boolean follows = mate != null && DungeonMobs.floorOf(st, mate.blockPosition()) == f;
        BlockPos lead = follows ? mate.blockPosition() : leader.blockPosition();
        Mob near = DungeonMobs.nearestAliveOnFloor(
                level, st, f, lead, 256.0, m -> !ignored(e, m, now));
        e.sweep = near != null ? near.blockPosition() : null;
        // Follow a moving player who has pulled ahead of the party.
        boolean chase = follows
                && e.mateMoved >= 0L
                && now - e.mateMoved <= MATE_IDLE
                && !mate.blockPosition().closerThan(leader.blockPosition(), 16.0)
                && (near == null || near.distanceToSqr(mate) > 12.0 * 12.0);
        // Chasing needs the player to have moved within MATE_IDLE ticks, be at least 16 blocks
        // from the leader and have no chosen inhabitant within 12 blocks; the stall tracker is
        // cleared so time spent following is not counted as a stall.
        if (chase) {
            e.sweep = mate.blockPosition();
            e.sweepId = null;
        } else if (near != null) {
            stall(level, e, st, near, alive, now);
        }
        // The floor ends when no inhabitant is left, when the player has been on a deeper floor
        // for LEAD_DOWN ticks, or when the floor's time runs out.
        boolean ledDown = !bossHere && e.mateBelowSince >= 0L && now - e.mateBelowSince >= LEAD_DOWN;
        if (near == null || ledDown || now - e.stageSince >= (bossHere ? BOSS_LIMIT : FLOOR_LIMIT)) {
            if (bossHere) {
                Mob boss = DungeonMobs.boss(level, st);
                // On the boss floor with the floor otherwise clear, the party waits while the boss
                // entity or its record still exists: its room is ticketed if the boss is not
                // loaded, and a loaded boss gets DungeonMobs.recall at most every 400 ticks.
                if (near == null && (boss != null || st.boss != null) && now - e.stageSince < BOSS_LIMIT) {
                    if (boss == null) {
                        if (st.bossRoom != null) {
                            addTicket(level, st.bossRoom.getCenter());
                        }
                    } else if (e.bossNudge < 0L || now - e.bossNudge >= 400L) {
                        e.bossNudge = now;
                        if (DungeonMobs.recall(level, st, boss)) {
                            LOGGER.info(
                                    "elnofen: {} — хозяин подземелья #{} ушёл со своего этажа, возвращён в зал",
                                    colony,
                                    st.id);
                        }
                    }
                    return;
                }
                // Victory needs no inhabitant, no boss entity and no boss record; any other ending
                // on the boss floor is a failure by time.
                boolean won = near == null && boss == null && st.boss == null;
                finish(
                        level,
                        colony,
                        rt,
                        e,
                        st,
                        alive,
                        won,
                        won ? "хозяин повержен" : "бой с хозяином затянулся",
                        now);
                return;
            }
            // Floor indexes start at 0, so f + 1 >= floors() means this was the last floor;
            // messages show f + 1 and f + 2 as human floor numbers.
            if (f + 1 >= st.floors()) {
                finish(level, colony, rt, e, st, alive, true, "все этажи зачищены", now);
                return;
            }
            // well gives the entry on this floor and the exit on the next; without one the party
            // is teleported to the nearest spawn point on the next floor, and with neither the
            // assault fails.
            BlockPos[] well = DungeonMobs.well(st, f, f + 1, leader.blockPosition());
            if (well == null) {
                BlockPos spot = DungeonMobs.nearestSpawnOnFloor(st, f + 1, leader.blockPosition(), 256.0);
                if (spot == null) {
                    finish(level, colony, rt, e, st, alive, false, "нет спуска на этаж " + (f + 2), now);
                    return;
                }
                for (WarVillager v : alive) {
                    hop(level, v, spot);
                }
                e.floor = f + 1;
                e.stageSince = now;
                e.sweep = null;
                enterFloor(e, spot, alive.size(), now);
                return;
            }
            // A non-null wellEntry switches tickFloor to tickWell from the next call; the wait
            // state is reset for this well.
            e.wellEntry = well[0];
            e.wellExit = well[1];
            e.stageSince = now;
            e.holdSince = -1L;
            e.waitDecided = false;
            e.saidWait = false;
            e.hold = false;
            if (ledDown) {
                say(level, e, leader, "follow", now);
            }
            LOGGER.info(
                    "elnofen: {} — партия ({}) {} этаж {} подземелья #{}, спускается по колодцу {}",
                    colony,
                    alive.size(),
                    near == null ? "зачистила" : ledDown ? "идёт за игроком и оставила" : "не дочистила",
                    f + 1,
                    st.id,
                    e.wellEntry.toShortString());
        }
    }

    private static void tickWell(
            ServerLevel level, ColonyState colony, Expedition e, DungeonState st, List<WarVillager> alive, long now) {
        int f = e.floor;
        WarVillager leader = alive.get(0);
        // The wait choice is made once per well: a weak party always waits for a lagging player, a
        // strong one waits with WAIT_CHANCE.
        ServerPlayer lag = lagging(level, e, st, f, leader);
        if (lag != null && !e.waitDecided) {
            e.waitDecided = true;
            e.waitForMate = weak(alive) || level.getRandom().nextFloat() < WAIT_CHANCE;
            if (!e.waitForMate) {
                say(level, e, leader, "onward_alone", now);
            }
        }
        boolean held = e.hold;
        if (lag != null && e.waitForMate) {
            if (e.holdSince < 0L) {
                e.holdSince = now;
                say(level, e, leader, "wait", now);
            }
            // The hold lasts 1200 ticks from its start when the player is already inside the
            // dungeon and 600 when still outside; a hold begun at tick 1000 for a player below
            // ends at 2200.
            e.hold = now - e.holdSince < (below(st, lag) ? 1200L : 600L);
            if (!e.hold && !e.saidWait) {
                e.saidWait = true;
                say(level, e, leader, "onward_alone", now);
            }
        } else {
            if (held && lag == null) {
                say(level, e, leader, "go", now);
            }
            e.hold = false;
        }
        // When a hold ends, stageSince restarts so pull does not teleport members for the time
        // spent waiting.
        if (held && !e.hold) {
            e.stageSince = now;
        }
        if (!e.hold) {
            // Descent is done when every member is on a floor deeper than f; members at the entry
            // drop to the exit, others are pulled there after PULL_UNSEEN ticks.
            int below = 0;
            for (WarVillager v : alive) {
                if (DungeonMobs.floorOf(st, v.blockPosition()) > f) {
                    below++;
                }
            }
            if (below < alive.size()) {
                if (e.wellEntry != null && e.wellExit != null) {
                    ladderDown(
                            level,
                            alive,
                            v -> DungeonMobs.floorOf(st, v.blockPosition()) <= f,
                            e.wellEntry,
                            e.wellExit);
                }
                pull(
                        level,
                        e,
                        alive,
                        v -> DungeonMobs.floorOf(st, v.blockPosition()) <= f,
                        e.wellExit,
                        now,
                        "вниз по колодцу");
                return;
            }
            // The exit is kept before wellExit is cleared because it becomes the next floor's
            // arrival point.
            BlockPos exit = e.wellExit;
            e.floor = f + 1;
            e.stageSince = now;
            e.wellEntry = null;
            e.wellExit = null;
            e.sweep = null;
            e.hold = false;
            enterFloor(e, exit, alive.size(), now);
        }
    }

    private static boolean weak(List<WarVillager> alive) {
        // Under MIN_PARTY members or average health below 60%.
        return alive.size() < MIN_PARTY || avgHealth(alive) < 0.6F;
    }

    private static float avgHealth(List<WarVillager> alive) {
        // Mean of each member's health fraction; dividing by at least 1 guards a zero maximum, and
        // an empty list gives 0.
        if (alive.isEmpty()) {
            return 0.0F;
        }
        float sum = 0.0F;
        for (WarVillager v : alive) {
            sum += v.getHealth() / Math.max(1.0F, v.getMaxHealth());
        }
        return sum / alive.size();
    }

    private static boolean ignored(Expedition e, Mob mob, long now) {
        // Returns true while the entry's expiry lies ahead; an expired entry is removed on the
        // way, so the map shrinks lazily.
        if (e.ignored.isEmpty()) {
            return false;
        }
        Long until = e.ignored.get(mob.getUUID());
        if (until == null) {
            return false;
        }
        if (until > now) {
            return true;
        }
        e.ignored.remove(mob.getUUID());
        return false;
    }

    private static void assignTargets(
            ServerLevel level, Expedition e, DungeonState st, int f, List<WarVillager> alive, @Nullable BlockPos around, double reach, long now) {
        // Only idle members that are neither retreating nor panicking get a target. A candidate
        // must be on floor f, within reach, not ignored, off the member's own target cooldown,
        // within 8 blocks of around when that is given, and either within 3 blocks or in sight.
        for (WarVillager v : alive) {
            if (!v.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                    && !v.isRetreating()
                    && !v.isPanicking()) {
                Mob mob = DungeonMobs.nearestAliveOnFloor(
                        level,
                        st,
                        f,
                        v.blockPosition(),
                        reach,
                        m -> !ignored(e, m, now)
                                && !v.isTargetOnCooldown(m, now)
                                && (around == null || m.blockPosition().closerThan(around, 8.0))
                                && (v.distanceToSqr(m) <= 9.0 || v.getSensing().hasLineOfSight(m)));
                if (mob != null) {
                    v.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, mob);
                    // An inhabitant without a target is pointed at the member too, so both sides
                    // close in.
                    if (mob.getTarget() == null) {
                        mob.setTarget(v);
                    }
                }
            }
        }
    }

    // Handles a sweep target the party makes no progress towards.
    private static void stall(
            ServerLevel level, Expedition e, DungeonState st, Mob near, List<WarVillager> alive, long now) {
        // Progress means a member's target was hurt within the last 100 ticks, the closest member
        // came more than a block nearer than the best so far, or the target lost more than half a
        // point of health. With sweepBest 10, a new best of 9.5 is no progress but 8.9 is.
        double best = Double.MAX_VALUE;
        boolean hitting = false;
        for (WarVillager v : alive) {
            best = Math.min(best, v.distanceToSqr(near));
            LivingEntity t = v.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
            if (t != null && t.isAlive() && t.tickCount - t.getLastHurtByMobTimestamp() < 100) {
                hitting = true;
            }
        }
        best = Math.sqrt(best);
        final double closeEnough = 1.0;
        // A new target restarts the measurements.
        if (!near.getUUID().equals(e.sweepId)) {
            e.sweepId = near.getUUID();
            e.sweepSince = now;
            e.sweepBest = best;
            e.sweepHp = near.getHealth();
        } else if (!hitting && !(best < e.sweepBest - closeEnough) && !(near.getHealth() < e.sweepHp - 0.5F)) {
            // After STALL_LIMIT ticks without progress the timer restarts and the remedies below
            // are tried in order, each ending the call when it works.
            if (now - e.sweepSince >= STALL_LIMIT) {
                e.sweepSince = now;
                e.sweepBest = best;
                String name = near.getName().getString();
                // First remedy: DungeonMobs.recall, tried once per inhabitant because recalled.add
                // fails for a repeat.
                if (e.recalled.add(near.getUUID()) && DungeonMobs.recall(level, st, near)) {
                    LOGGER.info(
                            "elnofen: партия у подземелья #{} — к «{}» не пройти, обитатель возвращён на своё место",
                            e.dungeonId,
                            name);
                    return;
                }
                WarVillager leader = alive.get(0);
                Track track = e.tracks.get(leader.getUUID());
                boolean partyStuck = track != null && now - track.since >= STALL_LIMIT;
                // If the leader itself has not moved for STALL_LIMIT ticks, or the target has role
                // 2, idle members are teleported beside the target; hopsTo allows this twice per
                // target, so the third stall skips it. Failing that, a target on the leader's
                // floor is moved to a free spot by the leader, accepted only within one block of
                // the leader's height.
                if (partyStuck || DungeonMobs.roleOf(near) == 2) {
                    int hops = e.hopsTo.merge(near.getUUID(), 1, Integer::sum);
                    BlockPos spot = hops <= 2 ? spotBeside(level, st, near) : null;
                    if (spot != null) {
                        for (WarVillager v : alive) {
                            if (!v.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
                                hop(level, v, spot);
                            }
                        }
                        LOGGER.info(
                                "elnofen: партия у подземелья #{} — застряла по пути к «{}», переброшена к нему",
                                e.dungeonId,
                                name);
                        return;
                    }
                    BlockPos toParty = DungeonMobs.floorOf(st, leader.blockPosition())
                                    == DungeonMobs.floorOf(st, near.blockPosition())
                            ? ColonyManager.freeSpotNear(level, leader.blockPosition(), 3)
                            : null;
                    if (toParty != null && Math.abs(toParty.getY() - leader.getBlockY()) <= 1) {
                        level.sendParticles(
                                ParticleTypes.POOF,
                                near.getX(),
                                near.getY() + 0.5,
                                near.getZ(),
                                10,
                                0.3,
                                0.5,
                                0.3,
                                0.02);
                        near.teleportTo(toParty.getX() + 0.5, toParty.getY(), toParty.getZ() + 0.5);
                        near.getNavigation().stop();
                        near.setTarget(leader);
                        e.hopsTo.remove(near.getUUID());
                        LOGGER.info(
                                "elnofen: партия у подземелья #{} — «{}» недоступен, выведен к партии",
                                e.dungeonId,
                                name);
                        return;
                    }
                }
                // Last remedy, for any role but 2: the inhabitant is ignored for IGNORE_TTL ticks
                // and handed to DungeonMobs.dropStraggler.
                if (DungeonMobs.roleOf(near) != 2) {
                    e.ignored.put(near.getUUID(), now + IGNORE_TTL);
                    DungeonMobs.dropStraggler(level, st, near);
                    say(level, e, leader, "straggler", now);
                    LOGGER.info(
                            "elnofen: партия у подземелья #{} — застрявший обитатель «{}» у {} убран",
                            e.dungeonId,
                            name,
                            near.blockPosition().toShortString());
                }
            }
        } else {
            // Progress resets the timer and lowers the stored bests.
            e.sweepBest = Math.min(e.sweepBest, best);
            e.sweepHp = Math.min(e.sweepHp, near.getHealth());
            e.sweepSince = now;
        }
    }

    private static @Nullable BlockPos spotBeside(ServerLevel level, DungeonState st, Mob mob) {
        // Searches rings of radius 1 to 4 around the mob, each at its height, one below and one
        // above, visiting only cells on the ring's edge. A cell must lie inside the dungeon, on
        // the mob's floor, in a loaded chunk and be standable; the mutable position is copied on
        // return because it is reused.
        BlockPos at = mob.blockPosition();
        int floor = DungeonMobs.floorOf(st, at);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int r = 1; r <= 4; r++) {
            for (int dy : new int[] {0, -1, 1}) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.abs(dx) == r || Math.abs(dz) == r) {
                            p.set(at.getX() + dx, at.getY() + dy, at.getZ() + dz);
                            if (st.contains(p, 0)
                                    && DungeonMobs.floorOf(st, p) == floor
                                    && level.hasChunkAt(p)
                                    && ColonyManager.standable(level, p)) {
                                return p.immutable();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private static void engageBoss(ServerLevel level, DungeonState st, List<WarVillager> alive) {
        // A boss without a target is turned on the nearest member within 16 blocks; if none is
        // that close it is left alone.
        Mob boss = DungeonMobs.boss(level, st);
        if (boss != null && boss.getTarget() == null) {
            WarVillager best = null;
            double bestD = 16.0 * 16.0;
            for (WarVillager v : alive) {
                double d = v.distanceToSqr(boss);
                if (d < bestD) {
                    bestD = d;
                    best = v;
                }
            }
            if (best != null) {
                boss.setTarget(best);
            }
        }
    }


    private static @Nullable String retreatReason(ServerLevel level, Expedition e, DungeonState st, List<WarVillager> alive, int f, long now) {
        // No retreat is considered within RETREAT_GAP ticks of the last regroup.
        if (e.lastRegroup >= 0L && now - e.lastRegroup < RETREAT_GAP) {
            return null;
        }
        double power = 0.0;
        float health = 0.0F;
        int panicking = 0;
        // Power weighs each member's health fraction by 1 + 0.3 * level: two level-3 members at
        // full health give 2 * 1.9 = 3.8. A joined player seen near the party within the last 40
        // ticks adds 3 times their health fraction.
        for (WarVillager v : alive) {
            float frac = v.getHealth() / Math.max(1.0F, v.getMaxHealth());
            health += frac;
            power += frac * (1.0 + v.getLevel() * 0.3);
            if (v.isPanicking()) {
                panicking++;
            }
        }
        ServerPlayer mate = joinedInside(level, e, st);
        if (mate != null && e.mateNearTick >= 0L && now - e.mateNearTick <= 40L) {
            power += 3.0 * mate.getHealth() / Math.max(1.0F, mate.getMaxHealth());
        }
        double threat = 0.0;
        int foes = 0;
        Mob boss = null;
        double r2 = THREAT_RANGE * THREAT_RANGE;
        // Threat counts live, unignored inhabitants on floor f within THREAT_RANGE of a member.
        // Each adds weight * (0.4 + 0.6 * health fraction) * (1 + 0.1 * tier), weight 2.5 for role
        // 3, 2 for role 1 and 1 otherwise; three weight-1 inhabitants at full health in a tier-2
        // dungeon give 3 * 1.2 = 3.6. A role-2 inhabitant is taken as the boss and adds no threat.
        for (UUID id : st.mobs) {
            if (!(level.getEntity(id) instanceof Mob m)
                    || !m.isAlive()
                    || ignored(e, m, now)
                    || !nearAny(alive, m, r2)
                    || DungeonMobs.floorOf(st, m.blockPosition()) != f) {
                continue;
            }
            foes++;
            int role = DungeonMobs.roleOf(m);
            if (role == 2) {
                boss = m;
                continue;
            }
            double w = role == 3 ? 2.5 : role == 1 ? 2.0 : 1.0;
            threat += w * (0.4 + 0.6 * m.getHealth() / Math.max(1.0F, m.getMaxHealth())) * (1.0 + 0.1 * st.tier);
        }
        if (foes == 0) {
            return null;
        }
        // Checked in order. Heavy losses: the party shrank to half its size on arrival or less,
        // for example from 4 to 2.
        if (e.floorPeak >= 2 && alive.size() * 2 <= e.floorPeak) {
            return "тяжёлые потери";
        }
        // A boss at a quarter of its health or less keeps the party pushing whatever its state.
        if (boss != null && boss.getHealth() <= boss.getMaxHealth() * 0.25F) {
            return null;
        }
        float avg = health / alive.size();
        if (avg < RETREAT_HEALTH) {
            return "много раненых";
        }
        // Panic: at least half the members panicking.
        if (panicking * 2 >= alive.size()) {
            return "паника";
        }
        // Outmatched is only checked before the first retreat on a floor, with three or more foes
        // and average health under 80%; against power 3.8 it needs threat above 5.7.
        if (e.retreats == 0 && foes >= 3 && avg < 0.8F && threat > power * OUTMATCHED) {
            return "враг сильнее";
        }
        // Last, the player leaving; its reason is WHY_MATE so callers can tell it apart.
        return mateLeaving(level, e, st, alive, f, now) ? WHY_MATE : null;
    }

    private static boolean nearAny(List<WarVillager> alive, Entity e, double r2) {
        for (WarVillager v : alive) {
            if (v.distanceToSqr(e) <= r2) {
                return true;
            }
        }
        return false;
    }

    private static boolean mateLeaving(ServerLevel level, Expedition e, DungeonState st, List<WarVillager> alive, int f, long now) {
        // Only checked while the player was last near the party between 20 and 200 ticks ago:
        // together recently, but not in the last second.
        if (e.mateNearTick < 0L || now - e.mateNearTick > 200L || now - e.mateNearTick <= 20L) {
            return false;
        }
        for (UUID id : e.joined) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p == null || !p.isAlive() || p.isSpectator() || p.level() != level) {
                continue;
            }
            // Gone means out of the dungeon or on an upper floor, or, with no member within 20
            // blocks, closer to the floor's arrival point than the leader. Firing clears
            // mateNearTick, so the reason cannot repeat until the player is near again.
            boolean gone = !below(st, p)
                    || DungeonMobs.floorOf(st, p.blockPosition()) < f;
            if (!gone && e.arrive != null && !nearAny(alive, p, 20.0 * 20.0)) {
                gone = p.blockPosition().distSqr(e.arrive) < alive.get(0).blockPosition().distSqr(e.arrive);
            }
            if (gone) {
                e.mateNearTick = -1L;
                return true;
            }
        }
        return false;
    }

    private static void beginRetreat(
            ServerLevel level, ColonyState colony, Expedition e, DungeonState st, List<WarVillager> alive, String why, long now) {
        // Targets are dropped and every member runs to the rally point; the retreat counter only
        // grows for retreats the party chose itself.
        e.mode = MODE_RETREAT;
        e.modeSince = now;
        e.retreatStart = now;
        e.mateLed = WHY_MATE.equals(why);
        if (!e.mateLed) {
            e.retreats++;
        }
        e.saidWait = false;
        e.rally = rallyPoint(level, e, st, now);
        for (WarVillager v : alive) {
            v.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            BehaviorHelper.walkToNow(v, e.rally, 0.75F, 1);
            v.setMood(Mood.RUN, 60);
        }
        say(level, e, alive.get(0), e.mateLed ? "retreat_mate" : "retreat", now);
        LOGGER.info(
                "elnofen: {} — партия ({}) отступает на этаже {} подземелья #{}: {}; сбор у {} (отход {}-й)",
                colony,
                alive.size(),
                e.floor + 1,
                st.id,
                why,
                e.rally.toShortString(),
                e.retreats);
    }

    // Falls back to the floor above when the arrival point is crowded.
    private static BlockPos rallyPoint(ServerLevel level, Expedition e, DungeonState st, long now) {
        // Only below floor 0, and only when two or more live unignored inhabitants stand within 6
        // blocks of the arrival point, does the party fall back up the well; up[1] is the well's
        // top on the floor above.
        BlockPos arrive = e.arrive != null ? e.arrive : st.shaftBottom;
        if (e.floor > 0) {
            int crowd = 0;
            for (UUID id : st.mobs) {
                if (level.getEntity(id) instanceof Mob m
                        && m.isAlive()
                        && !ignored(e, m, now)
                        && m.blockPosition().closerThan(arrive, 6.0)) {
                    crowd++;
                }
            }
            if (crowd >= 2) {
                BlockPos[] up = DungeonMobs.well(st, e.floor, e.floor - 1, arrive);
                if (up != null) {
                    BlockPos top = ColonyManager.freeSpotNear(level, up[1], 2);
                    return top != null ? top : up[1];
                }
            }
        }
        return arrive;
    }

    private static void tickRetreat(ServerLevel level, ColonyState colony, Expedition e, DungeonState st, List<WarVillager> alive, long now) {
        // Runs on the 5 slot. Targets more than 3 blocks away are dropped and ignored until the
        // retreat's time limit, with the hurt-by memory too when it names the same entity, so
        // members do not turn back to fight.
        if (!TickSlots.everyCall(now, colony.id, WATCH_CADENCE, 5)) {
            return;
        }
        int rallyFloor = DungeonMobs.floorOf(st, e.rally);
        int there = 0;
        for (WarVillager v : alive) {
            LivingEntity t = v.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
            if (t != null && t.distanceToSqr(v) > 9.0) {
                v.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                if (v.getBrain().getMemory(MemoryModuleType.HURT_BY_ENTITY).orElse(null) == t) {
                    v.getBrain().eraseMemory(MemoryModuleType.HURT_BY_ENTITY);
                }
                v.ignoreTarget(t, e.modeSince + RETREAT_LIMIT);
            }
            if (v.blockPosition().closerThan(e.rally, 4.0)) {
                there++;
                continue;
            }
            // Members not yet at the rally point climb when they stand at a well below the rally
            // floor.
            climb(level, st, v, rallyFloor);
        }
        long spent = now - e.modeSince;
        // Regrouping starts when 70% stand at the rally point or after RETREAT_LIMIT ticks: with 3
        // members all 3 are needed (20 < 21), with 4 members 3 suffice (30 >= 28). On timeout,
        // idle members still away are teleported there.
        if (there * 10 >= alive.size() * 7 || spent >= RETREAT_LIMIT) {
            if (spent >= RETREAT_LIMIT) {
                for (WarVillager v : alive) {
                    if (!v.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                            && !v.blockPosition().closerThan(e.rally, 4.0)) {
                        hop(level, v, e.rally);
                    }
                }
            }
            e.mode = MODE_REGROUP;
            e.modeSince = now;
            say(level, e, alive.get(0), "regroup", now);
        }
    }

    private static void tickRegroup(
            ServerLevel level, ColonyState colony, ColonyRuntime rt, Expedition e, DungeonState st, List<WarVillager> alive, long now) {
        if (!TickSlots.everyCall(now, colony.id, WATCH_CADENCE, 20)) {
            return;
        }
        long spent = now - e.modeSince;
        // Idle members within 6 blocks of the rally point heal REGROUP_HEAL of their maximum on
        // each run, with an occasional heart.
        for (WarVillager v : alive) {
            if (!v.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                    && v.blockPosition().closerThan(e.rally, 6.0)
                    && v.getHealth() < v.getMaxHealth()) {
                v.heal(v.getMaxHealth() * REGROUP_HEAL);
                if (TickSlots.everyCall(now, v.getId(), 20, 60)) {
                    level.sendParticles(
                            ParticleTypes.HEART,
                            v.getX(),
                            v.getY() + 2.0,
                            v.getZ(),
                            1,
                            0.2,
                            0.1,
                            0.2,
                            0.0);
                }
            }
        }
        // Members still fight inhabitants within 8 blocks of the rally point, on the rally's
        // floor, within 12 blocks of themselves.
        assignTargets(
                level,
                e,
                st,
                DungeonMobs.floorOf(st, e.rally),
                alive,
                e.rally,
                12.0,
                now);
        float avg = avgHealth(alive);
        ServerPlayer mate = e.mateLed ? firstJoined(level, e) : null;
        // mateBack is true unless the retreat was caused by the player and they are not both
        // inside the dungeon and within 16 blocks of the rally point.
        boolean mateBack =
                mate == null || below(st, mate) && mate.distanceToSqr(Vec3.atCenterOf(e.rally)) <= 16.0 * 16.0;
        // Ready after REGROUP_MIN ticks at 70% average health, or after REGROUP_MAX in any case; a
        // ready party still waits for a player who caused the retreat until REGROUP_MATE.
        boolean ready = spent >= REGROUP_MIN && (avg >= REGROUP_HEALTH || spent >= REGROUP_MAX);
        if (ready && !mateBack && spent < REGROUP_MATE) {
            if (!e.saidWait) {
                e.saidWait = true;
                say(level, e, alive.get(0), "wait", now);
            }
            return;
        }
        if (ready) {
            // A lone member below half health ends the assault instead of pushing again.
            if (alive.size() == 1 && avg < 0.5F) {
                say(level, e, alive.get(0), "give_up", now);
                finish(
                        level,
                        colony,
                        rt,
                        e,
                        st,
                        alive,
                        false,
                        "в строю остался один раненый",
                        now);
                return;
            }
            // A rally on the floor above means the party fell back up the well, so idle members
            // are teleported back to the arrival point.
            if (e.arrive != null && DungeonMobs.floorOf(st, e.rally) < e.floor) {
                for (WarVillager v : alive) {
                    if (!v.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
                        hop(level, v, e.arrive);
                    }
                }
                level.playSound(null, e.arrive, SoundEvents.LADDER_STEP, SoundSource.NEUTRAL, 1.0F, 0.9F);
            }
            // The time spent retreating does not count against the floor and assault limits.
            long pause = now - e.retreatStart;
            // A retreat begun at tick 5000 and regrouped at 5800 moves stageSince 800 ticks later;
            // the assault clock moves by at most ASSAULT_PER_FLOOR, and neither may pass now.
            e.stageSince = Math.min(now, e.stageSince + pause);
            e.assaultSince = Math.min(now, e.assaultSince + Math.min(pause, ASSAULT_PER_FLOOR));
            boolean alone = e.mateLed && !mateBack;
            e.mode = MODE_PUSH;
            e.lastRegroup = now;
            // floorPeak restarts from the current size, so heavy losses are measured from the
            // regroup.
            e.floorPeak = alive.size();
            e.sweepId = null;
            e.sweepSince = now;
            e.rally = null;
            e.saidWait = false;
            e.mateLed = false;
            say(level, e, alive.get(0), alone ? "onward_alone" : "onward", now);
            LOGGER.info(
                    "elnofen: {} — партия ({}, здоровье {}%) собралась и снова идёт на этаж {} подземелья #{}{}",
                    colony,
                    alive.size(),
                    (int) (avg * 100),
                    e.floor + 1,
                    st.id,
                    alone ? " без игрока" : "");
        }
    }

    private static boolean climb(ServerLevel level, DungeonState st, WarVillager v, int targetFloor) {
        // Lifts one member up one well toward targetFloor and returns true if it did. Nothing
        // happens above the dungeon top, while fighting, when the member is already on or above
        // the target floor, or when it is over 2.5 blocks sideways or 2 vertically from the well's
        // lower end.
        if (v.getY() >= st.origin.getY() - 1 || v.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
            return false;
        }
        int vf = DungeonMobs.floorOf(st, v.blockPosition());
        if (vf <= targetFloor) {
            return false;
        }
        BlockPos[] up = DungeonMobs.well(st, vf, vf - 1, v.blockPosition());
        if (up == null) {
            return false;
        }
        double dx = up[0].getX() + 0.5 - v.getX();
        double dz = up[0].getZ() + 0.5 - v.getZ();
        if (dx * dx + dz * dz > 2.5 * 2.5 || Math.abs(v.getY() - up[0].getY()) > 2.0) {
            return false;
        }
        BlockPos top = ColonyManager.freeSpotNear(level, up[1], 2);
        hop(level, v, top != null ? top : up[1]);
        level.playSound(null, up[1], SoundEvents.LADDER_STEP, SoundSource.NEUTRAL, 1.0F, 1.0F);
        return true;
    }

    // Unsticks idle members and pulls strays back to the leader.
    private static void watchdog(
            ServerLevel level, Expedition e, DungeonState st, List<WarVillager> alive, WarVillager leader, long now) {
        int leaderFloor = DungeonMobs.floorOf(st, leader.blockPosition());
        for (WarVillager v : alive) {
            // Members left riding something are dismounted unless they are crossing water with
            // BoatNav.
            if (v.isPassenger() && !BoatNav.crossing(v)) {
                v.stopRiding();
            }
            Track t = e.tracks.get(v.getUUID());
            if (t == null) {
                t = new Track(v.position(), now);
                e.tracks.put(v.getUUID(), t);
            } else if (v.position().distanceToSqr(t.pos) > 1.5 * 1.5) {
                t.pos = v.position();
                t.since = now;
            }
            boolean fighting = v.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET);
            boolean hurt = v.isRetreating() || v.isPanicking();
            long still = now - t.since;
            // Between STUCK_NUDGE and 180 ticks still with a walk target, the path is dropped and
            // the member jumps, so a new path gets chosen.
            if (!fighting && still >= STUCK_NUDGE && still < 180L && v.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
                v.getNavigation().stop();
                v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                if (v.onGround()) {
                    v.getJumpControl().jump();
                }
            }
            // Retreating or panicking members resting near the arrival point heal a little on each
            // run.
            if (hurt && e.arrive != null && !fighting && v.blockPosition().closerThan(e.arrive, 6.0) && v.getHealth() < v.getMaxHealth()) {
                v.heal(v.getMaxHealth() * REGROUP_HEAL);
            }
            // Stray checks skip the leader, hurt members, retreats and well descents, where
            // members are expected to be apart.
            if (e.wellEntry == null && v != leader && e.mode != MODE_RETREAT && !hurt) {
                boolean outside = !st.contains(v.blockPosition(), 1) || v.getY() >= st.origin.getY() - 1;
                boolean stray = outside || DungeonMobs.floorOf(st, v.blockPosition()) != leaderFloor
                        || v.distanceToSqr(leader) > STRAY_DIST * STRAY_DIST;
                if (!stray) {
                    t.away = -1L;
                } else if (t.away < 0L) {
                    t.away = now;
                }
                // away holds the first tick the member strayed; one outside the dungeon is
                // teleported after 100 ticks, one on another floor or beyond STRAY_DIST after
                // STRAY_HOP.
                boolean lost = stray && now - t.away >= (outside ? 100L : STRAY_HOP);
                boolean stuck = !fighting && still >= STUCK_HOP && v.distanceToSqr(leader) > 36.0;
                if (lost || stuck) {
                    hop(level, v, leader.blockPosition());
                    t.pos = v.position();
                    t.since = now;
                    t.away = -1L;
                    LOGGER.info(
                            "elnofen: партия у подземелья #{} — {} {}, подтянут к вожаку",
                            e.dungeonId,
                            v.getVillagerName(),
                            lost ? "отбился от своих" : "застрял");
                }
                continue;
            }
            t.away = -1L;
        }
        // Tracks of members no longer in e.ids are pruned once the map exceeds the roster by more
        // than 4.
        if (e.tracks.size() > alive.size() + 4) {
            e.tracks.keySet().removeIf(id -> !e.ids.contains(id));
        }
    }

    private static void trackMate(Expedition e, DungeonState st, @Nullable ServerPlayer mate, List<WarVillager> alive, long now) {
        if (mate == null) {
            e.mateBelowSince = -1L;
            return;
        }
        int pf = DungeonMobs.floorOf(st, mate.blockPosition());
        // mateBelowSince keeps its first tick while the player stays on a deeper floor during a
        // push with no well chosen, and is -1 otherwise.
        e.mateBelowSince = pf > e.floor && e.wellEntry == null && e.mode == MODE_PUSH ? (e.mateBelowSince >= 0 ? e.mateBelowSince : now) : -1L;
        if (pf == e.floor && nearAny(alive, mate, 16.0 * 16.0)) {
            e.mateNearTick = now;
        }
        // mateSpot moves only after the player travels MATE_MOVE blocks, so mateMoved marks real
        // movement rather than shuffling.
        if (e.mateSpot == null || !mate.blockPosition().closerThan(e.mateSpot, MATE_MOVE)) {
            e.mateSpot = mate.blockPosition();
            e.mateMoved = now;
        }
    }

    private static @Nullable ServerPlayer lagging(
            ServerLevel level, Expedition e, DungeonState st, int f, WarVillager leader) {
        // Returns the first joined player in this level who is inside the dungeon on an upper
        // floor, or on the same floor more than PLAYER_PACE from the leader, or outside but within
        // MATE_COMING of the entrance; null means nobody to wait for.
        for (UUID id : e.joined) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p == null || !p.isAlive() || p.isSpectator() || p.level() != level) {
                continue;
            }
            if (below(st, p)) {
                int pf = DungeonMobs.floorOf(st, p.blockPosition());
                if (pf < f || pf == f && !p.blockPosition().closerThan(leader.blockPosition(), PLAYER_PACE)) {
                    return p;
                }
            } else if (p.blockPosition().closerThan(st.entrance, MATE_COMING)) {
                return p;
            }
        }
        return null;
    }

    private static boolean below(DungeonState st, ServerPlayer p) {
        // Inside the dungeon bounds with a 2-block margin and more than one block under its
        // origin.
        return st.contains(p.blockPosition(), 2) && p.getY() < st.origin.getY() - 1;
    }

    private static @Nullable ServerPlayer firstJoined(ServerLevel level, Expedition e) {
        // Like joinedInside but without the position check.
        for (UUID id : e.joined) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.isAlive() && !p.isSpectator() && p.level() == level) {
                return p;
            }
        }
        return null;
    }

    private static boolean invitedOnline(ServerLevel level, Expedition e) {
        // Unlike the joined-player checks, this one also accepts spectators.
        for (UUID id : e.invited) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.isAlive() && p.level() == level) {
                return true;
            }
        }
        return false;
    }

    private static boolean mateAtGate(ServerLevel level, Expedition e, DungeonState st) {
        // True for a living joined player in this level at or above the dungeon top and within
        // MATE_GATE of the entrance.
        for (UUID id : e.joined) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.isAlive() && p.level() == level
                    && p.getY() >= st.origin.getY() - 1 && p.blockPosition().closerThan(st.entrance, MATE_GATE)) {
                return true;
            }
        }
        return false;
    }

    private static void joinNear(
            ServerLevel level, ColonyState colony, Expedition e, BlockPos center, double radius, WarVillager speaker, long now) {
        // Enrolls every living non-spectator within radius of center who has not joined yet.
        double r2 = radius * radius;
        for (ServerPlayer p : level.players()) {
            if (!p.isSpectator()
                    && p.isAlive()
                    && !e.joined.contains(p.getUUID())
                    && p.blockPosition().distSqr(center) <= r2) {
                enroll(level, colony, e, p, speaker, now);
            }
        }
    }

    private static void joinInside(
            ServerLevel level, ColonyState colony, Expedition e, DungeonState st, List<WarVillager> alive, long now) {
        for (ServerPlayer p : level.players()) {
            // A player inside the dungeon is enrolled when any member is within JOIN_NEAR blocks;
            // the first such member greets them.
            if (p.isSpectator() || !p.isAlive() || e.joined.contains(p.getUUID()) || !below(st, p)) {
                continue;
            }
            for (WarVillager v : alive) {
                if (v.distanceToSqr(p) <= JOIN_NEAR * JOIN_NEAR) {
                    enroll(level, colony, e, p, v, now);
                    break;
                }
            }
        }
    }

    private static void enroll(
            ServerLevel level, ColonyState colony, Expedition e, ServerPlayer p, WarVillager speaker, long now) {
        // Players at hostile standing or worse are never enrolled; the greeting and log happen
        // only when the UUID is new to the set.
        if (Relations.stage(colony, p).atLeast(Relations.Stage.HOSTILE)) {
            return;
        }
        if (e.joined.add(p.getUUID())) {
            say(level, e, speaker, "welcome", now);
            LOGGER.info(
                    "elnofen: {} — игрок {} пошёл вместе с партией в подземелье #{}",
                    colony,
                    p.getName().getString(),
                    e.dungeonId);
        }
    }

    // Opens or closes the dungeon door; returns true if its state changed.
    private static boolean keepGate(ServerLevel level, Expedition e, DungeonState st, boolean open) {
        // gateOpen records the wanted state even when the door cannot be reached, so later calls
        // know whether to close it.
        e.gateOpen = open;
        BlockPos door = st.entrance;
        // hasChunk avoids loading the door's chunk just to check it.
        if (door == null || !level.hasChunk(door.getX() >> 4, door.getZ() >> 4)) {
            return false;
        }
        BlockState state = level.getBlockState(door);
        // Nothing changes unless the block is a door with an OPEN property in the other state; the
        // result then comes from DungeonBuilder.setGate.
        if (!(state.getBlock() instanceof DoorBlock)
                || !state.hasProperty(DoorBlock.OPEN)
                || state.getValue(DoorBlock.OPEN) == open) {
            return false;
        }
        return DungeonBuilder.setGate(level, door, open);
    }

    // Stops party members from fighting players who joined the assault.
    private static void guard(ServerLevel level, Expedition e, List<WarVillager> alive, long now) {
        if (e.joined.isEmpty()) {
            return;
        }
        // A member targeting a joined player forgets it and its hurt-by memory and ignores that
        // player for 1200 ticks.
        for (WarVillager v : alive) {
            if (v.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) instanceof Player p
                    && e.joined.contains(p.getUUID())) {
                v.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                v.getBrain().eraseMemory(MemoryModuleType.HURT_BY_ENTITY);
                v.ignoreTarget(p, now + 1200L);
                say(level, e, v, "careful", now);
            }
        }
    }

    private static void say(ServerLevel level, Expedition e, @Nullable WarVillager v, String kind, long now) {
        // careful, straggler, welcome and go are minor and muted within SAY_GAP of the last line;
        // every other kind always plays and restarts that gap.
        boolean minor = kind.equals("careful") || kind.equals("straggler") || kind.equals("welcome") || kind.equals("go");
        if (v == null || minor && now - e.lastSay < SAY_GAP) {
            return;
        }
        e.lastSay = now;
        // Picks one of SAY_VARIANTS numbered keys, 1 to 3.
        String key = "elnofen.guild.say." + kind + "." + (1 + level.getRandom().nextInt(SAY_VARIANTS));
        Config.TauntsMode mode = Config.tauntsMode;
        // OFF shows no phrase and CHAT also sends the line to players within 32 blocks; the mood
        // icons below play in every mode.
        if (mode != Config.TauntsMode.OFF) {
            v.setPhrase(key, 90);
        }
        if (mode == Config.TauntsMode.CHAT) {
            Component line = Component.literal("<" + v.getVillagerName() + "> ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.translatable(key).withStyle(ChatFormatting.YELLOW));
            for (ServerPlayer p : level.players()) {
                if (p.distanceToSqr(v) <= 32.0 * 32.0) {
                    p.sendSystemMessage(line);
                }
            }
        }
        v.say(Speech.phrase(100, sayMoods(kind)));
    }

    private static Mood[] sayMoods(String kind) {
        // Mood icons for each kind of line; an unknown kind shows a sword.
        return switch (kind) {
            case "retreat", "retreat_mate" -> new Mood[] {Mood.RUN, Mood.SKULL};
            case "regroup" -> new Mood[] {Mood.HEAL};
            case "onward" -> new Mood[] {Mood.SWORD, Mood.YES};
            case "onward_alone" -> new Mood[] {Mood.PLAYER, Mood.SWORD};
            case "wait", "wait_gate" -> new Mood[] {Mood.PLAYER, Mood.QUESTION};
            case "follow" -> new Mood[] {Mood.PLAYER, Mood.YES};
            case "welcome", "go" -> new Mood[] {Mood.WAVE};
            case "careful" -> new Mood[] {Mood.PUNCH, Mood.STOP};
            case "straggler" -> new Mood[] {Mood.SKULL, Mood.QUESTION};
            case "give_up" -> new Mood[] {Mood.CRY};
            default -> new Mood[] {Mood.SWORD};
        };
    }


    private static int bossFloor(DungeonState st) {
        // Floor of the boss room's centre, or the last floor when there is no boss room.
        return st.bossRoom != null ? DungeonMobs.floorOf(st, st.bossRoom.getCenter()) : st.floors() - 1;
    }

    private static @Nullable ServerPlayer joinedInside(ServerLevel level, Expedition e, DungeonState st) {
        // First joined player, in set order, who is alive, not spectating, in this level and
        // inside the dungeon.
        for (UUID id : e.joined) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null && p.isAlive() && !p.isSpectator() && p.level() == level && below(st, p)) {
                return p;
            }
        }
        return null;
    }


    private static void tickExit(
            ServerLevel level,
            ColonyState colony,
            ColonyRuntime rt,
            Expedition e,
            DungeonState st,
            List<WarVillager> alive,
            long now) {
        if (e.gather == null) {
            e.gather = DungeonCollapse.exitSpot(level, st);
        }
        boolean climbTick = TickSlots.everyCall(now, colony.id, WATCH_CADENCE, 10);
        int outside = 0;
        // Members at or above the dungeon top count as out; those within SHAFT_REACH of the shaft
        // bottom and at most a block above it are lifted to the gather spot at once; the rest
        // climb wells on the 10 slot.
        for (WarVillager v : alive) {
            if (v.getY() >= st.origin.getY() - 1) {
                outside++;
                continue;
            }
            double dx = v.getX() - st.shaftBottom.getX() - 0.5;
            double dz = v.getZ() - st.shaftBottom.getZ() - 0.5;
            if (dx * dx + dz * dz <= SHAFT_REACH * SHAFT_REACH && v.getY() <= st.shaftBottom.getY() + 1.0) {
                hop(level, v, e.gather);
                level.playSound(null, e.gather, SoundEvents.LADDER_STEP, SoundSource.NEUTRAL, 1.0F, 1.0F);
                outside++;
                continue;
            }
            if (climbTick) {
                climb(level, st, v, 0);
            }
        }
        if (outside < alive.size()) {
            // If the dungeon has closed, members still below are teleported out after 200 ticks;
            // otherwise pull brings laggards up on its usual timers.
            if (!st.isOpen() && now - e.stageSince >= 200L) {
                for (WarVillager v : alive) {
                    if (v.getY() < st.origin.getY() - 1) {
                        hop(level, v, e.gather);
                    }
                }
            } else {
                pull(level, e, alive, v -> v.getY() < st.origin.getY() - 1, e.gather, now, "наверх");
            }
            return;
        }
        // Everyone is out, so the return starts.
        depart(level, colony, rt, e, alive, now);
    }

    // Teleports members that lag too long; sooner if no player is around to see it.
    private static void pull(
            ServerLevel level,
            Expedition e,
            List<WarVillager> alive,
            Predicate<WarVillager> lagging,
            BlockPos to,
            long now,
            String what) {
        // waited counts from stageSince, which stage changes and ended holds reset. At 400 ticks a
        // lagging member with a player within 128 blocks stays put; at 950 it is teleported
        // anyway. A null target does nothing.
        long waited = now - e.stageSince;
        if (waited < PULL_UNSEEN || to == null) {
            return;
        }
        for (WarVillager v : alive) {
            if (!lagging.test(v)) {
                continue;
            }
            if (waited < PULL_SEEN && Expansion.playerWithin(level, v.blockPosition(), 128.0)) {
                continue;
            }
            hop(level, v, to);
            LOGGER.info(
                    "elnofen: партия у подземелья #{} — {} подтянут {} ({} т)",
                    e.dungeonId,
                    v.getVillagerName(),
                    what,
                    waited);
        }
    }

    private static void ladderDown(
            ServerLevel level,
            List<WarVillager> alive,
            Predicate<WarVillager> above,
            BlockPos top,
            BlockPos bottom) {
        // Only members the predicate marks as above, standing within 2.5 blocks of the top column
        // and between one block over the bottom and three over the top, are moved.
        for (WarVillager v : alive) {
            if (!above.test(v)
                    || Math.abs(v.getX() - (top.getX() + 0.5)) > 2.5
                    || Math.abs(v.getZ() - (top.getZ() + 0.5)) > 2.5
                    || v.getY() < bottom.getY() + 1.0
                    || v.getY() > top.getY() + 3.0) {
                continue;
            }
            // The bottom is ticketed before teleporting so its chunk stays loaded on arrival.
            addTicket(level, bottom);
            v.getNavigation().stop();
            v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            v.teleportTo(bottom.getX() + 0.5, bottom.getY(), bottom.getZ() + 0.5);
            v.resetFallDistance();
            level.playSound(null, bottom, SoundEvents.LADDER_STEP, SoundSource.NEUTRAL, 0.8F, 1.0F);
        }
    }

    private static void hop(ServerLevel level, WarVillager v, BlockPos to) {
        // Ticketing first keeps the destination chunk loaded; the path and walk target are cleared
        // so the member does not walk back, and fall distance is reset.
        addTicket(level, to);
        level.sendParticles(ParticleTypes.POOF, v.getX(), v.getY() + 0.5, v.getZ(), 8, 0.3, 0.5, 0.3, 0.02);
        v.getNavigation().stop();
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        v.teleportTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5);
        v.resetFallDistance();
        level.sendParticles(ParticleTypes.POOF, to.getX() + 0.5, to.getY() + 0.5, to.getZ() + 0.5, 8, 0.3, 0.5, 0.3, 0.02);
    }

    private static void finish(
            ServerLevel level,
            ColonyState colony,
            ColonyRuntime rt,
            Expedition e,
            @Nullable DungeonState st,
            List<WarVillager> alive,
            boolean success,
            String why,
            long now) {
        // Runs once per assault: finished blocks repeats, so every caller may call it freely.
        if (e.finished) {
            return;
        }
        e.finished = true;
        e.success = success;
        // Forces the exit stage and push mode so the party heads out whatever it was doing.
        e.stage = STAGE_EXIT;
        e.stageSince = now;
        e.wellEntry = null;
        e.hold = false;
        e.mode = MODE_PUSH;
        e.rally = null;
        int tier = st != null ? st.tier : 1;
        if (!success) {
            colony.stat("expeditions_lost", 1);
            ColonyManager.announceNear(
                    level,
                    colony.altarPos,
                    Component.translatable(
                            "elnofen.guild.assault.retreat", colony.displayName(), e.dungeonName, e.dead),
                    1);
            for (WarVillager v : alive) {
                v.setMood(Mood.SCARED, 400);
            }
        } else {
            // A win pays 6 + 3 * tier iron, tier gems (at least 1) and 8 food, for example 15 iron
            // and 3 gems at tier 3.
            colony.add(Resource.IRON, 6 + tier * 3);
            colony.add(Resource.GEMS, Math.max(1, tier));
            colony.add(Resource.FOOD, 8);
            colony.stat("expeditions_won", 1);
            colony.stat("assaults_won", 1);
            ColonyManager.announceNear(
                    level,
                    colony.altarPos,
                    Component.translatable(
                            "elnofen.guild.assault.win", colony.displayName(), e.dungeonName, e.dead),
                    3);
            ColonyManager.get().taunt(level, colony, "victory");
            if (!alive.isEmpty()) {
                level.playSound(null, alive.get(0).blockPosition(), SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 1.0F, 1.0F);
            }
            for (WarVillager v : alive) {
                v.setMood(Mood.PARTY, 400);
            }
            for (UUID id : e.joined) {
                ColonyManager.get().changeReputation(level, colony, id, JOINED_REPUTATION);
            }
        }
        // Every online invited player gets the quest update, whether or not they joined.
        for (UUID uuid : e.invited) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
            if (player != null) {
                Quests.onAssaultResolved(
                        level, player, e.dungeonId, tier, e.joined.contains(uuid), success);
            }
        }
        if (st != null) {
            // lastRaidTick is set on a win or a loss alike.
            st.lastRaidTick = now;
            DungeonManager.markDirty(level);
        }
        ColonyManager.markDirty(level);
        LOGGER.info(
                "elnofen: {} — штурм подземелья #{} окончен: {} ({}), живых {}, погибло {}",
                colony,
                e.dungeonId,
                success ? "победа" : "отступление",
                why,
                alive.size(),
                e.dead);
    }

    private static void depart(ServerLevel level, ColonyState colony, ColonyRuntime rt, Expedition e, List<WarVillager> alive, long now) {
        // Tier defaults to 1 when the dungeon is gone, for the XP formula.
        int tier = 1;
        DungeonState st = DungeonManager.byId(level, e.dungeonId);
        if (st != null) {
            tier = st.tier;
            // A door the party left open is closed.
            if (e.gateOpen) {
                keepGate(level, e, st, false);
            }
        }
        for (WarVillager v : alive) {
            dismiss(v);
            MemberSnapshot s = MemberSnapshot.of(v);
            // Snapshots are appended to e.members, which may already hold members that failed to
            // spawn at landing; all of them travel home together.
            e.members.add(e.success ? s.withXp(XP_ASSAULT_BASE + XP_ASSAULT_PER_TIER * tier) : s.withXp(2));
            colony.members.remove(v.getUUID());
            level.sendParticles(ParticleTypes.POOF, v.getX(), v.getY() + 0.5, v.getZ(), 10, 0.3, 0.5, 0.3, 0.02);
            v.releaseWorldEffects(level);
            v.discard();
        }
        e.ids.clear();
        rt.invalidateAlive();
        // The trip home runs from the gather spot, or the muster point if none, to the altar at 4
        // blocks per second, at least 200 ticks: 120 blocks gives 600 ticks.
        double dist = Math.sqrt(colony.altarPos.distSqr(e.gather != null ? e.gather : e.muster));
        e.phase = PHASE_RETURN;
        e.due = now + Math.max(200L, (long) (dist / 4.0 * 20.0));
        ColonyManager.markDirty(level);
        LOGGER.info(
                "elnofen: {} — партия ({}) возвращается из #{} домой, придёт через {} с",
                colony,
                e.members.size(),
                e.dungeonId,
                (e.due - now) / 20L);
    }

    private static void arriveHome(ServerLevel level, ColonyState colony, ColonyRuntime rt, Expedition e, long now) {
        // Members are spawned only if the colony is awake and the muster point is loaded; any
        // snapshot not spawned joins colony.dormant.
        boolean home = !colony.asleep && ColonyManager.isLoaded(level, e.muster);
        for (MemberSnapshot s : e.members) {
            WarVillager v = null;
            if (home) {
                BlockPos spot = ColonyManager.freeSpotNear(level, e.muster, 4);
                v = ColonyManager.get().spawnSnapshot(level, colony, s, spot != null ? spot : e.muster);
            }
            if (v == null) {
                colony.dormant.add(s);
                continue;
            }
            level.sendParticles(ParticleTypes.POOF, v.getX(), v.getY() + 0.5, v.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
            v.setMood(e.success ? Mood.PARTY : Mood.SCARED, 200);
        }
        if (!e.members.isEmpty()) {
            level.playSound(
                    null,
                    e.muster,
                    e.success ? SoundEvents.VILLAGER_CELEBRATE : SoundEvents.VILLAGER_HURT,
                    SoundSource.NEUTRAL,
                    1.0F,
                    1.0F);
        }
        LOGGER.info(
                "elnofen: {} — партия вернулась из #{} после штурма: {} человек, {}",
                colony,
                e.dungeonId,
                e.members.size(),
                e.success ? "с добычей" : "ни с чем");
        rt.expedition = null;
        // A win lets the next expedition start 12000 ticks later, a loss 24000.
        rt.expeditionNextTick = now + (e.success ? 12000L : 24000L);
        rt.invalidateAlive();
        ColonyManager.markDirty(level);
    }

    // Settles an expedition that never landed: the outcome is rolled from party strength.
    private static void resolve(ServerLevel level, ColonyState colony, ColonyRuntime rt, Expedition e, long now) {
        DungeonState st = DungeonManager.byId(level, e.dungeonId);
        // fight is false when the dungeon is gone, not active or has no entrance; then success is
        // true, members come back unchanged and nothing is paid.
        boolean fight = st != null && st.phase == DungeonState.Phase.ACTIVE && st.entrance != null;
        // A joined player adds 0.25 to the win chance, capped at 0.95.
        float bonus = e.joined.isEmpty() ? 0.0F : 0.25F;
        boolean success = !fight || level.getRandom().nextFloat() < Math.min(0.95F, chance(e.strength, st) + bonus);
        int tier = st != null ? st.tier : 1;
        List<MemberSnapshot> back = new ArrayList<>();
        int dead = 0;
        for (MemberSnapshot s : e.members) {
            // On a loss each member dies with DEATH_CHANCE and is reported to Burials; survivors
            // come back wounded with 2 XP. A win gives 6 + 2 * tier XP.
            if (fight && !success && level.getRandom().nextFloat() < DEATH_CHANCE) {
                dead++;
                colony.deadCount++;
                colony.stat("deaths", 1);
                Burials.onDormantDeath(colony, s.name(), s.job(), "monster", now);
            } else if (!fight) {
                back.add(s);
            } else if (success) {
                back.add(s.withXp(6 + 2 * tier));
            } else {
                back.add(new MemberSnapshot(
                                s.uuid(),
                                s.name(),
                                s.job(),
                                s.xp(),
                                s.jobXp(),
                                s.trait(),
                                WOUNDED_HEALTH,
                                s.villagerType(),
                                s.leader(),
                                s.colonyId())
                        .withXp(2));
            }
        }
        // Spawning follows the same rule as arriveHome: only for an awake colony with a loaded
        // muster point, otherwise the snapshot goes dormant.
        boolean home = !colony.asleep && ColonyManager.isLoaded(level, e.muster);
        for (MemberSnapshot s : back) {
            WarVillager v = null;
            if (home) {
                BlockPos spot = ColonyManager.freeSpotNear(level, e.muster, 4);
                v = ColonyManager.get().spawnSnapshot(level, colony, s, spot != null ? spot : e.muster);
            }
            if (v == null) {
                colony.dormant.add(s);
                continue;
            }
            level.sendParticles(ParticleTypes.POOF, v.getX(), v.getY() + 0.5, v.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
            v.setMood(success && fight ? Mood.PARTY : fight ? Mood.SCARED : Mood.HAPPY, 200);
        }
        Component name = e.dungeonName;
        if (fight && success) {
            // Off-screen wins pay 4 + 2 * tier iron and tier - 1 gems (at least 1) plus 8 food,
            // and thin up to 2 + tier ordinary inhabitants; st is non-null here because fight
            // requires it.
            colony.add(Resource.IRON, 4 + tier * 2);
            colony.add(Resource.GEMS, Math.max(1, tier - 1));
            colony.add(Resource.FOOD, 8);
            colony.stat("expeditions_won", 1);
            int thinned = thin(level, st, 2 + tier);
            st.lastRaidTick = now;
            DungeonManager.markDirty(level);
            ColonyManager.announceNear(
                    level, colony.altarPos, Component.translatable("elnofen.guild.win", colony.displayName(), name), 3);
            ColonyManager.get().taunt(level, colony, "victory");
            level.playSound(null, e.muster, SoundEvents.VILLAGER_CELEBRATE, SoundSource.NEUTRAL, 1.0F, 1.0F);
            LOGGER.info(
                    "elnofen: {} — партия вернулась из #{} с победой (заочно): выбито обитателей {}, вернулось {}",
                    colony,
                    e.dungeonId,
                    thinned,
                    back.size());
        } else if (fight) {
            colony.stat("expeditions_lost", 1);
            ColonyManager.announceNear(
                    level,
                    colony.altarPos,
                    Component.translatable("elnofen.guild.loss", colony.displayName(), name, dead),
                    1);
            level.playSound(null, e.muster, SoundEvents.VILLAGER_HURT, SoundSource.NEUTRAL, 1.0F, 0.8F);
            LOGGER.info(
                    "elnofen: {} — партия разбита в #{} (заочно): погибло {}, вернулось {}",
                    colony,
                    e.dungeonId,
                    dead,
                    back.size());
        } else {
            LOGGER.info("elnofen: {} — партия вернулась: подземелья #{} больше нет", colony, e.dungeonId);
        }
        for (UUID uuid : e.invited) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(uuid);
            if (player != null) {
                Quests.onAssaultResolved(
                        level, player, e.dungeonId, tier, e.joined.contains(uuid), fight && success);
            }
        }
        rt.expedition = null;
        // success is also true when there was nothing to fight, giving the shorter cooldown.
        rt.expeditionNextTick = now + (success ? 12000L : 24000L);
        rt.invalidateAlive();
        ColonyManager.markDirty(level);
    }


    public static boolean join(ServerLevel level, ColonyState colony, ServerPlayer player, String param) {
        // Accepts only while the expedition carries an invite wait, and either before waitUntil or
        // during the assault.
        Expedition e = ColonyManager.get().runtime(colony).expedition;
        if (e == null || e.waitUntil <= 0L || level.getGameTime() > e.waitUntil && !e.assault()) {
            return false;
        }
        int id;
        try {
            // The text before the first '|' must be the dungeon id; the pipe is escaped because
            // split takes a regex. A non-numeric or mismatched id is refused.
            id = Integer.parseInt(param.split("\\|")[0]);
        } catch (NumberFormatException ex) {
            return false;
        }
        if (e.dungeonId != id) {
            return false;
        }
        // Returns true for a player already in the set too; only the first join is logged.
        if (e.joined.add(player.getUUID())) {
            LOGGER.info(
                    "elnofen: {} — игрок {} встал в строй партии у подземелья #{}",
                    colony,
                    player.getName().getString(),
                    id);
        }
        return true;
    }

    public static boolean assaultOn(ServerLevel level, int dungeonId) {
        // True if any colony that is not destroyed is assaulting that dungeon right now.
        for (ColonyState colony : ColonyManager.colonies(level)) {
            if (colony.destroyed) continue;
            Expedition e = ColonyManager.get().runtime(colony).expedition;
            if (e != null && e.phase == PHASE_ASSAULT && e.dungeonId == dungeonId) {
                return true;
            }
        }
        return false;
    }

    public static boolean friendlyFire(LivingEntity victim, DamageSource source) {
        // Returns true for hits between an assaulting member and a player who joined that assault,
        // in either direction; when the player hits the member, the member says a rate-limited
        // warning. Any other pair gives false.
        Entity by = source.getEntity();
        if (victim instanceof WarVillager v && by instanceof ServerPlayer p) {
            Expedition e = assaultOf(v);
            if (e != null && e.joined.contains(p.getUUID())) {
                if (v.level() instanceof ServerLevel level) {
                    say(level, e, v, "careful", level.getGameTime());
                }
                return true;
            }
        } else if (victim instanceof ServerPlayer p && by instanceof WarVillager v) {
            Expedition e = assaultOf(v);
            return e != null && e.joined.contains(p.getUUID());
        }
        return false;
    }


    public static @Nullable BlockPos fallback(Expedition e, WarVillager v) {
        // Only on a floor: during retreat or regroup the rally point, and for a retreating or
        // panicking member during a push the arrival point; otherwise null.
        if (e.stage != STAGE_FLOOR) {
            return null;
        }
        if (e.mode != MODE_PUSH && e.rally != null) {
            return e.rally;
        }
        return (v.isRetreating() || v.isPanicking()) && e.arrive != null ? e.arrive : null;
    }


    // Removes up to n ordinary inhabitants after an off-screen victory.
    private static int thin(ServerLevel level, DungeonState st, int n) {
        // Only runs when the dungeon has bounds and its entrance is loaded; the box adds 1 to the
        // max corner because block bounds are inclusive.
        if (st.bounds == null || !ColonyManager.isLoaded(level, st.entrance)) {
            return 0;
        }
        AABB box = new AABB(st.bounds.minX(), st.bounds.minY(), st.bounds.minZ(),
                st.bounds.maxX() + 1, st.bounds.maxY() + 1, st.bounds.maxZ() + 1);
        // Candidates are living inhabitants of this dungeon other than roles 2 and 3; up to n are
        // removed from st.mobs and discarded in list order.
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && DungeonMobs.dungeonOf(m) == st.id && DungeonMobs.roleOf(m) != 2 && DungeonMobs.roleOf(m) != 3);
        int k = 0;
        for (Mob mob : mobs) {
            if (k >= n) {
                break;
            }
            level.sendParticles(ParticleTypes.POOF, mob.getX(), mob.getY() + 0.5, mob.getZ(), 8, 0.3, 0.4, 0.3, 0.02);
            st.mobs.remove(mob.getUUID());
            mob.discard();
            k++;
        }
        return k;
    }

    private static @Nullable DungeonState pickTarget(ServerLevel level, ColonyState colony, List<WarVillager> party) {
        // The tier cap is one above the party's average level, rounded down, and no more than
        // maxTier: levels 3, 3 and 2 give 1 + 8 / 3 = 3. party is never empty here because tick
        // checks MIN_PARTY first.
        int levels = 0;
        for (WarVillager v : party) {
            levels += v.getLevel();
        }
        int cap = Math.min(maxTier(colony), 1 + levels / party.size());

        // A dungeon named by the colony's advice_dungeon stat is taken first if usable and at most
        // one tier above the cap; the advice is consumed when used.
        DungeonState asked = DungeonManager.byId(level, colony.stat("advice_dungeon"));
        if (asked != null && asked.phase == DungeonState.Phase.ACTIVE && asked.isBuilt()
                && asked.entrance != null && asked.tier <= cap + 1 && !DungeonRaids.active(asked.id)) {
            colony.stats.remove("advice_dungeon");
            return asked;
        }
        DungeonState best = null;
        double bestD = MAX_DIST * MAX_DIST;
        // Otherwise the nearest active, built dungeon with an entrance, within the cap, not
        // already being raided and within MAX_DIST of the altar.
        for (DungeonState st : DungeonManager.dungeons(level)) {
            if (st.phase != DungeonState.Phase.ACTIVE
                    || !st.isBuilt()
                    || st.entrance == null
                    || st.tier > cap
                    || DungeonRaids.active(st.id)) {
                continue;
            }
            double d = st.entrance.distSqr(colony.altarPos);
            if (d < bestD) {
                bestD = d;
                best = st;
            }
        }
        return best;
    }

    private static int strength(List<WarVillager> party, ColonyState colony) {
        // One point per member plus twice its level, 2 more each with iron gear and 1 for a
        // warrior: three level-3 members with iron gear, one a warrior, give 3 + 3 * 8 + 1 = 28.
        int s = party.size();
        for (WarVillager v : party) {
            s += v.getLevel() * 2 + (ironGear(colony) ? 2 : 0) + (advClass(v) == AdvClass.WARRIOR ? 1 : 0);
        }
        return s;
    }

    private static float chance(int strength, DungeonState st) {
        // Difficulty is 5 per tier, 2 per floor and 3 more for a large dungeon. Strength 20
        // against tier 2 with 3 floors gives difficulty 16 and 0.2 + 0.6 * 20 / 16 = 0.95, clamped
        // to 0.9; the result always lies in 0.15..0.9.
        int difficulty = st.tier * 5 + st.floors() * 2 + (st.kind.size == DungeonKind.Size.LARGE ? 3 : 0);
        return Mth.clamp(0.2F + 0.6F * strength / Math.max(1, difficulty), 0.15F, 0.9F);
    }

    // Returns the members of an interrupted expedition to the dormant pool.
    public static void stow(ColonyState colony, ColonyRuntime rt) {
        // Only snapshots in e.members are kept; UUIDs still in e.ids are counted in the log but
        // not saved, so onServerStopping snapshots live members before calling this.
        Expedition e = rt.expedition;
        if (e == null) {
            return;
        }
        colony.dormant.addAll(e.members);
        rt.expedition = null;
        if (!e.members.isEmpty() || !e.ids.isEmpty()) {
            LOGGER.info(
                    "elnofen: {} — экспедиция прервана, {} авантюристов вернутся домой",
                    colony,
                    e.members.size() + e.ids.size());
        }
    }

    public static void onServerStopping(MinecraftServer server) {
        // Only colonies in the overworld are visited. During an assault each loaded member is
        // dismissed; living colony members are also snapshotted, removed from the world and
        // dropped from e.ids before stow saves the snapshots.
        ServerLevel level = server.overworld();
        ColonyManager manager = ColonyManager.get();
        for (ColonyState colony : ColonyManager.colonies(level)) {
            ColonyRuntime rt = manager.runtime(colony);
            Expedition e = rt.expedition;
            if (e != null && e.assault()) {
                Iterator<UUID> it = e.ids.iterator();
                while (it.hasNext()) {
                    UUID id = it.next();
                    if (level.getEntity(id) instanceof WarVillager v) {
                        dismiss(v);
                        if (v.isAlive() && colony.members.contains(id)) {
                            e.members.add(MemberSnapshot.of(v));
                            colony.members.remove(id);
                            v.releaseWorldEffects(level);
                            v.discard();
                            it.remove();
                        }
                    }
                }
            }
            stow(colony, rt);
        }
        ColonyManager.markDirty(level);
    }

    public enum AdvClass {
        WARRIOR,
        RANGER,
        MAGE,
        ROGUE;

        public boolean ranged() {
            // Rangers and mages count as ranged.
            return this == RANGER || this == MAGE;
        }

        public String translationKey() {
            // Locale.ROOT keeps the key lower-cased the same way under any default locale.
            return "elnofen.advclass." + name().toLowerCase(Locale.ROOT);
        }
    }

    public static final class Expedition {
        /**
         * Fixed at launch: target dungeon, muster point, start tick and display name.
         */
        public final int dungeonId;
        public final BlockPos muster;
        public final long started;
        public final Component dungeonName;
        /**
         * due is the off-screen deadline during the march and the arrival time during the return;
         * arriveTick is when landing may start.
         */
        public long due;
        public long arriveTick;
        public int phase;

        /**
         * Sum from strength(), used only by resolve.
         */
        public int strength;
        /**
         * ids holds live member UUIDs during muster and assault; members holds snapshots while the
         * party is off-world.
         */
        public final List<UUID> ids = new ArrayList<>();
        public final List<MemberSnapshot> members = new ArrayList<>();


        /**
         * Invited players get the quest update and can make the party wait at the gate; joined
         * players fight alongside, and friendlyFire reports hits between them and members.
         */
        public final Set<UUID> invited = new HashSet<>();

        public final Set<UUID> joined = new HashSet<>();

        /**
         * Last tick of the invite wait, 0 when no invitation went out; join refuses when it is 0
         * or less.
         */
        public long waitUntil;

        public int stage;

        /**
         * Tick the current stage began; pull, the floor limits and exit timing measure from it,
         * and holds and regroups push it forward.
         */
        public long stageSince;

        /**
         * Current floor index, 0 for the top floor.
         */
        public int floor;

        public long assaultSince;

        /**
         * Landing spot, null until tryLand picks one; loadSince marks when chunk loading began, -1
         * before.
         */
        public BlockPos landing;

        public long loadSince = -1L;

        /**
         * Set once landing has succeeded or been given up.
         */
        public boolean landed;

        /**
         * Spot by the entrance where the party gathers at the gate and is lifted to on the way
         * out.
         */
        public BlockPos gather;

        /**
         * Last tick chunk tickets were renewed; -1 makes the first assault tick renew them.
         */
        public long ticketTick = -1L;

        /**
         * Well chosen for the descent from the current floor: its top here and its bottom on the
         * next floor; a non-null wellEntry puts tickFloor into tickWell.
         */
        public BlockPos wellEntry;

        public BlockPos wellExit;

        /**
         * Position of the current sweep target, or of the player being chased; only logged.
         */
        public BlockPos sweep;

        /**
         * hold is true while the party waits at a well; holdSince is the tick the wait began.
         */
        public boolean hold;

        public long holdSince = -1L;

        /**
         * First tick each member's entity was found unloaded.
         */
        public final Map<UUID, Long> missingSince = new HashMap<>();

        /**
         * Members written off by roster.
         */
        public int dead;

        /**
         * Result and once-only flag set by finish.
         */
        public boolean success;
        public boolean finished;


        /**
         * One of the MODE_ values; modeSince is when it began, and retreatStart when the retreat
         * began, for crediting back the pause.
         */
        public int mode;

        public long modeSince;

        public long retreatStart;

        /**
         * Point the party retreats to; arrive is where it entered the current floor.
         */
        public BlockPos rally;

        public BlockPos arrive;

        /**
         * Party size on arrival at the floor or after the last regroup.
         */
        public int floorPeak;

        /**
         * Retreats the party chose on this floor; reset by enterFloor.
         */
        public int retreats;

        /**
         * -1 until the first regroup on the floor.
         */
        public long lastRegroup = -1L;

        /**
         * Whether the current retreat was caused by the player leaving.
         */
        public boolean mateLed;

        /**
         * Stall tracking for the sweep target: its UUID, when progress was last seen, the best
         * distance and the lowest health seen.
         */
        public UUID sweepId;

        public long sweepSince;

        public double sweepBest = Double.MAX_VALUE;

        public float sweepHp = Float.MAX_VALUE;

        /**
         * Tick of the last boss recall, -1 before any.
         */
        public long bossNudge = -1L;

        /**
         * Inhabitants left out until the stored tick; recalled holds those already recalled once,
         * and hopsTo counts teleports toward each.
         */
        public final Map<UUID, Long> ignored = new HashMap<>();

        public final Set<UUID> recalled = new HashSet<>();

        public final Map<UUID, Integer> hopsTo = new HashMap<>();


        /**
         * Per-member movement records used by watchdog and stall.
         */
        final Map<UUID, Track> tracks = new HashMap<>();

        /**
         * Last block each live member stood on, used to ticket a missing member's chunk.
         */
        public final Map<UUID, BlockPos> lastSeen = new HashMap<>();

        /**
         * Player tracking: when they went to a deeper floor, when last seen near the party, where
         * they last moved and when; -1 means never.
         */
        public long mateBelowSince = -1L;

        public long mateNearTick = -1L;

        public BlockPos mateSpot;

        public long mateMoved = -1L;

        /**
         * Per-well wait choice: whether it was made and its outcome.
         */
        public boolean waitDecided;

        public boolean waitForMate;

        /**
         * Set after a wait or go-alone line so that line is said once.
         */
        public boolean saidWait;

        /**
         * Tick of the last spoken line; starting at -1000 lets the first minor line play.
         */
        public long lastSay = -1000L;

        /**
         * Door state the party last asked for; depart closes the door while it is still true.
         */
        public boolean gateOpen;

        Expedition(int dungeonId, BlockPos muster, long started, Component dungeonName) {
            this.dungeonId = dungeonId;
            this.muster = muster;
            this.started = started;
            this.dungeonName = dungeonName;
        }

        /**
         * True during the live assault phase.
         */
        public boolean assault() {
            return phase == PHASE_ASSAULT;
        }
    }

    // Last position of a member and since when it has not moved.
    static final class Track {
        Vec3 pos;
        long since;
        /**
         * First tick the member strayed from the leader, -1 while it is with the party.
         */
        long away = -1L;

        Track(Vec3 pos, long since) {
            this.pos = pos;
            this.since = since;
        }
    }
}
