package ru.elnofen.core.dungeon;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.Burials;
import ru.elnofen.core.colony.ColonyEvents;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Expansion;
import ru.elnofen.core.colony.Guild;
import ru.elnofen.core.colony.Horde;
import ru.elnofen.core.colony.HordeTier;
import ru.elnofen.core.colony.MemberSnapshot;
import ru.elnofen.core.colony.MobAlert;
import ru.elnofen.core.colony.RaidGate;
import ru.elnofen.core.colony.Relief;
import ru.elnofen.core.colony.Simulation;
import ru.elnofen.core.colony.TickBudget;
import ru.elnofen.core.colony.TickProfile;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.player.Letters;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.RenownSource;
import ru.elnofen.forge.Config;
import ru.elnofen.forge.Network;

/**
 * Raids from dungeons on nearby colonies: scheduling, march, landing near the altar, waves and resolution.
 * Several dungeons raiding the same colony form one campaign (a joint assault).
 */
public final class DungeonRaids {
  private static final Logger LOGGER = LogUtils.getLogger();

  /** Departure window within the day — dusk, 12000–14000. */
  private static final long DUSK_FROM = 12_000L;
  private static final long DUSK_TO = 14_000L;
  /** How long a landed raid may last before it retreats. */
  private static final long TIMEOUT = 6_000L;
  /** How long a fight at the altar may last before the raid retreats. */
  private static final long FIGHT_LIMIT = 3_600L;
  /** Minimum march time, however close the dungeon is. */
  private static final long MARCH_MIN = 600L;
  /** How long a party waits for terrain to load at a landing point. */
  private static final long LOAD_WAIT = 600L;
  /** How long we wait for an unwatched landing point before taking the direct one. */
  private static final long HIDE_WAIT = 600L;
  /** How long a raid waits for a sleeping colony to wake before it is resolved without a fight. */
  private static final long DORMANT_HOLD = 6000L;
  /** How often to renew chunk tickets for the vanguard and rearguard. */
  private static final long TICKET_REFRESH = 100L;
  /** How often the breach point is recomputed. */
  private static final long BREACH_REFRESH = 40L;
  /** Time after which the next wave comes even if the current one still stands. */
  private static final long WAVE_GAP = 1200L;
  private static final long ALARM_HOLD = 600L;
  /** How long a missing raider (e.g. in another dimension) keeps its place in the party. */
  private static final long UNSEEN_LIMIT = 600L;
  /** Extra preparation time before a fresh joint assault. */
  private static final long JOINT_PREP = 2_400L;
  /** Delay between the arrivals of raids in the same campaign. */
  private static final long JOINT_STAGGER = 1_200L;
  /** Dungeons past this share of their interval may join a joint assault. */
  private static final double JOINT_JOIN_FRACTION = 0.7;
  /** Most dungeons in one campaign. */
  private static final int JOINT_MAX = 3;
  /** Colonies smaller than this get only single raids. */
  private static final int JOINT_MIN_POPULATION = 16;
  /** Most campaigns running at once. */
  private static final int MAX_CAMPAIGNS = 2;
  /** Cap on living raiders of one campaign. */
  static final int COLONY_ALIVE_CAP = 40;

  /** Distance of the landing ring from the altar. */
  private static final double EDGE_DISTANCE = 80;
  /** Distance from the altar at which the raid counts as arrived. */
  private static final double REACH_DIST = 48;
  /** Distance from the altar at which the vanguard counts as a breach. */
  private static final double BREACH_DIST = 64;
  /** Distance at which a player counts as watching. */
  private static final double PLAYER_NEAR = 128;
  /** Raiders further than this behind the vanguard are moved up to it. */
  private static final double STRAGGLER_GAP = 40;
  /** Angle offsets (degrees) tried for a landing point no player can see. */
  private static final int[] HIDE_ANGLES = {0, 30, -30, 60, -60, 90, -90};
  /** Colonies further than this from the dungeon are not targeted. */
  private static final double MAX_TARGET_DIST = 640;
  /**
   * Squared so range checks can compare against distSqr without a square root: 640² = 409600.
   */
  private static final double MAX_TARGET_DIST_SQ = MAX_TARGET_DIST * MAX_TARGET_DIST;
  /** Players within 96 blocks of the altar see the boss bar. */
  private static final double BAR_DIST_SQ = 96.0 * 96.0;
  /**
   * Ticks between rebuilds of the boss bar's player list (100 ticks, 5 s); the progress and title
   * update every tick.
   */
  private static final long BAR_PLAYERS_REFRESH = 100L;

  /** Tick budget cost of spawning a wave. */
  private static final int SPAWN_COST = 60;
  /** Key prefix in {@code ColonyState.stats} holding the arrival tick of a marching raid, restored by {@link #restoreMarches}. */
  private static final String KEY_MARCH = "raid_march:";
  /** A player this close to the dungeon entrance sees raiders leave through the gate. */
  private static final double GATE_WATCH_RADIUS = 48.0;
  /** How long the gate stays open after raiders leave. */
  private static final long DOOR_OPEN = 100L;

  /**
   * Campaigns live only in memory and are cleared on server stop. Only marching raids come back
   * after a restart, from the KEY_MARCH stats.
   */
  private static final List<Campaign> CAMPAIGNS = new ArrayList<>();
  /** The raid that is spawning raiders right now, so joining entities can be recognised as its own. */
  private static Raid spawningNow;
  /**
   * Set on the first tickDue of a server run so restoreMarches runs once. onServerStopping resets
   * it so the next world load restores again.
   */
  private static boolean restored;
  /**
   * Used by target and canTarget. The refusal text in request spells out 6 and 640, so keep it in
   * step with this and MAX_TARGET_DIST.
   */
  public static final int MIN_ALIVE = 6;

  private DungeonRaids() {
  }

  public static List<Campaign> campaigns() {
    // Returns the live list, not a copy.
    return CAMPAIGNS;
  }

  public static Campaign campaignOf(final int colonyId) {
    // There is at most one campaign per colony, because form joins an existing campaign for the
    // colony instead of adding a second.
    for (final Campaign c : CAMPAIGNS) {
      if (c.colonyId == colonyId) {
        return c;
      }
    }
    return null;
  }

  public static Raid raidOf(final int dungeonId) {
    // A dungeon has at most one raid, because precheck and restoreMarches both reject dungeons
    // that are already active.
    for (final Campaign c : CAMPAIGNS) {
      for (final Raid r : c.raids) {
        if (r.dungeonId == dungeonId) {
          return r;
        }
      }
    }
    return null;
  }

  public static boolean active(final int dungeonId) {
    return raidOf(dungeonId) != null;
  }

  public static boolean targets(final int colonyId) {
    return campaignOf(colonyId) != null;
  }

  /** Breach closest to the altar among the colony's fighting raids, or {@code null}. */
  public static BlockPos breachPoint(final int colonyId) {
    final Campaign campaign = campaignOf(colonyId);
    if (campaign == null) {
      return null;
    }
    // Only raids in FIGHT with a current breach count. Of those, the one with the smallest squared
    // distance wins.
    BlockPos best = null;
    double bestD = Double.MAX_VALUE;
    for (final Raid raid : campaign.raids) {
      if (raid.phase == Phase.FIGHT && raid.breach != null && raid.breachDistSq < bestD) {
        bestD = raid.breachDistSq;
        best = raid.breach;
      }
    }
    return best;
  }

  /** Whether the entity is a raider being spawned by the current raid right now — see {@link #spawningNow}. */
  public static boolean spawningRaider(final Entity entity) {
    // Only true while a spawn loop in leaveGate or spawnWave runs. Both set spawningNow and clear
    // it in finally, so a join fired synchronously by spawnRaider can be matched to its raid.
    return spawningNow != null && spawningNow.spawning && DungeonMobs.isDungeonMob(entity)
        && DungeonMobs.dungeonOf(entity) == spawningNow.dungeonId;
  }

  /**
   * Block-breaking level of a dungeon raider: special roles break soft blocks, stone from tier 3;
   * ordinary raiders break soft blocks from tier 4, otherwise nothing.
   */
  public static HordeTier.Break breakLevel(final Mob mob) {
    if (!DungeonMobs.isRaider(mob)) {
      return null;
    }
    // Raiders without the tier tag count as tier 1.
    final int tier = mob.getPersistentData().getIntOr("vw_dungeon_tier", 1);
    // Any non-zero role counts as special. spawnWave assigns role 1 to elites and role 3 to the
    // boss.
    if (DungeonMobs.roleOf(mob) != 0) {
      return tier >= 3 ? HordeTier.Break.STONE : HordeTier.Break.SOFT;
    }
    return tier >= 4 ? HordeTier.Break.SOFT : null;
  }

  /** Altar of the colony the raider marches on, or {@code null} if its raid is over or the colony is gone. */
  public static BlockPos marchTarget(final ServerLevel level, final Mob mob) {
    // Once stop has removed the raid, raidOf returns null and the raider's MarchGoal gets no
    // target.
    if (raidOf(DungeonMobs.dungeonOf(mob)) == null) {
      return null;
    }
    final ColonyState colony = ColonyManager.colony(level, DungeonMobs.raidTargetOf(mob));
    return colony != null && !colony.destroyed ? colony.altarPos : null;
  }

  public static void onServerStopping() {
    // Bars are emptied and hidden before the list is cleared, so no client keeps a bar from the
    // stopped server.
    for (final Campaign campaign : CAMPAIGNS) {
      dropBar(campaign);
    }
    CAMPAIGNS.clear();
    spawningNow = null;
    restored = false;
  }

  /** Cancels all raids and removes their raiders; returns how many living raiders were removed. */
  public static int abortAll(final ServerLevel level) {
    int n = 0;
    // Both loops iterate over copies, because stop removes the raid and finish removes the
    // campaign from CAMPAIGNS.
    for (final Campaign campaign : new ArrayList<>(CAMPAIGNS)) {
      for (final Raid raid : new ArrayList<>(campaign.raids)) {
        // Despawned first so the living raiders are counted here. The despawn inside stop then
        // finds an empty list and reports 0 survivors.
        n += despawn(level, raid);
        stop(level, raid, "надзиратель отозвал набег", outcome(raid.killed, raid.spawned));
      }
    }
    return n;
  }

  /** Removes the player from all raid boss bars. */
  public static void onPlayerLeave(final ServerPlayer player) {
    for (final Campaign campaign : CAMPAIGNS) {
      if (campaign.bar != null) {
        campaign.bar.removePlayer(player);
      }
    }
  }

