package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.forge.AltarBlock;
import ru.elnofen.forge.Config;
import ru.elnofen.forge.Network;

/**
 * Feuds between colonies: raiding parties, looting, sacking the altar and capitulation.
 *
 * <h3>Phases</h3>
 * {@link Phase#MARCH} → {@link Phase#ASSAULT} → {@link Phase#LOOT} → {@link Phase#SACK}
 * → {@link Phase#RETREAT}. Raiders march on the target; near the town ring they switch to the assault,
 * clear the target area of defenders ({@link #CLEAR_TICKS} with none within {@link #CLEAR_RADIUS}),
 * loot it and, with enough of an advantage, strike the altar ({@link AltarBlock#strike}). If the altar
 * loses half of itself ({@link AltarBlock#lostFraction}), the defender capitulates.
 *
 * <p>Raids between colonies that are not loaded travel as {@link Pending} entries and are either
 * resolved virtually or landed near the defender.</p>
 */
public final class Feud {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Raiding party size bounds. */
    public static final int MIN_RAIDERS = 2;
    public static final int MAX_RAIDERS = 5;

    /** Base loot of wood and food per raid. */
    public static final int LOOT_WOOD = 20;
    public static final int LOOT_FOOD = 20;

    /** Base march and retreat budgets in ticks; 20 ticks per block of distance are added. */
    public static final long MARCH_TIMEOUT = 3000;
    public static final long RETREAT_TIMEOUT = 2400;
    /** Distance from the defender's altar where a raid from a sleeping colony lands. */
    public static final double EDGE_DISTANCE = 80.0;
    /** How long to wait for the landing area to load before the raid is called off. */
    private static final long LOAD_WAIT_TICKS = 300;
    /** Bounds of the failure chance of a raid resolved without loaded entities. */
    private static final double VIRTUAL_FAIL_MIN = 0.15;
    private static final double VIRTUAL_FAIL_MAX = 0.85;
    /** Returning raiders farther than this from any player are absorbed into the simulation. */
    private static final double HIDE_RADIUS = 128.0;

    /** Distance beyond the wall radius at which the march turns into an assault. */
    public static final double ASSAULT_RING = 16.0;
    /** How long the target area must stay free of defenders before looting, and its radius. */
    public static final long CLEAR_TICKS = 100;
    public static final double CLEAR_RADIUS = 12.0;
    /** Targeting ranges of raiders and defenders. */
    public static final double ENGAGE_RAIDER = 24.0;
    public static final double ENGAGE_DEFENDER = 32.0;
    /** Live power advantage over the defenders needed to sack the altar. */
    public static final double SACK_RATIO = 1.5;
    /** Raids on the same colony needed before a sack. */
    public static final int SACK_MIN_RAIDS = 2;
    /** Fraction of the altar lost at which the defender capitulates. */
    public static final float SACK_LOST = 0.5F;
    /** How long a sack lasts if the altar holds. */
    public static final long SACK_BUDGET = 3000;

    /** Time spent looting before the raid sacks or retreats. */
    public static final long LOOT_TICKS = 100;

    /** How long a restored raid waits for its raiders to load before it ends. */
    private static final long RESTORE_WAIT = 1200;

    /** Active raids; mirrors {@link ColonyState#raids}, which is what gets saved. */
    private static final List<Raid> RAIDS = new ArrayList<>();
    /** UUIDs of all raiders in active raids. */
    private static final Set<UUID> RAIDERS = new HashSet<>();
    /** Colony pair (key {@code min.id << 32 | max.id}) → tick of the next raid attempt. */
    private static final Map<Long, Long> NEXT_RAID = new HashMap<>();
    /** Raids on the way between colonies that are not both loaded. */
    private static final List<Pending> PENDING = new ArrayList<>();
    /** Prefix of the pending raid marker in the defender's {@link ColonyState#stats}: value = arrival tick. */
    private static final String KEY_PENDING = "feud_pending:";
    /** Count of raids on a given colony; its id is the key suffix. */
    public static final String KEY_PAIR_RAIDS = "feud_raids_on:";
    /** Who conquered the colony and when. */
    public static final String KEY_CONQUERED_BY = "conquered_by";
    public static final String KEY_CONQUERED_TICK = "conquered_tick";
    /** Saved raids have been restored after load. */
    private static boolean restored;

    /** Minimum delay of the first raid of a feuding pair. */
    public static final long FIRST_RAID_MIN = 3000;
    private static boolean registered;

    private Feud() {
    }

    public static long raidInterval() {
        // Zero or negative configured days still give one day: max(1, days) × 24000 ticks.
        return Math.max(1, Config.feudRaidIntervalDays) * 24000L;
    }

    /** Raider doctrine shortens the interval. */
    public static long raidInterval(ColonyState a, ColonyState b) {
        long base = raidInterval();
        // A raider doctrine on either side takes 70 percent of the interval; for example, 2 days
        // (48000) become 33600 ticks.
        return a.doctrine == Doctrine.RAIDERS || b.doctrine == Doctrine.RAIDERS
                ? base * 7 / 10 : base;
    }

    /** Scheduled next raid attempt for a pair, or -1 if not planned. */
    public static long nextRaid(ColonyState a, ColonyState b) {
        Long t = NEXT_RAID.get(pairKey(a.id, b.id));
        return t == null ? -1 : t;
    }

    public static void scheduleRaid(ColonyState a, ColonyState b, long tick) {
        NEXT_RAID.put(pairKey(a.id, b.id), tick);
    }

    /** Cleared between worlds: the maps are keyed by colony ids. */
    public static void resetStatics() {
        // Restored raids and pending raids are rebuilt from the colony data on the next tick, once
        // restored is false.
        RAIDS.clear();
        RAIDERS.clear();
        NEXT_RAID.clear();
        PENDING.clear();
        restored = false;
        Relief.resetStatics();
    }

    /** Is there a raid on the colony that is not retreating, or one on the way. */
    public static boolean underRaid(int colonyId) {
        for (Raid r : RAIDS)
            if (r.defenderId == colonyId && r.phase != Phase.RETREAT) return true;
        for (Pending p : PENDING)
            if (p.defenderId == colonyId) return true;
        return false;
    }

    public static boolean isRaider(WarVillager villager) {
        // Checking isEmpty first avoids hashing the UUID when no raid is active.
        return !RAIDERS.isEmpty() && RAIDERS.contains(villager.getUUID());
    }

    public static @Nullable Raid raidOf(WarVillager villager) {
        if (!isRaider(villager)) return null;
        for (Raid r : RAIDS)
            if (r.raiders.contains(villager.getUUID())) return r;
        return null;
    }

    /** A raid currently assaulting the colony, if any. */
    public static @Nullable Raid assaultOn(int defenderId) {
        for (Raid r : RAIDS)
            if (r.defenderId == defenderId && r.phase.assaulting()) return r;
        // The first assaulting raid in list order is returned.
        return null;
    }

    /** Where the assaulting raiders currently stand. */
    public static @Nullable BlockPos threatPoint(int defenderId) {
        Raid r = assaultOn(defenderId);
        return r == null ? null : r.centroid;
    }

    /** Live power of raids assaulting this colony. */
    public static double raiderPower(int defenderId) {
        double sum = 0;
        for (Raid r : RAIDS)
            if (r.defenderId == defenderId && r.phase.assaulting()) sum += r.power;
        return sum;
    }

    public static List<Raid> raids() {
        // The live list is returned, not a copy.
        return RAIDS;
    }

    /** Status text of the raids between two colonies. */
    public static String describe(ColonyState a, ColonyState b) {
        StringBuilder sb = new StringBuilder();
        for (Raid r : RAIDS)
            if ((r.attackerId == a.id && r.defenderId == b.id)
                    || (r.attackerId == b.id && r.defenderId == a.id))
                sb.append(", \u043d\u0430\u0431\u0435\u0433 #").append(r.attackerId).append(" \u2192 #").append(r.defenderId)
                        .append(": ").append(r.phase).append(" (").append(r.raiders.size())
                        .append(" \u0431\u043e\u0439\u0446\u043e\u0432)");
        for (Pending p : PENDING)
            if ((p.attackerId == a.id && p.defenderId == b.id)
                    || (p.attackerId == b.id && p.defenderId == a.id))
                sb.append(", \u0432 \u043f\u0443\u0442\u0438 #").append(p.attackerId).append(" \u2192 #").append(p.defenderId);
        return sb.toString();
    }

    public static boolean feuding(ColonyState a, ColonyState b) {
        return Relations.feuding(a, b);
    }

    /** Where a raider should go right now: the target, the altar during a sack, or home. */
    public static @Nullable BlockPos marchTarget(ServerLevel level, WarVillager villager) {
        Raid raid = raidOf(villager);
        if (raid == null) return null;
        return switch (raid.phase) {
            case MARCH, ASSAULT, LOOT -> raid.target;
            case SACK -> {
                ColonyState defender = ColonyManager.colony(level, raid.defenderId);
                // Falls back to the building target if the defender or its altar is gone.
                yield defender != null && defender.altarPos != null ? defender.altarPos : raid.target;
            }
            // A null phase is routed like RETREAT: to the landing point for landed raids,
            // otherwise to the attacker's rally point.
            case null, default -> {
                if (raid.home != null) yield raid.home;
                ColonyState attacker = ColonyManager.colony(level, raid.attackerId);
                yield attacker != null ? attacker.rally() : null;
            }
        };
    }

    private static long pairKey(int idA, int idB) {
        int min = Math.min(idA, idB);
        int max = Math.max(idA, idB);
        // Puts the smaller id in the high 32 bits and the larger in the low bits, so (a, b) and
        // (b, a) share one key. For example, ids 3 and 7 give 3 << 32 | 7 = 12884901895. The
        // ColonyFell handler unpacks the halves with >>> 32 and & 0xFFFFFFFFL.
        return (long) min << 32 | max;
    }

    private static boolean involved(int colonyId) {
        for (Raid r : RAIDS)
            if (r.attackerId == colonyId || r.defenderId == colonyId) return true;
        for (Pending p : PENDING)
            if (p.attackerId == colonyId || p.defenderId == colonyId) return true;
        return false;
    }