  /** Starts raids for dungeons whose interval has passed: at dusk, or at any time once overdue. */
  public static void tickDue(final ServerLevel level, final List<DungeonState> dungeons, final long now) {
    // Nothing runs on peaceful, with raids disabled, or with no dungeons, so marches are not
    // restored until one of these allows it.
    if (!DungeonConfig.enabled || !DungeonConfig.raidsEnabled
        || level.getDifficulty() == Difficulty.PEACEFUL || dungeons.isEmpty()) {
      return;
    }
    final long t = TickProfile.start();
    // Restored before scheduling, so restored raids already count as active and their dungeons are
    // not sent a second time.
    if (!restored) {
      restored = true;
      restoreMarches(level, dungeons, now);
    }
    // Time of day in 0–23999. Dusk is the window 12000–13999.
    final long clock = level.getOverworldClockTime() % 24000L;
    final boolean dusk = clock >= DUSK_FROM && clock < DUSK_TO;
    final List<DungeonState> ready = new ArrayList<>();
    final List<DungeonState> nearly = new ArrayList<>();
    boolean overdue = false;
    for (final DungeonState st : dungeons) {
      // Dungeons that are not ACTIVE, have no entrance, or already have a raid out are neither
      // ready nor nearly ready.
      if (st.phase != DungeonState.Phase.ACTIVE || st.entrance == null || active(st.id)) {
        continue;
      }
      // First time the dungeon is seen, its clock starts at its build tick, or now if that is
      // unknown. It does not raid this tick.
      if (st.lastRaidTick < 0) {
        st.lastRaidTick = st.builtTick >= 0 ? st.builtTick : now;
        DungeonManager.markDirty(level);
        continue;
      }
      // interval is seeded by the dungeon seed and raidsSent, so it stays the same on every tick
      // until form increments raidsSent.
      final long due = interval(st);
      final long elapsed = now - st.lastRaidTick;
      if (elapsed >= due) {
        ready.add(st);
        // Overdue at 1.5 intervals. With an interval of 48000 ticks, that is 72000 ticks, after
        // which the raid may leave at any time of day.
        if (elapsed >= (long) (due * 1.5)) {
          overdue = true;
        }
      } else if (elapsed >= (long) (due * JOINT_JOIN_FRACTION)) {
        nearly.add(st);
      }
    }
    // At most one new campaign is formed per call.
    if ((dusk || overdue) && !ready.isEmpty() && CAMPAIGNS.size() < MAX_CAMPAIGNS) {
      // Group ready dungeons by target colony and send the largest group.
      final Map<Integer, List<DungeonState>> groups = new LinkedHashMap<>();
      final Map<Integer, ColonyState> targets = new HashMap<>();
      for (final DungeonState st : ready) {
        final String reason = precheck(level, st, false);
        // target is seeded the same way on every call, so a postponed dungeon keeps picking the
        // same colony until its raid count changes.
        final ColonyState c = reason == null ? target(level, st, false) : null;
        if (c == null) {
          if (Debug.ENABLED) {
            LOGGER.info("elnofen[debug] подземелье #{}: набег отложен — {}",
                st.id, reason != null ? reason : "нет подходящего поселения");
          }
          continue;
        }
        groups.computeIfAbsent(c.id, k -> new ArrayList<>()).add(st);
        targets.put(c.id, c);
      }
      List<DungeonState> group = null;
      ColonyState colony = null;
      for (final Map.Entry<Integer, List<DungeonState>> e : groups.entrySet()) {
        // Strictly greater, so a tie goes to the colony reached first in the LinkedHashMap, which
        // is the one first picked by a ready dungeon.
        if (group == null || e.getValue().size() > group.size()) {
          group = e.getValue();
          colony = targets.get(e.getKey());
        }
      }
      if (group != null) {
        // Only big colonies get joint assaults; small ones face one dungeon at a time.
        final boolean big = colony.alive() >= JOINT_MIN_POPULATION;
        // Only the first dungeon of the group goes against a colony below JOINT_MIN_POPULATION. Up
        // to JOINT_MAX go against a bigger one.
        final List<DungeonState> party = new ArrayList<>();
        for (final DungeonState st : group) {
          if (party.size() < (big ? JOINT_MAX : 1)) {
            party.add(st);
          }
        }
        if (big) {
          // Fill the party with other ready or nearly ready dungeons that can reach the colony.
          for (final List<DungeonState> pool : List.of(ready, nearly)) {
            // Ready dungeons fill the party before nearly ready ones. Dungeons that picked another
            // colony can still be drawn in here.
            for (final DungeonState st : pool) {
              if (party.size() >= JOINT_MAX) {
                break;
              }
              // canTarget does not look at spared, RaidGate or other campaigns. Those were checked
              // for this colony when a ready dungeon chose it through target.
              if (!party.contains(st) && precheck(level, st, false) == null
                  && canTarget(st, colony)) {
                party.add(st);
              }
            }
          }
        }
        // form also resets lastRaidTick for nearly ready dungeons that joined, so their next
        // interval starts now.
        form(level, colony, party, now, false);
      }
    }
    TickProfile.end("набеги", t);
  }

  /** Ticks between raids: {@code raidIntervalDays} scaled by a seeded factor of 0.5–1.5. */
  static long interval(final DungeonState st) {
    // The seed is mixed with raidsSent + 1, so each raid draws a new factor.
    final RandomSource r = RandomSource.create(st.seed ^ (st.raidsSent + 1) * 0x5DEECE66DL);
    // k is in [0.5, 1.5). With raidIntervalDays 2 (48000 ticks), the interval is between 24000 and
    // 71999 ticks.
    final double k = 0.5 + r.nextDouble();
    return (long) (DungeonConfig.raidIntervalDays * 24000L * k);
  }

  /** Why the dungeon can't raid now, or {@code null} if it can. */
  private static String precheck(final ServerLevel level, final DungeonState st, final boolean forced) {
    // A dungeon with a raid out is refused even when the raid is forced.
    if (active(st.id)) {
      return "набег из этого подземелья уже идёт";
    }
    // A forced raid ignores a guild assault on the dungeon. The other checks still apply.
    if (!forced && Guild.assaultOn(level, st.id)) {
      return "в подземелье штурм гильдии";
    }
    if (!st.isBuilt() || st.entrance == null) {
      return "подземелье не построено";
    }
    // A forced raid may come from a cleared dungeon too.
    if (st.phase == DungeonState.Phase.CLEARED && !forced) {
      return "подземелье зачищено";
    }
    if (!st.isOpen()) {
      return "подземелье закрывается";
    }
    return null;
  }

  /** Sends a raid from the dungeon on request; returns the reason it can't, or {@code null}. */
  public static String request(final ServerLevel level, final DungeonState st, final long now,
      final boolean forced) {
    final String reason = precheck(level, st, forced);
    if (reason != null) {
      return reason;
    }
    // A forced target ignores population, campaigns, spared and cooldown, so it may join an
    // existing campaign on that colony.
    final ColonyState colony = target(level, st, forced);
    if (colony == null) {
      return "нет подходящего поселения в 640 блоках (не меньше 6 жителей, без Мора и без другой кампании)";
    }
    final Campaign existing = campaignOf(colony.id);
    // Joining is capped at JOINT_MAX raids per campaign, and a new campaign at MAX_CAMPAIGNS, even
    // for forced raids.
    if (existing != null && existing.raids.size() >= JOINT_MAX) {
      return "на " + colony.displayName() + " уже идут " + existing.raids.size() + " отряда";
    }
    if (existing == null && CAMPAIGNS.size() >= MAX_CAMPAIGNS) {
      return "уже идут " + CAMPAIGNS.size() + " кампании";
    }
    form(level, colony, List.of(st), now, forced);
    return null;
  }

  /**
   * Target colony within {@link #MAX_TARGET_DIST}: the nearest one when forced, otherwise a weighted pick
   * favouring closer and weaker colonies, seeded by the dungeon seed and raid count.
   */
  private static ColonyState target(final ServerLevel level, final DungeonState st, final boolean forced) {
    final List<ColonyState> candidates = new ArrayList<>();
    final List<Double> weights = new ArrayList<>();
    double total = 0.0;
    for (final ColonyState c : ColonyManager.colonies(level)) {
      // Destroyed colonies, colonies without an altar, colonies out of range and colonies with an
      // active horde are skipped even when forced.
      if (c.destroyed || c.altarPos == null || c.altarPos.distSqr(st.origin) > MAX_TARGET_DIST_SQ
          || Horde.active(c.id)) {
        continue;
      }
      // Forced raids skip the population, campaign, spare and cooldown checks.
      if (!forced && (c.alive() < MIN_ALIVE || targets(c.id) || spared(c)
          || !RaidGate.ready(level, c, level.getGameTime()))) {
        continue;
      }
      final double dist = Math.sqrt(c.altarPos.distSqr(st.origin));
      // Full weight up to 160 blocks, then falls as 160/dist. At 640 blocks it is 0.25.
      final double near = 160.0 / Math.max(160.0, dist);
      // Ranges 1–3. It is 1 once soldiers are a quarter of the living members. With 20 alive and 2
      // soldiers: 8/20 = 0.4, so 1 + 2·0.6 = 2.2. max(1, alive) guards against dividing by zero.
      final double weak = 1.0 + 2.0 * (1.0 - Math.min(1.0, c.soldiers() * 4.0 / Math.max(1, c.alive())));
      final double w = near * weak;
      candidates.add(c);
      weights.add(w);
      total += w;
    }
    if (candidates.isEmpty()) {
      return null;
    }
    if (forced) {
      // Forced raids take the nearest candidate and skip the weighted pick.
      ColonyState best = null;
      double bestD = Double.MAX_VALUE;
      for (final ColonyState c : candidates) {
        final double d = c.altarPos.distSqr(st.origin);
        if (d < bestD) {
          bestD = d;
          best = c;
        }
      }
      return best;
    }
    final RandomSource r = RandomSource.create(st.seed ^ (st.raidsSent + 7) * 0x9E3779B97F4A7C15L);
    // Roulette pick over the weights. Closer and weaker colonies are more likely, and the result
    // is the same for the same seed and raid count.
    double roll = r.nextDouble() * total;
    for (int i = 0; i < candidates.size(); i++) {
      roll -= weights.get(i);
      if (roll <= 0.0) {
        return candidates.get(i);
      }
    }
    // Reached only if rounding leaves roll slightly above zero after the last weight.
    return candidates.get(candidates.size() - 1);
  }

  /** Whether another dungeon can join a raid on the colony. */
  private static boolean canTarget(final DungeonState st, final ColonyState c) {
    return !c.destroyed && c.altarPos != null && c.altarPos.distSqr(st.origin) <= MAX_TARGET_DIST_SQ
        && c.alive() >= MIN_ALIVE && !Horde.active(c.id);
  }

  private static void addTicket(final ServerLevel level, final BlockPos pos) {
    // Radius 2 around the chunk. removeTicket must use the same ticket type and radius to release
    // it.
    level.getChunkSource().addTicketWithRadius(DungeonModule.raidTicket(),
        ChunkPos.containing(pos), 2);
  }

  private static void removeTicket(final ServerLevel level, final BlockPos pos) {
    if (pos != null) {
      level.getChunkSource().removeTicketWithRadius(DungeonModule.raidTicket(),
          ChunkPos.containing(pos), 2);
    }
  }