    // ──────────────────────────── registration ────────────────────────────

    public static void register() {
        // Guards against subscribing the handlers twice.
        if (registered) return;
        registered = true;

        ColonyEvents.subscribe(ColonyEvents.MemberDied.class, e -> {
            if (!(e.source().getEntity() instanceof WarVillager killer)) return;
            if (!(e.villager().level() instanceof ServerLevel level)) return;
            ColonyState victimColony = e.colony();
            ColonyState killerColony = ColonyManager.colonyOf(killer);
            // Kills inside one colony, or by a villager without a colony, do not feed the feud.
            if (killerColony == null || victimColony == null || killerColony == victimColony)
                return;
            // Killing settlers or convoys weighs heavier.
            boolean caravan = Expansion.isSettler(e.villager()) || Frontier.isConvoy(e.villager());
            // Killing a settler or convoy adds grievance 2 and relation -8; other kills add
            // grievance 3 and relation -4.
            Relations.noteGrievance(level, victimColony, killerColony, caravan ? 2 : 3);
            Relations.changeRelation(level, victimColony, killerColony, caravan ? -8 : -4);
            victimColony.stat("feud_losses", 1);
            if (caravan)
                LOGGER.info("elnofen: {} \u043f\u0435\u0440\u0435\u0431\u0438\u043b\u0430 \u043a\u0430\u0440\u0430\u0432\u0430\u043d {} \u2014 \u043a\u0440\u043e\u0432\u043d\u0430\u044f \u043e\u0431\u0438\u0434\u0430",
                        killerColony, victimColony);
        });

        ColonyEvents.subscribe(ColonyEvents.ColonySlept.class,
                e -> cancelInvolving(e.colony().id, "\u043a\u043e\u043b\u043e\u043d\u0438\u044f \u0443\u0441\u043d\u0443\u043b\u0430"));
        ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, e -> {
            int id = e.colony().id;
            cancelInvolving(id, "\u043a\u043e\u043b\u043e\u043d\u0438\u044f \u043f\u0430\u043b\u0430");
            // Both halves of each pair key are checked because the fallen colony may be either the
            // smaller or the larger id of a pair.
            NEXT_RAID.keySet().removeIf(k -> (int) (k >>> 32) == id || (int) (k & 0xFFFFFFFFL) == id);
        });
    }

    private static @Nullable ServerLevel overworld() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.overworld();
    }

    private static void cancelInvolving(int colonyId, String reason) {
        for (Raid raid : new ArrayList<>(RAIDS)) {
            // Landed raids (home set) are skipped. They belong to a colony that is already asleep,
            // and tickRaid keeps them running or ends them itself.
            if (raid.home != null) continue;
            if (raid.attackerId == colonyId || raid.defenderId == colonyId)
                end(overworld(), raid, reason);
        }
    }

    // ──────────────────────────── lifecycle ────────────────────────────

    private static void start(ServerLevel level, ColonyState attacker, Raid raid) {
        RAIDS.add(raid);
        RAIDERS.addAll(raid.raiders);
        attacker.raids.add(raid);
        ColonyManager.markDirty(level);
    }

    private static void end(@Nullable ServerLevel level, Raid raid, String reason) {
        RAIDS.remove(raid);
        RAIDERS.removeAll(raid.raiders);
        if (level != null) {
            ColonyState attacker = ColonyManager.colony(level, raid.attackerId);
            // If the attacker no longer holds the raid, remove it from whichever colony does.
            boolean own = attacker != null && attacker.raids.remove(raid);
            // A raid not found in its attacker's list is searched for in every colony, so no saved
            // copy outlives the active one.
            if (!own)
                for (ColonyState colony : ColonyManager.colonies(level))
                    if (colony.raids.remove(raid)) break;
            // Only landed raiders need placing back. Live raiders never left their colony's member
            // list.
            if (raid.home != null) {
                // Landed raiders go back to their colony, or vanish if it is gone.
                if (attacker != null)
                    returnRaiders(level, attacker, present(level, raid));
                else
                    for (WarVillager raider : present(level, raid)) {
                        raider.releaseWorldEffects(level);
                        raider.discard();
                    }
            }
            ColonyManager.markDirty(level);
        }
        LOGGER.info("elnofen: \u043d\u0430\u0431\u0435\u0433 #{} -> #{} \u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d: {}", raid.attackerId,
                raid.defenderId, reason);
    }

    /** Near a player raiders rejoin the colony as members; otherwise they are absorbed into the simulation. */
    private static void returnRaiders(ServerLevel level, ColonyState attacker, List<WarVillager> raiders) {
        for (WarVillager raider : raiders) {
            // Raiders within HIDE_RADIUS (128) of a player rejoin an awake colony as members; the
            // alive cache is invalidated only when addMember reports a change. Raiders elsewhere,
            // or of a sleeping colony, go into the simulation.
            if (!attacker.asleep && Expansion.playerWithin(level, raider.blockPosition(), HIDE_RADIUS)) {
                if (attacker.addMember(raider.getUUID()))
                    ColonyManager.get().runtime(attacker).invalidateAlive();
            } else Simulation.absorb(level, attacker, raider);
        }
    }

    /** Raiders that are loaded and alive. */
    private static List<WarVillager> present(ServerLevel level, Raid raid) {
        List<WarVillager> out = new ArrayList<>();
        for (UUID id : raid.raiders)
            if (level.getEntity(id) instanceof WarVillager w && w.isAlive())
                out.add(w);
        return out;
    }

    // ──────────────────────────── trigger (server tick) ────────────────────────────

    public static void tick(ServerLevel level, List<ColonyState> colonies, long now) {
        // Saved raids are restored once per world, before pending raids are ticked. resetStatics
        // clears the flag for the next world.
        if (!restored) {
            restored = true;
            restorePending(level, colonies, now);
            restoreRaids(level, colonies, now);
        }

        for (Pending p : new ArrayList<>(PENDING))
            tickPending(level, p, now);

        for (int i = 0; i < colonies.size(); i++) {
            ColonyState a = colonies.get(i);
            for (int j = i + 1; j < colonies.size(); j++) {
                ColonyState b = colonies.get(j);
                long key = pairKey(a.id, b.id);
                if (!a.destroyed && !b.destroyed) Relations.syncFeud(level, a, b);
                if (!Relations.feuding(a, b)) {
                    NEXT_RAID.remove(key);
                    continue;
                }
                Long scheduled = NEXT_RAID.get(key);
                if (scheduled == null) {
                    NEXT_RAID.put(key,
                            now + FIRST_RAID_MIN + level.getRandom().nextInt((int) FIRST_RAID_MIN));
                    continue;
                }
                if (now < scheduled) continue;

                // One of them is busy with another raid: try again shortly.
                if (a.destroyed || b.destroyed || involved(a.id) || involved(b.id)) {
                    NEXT_RAID.put(key, now + 1200);
                    continue;
                }
                // On success the next attempt is one raid interval plus up to 23999 ticks of
                // jitter later. A failed attempt retries after RETREAT_TIMEOUT (2400) ticks.
                if (startRaid(level, a, b, now))
                    NEXT_RAID.put(key, now + raidInterval(a, b)
                            + level.getRandom().nextInt(24000));
                else NEXT_RAID.put(key, now + RETREAT_TIMEOUT); // nobody to send — retry later
            }
        }
    }

    /** Advances the active raids. */
    public static void tickFast(ServerLevel level) {
        if (RAIDS.isEmpty()) return;
        long now = level.getGameTime();
        for (Raid raid : new ArrayList<>(RAIDS))
            tickRaid(level, raid, now);
    }

    /** Warriors fit for a raid: not panicking, retreating, disarmed, on a mission or in the garrison, and at 60% health or more. */
    private static List<WarVillager> soldiers(ServerLevel level, ColonyState colony) {
        List<WarVillager> out = new ArrayList<>();
        for (WarVillager villager : ColonyManager.get().aliveMembers(level, colony)) {
            if (!villager.getJob().isWarParty() || villager.isPanicking() || villager.isRetreating()
                    || villager.isDisarmed() || Relations.onMission(villager) || Garrison.is(colony, villager.getUUID()))
                continue;
            // Fit means at least 60 percent of max health: 12 of 20.
            if (villager.getHealth() >= villager.getMaxHealth() * 0.6f) out.add(villager);
        }
        return out;
    }

    /** Raid strength of a colony: its soldier count while asleep, otherwise its fit warriors. */
    private static int strength(ServerLevel level, ColonyState colony) {
        return colony.asleep ? colony.soldiers() : soldiers(level, colony).size();
    }

    /** Both awake: a live raid. Otherwise the raid goes on the way as {@link Pending}. */
    private static boolean startRaid(ServerLevel level, ColonyState a, ColonyState b, long now) {
        RandomSource random = level.getRandom();
        // Who tries first is random; the other tries if the first cannot.
        ColonyState first = random.nextBoolean() ? a : b;
        ColonyState second = first == a ? b : a;
        // Only a pair that is awake on both sides gets a live raid; any sleeping side makes it a
        // Pending one.
        if (!a.asleep && !b.asleep)
            return tryRaid(level, first, second, now) || tryRaid(level, second, first, now);
        return tryPending(level, first, second, now) || tryPending(level, second, first, now);
    }

    /** Sends a live raiding party of up to {@link #MAX_RAIDERS} warriors. */
    private static boolean tryRaid(ServerLevel level, ColonyState attacker, ColonyState defender, long now) {
        // A colony at war or under alarm never sends a raid.
        if (attacker.warActive() || attacker.alarmActive(now)) return false;
        List<WarVillager> pool = soldiers(level, attacker);
        if (pool.size() < MIN_RAIDERS) return false;
        Building target = pickTarget(level, defender);
        if (target == null) return false;

        BlockPos targetPos = raidTarget(target);
        Raid raid = new Raid(attacker.id, defender.id, target.id, targetPos, now, null,
                attacker.rally());
        int count = Math.min(MAX_RAIDERS, pool.size());
        for (int i = 0; i < count; i++) {
            // Warriors are drawn at random without repeats, because each pick is removed from the
            // pool.
            WarVillager raider = pool.remove(level.getRandom().nextInt(pool.size()));
            raid.raiders.add(raider.getUUID());
            raider.setMood(Mood.SWORD, 60);
        }
        // The starting size is recorded for lossesHeavy, which compares the present party to it.
        raid.size = raid.raiders.size();
        start(level, attacker, raid);

        attacker.stat("feud_raids", 1);
        // This pair counter is what maySack and the virtual capitulation read against
        // SACK_MIN_RAIDS.
        attacker.stat(KEY_PAIR_RAIDS + defender.id, 1); // counted for maySack
        ColonyManager.get().taunt(level, attacker, "feud");
        newsFar(level, attacker, defender, "elnofen.feud.raid", 2);
        LOGGER.info(
                "elnofen: \u043d\u0430\u0431\u0435\u0433 {} -> {} ({} \u0432\u043e\u0438\u043d\u043e\u0432, \u0446\u0435\u043b\u044c {}, \u0431\u044e\u0434\u0436\u0435\u0442 {} \u0442\u0438\u043a\u043e\u0432)",
                attacker, defender, count, target, raid.budget);
        return true;
    }

    /** Puts a raid on the way; it arrives after a travel time based on the distance between altars. */
    private static boolean tryPending(ServerLevel level, ColonyState attacker, ColonyState defender, long now) {
        if (attacker.altarPos == null || defender.altarPos == null) return false;
        if (attacker.warActive() || attacker.alarmActive(now)
                || strength(level, attacker) < MIN_RAIDERS) return false;
        Building target = pickTarget(level, defender);
        if (target == null) return false;

        // Travel time is 20 ticks per 4 blocks between altars, at least 600. For example, 400
        // blocks give 2000 ticks, and anything under 120 blocks gives 600.
        long travel = Math.max(600, (long) (Math.sqrt(attacker.altarPos.distSqr(defender.altarPos))
                / 4.0 * 20));
        PENDING.add(new Pending(attacker.id, defender.id, target.id, raidTarget(target), now + travel));
        // Saved in the defender's stats so it survives a reload.
        defender.stats.put(KEY_PENDING + attacker.id, (int) (now + travel));
        attacker.stat("feud_raids", 1);
        attacker.stat(KEY_PAIR_RAIDS + defender.id, 1);
        if (!attacker.asleep) ColonyManager.get().taunt(level, attacker, "feud");
        newsFar(level, attacker, defender, "elnofen.feud.raid", 2);
        LOGGER.info("elnofen: \u043d\u0430\u0431\u0435\u0433 {} -> {} \u043d\u0430\u0437\u043d\u0430\u0447\u0435\u043d \u0432 \u043f\u0443\u0442\u0438 ({} \u0432\u043e\u0438\u043d\u043e\u0432, \u0446\u0435\u043b\u044c {}, "
                        + "\u043f\u0440\u0438\u0431\u044b\u0442\u0438\u0435 \u0447\u0435\u0440\u0435\u0437 {} \u0442\u0438\u043a\u043e\u0432)",
                attacker, defender, Math.min(MAX_RAIDERS, strength(level, attacker)), target, travel);
        return true;
    }

    /** The building's center, one block above its ground level. */
    private static BlockPos raidTarget(Building building) {
        BlockPos center = building.center();
        // One block above the building's ground, so the target lies on the floor rather than
        // inside the ground layer.
        return new BlockPos(center.getX(), building.groundY + 1, center.getZ());
    }

    /** Tells players in the region of either colony: chat (if enabled) and a toast. */
    private static void newsFar(ServerLevel level, ColonyState a, ColonyState b, String key, int toastKind) {
        Component text = Component.translatable(key, a.displayName(), b.displayName());
        // Toast kind 2 selects the raid title; any other kind selects the loot title.
        Component title = Component.translatable(toastKind == 2
                ? "elnofen.feud.toast.raid" : "elnofen.feud.toast.loot");
        // Players within twice the village distance of either altar are told; a colony without an
        // altar does not count for that side.
        double region = Balance.villageMaxDistance() * 2;
        double region2 = region * region;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level() != level) continue;
            if ((a.altarPos == null || player.blockPosition().distSqr(a.altarPos) > region2)
                    && (b.altarPos == null || player.blockPosition().distSqr(b.altarPos) > region2)) continue;
            if (Config.announcementsInChat) player.sendSystemMessage(text);
            Network.toast(player, toastKind, title, text);
        }
    }

    /** Target: the storehouse nearest the altar, otherwise a random functional building. */
    private static @Nullable Building pickTarget(ServerLevel level, ColonyState defender) {
        // A storehouse nearest the altar always wins over the random pick.
        Building warehouse = defender.nearestBuilding(BuildingType.STOREHOUSE,
                defender.altarPos, true);
        if (warehouse != null) return warehouse;
        List<Building> functional = new ArrayList<>();
        for (Building building : defender.buildings)
            if (building.isFunctional() && !building.type.isCenter() && !building.type.isRing()
                    && !building.materializePending)
                functional.add(building);
        return functional.isEmpty() ? null
                : functional.get(level.getRandom().nextInt(functional.size()));
    }

    // ──────────────────────────── pending raids ────────────────────────────

    private static void removePending(ServerLevel level, Pending p, @Nullable ColonyState defender) {
        PENDING.remove(p);
        // The colony is marked dirty only when a marker was actually removed.
        if (defender != null && defender.stats.remove(KEY_PENDING + p.attackerId) != null)
            ColonyManager.markDirty(level);
    }

    /** After a reload: rebuilds pending raids from the defenders' stats markers. */
    private static void restorePending(ServerLevel level, List<ColonyState> colonies, long now) {
        for (ColonyState defender : colonies) {
            List<String> keys = null;
            for (String key : defender.stats.keySet())
                if (key.startsWith(KEY_PENDING)) (keys == null ? keys = new ArrayList<>() : keys).add(key);
            if (keys == null) continue;
            for (String key : keys) {
                // The marker is removed before validation. If the suffix does not parse, the pair
                // is no longer feuding or no target remains, the marker stays gone and no pending
                // raid is rebuilt.
                Integer due = defender.stats.remove(key);
                int attackerId;
                try {
                    attackerId = Integer.parseInt(key.substring(KEY_PENDING.length()));
                } catch (NumberFormatException e) {
                    continue;
                }
                ColonyState attacker = ColonyManager.colony(level, attackerId);
                Building target = attacker == null || attacker.destroyed
                        || defender.destroyed || !Relations.feuding(attacker, defender)
                        ? null : pickTarget(level, defender);
                if (target == null) continue;
                // Arrival is pushed to at least 600 ticks after load, so restored raids do not all
                // land on the first tick. A missing value counts as 0 and takes the same minimum.
                long arrival = Math.max(now + 600, due == null ? 0 : due);
                PENDING.add(new Pending(attacker.id, defender.id, target.id, raidTarget(target),
                        arrival));
                // The marker is re-put with the adjusted arrival so a second reload sees the new
                // tick.
                defender.stats.put(key, (int) arrival);
                LOGGER.info(
                        "elnofen: \u043d\u0430\u0431\u0435\u0433 {} -> {} \u0432 \u043f\u0443\u0442\u0438 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u043f\u043e\u0441\u043b\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438: "
                                + "\u043f\u0440\u0438\u0434\u0451\u0442 \u0447\u0435\u0440\u0435\u0437 {} \u0442",
                        attacker, defender, arrival - now);
            }
            ColonyManager.markDirty(level);
        }
    }

    /** After a reload: restores raids saved in their attackers' {@link ColonyState#raids}, dropping stale ones. */
    private static void restoreRaids(ServerLevel level, List<ColonyState> colonies, long now) {
        for (ColonyState attacker : colonies) {
            if (attacker.raids.isEmpty()) continue;
            for (Raid raid : new ArrayList<>(attacker.raids)) {
                ColonyState defender = ColonyManager.colony(level, raid.defenderId);
                // Dropped if the raid is held by a colony other than its attacker, the defender is
                // gone or destroyed, or the raid has no raiders.
                boolean alive = raid.attackerId == attacker.id && defender != null
                        && !defender.destroyed && !raid.raiders.isEmpty();
                if (!alive) {
                    attacker.raids.remove(raid);
                    LOGGER.info("elnofen: \u043d\u0430\u0431\u0435\u0433 #{} -> #{} \u0438\u0437 \u0441\u0435\u0439\u0432\u0430 \u043e\u0442\u0431\u0440\u043e\u0448\u0435\u043d: \u043a\u043e\u043b\u043e\u043d\u0438\u0438 \u043d\u0435\u0442",
                            raid.attackerId, raid.defenderId);
                    continue;
                }
                // Raid does not override equals, so this skips only the very same object already
                // active.
                if (RAIDS.contains(raid)) continue;
                // The raiders may not be loaded yet: tickRaid waits RESTORE_WAIT before ending the raid.
                raid.restoredTick = now;
                RAIDS.add(raid);
                RAIDERS.addAll(raid.raiders);
                LOGGER.info("elnofen: \u043d\u0430\u0431\u0435\u0433 {} -> {} \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u043f\u043e\u0441\u043b\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438: \u0444\u0430\u0437\u0430 {}, "
                                + "\u0431\u043e\u0439\u0446\u043e\u0432 {}",
                        attacker, defender, raid.phase, raid.raiders.size());
            }
            ColonyManager.markDirty(level);
        }
    }

    /**
     * Nothing happens before the arrival tick.
     */
    private static void tickPending(ServerLevel level, Pending p, long now) {
        if (now < p.dueTick) return;
        ColonyState attacker = ColonyManager.colony(level, p.attackerId);
        ColonyState defender = ColonyManager.colony(level, p.defenderId);
        if (attacker == null || defender == null || attacker.destroyed || defender.destroyed
                || !Relations.feuding(attacker, defender)) {
            removePending(level, p, defender);
            LOGGER.info(
                    "elnofen: \u043d\u0430\u0431\u0435\u0433 #{} -> #{} \u0432 \u043f\u0443\u0442\u0438 \u043e\u0442\u043c\u0435\u043d\u0451\u043d: \u0432\u0440\u0430\u0436\u0434\u0430 "
                            + "\u043a\u043e\u043d\u0447\u0438\u043b\u0430\u0441\u044c \u0438\u043b\u0438 \u043a\u043e\u043b\u043e\u043d\u0438\u0438 \u043d\u0435\u0442",
                    p.attackerId, p.defenderId);
            return;
        }

        // A sleeping defender is checked first, so the raid is resolved virtually even when the
        // attacker is awake.
        if (defender.asleep) {
            removePending(level, p, defender);
            resolveVirtual(level, p, attacker, defender, now);
            return;
        }
        // The pending entry stays in PENDING while landRaid waits for the landing area. Only
        // landing, giving up or a failed squad removes it.
        if (attacker.asleep) {
            // Defender awake, attacker asleep: the raiders land near the defender.
            landRaid(level, p, attacker, defender, now);
            return;
        }
        // Both awake now: start a live raid instead.
        removePending(level, p, defender);
        // Both colonies are awake: the raid restarts as a live one with fresh warriors and a new
        // target. It can still fail for lack of fit warriors.
        if (!tryRaid(level, attacker, defender, now))
            LOGGER.info(
                    "elnofen: \u043d\u0430\u0431\u0435\u0433 {} -> {} \u0432 \u043f\u0443\u0442\u0438 \u043d\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043b\u0441\u044f: \u043d\u0435\u0442 \u0433\u043e\u0434\u043d\u044b\u0445 \u0432\u043e\u0438\u043d\u043e\u0432",
                    attacker, defender);
    }

    /** Resolves a raid on a sleeping colony by the ratio of raiders to its soldiers. */
    private static void resolveVirtual(ServerLevel level, Pending p, ColonyState attacker,
                                       ColonyState defender, long now) {
        // A sleeping attacker's strength is its soldier count, and an awake one's is its fit
        // warriors, capped at MAX_RAIDERS.
        int raiders = Math.min(MAX_RAIDERS, strength(level, attacker));
        int defense = defender.soldiers();
        if (raiders < MIN_RAIDERS) {
            LOGGER.info(
                    "elnofen: \u0437\u0430\u043e\u0447\u043d\u044b\u0439 \u043d\u0430\u0431\u0435\u0433 {} -> {} \u043d\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043b\u0441\u044f: \u0432\u043e\u0438\u043d\u043e\u0432 {}",
                    attacker, defender, raiders);
            return;
        }
        // The repel chance is 0.15 + 0.6 × defense / (raiders + defense), clamped to [0.15, 0.85].
        // For example, 4 raiders against 4 soldiers gives 0.45, and 0 defenders gives the floor of
        // 0.15.
        double repel = Mth.clamp(VIRTUAL_FAIL_MIN + 0.6
                * defense / (raiders + defense), VIRTUAL_FAIL_MIN, VIRTUAL_FAIL_MAX);
        if (level.getRandom().nextDouble() < repel) {
            attacker.stat("feud_losses", 1);
            defender.stat("feud_repelled", 1);
            Relations.changeRelation(level, attacker, defender, -3);
            defender.threat = Math.min(100, defender.threat + 3);
            ColonyManager.markDirty(level);
            newsFar(level, defender, attacker, "elnofen.feud.repelled", 1);
            LOGGER.info(
                    "elnofen: \u0437\u0430\u043e\u0447\u043d\u044b\u0439 \u043d\u0430\u0431\u0435\u0433 {} -> {} \u043e\u0442\u0431\u0438\u0442 ({} \u043f\u0440\u043e\u0442\u0438\u0432 {} \u0432\u043e\u0438\u043d\u043e\u0432, "
                            + "\u0448\u0430\u043d\u0441 \u043f\u0440\u043e\u0432\u0430\u043b\u0430 {}%)",
                    attacker, defender, raiders, defense, (int) (repel * 100));
            return;
        }
        lootVirtual(level, attacker, defender, p.buildingId, now);
        LOGGER.info(
                "elnofen: \u0437\u0430\u043e\u0447\u043d\u044b\u0439 \u043d\u0430\u0431\u0435\u0433 {} -> {} \u0443\u0434\u0430\u043b\u0441\u044f ({} \u043f\u0440\u043e\u0442\u0438\u0432 {} \u0432\u043e\u0438\u043d\u043e\u0432, "
                + "\u0448\u0430\u043d\u0441 \u043f\u0440\u043e\u0432\u0430\u043b\u0430 {}%)",
                attacker, defender, raiders, defense, (int) (repel * 100));
        // An overwhelming, repeated raid may force the defender to capitulate.
        boolean capitulates = raiders >= Math.ceil(defense * SACK_RATIO)
                && attacker.stat(Feud.KEY_PAIR_RAIDS + defender.id) >= SACK_MIN_RAIDS;
        if (capitulates && !Realm.isRealm(defender)
                && level.getRandom().nextFloat() < 0.5f)
            capitulate(level, defender, attacker, now);
    }

    /** Spawns the sleeping attacker's warriors near the awake defender, once the landing area has loaded. */
    private static void landRaid(ServerLevel level, Pending p, ColonyState attacker,
                                 ColonyState defender, long now) {
        BlockPos landing = edge(attacker, defender);
        ChunkPos raidChunk = ChunkPos.containing(landing);
        level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, raidChunk, 2);
        // The chunk ticket is requested every call. p.loadSince starts on the first call that
        // finds the area unloaded. After LOAD_WAIT_TICKS (300) of game time the raid is dropped
        // without spawning anyone.
        if (!ColonyManager.isLoaded(level, landing)) {
            // Wait for the ticket to load the area, measured in game time; give up after LOAD_WAIT_TICKS.
            if (p.loadSince < 0) {
                p.loadSince = now;
            } else if (now - p.loadSince > LOAD_WAIT_TICKS) {
                removePending(level, p, defender);
                LOGGER.info("elnofen: \u043d\u0430\u0431\u0435\u0433 {} -> {}: \u043e\u043a\u043e\u043b\u0438\u0446\u0430 {} \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u043b\u0430\u0441\u044c, "
                        + "\u043e\u0442\u043c\u0435\u043d\u0451\u043d", attacker, defender, landing.toShortString());
            }
            return;
        }
        // From here on, the pending entry is gone even if the squad turns out too small, so a
        // failed landing is not retried.
        removePending(level, p, defender);
        // Up to MAX_RAIDERS dormant warriors outside the garrison.
        List<MemberSnapshot> squad = new ArrayList<>();
        for (MemberSnapshot s : attacker.dormant)
            if (s.job().isWarParty() && !Garrison.is(attacker, s.uuid())
                    && squad.size() < MAX_RAIDERS) squad.add(s);
        if (squad.size() < MIN_RAIDERS) {
            LOGGER.info(
                    "elnofen: \u043d\u0430\u0431\u0435\u0433 {} -> {} \u043d\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043b\u0441\u044f: \u0432 \u0441\u043f\u044f\u0449\u0435\u043c \u0441\u043f\u0438\u0441\u043a\u0435 \u0432\u043e\u0438\u043d\u043e\u0432 {}",
                    attacker, defender, squad.size());
            return;
        }
        BlockPos drop = surface(level, landing);
        Raid raid = new Raid(attacker.id, defender.id, p.buildingId, p.target, now, drop, drop);
        ColonyManager manager = ColonyManager.get();
        for (int i = 0; i < squad.size(); i++) {
            MemberSnapshot s = squad.get(i);
            // The snapshot leaves the dormant list before spawning and goes back only when
            // spawning fails, so a warrior is never both dormant and spawned.
            attacker.dormant.remove(s);
            WarVillager raider = manager.spawnSnapshot(level, attacker, s,
                    surface(level, drop.offset(i % 2 * 2, 0, i / 2 * 2)));
            if (raider == null) {
                attacker.dormant.add(s);
                continue;
            }
            // A landed raider is no longer a colony member until it returns.
            attacker.members.remove(raider.getUUID());
            raid.raiders.add(raider.getUUID());
            raider.setMood(Mood.SWORD, 60);
        }
        manager.runtime(attacker).invalidateAlive();
        ColonyManager.markDirty(level);
        // With fewer than MIN_RAIDERS spawned, the raid is never started. The spawned raiders go
        // back through returnRaiders, which either re-adds them as members or absorbs them into
        // the simulation.
        if (raid.raiders.size() < MIN_RAIDERS) {
            returnRaiders(level, attacker, present(level, raid));
            LOGGER.info("elnofen: \u043d\u0430\u0431\u0435\u0433 {} -> {} \u043d\u0435 \u0441\u043e\u0441\u0442\u043e\u044f\u043b\u0441\u044f: \u0432\u044b\u0441\u0430\u0434\u0438\u043b\u043e\u0441\u044c {}", attacker, defender,
                    raid.raiders.size());
            return;
        }
        raid.size = raid.raiders.size();
        start(level, attacker, raid);
        ColonyManager.announceNear(level, defender.altarPos,
                Component.translatable("elnofen.feud.raid", attacker.displayName(),
                        defender.displayName()));
        LOGGER.info(
                "elnofen: \u043d\u0430\u0431\u0435\u0433 {} -> {} \u0432\u044b\u0441\u0430\u0434\u0438\u043b\u0441\u044f \u0443 \u043e\u043a\u043e\u043b\u0438\u0446\u044b {} ({} \u0432\u043e\u0438\u043d\u043e\u0432 \u0438\u0437 "
                + "\u0441\u043f\u044f\u0449\u0435\u0433\u043e \u0441\u043f\u0438\u0441\u043a\u0430, \u0431\u044e\u0434\u0436\u0435\u0442 {} \u0442\u0438\u043a\u043e\u0432)",
                attacker, defender, drop.toShortString(), raid.raiders.size(), raid.budget);
    }

    /** The position at the top of the heightmap (ignoring leaves) at the given column. */
    private static BlockPos surface(ServerLevel level, BlockPos near) {
        return new BlockPos(near.getX(),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, near.getX(), near.getZ()),
                near.getZ());
    }

    /**
     * The landing point: {@link #EDGE_DISTANCE} blocks from the defender's altar, on the side of the attacker.
     */
    private static BlockPos edge(ColonyState attacker, ColonyState defender) {
        double dx = attacker.altarPos.getX() - defender.altarPos.getX();
        double dz = attacker.altarPos.getZ() - defender.altarPos.getZ();
        // The length is at least 1, which avoids dividing by zero when both altars share a column.
        // In that case the landing point is the defender's altar itself.
        double len = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
        // For example, if the attacker's altar lies 300 blocks east and 400 south, the length is
        // 500 and the offset is (48, 64). The Y stays at the defender's altar height; surface()
        // later finds the ground.
        return new BlockPos(defender.altarPos.getX() + Mth.floor(dx / len * EDGE_DISTANCE),
                defender.altarPos.getY(),
                defender.altarPos.getZ() + Mth.floor(dz / len * EDGE_DISTANCE));
    }

    // ──────────────────────────── raid FSM ────────────────────────────

    private static void tickRaid(ServerLevel level, Raid raid, long now) {
        ColonyState attacker =
                ColonyManager.colony(level, raid.attackerId);
        ColonyState defender = ColonyManager.colony(level, raid.defenderId);
        // A landed raid may go on while its attacker sleeps, since its raiders are spawned
        // entities with a home point. A live raid ends as soon as its attacker falls asleep.
        boolean attackerAlive = attacker != null && !attacker.destroyed
                && (raid.home != null || !attacker.asleep);
        if (!attackerAlive || defender == null || defender.asleep || defender.destroyed
                || defender.altarPos == null) {
            end(level, raid,
                    "\u043a\u043e\u043b\u043e\u043d\u0438\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430");
            return;
        }

        // Keep the chunks around the raiders loaded.
        List<WarVillager> present = present(level, raid);
        for (WarVillager raider : present)
            level.getChunkSource().addTicketWithRadius(TicketType.PORTAL,
                    ChunkPos.containing(raider.blockPosition()), 3);
        if (present.isEmpty()) {
            // After a restore, raiders may not be loaded yet. For RESTORE_WAIT ticks an empty
            // party only keeps the target and home chunks loaded. After that, an empty party
            // counts as wiped out.
            boolean freshRestore = raid.restoredTick >= 0 && now - raid.restoredTick < RESTORE_WAIT;
            if (freshRestore) {
                // Just restored: load the target and home areas so the raiders can appear.
                level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, ChunkPos.containing(raid.target), 2);
                if (raid.home != null)
                    level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, ChunkPos.containing(raid.home), 2);
            } else {
                end(level, raid,
                        "\u043d\u0430\u043b\u0451\u0442\u0447\u0438\u043a\u0438 \u043f\u0435\u0440\u0435\u0431\u0438\u0442\u044b");
                Relations.changeRelation(level, attacker, defender, -3);
                defender.stat("feud_repelled", 1);
                attacker.stat("feud_losses", 1);
            }
            return;
        }
        // Cleared once any raider is seen, so losing every raider later counts as a defeat rather
        // than a loading gap.
        raid.restoredTick = -1;
        raid.centroid = centroid(present);
        raid.power = WarMachine.strength(present);
        switch (raid.phase) {
            case MARCH -> tickMarch(level, attacker, defender, raid, present, now);
            case ASSAULT -> tickAssault(level, attacker, defender, raid, present, now);
            case LOOT -> tickLoot(level, attacker, defender, raid, present, now);
            case SACK -> tickSack(level, attacker, defender, raid, present, now);
            case null, default -> tickRetreat(level, attacker, raid, present, now);
        }
    }

    private static BlockPos centroid(List<WarVillager> present) {
        double x = 0, y = 0, z = 0;
        for (WarVillager v : present) {
            x += v.getX();
            y += v.getY();
            z += v.getZ();
        }
        int n = Math.max(1, present.size());
        return BlockPos.containing(x / n, y / n, z / n);
    }

    /** March on the target; reaching the town ring or the target's vicinity starts the assault. */
    private static void tickMarch(ServerLevel level, ColonyState attacker,
                                  ColonyState defender, Raid raid, List<WarVillager> present, long now) {
        double ring = TownPlanner.wallRadius(defender) + ASSAULT_RING;
        double ring2 = ring * ring;
        boolean atWall = false;
        for (WarVillager raider : present) {
            double dx = raider.getX() - defender.altarPos.getX();
            double dz = raider.getZ() - defender.altarPos.getZ();
            // The ring test uses horizontal distance only, so height differences around the altar
            // do not delay the assault. Being within ENGAGE_RAIDER of the target also counts.
            if (dx * dx + dz * dz <= ring2
                    || raider.blockPosition().closerThan(raid.target, ENGAGE_RAIDER)) {
                atWall = true;
                break;
            }
        }
        if (atWall) {
            raid.phase = Phase.ASSAULT;
            raid.since = now;
            raid.clearSince = -1;
            keepAlarm(level, defender, raid, now);
            ColonyManager.announceNear(level, defender.altarPos,
                    Component.translatable("elnofen.feud.assault", attacker.displayName(),
                            defender.displayName()), 2);
            // present is never empty here because tickRaid returns early on an empty party.
            ColonyManager.get().taunt(level, attacker, "feud", present.get(0),
                    0L);
            ColonyManager.markDirty(level);
            LOGGER.info(
                    "elnofen: \u043d\u0430\u0431\u0435\u0433 {} -> {}: \u0448\u0442\u0443\u0440\u043c, \u0443 \u0441\u0442\u0435\u043d {} \u0431\u043e\u0439\u0446\u043e\u0432 (\u0441\u0438\u043b\u0430 {})",
                    attacker, defender, present.size(), (int) raid.power);
            return;
        }
        // budget is MARCH_TIMEOUT + 20 × distance: a 100-block march allows 5000 ticks.
        if (now - raid.since > raid.budget)
            retreat(level, raid, present, now, "\u043d\u0435 \u0434\u043e\u0448\u043b\u0438 \u0437\u0430 \u043e\u0442\u0432\u0435\u0434\u0451\u043d\u043d\u043e\u0435 \u0432\u0440\u0435\u043c\u044f");
    }

    /** Assault: fight the defenders, then loot once the target area has stayed clear long enough. */
    private static void tickAssault(ServerLevel level, ColonyState attacker,
                                    ColonyState defender, Raid raid, List<WarVillager> present, long now) {
        // Heavy losses end the assault before any looting this tick.
        if (lossesHeavy(raid, present)) {
            repelled(level, attacker, defender, raid, present, now);
            return;
        }
        keepAlarm(level, defender, raid, now);
        engage(level, defender, raid, present, now);
        // Any defender within CLEAR_RADIUS resets the clear timer, so the area must stay empty for
        // CLEAR_TICKS in a row.
        int guards = defendersNear(level, defender, raid.target, CLEAR_RADIUS);
        if (guards == 0) {
            if (raid.clearSince < 0) raid.clearSince = now;
        } else raid.clearSince = -1;

        int atTarget = 0;
        for (WarVillager raider : present)
            if (raider.blockPosition().closerThan(raid.target, 7.0)) atTarget++;

        // Clear long enough and at least half the raiders at the target.
        if (raid.clearSince >= 0 && now - raid.clearSince >= CLEAR_TICKS
                && atTarget * 2 >= present.size()) {
            // Looting happens once, on the switch to LOOT. The LOOT phase then only waits
            // LOOT_TICKS.
            loot(level, attacker, defender, raid, present, now);
            raid.phase = Phase.LOOT;
            raid.since = now;
            ColonyManager.markDirty(level);
            return;
        }
        // since is set when the assault begins, so the whole budget restarts for the assault.
        if (now - raid.since > raid.budget)
            retreat(level, raid, present, now, "\u0448\u0442\u0443\u0440\u043c \u0437\u0430\u0442\u044f\u043d\u0443\u043b\u0441\u044f");
    }

    /** Looting lasts {@link #LOOT_TICKS}; then the raid sacks the altar if it may, otherwise retreats. */
    private static void tickLoot(ServerLevel level, ColonyState attacker, ColonyState defender,
                                 Raid raid, List<WarVillager> present, long now) {
        keepAlarm(level, defender, raid, now);
        engage(level, defender, raid, present, now);
        // Looting lasts at least LOOT_TICKS before the sack check.
        if (now - raid.since < LOOT_TICKS) return;
        if (maySack(level, attacker, defender, raid, present)) {
            raid.phase = Phase.SACK;
            raid.since = now;
            // With hitTick at -1 the first strike comes on the first tick with a hitter, because
            // now + 1 is at least 20.
            raid.hitTick = -1;
            ColonyManager.markDirty(level);
            ColonyManager.announceNear(level, defender.altarPos,
                    Component.translatable("elnofen.feud.sack",
                            attacker.displayName(), defender.displayName()), 2);
            LOGGER.info(
                    "elnofen: \u043d\u0430\u0431\u0435\u0433 {} -> {}: \u0443\u0434\u0430\u0440 \u043f\u043e \u0446\u0435\u043d\u0442\u0440\u0443 (\u0441\u0438\u043b\u0430 {} \u043f\u0440\u043e\u0442\u0438\u0432 {}, "
                            + "\u043d\u0430\u0431\u0435\u0433\u043e\u0432 \u043d\u0430 \u0433\u043e\u0440\u043e\u0434 {})",
                    attacker, defender, (int) raid.power, (int) defenderPower(level, defender),
                    attacker.stat(KEY_PAIR_RAIDS + defender.id));
            return;
        }
        retreat(level, raid, present, now, "\u0441 \u0434\u043e\u0431\u044b\u0447\u0435\u0439 \u0434\u043e\u043c\u043e\u0439");
    }

    /** Sack: raiders next to the altar strike it; losing half of it makes the defender capitulate. */
    private static void tickSack(ServerLevel level, ColonyState attacker, ColonyState defender,
                                 Raid raid, List<WarVillager> present, long now) {
        if (lossesHeavy(raid, present)) {
            repelled(level, attacker, defender, raid, present, now);
            return;
        }
        keepAlarm(level, defender, raid, now);
        engage(level, defender, raid, present, now);
        // Raiders at the altar without a fight on hand count as hitters.
        BlockPos altar = defender.altarPos;
        int hitters = 0;
        for (WarVillager raider : present)
            if (raider.blockPosition().closerThan(altar, 3.5)
                    && !raider.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
                hitters++;
                raider.swing(InteractionHand.MAIN_HAND);
                raider.getLookControl().setLookAt(Vec3.atCenterOf(altar));
                raider.setMood(Mood.ALTAR, 30);
            }
        // At most one strike every 20 ticks, with force equal to the number of hitters on that
        // tick.
        if (hitters > 0 && now - raid.hitTick >= 20) {
            raid.hitTick = now;
            int left = AltarBlock.strike(level, defender, attacker.id, hitters);
            ColonyManager.get().runtime(defender).altarHitTick = now;
            // The defenders' taunt is rate-limited.
            if (left >= 0 && Relations.cooldownReady("feud_sack_taunt:" + defender.id, now, 200))
                ColonyManager.get().taunt(level, defender, "altar", null, 100L);
            if (AltarBlock.lostFraction(level, defender) >= 0.5f) {
                // capitulate ends the other raids on the defender but keeps this attacker's raid,
                // which then retreats itself.
                capitulate(level, defender, attacker, now);
                retreat(level, raid, present, now, "\u0433\u043e\u0440\u043e\u0434 \u0441\u0434\u0430\u043b\u0441\u044f");
                return;
            }
        }
        // The sack has its own fixed budget of SACK_BUDGET ticks, independent of distance.
        if (now - raid.since > SACK_BUDGET)
            retreat(level, raid, present, now, "\u0430\u043b\u0442\u0430\u0440\u044c \u0443\u0441\u0442\u043e\u044f\u043b");
    }

    /** The raid ends when all raiders are home or the retreat budget runs out. */
    private static void tickRetreat(ServerLevel level, ColonyState attacker, Raid raid,
                                    List<WarVillager> present, long now) {
        BlockPos rally = raid.home != null ? raid.home : attacker.rally();
        boolean allHome = true;
        for (WarVillager raider : present)
            if (!raider.blockPosition().closerThan(rally, 10)) {
                allHome = false;
                break;
            }
        // retreatBudget is RETREAT_TIMEOUT + 20 × distance: a 100-block raid allows 4400 ticks.
        if (allHome || now - raid.since > raid.retreatBudget()) end(level, raid, "\u0432\u0435\u0440\u043d\u0443\u043b\u0438\u0441\u044c");
    }

    /** Switches to retreat and drops the raiders' targets. */
    private static void retreat(ServerLevel level, Raid raid, List<WarVillager> present, long now, String why) {
        raid.phase = Phase.RETREAT;
        raid.since = now;
        for (WarVillager raider : present) {
            // Dropping attack targets keeps the party from fighting on during the retreat.
            raider.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            raider.setMood(raid.looted ? Mood.COIN : Mood.RUN, 60);
        }
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: \u043d\u0430\u0431\u0435\u0433 #{} -> #{}: \u043e\u0442\u0445\u043e\u0434 ({})", raid.attackerId,
                raid.defenderId, why);
    }

    /** The defenders repelled the raid. */
    private static void repelled(ServerLevel level, ColonyState attacker, ColonyState defender,
                                 Raid raid, List<WarVillager> present, long now) {
        defender.stat("feud_repelled", 1);
        attacker.stat("feud_losses", 1);
        Relations.changeRelation(level, attacker, defender, -3);
        ColonyManager.announceNear(level, defender.altarPos,
                Component.translatable("elnofen.feud.repelled_live",
                        defender.displayName(), attacker.displayName()), 3);
        retreat(level, raid, present, now, "\u0442\u044f\u0436\u0451\u043b\u044b\u0435 \u043f\u043e\u0442\u0435\u0440\u0438");
    }

    /** Less than half of the party is left. */
    private static boolean lossesHeavy(Raid raid, List<WarVillager> present) {
        int initial = raid.size > 0 ? raid.size : raid.raiders.size();
        // Losses are heavy when fewer than half of the starting party are present. With 5 raiders,
        // 2 present is heavy and 3 is not. A size of 0, the saved default, falls back to the
        // raider list, and parties under MIN_RAIDERS never count.
        return initial >= MIN_RAIDERS && present.size() * 2 < initial;
    }

    /** Re-raises the defender's alarm every 100 ticks while the raid goes on. */
    private static void keepAlarm(ServerLevel level, ColonyState defender, Raid raid, long now) {
        // alarmTick is not saved, so a restored raid raises the alarm on its first call.
        if (raid.alarmTick < 0 || now - raid.alarmTick >= 100) {
            raid.alarmTick = now;
            ColonyManager.get().raiseAlarm(level, defender, ColonyEvents.AlarmSource.FEUD);
        }
    }

    /**
     * Raiders and defenders without a target pick the nearest enemy within
     * {@link #ENGAGE_RAIDER} / {@link #ENGAGE_DEFENDER}.
     */
    private static void engage(ServerLevel level, ColonyState defender,
                               Raid raid, List<WarVillager> present, long now) {
        List<WarVillager> defenders = new ArrayList<>();
        for (WarVillager d : ColonyManager.get().aliveMembers(level, defender))
            if (d.inWarParty(defender) && !d.isSleeping() && !d.isPanicking() && !d.isRetreating()
                    && !d.isDisarmed())
                defenders.add(d);

        final double raiderReach2 = ENGAGE_RAIDER * ENGAGE_RAIDER;
        final double defenderReach2 = ENGAGE_DEFENDER * ENGAGE_DEFENDER;
        for (WarVillager raider : present) {
            // Raiders already targeting someone keep that target; only idle raiders pick one.
            if (raider.isPanicking() || raider.isRetreating()
                    || raider.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) continue;
            WarVillager target = null;
            double best = raiderReach2;
            for (WarVillager d : defenders) {
                double dist = raider.distanceToSqr(d);
                // The nearest enemy within reach that is not on cooldown wins; on equal distance
                // the later one in the list wins.
                if (dist <= best && !raider.isTargetOnCooldown(d, now)) {
                    best = dist;
                    target = d;
                }
            }
            if (target != null) {
                raider.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, target);
                raider.setMood(Mood.SWORD, 40);
            }
        }
        for (WarVillager d : defenders) {
            if (d.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) continue;
            WarVillager target = null;
            double best = defenderReach2;
            for (WarVillager raider : present) {
                double dist = d.distanceToSqr(raider);
                if (dist <= best && !d.isTargetOnCooldown(raider, now)) {
                    best = dist;
                    target = raider;
                }
            }
            if (target != null) {
                d.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, target);
                d.setMood(Mood.ALERT, 40);
            }
        }
    }

    private static int defendersNear(ServerLevel level, ColonyState defender, BlockPos pos,
                                     double radius) {
        int n = 0;
        double r2 = radius * radius;
        for (WarVillager d : ColonyManager.get().aliveMembers(level, defender))
            if (d.inWarParty(defender) && !d.isSleeping()
                    && d.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5) <= r2) n++;
        return n;
    }

    /** Live defending power: war party members near the altar plus loaded defenders around it. */
    private static double defenderPower(ServerLevel level, ColonyState defender) {
        double sum = 0;
        BlockPos center = defender.altarPos;
        // Two sums are added: war-party members within 64 blocks of the altar, and, if the altar
        // chunk is loaded, defender entities of this colony inside a box 40 blocks out from the
        // altar.
        for (WarVillager d : ColonyManager.get().aliveMembers(level, defender))
            if (d.inWarParty(defender) && d.blockPosition().closerThan(center,
                    64.0)) sum += WarVillager.power(d);
        if (ColonyManager.isLoaded(level, center))
            for (WarVillager d : level.getEntitiesOfClass(WarVillager.class,
                    new AABB(center).inflate(40),
                    e -> e.isAlive() && e.isDefender() && e.getColonyId() == defender.id))
                sum += WarVillager.power(d);
        return sum;
    }

    /** A sack needs a non-realm defender, enough earlier raids, enough raiders and a live power advantage. */
    private static boolean maySack(ServerLevel level, ColonyState attacker, ColonyState defender,
                                   Raid raid, List<WarVillager> present) {
        if (Realm.isRealm(defender)) return false;
        return attacker.stat(KEY_PAIR_RAIDS + defender.id) >= SACK_MIN_RAIDS
                && present.size() >= MIN_RAIDERS
                && raid.power >= defenderPower(level, defender) * SACK_RATIO;
    }

    // ──────────────────────────── robbery and capitulation ────────────────────────────

    /**
     * Live looting: what the raiders can carry is taken from nearby storage, the rest is transferred
     * between the economies. May break the target's door and set fire around it.
     */
    private static void loot(ServerLevel level, ColonyState attacker, ColonyState defender,
                             Raid raid, List<WarVillager> present, long now) {
        // Without PLUNDER each resource takes 20 × 2 / 2 = 20, and with it 20 × 3 / 2 = 30, capped
        // by the defender's stock.
        int mult = attacker.active(Research.PLUNDER) ? 3 : 2;
        int wantWood = Math.min(LOOT_WOOD * mult / 2, defender.get(Resource.WOOD));
        int wantFood = Math.min(LOOT_FOOD * mult / 2, defender.get(Resource.FOOD));
        // Wood and food the raiders physically carry leave the defender's economy here but are not
        // credited to the attacker: they travel in the raiders' inventories. Only the rest (want
        // minus carried) is credited below. With wantWood 20 and 12 carried, 12 are debited now
        // and at most 8 more after the credit.
        int[] carried = takePhysical(level, defender, raid, present, wantWood, wantFood);
        Economy.debit(defender, Resource.WOOD, carried[0], "raid");
        Economy.debit(defender, Resource.FOOD, carried[1], "raid");
        // Economy.credit returns the amount it accepted, which can be less than asked. The
        // defender is debited that returned amount, never the request, so resources are not
        // destroyed when the attacker cannot take them.
        int woodGained = Economy.credit(attacker, Resource.WOOD, wantWood - carried[0], "loot");
        int foodGained = Economy.credit(attacker, Resource.FOOD, wantFood - carried[1], "loot");
        // The defender loses only what the attacker actually received.
        Economy.debit(defender, Resource.WOOD, woodGained, "raid");
        Economy.debit(defender, Resource.FOOD, foodGained, "raid");

        int total = carried[0] + carried[1] + woodGained + foodGained;
        defender.stat("looted", total);
        attacker.stat("loot", total);
        raid.looted = true;
        Building target = defender.building(raid.buildingId);
        boolean breached = false;
        // The door is broken only when mob griefing is on, and only for a functional building that
        // is not the center.
        if (target != null && target.isFunctional() && !target.type.isCenter()
                && Balance.mobGriefing() && breakDoor(level, defender, target, present)) {
            breached = true;
            target.state = Building.State.DAMAGED;
            // Integrity is capped at 0.6 and never raised, and the reset check tick forces a fresh
            // inspection of the building.
            target.integrity = Math.min(target.integrity, 0.6f);
            target.progress = 0;
            target.lastCheckTick = -1;
            GuardPosts.markDirty(defender);
            // Fire is placed only if both the building's origin and its center are loaded.
            if (ColonyManager.isLoaded(level, target.origin) && ColonyManager.isLoaded(level, target.center()))
                placeFire(level, target);
            ColonyEvents.post(new ColonyEvents.BuildingDamaged(defender, target));
        }

        for (WarVillager raider : present) raider.setMood(Mood.COIN, 50);
        defender.threat = Math.min(100, defender.threat + 5);
        Relations.changeRelation(level, attacker, defender, -2);
        ColonyManager.announceNear(level, raid.target,
                Component.translatable(
                        breached
                                ? "elnofen.feud.loot"
                                : "elnofen.feud.loot_taken", attacker.displayName(),
                        defender.displayName()));
        ColonyManager.get().taunt(level, attacker, "feud", present.get(0), 0L);
        ColonyManager.markDirty(level);
        LOGGER.info(
                "elnofen: {} \u043e\u0433\u0440\u0430\u0431\u0438\u043b\u0430 {}: \u0434\u0435\u0440\u0435\u0432\u043e {} (\u0432 \u0440\u0443\u043a\u0430\u0445 {}), \u0435\u0434\u0430 {} (\u0432 \u0440\u0443\u043a\u0430\u0445 {}), \u0434\u0432\u0435\u0440\u044c {}",
                attacker, defender, woodGained + carried[0], carried[0], foodGained + carried[1],
                carried[1], breached ? "\u0432\u044b\u043b\u043e\u043c\u0430\u043d\u0430" : "\u0446\u0435\u043b\u0430");
    }

    /**
     * Looting without loaded entities: resources are moved between the economies and the target
     * building is damaged.
     */
    private static void lootVirtual(ServerLevel level, ColonyState attacker,
                                    ColonyState defender, int buildingId, long now) {
        int mult = attacker.active(Research.PLUNDER) ? 3 : 2;
        int wantWood = Math.min(LOOT_WOOD * mult / 2, defender.get(Resource.WOOD));
        int wantFood = Math.min(LOOT_FOOD * mult / 2, defender.get(Resource.FOOD));
        // As in live looting, the debit that follows uses what the attacker actually received.
        // Nothing is carried here because no raiders are loaded.
        int woodGained = Economy.credit(attacker, Resource.WOOD, wantWood, "loot");
        int foodGained = Economy.credit(attacker, Resource.FOOD, wantFood, "loot");
        // The defender loses only what the attacker actually received.
        Economy.debit(defender, Resource.WOOD, woodGained, "raid");
        Economy.debit(defender, Resource.FOOD, foodGained, "raid");
        defender.stat("looted", woodGained + foodGained);
        attacker.stat("loot", woodGained + foodGained);
        Building target = defender.building(buildingId);
        if (target != null && target.isFunctional() && !target.type.isCenter()) {
            target.state = Building.State.DAMAGED;
            target.integrity = Math.min(target.integrity, 0.6f);
            target.progress = 0;
            target.lastCheckTick = -1;
            GuardPosts.markDirty(defender);
            if (Balance.mobGriefing() && ColonyManager.isLoaded(level, target.origin)
                    && ColonyManager.isLoaded(level, target.center()))
                placeFire(level, target);
            ColonyEvents.post(new ColonyEvents.BuildingDamaged(defender, target));
        }
        defender.threat = Math.min(100, defender.threat + 5);
        Relations.changeRelation(level, attacker, defender, -2);
        newsFar(level, attacker, defender, "elnofen.feud.loot_far", 1);
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: {} \u0437\u0430\u043e\u0447\u043d\u043e \u043e\u0433\u0440\u0430\u0431\u0438\u043b\u0430 {}: \u0434\u0435\u0440\u0435\u0432\u043e {}, \u0435\u0434\u0430 {}",
                attacker, defender, woodGained, foodGained);
    }

    /**
     * Moves wood and food from the target building's bins and bins near the target into the
     * raiders' inventories, round robin. Returns the amounts taken (wood, food).
     */
    private static int[] takePhysical(ServerLevel level, ColonyState defender, Raid raid,
                                      List<WarVillager> present, int wood, int food) {
        int[] carried = new int[2];
        // No raiders, or nothing wanted, returns {0, 0}.
        if (present.isEmpty() || wood + food <= 0) return carried;
        ColonyRuntime runtime = ColonyManager.get().runtime(defender);
        List<Storage.Bin> bins = new ArrayList<>();
        for (Storage.Bin bin : Storage.bins(level, defender))
            if (bin.owner().id == raid.buildingId || bin.pos().closerThan(raid.target, 16))
                bins.add(bin);

        int turn = 0;
        for (Storage.Bin bin : bins) {
            // Scanning stops once both the wood and the food quotas are met.
            if (carried[0] >= wood && carried[1] >= food) break;
            Container container = Storage.container(level, bin.pos());
            if (container == null) continue;
            boolean dirty = false;
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                Resource resource = Storage.resourceOf(stack);
                int slot = resource == Resource.WOOD ? 0 : resource == Resource.FOOD ? 1 : -1;
                if (slot < 0) continue;
                int want = (slot == 0 ? wood : food) - carried[slot];
                if (want <= 0) continue;

                // What does not fit into any raider's inventory stays in the container.
                ItemStack part = stack.copyWithCount(Math.min(stack.getCount(), want));
                int amount = part.getCount();
                // Each raider is tried at most once per stack, starting from a rotating index, so
                // the items spread over the party.
                for (int tries = 0; tries < present.size() && !part.isEmpty(); tries++)
                    part = present.get((turn + tries) % present.size()).getInventory().addItem(part);
                turn++;
                int moved = amount - part.getCount();
                if (moved > 0) {
                    stack.shrink(moved);
                    if (stack.isEmpty()) container.setItem(i, ItemStack.EMPTY);
                    // The cached counts for this bin are lowered by the same amount, never below
                    // zero.
                    int[] known = runtime.binKnown.get(bin.pos());
                    if (known != null)
                        known[resource.ordinal()] = Math.max(0, known[resource.ordinal()] - moved);
                    carried[slot] += moved;
                    dirty = true;
                }
            }
            if (dirty) container.setChanged();
        }
        return carried;
    }

    /**
     * Breaks the first wooden door, fence gate or trapdoor found around the building's door points.
     * Returns whether one was broken.
     */
    private static boolean breakDoor(ServerLevel level, ColonyState defender, Building building, List<WarVillager> present) {
        // Checks a 3×3 area, two blocks high, around each door point and stops at the first wooden
        // door, fence gate or wooden trapdoor.
        for (BlockPos door : BehaviorHelper.points(level, defender, building, "door")) {
            for (int dy = 0; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos pos = door.offset(dx, dy, dz);
                        if (!ColonyManager.isLoaded(level, pos)) continue;
                        BlockState state = level.getBlockState(pos);
                        if (!state.is(BlockTags.WOODEN_DOORS)
                                && !state.is(BlockTags.FENCE_GATES)
                                && !state.is(BlockTags.WOODEN_TRAPDOORS)) continue;
                        // destroyBlock is called without drops, so a breached door yields no item.
                        level.destroyBlock(pos, false); // no drop
                        level.playSound(null, pos, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.HOSTILE, 1, 1);
                        // The nearest raider swings as if it broke the door.
                        WarVillager closest = null;
                        double best = Double.MAX_VALUE;
                        for (WarVillager raider : present) {
                            double dist = raider.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                            if (dist < best) {
                                best = dist;
                                closest = raider;
                            }
                        }
                        if (closest != null) closest.swing(InteractionHand.MAIN_HAND);
                        return true;
                    }
        }
        return false;
    }

    /**
     * Sets up to 4 fires on air blocks above solid ground in the ring just outside the building's footprint.
     */
    private static void placeFire(ServerLevel level, Building target) {
        int floorY = target.groundY + 1;
        List<BlockPos> candidates = new ArrayList<>();
        // The candidates form the ring one block outside the footprint, corners included. A 5×5
        // building gives 7 × 2 + 5 × 2 = 24 positions.
        for (int x = target.origin.getX() - 1; x <= target.origin.getX() + target.footprintX(); x++) {
            candidates.add(new BlockPos(x, floorY, target.origin.getZ() - 1));
            candidates.add(new BlockPos(x, floorY, target.origin.getZ() + target.footprintZ()));
        }
        for (int z = target.origin.getZ(); z < target.origin.getZ() + target.footprintZ(); z++) {
            candidates.add(new BlockPos(target.origin.getX() - 1, floorY, z));
            candidates.add(new BlockPos(target.origin.getX() + target.footprintX(), floorY, z));
        }
        RandomSource random = level.getRandom();
        int placed = 0;
        // At most 24 random draws without repeats, stopping after 4 fires.
        for (int i = 0; i < 24 && placed < 4 && !candidates.isEmpty(); i++) {
            BlockPos pos = candidates.remove(random.nextInt(candidates.size()));
            // Fire goes only on loaded air blocks with a solid block below.
            if (!ColonyManager.isLoaded(level, pos) || !level.getBlockState(pos).isAir() || !level.getBlockState(pos.below()).isSolid())
                continue;
            level.setBlock(pos, Blocks.FIRE.defaultBlockState(), 3);
            placed++;
        }
    }

    // ──────────────────────────── capitulation ────────────────────────────

    /**
     * The defender becomes a village of the attacker: the feud ends quietly, its ruler is removed,
     * relations are set, other raids involving it are ended and players are told.
     * Returns false if the defender cannot capitulate.
     */
    public static boolean capitulate(ServerLevel level, ColonyState defender,
                                     ColonyState attacker, long now) {
        // A realm, a destroyed colony or a colony capitulating to itself is refused, with no state
        // changed.
        if (defender == null || attacker == null || defender == attacker
                || Realm.isRealm(defender) || defender.destroyed)
            return false;
        String was = defender.kind.name();
        Relations.endFeudQuietly(level, defender, attacker);
        defender.kind = ColonyState.Kind.VILLAGE;
        defender.parentId = attacker.id;
        defender.ruler = null;
        defender.rulerSpec = "";
        defender.setRelation(attacker.id, 10);
        attacker.setRelation(defender.id, 10);
        defender.stats.put(KEY_CONQUERED_BY, attacker.id);
        // The tick is clamped to Integer.MAX_VALUE, since stats hold ints.
        defender.stats.put(KEY_CONQUERED_TICK, (int) Math.min(Integer.MAX_VALUE, now));
        defender.stats.remove("tribute_sent");
        defender.stats.remove("seceded");
        defender.stats.remove("former_parent");
        defender.stats.remove("seceded_day");
        attacker.stat("conquests", 1);
        // The conquered colony gets a grievance of weight 9 against its conqueror; a killed member
        // counts only 2 or 3.
        Relations.noteGrievance(level, defender, attacker, 9);
        // End other raids on the defender and all raids by it.
        for (Raid other : new ArrayList<>(RAIDS))
            if ((other.defenderId == defender.id && other.attackerId != attacker.id)
                    || other.attackerId == defender.id)
                end(level, other, "\u0433\u043e\u0440\u043e\u0434 \u0441\u0434\u0430\u043b\u0441\u044f");
        for (Pending p : new ArrayList<>(PENDING))
            if (p.defenderId == defender.id || p.attackerId == defender.id)
                removePending(level, p, ColonyManager.colony(level, p.defenderId));
        ColonyManager.markDirty(level);

        Component text = Component.translatable("elnofen.feud.conquered",
                defender.displayName(), attacker.displayName());
        Component title = Component.translatable("elnofen.feud.toast.conquered");
        // Players within 256 blocks of either altar, or friends of either colony.
        final double range2 = 65536.0;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.isSpectator()) continue;
            boolean nearby = player.level() == level
                    && ((defender.altarPos != null && player.blockPosition().distSqr(defender.altarPos) <= range2)
                    || (attacker.altarPos != null
                    && player.blockPosition().distSqr(attacker.altarPos) <= range2));
            if (!nearby && !Relations.isFriend(defender, player)
                    && !Relations.isFriend(attacker, player)) continue;
            player.sendSystemMessage(text);
            Network.toast(player, Network.TOAST_DANGER, title, text);
        }
        if (!attacker.asleep) ColonyManager.get().taunt(level, attacker, "feud");
        ColonyEvents.post(new ColonyEvents.ColonyConquered(defender, attacker));
        LOGGER.info("elnofen: {} ({}) \u0441\u0434\u0430\u043b\u0430\u0441\u044c {} \u0438 \u0441\u0442\u0430\u043b\u0430 \u0435\u0451 \u0434\u0435\u0440\u0435\u0432\u043d\u0435\u0439",
                defender, was, attacker);
        return true;
    }

    /** A raid on the way while its colonies are not both loaded. */
    public static final class Pending {
        public final int attackerId;
        public final int defenderId;
        public final int buildingId;
        public final BlockPos target;
        /** Game tick when the raid arrives. */
        public final long dueTick;
        /** When waiting for the landing area started (-1 — not yet). */
        long loadSince = -1;

        Pending(int attackerId, int defenderId, int buildingId, BlockPos target, long dueTick) {
            this.attackerId = attackerId;
            this.defenderId = defenderId;
            this.buildingId = buildingId;
            this.target = target;
            this.dueTick = dueTick;
        }
    }

    /** The raid's phase: march → assault → loot → sack → retreat. */
    public enum Phase {
        /** March on the target. */
        MARCH,
        /** Fighting at the town. */
        ASSAULT,
        /** Looting, lasts {@link Feud#LOOT_TICKS}. */
        LOOT,
        /** Striking the altar. */
        SACK,
        /** Return home. */
        RETREAT;

        public boolean assaulting() {
            // RETREAT and MARCH are the only phases that neither add to raiderPower nor count as
            // an assault.
            return this == ASSAULT || this == LOOT || this == SACK;
        }

        public static Phase byName(String raw) {
            for (Phase p : values())
                if (p.name().equalsIgnoreCase(raw)) return p;
            return MARCH;
        }
    }

    /** An active raid; raiders are kept by UUID. */
    public static final class Raid {
        /**
         * Only the listed fields are saved. clearSince, alarmTick, hitTick, restoredTick, centroid
         * and power start from their defaults after load.
         */
        public static final Codec<Raid> CODEC = RecordCodecBuilder.create(in -> in.group(
                Codec.INT.fieldOf("attacker").forGetter(r -> r.attackerId),
                Codec.INT.fieldOf("defender").forGetter(r -> r.defenderId),
                UUIDUtil.CODEC.listOf().optionalFieldOf("raiders", List.of())
                        .forGetter(r -> new ArrayList<>(r.raiders)),
                Codec.INT.optionalFieldOf("building", -1).forGetter(r -> r.buildingId),
                BlockPos.CODEC.fieldOf("target").forGetter(r -> r.target),
                Codec.STRING.optionalFieldOf("phase", Phase.MARCH.name()).forGetter(r -> r.phase.name()),
                Codec.LONG.optionalFieldOf("since", 0L).forGetter(r -> r.since),
                BlockPos.CODEC.optionalFieldOf("home").forGetter(r -> Optional.ofNullable(r.home)),
                Codec.LONG.optionalFieldOf("distance", 0L).forGetter(r -> r.distance),
                Codec.LONG.optionalFieldOf("budget", SACK_BUDGET).forGetter(r -> r.budget),
                Codec.INT.optionalFieldOf("size", 0).forGetter(r -> r.size),
                Codec.BOOL.optionalFieldOf("looted", false).forGetter(r -> r.looted)
        ).apply(in, Raid::new));

        public final int attackerId;
        public final int defenderId;
        public final List<UUID> raiders = new ArrayList<>();
        /** The target building's id. */
        public final int buildingId;
        public final BlockPos target;
        public Phase phase = Phase.MARCH;
        /** Game tick when the current phase began. */
        public long since;
        /** Landing point of a raid from a sleeping colony; it returns there. */
        public final @Nullable BlockPos home;
        /** Distance from the start to the target in blocks. */
        public final long distance;
        /** March and assault time limit. */
        public final long budget;
        /** Party size at the start. */
        public int size;
        /** Loot has been taken. */
        public boolean looted;

        // Runtime state, not saved.
        transient long clearSince = -1;
        transient long alarmTick = -1;
        /** Last altar strike. */
        transient long hitTick = -1;
        /** When the raid was restored after load (-1 — its raiders have been seen since). */
        transient long restoredTick = -1;
        /** Average position of the present raiders. */
        transient BlockPos centroid;
        /** {@link WarMachine#strength} of the present raiders. */
        transient double power;

        Raid(int attackerId, int defenderId, int buildingId, BlockPos target, long since,
             @Nullable BlockPos home, BlockPos from) {
            this.attackerId = attackerId;
            this.defenderId = defenderId;
            this.buildingId = buildingId;
            this.target = target.immutable();
            this.since = since;
            this.home = home == null ? null : home.immutable();
            // The distance is truncated to whole blocks, and both budgets grow by 20 ticks per
            // block of it.
            this.distance = (long) Math.sqrt(from.distSqr(target));
            this.budget = MARCH_TIMEOUT + 20L * distance;
        }

        private Raid(int attackerId, int defenderId, List<UUID> raiders, int buildingId,
                     BlockPos target, String phase, long since, Optional<BlockPos> home,
                     long distance, long budget, int size, boolean looted) {
            this.attackerId = attackerId;
            this.defenderId = defenderId;
            // Raiders from the save are copied into the raid's own list.
            this.raiders.addAll(raiders);
            this.buildingId = buildingId;
            this.target = target.immutable();
            this.phase = Phase.byName(phase);
            this.since = since;
            this.home = home.orElse(null);
            this.distance = distance;
            this.budget = budget;
            this.size = size;
            this.looted = looted;
        }

        /**
         * The retreat gets a fresh budget measured from when the retreat began.
         */
        public long retreatBudget() {
            return RETREAT_TIMEOUT + 20L * distance;
        }

        @Override
        public String toString() {
            return "\u043d\u0430\u0431\u0435\u0433 #" + attackerId + " -> #" + defenderId + " " + phase
                    + " [" + raiders.size() + "]";
        }
    }

    public record Incident(ColonyState colony, ColonyState other) implements ColonyEvents.Event {
    }

    public record FeudEnded(ColonyState colony, ColonyState other) implements ColonyEvents.Event {
    }

    public record FeudStarted(ColonyState colony, ColonyState other)
            implements ColonyEvents.Event {
    }

    public record Ultimatum(ColonyState colony, ColonyState other) implements ColonyEvents.Event {
    }

}