  /** Creates raids for the party against the colony; two or more raids in a campaign make a joint assault. */
  private static void form(final ServerLevel level, final ColonyState colony, final List<DungeonState> party,
      final long now, final boolean forced) {
    // Marked before forming, so RaidGate treats the colony as attacked even if a later step here
    // fails.
    RaidGate.markAttacked(level, colony, now);
    Campaign campaign = campaignOf(colony.id);
    final boolean fresh = campaign == null;
    if (fresh) {
      campaign = new Campaign(colony.id, now);
      CAMPAIGNS.add(campaign);
    }
    // Counts raids already in the campaign, so a single raid joining an existing one turns it into
    // a joint assault.
    final boolean joint = campaign.size + party.size() >= 2;
    // The extra preparation is given only when the joint campaign is new. Raids joining later do
    // not get it.
    final long prep = joint && fresh ? JOINT_PREP : 0;
    final List<Raid> added = new ArrayList<>();
    long firstArrive = Long.MAX_VALUE;
    long lastArrive = 0;
    int force = 0;
    int waves = 0;
    for (DungeonState st : party) {
      final double dist = Math.sqrt(colony.altarPos.distSqr(st.origin));
      // Marching at 4 blocks per second: 320 blocks gives 320/4·20 = 1600 ticks. Anything closer
      // than 120 blocks takes the 600-tick minimum.
      long travel = Math.max(MARCH_MIN, (long) (dist / 4.0 * 20.0));
      // Later raids of the campaign arrive staggered.
      final long arrive = now + prep + travel + JOINT_STAGGER * campaign.size;
      // The raid must be in campaign.raids before leaveGate spawns from it, or raidOf would not
      // find it for those raiders.
      final Raid raid = new Raid(st, colony, now, arrive, campaign);
      raid.manual = forced;
      campaign.raids.add(raid);
      // Incremented after arrive is computed, so the first, second and third raids get 0, 1200 and
      // 2400 ticks of stagger.
      campaign.size++;
      added.add(raid);
      st.raidsSent++;
      st.lastRaidTick = now;
      // Saved so the march survives a restart.
      colony.stats.put(KEY_MARCH + st.id, (int) arrive);
      firstArrive = Math.min(firstArrive, arrive);
      lastArrive = Math.max(lastArrive, arrive);
      force += raid.force();
      waves += raid.waves;
      level.playSound(null, st.entrance, SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 8.0f,
          0.6f);
      leaveGate(level, raid, st, colony, now);
      for (ServerPlayer p : level.players()) {
        DungeonNet.send(p, new DungeonNet.S2CDungeonEvent(st.id, DungeonNet.EVENT_RAID_START,
            st.displayName(), st.entrance));
      }
      LOGGER.info(
          "elnofen: подземелье #{} «{}» — набег на {}: {} волн по {} ({}), прибытие через {} т ({} блоков), {}",
          st.id, st.displayName().getString(), colony.displayName(), raid.waves, raid.waveSize,
          st.kind.theme.key, arrive - now, (int) dist,
          forced ? "командой" : joint ? "совместный штурм" : "по расписанию");
    }
    DungeonManager.markDirty(level);
    // 1200 ticks make a minute. Arrivals less than a minute away are announced as 1.
    final int minutes = (int) Math.max(1, (firstArrive - now) / 1_200L);
    if (joint) {
      ColonyManager.announceAll(level.getServer(), Component.translatable(
          "elnofen.dungeon.raid.joint.start", campaign.size, names(level, campaign),
          colony.displayName(), force, minutes), 2);
    } else {
      final DungeonState st = party.get(0);
      ColonyManager.announceAll(level.getServer(), Component.translatable(
          "elnofen.dungeon.raid.start", st.displayName(), colony.displayName(), minutes), 2);
    }
    final Raid first = added.get(0);
    // The warning window ends 6000 ticks plus TIMEOUT after the last arrival.
    Letters.warWarning(level, colony, party, firstArrive, lastArrive + 6_000L + TIMEOUT, waves,
        first.waveSize, joint ? force : 0, now);
    colony.stat("dungeon_raids", party.size());
    ColonyManager.markDirty(level);
    Relief.request(level, colony, now, Relief.Reason.RAID);
    if (joint) {
      LOGGER.info("elnofen: совместный штурм {} — {} подземелий ({}), суммарно {} бойцов в {} волнах, "
              + "первый отряд через {} т, последний через {} т",
          colony.displayName(), campaign.size, names(level, campaign).getString(), force, waves,
          firstArrive - now, lastArrive - now);
    }
  }

  private static Component names(final ServerLevel level, final Campaign campaign) {
    // Dungeons that no longer exist are left out of the list, along with their comma.
    final MutableComponent out = Component.empty();
    boolean first = true;
    for (final Raid raid : campaign.raids) {
      final DungeonState st = DungeonManager.byId(level, raid.dungeonId);
      if (st == null) {
        continue;
      }
      if (!first) {
        out.append(Component.literal(", "));
      }
      out.append(st.displayName());
      first = false;
    }
    return out;
  }

  /** Rebuilds marching raids from the arrival ticks saved in colony stats after a restart. */
  private static void restoreMarches(final ServerLevel level, final List<DungeonState> dungeons,
      final long now) {
    for (final ColonyState c : ColonyManager.colonies(level)) {
      final List<String> keys = new ArrayList<>();
      // Keys are collected first. Removing them while iterating over keySet would fail.
      for (String key : c.stats.keySet()) {
        if (key.startsWith(KEY_MARCH)) {
          keys.add(key);
        }
      }
      for (String key : keys) {
        // Every march key is removed. Only keys that pass the checks below are written back at
        // 592, so stale entries disappear.
        final int arrive = c.stats.remove(key);
        final int id;
        try {
          // Keys with a non-numeric suffix are dropped and skipped.
          id = Integer.parseInt(key.substring(KEY_MARCH.length()));
        } catch (NumberFormatException ignored) {
          continue;
        }
        final DungeonState st = DungeonManager.byId(level, id);
        if (st == null || c.destroyed || c.altarPos == null
            || st.phase != DungeonState.Phase.ACTIVE || !st.isBuilt() || active(st.id)) {
          continue;
        }
        Campaign campaign = campaignOf(c.id);
        if (campaign == null) {
          campaign = new Campaign(c.id, now);
          CAMPAIGNS.add(campaign);
        }
        // Arrival no sooner than a minimum march from now.
        final long a = Math.max(now + MARCH_MIN, arrive);
        // A restored raid starts fresh: it is not manual, raidsSent and lastRaidTick are left as
        // they were, and no joint preparation or stagger is added. An arrival already in the past
        // becomes now + MARCH_MIN.
        final Raid raid = new Raid(st, c, now, a, campaign);
        campaign.raids.add(raid);
        campaign.size++;
        c.stats.put(key, (int) a);
        LOGGER.info("elnofen: набег из подземелья #{} на {} восстановлен после загрузки: прибытие через {} т",
            st.id, c.displayName(), a - now);
      }
      ColonyManager.markDirty(level);
    }
  }

  /** When a player watches the dungeon entrance, opens the gate and lets a few raiders walk out of it. */
  private static void leaveGate(final ServerLevel level, final Raid raid, final DungeonState st,
      final ColonyState colony, final long now) {
    // Raiders only walk out of the gate when a player within 48 blocks can see it and the dungeon
    // origin is entity-ticking. Otherwise they first appear at the landing point.
    if (st.entrance == null || st.origin == null
        || !Expansion.playerWithin(level, st.entrance, GATE_WATCH_RADIUS)
        || !level.hasChunk(st.entrance.getX() >> 4, st.entrance.getZ() >> 4)
        || !level.isPositionEntityTicking(st.origin)) {
      return;
    }
    // The door is remembered for closing only when setGate reports that it opened.
    if (DungeonBuilder.setGate(level, st.entrance, true)) {
      raid.door = st.entrance;
      raid.doorCloseTick = now + DOOR_OPEN;
    }
    final RandomSource r = level.getRandom();
    // Two or three raiders.
    final int n = 2 + r.nextInt(2);
    int out = 0;
    // The flag and spawningNow are cleared in finally, so a failed spawn cannot leave later joins
    // tagged as this raid's.
    raid.spawning = true;
    spawningNow = raid;
    try {
      for (int i = 0; i < n; i++) {
        final BlockPos spot = ColonyManager.freeSpotNear(level, st.origin, 1);
        if (spot == null) {
          break;
        }
        // The first one is an elite when the raid has elites.
        final Mob mob = DungeonMobs.spawnRaider(level, st, spot, i == 0 && raid.elites > 0 ? 1 : 0, r,
            colony.id);
        if (mob != null) {
          buff(mob, st);
          raid.mobs.add(mob.getUUID());
          // These count toward spawned, so they enter the outcome's killed/spawned ratio like wave
          // raiders.
          raid.spawned++;
          out++;
        }
      }
    } finally {
      raid.spawning = false;
      spawningNow = null;
    }
    if (out > 0) {
      LOGGER.info("elnofen: набег из подземелья #{} — {} бойцов вышли из сторожки на глазах у игрока",
          raid.dungeonId, out);
    }
  }

  /** Closes the gate opened by {@link #leaveGate}. */
  private static void closeDoor(final ServerLevel level, final Raid raid) {
    if (raid.door != null) {
      DungeonBuilder.setGate(level, raid.door, false);
      raid.door = null;
      raid.doorCloseTick = -1L;
    }
  }

  /** Effects scaled by dungeon tier. */
  private static void buff(final Mob mob, final DungeonState st) {
    // 9600 ticks, that is 8 minutes.
    final int dur = 6400 + 3200;
    mob.addEffect(new MobEffectInstance(MobEffects.SPEED, dur, st.tier >= 3 ? 1 : 0, false, false));
    if (st.tier >= 3) {
      mob.addEffect(new MobEffectInstance(MobEffects.STRENGTH, dur, st.tier >= 5 ? 2 : 1,
          false, false));
    }
    if (st.tier >= 4) {
      mob.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, dur, 0, false, false));
    }
  }

  private static Component barTitle(final ServerLevel level, final Campaign campaign,
      final ColonyState colony) {
    if (campaign.joint()) {
      return Component.translatable("elnofen.dungeon.raid.joint.bossbar",
          campaign.size, colony.displayName(), campaign.alive());
    }
    // Falls back to the joint title when the raid or its dungeon is gone.
    final Raid raid = campaign.raids.isEmpty() ? null : campaign.raids.get(0);
    final DungeonState st = raid != null ? DungeonManager.byId(level, raid.dungeonId) : null;
    return raid == null || st == null
        ? Component.translatable("elnofen.dungeon.raid.joint.bossbar", campaign.size,
            colony.displayName(), campaign.alive())
        : Component.translatable("elnofen.dungeon.raid.bossbar", st.displayName(),
            colony.displayName(), Math.max(1, raid.wave), raid.waves);
  }

  /** Advances all campaigns: march → landing → fight, or dormant while the colony sleeps. */
  public static void tick(final ServerLevel level, final long now) {
    if (CAMPAIGNS.isEmpty()) {
      return;
    }
    final long t = TickProfile.start();
    // Iterates over copies, because stop and stopCampaign remove raids and, via finish, campaigns.
    for (final Campaign campaign : new ArrayList<>(CAMPAIGNS)) {
      final ColonyState colony = ColonyManager.colony(level, campaign.colonyId);
      if (colony == null || colony.destroyed || colony.altarPos == null) {
        stopCampaign(level, campaign, "поселения больше нет");
        continue;
      }
      if (level.getDifficulty() == Difficulty.PEACEFUL) {
        stopCampaign(level, campaign, "мирная сложность");
        continue;
      }
      for (final Raid raid : new ArrayList<>(campaign.raids)) {
        // The gate closes on schedule in any phase, including a march.
        if (raid.doorCloseTick >= 0 && now >= raid.doorCloseTick) {
          closeDoor(level, raid);
        }
        final DungeonState st = DungeonManager.byId(level, raid.dungeonId);
        if (st == null) {
          stop(level, raid, "подземелья больше нет", Outcome.NONE);
          continue;
        }
        switch (raid.phase) {
          case MARCH -> {
            if (now >= raid.arriveTick) {
              // dormantSince is set on both branches. raidStatus measures LANDING waiting from it
              // as well.
              raid.phase = colony.asleep ? Phase.DORMANT : Phase.LANDING;
              raid.dormantSince = now;
              // Once arrived, the raid is no longer saved. A restart after this point does not
              // bring it back.
              colony.stats.remove(KEY_MARCH + raid.dungeonId);
              ColonyManager.markDirty(level);
              LOGGER.info(
                  "elnofen: набег из подземелья #{} на подходе к {} ({})", raid.dungeonId,
                  colony.displayName(),
                  colony.asleep ? "поселение спит — ждём" : "высадка");
            }
          }
          case LANDING -> tickLanding(level, raid, st, colony, now);
          case FIGHT -> tickFight(level, raid, st, colony, now);
          case DORMANT -> tickDormant(level, raid, st, colony, now);
          default -> {
          }
        }
      }
      // The campaign may have been finished by a stop earlier in this loop. In that case its bar
      // has already been dropped.
      if (CAMPAIGNS.contains(campaign) && campaign.bar != null) {
        tickBar(level, campaign, colony, now);
      }
    }
    TickProfile.end("набеги", t);
  }

  private static void tickLanding(final ServerLevel level, final Raid raid, final DungeonState st,
      final ColonyState colony, final long now) {
    // A colony that falls asleep before the landing sends the raid back to DORMANT and restarts
    // its dormant timer.
    if (colony.asleep) {
      raid.phase = Phase.DORMANT;
      raid.dormantSince = now;
      return;
    }
    // A new point is chosen when there is none yet, or when a player has come within 128 blocks of
    // the chosen one.
    if (raid.edge == null || Expansion.playerWithin(level, raid.edge, PLAYER_NEAR)) {
      // Land where no player can see; if watched everywhere, take the direct point after HIDE_WAIT.
      final BlockPos hidden = hiddenEdge(level, st, colony);
      // hideSince is set once. After HIDE_WAIT the point straight between dungeon and altar is
      // used even if watched, and later ticks fall back to it at once.
      if (hidden == null) {
        if (raid.hideSince < 0) {
          raid.hideSince = now;
        }
        if (now - raid.hideSince < HIDE_WAIT) {
          return;
        }
        raid.edge = edge(st.origin, colony.altarPos, 0);
      } else {
        raid.edge = hidden;
      }
    }
    // The ticket is added on every landing tick. The same edge ticket is released by despawn.
    final BlockPos edge = raid.edge;
    // Spawn only on ticking terrain; give up if it does not load in time.
    addTicket(level, edge);
    Simulation.requestLoad(level, colony);
    // landSince starts once. The same LOAD_WAIT limit covers both a chunk that will not load and a
    // wave that finds no room.
    if (raid.landSince < 0) {
      raid.landSince = now;
    }
    if (!level.isPositionEntityTicking(edge)) {
      if (now - raid.landSince > LOAD_WAIT) {
        stop(level, raid, "околица " + edge.toShortString() + " не загрузилась", Outcome.NONE);
      }
      return;
    }
    final int n = spawnWave(level, raid, st, colony, now);
    // Tick budget spent: nothing spawned, and the next tick tries again.
    if (n < 0) {
      return;
    }
    // Nothing spawned, because there was no room or every spawn failed. This counts against
    // LOAD_WAIT.
    if (n == 0) {
      if (now - raid.landSince > LOAD_WAIT) {
        stop(level, raid, "нет места для высадки у " + edge.toShortString(), Outcome.NONE);
      }
      return;
    }
    raid.phase = Phase.FIGHT;
    raid.landTick = now;
    raid.stalledSince = -1;
    raid.aliveNow = n;
    final Campaign campaign = raid.campaign;
    // One bar per campaign, created by its first landing. Its color is fixed then, so a raid
    // joining later does not change it.
    if (campaign.bar == null) {
      final BossEvent.BossBarColor color = campaign.joint() ? BossEvent.BossBarColor.PURPLE
          : st.kind.theme.barColor();
      campaign.bar = new ServerBossEvent(java.util.UUID.randomUUID(), barTitle(level, campaign, colony),
          color, BossEvent.BossBarOverlay.NOTCHED_10);
      campaign.bar.setProgress(1.0f);
    }
    level.playSound(null, colony.altarPos, SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL,
        16.0f, 0.8f);
    final Component landed = Component.translatable("elnofen.dungeon.raid.landed",
        st.displayName(), colony.displayName(), n);
    ColonyManager.announceNear(level, colony.altarPos, landed, 2);
    // Counts landings for the "k of n" subtitle of a joint assault.
    campaign.landed++;
    final Component sub = campaign.joint()
        ? Component.translatable("elnofen.dungeon.raid.landed.title.joint", campaign.landed,
            campaign.size)
        : Component.translatable("elnofen.dungeon.raid.landed.title.single");
    int shown = 0;
    for (final ServerPlayer p : level.players()) {
      if (p.isSpectator() || !nearCampaign(p, campaign, colony)) {
        continue;
      }
      // Fade-in, stay and fade-out times of the title in ticks.
      DungeonNet.titles(p, Component.translatable("elnofen.dungeon.raid.landed.title",
          st.displayName()), sub, 10, 60, 20);
      shown++;
    }
    Relief.request(level, colony, now, Relief.Reason.RAID);
    LOGGER.info(
        "elnofen: набег из подземелья #{} высадился у околицы {} ({} бойцов, волн {}, кап живых {}, всего в поле {}/{}, титр показан {})",
        raid.dungeonId, edge.toShortString(), n, raid.waves, raid.maxAlive, campaign.alive(),
        COLONY_ALIVE_CAP, shown);
  }

  /** Waits for the sleeping colony to wake; after {@link #DORMANT_HOLD} resolves the raid without a fight. */
  private static void tickDormant(final ServerLevel level, final Raid raid, final DungeonState st,
      final ColonyState colony, final long now) {
    // On waking, the hide and load timers are reset, so the landing gets the full HIDE_WAIT and
    // LOAD_WAIT again.
    if (!colony.asleep) {
      raid.phase = Phase.LANDING;
      raid.landSince = -1;
      raid.hideSince = -1;
      LOGGER.info("elnofen: набег из подземелья #{}: {} проснулось — отряд высаживается вживую",
          raid.dungeonId, colony.displayName());
    } else if (now - raid.dormantSince > DORMANT_HOLD) {
      resolveDormant(level, raid, st, colony, now);
    }
  }

  /** First landing point on the ring that no player is near, or {@code null}. */
  private static BlockPos hiddenEdge(final ServerLevel level, final DungeonState st,
      final ColonyState colony) {
    // Angles are tried nearest to the direct line first, alternating sides, up to 90° either way.
    for (final int angle : HIDE_ANGLES) {
      final BlockPos pos = edge(st.origin, colony.altarPos, angle);
      if (!Expansion.playerWithin(level, pos, PLAYER_NEAR)) {
        return pos;
      }
    }
    return null;
  }

  /** Point on the ring around the altar in the dungeon's direction, turned by {@code angle} degrees. */
  private static BlockPos edge(final BlockPos from, final BlockPos altar, final int angle) {
    // Example: a dungeon due east of the altar gives atan2 = 0 and a point 80 blocks east at the
    // altar's height. An angle of 90 turns it toward +Z. The height is corrected by surface when
    // spawning.
    final double dx = from.getX() - altar.getX();
    final double dz = from.getZ() - altar.getZ();
    Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
    final double a = Math.atan2(dz, dx) + Math.toRadians(angle);
    return new BlockPos(altar.getX() + Mth.floor(Math.cos(a) * EDGE_DISTANCE), altar.getY(),
        altar.getZ() + Mth.floor(Math.sin(a) * EDGE_DISTANCE));
  }

  private static BlockPos surface(final ServerLevel level, final BlockPos pos) {
    // MOTION_BLOCKING_NO_LEAVES gives the first free block above the ground, so raiders stand on
    // top of it.
    return new BlockPos(pos.getX(),
        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ()), pos.getZ());
  }

  /** Spawns the next wave at the landing point; returns how many spawned, or -1 if the tick budget is spent. */
  private static int spawnWave(final ServerLevel level, final Raid raid, final DungeonState st,
      final ColonyState colony, final long now) {
    if (raid.edge == null) {
      return 0;
    }
    // aliveNow is updated before the campaign total is read on the next line, so this raid's count
    // is current in it.
    final int alive = raid.alive(level);
    raid.aliveNow = alive;
    // Limited both by the raid's own maxAlive and by the campaign cap of 40. With maxAlive 20, 12
    // alive and 35 alive in the campaign: min(8, 5) = 5.
    final int room = Math.min(raid.maxAlive - alive, COLONY_ALIVE_CAP - raid.campaign.alive());
    // Wave 0 uses firstWaveSize, later waves waveSize.
    final int size = Math.min(room, raid.wave == 0 ? raid.firstWaveSize : raid.waveSize);
    if (size <= 0) {
      return 0;
    }
    // The budget is taken only when there is room, so a wave that cannot spawn costs nothing.
    if (!TickBudget.take(SPAWN_COST)) {
      return -1;
    }
    // Computed before wave++, so it is true for the wave that brings the count to waves.
    final boolean last = raid.wave + 1 >= raid.waves;
    final RandomSource r = level.getRandom();
    int n = 0;
    raid.spawning = true;
    spawningNow = raid;
    try {
      // Spots form rows of five with x offsets −4, −2, 0, 2, 4. Each row is 2 blocks further in z:
      // i = 7 gives (0, 2). Each spot is dropped to the surface. On the last wave at tier 4 or
      // more, slot 0 is the boss, which takes an elite's place: with 3 elites it is boss, elite,
      // elite.
      for (int i = 0; i < size; i++) {
        // Rows of five, two blocks apart.
        final BlockPos spot = surface(level, raid.edge.offset((i % 5 - 2) * 2, 0, i / 5 * 2));
        // The last wave of tier 4+ leads with a boss, then the elites.
        final int role = last && st.tier >= 4 && i == 0 ? 3 : i < raid.elites ? 1 : 0;
        final Mob mob = DungeonMobs.spawnRaider(level, st, spot, role, r, colony.id);
        if (mob != null) {
          buff(mob, st);
          raid.mobs.add(mob.getUUID());
          raid.spawned++;
          n++;
          level.sendParticles(ParticleTypes.POOF, spot.getX() + 0.5, spot.getY() + 0.5, spot.getZ() + 0.5, 8,
              0.3, 0.4, 0.3, 0.02);
        }
      }
    } finally {
      raid.spawning = false;
      spawningNow = null;
    }
    if (n > 0) {
      // wave advances only when at least one raider spawned. A failed wave is tried again.
      raid.wave++;
      raid.waveTick = now;
      // Living raiders right after the wave. This is the baseline for the one-third rule and for
      // the boss bar.
      raid.waveAlive = alive + n;
      raid.aliveNow = alive + n;
      // The first wave is announced by the landing, not here.
      if (raid.wave > 1) {
        level.playSound(null, raid.edge, SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 8.0f,
            0.6f);
        ColonyManager.announceNear(level, colony.altarPos, Component.translatable(
            "elnofen.dungeon.raid.wave", colony.displayName(), raid.wave, raid.waves, n), 2);
        LOGGER.info("elnofen: набег из подземелья #{} — волна {}/{}: вышло {} (живых {})",
            raid.dungeonId, raid.wave, raid.waves, n, raid.waveAlive);
      }
    }
    return n;
  }

  /** Colonies with enemy players or at war are spared from raids. */
  public static boolean spared(final ColonyState colony) {
    return colony.stat("enemy_players") > 0 || colony.warActive();
  }

  private static void tickFight(final ServerLevel level, final Raid raid, final DungeonState st,
      final ColonyState colony, final long now) {
    // Raids sent on request keep fighting a spared colony.
    if (spared(colony) && !raid.manual) {
      stop(level, raid, "у города враг-игрок — отряд отступил", outcome(raid.killed, raid.spawned));
      return;
    }
    // A colony falling asleep mid-fight removes its raiders.
    if (colony.asleep) {
      // The colony fell asleep mid-fight: remove the raiders and keep their number for the dormant resolution.
      raid.dormantStrength = raid.alive(level);
      // dormantStrength was counted before this, since despawn clears the mob list.
      despawn(level, raid);
      raid.phase = Phase.DORMANT;
      raid.dormantSince = now;
      LOGGER.info(
          "elnofen: набег из подземелья #{}: {} уснуло в бою, в поле {} — ждём пробуждения",
          raid.dungeonId, colony.displayName(), raid.dormantStrength);
      return;
    }
    int alive = 0;
    double nearest = Double.MAX_VALUE;
    double farthest = -1.0;
    final List<Mob> present = new ArrayList<>();
    // Iterates backwards so remove(i) does not skip the next entry.
    for (int i = raid.mobs.size() - 1; i >= 0; i--) {
      final java.util.UUID id = raid.mobs.get(i);
      final Entity e = level.getEntity(id);
      // Entries that are present but not a living Mob are dropped without counting as kills. Kills
      // are counted only by onMobDeath.
      if (e instanceof Mob mob && mob.isAlive()) {
        raid.unseenSince.remove(id);
        alive++;
        present.add(mob);
        final double d = mob.blockPosition().distSqr(colony.altarPos);
        if (d < nearest) {
          nearest = d;
          raid.vanguard = mob.blockPosition();
        }
        if (d > farthest) {
          farthest = d;
          raid.rearguard = mob.blockPosition();
        }
      } else if (e == null) {
        // Not in the level but maybe not dead (e.g. in another dimension): keep its place for UNSEEN_LIMIT.
        final long since = raid.unseenSince.computeIfAbsent(id, k -> now);
        // Counted as alive for up to 600 ticks, which keeps the raid from ending while a raider is
        // away.
        if (now - since <= UNSEEN_LIMIT) {
          alive++;
        } else {
          raid.unseenSince.remove(id);
          raid.mobs.remove(i);
        }
      } else {
        raid.unseenSince.remove(id);
        raid.mobs.remove(i);
      }
    }
    raid.aliveNow = alive;
    if (now - raid.ticketTick >= TICKET_REFRESH) {
      raid.ticketTick = now;
      // Keep the vanguard's chunks loaded, and the rearguard's when it is far behind.
      if (raid.vanguard != null) {
        addTicket(level, raid.vanguard);
      }
      // The rearguard gets a ticket only when it is more than 32 blocks from the vanguard.
      if (raid.rearguard != null && raid.vanguard != null
          && raid.rearguard.distSqr(raid.vanguard) > 32.0 * 32.0) {
        addTicket(level, raid.rearguard);
      }
      Simulation.requestLoad(level, colony);
      // Straggler hops run on the same 100-tick cadence as the tickets.
      hopStragglers(level, raid, present, colony, now);
    }
    if (now - raid.breachTick >= BREACH_REFRESH) {
      raid.breachTick = now;
      // No living raider leaves nearest at MAX_VALUE, which clears the breach.
      final boolean close = raid.vanguard != null && nearest <= BREACH_DIST * BREACH_DIST;
      raid.breach = close ? raid.vanguard : null;
      raid.breachDistSq = close ? nearest : Double.MAX_VALUE;
    }
    // Within 48 blocks of the altar (48² = 2304).
    if (alive > 0 && nearest <= REACH_DIST * REACH_DIST) {
      final ColonyRuntime rt = ColonyManager.get().runtime(colony);
      if (raid.reachedTick < 0) {
        raid.reachedTick = now;
        raid.alarmTick = now;
        // A tier-3 raid adds 5 + 6 = 11 threat, capped at 100.
        colony.threat = Math.min(100, colony.threat + 5 + 2 * raid.tier);
        ColonyManager.markDirty(level);
        // The alarm is held for 600 ticks and renewed every 100 ticks while raiders stay near the
        // altar.
        rt.mobAlarmUntil = Math.max(rt.mobAlarmUntil, now + ALARM_HOLD);
        MobAlert.reportMobs(rt, present, now);
        ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.MOBS);
        ColonyManager.get().taunt(level, colony, "horde");
        LOGGER.info(
            "elnofen: набег из подземелья #{} подошёл к {} ({} в строю)", raid.dungeonId,
            colony.displayName(), alive);
      } else if (now - raid.alarmTick >= 100) {
        raid.alarmTick = now;
        // Keep the alarm up while raiders stand near the altar.
        rt.mobAlarmUntil = Math.max(rt.mobAlarmUntil, now + ALARM_HOLD);
        MobAlert.reportMobs(rt, present, now);
        ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.MOBS);
      }
    }
    // Next wave once the current one is down to a third, or after WAVE_GAP.
    if (raid.wave < raid.waves) {
      // waveAlive 12 calls the next wave once 4 or fewer remain.
      final boolean attriable = alive * 3 <= raid.waveAlive;
      if (attriable || now - raid.waveTick >= WAVE_GAP) {
        final int n = spawnWave(level, raid, st, colony, now);
        // spawnWave has already counted the new raiders into aliveNow.
        alive = Math.max(alive, raid.aliveNow);
        // A stall is recorded only when the spawn found no room (n == 0) and nobody is left. A
        // spent tick budget (n == -1) does not start it.
        if (n <= 0 && alive <= 0) {
          // No wave could spawn and nobody is left: note when the raid stalled.
          if (n == 0 && raid.stalledSince < 0) {
            raid.stalledSince = now;
          }
        } else {
          raid.stalledSince = -1;
        }
      }
    }
    // Only the first matching end applies per tick: all waves out and none alive; stalled for 1200
    // ticks; 6000 ticks since landing; 3600 ticks since reaching the altar.
    if (alive == 0 && raid.wave >= raid.waves) {
      stop(level, raid, raid.killed > 0 ? "отряд перебит" : "отряд пропал", outcome(raid.killed, raid.spawned));
    } else if (alive == 0 && raid.stalledSince >= 0
        && now - raid.stalledSince >= LOAD_WAIT * 2) {
      stop(level, raid, "подкрепление не вышло — отряд перебит", outcome(raid.killed, raid.spawned));
    } else if (now - raid.landTick > TIMEOUT) {
      stop(level, raid, "время набега вышло — отряд отступил", outcome(raid.killed, raid.spawned));
    } else if (raid.reachedTick >= 0 && now - raid.reachedTick > FIGHT_LIMIT) {
      stop(level, raid, "бой у алтаря затянулся — отряд отступил", outcome(raid.killed, raid.spawned));
    }
  }

  /** Repelled when at least half of the spawned raiders were killed. */
  private static Outcome outcome(final int killed, final int spawned) {
    // 5 of 10 killed is REPELLED, 4 of 10 is LOST. With nothing spawned, 0 ≥ 0 gives REPELLED.
    return killed * 2 >= spawned ? Outcome.REPELLED : Outcome.LOST;
  }

  /**
   * Teleports raiders lagging more than {@link #STRAGGLER_GAP} behind the vanguard next to it,
   * unless a player is near the vanguard or the straggler.
   */
  private static void hopStragglers(final ServerLevel level, final Raid raid, final List<Mob> present,
      final ColonyState colony, final long now) {
    // At least two raiders must be present, or there is nobody to lag behind.
    if (raid.vanguard == null || present.size() < 2) {
      return;
    }
    // No hopping at all while a player is within 128 blocks of the vanguard.
    if (Expansion.playerWithin(level, raid.vanguard, PLAYER_NEAR)) {
      return;
    }
    final double vanguardDist = Math.sqrt(raid.vanguard.distSqr(colony.altarPos));
    int hopped = 0;
    for (final Mob mob : present) {
      final double d = Math.sqrt(mob.blockPosition().distSqr(colony.altarPos));
      // The gap is in distance to the altar, not to the vanguard. With the vanguard 50 blocks from
      // the altar, a raider at 95 lags by 45 and hops.
      if (d - vanguardDist < STRAGGLER_GAP) {
        continue;
      }
      if (Expansion.playerWithin(level, mob.blockPosition(), PLAYER_NEAR)) {
        continue;
      }
      BlockPos spot = ColonyManager.freeSpotNear(level, raid.vanguard, 4, true);
      // Without a free spot, hoppers fill a 3×3 grid around the vanguard. From the tenth hop on, z
      // keeps growing.
      if (spot == null) {
        // No free spot: spread around the vanguard on the surface.
        spot = surface(level, raid.vanguard.offset(hopped % 3 - 1, 0, hopped / 3 - 1));
      }
      mob.getNavigation().stop();
      mob.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
      hopped++;
    }
    if (hopped > 0 && Debug.ENABLED) {
      LOGGER.info(
          "elnofen[debug] набег из подземелья #{}: {} отставших прыгнули к авангарду {} (т {})",
          raid.dungeonId, hopped, raid.vanguard.toShortString(), now);
    }
  }

  /** Campaign boss bar: share of the fighting raiders still alive, shown to players nearby. */
  private static void tickBar(final ServerLevel level, final Campaign campaign,
      final ColonyState colony, final long now) {
    // Only raids in FIGHT count. Marching and dormant raids leave the bar unchanged.
    int alive = 0;
    int waveAlive = 0;
    for (final Raid raid : campaign.raids) {
      if (raid.phase == Phase.FIGHT) {
        alive += raid.aliveNow;
        waveAlive += raid.waveAlive;
      }
    }
    campaign.bar.setName(barTitle(level, campaign, colony));
    campaign.bar.setProgress(
        waveAlive <= 0 ? 0.0f : Mth.clamp(alive / (float) waveAlive, 0.0f, 1.0f));
    if (now - campaign.barPlayersTick >= BAR_PLAYERS_REFRESH) {
      campaign.barPlayersTick = now;
      updateBar(level, campaign, colony);
    }
  }

  private static void updateBar(final ServerLevel level, final Campaign campaign,
      final ColonyState colony) {
    // Iterates over a copy, since removePlayer changes the bar's player set.
    for (final ServerPlayer p : new ArrayList<>(campaign.bar.getPlayers())) {
      // Players who left, were removed, changed dimension or moved out of range lose the bar.
      if (p.hasDisconnected() || p.isRemoved() || p.level() != level
          || !nearCampaign(p, campaign, colony)) {
        campaign.bar.removePlayer(p);
      }
    }
    for (final ServerPlayer p : level.players()) {
      // Re-adding a player who already has the bar does not duplicate it.
      if (!p.isSpectator() && nearCampaign(p, campaign, colony)) {
        campaign.bar.addPlayer(p);
      }
    }
  }

  private static boolean nearCampaign(final ServerPlayer p, final Campaign campaign,
      final ColonyState colony) {
    final BlockPos pos = p.blockPosition();
    // Near means within 96 blocks of the altar or within 64 blocks of any raid's vanguard.
    if (pos.distSqr(colony.altarPos) <= BAR_DIST_SQ) {
      return true;
    }
    for (final Raid raid : campaign.raids) {
      if (raid.vanguard != null && pos.distSqr(raid.vanguard) <= 64.0 * 64.0) {
        return true;
      }
    }
    return false;
  }

  private static void dropBar(final Campaign campaign) {
    if (campaign.bar != null) {
      // Players are removed and the bar hidden before the reference is dropped, so no client keeps
      // it.
      campaign.bar.removeAllPlayers();
      campaign.bar.setVisible(false);
      campaign.bar = null;
    }
  }

  /** Removes the raid's mobs and chunk tickets; returns how many of the mobs were alive. */
  private static int despawn(final ServerLevel level, final Raid raid) {
    int survivors = 0;
    // Every tracked mob is discarded. Only the living ones count as survivors.
    for (final java.util.UUID id : raid.mobs) {
      if (level.getEntity(id) instanceof Mob mob) {
        if (mob.isAlive()) {
          survivors++;
          level.sendParticles(ParticleTypes.POOF, mob.getX(), mob.getY() + 0.5, mob.getZ(), 10,
              0.3, 0.5, 0.3, 0.02);
        }
        mob.discard();
      }
    }
    raid.mobs.clear();
    raid.unseenSince.clear();
    raid.aliveNow = 0;
    // Tickets are released for the last recorded vanguard, rearguard and edge.
    removeTicket(level, raid.vanguard);
    removeTicket(level, raid.rearguard);
    removeTicket(level, raid.edge);
    return survivors;
  }

  /** Stops every raid of the campaign without an outcome. */
  private static void stopCampaign(final ServerLevel level, final Campaign campaign,
      final String reason) {
    // Marks the campaign so that stop reports NONE for its total.
    campaign.aborted = true;
    for (final Raid raid : new ArrayList<>(campaign.raids)) {
      stop(level, raid, reason, Outcome.NONE);
    }
  }

  /** Ends one raid; when it was the campaign's last, the campaign is finished. */
  private static void stop(final ServerLevel level, final Raid raid, final String reason,
      final Outcome outcome) {
    final Campaign campaign = raid.campaign;
    // Does nothing for a raid already stopped or resolved dormant, so its totals are never added
    // twice.
    if (!campaign.raids.remove(raid)) {
      return;
    }
    closeDoor(level, raid);
    final int survivors = despawn(level, raid);
    // Totals are folded in before the list may become empty, so finish sees every raid.
    campaign.spawnedDone += raid.spawned;
    campaign.killedDone += raid.killed;
    campaign.maxTierDone = Math.max(campaign.maxTierDone, raid.tier);
    final ColonyState colony = ColonyManager.colony(level, raid.colonyId);
    final DungeonState st = DungeonManager.byId(level, raid.dungeonId);
    final Component dungeonName = st != null ? st.displayName()
        : Component.literal("#" + raid.dungeonId);
    if (colony != null) {
      // Removed so a raid stopped during its march is not restored after a restart.
      colony.stats.remove(KEY_MARCH + raid.dungeonId);
    }
    if (outcome == Outcome.REPELLED && st != null) {
      st.raidsRepelled++;
      DungeonManager.markDirty(level);
    }
    // In a joint assault each unit that ends while others remain is announced on its own.
    if (campaign.joint() && !campaign.raids.isEmpty() && colony != null && !colony.destroyed
        && raid.spawned > 0) {
      // Per-unit notice only while other units remain, and only for units that spawned. The last
      // unit's result goes through finish.
      ColonyManager.announceNear(level, colony.altarPos,
          Component.translatable(outcome == Outcome.REPELLED
              ? "elnofen.dungeon.raid.unit_repelled"
              : "elnofen.dungeon.raid.unit_retreated", dungeonName, raid.killed, raid.spawned),
          outcome == Outcome.REPELLED ? 3 : 1);
    }
    LOGGER.info(
        "elnofen: набег из подземелья #{} завершён: {} — {} (убито {} из {}, ушло {}, отрядов в кампании осталось {})",
        raid.dungeonId, reason,
        outcome == Outcome.REPELLED ? "отбит"
            : outcome == Outcome.LOST ? "поселение разграблено" : "без исхода",
        raid.killed, raid.spawned, survivors, campaign.raids.size());
    if (!campaign.raids.isEmpty()) {
      return;
    }
    // An aborted campaign has no outcome. A joint one is judged on the totals of all its raids. A
    // single raid keeps its own outcome.
    final Outcome total = campaign.aborted ? Outcome.NONE
        : campaign.joint() && campaign.spawnedDone > 0
            ? outcome(campaign.killedDone, campaign.spawnedDone)
            : outcome;
    finish(level, campaign, total, raid.dungeonId, dungeonName);
  }

  /** Announces the campaign result and hands out rewards or damage, unless every raid was resolved dormant. */
  private static void finish(final ServerLevel level, final Campaign campaign, final Outcome outcome,
      final int dungeonId, final Component dungeonName) {
    // Removed first, so a campaign with no raids never stays in the list.
    CAMPAIGNS.remove(campaign);
    dropBar(campaign);
    final ColonyState colony = ColonyManager.colony(level, campaign.colonyId);
    // When every raid was resolved dormant, resolveDormant has already announced the results, so
    // nothing more is given here.
    if (colony != null && !colony.destroyed && campaign.dormantDone < campaign.size) {
      final int killed = campaign.killedDone;
      final int spawned = campaign.spawnedDone;
      final int tier = campaign.maxTier();
      final boolean joint = campaign.joint();
      switch (outcome) {
        case REPELLED -> {
          colony.stat("dungeon_raids_repelled", 1);
          ColonyManager.announceAll(level.getServer(), joint
              ? Component.translatable("elnofen.dungeon.raid.joint.repelled",
                  colony.displayName(), campaign.size, killed, spawned)
              : Component.translatable("elnofen.dungeon.raid.repelled", colony.displayName(),
                  dungeonName, killed), 3);
          // A tier-3 single raid gives 18. A joint assault of 3 at tier 3 gives 30. Each player
          // also gets up to 10 for their own kills.
          final int amount = 6 + 4 * tier + (joint ? 4 * campaign.size : 0);
          for (final Map.Entry<java.util.UUID, Integer> e : campaign.playerKills.entrySet()) {
            // Only players currently in this level, not in creative or spectator mode, are
            // rewarded.
            if (!(level.getEntity(e.getKey()) instanceof ServerPlayer p)
                || p.isCreative() || p.isSpectator()) {
              continue;
            }
            PlayerProgress.award(p, RenownSource.HORDE, amount + Math.min(10, e.getValue()),
                colony);
            PlayerProgress.get(p).stat("dungeon_raids_repelled", 1);
            PlayerProgress.markDirty(level.getServer());
            ColonyManager.get().changeReputation(level, colony, p.getUUID(),
                1 + tier + (joint ? campaign.size : 0));
            Network.toast(p, Network.TOAST_FRIEND, Component.translatable("elnofen.dungeon.toast.raid_repelled"),
                Component.translatable("elnofen.dungeon.toast.raid_repelled.text",
                    colony.displayName(), e.getValue()));
            DungeonNet.send(p, new DungeonNet.S2CDungeonEvent(dungeonId, DungeonNet.EVENT_RAID_REPELLED,
                dungeonName, colony.altarPos));
          }
          ColonyManager.get().taunt(level, colony, "victory");
        }
        case LOST -> {
          colony.stat("dungeon_raids_lost", 1);
          colony.threat = Math.min(100, colony.threat + 10);
          // A lost joint assault damages two buildings, a single raid one.
          final int damaged = damageBuildings(level, colony, joint ? 2 : 1, level.getGameTime());
          ColonyManager.announceAll(level.getServer(), joint
              ? Component.translatable("elnofen.dungeon.raid.joint.lost", campaign.size,
                  colony.displayName(), damaged)
              : Component.translatable("elnofen.dungeon.raid.lost", dungeonName,
                  colony.displayName(), damaged), 2);
        }
        case NONE -> ColonyManager.announceAll(level.getServer(), Component.translatable(
            "elnofen.dungeon.raid.over", dungeonName, colony.displayName()), 0);
      }
      ColonyManager.markDirty(level);
      LOGGER.info(
          "elnofen: кампания на {} завершена: {} отрядов, {} — убито {} из {}, помогали игроков {}",
          colony.displayName(), campaign.size,
          outcome == Outcome.REPELLED ? "отбита"
              : outcome == Outcome.LOST ? "поселение разграблено" : "без исхода",
          killed, spawned, campaign.playerKills.size());
    }
  }

  /** Damages up to {@code count} random intact buildings (not the altar); returns how many. */
  private static int damageBuildings(final ServerLevel level, final ColonyState colony, final int count,
      final long now) {
    final List<Building> intact = new ArrayList<>();
    for (final Building building : colony.buildings) {
      // The altar, damaged buildings, buildings awaiting materialization and level-0 buildings are
      // never picked.
      if (building.type != BuildingType.ALTAR && building.state == Building.State.INTACT
          && !building.materializePending && building.level > 0) {
        intact.add(building);
      }
    }
    final RandomSource r = level.getRandom();
    final int n = Math.min(count, intact.size());
    for (int i = 0; i < n; i++) {
      // Removed from the pool, so no building is damaged twice.
      final Building chosen = intact.remove(r.nextInt(intact.size()));
      chosen.state = Building.State.DAMAGED;
      chosen.integrity = 0.5f;
      chosen.progress = 0;
      chosen.lastCheckTick = now;
      colony.buildingsLost++;
      ColonyEvents.post(new ColonyEvents.BuildingDamaged(colony, chosen));
    }
    return n;
  }

  /**
   * Resolves a raid on a sleeping colony without a fight: the raid's remaining strength against the colony's
   * defence plus relief. A loss costs sleeping members and damages buildings.
   */
  private static void resolveDormant(final ServerLevel level, final Raid raid,
      final DungeonState st, final ColonyState colony, final long now) {
    final Campaign campaign = raid.campaign;
    // Removed directly, without stop, so no REPELLED/LOST is counted for this raid. A later stop
    // on it does nothing.
    campaign.raids.remove(raid);
    campaign.dormantDone++;
    campaign.spawnedDone += raid.spawned;
    campaign.killedDone += raid.killed;
    campaign.maxTierDone = Math.max(campaign.maxTierDone, raid.tier);
    colony.stats.remove(KEY_MARCH + raid.dungeonId);
    closeDoor(level, raid);
    despawn(level, raid);
    // Remaining strength is the raiders alive when the colony fell asleep plus waves not yet
    // spawned. With 5 alive, wave 1 of 3 and waveSize 10: 5 + 20 = 25, so need = 25/3 + tier 3 =
    // 11.
    final int strength = raid.dormantStrength + raid.planned();
    final int need = strength / 3 + raid.tier;
    final int relief = Relief.defenceBonus(colony.id);
    final int defence = Horde.defence(colony) + relief;
    final boolean won = defence >= need;
    // Threat rises by 5 either way. A loss adds another 5.
    colony.threat = Math.min(100, colony.threat + 5);
    int deaths = 0;
    int damaged = 0;
    if (won) {
      colony.stat("dungeon_raids_repelled", 1);
      st.raidsRepelled++;
      DungeonManager.markDirty(level);
      ColonyManager.announceAll(level.getServer(), Component.translatable(
          "elnofen.dungeon.raid.dormant_repelled", colony.displayName(), st.displayName()), 3);
    } else {
      colony.stat("dungeon_raids_lost", 1);
      colony.threat = Math.min(100, colony.threat + 5);
      // Between 1 and tier deaths. With need 11 and defence 2: 9/3 = 3, capped at the tier.
      final int losses = Math.min(raid.tier, Math.max(1, (need - defence) / 3));
      for (int i = 0; i < losses; i++) {
        if (takeOne(colony, now)) {
          deaths++;
        }
      }
      // Tier 3 and up damages two buildings.
      damaged = damageBuildings(level, colony, raid.tier >= 3 ? 2 : 1, now);
      ColonyManager.announceAll(level.getServer(), Component.translatable(
          "elnofen.dungeon.raid.dormant_lost", st.displayName(), colony.displayName(),
          deaths, damaged), 2);
    }
    ColonyManager.markDirty(level);
    LOGGER.info(
        "elnofen: набег из подземелья #{} на спящее {} решён заочно: сила {} (нужно обороны {}) против {} "
            + "(подкрепление {}) — {} (погибло {}, зданий повреждено {})",
        raid.dungeonId, colony.displayName(), strength, need, defence, relief,
        won ? "отбит" : "разграблено", deaths, damaged);
    if (campaign.raids.isEmpty()) {
      // NONE is passed because this raid's result is already announced. finish only reports if
      // some raid of the campaign actually fought.
      finish(level, campaign, Outcome.NONE, raid.dungeonId, st.displayName());
    }
  }

  /** Kills one sleeping member, preferring those outside the war party; false if none are left. */
  private static boolean takeOne(final ColonyState colony, final long now) {
    // Takes the first sleeper outside the war party. If all are in it, takes the last one.
    int idx = -1;
    for (int i = 0; i < colony.dormant.size(); i++) {
      if (!colony.dormant.get(i).job().isWarParty()) {
        idx = i;
        break;
      }
    }
    if (idx < 0 && !colony.dormant.isEmpty()) {
      idx = colony.dormant.size() - 1;
    }
    if (idx < 0) {
      return false;
    }
    final MemberSnapshot snapshot = colony.dormant.remove(idx);
    colony.deadCount++;
    colony.stat("deaths", 1);
    Burials.onDormantDeath(colony, snapshot.name(), snapshot.job(), "monster", now);
    return true;
  }

  /** Counts the death of a raider of a running raid. */
  public static void onMobDeath(final ServerLevel level, final Mob mob, final DamageSource source) {
    final Raid raid = raidOf(DungeonMobs.dungeonOf(mob));
    // Only deaths of raiders still tracked by the raid count. Raiders already dropped after
    // UNSEEN_LIMIT are not counted again.
    if (raid != null && raid.mobs.remove(mob.getUUID())) {
      raid.unseenSince.remove(mob.getUUID());
      raid.killed++;
    }
  }

  /** Counts a player's kill of a raider for the campaign rewards. */
  public static void onPlayerKill(final ServerLevel level, final ServerPlayer killer,
      final LivingEntity entity) {
    final Raid raid = raidOf(DungeonMobs.dungeonOf(entity));
    if (raid != null) {
      // Kills are kept per campaign for the rewards in finish.
      raid.campaign.playerKills.merge(killer.getUUID(), 1, Integer::sum);
    }
  }

  /** A raider joining the level rejoins its raid if it is fighting; otherwise it is removed. */
  public static void onMobJoin(final ServerLevel level, final Mob mob) {
    final Raid raid = raidOf(DungeonMobs.dungeonOf(mob));
    // A raider whose raid has ended, or whose raid is not fighting, is discarded when it joins the
    // level, for example when loaded from disk.
    if (raid == null || raid.phase != Phase.FIGHT) {
      mob.discard();
      return;
    }
    // Not added twice when the same raider joins again after a chunk reload.
    if (!raid.mobs.contains(mob.getUUID())) {
      raid.mobs.add(mob.getUUID());
    }
    DungeonMobs.raiderGoals(mob);
  }

  /** Status line for all campaigns. */
  public static String status(final ServerLevel level) {
    if (CAMPAIGNS.isEmpty()) {
      return "набега нет";
    }
    final StringBuilder sb = new StringBuilder();
    final long now = level.getGameTime();
    for (final Campaign campaign : CAMPAIGNS) {
      final ColonyState colony = ColonyManager.colony(level, campaign.colonyId);
      if (sb.length() > 0) {
        sb.append("; ");
      }
      sb.append(campaign.joint() ? "совместный штурм " : "набег на ").append(
          colony != null ? colony.displayName() : "?");
      if (campaign.joint()) {
        sb.append(" (отрядов ").append(campaign.raids.size()).append('/').append(campaign.size)
            .append(", в поле ").append(campaign.alive()).append('/').append(COLONY_ALIVE_CAP)
            .append(')');
      }
      for (final Raid raid : campaign.raids) {
        sb.append("; ").append("#").append(raid.dungeonId).append(": ").append(raidStatus(level, raid, now));
      }
    }
    return sb.toString();
  }

  private static String raidStatus(final ServerLevel level, final Raid raid, final long now) {
    return switch (raid.phase) {
      // Ticks divided by 20 give seconds.
      case MARCH -> "на марше, прибытие через " + Math.max(0, raid.arriveTick - now) / 20
          + " с (" + raid.waves + " волн по " + raid.waveSize + ")";
      case LANDING -> "высадка у околицы" + (raid.edge != null ? " " + raid.edge.toShortString() : "")
          + ", ждём " + (now - Math.max(raid.dormantSince, Math.max(raid.landSince, raid.hideSince))) / 20
          + " с";
      case FIGHT -> "волна " + raid.wave + "/" + raid.waves + ", в строю " + raid.aliveNow + "/"
          + raid.spawned + ", убито " + raid.killed
          + (raid.reachedTick >= 0 ? ", у алтаря" : ", на марше")
          + (raid.breach != null ? ", прорыв " + raid.breach.toShortString() : "") + ", "
          + (now - raid.landTick) / 20 + " с";
      case DORMANT -> "поселение спит, ждём пробуждения ещё "
          + Math.max(0, DORMANT_HOLD - (now - raid.dormantSince)) / 20 + " с";
    };
  }

  /** Result of a raid or campaign. */
  private enum Outcome {
    REPELLED, LOST, NONE
  }

  /** One or more dungeon raids on the same colony. */
  public static final class Campaign {
    public final int colonyId;
    public final long formed;
    public final List<Raid> raids = new ArrayList<>();
    /** Raids ever assigned to the campaign; does not shrink as raids finish. */
    public int size;
    /** Totals of the raids that have already finished. */
    int spawnedDone;
    /**
     * Summed from raids as they finish, so the campaign totals stay complete after its raids are
     * removed.
     */
    int killedDone;
    int dormantDone;
    int maxTierDone;
    /** How many raids have landed so far. */
    int landed;
    /**
     * Set by stopCampaign. It makes the campaign's overall outcome NONE.
     */
    boolean aborted;
    /** Raiders killed per player, for the rewards. */
    final Map<java.util.UUID, Integer> playerKills = new HashMap<>();
    ServerBossEvent bar;
    /**
     * -1 so the first tickBar fills the bar's player list at once.
     */
    long barPlayersTick = -1;

    Campaign(final int colonyId, final long formed) {
      this.colonyId = colonyId;
      this.formed = formed;
    }

    public boolean joint() {
      // Uses size, not raids.size(), so a campaign stays joint after some raids have ended.
      return size >= 2;
    }

    int alive() {
      int n = 0;
      for (final Raid raid : raids) {
        n += raid.aliveNow;
      }
      return n;
    }

    int spawned() {
      int n = spawnedDone;
      for (final Raid raid : raids) {
        n += raid.spawned;
      }
      return n;
    }

    int killed() {
      int n = killedDone;
      for (final Raid raid : raids) {
        n += raid.killed;
      }
      return n;
    }

    int maxTier() {
      int t = maxTierDone;
      for (final Raid raid : raids) {
        t = Math.max(t, raid.tier);
      }
      return t;
    }
  }

  /** A raid from one dungeon on a colony. */
  public static final class Raid {
    public final int dungeonId;
    public final int colonyId;
    public final int tier;
    public final long started;
    public final long arriveTick;
    public final int waves;
    /** Raiders per wave after the first. */
    public final int waveSize;
    /** Size of the first wave, limited by the colony's population and soldiers. */
    public final int firstWaveSize;
    /** Elite raiders at the head of each wave. */
    public final int elites;
    /** Most living raiders of this raid at once. */
    public final int maxAlive;
    public final Campaign campaign;
    public final java.util.List<java.util.UUID> mobs = new ArrayList<>();
    /** When a raider was first missing from the level; after {@link #UNSEEN_LIMIT} it is dropped. */
    final Map<java.util.UUID, Long> unseenSince = new HashMap<>();
    public Phase phase = Phase.MARCH;
    /** Number of waves spawned so far. */
    public int wave;
    public int spawned;
    public int killed;
    /** Last counted living raiders; read by the boss bar and status. */
    int aliveNow;
    /**
     * -1 until the raid first comes within REACH_DIST of the altar. FIGHT_LIMIT counts from here.
     */
    public long reachedTick = -1;
    long landTick = -1;
    long landSince = -1;
    long hideSince = -1;
    long dormantSince = -1;
    long waveTick = -1;
    long stalledSince = -1;
    long ticketTick = -1;
    long alarmTick = -1;
    long breachTick = -1;
    /**
     * Living raiders right after the last wave spawned. Baseline for the one-third rule and for
     * the bar.
     */
    int waveAlive;
    int dormantStrength;
    /** Landing point on the ring around the altar. */
    BlockPos edge;
    /** Vanguard position while it is within {@link #BREACH_DIST} of the altar. */
    BlockPos breach;
    double breachDistSq = Double.MAX_VALUE;
    /** Raiders closest to and farthest from the altar. */
    BlockPos vanguard;
    BlockPos rearguard;
    boolean spawning;
    /** Raid sent on request; it does not retreat from spared colonies. */
    public boolean manual;
    /** Gate opened when raiders left the dungeon, closed again at {@link #doorCloseTick}. */
    BlockPos door;
    long doorCloseTick = -1;

    Raid(final DungeonState st, final ColonyState colony, final long started, final long arriveTick,
        final Campaign campaign) {
      this.dungeonId = st.id;
      this.colonyId = colony.id;
      this.tier = st.tier;
      this.started = started;
      this.arriveTick = arriveTick;
      this.campaign = campaign;
      // Tier is capped at 5 for the base size, and higher tiers add 1 each. Tier 3 gives 6 + 6 =
      // 12. Tier 7 gives 6 + 10 + 2 = 18, capped at 16. waves is 1 + tier/2: tier 4 gives 3.
      final int lt = Math.min(st.tier, 5);
      int waves = 1 + st.tier / 2;
      int waveSize = Math.min(16, 6 + 2 * lt + (st.tier - lt));
      // Colonies with few defenders face fewer and smaller waves.
      final int def = RaidGate.defenders(colony);
      // With 2 defenders: one wave of at most 6. With 5: at most two waves of at most 11.
      if (def < 4) {
        waves = 1;
        waveSize = Math.min(waveSize, 4 + def);
      } else if (def < 8) {
        waves = Math.min(waves, 2);
        waveSize = Math.min(waveSize, 6 + def);
      }
      this.waves = waves;
      this.waveSize = waveSize;
      // With 10 alive and 1 soldier: 2 + 5 + 2 = 9. Never below 4, never above waveSize.
      this.firstWaveSize = Math.min(this.waveSize,
          Math.max(4, 2 + colony.alive() / 2 + colony.soldiers() * 2));
      // Tier 1 gives 1 elite, tiers 4–6 give 3, tier 7 and up gives 4.
      this.elites = st.tier >= 7 ? 4 : Math.min(3, 1 + st.tier / 2);
      // Tier 3 allows 20 living at once, or fewer if Config.hordeMaxAlive is lower.
      this.maxAlive = Math.min(Config.hordeMaxAlive, 8 + 4 * st.tier);
    }

    /** Counts the living raiders by UUID. */
    public int alive(final ServerLevel level) {
      int n = 0;
      for (final java.util.UUID id : mobs) {
        if (level.getEntity(id) instanceof Mob mob && mob.isAlive()) {
          n++;
        }
      }
      return n;
    }

    /** Raiders still to come in the waves not yet spawned. */
    int planned() {
      // Before the first wave, all waves are planned. After wave 1 of 3 with waveSize 10, 20
      // remain.
      int n = wave == 0 ? firstWaveSize : 0;
      for (int w = Math.max(1, wave); w < waves; w++) {
        n += waveSize;
      }
      return n;
    }

    /** Raiders across all waves. */
    int force() {
      // With firstWaveSize 9, waveSize 12 and 3 waves: 9 + 24 = 33.
      return firstWaveSize + waveSize * (waves - 1);
    }
  }

  public enum Phase {
    MARCH, LANDING, FIGHT, DORMANT
  }

  /**
   * Walks a raider toward the target colony's altar in hops, stepping around lava and
   * teleporting it when it stays stuck.
   */
  public static final class MarchGoal extends Goal {
    /**
     * Arrived within 6 blocks (6² = 36).
     */
    private static final double ARRIVED_SQ = 36.0;
    /** Length of one march hop. */
    private static final double HOP = 32.0;
    /** Step taken when the hop point's chunk is not loaded. */
    private static final double BLIND_STEP = 8.0;
    /** Sideways offset tried when lava lies at the hop point. */
    private static final int LAVA_SIDESTEP = 8;
    /** Stuck ticks before unsticking when the mob is below the hop point. */
    private static final int STUCK_LIMIT = 100;
    /** Stuck ticks before unsticking otherwise. */
    private static final int STUCK_ANY_LIMIT = STUCK_LIMIT * 2;
    /** Stuck ticks after which the mob is moved even with a player nearby. */
    private static final int STUCK_SEEN_LIMIT = STUCK_LIMIT * 4;
    /** Ticks between path updates. */
    private static final int REPATH = 20;

    private final Mob mob;
    private BlockPos target;
    private BlockPos hop;
    private BlockPos lastPos;
    private int stuck;
    private int cooldown;
    private int repath;

    public MarchGoal(final Mob mob) {
      this.mob = mob;
      // Only MOVE is claimed, so look and targeting goals can run alongside.
      setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
      // A mob with a target fights instead of marching.
      if (mob.getTarget() != null) {
        return false;
      }
      // After every check, the next ten calls return false without looking up the raid.
      if (cooldown > 0) {
        cooldown--;
        return false;
      }
      cooldown = 10;
      if (!(mob.level() instanceof ServerLevel level)) {
        return false;
      }
      target = marchTarget(level, mob);
      return target != null && mob.blockPosition().distSqr(target) > ARRIVED_SQ;
    }

    @Override
    public boolean canContinueToUse() {
      // Stops as soon as the raid is gone, the mob gets a target, or it has arrived.
      return target != null && mob.getTarget() == null
          && raidOf(DungeonMobs.dungeonOf(mob)) != null
          && mob.blockPosition().distSqr(target) > ARRIVED_SQ;
    }

    @Override
    public void start() {
      // 0 so the first tick paths at once: --repath gives -1.
      repath = 0;
      stuck = 0;
      lastPos = null;
    }

    @Override
    public void stop() {
      target = null;
      hop = null;
      lastPos = null;
      mob.getNavigation().stop();
    }

    @Override
    public void tick() {
      if (--repath > 0) {
        return;
      }
      repath = REPATH;
      if (!(mob.level() instanceof ServerLevel level)) {
        return;
      }
      final BlockPos fresh = marchTarget(level, mob);
      // A null result keeps the old target. canContinueToUse then ends the goal once the raid is
      // gone.
      if (fresh != null) {
        target = fresh;
      }
      // stuck grows by REPATH (20) for each check on which the mob is still in the same block.
      // STUCK_LIMIT 100 is five such checks, and any movement resets it.
      final BlockPos here = mob.blockPosition();
      // Count ticks without moving.
      stuck = lastPos != null && here.distSqr(lastPos) < 1.0
          ? stuck + REPATH
          : 0;
      lastPos = here;
      // The hop point is recomputed on every path update, so it follows the mob.
      hop = waypoint(level, here, target);
      if (stuck > 0 && tryUnstick(level, here)) {
        return;
      }
      mob.getNavigation().moveTo(hop.getX() + 0.5, hop.getY(), hop.getZ() + 0.5, 1.0);
      mob.getLookControl().setLookAt(hop.getX() + 0.5, hop.getY() + 1.0, hop.getZ() + 0.5);
    }

    /** Teleports a stuck mob next to its hop point; true if it was moved. */
    private boolean tryUnstick(final ServerLevel level, final BlockPos here) {
      // A mob well below the hop point (in a pit) is moved sooner.
      final boolean below = here.getY() < hop.getY() - 2;
      // A mob more than 2 blocks below its hop point is moved after 100 ticks, otherwise after
      // 200.
      final int limit = below ? STUCK_LIMIT : STUCK_ANY_LIMIT;
      if (stuck < limit) {
        return false;
      }
      // Not in a player's sight unless stuck for very long.
      if (stuck < STUCK_SEEN_LIMIT && Expansion.playerWithin(level, here, PLAYER_NEAR)) {
        // Within 128 blocks of a player it is moved only after 400 ticks stuck.
        return false;
      }
      BlockPos spot = ColonyManager.freeSpotNear(level, hop, 3, true);
      if (spot == null) {
        // Without a free spot, the mob is put on the hop point itself.
        spot = hop;
      }
      mob.getNavigation().stop();
      mob.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
      if (Debug.ENABLED) {
        LOGGER.info("elnofen[debug] налётчик {} застрял у {} ({} т, {}) — прыгнул к {}",
          mob.getName().getString(), here.toShortString(), stuck,
          below ? "ниже кромки" : "на месте", spot.toShortString());
      }
      stuck = 0;
      lastPos = null;
      return true;
    }

    /**
     * Next point on the way to the goal: the goal itself when near, else {@link #HOP} blocks ahead on the ground,
     * a blind step when that chunk isn't loaded, or a point to the side when there is lava ahead.
     */
    private static BlockPos waypoint(final ServerLevel level, final BlockPos from, final BlockPos goal) {
      final double dx = goal.getX() - from.getX();
      final double dz = goal.getZ() - from.getZ();
      final double len = Math.sqrt(dx * dx + dz * dz);
      // Within 38 blocks, the mob heads straight for the goal.
      if (len <= HOP + 6) {
        return goal;
      }
      final double ux = dx / len;
      final double uz = dz / len;
      // 32 blocks along the direction to the goal: with the goal 100 blocks due east, the hop is
      // 32 blocks east.
      final int i = from.getX() + (int) Math.round(ux * HOP);
      final int j = from.getZ() + (int) Math.round(uz * HOP);
      // When the hop point's chunk is not loaded, the ground lookup is skipped and the mob steps 8
      // blocks at its current height.
      if (!level.hasChunk(i >> 4, j >> 4)) {
        return new BlockPos(from.getX() + (int) Math.round(ux * BLIND_STEP), from.getY(),
          from.getZ() + (int) Math.round(uz * BLIND_STEP));
      }
      final BlockPos ahead = ground(level, i, j);
      if (!lavaAt(level, ahead)) {
        return ahead;
      }
      for (final int side : new int[]{1, -1}) {
        // (−uz, ux) is perpendicular to the heading, so the two tries are 8 blocks to either side
        // of the hop point.
        final int x = i + (int) Math.round(-uz * LAVA_SIDESTEP * side);
        final int z = j + (int) Math.round(ux * LAVA_SIDESTEP * side);
        if (!level.hasChunk(x >> 4, z >> 4)) {
          continue;
        }
        final BlockPos aside = ground(level, x, z);
        if (!lavaAt(level, aside)) {
          return aside;
        }
      }
      // With lava or unloaded chunks on both sides, the hop ahead is used anyway.
      return ahead;
    }

    private static BlockPos ground(final ServerLevel level, final int x, final int z) {
      // One above the ground top, where the mob stands.
      return new BlockPos(x, TownPlanner.groundTop(level, x, z) + 1, z);
    }

    /** Lava at, below or next to the position. */
    private static boolean lavaAt(final ServerLevel level, final BlockPos pos) {
      // The block below, the block itself and its neighbours all count, so a mob is not sent onto
      // a lava edge.
      return level.getFluidState(pos.below()).is(FluidTags.LAVA)
          || level.getFluidState(pos).is(FluidTags.LAVA)
          || Hazards.adjacentLava(level, pos) != null;
    }
  }
}
