/*
 * Runs every colony on the server from one singleton. Each server tick first advances pending site
 * searches, then ticks the colonies round-robin in staggered cadence slots, and finally runs
 * relations, the horde and expansion. A colony's persistent state lives in ColonySavedData in the
 * overworld's storage. Its per-run working state (plan caches, queues, boss bar, finisher jobs,
 * claims) lives in a ColonyRuntime that is made lazily per colony id and dropped when the colony
 * is removed or the server stops. A founding moves a Founding record through candidate scanning
 * and chunk loading into found(), which places the altar, seeds stock and members and queues the
 * plaza. Event hooks for deaths, hurts, placed and broken blocks feed reputation, threat and
 * alarms, while the per-colony tick drives building completion, the finisher, roads, shutters,
 * fires, bells and taunts.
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
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.Felling;
import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.Tricks;
import ru.elnofen.core.ai.Vertical;
import ru.elnofen.core.ai.behavior.BowAttackBehavior;
import ru.elnofen.core.ai.behavior.BuildStructureBehavior;
import ru.elnofen.core.ai.behavior.CampfireBehavior;
import ru.elnofen.core.ai.behavior.EscortBehavior;
import ru.elnofen.core.ai.behavior.HerdBehavior;
import ru.elnofen.core.ai.behavior.LavaGuardBehavior;
import ru.elnofen.core.ai.behavior.MineShaftBehavior;
import ru.elnofen.core.ai.behavior.PrankBehavior;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.cult.Cult;
import ru.elnofen.core.dungeon.DungeonRaids;
import ru.elnofen.core.entity.JobCombat;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.AwarenessTracker;
import ru.elnofen.core.player.BearTraps;
import ru.elnofen.core.player.Dialog;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.RenownSource;
import ru.elnofen.core.realm.CityStyle;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.Plans;
import ru.elnofen.core.structure.StructurePlan;
import ru.elnofen.forge.AltarBlock;
import ru.elnofen.forge.Config;
import ru.elnofen.forge.Network;

/**
 * The colony mind — one manager ticking every colony.
 */
public final class ColonyManager {

  private static final Logger LOGGER = LogUtils.getLogger();

  /** The one manager of the server. */
  private static final ColonyManager INSTANCE = new ColonyManager();

  /** Site searches in progress. */
  private final List<Founding> foundings = new ArrayList<>();
  /** Rotating start index for the round-robin colony pass. */
  private int tickStart;
  /** Reused snapshot of the colony list for one tick. */
  private final List<ColonyState> tickOrder = new ArrayList<>();
  /**
   * The manager's evict cache, cleared with the rest of the statics between worlds.
   */
  private static long evictTick = Long.MIN_VALUE;
  /**
   * Together with evictTick, these let evictLiving run one entity query and reuse it for every
   * solid block placed in the same tick, in the same level, inside the same box. A different tick,
   * a different level, or a block centre outside the box triggers a new query.
   */
  private static ServerLevel evictLevel;
  private static AABB evictBox;
  private static List<LivingEntity> evictNear = List.of();
  /**
   * The current game tick exposed for helpers that have no level at hand. Refreshed every
   * {@link #tick}.
   */
  private static long gameTick = Long.MIN_VALUE;

  /** Clears every static between worlds. */
  public static void resetStatics() {
    // The evict cache goes back to its empty state first, so a new world can never match a tick or
    // level left over from the old one. Each helper call after this drops its own static state.
    evictTick = Long.MIN_VALUE;
    evictLevel = null;
    evictBox = null;
    evictNear = List.of();
    TownPlanner.resetStatics();
    Feud.resetStatics();
    Relief.resetStatics();
    Horde.resetStatics();
    Expansion.resetStatics();
    HeraldryKeeper.resetStatics();
    Alarm.resetStatics();
    Hazards.resetStatics();
    LavaGuardBehavior.resetStatics();
    Burials.resetStatics();
    Ceremonies.resetStatics();
    Relations.resetStatics();
    Storage.resetStatics();
    SiegeCleanup.resetStatics();
    Trading.resetStatics();
    Armory.resetStatics();
    Territory.resetStatics();
    Dialog.resetStatics();
    Loot.resetStatics();
    AltarBlock.resetStatics();
    JobCombat.resetStatics();
    AwarenessTracker.resetStatics();
    BearTraps.resetStatics();
    HerdBehavior.resetStatics();
    Duty.resetStatics();
    EscortBehavior.resetStatics();
    PrankBehavior.resetStatics();
    CampfireBehavior.resetStatics();
    TickProfile.reset();
    // Long.MIN_VALUE means no tick has been seen yet; gameTick() returns it until the first tick
    // of the next world runs.
    gameTick = Long.MIN_VALUE;
    LogGuard.resetStatics();
    Balance.resetStatics();
    Sentinels.resetStatics();
    Vertical.resetStatics();
    Tricks.resetStatics();
    BowAttackBehavior.resetStatics();
    // ServerStopped is posted last, after every helper above has been reset, so listeners run
    // against cleared state.
    Portcullis.clearAll();
    // Tell listeners the server stopped.
    ColonyEvents.post(new ColonyEvents.ServerStopped());
  }

  /**
   * The game tick last seen by {@link #tick}, for code that has no level to ask the counter from.
   */
  public static long gameTick() {
    // Returns Long.MIN_VALUE before the first tick of a world has run, and again after
    // resetStatics.
    return gameTick;
  }

  /**
   * The constructor is private so INSTANCE stays the only manager; all per-run state hangs off it
   * and is emptied in onServerStopping.
   */
  private ColonyManager() {}

  /** The one manager. */
  public static ColonyManager get() {
    return INSTANCE;
  }

  // ---- Lifecycle -----------------------------------------------------------

  /** Loads the colonies once the server has started. */
  public void onServerStarted(MinecraftServer server) {
    // The saved data is read from the overworld's storage on first access.
    ColonySavedData data = data(server);
    LOGGER.info("elnofen: цивилизация загружена: {}", data.summary());
    WorldEdge.sync(server, data);
  }

  /**
   * Drops everything held for this server run, so nothing carries over into the next world. The
   * saved data itself is written by the server afterwards.
   */
  public void onServerStopping() {
    for (ColonyRuntime rt : runtimes.values()) {
      // Only the boss bars are emptied here: rt.clear() would also wipe the colony's saved roster.
      if (rt.bossBar != null) {
        rt.bossBar.removeAllPlayers();
        rt.bossBar = null;
      }
    }
    // Runtimes are dropped only after their boss bars are emptied, so no bar keeps players. The
    // next world rebuilds each runtime on first use through runtime().
    runtimes.clear();
    shutterFlipSince.clear();
    foundings.clear();
    tickOrder.clear();
    // tickStart goes back to zero so the round-robin restarts at the first colony of the next
    // world.
    tickStart = 0;
    // A new world starts its game time low again, so the soldier cache must not outlive this one.
    soldiersCheckTick = -1L;
    soldiersCached = false;
    // resetStatics ends by posting ServerStopped, so that event fires once every per-run field
    // above is already cleared.
    resetStatics();
  }

  /** A player joined: the balance follows the new count of non-spectators at once. */
  public void onPlayerJoin(ServerPlayer player) {
    // Passing null as the leaving player counts everyone on the player list, the joining player
    // included.
    Balance.updateOnlinePlayers(humansOnline(player.level().getServer(), null));
  }

  /** A player left: off every colony's boss bar, and out of the balance's count. */
  public void onPlayerLeave(ServerPlayer player) {
    // Every runtime's bar is asked to drop the player, so no bar keeps a disconnected player until
    // the next once-a-second refresh.
    for (ColonyRuntime rt : runtimes.values()) {
      if (rt.bossBar != null) {
        rt.bossBar.removePlayer(player);
      }
    }
    // The leaving player is still on the player list while the event runs.
    Balance.updateOnlinePlayers(humansOnline(player.level().getServer(), player));
  }

  /** Non-spectators online, not counting {@code leaving}. */
  private static int humansOnline(MinecraftServer server, ServerPlayer leaving) {
    // The leaving player is matched by identity and skipped while still listed. Example: four
    // players, one a spectator and one leaving, gives 2.
    int humans = 0;
    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
      if (p != leaving && !p.isSpectator()) {
        humans++;
      }
    }
    return humans;
  }

  // ---- Colonies and their runtime ------------------------------------------

  /** The civilization's saved data; it lives in the overworld's storage. */
  public static ColonySavedData data(MinecraftServer server) {
    // computeIfAbsent on the overworld storage makes the overworld the single home of the data,
    // whatever level the caller holds; later calls get the same instance back.
    return server.overworld().getDataStorage().computeIfAbsent(ColonySavedData.TYPE);
  }

  /** Marks the saved data changed, so the server writes it. */
  public static void markDirty(ServerLevel level) {
    // This goes through data(...) so the dirty flag lands on the overworld's copy even when the
    // caller passes another level.
    data(level.getServer()).setDirty();
  }

  /** Whether the chunk holding {@code pos} is loaded; nothing is loaded by asking. */
  public static boolean isLoaded(ServerLevel level, BlockPos pos) {
    // Shifting right by 4 turns block coordinates into chunk coordinates. The arithmetic shift
    // floors, so x = -1 gives chunk -1 and x = 17 gives chunk 1. hasChunk only reports loaded
    // chunks.
    return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
  }

  /** All colonies; colonies exist only in the overworld, so other levels have none. */
  public static List<ColonyState> colonies(ServerLevel level) {
    // Nether and End callers get an immutable empty list, so loops over colonies do nothing there.
    if (level.dimension() != Level.OVERWORLD) {
      return List.of();
    }
    // This is the saved data's live list, not a copy: removals made by removeColony or reseed show
    // up here at once.
    return data(level.getServer()).colonies;
  }

  /** The colony with this id, or null. */
  public static ColonyState colony(ServerLevel level, int id) {
    if (level.dimension() != Level.OVERWORLD) {
      return null;
    }
    // Looks the id up in the saved data; for an id with no colony it returns whatever byId yields
    // for it.
    return data(level.getServer()).byId(id);
  }

  /** The world's capital (see {@link ColonySavedData#capital}), or null. */
  public static ColonyState capital(ServerLevel level) {
    if (level.dimension() != Level.OVERWORLD) {
      return null;
    }
    return data(level.getServer()).capital();
  }

  /** The colony whose altar is nearest to {@code pos}, at any distance; null when there is none. */
  public static ColonyState nearestColony(ServerLevel level, BlockPos pos) {
    // Double.MAX_VALUE squared overflows to infinity, so every colony passes the distance test and
    // the plain nearest one wins.
    return nearestColony(level, pos, Double.MAX_VALUE);
  }

  /**
   * The colony whose altar is nearest to {@code pos} and at most {@code radius} blocks from it,
   * measured flat (Y ignored); null when none is that close. Destroyed and sleeping colonies count.
   */
  public static ColonyState nearestColony(ServerLevel level, BlockPos pos, double radius) {
    ColonyState nearest = null;
    // The radius is squared once and compared against squared flat distances, so no square root is
    // taken per colony. Example: radius 64 gives 4096; an altar 50 east and 30 south gives 3400,
    // which qualifies and lowers best to 3400.
    double best = radius * radius;
    for (ColonyState colony : colonies(level)) {
      double d = Balance.flatDistSqr(pos, colony.altarPos);
      // With '<=', a later colony in the list at exactly the same distance replaces the earlier
      // one.
      if (d <= best) {
        best = d;
        nearest = colony;
      }
    }
    return nearest;
  }

  /**
   * The villager's colony, looked up by its colony id. The answer is cached on the villager for
   * the current tick; null without a colony or off the server.
   */
  public static ColonyState colonyOf(WarVillager villager) {
    int id = villager.getColonyId();
    // An id of zero or below means no colony. A villager whose level is not a ServerLevel also
    // gets null, since only the server holds the saved data.
    if (id <= 0 || !(villager.level() instanceof ServerLevel level)) {
      return null;
    }
    long now = level.getGameTime();
    // A stale cache holds tick -1, which never matches.
    if (villager.colonyCacheTick() == now) {
      return villager.cachedColony();
    }
    ColonyState colony = colony(level, id);
    // Null results are cached as well, so a villager whose colony is gone costs at most one byId
    // lookup per tick.
    villager.cacheColony(colony, now);
    return colony;
  }

  /** The colony's working state for this server run, made on first use; never null. */
  public ColonyRuntime runtime(ColonyState colony) {
    // Keyed by colony id. computeIfAbsent builds the runtime from the ColonyState on first use, so
    // every caller in a run shares one instance per colony.
    return runtimes.computeIfAbsent(colony.id, id -> new ColonyRuntime(colony));
  }

  /** Forgets a removed colony's working state, boss bar included, and what helpers keep by its id. */
  private void dropRuntime(int colonyId) {
    // clear() and dropPlans() run only when a runtime existed. The shutter timer and the Tricks
    // and Vertical entries for the id are dropped either way.
    ColonyRuntime rt = runtimes.remove(colonyId);
    if (rt != null) {
      rt.clear();
      rt.dropPlans();
    }
    shutterFlipSince.remove(colonyId);
    Tricks.forget(colonyId);
    Vertical.forget(colonyId);
  }

  /**
   * A dormant member whose body is still alive in the world takes that body back: the snapshot
   * leaves the dormant list and the villager is a member again.
   */
  void reclaimDormant(ServerLevel level, ColonyState colony, WarVillager villager) {
    UUID id = villager.getUUID();
    // Removing by UUID takes out every dormant copy of this villager. invalidateAlive makes the
    // next aliveMembers call include the reclaimed body, and applyGear equips it for the colony.
    colony.dormant.removeIf(snap -> snap.uuid().equals(id));
    villager.setColonyId(colony.id);
    colony.addMember(id);
    runtime(colony).invalidateAlive();
    villager.applyGear(colony);
  }

  // ---- Tick ----------------------------------------------------------------

  /**
   * The server tick: foundings, every colony in turn, then relations, the horde and expansion.
   */
  public void tick(MinecraftServer server) {
    // Time is read from the overworld, where all colonies live. gameTick is published before
    // anything else runs, so helpers called later in this tick see the current value.
    ServerLevel overworld = server.overworld();
    long gameTime = overworld.getGameTime();
    gameTick = gameTime;
    // Starts this tick's shared work budget, which the take and spend calls further down draw
    // from.
    TickBudget.reset(gameTime);

    // Every five seconds: let the balance follow how many non-spectators are online.
    if (gameTime % 100L == 0L) {
      Balance.updateOnlinePlayers(humansOnline(server, null));
    }
    // Drive pending altar block restorations.
    ru.elnofen.forge.AltarBlock.tickRestores(overworld, gameTime);
    // Site searches tick before the colonies.
    if (!foundings.isEmpty()) {
      tickFoundings(overworld, gameTime);
    }
    Ruins.tick(overworld, gameTime);
    // Fetched after Ruins.tick and the foundings, so the founding check below sees any change they
    // made.
    ColonySavedData data = data(server);
    // A save that failed to load founds nothing.
    if (!data.founded && !data.loadFailed && gameTime % 200L == 0L && !capitalFoundingPending()) {
      // The world's first colony is founded around a player.
      ServerPlayer holder = foundingAnchor(overworld);
      // With no eligible player there is no search this round; the next 200-tick mark tries again.
      if (holder != null) {
        startFounding(overworld, holder.blockPosition(), holder.getUUID(),
            Balance.siteMinDistance(), Balance.siteMaxDistance(), 0);
      }
    }
    if (data.colonies.isEmpty()) {
      // No colony — still close the tick's meter.
      TickProfile.flush(gameTime);
      return;
    }

    // Boss bars once a second.
    if (gameTime % 20L == 0L) {
      updateBossBars(server, data);
    }

    // Colonies tick round-robin from a rotating start. Each id is resolved fresh, so a colony
    // removed or replaced earlier in the same pass is skipped.
    List<ColonyState> order = tickOrder;
    // tickOrder is a reused list that is refilled each tick instead of allocated. It is a
    // snapshot, so colonies added or removed during the pass do not disturb the iteration.
    order.clear();
    order.addAll(data.colonies);
    // floorMod keeps the start index valid even after tickStart wraps into negative numbers.
    // Example: 3 colonies and tickStart 7 start at index 1, giving the order 1, 2, 0; the next
    // tick starts at index 2.
    int startAt = order.isEmpty() ? 0 : Math.floorMod(tickStart++, order.size());
    long colonyPhase = TickProfile.start();
    for (int i = 0; i < order.size(); i++) {
      ColonyState stub = order.get((startAt + i) % order.size());
      ColonyState colony = data.byId(stub.id);
      if (colony != stub) {
        // Removed earlier in this pass or replaced by a different colony.
        continue;
      }
      tickColony(overworld, colony, gameTime);
    }
    TickProfile.end("колонии", colonyPhase);
    // Re-snapshot: colonies created/removed by the first sweep keep the second in sync.
    order.clear();
    order.addAll(data.colonies);
    // Relations run on every 100th tick with offset 7, so they do not land on the 0 marks used by
    // the balance refresh, the founding check and the boss bars.
    if (gameTime % 100L == 7L) {
      colonyPhase = TickProfile.start();
      Relations.tickAll(overworld, order, gameTime);
      TickProfile.end("отношения", colonyPhase);
    }
    colonyPhase = TickProfile.start();
    // The horde gets the fresh list every server tick, including destroyed and sleeping colonies;
    // any filtering happens inside Horde.
    Horde.tick(overworld, order, gameTime);
    TickProfile.end("мор", colonyPhase);
    // Once a second: expansion search, frontier and feuds.
    if (gameTime % 20L == 2L) {
      colonyPhase = TickProfile.start();
      Expansion.tickSearchFast(overworld, gameTime);
      Frontier.tickFast(overworld);
      Feud.tickFast(overworld);
      TickProfile.end("расселение", colonyPhase);
    }
    // The list is emptied so it holds no colony references between ticks.
    order.clear();
    // Close the tick's meter.
    TickProfile.flush(gameTime);
  }

  // ---- Founding ------------------------------------------------------------

  /**
   * A random player to found the first colony around, preferring players clear of every colony.
   */
  private static ServerPlayer foundingAnchor(ServerLevel level) {
    List<ServerPlayer> open = new ArrayList<>();
    List<ServerPlayer> any = new ArrayList<>();
    // A player counts as open when no colony altar lies within twice the maximum site distance,
    // measured flat. Example: a siteMaxDistance of 200 gives 400 blocks.
    double buried = Balance.siteMaxDistance() * 2.0;
    for (ServerPlayer p : level.players()) {
      // Spectators and removed players join neither pool.
      if (p.isSpectator() || p.isRemoved()) {
        continue;
      }
      any.add(p);
      if (nearestColony(level, p.blockPosition(), buried) == null) {
        open.add(p);
      }
    }
    // Players clear of every colony come first; when there are none, any present player will do.
    List<ServerPlayer> pool = open.isEmpty() ? any : open;
    // The pick uses the level's random source; the result is null only when no eligible player is
    // in the level.
    return pool.isEmpty() ? null : pool.get(level.getRandom().nextInt(pool.size()));
  }

  /** Whether a capital founding is already in progress. */
  private boolean capitalFoundingPending() {
    // Only CAPITAL searches count here; village and realm searches may run alongside the automatic
    // founding check.
    for (Founding f : foundings) {
      if (f.kind == ColonyState.Kind.CAPITAL) {
        return true;
      }
    }
    return false;
  }

  // ---- Per-colony tick -----------------------------------------------------

  /** One colony's tick in cadence tiers ({@code colony.id} offsets spread the load). */
  private void tickColony(ServerLevel level, ColonyState colony, long gameTime) {
    ColonyRuntime runtime = runtime(colony);
    // seq shifts game time by seven ticks per colony id, so colonies with different ids reach each
    // modulo slot on different server ticks. Example: id 3 adds 21, so the seq % 20 == 0 gate
    // opens when gameTime % 20 == 19.
    long seq = gameTime + colony.id * 7L;

    if (seq % 20L == 0L) {
      // Both flags are read once per second and then drive the vertical tracking, the load
      // request, the idle clock and the sleep decision below.
      boolean playerNear = Simulation.playerNear(level, colony, Balance.activeRadius());
      boolean wantLoaded = Simulation.isActive(level, colony);
      // Cached for helpers that run outside this check.
      runtime.playerNear = playerNear;
      if (playerNear && !colony.destroyed) {
        Simulation.trackVertical(level, colony, runtime, gameTime);
      }
      if (playerNear && !wantLoaded) {
        // A player is near: ask for the colony to be loaded.
        Simulation.requestLoad(level, colony);
      }

      // First check: start the idle clock now.
      if (runtime.lastPlayerNearTick < 0) {
        runtime.lastPlayerNearTick = gameTime;
      }

      if (wantLoaded) {
        // lastActiveTick is stamped whenever Simulation reports the colony active, with or without
        // a player nearby.
        colony.lastActiveTick = gameTime;
        // A player nearby, or a colony not held awake by a block reason, resets the idle clock.
        if (playerNear || runtime.sleepBlockedSince < 0) {
          runtime.lastPlayerNearTick = gameTime;
        }
        // A colony put to sleep by force stays asleep until forcedSleepUntil, even while it is
        // active.
        if (colony.asleep && gameTime >= runtime.forcedSleepUntil) {
          Simulation.wake(level, colony, gameTime);
        }
      }

      // An unloaded colony with no live members falls asleep sooner.
      boolean isEmptyColony =
          !playerNear && !wantLoaded && !colony.asleep && aliveMembers(level, colony).isEmpty();
      // Example: with a sleep delay of 6000 ticks, an empty, unloaded, awake colony with no living
      // member uses min(6000, 400) = 400, so it sleeps after 20 seconds idle.
      long effectiveSleepDelay =
          isEmptyColony ? Math.min(Balance.sleepDelay(), 400L) : Balance.sleepDelay();
      // The whole sleep decision runs only when dormant simulation is on and the idle clock,
      // lastPlayerNearTick, has run for the delay.
      if (!colony.asleep && Balance.dormantSimulation()
          && gameTime - runtime.lastPlayerNearTick >= effectiveSleepDelay) {
        // A reason from sleepBlockReason keeps the colony awake, but only for a limited time.
        String blockedReason = sleepBlockReason(level, colony, gameTime);
        // An assault expedition may hold sleep off ten times longer.
        Guild.Expedition expedition = runtime.expedition;
        // Example: a reason first seen at tick 10000 under the normal 3600 grace keeps the colony
        // awake through tick 13599. At tick 13600 the test fails and the last branch puts the
        // colony to sleep, logging the timeout.
        long sleepGrace = expedition != null && expedition.assault()
            ? 36000L : 3600L;
        if (blockedReason != null
            && (runtime.sleepBlockedSince < 0
                || gameTime - runtime.sleepBlockedSince < sleepGrace)) {
          // Only the first tick of a blocked stretch stamps its start and logs; later ticks just
          // refresh the reason text and keep asking for the colony to be loaded.
          if (runtime.sleepBlockedSince < 0) {
            runtime.sleepBlockedSince = gameTime;
            LOGGER.info("elnofen: {} не засыпает: {}", colony, blockedReason);
          }
          runtime.sleepBlockReason = blockedReason;
          Simulation.requestLoad(level, colony);
        } else if (blockedReason == null && runtime.sleepBlockedSince >= 0 && wantLoaded) {
          // The block reason passed: the idle clock starts again from now.
          runtime.sleepBlockedSince = -1;
          runtime.sleepBlockReason = null;
          // Restarting the idle clock means the full sleep delay has to pass again before the next
          // attempt.
          runtime.lastPlayerNearTick = gameTime;
        } else {
          // A block reason still present here has outlasted its limit.
          if (blockedReason != null) {
            LOGGER.info("elnofen: {} засыпает по таймауту блокировки ({})",
                colony, blockedReason);
          }
          // This branch is reached in three cases: no reason and no pending block; a reason that
          // ended while the colony is not active; or a reason past its grace. In each case the
          // block state is cleared before Simulation.sleep.
          runtime.sleepBlockedSince = -1;
          runtime.sleepBlockReason = null;
          Simulation.sleep(level, colony, gameTime);
        }
      } else if (runtime.sleepBlockedSince >= 0) {
        // The colony is no longer due to sleep: drop the block state.
        runtime.sleepBlockedSince = -1;
        runtime.sleepBlockReason = null;
      }
    }

    // Trips on the road advance once a second.
    if (seq % 20L == 0L && !colony.trips.isEmpty()) {
      // These run before the sleep return below, so trips on the road keep moving for sleeping
      // colonies too.
      ShadowMarch.tick(level, colony, gameTime);
    }
    // Sentinels every 40 ticks, asleep or awake.
    if (TickSlots.every(gameTime, colony.id * 7, 40)) {
      // Uses the same per-id offset of seven ticks as seq, on a 40-tick period.
      ru.elnofen.core.colony.Sentinels.tick(level, colony, gameTime);
    }

    if (colony.asleep) {
      // A sleeping colony only gets the dormant simulation, every 100 seq ticks; everything below
      // needs awake villagers.
      if (seq % 100L == 0L) {
        Simulation.tickDormant(level, colony, gameTime);
      }
      return; // no villager work while asleep
    }

    // Requeue pending buildings once after waking.
    if (!runtime.pendingScanned) {
      // The flag is set before requeuePending runs, so the scan happens once until something
      // clears the flag again. found() sets it at founding, because a new colony queues its own
      // plaza.
      runtime.pendingScanned = true;
      requeuePending(colony, runtime);
    }

    // The heaviest work bucket: clearing queue and live simulation.
    long simPhase = TickProfile.start();
    if (!runtime.clearingQueue.isEmpty()) {
      // The clearing queue is worked before the awake simulation, and both fall in the same
      // profile bucket.
      tickClearing(level, colony, runtime, gameTime);
    }
    Simulation.tickAwake(level, colony, gameTime);
    TickProfile.end("симуляция", simPhase);
    if (colony.destroyed) {
      // A destroyed colony runs only the fury logic after the simulation; none of the services
      // further down apply to it.
      tickFury(level, colony, gameTime);
      return;
    }

    tickHorn(level, colony);
    Economy.tickAltar(colony, gameTime);
    WarMachine.decayThreat(colony, gameTime);

    // Once a second: the war machine.
    if (seq % 20L == 0L) {
      simPhase = TickProfile.start();
      WarMachine.watch(level, colony, gameTime);
      WarMachine.tick(level, colony, aliveMembers(level, colony), gameTime);
      TickProfile.end("война", simPhase);
    }
    if (seq % 40L == 0L) {
      // Altar healing runs every 40 seq ticks, which is every two seconds.
      healAtAltar(level, colony);
    }

    // Every 100 ticks: the altar check and the colony's central decisions.
    if (TickSlots.every(gameTime, colony.id * 7, 100)) {
      simPhase = TickProfile.start();
      // The altar block is gone and could not be restored: the colony falls.
      if (isLoaded(level, colony.altarPos)
          && !level.getBlockState(colony.altarPos).is(WarPlatform.ALTAR_BLOCK.get())
          && !AltarBlock.tryRestore(level, colony, gameTime)) {
        onAltarDestroyed(level, colony, gameTime);
        return;
      }
      if (isLoaded(level, colony.altarPos)) {
        AltarBlock.syncState(level, colony);
      }
      // Drop expired blacklist entries.
      if (!colony.blacklist.isEmpty()) {
        // An entry whose expiry tick is already past is removed; one expiring exactly on this tick
        // survives the pass.
        colony.blacklist.values().removeIf(until -> until < gameTime);
      }
      // Pending materializations are requeued only while the colony has no materialize work and no
      // clearing, so a job in progress is not queued twice.
      if (!runtime.hasMaterializeWork() && runtime.clearingQueue.isEmpty()) {
        requeuePending(colony, runtime);
      }
      // One alive list is fetched and shared by every central decision below. pruneMembers runs
      // first, so colony.members is already trimmed of long-missing ids when Strategy, Garrison
      // and JobAssigner run.
      List<WarVillager> members = aliveMembers(level, colony);
      updateRespawnPos(level.getServer(), colony);
      pruneMembers(level, colony, members);
      Strategy.tick(level, colony, members, gameTime);
      Garrison.tick(level, this, colony, gameTime);
      JobAssigner.assign(colony, members, gameTime);
      GuardPosts.assign(level, colony, members, gameTime);
      Realm.tick(level, colony, members, gameTime);
      Cult.tickColony(level, colony, members, gameTime);
      // Re-apply gear every 400 ticks.
      if (TickSlots.every(gameTime, colony.id * 7, 400)) {
        for (WarVillager villager : members) {
          villager.applyGear(colony);
        }
      }
      tickEpoch(level, colony, gameTime);
      Economy.tickGathering(level, colony, members, gameTime);
      // tryRecruit gets colony.alive(), the colony's own count, and not the size of the list
      // above.
      tryRecruit(level, colony, colony.alive(), gameTime);
      tickResearch(level, colony, members, gameTime);
      TickProfile.end("сотый тик", simPhase);
    }

    // Every 100 ticks, offset by 50: town plan and construction.
    if (TickSlots.every(gameTime, colony.id * 7 + 50, 100)) {
      simPhase = TickProfile.start();
      List<WarVillager> members = aliveMembers(level, colony);
      // ensure keeps a town plan in place. BuildPlanner.plan then runs only while seq %
      // planInterval(true) is below 100, a 100-tick window at the start of each interval.
      colony.townPlan.ensure(level, colony, runtime, gameTime);
      if (seq % Balance.planInterval(true) < 100L
          && BuildPlanner.plan(level, colony, colony.alive(), gameTime)) {
        markDirty(level);
      }
      WarMachine.maybePlanCamp(level, colony, gameTime);
      Frontier.debug(level, colony, members, gameTime);
      if (Debug.ENABLED) {
        LOGGER.info("elnofen[debug] {}: {}", colony, colony.townPlan.debug(colony, runtime, gameTime));
      }
      // Colony health line for debugging.
      if (Debug.ENABLED) {
        LOGGER.info("elnofen[debug] {}: эпоха {} (до следующей: {}) еда {}/{} дерево {}/{} брёвен {} скан={} лес={} источник еды={} стройки {} цель={} сон-блок={} жителей {}",
            colony, epoch(level, colony), Epoch.missing(colony, satellites(level, colony)),
            colony.get(Resource.FOOD), colony.cap(Resource.FOOD),
            colony.get(Resource.WOOD), colony.cap(Resource.WOOD),
            Forest.known(colony), Forest.sinceScan(colony, gameTime),
            Forest.found(colony), !Economy.noFoodSource(colony),
            colony.buildQueue(), colony.researching,
            runtime.sleepBlockReason != null
                ? runtime.sleepBlockReason + " (" + (gameTime - runtime.sleepBlockedSince) + " т)"
                : "нет", members.size());
      }
      // The forest's own line, every 600 ticks.
      if (Debug.ENABLED && (seq + 50L) % 600L == 0L) {
        LOGGER.info("elnofen[debug] {}: {}", colony,
            Forest.debugLine(level, colony, members, gameTime));
      }
      // The finisher runs last in the construction slot, after the planner may have queued new
      // buildings.
      tickFinisher(level, colony, runtime, gameTime);
      TickProfile.end("стройка", simPhase);
    }

    // Slot 11: fortification integrity.
    if (seq % 50L == 11L) {
      simPhase = TickProfile.start();
      // healOverlaps acts only once per runtime; tickIntegrity surveys at most one building per
      // call.
      healOverlaps(colony, runtime);
      tickIntegrity(level, colony, gameTime);
      TickProfile.end("целостность", simPhase);
    }
    // Firefighting once a second, twice a second while a fire is being fought.
    if (seq % 20L == 3L || (runtime.fireSince >= 0 && seq % 10L == 3L)) {
      simPhase = TickProfile.start();
      Firefighting.tick(level, colony, runtime, gameTime);
      TickProfile.end("пожары", simPhase);
    }
    // Slot 7: mobs.
    if (seq % 20L == 7L) {
      simPhase = TickProfile.start();
      MobAlert.tick(level, colony, runtime, gameTime);
      TickProfile.end("мобы", simPhase);
    }

    // One profile bucket for all the services below.
    simPhase = TickProfile.start();
    // Slot 21: tension.
    if (seq % 50L == 21L) {
      Tension.tick(level, colony, runtime, gameTime);
    }
    // Slot 17: the noon bell.
    if (seq % 50L == 17L) {
      tickNoonBell(level, colony, runtime);
    }
    // Slot 43: daily life.
    if (seq % 50L == 43L) {
      tickDayLife(level, colony, runtime);
    }
    // Slot 23: plaza fires.
    if (seq % 50L == 23L) {
      tickPlazaFires(level, colony, runtime);
    }
    // Slot 33: shutters.
    if (seq % 50L == 33L) {
      tickShutters(level, colony, runtime);
    }
    // Slot 39: the rare tick of the portcullis.
    if (seq % 50L == 39L) {
      tickPortcullis(level, colony, runtime);
    }
    // Portcullis.tick is called on every awake tick, unlike tickPortcullis, which moves the bars
    // only in its 50-tick slot.
    Portcullis.tick(level, colony, runtime, gameTime);
    // Slot 27: beacons.
    if (seq % 50L == 27L) {
      tickBeacons(level, colony, runtime);
    }
    // Colony terrain, once a second.
    if (seq % 20L == 15L) {
      runtime.terrain(colony).tick(level);
    }
    // Lighting every 5 seconds.
    if (seq % 100L == 19L) {
      Lighting.tick(level, colony, runtime, gameTime);
    }
    // The regrowth of mine veins, every 5 seconds — see MineShaftBehavior.
    if (seq % 100L == 41L) {
      MineShaftBehavior.regrowVeins(level, runtime, gameTime);
    }
    // Once every 10 sec: ruin marks (see RuinMarks).
    if (seq % 200L == 27L) {
      RuinMarks.tick(level, colony, runtime, gameTime);
    }
    // Litter every half minute.
    if (seq % 600L == 33L) {
      Litter.tick(level, colony, runtime, gameTime);
    }
    // Ground keeping every half minute.
    if (seq % 600L == 13L) {
      GroundKeeper.tick(level, colony, runtime, gameTime);
    }
    // Doors every 10 sec (see DoorKeeper).
    if (seq % 200L == 29L) {
      DoorKeeper.tick(level, colony, runtime, gameTime);
    }
    // Overgrowth every 10 sec.
    if (seq % 200L == 31L) {
      Overgrowth.tick(level, colony, runtime, gameTime);
    }
    // Decor every 15 sec.
    if (seq % 300L == 47L) {
      DecorKeeper.tick(level, colony, runtime, gameTime);
    }
    // Heraldry every 5 sec.
    if (seq % 100L == 61L) {
      ru.elnofen.core.colony.HeraldryKeeper.tick(level, colony, runtime, gameTime);
    }
    // Style once a minute.
    if (seq % 1200L == 61L) {
      ru.elnofen.core.colony.StyleKeeper.tick(level, colony, gameTime);
    }
    // Intruders every 10 sec (see Intruders).
    if (seq % 200L == 53L) {
      Intruders.tick(level, colony, runtime, gameTime);
    }
    // Roads every 20 sec.
    if (seq % 400L == 37L) {
      tickRoads(level, colony, runtime, gameTime);
    }
    TickProfile.end("службы", simPhase);

    // The forest and the leaves of felled trees — see Forest / Felling.
    simPhase = TickProfile.start();
    // Forest and leaf upkeep are called on every tick of an awake, standing colony.
    Forest.tick(level, colony, runtime, gameTime);
    Felling.tickLeaves(level, runtime, gameTime);
    TickProfile.end("лес", simPhase);
  }

  /**
   * Starts the site search for the world's capital. Returns a status message for the caller.
   */
  public String startFounding(ServerLevel level, BlockPos origin, UUID owner, int minDistance,
      int maxDistance, int attempt) {
    ColonySavedData data = data(level.getServer());
    // A world holds one capital. Once data.founded is set, or while a capital search is queued,
    // the call only returns a message.
    if (data.founded) {
      return "elnofen: поселение в этом мире уже основано";
    }
    for (Founding f : foundings) {
      if (f.kind == ColonyState.Kind.CAPITAL) {
        return "elnofen: поиск площадки уже идёт";
      }
    }
    // The search starts 100 ticks from now, using SiteFinder candidates in the given distance
    // band. The attempt number becomes the founding's generation.
    foundings.add(new Founding(SiteFinder.candidates(origin, level.getRandom(), minDistance, maxDistance),
        owner, origin, minDistance, maxDistance, attempt, level.getGameTime() + 100L,
        ColonyState.Kind.CAPITAL, 0));
    return "elnofen: ищу площадку для поселения...";
  }

    /**
     * Rounds of candidates a search may run before it gives up or, for a capital, settles on a
     * flat spot.
     */
    private static final int FOUNDING_RETRY_LIMIT = 3;
    /**
     * A forested site scoring at least this much is taken at once, without scanning the remaining
     * candidates.
     */
    private static final int FOUNDING_GOOD_SCORE = 40;


    /**
     * Founds the capital around a chosen point. The point needs a 160-block margin from the world
     * edge, any queued capital search is replaced, and the scan starts this tick. With
     * forceFallback set, an exhausted list still ends in a forestless site or a flat spot at the
     * point.
     */
    public String foundHere(ServerLevel level, BlockPos pos, UUID ruler) {
        ColonySavedData data = data(level.getServer());
        if (data.founded) {
            return "elnofen: поселение в этом мире уже основано";
        }
        if (!WorldEdge.inside(level, pos, 160)) {
            return "elnofen: точка " + pos.toShortString() + " у самого края мира (нужен запас "
                + 160 + " блоков) — поселение здесь не основать";
        }
        foundings.removeIf(f -> f.kind == ColonyState.Kind.CAPITAL);
        Founding f = new Founding(hereCandidates(pos), ruler, pos, 0, 0, 0, level.getGameTime(),
            ColonyState.Kind.CAPITAL, 0);
        f.forceFallback = true;
        foundings.add(f);
        return "elnofen: ищу площадку у " + pos.toShortString()
            + " — поселение будет основано через несколько секунд";
    }

    /**
     * Returns a translation key on refusal and null once the search is queued. A ruler may have
     * one pending realm search. A point too close to a colony or ruin, or within 160 blocks of the
     * edge, is refused.
     */
    public String foundRealm(ServerLevel level, BlockPos pos, UUID ruler, PlayerSpec spec,
                             CityStyle style) {
        for (Founding f : foundings) {
            if (f.kind == ColonyState.Kind.REALM && ruler.equals(f.player)) {
                return "elnofen.realm.fail.pending";
            }
        }
        if (tooCloseToColony(level, new SiteFinder.Candidate(pos.getX(), pos.getZ()), ColonyState.Kind.REALM)) {
            return "elnofen.realm.fail.too_close";
        }
        if (!WorldEdge.inside(level, pos, 160)) {
            return "elnofen.realm.fail.edge";
        }
        Founding f = new Founding(hereCandidates(pos), ruler, pos, 0, 0, 0, level.getGameTime(),
            ColonyState.Kind.REALM, 0);
        f.forceFallback = true;
        // A realm starts with three members and carries the ruler's spec and city style into
        // found().
        f.startMembers = 3;
        f.rulerSpec = spec;
        f.style = style;
        foundings.add(f);
        return null;
    }

    private static List<SiteFinder.Candidate> hereCandidates(BlockPos center) {
        // The centre comes first, then four rings at 12, 24, 36 and 48 blocks with eight points
        // each at 45° steps: 33 candidates in all. Example: ring 12 with k = 1 gives angle π/4 and
        // an offset of floor(8.49) = 8 on both axes.
        List<SiteFinder.Candidate> list = new ArrayList<>();
        list.add(new SiteFinder.Candidate(center.getX(), center.getZ()));
        for (int ring = 12; ring <= 48; ring += 12) {
            for (int k = 0; k < 8; k++) {
                double ang = Math.PI * k / 4.0;
                list.add(new SiteFinder.Candidate(center.getX() + Mth.floor(Math.cos(ang) * ring),
                    center.getZ() + Mth.floor(Math.sin(ang) * ring)));
            }
        }
        return list;
    }


    public String foundVillage(ServerLevel level, ColonyState parent, BlockPos around, int minDist, int maxDist) {
        ColonySavedData data = data(level.getServer());
        if (parent == null) return "elnofen: нет столицы для деревни";
        // A realm holds at most Balance.maxColonies() colonies, counting the parent and its
        // villages.
        if (realmSize(data, parent) >= Balance.maxColonies()) {
            return "elnofen: достигнут лимит колоний державы (" + Balance.maxColonies() + ")";
        }
        // Only one village search runs at a time across all parents.
        for (Founding f : foundings) {
            if (f.kind == ColonyState.Kind.VILLAGE) return "elnofen: поиск площадки для деревни уже идёт";
        }
        // No player is attached to a village search, and it starts 20 ticks from now.
        foundings.add(new Founding(SiteFinder.candidates(around, level.getRandom(), minDist, maxDist),
            null, around, minDist, maxDist, 0, level.getGameTime() + 20L,
            ColonyState.Kind.VILLAGE, parent.id));
        return "elnofen: ищу площадку для деревни...";
    }

    public String foundVillageHere(ServerLevel level, ColonyState parent, BlockPos pos) {
        ColonySavedData data = data(level.getServer());
        if (parent == null) return "elnofen: нет столицы для деревни";
        if (realmSize(data, parent) >= Balance.maxColonies()) {
            return "elnofen: достигнут лимит колоний державы (" + Balance.maxColonies() + ")";
        }
        if (!WorldEdge.inside(level, pos, 160)) {
            return "elnofen: точка " + pos.toShortString() + " у самого края мира (нужен запас "
                + 160 + " блоков) — деревню здесь не основать";
        }
        // The error message shows the expansion spacing, while the check itself uses
        // Territory.spacing for the two colony kinds involved.
        if (tooCloseToColony(level, new SiteFinder.Candidate(pos.getX(), pos.getZ()), ColonyState.Kind.VILLAGE)) {
            return "elnofen: слишком близко к другой колонии — промежуток не меньше "
                + (int) Expansion.spacing(level) + " блоков";
        }
        // Any village search already queued is replaced by this one.
        foundings.removeIf(f -> f.kind == ColonyState.Kind.VILLAGE);
        Founding f = new Founding(hereCandidates(pos), null, pos, 0, 0, 0, level.getGameTime(),
            ColonyState.Kind.VILLAGE, parent.id);
        f.forceFallback = true;
        foundings.add(f);
        return "elnofen: ищу площадку для деревни у " + pos.toShortString()
            + " — деревня будет основана через несколько секунд";
    }

    public ColonyState foundVillageAt(ServerLevel level, ColonyState parent, SiteFinder.Site site, int members) {
        ColonySavedData data = data(level.getServer());
        // Skips the search entirely. Returns null when the parent or site is missing or the realm
        // is full.
        if (parent == null || site == null || realmSize(data, parent) >= Balance.maxColonies()) return null;
        Founding f = new Founding(new ArrayList<>(), null, site.center(),
            0, 0, 0, level.getGameTime(), ColonyState.Kind.VILLAGE, parent.id);
        // Math.max keeps a negative count from reaching found(), where -1 would mean the kind's
        // default member count.
        f.startMembers = Math.max(0, members);
        // The Founding was never added to the list; found() removes it anyway, which leaves the
        // list unchanged.
        return found(level, site, f);
    }

    private void tickFoundings(ServerLevel level, long now) {
        // Iterates a copy, because choose, found and the give-up branches remove foundings from
        // the live list during the loop.
        for (Founding f : new ArrayList<>(foundings)) {
            // A search waits until its start tick; new searches and new rounds set this in the
            // future.
            if (now < f.startTick) continue;
            // Once a site is chosen, the search only waits for that site's chunks and then founds.
            if (f.chosen != null) {
                foundWhenLoaded(level, f, now);
                continue;
            }
            if (f.index >= f.candidates.size()) {
                // Every candidate is spent. good holds when a forestless fallback exists and
                // either three rounds have run, or two rounds have run and the fallback has at
                // least six logs.
                boolean good = f.fallback != null && (f.rounds >= FOUNDING_RETRY_LIMIT
                    || (f.rounds >= 2 && f.fallback.logs() >= 6));
                // Order of preference: a forested best; then the fallback if good or forced; then
                // a flat spot if forced; then another round; then the capital's flat fallback;
                // otherwise the search is dropped.
                if (f.best != null) choose(level, f, f.best, now);
                else if (good || f.forceFallback && f.fallback != null) {
                    f.poorForest = true;
                    LOGGER.info("elnofen: лесной площадки для {} нет, берём безлесную (очки {}, брёвен {})",
                        f.kind, f.fallback.score(), f.fallback.logs());
                    choose(level, f, f.fallback, now);
                }
                else if (f.forceFallback) chooseFlat(level, f, now);
                else if (f.rounds < FOUNDING_RETRY_LIMIT) {
                    // A new round centres on the player's current position when they are in this
                    // level, else on the original centre.
                    ServerPlayer player = f.player == null ? null : level.getEntity(f.player) instanceof ServerPlayer sp ? sp : null;
                    BlockPos around = player != null ? player.blockPosition() : f.around;
                    f.rounds++;
                    f.candidates.clear();
                    f.candidates.addAll(SiteFinder.candidates(around, level.getRandom(), f.minDist, f.maxDist));
                    f.index = 0;
                    // The new round waits 200 ticks before it scans.
                    f.startTick = now + 10 * 20;
                    // A fallback more than twice the max distance from the new centre is
                    // forgotten. Example: maxDist 200 and a fallback 450 blocks away means it is
                    // dropped.
                    if (f.fallback != null && !around.closerThan(f.fallback.center(), f.maxDist * 2.0)) {
                        f.fallback = null;
                    }
                } else if (f.kind == ColonyState.Kind.CAPITAL) {
                    // The capital is never dropped: settle on a flat spot inside the world edge instead
                    ServerPlayer host = f.player == null ? null : level.getEntity(f.player) instanceof ServerPlayer sp ? sp : null;
                    BlockPos around = host != null ? host.blockPosition() : f.around;
                    List<SiteFinder.Candidate> flatCandidates = SiteFinder.candidates(around, level.getRandom(),
                        f.minDist, f.maxDist);
                    // flatPick defaults to the first candidate; the loop replaces it with the
                    // first one that lies 160 blocks inside the world edge, if any does.
                    SiteFinder.Candidate flatPick = flatCandidates.get(0);
                    for (SiteFinder.Candidate flatCandidate : flatCandidates) {
                        if (WorldEdge.inside(level, flatCandidate.x(), flatCandidate.z(), 160)) {
                            flatPick = flatCandidate;
                            break;
                        }
                    }
                    // With flatAt stored and forceFallback set, the next tick takes the fallback
                    // when there is one, and otherwise chooseFlat builds on flatAt.
                    f.flatAt = new BlockPos(flatPick.x(), around.getY(), flatPick.z());
                    f.forceFallback = true;
                    LOGGER.info("elnofen: ровной площадки для {} нет за 3 раунда — ставим на {}",
                        f.kind, f.flatAt.toShortString());
                    announceAll(level.getServer(), Component.translatable("elnofen.frontier.no_site"), 1);
                } else {
                    // Any kind other than the capital that has found nothing after three rounds is
                    // dropped.
                    foundings.remove(f);
                    LOGGER.info("elnofen: площадка для {} не найдена за 3 раунда", f.kind);
                }
                continue;
            }
            SiteFinder.Candidate candidate = f.candidates.get(f.index);
            // The Y of 64 is used only as the reference point for the village's 192-block player
            // search.
            BlockPos guard = new BlockPos(candidate.x(), 64, candidate.z());
            // A candidate is skipped when it is within spacing of a colony or ruin, when it lies
            // less than 160 blocks inside the world edge, or, for a village, when no player is
            // near it.
            boolean invalid = tooCloseToColony(level, candidate, f.kind)
                || !WorldEdge.inside(level, candidate.x(), candidate.z(), 160)
                || (f.kind == ColonyState.Kind.VILLAGE
                && nearestPlayer(level, guard, 192.0) == null);
            if (invalid) {
                f.index++;
                f.pendingSince = -1L;
                continue;
            }
            if (!SiteFinder.isLoaded(level, candidate)) {
                // An unloaded candidate gets one load request and then up to 200 ticks to load
                // before it is skipped; the search stays on that candidate meanwhile.
                if (f.pendingSince < 0L) {
                    SiteFinder.requestLoad(level, candidate);
                    f.pendingSince = now;
                } else if (now - f.pendingSince > 10 * 20) {
                    f.index++;
                    f.pendingSince = -1L;
                }
                continue;
            }
            // Evaluating a site costs 600 budget units. When take refuses, the same candidate is
            // retried next tick without advancing.
            if (!TickBudget.take(600)) continue;
            f.index++;
            f.pendingSince = -1L;
            // evaluate may return null, which counts as nothing found. Forested sites compete for
            // best and the others for fallback, each by higher score.
            SiteFinder.Site site = SiteFinder.evaluate(level, candidate);
            if (site != null) {
                if (site.forested()) {
                    if (f.best == null || site.score() > f.best.score()) f.best = site;
                } else if (f.fallback == null || site.score() > f.fallback.score()) {
                    f.fallback = site;
                }
            }
            // A good enough forested site ends the scan early; otherwise the best is chosen once
            // the candidates run out.
            if (f.best != null && f.best.score() >= FOUNDING_GOOD_SCORE) choose(level, f, f.best, now);
        }
    }

    private void choose(ServerLevel level, Founding f, SiteFinder.Site site, long now) {
        f.chosen = site;
        // chosenSince -1 means no load request has been made yet. foundWhenLoaded makes that
        // request, and later ticks reach it again through the chosen != null branch.
        f.chosenSince = -1L;
        foundWhenLoaded(level, f, now);
    }


    private void foundWhenLoaded(ServerLevel level, Founding f, long now) {
        SiteFinder.Site site = f.chosen;
        SiteFinder.Candidate candidate = new SiteFinder.Candidate(site.center().getX(), site.center().getZ());
        // The chosen site's chunks get 300 ticks after the first request; after that found() runs
        // even if they are still unloaded.
        if (!SiteFinder.isLoaded(level, candidate)) {
            if (f.chosenSince < 0L) {
                SiteFinder.requestLoad(level, candidate);
                f.chosenSince = now;
                return;
            }
            if (now - f.chosenSince <= 15 * 20) return;
            LOGGER.warn("elnofen: чанки площадки {} для {} не подгрузились за {} тиков — основываем как есть",
                site.center().toShortString(), f.kind, 15 * 20);
        }
        found(level, site, f);
    }

    private void chooseFlat(ServerLevel level, Founding f, long now) {
        // Uses flatAt when it is set, else the search centre. pendingSince is shared with
        // candidate loading, since no candidate is pending at this point.
        BlockPos pos = f.flatAt != null ? f.flatAt : f.around;
        int y;
        if (!isLoaded(level, pos)) {
            if (f.pendingSince < 0L) { SiteFinder.requestLoad(level, new SiteFinder.Candidate(pos.getX(), pos.getZ())); f.pendingSince = now; return; }
            // After 300 ticks without the chunk, the whole founding is cancelled rather than
            // founded blind.
            if (now - f.pendingSince <= 15 * 20) return;
            foundings.remove(f);
            LOGGER.warn("elnofen: found here: чанк {} не загрузился за {} тиков, основание отменено", pos.toShortString(), 15 * 20);
            return;
        }
        // The ground is the top of the motion-blocking, leaf-free heightmap minus one; the site
        // gets score 0 and log count 0.
        y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ()) - 1;
        f.poorForest = true;
        LOGGER.info("elnofen: found here: пригодной площадки у {} нет — плоская площадка на месте команды", pos.toShortString());
        choose(level, f, new SiteFinder.Site(new BlockPos(pos.getX(), y, pos.getZ()), y, 0), now);
    }

    /** What, if anything, holds a settlement awake this tick (null = may sleep). */
    private String sleepBlockReason(ServerLevel level, ColonyState colony, long now) {
        // Members whose snapshots are not yet in the roster keep the settlement awake.
        int spawned = 0;
        // Counts members that already have a roster snapshot. Example: 5 members with 3
        // snapshotted gives "3/5", and the colony stays awake until all are captured.
        for (UUID id : colony.members) {
            if (colony.roster.containsKey(id)) {
                spawned++;
            }
        }
        if (spawned < colony.members.size()) {
            return "снимки жителей ещё не собраны (" + spawned + "/" + colony.members.size() + ")";
        }
        // A guild party assaulting a dungeon keeps the settlement awake.
        Guild.Expedition expedition = runtime(colony).expedition;
        if (expedition != null && expedition.assault()) {
            return "партия гильдии штурмует подземелье #" + expedition.dungeonId;
        }
        List<WarVillager> living = aliveMembers(level, colony);
        // With no living member, none of the remaining reasons can apply, so null lets the colony
        // sleep.
        if (living.isEmpty()) {
            return null;
        }
        // A war party in the field keeps the settlement awake.
        if (colony.warActive() && !WarMachine.party(level, colony, living).isEmpty()) {
            return "война " + colony.warState + ", отряд в поле";
        }
        if (Horde.active(colony.id)) {
            return "идёт Мор, волна " + Horde.wave(colony.id);
        }
        // A dungeon raid targeting this colony keeps it awake.
        if (DungeonRaids.targets(colony.id)) {
            return "набег из подземелья";
        }
        // A non-spectator player within 48 blocks horizontally of a living member.
        final double ENGAGE_DIST2 = 48.0 * 48.0;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            for (WarVillager villager : living) {
                double dx = villager.getX() - player.getX();
                double dz = villager.getZ() - player.getZ();
                if (dx * dx + dz * dz <= ENGAGE_DIST2
                        && Math.abs(villager.getY() - player.getY()) <= level.getHeight()) {
                    return villager.getVillagerName() + " у игрока " + player.getName().getString();
                }
            }
        }
        return null;
    }

    /** Advances the colony research and reacts to a finished one. */
    private void tickResearch(ServerLevel level, ColonyState colony, List<WarVillager> living, long now) {
        // Economy.tickResearch returns the research finished during this call, or null while work
        // continues.
        Research done = Economy.tickResearch(level, colony, living, now);
        if (done == null) {
            return;
        }
        // Finishing roads marks every intact building as waiting for a road.
        if (done == Research.ROADS) {
            markRoadsPending(colony);
        }
        // The two archery researches drop the cached plans of ring buildings, so their next plan
        // is computed afresh.
        if (done == Research.ARCHERY || done == Research.MARKSMANSHIP) {
            for (Building building : colony.buildings) {
                if (building.type.isRing()) {
                    invalidatePlan(colony, building.id);
                }
            }
        }
        markDirty(level);
        actionbarNear(level, colony.altarPos, Component.translatable(
                "elnofen.colony.research", Component.translatable(done.translationKey())));
        taunt(level, colony, "research");
        ColonyEvents.post(new ColonyEvents.ResearchDone(colony, done));
    }

    /** Number of plan entries of the plaza building. */
    private static int plazaPlan(ServerLevel level, ColonyState colony, Building plaza) {
        // Computes a fresh plan through Plans.plan, without going through the runtime's plan
        // cache.
        return Plans.plan(level, colony, plaza).size();
    }

    /**
     * Clears queued plaza columns within a per-tick budget; razed blocks yield wood.
     * When the queue is empty the plaza is queued first for materialization.
     */
    private void tickClearing(ServerLevel level, ColonyState colony, ColonyRuntime runtime, long now) {
        // The whole call costs 100 budget units up front; a refused take leaves the queue for a
        // later tick.
        if (!TickBudget.take(100)) {
            return;
        }
        int[] cleared = new int[1];
        // budget is a separate allowance for this call: clearColumn returns a cost that is
        // subtracted, and the loop stops once it is spent or the queue is empty.
        for (int budget = 100; budget > 0 && !runtime.clearingQueue.isEmpty(); ) {
            BlockPos column = runtime.clearingQueue.peekFirst();
            // An unloaded head column stops the loop without being removed, and a ticket of radius
            // 1 goes on its chunk so a later call can clear it.
            if (!isLoaded(level, column)) {
                // Keep the column queued and load the chunk around it.
                level.getChunkSource().addTicketWithRadius(
                        WarPlatform.probeTicket(), ChunkPos.containing(column), 1);
                break;
            }
            runtime.clearingQueue.pollFirst();
            // cleared is a one-element array so clearColumn can add the blocks it razed into the
            // caller's counter.
            budget -= SiteFinder.clearColumn(level, runtime.clearingCenter, column, colony.altarPos, cleared);
        }
        if (cleared[0] > 0) {
            // One wood per razed block. Example: 37 blocks razed this call give 37 wood.
            colony.add(Resource.WOOD, cleared[0] * 1);
            markDirty(level);
        }
        // When the queue drains, the plaza it belonged to goes to the front of the materialize
        // queue with its progress reset, unless it is already queued. clearingPlazaId -1 frees the
        // clearing slot.
        if (runtime.clearingQueue.isEmpty() && runtime.clearingPlazaId >= 0) {
            Building plaza = colony.building(runtime.clearingPlazaId);
            runtime.clearingPlazaId = -1;
            runtime.clearingCenter = null;
            if (plaza != null && plaza.materializePending) {
                plaza.progress = 0;
                markDirty(level);
                if (!runtime.materializeQueue.contains(plaza.id)) {
                    runtime.materializeQueue.addFirst(plaza.id);
                }
            }
        }
    }

    /** Puts pending materializations that no one is handling back into the queue. */
    void requeuePending(ColonyState colony, ColonyRuntime runtime) {
        for (Building b : colony.buildings) {
            // Buildings that are not pending are skipped, and so are those already handled: the
            // plaza being cleared, the building being materialized, or one already in the queue.
            if (!b.materializePending || b.id == runtime.clearingPlazaId
                    || b.id == runtime.materializeBuildingId || runtime.materializeQueue.contains(b.id)) {
                continue;
            }
            // An altar with progress left goes back to levelling the plaza first.
            if (b.type == BuildingType.ALTAR && b.progress > 0 && runtime.clearingPlazaId < 0) {
                // Instead of being queued directly, the altar has the plaza levelled again around
                // the altar, at one below its height.
                SiteFinder.queueClearing(runtime, colony.altarPos, colony.altarPos.getY() - 1);
                runtime.clearingPlazaId = b.id;
                continue;
            }
            runtime.materializeQueue.add(b.id);
        }
    }

    /** Whether the point is too close to another colony or to ruins. */
    private boolean tooCloseToColony(ServerLevel level, SiteFinder.Candidate candidate, ColonyState.Kind kind) {
        // Destroyed and sleeping colonies count too. Spacing comes from both kinds. Example:
        // spacing 300 with an altar 200 east and 150 north gives 40000 + 22500 = 62500, below
        // 90000, so the point is too close.
        for (ColonyState other : ColonyManager.colonies(level)) {
            double spacing = Territory.spacing(level, kind, other.kind);
            double dx = other.altarPos.getX() - candidate.x();
            double dz = other.altarPos.getZ() - candidate.z();
            if (dx * dx + dz * dz < spacing * spacing) {
                return true;
            }
        }
        return Ruins.tooClose(level, candidate.x(), candidate.z());
    }

    /** Warns about and announces colonies left outside the world edge. */
    private static void warnBeyondEdge(ServerLevel level, ColonySavedData data, ColonyState founded) {
        // Does nothing while no world edge is active.
        if (!WorldEdge.active(level)) {
            return;
        }
        for (ColonyState other : data.colonies) {
            // A margin of 0 flags only altars that are outside the edge itself; destroyed colonies
            // and the new colony are left out.
            if (other != founded && !other.destroyed
                    && !WorldEdge.inside(level, other.altarPos, 0)) {
                LOGGER.warn("elnofen: {} осталась за краем мира (алтарь {})",
                        other, other.altarPos.toShortString());
                announceAll(level.getServer(), Component.translatable(
                        "elnofen.story.beyond_edge", other.displayName()), 1);
            }
        }
    }

    /** Founds a new colony on the site; returns null if the founding is no longer allowed. */
    private ColonyState found(ServerLevel level, SiteFinder.Site site, Founding founding) {
        // The founding is removed first, so a founding that ends in null is gone from the search
        // list too.
        foundings.remove(founding);
        MinecraftServer server = level.getServer();
        ColonySavedData data = data(server);
        // The parent is resolved at founding time.
        ColonyState parent = founding.kind == ColonyState.Kind.VILLAGE ? data.byId(founding.parentId) : null;
        // A capital search that finishes after another capital was founded creates nothing.
        if (founding.kind == ColonyState.Kind.CAPITAL && data.founded) {
            return null; // a capital already exists
        }
        if (founding.kind == ColonyState.Kind.VILLAGE
                && (parent == null || realmSize(data, parent) >= Balance.maxColonies())) {
            return null;
        }
        long now = level.getGameTime();
        // The altar stands one above the site's ground level, at the site centre.
        BlockPos altarPos = new BlockPos(site.center().getX(), site.groundY() + 1, site.center().getZ());
        // The founding goes ahead in an unloaded chunk; only a warning is logged.
        if (!isLoaded(level, altarPos)) {
            LOGGER.warn("elnofen: основание {} в незагруженном чанке {}", founding.kind, altarPos.toShortString());
        }

        // The type is the path of the biome's villager type identifier, unless a realm style
        // overrides it. The altar block below is placed with this value before any parent's type
        // is copied.
        String villagerType = VillagerType
                .byBiome(level.getBiome(altarPos)).identifier().getPath();
        if (founding.kind == ColonyState.Kind.REALM && founding.style != null) {
            villagerType = founding.style.villagerType; // the realm's style sets the villager type
        }
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(altarPos, AltarBlock.stateFor(villagerType, 1), 3);

        ColonyState colony = new ColonyState(altarPos, now, founding.generation, villagerType);
        colony.id = data.allocateId();
        colony.kind = founding.kind;
        colony.parentId = parent != null ? parent.id : 0;
        // Names.settlement gets the names already in use.
        colony.name = Names.settlement(level.getRandom(), data.takenNames());
        if (parent != null) {
            // A village inherits its parent's villager type, research, reputation and ruler;
            // parent and child start on good terms.
            colony.villagerType = parent.villagerType;
            // Parent and child each record the other at 60.
            colony.setRelation(parent.id, 60);
            parent.setRelation(colony.id, 60);
            colony.researched.addAll(parent.researched);
            colony.reputation.putAll(parent.reputation);
            colony.ruler = parent.ruler;
            colony.rulerSpec = parent.rulerSpec;
        }
        // Starting stock: capitals and realms get more than villages.
        if (founding.kind == ColonyState.Kind.CAPITAL
                || founding.kind == ColonyState.Kind.REALM) {
            colony.set(Resource.WOOD, 60);
            colony.set(Resource.FOOD, 40);
        } else {
            colony.set(Resource.WOOD, 40);
            colony.set(Resource.FOOD, 30);
        }

        if (founding.generation > 0) {
            // Later generations start with extra stock and basic research.
            colony.add(Resource.WOOD, 60 * founding.generation);
            colony.add(Resource.FOOD,  30 * founding.generation);
            colony.add(Resource.SCIENCE, 60 * founding.generation);
            colony.researched.add(Research.SHARP_TOOLS);
            if (founding.generation >= 2) {
                colony.researched.add(Research.MASONRY);
            }
        }

        // The altar building's origin is 4 blocks west and north of the altar and one below it,
        // and its ground level is two below the altar block.
        Building altar = new Building(colony.nextBuildingId++, BuildingType.ALTAR,
                altarPos.offset(-4, -1, -4), Direction.NORTH, site.groundY() - 1, 1);
        colony.buildings.add(altar);
        altar.state = Building.State.INTACT;
        altar.level = 1;
        // The plaza is built by the workers; its plan size is recorded as the progress.
        altar.progress = plazaPlan(level, colony, altar);
        altar.materializePending = true;
        // A capital marks the world founded, sets the world edge around its altar and reports the
        // other colonies left outside it.
        data.colonies.add(colony);
        if (founding.kind == ColonyState.Kind.CAPITAL) {
            data.founded = true;
            WorldEdge.apply(server, altarPos);
            warnBeyondEdge(level, data, colony);
        }
        data.setDirty();

        ColonyRuntime runtime = runtime(colony);
        // The idle clock starts now. pendingScanned stops requeuePending from adding the altar
        // again, and the plaza is first cleared around the site centre at ground level.
        runtime.lastPlayerNearTick = now;
        runtime.pendingScanned = true;
        // The plaza site is levelled first, then materialized.
        SiteFinder.queueClearing(runtime, site.center(), site.groundY());
        runtime.clearingPlazaId = altar.id;
        runtime.materializeAtFounding.add(altar.id);
        colony.townPlan.found(level, colony, runtime, now);

        // A site with poor or no forest is a frontier founding and gets a starting grove.
        boolean frontier = founding.poorForest || !site.forested();
        if (frontier) {
            Frontier.onFounded(level, colony, site);
            // A grove plot is reserved and checked for a tree farm. If one fits, a pre-built
            // level-1 farm is added and queued for materialization at founding; otherwise the plot
            // is released.
            TownPlan.Plot grovePlot = colony.townPlan.reserveGrove(colony, now);
            TownPlanner.Site grove = grovePlot == null ? null
                    : TownPlanner.evaluatePlot(level, colony, runtime, grovePlot,
                            BuildingType.TREE_FARM, null);
            if (grove != null) {
                Building guild = new Building(colony.nextBuildingId++, BuildingType.TREE_FARM,
                        grove.origin(), grove.facing(), grove.groundY(), 1);
                guild.state = Building.State.INTACT;
                guild.level = 1;
                guild.materializePending = true;
                colony.buildings.add(guild);
                colony.townPlan.assign(grovePlot, guild);
                runtime.materializeQueue.add(guild.id);
                runtime.materializeAtFounding.add(guild.id);
                LOGGER.info("elnofen: площадка без леса (очки {}, брёвен {}) — стартовая роща {}",
                        site.score(), site.logs(), guild);
            } else {
                colony.townPlan.release(grovePlot, -1L);
                LOGGER.info("elnofen: площадка без леса (очки {}, брёвен {}), участка для стартовой рощи нет",
                        site.score(), site.logs());
            }
        }
        LOGGER.info("elnofen: основана {} «{}» #{} (поколение {}, тип {}), алтарь {}",
                founding.kind == ColonyState.Kind.CAPITAL ? "столица"
                    : founding.kind == ColonyState.Kind.REALM ? "королевство" : "деревня",
                colony.name, colony.id, founding.generation, villagerType, altarPos.toShortString());

        // Example: a realm sets startMembers to 3; a capital left at the default -1 gets 5;
        // foundVillageAt passes its count unchanged.
        int initial = founding.startMembers >= 0 ? founding.startMembers
                : founding.kind == ColonyState.Kind.CAPITAL ? 5 : 3;
        for (int index = 0; index < initial; index++) {
            spawnMember(level, colony, index);
        }
        // Jobs and gear are set once all starting members exist.
        JobAssigner.assign(colony, aliveMembers(level, colony), now);
        for (WarVillager villager : aliveMembers(level, colony)) {
            villager.applyGear(colony);
        }
        level.playSound(null, altarPos, SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL, 64.0F, 1.0F);
        if (founding.kind == ColonyState.Kind.REALM) {
            Realm.onFounded(level, colony, founding.player, founding.rulerSpec, founding.style,
                    aliveMembers(level, colony));
        } else if (founding.kind == ColonyState.Kind.CAPITAL) {
            // level.getEntity finds the founding player only when they are present in this level;
            // otherwise the announcement below has no distance.
            Entity patron = founding.player != null ? level.getEntity(founding.player) : null;
            boolean reseeded = founding.generation > 0;
            if (patron != null) {
                // Whole blocks, truncated. Example: 300 east and 400 south give 500.
                int distance = (int) Math.sqrt(patron.blockPosition().distSqr(altarPos));
                String key = reseeded ? "elnofen.story.reseeded" : "elnofen.story.founded";
                announceAll(server, Component.translatable(key, distance,
                        directionName(patron.blockPosition(), altarPos)), 0);
            } else {
                // No founding player present: announce without distance and direction.
                announceAll(server, Component.translatable(reseeded
                        ? "elnofen.story.reseeded_far" : "elnofen.story.founded_far"), 0);
            }
        } else {
            // Village news reaches players in this level within twice the village max distance.
            double visibleDistance = Balance.villageMaxDistance() * 2.0;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.level() == level) {
                    int distance = (int) Math.sqrt(player.blockPosition().distSqr(altarPos));
                    if (distance <= visibleDistance) {
                        Component text = Component.translatable("elnofen.colony.village_founded",
                                parent.displayName(), colony.name, distance,
                                directionName(player.blockPosition(), altarPos));
                        if (Config.announcementsInChat) {
                            player.sendSystemMessage(text);
                        }
                        Network.toast(player, Network.TOAST_FRIEND,
                                Component.translatable("elnofen.expansion.toast.arrived"), text);
                    }
                }
            }
        }
        ColonyEvents.post(new ColonyEvents.ColonyFounded(colony));
        return colony;
    }

    /** Compass direction from one point to another, in eight sectors. */
    public static Component directionName(BlockPos from, BlockPos to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Y is ignored. In Minecraft +Z is south, so a positive dz gives a southern angle.
        double angle = Math.toDegrees(Math.atan2(dz, dx));
        String[] names = {"e", "se", "s", "sw", "w", "nw", "n", "ne"};
        // Adding 22.5 centres each 45° sector on its direction, and the +360 with % 360 keeps the
        // value non-negative. Example: dx 0, dz 10 gives 90°, 112.5 / 45 = 2.5, sector 2, "s"; dx
        // -10, dz -1 gives about -174°, 208.7 / 45 = 4.6, sector 4, "w".
        int sector = Mth.floor(((angle + 22.5 + 360.0) % 360.0) / 45.0) % 8;
        return Component.translatable("elnofen.dir." + names[sector]);
    }

    /**
     * A place to stand: a solid, dry block below that is neither an open trapdoor nor
     * vegetation, and a dry, non-solid space for the feet and the head.
     */
    public static boolean standable(ServerLevel level, BlockPos feet) {
        // The block below must be solid, dry, not an open trapdoor and not vegetation. The feet
        // and head blocks must not be solid, and the feet block must be dry.
        BlockState below = level.getBlockState(feet.below());
        return below.isSolid() && !NavTuning.openTrapdoor(below)
                && !TownPlanner.isVegetation(below)
                && level.getFluidState(feet.below()).isEmpty()
                && !level.getBlockState(feet).isSolid()
                && level.getFluidState(feet).isEmpty()
                && !level.getBlockState(feet.above()).isSolid();
    }

    /** Free standing spot within the radius (rings of increasing size), or null. */
    public static BlockPos freeSpotNear(ServerLevel level, BlockPos center, int radius) {
        return freeSpotNear(level, center, radius, false);
    }

    public static BlockPos freeSpotNear(ServerLevel level, BlockPos center, int radius, boolean avoidLava) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Ring 0 is the centre alone; each larger ring visits only its perimeter. Every height
        // offset is tried over the whole ring before the next ring. Example: radius 2 checks 1 + 8
        // + 16 columns at seven heights each.
        for (int ring = 0; ring <= radius; ring++) {
            // Each ring is tried at a few heights around the centre, level first.
            int[] yOffsets = {0, 1, 2, 3, -1, -2, -3};
            for (int dy : yOffsets) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        if (Math.abs(dx) != ring && Math.abs(dz) != ring && ring != 0) {
                            continue;
                        }
                        int x = center.getX() + dx, z = center.getZ() + dz;
                        // Columns in unloaded chunks are skipped; nothing gets loaded by
                        // searching.
                        if (!level.hasChunk(x >> 4, z >> 4)) {
                            continue;
                        }
                        cursor.set(x, center.getY() + dy, z);
                        // avoidLava also rejects spots next to lava, and spots whose height is
                        // above the column's ground top plus one.
                        if (standable(level, cursor)
                                && (!avoidLava
                                        || (Hazards.adjacentLava(level, cursor) == null
                                                && TownPlanner.groundTop(level, x, z) + 1 >= center.getY() + dy))) {
                            // The cursor is reused on every step, so the hit is copied before it
                            // is returned.
                            return cursor.immutable();
                        }
                    }
                }
            }
        }
        return null;
    }

    // ── выталкивание живого из строящихся зон ──
    public static void evictLiving(ServerLevel level, BlockPos at, BlockState state) {
        // Air and non-solid states cannot trap anything, so they return before any entity query.
        if (state.isAir() || !state.isSolid()) return;
        long gt = level.getGameTime();
        // The cached query is reused only when the tick and level match and the block centre lies
        // inside the cached box.
        if (gt != evictTick || evictLevel != level || evictBox == null
                || !evictBox.contains(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5)) {
            evictTick = gt;
            evictLevel = level;
            // The box reaches 12 blocks past the block on each side, so other blocks placed nearby
            // in the same tick reuse the query. Players are never part of the list.
            evictBox = new net.minecraft.world.phys.AABB(at).inflate(12);
            evictNear = level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, evictBox,
                    e -> e.isAlive() && !(e instanceof net.minecraft.world.entity.player.Player));
        }
        if (evictNear.isEmpty()) return;
        java.util.List<net.minecraft.world.entity.LivingEntity> stuck = new java.util.ArrayList<>(1);
        // Entities in the cached list may have died since the query, so they are checked again;
        // only those whose box overlaps the block's cell are moved.
        for (net.minecraft.world.entity.LivingEntity e : evictNear) {
            if (e.isAlive() && e.getBoundingBox().intersects(new net.minecraft.world.phys.AABB(at))) stuck.add(e);
        }
        for (net.minecraft.world.entity.LivingEntity e : stuck) {
            // Each stuck entity goes to a free spot within 4 blocks of its own position, with fall
            // distance reset. It stays put when no spot exists or the only spot is the block being
            // placed.
            BlockPos spot = freeSpotNear(level, e.blockPosition(), 4);
            if (spot != null && !spot.equals(at)) {
                e.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
                e.fallDistance = 0;
            }
        }
    }

    // ── спавн / приём / отбор жителей ──
    // Место точки появления: кольцом в 6–10 блоков вокруг центра, а не вплотную.
    public static BlockPos spawnSpot(ServerLevel level, BlockPos center, int slot) {
        // Returns null when the centre's chunk is unloaded.
        if (!isLoaded(level, center)) return null;
        for (int r = 6; r <= 10; r++) {
            for (int k = 0; k < 8; k++) {
                // The slot turns the starting angle by 45° per step, and the r * 0.37 term shifts
                // each radius. Example: slot 2, r 6, k 0 gives angle π/2 + 2.22.
                double angle = (slot + k) * (Math.PI / 4) + r * 0.37;
                int x = center.getX() + Mth.floor(Math.cos(angle) * r);
                int z = center.getZ() + Mth.floor(Math.sin(angle) * r);
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                int y = TownPlanner.groundTop(level, x, z) + 1;
                BlockPos spot = new BlockPos(x, y, z);
                // A spot needs ground within 3 below to 1 above the centre and must pass
                // standable.
                if (y - center.getY() > 1 || y - center.getY() < -3 || !standable(level, spot)) continue;
                return spot;
            }
        }
        // When no ring spot passes, the block above the centre is used.
        return center.above();
    }

    WarVillager spawnMember(ServerLevel level, ColonyState colony, int slot) {
        // Returns null when the altar's chunk is unloaded or spawning fails.
        BlockPos pos = spawnSpot(level, colony.altarPos, slot);
        if (pos == null) return null;
        WarVillager v = WarPlatform.WAR_VILLAGER.get().spawn(level, pos, EntitySpawnReason.MOB_SUMMONED);
        if (v == null) return null;
        v.setColonyId(colony.id);
        v.setVillagerType(colony.villagerType);
        v.setVillagerName(ru.elnofen.core.colony.Names.villagerName(level.getRandom(), v.getTrait()));
        colony.addMember(v.getUUID());
        // invalidateAlive makes the next aliveMembers call include the new villager before gear is
        // applied.
        runtime(colony).invalidateAlive();
        v.applyGear(colony);
        v.setMood(Mood.HAPPY, 60);
        taunt(level, colony, "born", v, 400L);
        level.playSound(null, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.7F, 1.4F);
        markDirty(level);
        ColonyEvents.post(new ColonyEvents.MemberBorn(colony, v));
        return v;
    }

    // Восстанавливает жителя из снимка в заданной точке.
    WarVillager spawnSnapshot(ServerLevel level, ColonyState colony, MemberSnapshot snap, BlockPos pos) {
        // create builds the entity without adding it to the level; it is placed and finalized
        // first, and only then does the snapshot get restored onto it.
        WarVillager v = WarPlatform.WAR_VILLAGER.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        if (v == null) return null;
        // Сущность с тем же UUID уже есть в мире — addFreshEntity такой дубль отвергнет.
        boolean uuidTaken = level.getEntity(snap.uuid()) != null;
        v.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360F, 0);
        v.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.MOB_SUMMONED, null);
        snap.restore(v);
        // The random UUID is set after restore, so the colony records whichever UUID the entity
        // ends with.
        if (uuidTaken) v.setUUID(UUID.randomUUID());
        v.setColonyId(colony.id);
        // Health is the snapshot's share times max health, at least 1. Example: max 20 with share
        // 0.25 gives 5.
        v.setHealth(Math.max(1, v.getMaxHealth() * snap.health()));
        // If the level refuses the entity, nothing is added to the colony and null comes back.
        if (!level.addFreshEntity(v)) return null;
        colony.addMember(v.getUUID());
        runtime(colony).invalidateAlive();
        v.applyGear(colony);
        return v;
    }

    public List<WarVillager> aliveMembers(ServerLevel level, ColonyState colony) {
        ColonyRuntime rt = runtime(colony);
        // Delegates to the runtime, whose alive list is the one invalidateAlive resets.
        return rt.alive(level, colony);
    }

    private void pruneMembers(ServerLevel level, ColonyState colony, List<WarVillager> alive) {
        // Equal sizes are taken to mean nobody is missing, and the scan is skipped.
        if (alive.size() == colony.members.size()) return;
        ColonyRuntime rt = runtime(colony);
        HashSet<UUID> aliveIds = new HashSet<>();
        for (WarVillager v : alive) aliveIds.add(v.getUUID());
        long gameTime = level.getGameTime();
        ArrayList<UUID> lost = new ArrayList<>();
        for (UUID id : colony.members) {
            if (aliveIds.contains(id)) { rt.missingSince.remove(id); continue; }
            // missingSince records the first tick each member was found missing; members seen
            // alive again are cleared from it.
            long since = rt.missingSince.computeIfAbsent(id, k -> gameTime);
            // в наступлении отсутствие терпится дольше
            long grace = colony.warState.isOffensive() ? 12000 : 6000;
            if (gameTime - since > grace) lost.add(id);
        }
        if (!lost.isEmpty()) {
            // Пропал не значит убит: житель со снимком уходит в спящие, смертью это не считается.
            int parked = 0;
            for (UUID id : lost) {
                // A lost member with a roster snapshot is parked as dormant, replacing any older
                // dormant copy. One without a snapshot is simply dropped from members.
                MemberSnapshot snap = rt.roster.remove(id);
                if (snap != null) {
                    colony.dormant.removeIf(m -> m.uuid().equals(id));
                    colony.dormant.add(snap.withColony(colony.id));
                    parked++;
                }
                colony.members.remove(id);
                rt.missingSince.remove(id);
            }
            LOGGER.info("elnofen: {} жителей отсутствуют дольше срока: {} переведены в спящие, {} без снимка убраны",
                    lost.size(), parked, lost.size() - parked);
            rt.invalidateAlive();
            markDirty(level);
        }
    }

    private void tryRecruit(ServerLevel level, ColonyState colony, int alive, long now) {
        // A recruit needs the economy's approval, a loaded altar and room under the server-wide
        // cap on awake villagers.
        if (!Economy.canRecruit(colony, alive, now)) return;
        if (!isLoaded(level, colony.altarPos)) return;
        if (Simulation.awakeVillagers(level) >= Balance.maxActiveVillagers()) return;
        // The slot is a random 0 to 4 and sets spawnSpot's starting angle.
        WarVillager born = spawnMember(level, colony, level.getRandom().nextInt(5));
        if (born == null) return;
        // A positive deadCount makes this a respawn, which counts it down, and picks the respawn
        // message.
        boolean respawn = colony.deadCount > 0;
        if (respawn) colony.deadCount--;
        Economy.payRecruit(colony, now);
        colony.stat("recruits", 1);
        markDirty(level);
        level.playSound(null, colony.altarPos, SoundEvents.TOTEM_USE, SoundSource.NEUTRAL, 1.0F, 0.8F);
        actionbarNear(level, colony.altarPos,
                Component.translatable(respawn ? "elnofen.colony.respawn" : "elnofen.colony.recruit"));
    }

    public void onMemberDeath(WarVillager villager, DamageSource source) {
        if (!(villager.level() instanceof ServerLevel level)) return;
        ColonyState colony = colonyOf(villager);
        if (colony == null) return;
        UUID id = villager.getUUID();
        // remove's result tells whether the villager was still a member; a non-member's death
        // changes no counters.
        boolean wasMember = colony.members.remove(id);
        ColonyRuntime rt = runtime(colony);
        rt.roster.remove(id);
        rt.missingSince.remove(id);
        rt.invalidateAlive();
        Overseer.forget(colony, id);
        // A garrison member's death is handed to Garrison and is not counted as a loss.
        if (wasMember && Garrison.is(colony, id)) {
            // Павший караульный уходит через гарнизон и в число мёртвых не идёт.
            Garrison.onDeath(level, colony, id, level.getGameTime());
            wasMember = false;
        }
        if (wasMember) {
            colony.deadCount++;
            colony.stat("deaths", 1);
            WarMachine.onLoss(colony);
            // A kill counts as a player kill only when the damage source's entity is a player.
            Player attacker = source.getEntity() instanceof Player p ? p : null;
            if (attacker != null) {
                colony.playerKills++;
                colony.lastPlayerKillTick = level.getGameTime();
            }
            markDirty(level);
            ColonyEvents.post(new ColonyEvents.MemberDied(colony, villager, source, attacker));
        }
    }

    public void onMemberHurtByPlayer(ServerLevel level, WarVillager villager, Player player) {
        ColonyState colony = colonyOf(villager);
        if (colony == null) return;
        long now = level.getGameTime();
        ColonyRuntime rt = runtime(colony);
        // Hits are counted within a 200-tick window from the first hit. Example: hits at 0, 50 and
        // 120 count 1, 2, 3; a hit at 250 starts over at 1 with the window at 250.
        rt.hurtHits = now - rt.hurtWindowTick > 200 ? 1 : rt.hurtHits + 1;
        if (rt.hurtHits <= 1) rt.hurtWindowTick = now;
        ColonyEvents.post(new ColonyEvents.VillagerHurtByPlayer(colony, villager, player));
        // The third hit raises the alarm only when Warnings reports a recent hurt warning for this
        // player; the counter then resets.
        if (rt.hurtHits >= 3 && Warnings.hurtRecently(colony, player.getUUID(), now)) {
            rt.hurtHits = 0;
            rt.hurtWindowTick = now;
            raiseAlarm(level, colony, ColonyEvents.AlarmSource.BUILDING_WATCH, player);
            level.playSound(null, villager.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 2.0F, 0.6F);
        }
    }

    public void onPanic(ServerLevel level, WarVillager villager) {
        ColonyState colony = colonyOf(villager);
        if (colony != null) {
            colony.stat("panics", 1);
            taunt(level, colony, "panic");
        }
    }

    public void onAnimalKilled(ServerLevel level, WarVillager villager) {
        ColonyState colony = colonyOf(villager);
        if (colony == null) return;
        Frontier.onAnimalKilled(level, colony);
        // Each animal killed by a villager adds 4 food and 2 experience.
        colony.add(Resource.FOOD, 4);
        villager.addXp(2);
        markDirty(level);
    }

    // ── репутация и тревога ──
    public void changeReputation(ServerLevel level, ColonyState colony, UUID player, int delta) {
        if (player == null || delta == 0) return;
        int cur = colony.reputation(player);
        // The result is clamped to -100..100.
        int next = Mth.clamp(cur + delta, -100, 100);
        // В режиме «все враги» репутация не поднимается выше порога вражды.
        if (next > -44 && Relations.allEnemies(level)
                && !Relations.exemptFromEnmity(level, player)) {
            // Example: cur 0, delta -1 gives next -1, which is above -44, so next becomes min(0,
            // -44) = -44. Cur -50, delta +10 gives -40, which becomes -50, equal to cur, so
            // nothing changes.
            next = Math.min(cur, -44);
        }
        if (next == cur) return;
        colony.setReputation(player, next);
        markDirty(level);
        ColonyEvents.post(new ColonyEvents.ReputationChanged(colony, player, cur, next));
    }

    public void raiseAlarm(ServerLevel level, ColonyState colony, ColonyEvents.AlarmSource source) {
        long now = level.getGameTime();
        // fresh is read before extendAlarm, so AlarmRaised is posted only when no alarm was
        // active; an active alarm is just extended through extendAlarm(now, 500).
        boolean fresh = !colony.alarmActive(now);
        colony.extendAlarm(now, 500);
        colony.alarmWasActive = true;
        if (fresh) ColonyEvents.post(new ColonyEvents.AlarmRaised(colony, source));
    }

    public void raiseAlarm(ServerLevel level, ColonyState colony,
                           ColonyEvents.AlarmSource source, Player vouched) {
        // Незримый игрок тревоги не поднимает.
        if (vouched != null && Observers.unseen(vouched)) return;
        long now = level.getGameTime();
        // The player becomes the alarm suspect only when alive, not a friend and not in Alarm's
        // polite-only case; the alarm is raised whatever the suspect outcome.
        if (vouched != null && vouched.isAlive() && !Relations.isFriend(colony, vouched)
                && !Alarm.politeOnly(colony, vouched, now)) {
            colony.alarmSuspect = vouched.getUUID();
            colony.alarmSuspectTick = now;
            if (vouched instanceof ServerPlayer sp) {
                WarMachine.noteSeen(level, colony, sp, now, true);
            }
        }
        raiseAlarm(level, colony, source);
    }

    // ── защита цитадели ──
    // Цитадель: крепость, алтарь и гигантские постройки.
    private static boolean citadel(BuildingType type) {
        return type == BuildingType.KEEP || type == BuildingType.ALTAR || type.isGiant();
    }

    public float citadelBreakSpeedMultiplier(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // Creative players, and players with reputation zero or above, break at normal speed. The
        // slow-down applies within 64 blocks of the nearest standing colony.
        if (player.isCreative()) return 1f;
        ColonyState colony = nearestColony(level, pos, 64);
        if (colony == null || colony.destroyed) return 1f;
        if (colony.reputation(player.getUUID()) >= 0) return 1f;
        for (Building building : colony.buildings) {
            // Planned buildings do not count yet; a built citadel building around the position
            // halves the speed.
            if (!citadel(building.type) || building.state == Building.State.PLANNED) continue;
            if (building.contains(pos, 1, building.height())) {
                long time = level.getGameTime();
                // The consecrated message is limited by a per-player cooldown key of 100 ticks.
                if (Relations.cooldownReady("consecrated:" + player.getUUID(), time, 100L)) {
                    player.sendSystemMessage(Component.translatable("elnofen.altar.consecrated"), true);
                }
                return 0.5F;
            }
        }
        return 1f;
    }

    public void onBlockPlaced(ServerLevel level, Player player, BlockPos pos) {
        Ruins.notePlayerBlock(level, pos);
        // Colonies within the active radius plus 160 take notice; sleeping or destroyed ones
        // ignore the placement.
        ColonyState colony = nearestColony(level, pos, Balance.activeRadius() + 160);
        if (colony == null || colony.destroyed || colony.asleep) return;
        ColonyRuntime rt = runtime(colony);
        BlockPos placed = pos.immutable();
        rt.playerBlocks.add(placed);
        rt.playerBlockOwner.put(placed, player.getUUID());
        // Списки ограничены: старейшие записи вытесняются.
        java.util.Iterator<BlockPos> it = rt.playerBlocks.iterator();
        while (rt.playerBlocks.size() > 400) { it.next(); it.remove(); }
        Iterator<BlockPos> oit = rt.playerBlockOwner.keySet().iterator();
        while (rt.playerBlockOwner.size() > 400) { oit.next(); oit.remove(); }
        long now = level.getGameTime();
        // Свидетель из колонии, если игрок не незрим.
        WarVillager inTown = Observers.unseen(player) ? null : Witness.find(level, colony, pos, player, now);
        // Within 42 blocks of the altar each block raises threat by 1, or by 3 within 12, capped
        // at 100. Blocks within 24 also go into the siege list, which is capped at 200.
        if (pos.closerThan(colony.altarPos, 42)) {
            boolean close = pos.closerThan(colony.altarPos, 24);
            boolean onAltar = pos.closerThan(colony.altarPos, 12);
            colony.threat = Math.min(100, colony.threat + (onAltar ? 3 : 1));
            if (inTown != null) {
                WarMachine.reportPlayer(level, colony, player.blockPosition(), false, null);
                inTown.detectNow(player, now);
            }
            if (close) {
                rt.siegeBlocks.add(pos.immutable());
                java.util.Iterator<BlockPos> sit = rt.siegeBlocks.iterator();
                while (rt.siegeBlocks.size() > 200) { sit.next(); sit.remove(); }
            }
            // Тревога осады — на каждые 8 новых блоков у самого алтаря.
            int siegeLocal = siegeCount(rt, colony);
            // Example: a mark of 8 with 16 siege blocks within 12 of the altar raises the alarm
            // and moves the mark to 16; the next alarm needs 24. A 200-tick cooldown per colony
            // applies as well.
            if (onAltar && !Observers.unseen(player) && siegeLocal >= rt.siegeAlarmMark + 8
                    && Relations.cooldownReady("siege:" + colony.id, level.getGameTime(), 200)) {
                rt.siegeAlarmMark = siegeLocal;
                Relations.provoke(colony, level.getGameTime());
                raiseAlarm(level, colony, ColonyEvents.AlarmSource.BUILDING_WATCH, player);
                announce(level, colony.altarPos, Component.translatable("elnofen.alarm.siege"), 1);
            }
        }
        // Чужие блоки в пределах города может заметить колония.
        if (pos.closerThan(colony.altarPos, Math.max(42, TownPlanner.townRadius(colony) + 8))
                && Intruders.notice(level, colony, rt, player, pos, now, inTown)) {
            changeReputation(level, colony, player.getUUID(), -2);
        }
    }

    private static int siegeCount(ColonyRuntime rt, ColonyState colony) {
        int n = 0;
        // Counts only stored siege blocks within 12 blocks of the altar.
        for (BlockPos b : rt.siegeBlocks) if (b.closerThan(colony.altarPos, 12)) n++;
        return n;
    }

    // Центр видимого жителю скопления блоков игрока вне ядра колонии, либо null.
    public BlockPos visiblePlayerCluster(ServerLevel level, WarVillager villager, double radius) {
        ColonyState colony = colonyOf(villager);
        if (colony == null) return null;
        ColonyRuntime rt = runtime(colony);
        // мало блоков игрока — скопления нет
        if (rt.playerBlocks.size() < 5) return null;
        BlockPos self = villager.blockPosition();
        ArrayList<BlockPos> near = new ArrayList<>();
        for (BlockPos p : rt.playerBlocks) {
            // Only blocks within the villager's radius and outside the 42-block core around the
            // altar count.
            if (p.closerThan(self, radius) && !p.closerThan(colony.altarPos, 42)) near.add(p);
        }
        if (near.size() < 5) return null;
        // центр считается вокруг случайно выбранного блока-якоря
        BlockPos anchor = near.get(villager.getRandom().nextInt(near.size()));
        int n = 0;
        int sx = 0, sy = 0, sz = 0;
        for (BlockPos p : near) {
            if (p.closerThan(anchor, 8.0)) {
                n++;
                sx += p.getX();
                sy += p.getY();
                sz += p.getZ();
            }
        }
        if (n < 5) return null;
        BlockPos center = new BlockPos(sx / n, sy / n, sz / n);
        ItemStack probe = ItemStack.EMPTY;
        // An item entity with an empty stack serves only as a position for the 70-degree
        // field-of-view test.
        if (!villager.inFieldOfView(new net.minecraft.world.entity.item.ItemEntity(level,
                center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5, probe), 70D)) {
            return null;
        }
        // Якорь должен быть виден с глаз жителя.
        Vec3 eye = villager.getEyePosition();
        Vec3 at = Vec3.atCenterOf(anchor);
        BlockHitResult look = level.clip(new net.minecraft.world.level.ClipContext(eye, at,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, villager));
        // The ray from the eyes to the anchor may end on the anchor or within 1.5 blocks of it;
        // any other block hit hides the cluster and gives null.
        return look.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                && !look.getBlockPos().equals(anchor)
                && !look.getBlockPos().closerThan(anchor, 1.5)
                ? null : center;
    }

	/**
	 * Colony id to runtime for this server run. It is filled lazily by runtime(), pruned in
	 * updateBossBars and dropRuntime, and emptied on stop.
	 */
	private final Map<Integer, ColonyRuntime> runtimes = new HashMap<>();

	public void reportPlayerBase(ServerLevel level, ColonyState colony, BlockPos placed, WarVillager reporter) {
		long tick = level.getGameTime();
		ColonyRuntime rt = runtime(colony);
		// The owner is the player with the most placed blocks within 8 blocks, or else the
		// colony's campaign enemy. Only owners at least WARY with the colony lead anywhere.
		UUID owner = clusterOwner(rt, placed);
		if (owner == null)
			owner = colony.campaignEnemy;
		if (owner == null || !Relations.stage(colony, owner).atLeast(Relations.Stage.WARY))
			return;
		BlockPos known = colony.enemyBase(owner);
		// A sighting within 96 flat blocks of the owner's known base only renews that base.
		boolean already = known != null && WarMachine.flatCloser(known, placed, 96.0);
		if (already) {
			colony.noteBaseHit(owner, tick);
			markDirty(level);
		} else if (rt.pendingBasePos != null && owner.equals(rt.pendingBaseOwner)
				&& WarMachine.flatCloser(rt.pendingBasePos, placed, 24.0)) {
			// A pending sighting of the same owner within 24 blocks is ignored for its first 1200
			// ticks; a matching one after that registers the base here.
			if (tick - rt.pendingBaseTick < 20L * 60L) {
				return;
			}

			rt.pendingBasePos = null;
			rt.pendingBaseOwner = null;
			WarMachine.baseFound(level, colony, owner, placed, 2, tick);
		} else {
			// A new spot starts a pending record.
			rt.pendingBasePos = placed.immutable();
			rt.pendingBaseTick = tick;
			rt.pendingBaseOwner = owner;
			// A sighting away from an already known base needs a second confirmation
			if (known != null) {
				LOGGER.info("elnofen: {} постройки игрока {} у {} дальше прежней базы — ждём второго подтверждения",
						colony, owner, placed.toShortString());
				return;
			}
			// With no base known yet, the pending record is cleared and the base is registered at
			// once.
			rt.pendingBasePos = null;
			rt.pendingBaseOwner = null;
			WarMachine.baseFound(level, colony, owner, placed, 2, tick);
		}
		// Only a newly registered base gets the reactions below.
		if (already)
			return;

		reporter.setMood(Mood.EYE, 60);
		level.playSound(null, reporter.blockPosition(), SoundEvents.VILLAGER_TRADE, SoundSource.NEUTRAL, 1.0F, 0.8F);
		// Villagers within 14 blocks of the reporter look at the spot in surprise.
		for (WarVillager nearby : level.getEntitiesOfClass(WarVillager.class, reporter.getBoundingBox().inflate(14.0),
				v -> v != reporter && v.isAlive())) {
			nearby.setMood(Mood.SURPRISED, 40);
			nearby.getLookControl().setLookAt(Vec3.atCenterOf(placed));
		}
		announce(level, placed,
				Component.translatable("elnofen.colony.base_spotted", directionName(colony.altarPos, placed),
						(int) Math.sqrt(colony.altarPos.distSqr(placed))),
				1);
		taunt(level, colony, "base");
		LOGGER.info("elnofen: постройки игрока {} замечены у {}", owner, placed.toShortString());
	}

	// Owner with the most player-placed blocks near the given position
	private @Nullable UUID clusterOwner(ColonyRuntime rt, BlockPos center) {
		// Each recorded block within 8 of the centre is one vote for its owner. Example: 5 blocks
		// of A and 3 of B near the spot elect A. On a tie, the first owner met in map order keeps
		// the lead.
		if (rt.playerBlockOwner.isEmpty())
			return null;
		Map<UUID, Integer> votes = new HashMap<>();
		for (Map.Entry<BlockPos, UUID> e : rt.playerBlockOwner.entrySet()) {
			if (e.getKey().closerThan(center, 8.0))
				votes.merge(e.getValue(), 1, Integer::sum);
		}
		UUID best = null;
		int bv = 0;
		for (Map.Entry<UUID, Integer> e : votes.entrySet()) {
			if (e.getValue() > bv) {
				bv = e.getValue();
				best = e.getKey();
			}
		}
		return best;
	}

	private void vandalismSeen(ServerLevel level, ColonyState colony, Player vandal, BlockPos pos,
			List<WarVillager> witnesses) {
		long tick = level.getGameTime();
		// War-party villagers turn angry and the others shocked; each one detects the vandal.
		for (WarVillager v : witnesses) {
			v.getLookControl().setLookAt(Vec3.atCenterOf(pos));
			v.setMood(v.getJob().isWarParty() ? Mood.ANGRY : Mood.SHOCK, 60);
			v.detectNow(vandal, tick);
		}
		if (!witnesses.isEmpty()) {
			// Only the first witness speaks, spreads the rumour and makes the sound, so a crowd
			// produces one reaction.
			WarVillager voice = witnesses.get(0);
			voice.say(Speech.phrase(100, new Mood[] { Mood.SHOCK, Mood.NO }));
			Crime.rumour(level, colony, voice, vandal, new Mood[] { Mood.SHOCK, Mood.EYE }, tick);
			level.playSound(null, voice.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1.0F, 0.9F);
			taunt(level, colony, "vandal", voice, 100L);
		}
	}

	public void onBlockBroken(ServerLevel level, Player player, BlockPos pos, BlockState old) {
		for (ColonyState colony : colonies(level)) {
			// Destroyed and sleeping colonies ignore breaks, and so does the altar position
			// itself.
			if (colony.destroyed || colony.asleep || pos.equals(colony.altarPos))
				continue;
			for (Building b : colony.buildings) {
				if (b.state == Building.State.PLANNED || b.state == Building.State.DESTROYED)
					continue;
				boolean hit;
				// Ring buildings count a hit within 3 blocks of the ring and within 12 blocks of
				// altar height; other buildings test their box.
				if (b.type.isRing()) {
					hit = TownPlanner.onRing(colony, b, pos, 3.0) && Math
							.abs(pos.getY() - colony.altarPos.getY()) <= 12;
				} else {
					hit = b.contains(pos, 1, b.height());
				}
				if (!hit)
					continue;
				long tick = level.getGameTime();
				// Up to 6 witnesses are gathered; an unseen player has none.
				List<WarVillager> witnesses = Observers.unseen(player) ? List.of()
						: Witness.all(level, colony, pos, player, tick, 6);
				if (witnesses.isEmpty()) {
					// Unwitnessed damage schedules a check between tick-200 and tick+599. Min
					// keeps an earlier scheduled check from being pushed back.
					b.lastCheckTick = Math.min(b.lastCheckTick, tick - 600L + 400L
							+ level.getRandom().nextInt(800));
					ColonyRuntime crt = runtime(colony);
					// The unseen break is remembered against the player. A road block at or below
					// one above the altar height also has its column saved, keyed by x and z with
					// y 0.
					Witness.remember(crt, pos, player.getUUID(), false, tick);
					if (old != null && pos.getY() <= colony.altarPos.getY() + 1 && RoadPlanner.isRoad(old)) {
						crt.roadColumns.put(BlockPos.asLong(pos.getX(), 0, pos.getZ()), old);
					}
					// The method returns at the first building hit, so one break is charged to one
					// building of one colony.
					return;
				}
				// lastCheckTick -1 makes tickIntegrity survey this building before any pick by
				// rotation.
				b.lastCheckTick = -1L;
				colony.threat = Math.min(100, colony.threat + 2);
				WarMachine.reportPlayer(level, colony, player.blockPosition(), false, null);
				vandalismSeen(level, colony, player, pos, witnesses);
				// Damage to a citadel or ring building adds 3 more threat, provokes relations, and
				// charges the player with disobedience and an accusation of 8 before the alarm.
				if (citadel(b.type) || b.type.isRing()) {
					long now = level.getGameTime();
					colony.threat = Math.min(100, colony.threat + 3);
					Relations.provoke(colony, now);
					if (b.type == BuildingType.ALTAR) {
						runtime(colony).altarHitTick = now;
					}

					Justice.disobey(level, colony, player.getUUID(), "citadel", now);
					Justice.accuse(level, colony, player.getUUID(), 8, now);
					raiseAlarm(level, colony, ColonyEvents.AlarmSource.BUILDING_WATCH, player);
				}
				ColonyRuntime crt = runtime(colony);
				// Example: the 20th witnessed break within 200 ticks of the window start triggers
				// disobedience and an alarm, and starts a new window.
				if (crt.vandalWindowStart < 0L || tick - crt.vandalWindowStart > 200L) {
					crt.vandalWindowStart = tick;
					crt.vandalCount = 0;
				}
				if (++crt.vandalCount >= 20) {
					crt.vandalCount = 0;
					crt.vandalWindowStart = tick;
					Justice.disobey(level, colony, player.getUUID(), "vandal", tick);
					raiseAlarm(level, colony, ColonyEvents.AlarmSource.BUILDING_WATCH, player);
				}
				// The vandalism message shows integrity as a whole percent and appears at most
				// once per 60 ticks.
				if (tick - crt.vandalMsgTick > 60L) {
					crt.vandalMsgTick = tick;
					actionbarNear(level, b.center(),
							Component.translatable("elnofen.colony.vandalism",
									Component.translatable(b.type.translationKey()),
									(int) (b.integrity * 100.0F)));
				}
				changeReputation(level, colony, player.getUUID(), -1);
				return;
			}

			// Outside buildings, a break within the town radius plus 6 matters only for road
			// blocks, or terrain no deeper than 6 below the altar. The return ends the colony
			// search at the first town that covers the point.
			if (old != null && pos.closerThan(colony.altarPos, TownPlanner.townRadius(colony) + 6.0)) {
				boolean road = RoadPlanner.isRoad(old);
				if (road || (Plans.isTerrain(old) && pos.getY() >= colony.altarPos.getY() - 6)) {
					ColonyRuntime crt = runtime(colony);
					long now = level.getGameTime();
					if (road)
						crt.roadColumns.put(BlockPos.asLong(pos.getX(), 0, pos.getZ()), old);
					Witness.remember(crt, pos, player.getUUID(), true, now);
					if (!Observers.unseen(player)) {
						WarVillager seen = Witness.find(level, colony, pos, player, now);
						if (seen != null) {
							seen.getLookControl().setLookAt(Vec3.atCenterOf(pos));
							seen.setMood(Mood.NO, 40);
							seen.detectNow(player, now);
							if (now - crt.vandalMsgTick > 200L) {
								crt.vandalMsgTick = now;
								taunt(level, colony, road ? "pothole" : "vandal", seen, 200L);
							}
						}
					}
				}
				return;
			}
		}
	}

	public StructurePlan plan(ServerLevel level, ColonyState colony, Building building) {
		// A cached plan is fresh when it was built for the same plan level and origin; a fresh,
		// non-dry plan is returned without cost.
		int lvl = building.planLevel();
		ColonyRuntime rt = runtime(colony);
		ColonyRuntime.CachedPlan cached = rt.planCache.get(building.id);
		boolean fresh = cached != null && cached.level() == lvl && cached.origin().equals(building.origin);
		if (fresh && !cached.dry())
			return cached.plan();
		// While the building's chunks are unloaded, a dry plan is cached and returned, or reused
		// when one is already fresh; it is replaced by a real plan once the chunks load.
		if (!planLoaded(level, colony, building)) {
			if (fresh)
				return cached.plan();
			StructurePlan dry = Plans.dryPlan(level, colony, building);
			rt.planCache.put(building.id, new ColonyRuntime.CachedPlan(lvl, building.origin, dry, true));
			return dry;
		}
		// A real plan spends its estimated cost from the tick budget before it is computed.
		TickBudget.spend(planCost(colony, building));
		StructurePlan plan = Plans.plan(level, colony, building);
		rt.planCache.put(building.id, new ColonyRuntime.CachedPlan(lvl, building.origin, plan, false));
		return plan;
	}

	public static int planCost(ColonyState colony, Building building) {
		// Ring cost follows the circumference. Example: radius 40 gives (long)(2π·40) = 251; times
		// 20 is 5020, /40 = 125, so the cost is 165. A moat counts 40 per step, giving 291.
		if (building.type.isRing()) {
			int r = TownPlanner.ringRadius(colony, building);
			long blocks = (long) (Math.PI * 2.0 * r) * (building.type == BuildingType.MOAT ? 40L : 20L);
			return 40 + (int) Math.min(1200L, blocks / 40L);
		}

		// Height is clamped to 9..18. Example: a 9×9 footprint at height 12 gives 11·11·13 +
		// 13·13·14 = 1573 + 2366 = 3939 cells, /40 = 98, so the cost is 138; both kinds are capped
		// at 40 + 1200.
		long h = Math.max(9, Math.min(building.type.height(building.planLevel()), 18));
		long cells = (building.footprintX() + 2L) * (building.footprintZ() + 2L) * (h + 1L)
				+ (building.footprintX() + 4L) * (building.footprintZ() + 4L) * (h + 2L);
		return 40 + (int) Math.min(1200L, cells / 40L);
	}

	public StructurePlan cachedPlan(ColonyState colony, Building building) {
		ColonyRuntime.CachedPlan cached = runtime(colony).planCache.get(building.id);
		// Never computes a plan and never spends budget. An entry for another level or origin
		// counts as absent, and a dry entry is returned as it is.
		return cached != null && cached.level() == building.planLevel() && cached.origin().equals(building.origin)
				? cached.plan()
				: null;
	}

	public Building buildingContaining(ColonyState colony, BlockPos pos) {
		if (colony == null || pos == null)
			return null;
		for (Building b : colony.buildings) {
			// Ring buildings and non-functional ones are ignored; the first match in list order
			// wins.
			if (!b.type.isRing() && b.isFunctional() && b.contains(pos, 0, b.height())) {
				return b;
			}
		}
		return null;
	}

	public static boolean planLoaded(ServerLevel level, ColonyState colony, Building building) {
		int minX, minZ, maxX, maxZ;
		if (building.type.isRing()) {
			// A ring needs a square around the altar with its radius plus 4.
			int r = TownPlanner.ringRadius(colony, building) + 4;
			minX = colony.altarPos.getX() - r;
			minZ = colony.altarPos.getZ() - r;
			maxX = colony.altarPos.getX() + r;
			maxZ = colony.altarPos.getZ() + r;
		} else {
			// Other buildings need their footprint plus 2, and 6 more blocks on the facing side.
			// EAST, and any other value, extends +X.
			int margin = 2;
			minX = building.origin.getX() - margin;
			minZ = building.origin.getZ() - margin;
			maxX = building.origin.getX() + building.footprintX() + margin;
			maxZ = building.origin.getZ() + building.footprintZ() + margin;
			switch (building.facing) {
				case NORTH -> minZ -= 6;
				case SOUTH -> maxZ += 6;
				case WEST -> minX -= 6;
				default -> maxX += 6;
			}
		}
		// Example: x from 30 to 50 covers chunks 1 to 3; every chunk in that rectangle must be
		// loaded.
		for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
			for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
				if (!level.hasChunk(cx, cz)) {
					return false;
				}
			}
		}
		return true;
	}

	public void invalidatePlan(ColonyState colony, int buildingId) {
		ColonyRuntime rt = runtime(colony);
		// The guard posts are marked dirty as well, since they are placed from plans.
		rt.planCache.remove(buildingId);
		rt.guardPostsDirty = true;
	}

	public void invalidatePlan(int buildingId) {
		// Drops this building id from every colony's cache, not just one colony's.
		for (ColonyRuntime rt : runtimes.values()) {
			rt.planCache.remove(buildingId);
			rt.guardPostsDirty = true;
		}
	}

    public boolean finishBuild(ServerLevel level, ColonyState colony, Building b) {
        // An intact building at its target level that is not under repair counts as finished with
        // no work.
        if (b.state == Building.State.INTACT && b.targetLevel <= b.level && !b.repairing) return true;
        // Integrity cannot be measured over unloaded chunks, so the call fails before spending
        // anything.
        if (!planLoaded(level, colony, b)) return false;
        long now = level.getGameTime();
        TickBudget.spend(300);
        ColonyRuntime rt = runtime(colony);
        // integrity is the fraction of the plan that is in place, measured against 0.98 and 0.85.
        final float integrity = IntegrityChecker.measure(level, plan(level, colony, b));
        if (integrity < 0.98F) {
            // Каркас не сошёлся: после 5 отказов принимаем постройку, если на месте хотя бы 85%.
            int tries = rt.finishFails.merge(b.id, 1, Integer::sum);
            boolean good = integrity >= 0.85F;
            if (tries >= 5 && good) {
                LOGGER.info("elnofen: {} принято с {}% каркаса — остаток блоков поставить не удалось",
                        b, (int) (integrity * 100));
                b.accepted = integrity;
            } else if (tries >= 5
                    && b.repairing && b.state == Building.State.INTACT
                    && b.targetLevel <= b.level) {
                // Застрявший косметический ремонт снимаем и откладываем повтор.
                rt.finishFails.remove(b.id);
                b.repairing = false;
                b.repairRetryTick = now + 20L * 60 * 5; // следующий заход ремонта — через 5 мин
                LOGGER.debug("elnofen: косметический ремонт {} отложен — блоки поставить не удалось ({}%)",
                        b, (int) (integrity * 100));
                return true;
            } else {
                // The not-finished log is limited through lastCheckTick to once per 600 ticks.
                if (now - b.lastCheckTick >= 600) {
                    b.lastCheckTick = now;
                    LOGGER.info("elnofen: {} не завершено — структурных блоков на месте {}%",
                            b, (int) (integrity * 100));
                }
                return false;
            }
        }
        rt.finishFails.remove(b.id);
        // accepted 0 marks a building that reached full integrity; an accepted share from the
        // fifth try stays otherwise.
        if (integrity >= 0.98F) b.accepted = 0F;
        // Опасная начинка взводится только здесь — когда каркас уже цел.
        placeHazards(level, colony, b);
        boolean upgrade = b.level > 0 && b.targetLevel > b.level;
        boolean repair = b.repairing || b.isRepair();
        // Финал ремонта: кулдаун следующего осмотра.
        boolean wasRepairing = b.repairing;
        b.repairing = false;
        // A finished repair of an intact building waits 6000 ticks before the next repair.
        if (wasRepairing && b.state == Building.State.INTACT && b.targetLevel <= b.level)
            b.repairRetryTick = now + 6000L;
        // Постройка с нуля или апгрейд — отметка upgradedTick.
        boolean basis = b.level == 0 || b.targetLevel > b.level;
        // The target level becomes the current level, never lowering it. State, integrity,
        // progress and plan revision are reset for the finished building, and its section claims
        // are dropped.
        b.level = Math.max(b.level, b.targetLevel);
        b.targetLevel = b.level;
        b.state = Building.State.INTACT;
        colony.markBuildingsDirty();
        b.integrity = 1f;
        b.progress = 0;
        if (basis) b.upgradedTick = now;
        b.materializePending = false;
        b.planRev = Plans.revision(b.type);
        runtime(colony).buildSections.remove(b.id);
        b.lastCheckTick = now;

        // The cached plan is read before invalidatePlan below removes it.
        StructurePlan done = cachedPlan(colony, b);
        Signage.writeBuilding(level, colony, b, done);
        if (b.type == BuildingType.ADVENTURERS_GUILD || b.type == BuildingType.GUILD_HALL) {
            Signage.writeQuestBoard(level, colony, List.of());
        }
        // Привал возвёл палатку — точка сбора сохранена в колонии.
        if (b.type == BuildingType.CAMP && done != null) {
            // The rally point is the plan's first gather point, or the building centre when there
            // is none.
            BlockPos rally = done.firstPoint("gather");
            colony.rallyPoint = rally != null ? rally : b.center();
        }
        if (b.type == BuildingType.TAVERN || b.type == BuildingType.MARKET) spawnCat(level, colony, b);
        // Dropping the cache makes the next plan() rebuild it for the new level.
        invalidatePlan(colony, b.id);
        markDirty(level);
        level.playSound(null, b.center(), SoundEvents.VILLAGER_WORK_TOOLSMITH,
                SoundSource.NEUTRAL, 1f, 1f);
        MutableComponent btype = Component.translatable(b.type.translationKey());
        if (repair) {
            colony.stat("repairs", 1);
            actionbarNear(level, colony.altarPos,
                    Component.translatable("elnofen.colony.repaired", btype));
            taunt(level, colony, "repaired");
        } else if (upgrade) {
            colony.stat("upgrades", 1);
            actionbarNear(level, colony.altarPos,
                    Component.translatable("elnofen.colony.upgraded",
                            btype, b.level));
        } else {
            colony.stat("built", 1);
            actionbarNear(level, colony.altarPos,
                    Component.translatable("elnofen.colony.built", btype));
            taunt(level, colony, "built");
            // Первая постройка колонии, которую ещё не видел ни один игрок.
            if (colony.stat("built") == 1 && colony.lastPlayerSeenTick < 0 && !colony.destroyed
                    && !Relations.worstStage(level, colony)
                            .atLeast(Relations.Stage.WARY))
                announce(level, colony.altarPos, Component.translatable(
                        "elnofen.story.settling", colony.displayName(), btype), 0);
        }
        LOGGER.info("elnofen: готово {} ({})", b, colony);
        if (b.type == BuildingType.CAMP)
            announceAll(level.getServer(),
                    Component.translatable("elnofen.colony.camp_built"), 2);
        // Кольцевые постройки и алтарь дороги не получают.
        if (!b.type.isRing() && b.type != BuildingType.ALTAR) b.roadPending = true;
        // Doors, the road and jobs are refreshed after the building's state is final, so each sees
        // it as intact.
        DoorKeeper.serve(level, colony, b);
        queueRoad(level, colony, b);
        JobAssigner.assign(colony, aliveMembers(level, colony), now);
        for (WarVillager wv : aliveMembers(level, colony)) {
            wv.applyGear(colony);
            if (wv.blockPosition().closerThan(b.center(), 20)) wv.setMood(Mood.HOUSE, 50);
        }
        ColonyEvents.post(new ColonyEvents.BuildingFinished(colony, b, repair, upgrade));
        return true;
    }

    /**
     * Взвод опасных блоков плана в уже возведённом каркасе — только там, где блок ещё
     * не совпадает с планом и рядом нет живых существ. Если в плане есть quiet-блоки,
     * задание финишёра сбрасывается, чтобы тихий проход прошёл заново.
     */
    private void placeHazards(ServerLevel level, ColonyState colony, Building b) {
        StructurePlan p = cachedPlan(colony, b);
        // Without a cached plan there is nothing to arm.
        if (p == null) return;
        int armed = 0;
        boolean lootPending = false;
        for (PlannedBlock pb : p.blocks()) {
            // Quiet blocks are left to the quiet pass; their presence only sets the flag.
            if (pb.quiet()) { lootPending = true; continue; }
            if (!BuildStructureBehavior.isHazard(pb.state()) || !level.hasChunk(pb.pos().getX() >> 4, pb.pos().getZ() >> 4)) continue;
            BlockState now = level.getBlockState(pb.pos());
            if (pb.matches(now)) continue; // уже взведено
            // Не ставим опасный блок под живым существом.
            AABB strip = new AABB(pb.pos()).inflate(0.5, 1.5, 0.5);
            if (!level.getEntitiesOfClass(LivingEntity.class, strip).isEmpty())
                continue;
            armed++;
            NavTuning.forgetTempBlock(colony, pb.pos());
            placeBlockQuiet(level, colony, pb.pos(), pb.state());
        }
        if (lootPending) {
            // Every cursor and flag of the job is reset, so tickFinisher runs the quiet pass from
            // the start.
            ColonyRuntime.FinisherJob hj = runtime(colony)
                    .finisherJobs.computeIfAbsent(b.id, k -> new ColonyRuntime.FinisherJob());
            hj.missing = List.of(); hj.cursor = 0; hj.scanTick = -1; hj.share = -1;
            hj.stall = 0; hj.forced = false; hj.announced = false; hj.quietDone = false;
            hj.quietCursor = 0; hj.quietSweep = 0;
        }
        if (armed > 0 && Debug.ENABLED)
            LOGGER.info("elnofen/build: {} заряжено опасных блоков {}", b, armed);
    }

    /**
     * Доводка построек, застрявших в стройке: досыпает недостающие блоки плана
     * без строителя, пачками, не больше одной пачки за тик.
     */
    private void tickFinisher(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        for (Building b : colony.buildings) {
            // Buildings not under construction, or still pending materialization, leave the stuck
            // timer.
            if (b.state != Building.State.BUILDING || b.materializePending) {
                rt.finisherSince.remove(b.id);
                ColonyRuntime.FinisherJob hj = rt.finisherJobs.get(b.id);
                // Готовой постройке остаётся только тихий проход, пока он не закончен.
                if (hj != null && !hj.quietDone && !b.materializePending
                        && b.state == Building.State.INTACT) {
                    // The return ends the whole pass once one building placed quiet blocks, so at
                    // most one building is served per call.
                    if (planLoaded(level, colony, b) && tickQuietFill(level, colony, b, hj)) return;
                } else {
                    rt.finisherJobs.remove(b.id);
                }
                continue;
            }
            if (!planLoaded(level, colony, b)) continue;
            var job = rt.finisherJobs.computeIfAbsent(b.id,
                    k -> new ColonyRuntime.FinisherJob());
            // Сначала quiet-хвост (мебель/растения) — своим бюджетом.
            if (tickQuietFill(level, colony, b, job))
                    return;
            // The stuck clock runs from the last builder touch, or from when the finisher first
            // saw the building.
            long[] ban = rt.buildingWorkers.get(b.id);
            long stuckAt = ban != null ? ban[1]
                    : rt.finisherSince.computeIfAbsent(b.id, k -> now);
            int fails = rt.finishFails.getOrDefault(b.id, 0);
            // После 2 отказов завершения финишёр не ждёт 1800 тиков.
            boolean pathDead = fails >= 2;
            if (!pathDead && now - stuckAt < 1800) continue;
            // A missing list that is not used up yet gets its next batch first, with no rescan.
            if (job.cursor < job.missing.size()) {
                finisherBatch(level, colony, rt, b, job);
                return; // один срез на тик
            }

            StructurePlan p = cachedPlan(colony, b);
            // Below 90% progress the builders are left alone, unless the path is dead or the job
            // is forced.
            if (p != null && b.progress < 0.9 * p.size() && !pathDead && !job.forced)
                continue; // строители ещё работают
            // Большой план перечитываем не чаще раза в 600 тиков.
            if (p != null && p.size() > 3000 && job.scanTick >= 0 && now - job.scanTick < 600) continue;
            // A full rescan costs 400 budget units; a refused take waits for a later tick.
            if (!TickBudget.take(400)) return;
            p = plan(level, colony, b);
            // Сколько структурных блоков реально стоит.
            int structured = 0;
            int structuredDone = 0;
            List<PlannedBlock> missing = new ArrayList<>();
            for (PlannedBlock pb : p.blocks()) {
                BlockState cur = level.getBlockState(pb.pos());
                boolean same = BuildStructureBehavior.matchesDone(pb, cur);
                if (pb.structural()) {
                    structured++;
                    if (same) structuredDone++;
                }
                // Стоящий в мире алтарь, которого нет в плане, недостающим не считается.
                if (!same && !(cur.is(WarPlatform.ALTAR_BLOCK.get())
                        && !pb.state().is(WarPlatform.ALTAR_BLOCK.get())))
                    missing.add(pb);
            }
            // A plan without structural blocks counts as fully structured.
            float share = structured == 0 ? 1f : (float) structuredDone / structured;
            // Застой: доля структуры не выросла с прошлого скана.
            job.stall = (job.share < 0 || share > job.share + 0.001f) ? 0 : job.stall + 1;
            job.share = share;
            job.scanTick = now;
            boolean stuck = fails >= 4 && job.stall >= 2;
            // Done means nearly all structure is in place, or a plan without sections has 98%
            // progress, or the job is forced or stuck.
            boolean done = share >= 0.98F
                    || (p.sections().isEmpty()
                            && b.progress >= 0.98F * p.size())
                    || job.forced || stuck;
            if (Debug.ENABLED) {
                StringBuilder sample = new StringBuilder();
                for (int i = 0; i < Math.min(3, missing.size()); i++) {
                    PlannedBlock pb = missing.get(i);
                    sample.append(i > 0 ? ", " : "")
                            .append(pb.state().getBlock().getName().getString())
                            .append('@').append(pb.pos().toShortString());
                }
                LOGGER.info("elnofen/finisher: {} b#{} {} совпадений {}/{} прогресс {}/{} "
                        + "строитель {} осталось {} [{}] отказов {} застой {} тихих {} вмешательств {} -> {}",
                        colony, b.id, b.type, structuredDone, structured,
                        b.progress, p.size(),
                        ban != null ? "был " + (now - ban[1]) + " тиков назад" : "не касался",
                        missing.size(), sample, fails, job.stall, job.quietPlaced, rt.finisherRuns,
                        done ? (job.forced || stuck ? "доводим силой" : "доводим") : "ждём");
            }
            if (done) {
                // The takeover is announced once per job; forced then stays set, so later scans
                // keep finishing.
                if ((stuck || job.forced) && !job.announced) {
                    job.forced = true;
                    job.announced = true;
                    rt.finisherRuns++;
                    LOGGER.info("elnofen: доводчик берёт {} на себя — строители встали ({} отказов "
                                    + "завершения, доля {} % не растёт, осталось {} блоков)",
                            b, fails, (int) (share * 100), missing.size());
                }
                job.missing = missing;
                job.cursor = 0;
                finisherBatch(level, colony, rt, b, job);
                return;
            }
        }
    }

    private void finisherBatch(ServerLevel level, ColonyState colony, ColonyRuntime rt, Building b,
            ColonyRuntime.FinisherJob job) {
        // At most 60 missing blocks per batch; blocks in unloaded chunks are skipped and not
        // retried.
        int from = job.cursor;
        int to = Math.min(job.missing.size(), from + 60);
        StructurePlan p = cachedPlan(colony, b);
        for (int i = from; i < to; i++) {
            PlannedBlock pb = job.missing.get(i);
            if (!isLoaded(level, pb.pos())) continue;
            NavTuning.forgetTempBlock(colony, pb.pos());
            placeBlockQuiet(level, colony, pb.pos(), shutterAware(level, colony, b, p, pb));
        }
        // Формы обновляем после того, как поставлен весь срез.
        for (int i = from; i < to; i++) {
            BlockPos pos = job.missing.get(i).pos();
            if (!isLoaded(level, pos)) continue;
            refreshShape(level, pos);
            for (Direction d : Direction.values()) refreshShape(level, pos.relative(d));
        }
        job.cursor = to;
        // Once the list is used up, finishBuild re-measures; a failure there leaves the job for a
        // later scan.
        if (job.cursor >= job.missing.size()) {
            int placed = job.missing.size();
            job.missing = List.of();
            job.cursor = 0;
            rt.finisherSince.remove(b.id);
            if (finishBuild(level, colony, b)) {
                LOGGER.info("elnofen: доводчик завершил {} ({} блоков без строителя)", b, placed);
                // The job stays while the quiet pass is unfinished, so tickFinisher can still run
                // it.
                if (job.quietDone) rt.finisherJobs.remove(b.id);
            }
        }
    }

    private boolean tickQuietFill(ServerLevel level, ColonyState colony, Building b, ColonyRuntime.FinisherJob job) {
        if (job.quietDone) return false;
        StructurePlan p = cachedPlan(colony, b);
        if (p == null) return false;
        // A call costs 60 budget units and scans at most 1024 entries, placing at most 180 quiet
        // blocks.
        if (!TickBudget.take(60)) return false;
        List<PlannedBlock> blocks = p.blocks();
        int cursor = job.quietCursor;
        int scanned = 0;
        int placed = 0;
        while (cursor < blocks.size() && scanned < 1024 && placed < 180) {
            PlannedBlock pb = blocks.get(cursor++);
            scanned++;
            if (pb.quiet() && isLoaded(level, pb.pos())
                    && !pb.matches(level.getBlockState(pb.pos()))) {
                NavTuning.forgetTempBlock(colony, pb.pos());
                placeBlockQuiet(level, colony, pb.pos(), pb.state());
                placed++;
            }
        }
        job.quietCursor = cursor;
        job.quietPlaced += placed;
        job.quietSweep += placed;
        // The cursor wraps at the end. Example: a 2500-block plan takes three calls per sweep
        // (1024, 1024, 452 entries); a sweep that places nothing marks the pass done.
        if (cursor >= blocks.size()) {
            job.quietCursor = 0;
            // Полный проход без единой постановки — тихий хвост закончен.
            job.quietDone = job.quietSweep == 0;
            job.quietSweep = 0;
        }
        return placed > 0;
    }

    /** Поставить в очередь дорогу от входа постройки (через {@link RoadPlanner}). Возвращает,
     *  была ли трасса обработана; {@code roadPending} остаётся, если ни одного блока не добавлено. */
    boolean queueRoad(ServerLevel level, ColonyState colony, Building building) {
        // Ring buildings and the altar get no roads.
        if (building.type.isRing() || building.type == BuildingType.ALTAR) return false;
        StructurePlan structure = plan(level, colony, building);
        BlockPos start = roadStart(structure, building);
        // A plan with neither a porch nor a door gives no start, and the building stops waiting
        // for a road.
        if (start == null) { building.roadPending = false; return false; }
        /* Куда тянуть: из лагеря — к точке в шести блоках от алтаря с его стороны,
           иначе — по плану улиц (или по запасному маршруту). */
        List<BlockPos> route;
        if (building.type == BuildingType.CAMP) {
            // A camp connects to a point 6 blocks from the altar, on the altar side that faces the
            // camp.
            BlockPos junction = colony.altarPos.relative(
                TownPlanner.facingToward(building.center().getX(), building.center().getZ(),
                    colony.altarPos).getOpposite(), 6);
            route = List.of(junction);
        } else {
            route = colony.townPlan.route(colony, building, start);
            if (route.isEmpty()) route = TownPlan.fallbackRoute(colony, start);
            if (route.isEmpty()) { building.roadPending = false; return false; }
        }
        ColonyRuntime rt = runtime(colony);
        int made = 0;
        BlockPos from = start;
        for (BlockPos to : route) {
            // An unloaded leg stops the route; the call reports success only when something was
            // queued, so roadPending keeps waiting.
            if (!roadLoaded(level, from, to)) return made > 0;  /* дальше не загружено */
            // The queue's addAll returns the count it adds.
            made += rt.roadQueue.addAll(RoadPlanner.road(level, colony, from, to));
            from = to;
        }
        /* Ближайшего готового соседа соединяем с постройкой напрямую. */
        if (building.type != BuildingType.CAMP) {
            // The nearest built neighbour within 24 blocks also gets a direct road from this
            // building's start.
            Building neighbour = nearestRoadNeighbour(colony, building);
            if (neighbour != null) {
                BlockPos other = roadStart(plan(level, colony, neighbour), neighbour);
                if (other != null && roadLoaded(level, start, other)) {
                    made += rt.roadQueue.addAll(RoadPlanner.road(level, colony, start, other));
                }
            }
        }
        // roadPending stays true when blocks were queued. The flag is about queueing, not about
        // the road being laid.
        building.roadPending = made > 0;
        return true;
    }

    /** Точка входа постройки для дороги: крыльцо ({@code porch}), иначе — фасадный столб
     *  перед дверью на блок ниже её. */
    private static BlockPos roadStart(StructurePlan structure, Building building) {
        // The porch point wins; otherwise the column in front of the door, one below the door's
        // height.
        BlockPos pad = structure.firstPoint("porch");
        if (pad != null) return pad;
        BlockPos gate = structure.firstPoint("door");
        return gate == null ? null
            : Plans.frontColumn(gate, building.facing, building.origin,
                building.footprintX(), building.footprintZ()).atY(gate.getY() - 1);
    }

    /** Загружены ли чанки прямоугольника между двумя точками с запасом в три блока. */
    private static boolean roadLoaded(ServerLevel level, BlockPos a, BlockPos b) {
        // The rectangle spans both points with 3 blocks to spare on each side.
        return TownPlanner.chunksLoaded(level, Math.min(a.getX(), b.getX()) - 3,
            Math.min(a.getZ(), b.getZ()) - 3,
            Math.max(a.getX(), b.getX()) + 3, Math.max(a.getZ(), b.getZ()) + 3);
    }

    /** Ближайшая (в пределах 24 блоков) незапланированная постройка, кроме колец, алтаря и лагеря. */
    private static Building nearestRoadNeighbour(ColonyState colony, Building building) {
        Building best = null;
        // Example: a neighbour 20 blocks away gives 400, which is below 576, so it qualifies.
        double bestDist = 24.0 * 24.0;
        for (Building other : colony.buildings) {
            if (other == building || other.type.isRing() || other.type == BuildingType.ALTAR
                    || other.type == BuildingType.CAMP || other.state == Building.State.PLANNED) continue;
            double dist = other.center().distSqr(building.center());
            if (dist < bestDist) { bestDist = dist; best = other; }
        }
        return best;
    }

    /** Разово для рантайма колонии: если два здания (не кольца, не центр, не форпосты) стоят
     *  внахлёст, более новое (с большим {@link Building#id}) снимается с учёта, его стоимость
     *  по всем уровням возвращается, а тип отмечается для перестройки. */
    private void healOverlaps(ColonyState colony, ColonyRuntime rt) {
        // The check runs once per runtime, so once per server run for each colony.
        if (rt.overlapsChecked) return;
        rt.overlapsChecked = true;
        ArrayList<Building> doomed = new ArrayList<>();
        for (int i = 0; i < colony.buildings.size(); i++) {
            Building a = colony.buildings.get(i);
            if (a.type.isRing() || a.type.isCenter() || a.type.isOutpost()) continue;
            for (int j = i + 1; j < colony.buildings.size(); j++) {
                Building b = colony.buildings.get(j);
                if (b.type.isRing() || b.type.isCenter() || b.type.isOutpost()) continue;
                if (!footprintsOverlap(a, b)) continue;
                // Of two overlapping buildings, the one with the higher id is removed; a building
                // may be doomed by several overlaps but is listed once.
                Building newer = a.id > b.id ? a : b;
                if (!doomed.contains(newer)) doomed.add(newer);
            }
        }
        for (Building loser : doomed) {
            LOGGER.warn("elnofen: {} — {} стоит внахлёст на более старом здании, снимаю запись "
                + "(наследство расстановки без генплана)", colony, loser);
            /* Вернуть стоимость всех уровней постройки. */
            for (int lv = 1; lv <= Math.max(1, loser.level); lv++) {
                for (Map.Entry<Resource, Integer> e : loser.type.cost(lv).entrySet()) {
                    colony.add(e.getKey(), e.getValue());
                }
            }
            colony.stat("rebuild_" + loser.type.name().toLowerCase(), 1);
            LOGGER.warn("elnofen: {} — {} снято с учёта, ресурсы возвращены полностью, "
                + "тип встанет в очередь перестройки", colony, loser);
            colony.buildings.remove(loser);
            colony.markBuildingsDirty();
            // Every runtime claim keyed by the building's id is dropped, so no queue or cache
            // points at a removed building.
            rt.planCache.remove(Integer.valueOf(loser.id));
            rt.buildingWorkers.remove(Integer.valueOf(loser.id));
            rt.buildSections.remove(Integer.valueOf(loser.id));
            rt.finisherJobs.remove(Integer.valueOf(loser.id));
            rt.finisherSince.remove(Integer.valueOf(loser.id));
            rt.plotBoxes.remove(Integer.valueOf(loser.id));
            rt.materializeQueue.remove(Integer.valueOf(loser.id));
            if (rt.materializeBuildingId == loser.id) {
                rt.materializeBuildingId = -1;
                rt.materializePlan = null;
                rt.materializeFinishing = false;
            }
        }
    }

    private static boolean footprintsOverlap(Building a, Building b) {
        // Strict comparisons mean footprints that only touch along an edge do not overlap.
        return a.origin.getX() < b.origin.getX() + b.footprintX()
            && b.origin.getX() < a.origin.getX() + a.footprintX()
            && a.origin.getZ() < b.origin.getZ() + b.footprintZ()
            && b.origin.getZ() < a.origin.getZ() + a.footprintZ();
    }

    /** Пометить все целые постройки (кроме колец и алтаря) как ждущие дороги. */
    static void markRoadsPending(ColonyState colony) {
        for (Building b : colony.buildings) {
            // Only intact buildings are marked; damaged or planned ones are not.
            if (!b.type.isRing() && b.type != BuildingType.ALTAR && b.state == Building.State.INTACT) {
                b.roadPending = true;
            }
        }
    }

    /** Пополнить дорожную очередь: дороги к ждущим постройкам (до шести за раз), магистрали от
     *  алтаря по четырём сторонам и кольцевые улицы по четвертям круга. */
    private void tickRoads(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        // Refilling stops while more than 400 road blocks wait, or when the 60-unit budget is
        // refused.
        if (rt.roadQueue.size() > 400 || !TickBudget.take(60)) return;
        int paved = 0;
        for (Building b : colony.buildings) {
            if (!b.roadPending) continue;
            if (b.state != Building.State.INTACT && b.state != Building.State.DAMAGED) continue;
            if (queueRoad(level, colony, b)) markDirty(level);
            // At most six pending buildings are served per call; the rest wait for the next
            // 400-tick slot.
            if (++paved >= 6) break;
        }
        /* Магистрали от алтаря — если конец ещё не вымощен. */
        TownPlan town = colony.townPlan;
        BlockPos altar = colony.altarPos;
        int reach = town.streetReach(colony);
        for (Direction face : Direction.Plane.HORIZONTAL) {
            // An artery counts as laid when a road already tops the column one short of its end.
            BlockPos end = altar.relative(face, reach - 1);
            if (roadLaid(level, end)) continue;
            BlockPos fromPos = altar.relative(face, 4);
            BlockPos toPos = altar.relative(face, reach);
            if (!roadLoaded(level, fromPos, toPos)) continue;   /* не загружено — пропускаем */
            /* Магистраль в две полосы: вторая — сдвинута по часовой стрелке. */
            Direction side = face.getClockWise();
            rt.roadQueue.addAll(RoadPlanner.road(level, colony, fromPos, toPos));
            rt.roadQueue.addAll(RoadPlanner.road(level, colony, fromPos.relative(side), toPos.relative(side)));
        }
        /* Кольцевые улицы — по четвертям дуги; четверть пропускается, если её середина уже вымощена. */
        for (int ring : town.ringStreetsDue(colony)) {
            for (int sector = 0; sector < 4; sector++) {
                List<BlockPos> arc = TownPlan.arcPoints(altar, ring,
                    sector * (Math.PI / 2), (sector + 1) * (Math.PI / 2));
                // A quarter arc with fewer than two points is skipped, and so is one whose middle
                // point already carries a road.
                if (arc.size() < 2 || roadLaid(level, arc.get(arc.size() / 2))) continue;
                BlockPos arcFrom = arc.get(0), arcTo = arc.get(arc.size() - 1);
                if (!roadLoaded(level, arcFrom, arcTo)) continue;
                for (int i = 1; i < arc.size(); i++) {
                    rt.roadQueue.addAll(RoadPlanner.road(level, colony, arc.get(i - 1), arc.get(i)));
                }
            }
        }
    }

    private boolean roadLaid(ServerLevel level, BlockPos pos) {
        // An unloaded position reads as laid, so no road is queued into chunks that cannot be
        // checked.
        if (!isLoaded(level, pos)) return true;           /* не загружено — не трогаем */
        BlockPos top = new BlockPos(pos.getX(), TownPlanner.top(level, pos.getX(), pos.getZ()), pos.getZ());
        return RoadPlanner.isRoad(level.getBlockState(top));
    }

    public boolean hasRoadWork(ColonyState colony) {
        return !runtime(colony).roadQueue.isEmpty();
    }

    public PlannedBlock pollRoad(ColonyState colony) {
        // poll returns null when the queue is empty.
        return runtime(colony).roadQueue.poll();
    }

    public void pushRoadFront(ColonyState colony, PlannedBlock block) {
        // Puts a block back at the front, so it is the next one polled.
        runtime(colony).roadQueue.addFirst(block);
    }

    /** Поставить блок с обновлением соседей. */
    public static void placeBlock(ServerLevel level, BlockPos pos, BlockState state) {
        placeBlock(level, null, pos, state);
    }

    /** То же, с колонией: блок получает её геральдику, содержимое на месте вывозится,
     *  живые существа выселяются. */
    public static void placeBlock(ServerLevel level, @Nullable ColonyState colony, BlockPos pos, BlockState state) {
        // The state is shaped to its neighbours first, then branded for the colony. Container
        // contents are moved out and living entities are evicted before the block is set.
        BlockState toSet = HeraldryKeeper.brand(colony, prepare(level, pos, state));
        Storage.evacuate(level, colony, pos, toSet);
        evictLiving(level, pos, toSet);
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, toSet, 3);
        HeraldryKeeper.stamp(level, colony, pos, toSet);
    }

    /** Поставить блок без обновления соседей. */
    public static void placeBlockQuiet(ServerLevel level, BlockPos pos, BlockState state) {
        placeBlockQuiet(level, null, pos, state);
    }

    /** То же, с колонией — как {@link #placeBlock(ServerLevel, ColonyState, BlockPos, BlockState)},
     *  но без обновления соседей. */
    public static void placeBlockQuiet(ServerLevel level, @Nullable ColonyState colony, BlockPos pos, BlockState state) {
        BlockState toSet = HeraldryKeeper.brand(colony, prepare(level, pos, state));
        Storage.evacuate(level, colony, pos, toSet);
        evictLiving(level, pos, toSet);
        // Flag 18 sends the change to clients but skips neighbour updates.
        level.setBlock(pos, toSet, 18);
        HeraldryKeeper.stamp(level, colony, pos, toSet);
    }

    /** Подогнать форму блока под соседей; если подгонка даёт воздух — оставить исходный. */
    private static BlockState prepare(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir()) return state;
        // If neighbour shaping would turn the block into air, the planned state is kept instead.
        BlockState shaped = Block.updateFromNeighbourShapes(state, level, pos);
        return shaped.isAir() ? state : shaped;
    }

    /** Пересобрать форму стоящего блока по текущим соседям; меняет блок только если форма другая. */
    public static void refreshShape(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return;
        BlockState shaped = Block.updateFromNeighbourShapes(state, level, pos);
        // The block is written only when its shape changed, with flag 18, so no neighbour updates
        // follow.
        if (shaped != state) level.setBlock(pos, shaped, 18);   /* без обновления соседей */
    }

    /** Пока нет войны и тревоги — раз в день дразнилка с наступлением ночи, а утром, если еды
     *  меньше 30% запаса, — о голоде. */
    private void tickDayLife(ServerLevel level, ColonyState colony, ColonyRuntime rt) {
        // No taunts during war, during an alarm, or in a destroyed colony.
        if (colony.destroyed || colony.warActive() || colony.alarmActive(level.getGameTime())) return;
        long clock = level.getOverworldClockTime();
        long day = clock / 24000L;
        long timeOfDay = clock % 24000L;
        // The night line comes in the first 600 ticks of night, once per day.
        if (timeOfDay >= 12000L && timeOfDay < 12600L && rt.nightTauntDay != day) {
            rt.nightTauntDay = day;
            taunt(level, colony, "night", null, 600L);
        } else if (timeOfDay >= 1000L && timeOfDay < 1600L
            && rt.hungryTauntDay != day && colony.get(Resource.FOOD) < colony.cap(Resource.FOOD) * 3 / 10) {
            rt.hungryTauntDay = day;
            taunt(level, colony, "hungry", null, 600L);
        }
    }

    /** В полдень, раз в день, в мирное время — звон колокола алтаря, тотема или лагеря;
     *  бодрствующие жители рядом смотрят на колокол и радуются. */
    private void tickNoonBell(ServerLevel level, ColonyState colony, ColonyRuntime rt) {
        long now = level.getGameTime();
        long clock = level.getOverworldClockTime();
        long day = clock / 24000L;
        long timeOfDay = clock % 24000L;
        // The bell window is 5900 to 6300 ticks of the day, and the 50-tick slot hits it eight
        // times or more; noonBellDay limits the bell to once.
        if (timeOfDay < 5900L || timeOfDay > 6300L || rt.noonBellDay == day) return;
        if (colony.destroyed || colony.warActive() || colony.alarmActive(now)
            || colony.playerReportFresh(now)) return;
        if (!TickBudget.take(20)) return;
        /* Первый загруженный колокол из планов алтаря, тотема и лагеря. */
        BlockPos bell = null;
        // The altar's bell is preferred, then the totem's, then the camp's; only a bell point in a
        // loaded chunk counts.
        for (BuildingType type : new BuildingType[] {
            BuildingType.ALTAR, BuildingType.TOTEM, BuildingType.CAMP }) {
            Building b = colony.nearestBuilding(type, colony.altarPos, true);
            if (b == null) continue;
            StructurePlan plan = cachedPlan(colony, b);
            if (plan == null) continue;
            BlockPos point = plan.firstPoint("bell");
            if (point != null && isLoaded(level, point)) { bell = point; break; }
        }
        rt.noonBellDay = day;   /* день засчитан и без колокола */
        if (bell != null) {
            if (Debug.ENABLED) LOGGER.info("elnofen[debug] {}: полуденный звон на {} (день {})", colony, bell, day);
            /* Если на месте не колокол или он не зазвонил — просто проиграть звук. */
            BlockState belfry = level.getBlockState(bell);
            // attemptToRing can fail; the bell sound is then played directly.
            if (!(belfry.getBlock() instanceof BellBlock bellBlock)
                || !bellBlock.attemptToRing(level, bell, null)) {
                level.playSound(null, bell, SoundEvents.BELL_BLOCK,
                    SoundSource.BLOCKS, 1.6F, 1.0F);
            }
            for (WarVillager villager : aliveMembers(level, colony)) {
                if (villager.isSleeping() || !villager.blockPosition().closerThan(bell, 24)) continue;
                villager.getLookControl().setLookAt(Vec3.atCenterOf(bell));
                villager.setMood(Mood.HAPPY, 40);
            }
        }
    }

    /** Жаровни площади алтаря: ночью зажигаются, днём гаснут (днём — только если не идёт обряд).
     *  Состояние переключения хранится в {@link ColonyRuntime#plazaFiresLit}. */
    private void tickPlazaFires(ServerLevel level, ColonyState colony, ColonyRuntime rt) {
        long timeOfDay = level.getOverworldClockTime() % 24000L;
        // Fires burn from 12800 to 23000 ticks of the day.
        boolean lit = timeOfDay >= 12800L && timeOfDay < 23000L;
        // The call returns when the recorded state already matches, when the colony is destroyed,
        // or when fires would go out while a rite runs.
        if (rt.plazaFiresLit == (lit ? 1 : 0) || colony.destroyed
            || !(lit || Ceremonies.rite(colony) == null)) return;   /* при идущем обряде не гасим */
        Building altar = colony.nearestBuilding(BuildingType.ALTAR, colony.altarPos, true);
        if (altar == null || !TickBudget.take(20)) return;
        StructurePlan plan = cachedPlan(colony, altar);
        if (plan == null) return;
        List<BlockPos> braziers = plan.points("brazier");
        // A plaza without braziers records the state at once, so it is not checked again until the
        // next switch.
        if (braziers.isEmpty()) { rt.plazaFiresLit = lit ? 1 : 0; return; }
        int changed = 0;
        for (BlockPos pos : braziers) {
            // One unloaded brazier stops the pass without recording the state, so the switch is
            // retried on the next slot.
            if (!isLoaded(level, pos)) return;   /* часть не загружена — попробуем позже */
            BlockState state = level.getBlockState(pos);
            if (!state.is(Blocks.CAMPFIRE)) continue;
            if (state.getValue(CampfireBlock.LIT) == lit) continue;
            level.setBlock(pos, state.setValue(CampfireBlock.LIT, lit), 3);
            changed++;
        }
        rt.plazaFiresLit = lit ? 1 : 0;
        if (Debug.ENABLED && changed > 0) {
            LOGGER.info("elnofen[debug] {}: жаровен площади переключено {} ({})", colony, changed,
                lit ? "зажгли" : "погасили");
        }
        if (changed > 0) {   /* один звук на площадь */
            level.playSound(null, altar.center(),
                lit ? SoundEvents.FLINTANDSTEEL_USE
                    : SoundEvents.FIRE_EXTINGUISH,
                SoundSource.BLOCKS, 1.0F, 1.0F);
        }
    }

    /** Поселить кота у постройки, если поблизости ещё нет живого кота. */
    private void spawnCat(ServerLevel level, ColonyState colony, Building building) {
        if (!isLoaded(level, building.center())) return;
        StructurePlan plan = cachedPlan(colony, building);
        if (plan == null) return;
        // The cat goes to the first gather point, else the first work point, else the block above
        // the building centre.
        BlockPos anchor = plan.firstPoint("gather");
        if (anchor == null) anchor = plan.firstPoint("work");
        if (anchor == null) anchor = building.center().above();
        if (!isLoaded(level, anchor)) return;
        // A living cat within 12 blocks horizontally and 6 vertically means no new one.
        if (!level.getEntitiesOfClass(Cat.class, new AABB(anchor).inflate(12, 6, 12),
            LivingEntity::isAlive).isEmpty()) return;   /* кот рядом уже есть */
        Cat cat = EntityTypes.CAT.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (cat == null) return;
        cat.snapTo(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5,
            level.getRandom().nextFloat() * 360.0F, 0.0F);
        cat.finalizeSpawn(level, level.getCurrentDifficultyAt(anchor), EntitySpawnReason.MOB_SUMMONED, null);
        // Persistence stops the cat from despawning.
        cat.setPersistenceRequired();
        level.addFreshEntity(cat);
        LOGGER.info("elnofen: кот поселился у {}", building);
    }

    /** colony id -> tick at which the wanted shutter state first differed from the current one. */
    private final Map<Integer, Long> shutterFlipSince = new HashMap<>();

    private void tickShutters(ServerLevel level, ColonyState colony, ColonyRuntime rt) {
        long tick = level.getGameTime();
        // A destroyed or empty colony resets the pass state and its hysteresis timer.
        if (colony.destroyed || colony.buildings.isEmpty()) {
            rt.shutterCursor = 0;
            rt.shutterWant = -1;
            shutterFlipSince.remove(colony.id);
            return;
        }
        boolean want = ColonyManager.shuttersWantOpen(level, colony);
        int wantOpen = want ? 1 : 0;
        // shutterWant < 0 means no pass is pending.
        if (rt.shutterWant < 0) {
            // Nothing is pending. If the walls already agree with time of day, drop any stale
            // hysteresis and do a slow trickle-verify.
            if (rt.shuttersOpen == wantOpen) {
                shutterFlipSince.remove(colony.id);
                if (rt.shutterCursor >= colony.buildings.size()) {
                    rt.shutterCursor = 0;
                }
                // While the walls agree with the wanted state, one building per slot is re-checked
                // in rotation.
                if (TickBudget.take(20)) {
                    sweepShutters(level, colony, colony.buildings.get(rt.shutterCursor++), want);
                }
                return;
            }
            // The wanted state must hold for 200 ticks before a pass starts, so the shutters
            // do not chatter on a borderline evening.
            long since = shutterFlipSince.computeIfAbsent(colony.id, k -> tick);
            if (tick - since < 200L) {
                return;
            }
            shutterFlipSince.remove(colony.id);
            rt.shutterWant = wantOpen;
            rt.shutterCursor = 0;
            rt.shutterSkipped = false;
            rt.shutterRetries = 0;
        } else if (rt.shutterCursor == 0 && rt.shutterWant != wantOpen) {
            // A pass that has not started yet is simply re-aimed.
            rt.shutterWant = wantOpen;
            rt.shutterSkipped = false;
        }
        // The pass is complete once the cursor passes the last building.
        if (rt.shutterCursor >= colony.buildings.size()) {
            rt.shutterCursor = 0;
            // A pass that skipped buildings is repeated, but at most three times.
            if (rt.shutterSkipped && ++rt.shutterRetries < 3) {
                rt.shutterSkipped = false;
                return;
            }
            rt.shuttersOpen = rt.shutterWant;
            rt.shutterWant = -1;
            rt.shutterSkipped = false;
            return;
        }
        if (!TickBudget.take(20)) {
            return;
        }
        Building building = colony.buildings.get(rt.shutterCursor++);
        // One building per call, for 20 budget units.
        if (!sweepShutters(level, colony, building, rt.shutterWant == 1)) {
            rt.shutterSkipped = true;
        }
    }

    /**
     * Bring one building's shutter trapdoors into line with the wanted state; low shutters
     * always stay open.
     *
     * @return {@code false} when the building is under construction, has no cached plan or
     *     some of its shutters are not loaded, so the pass must not pretend it covered it.
     */
    private boolean sweepShutters(ServerLevel level, ColonyState colony,
                                  Building building, boolean wantOpen) {
        // Buildings under construction or pending materialization count as not covered, so the
        // pass repeats.
        if (building.state == Building.State.BUILDING || building.materializePending) {
            return false;
        }
        // Planned or destroyed buildings have nothing to move and count as covered.
        if (building.state != Building.State.INTACT && building.state != Building.State.DAMAGED) {
            return true;
        }
        StructurePlan plan = cachedPlan(colony, building);
        if (plan == null) {
            return false;
        }
        boolean complete = true;
        int moved = 0;
        for (BlockPos p : plan.points("shutter")) {
            if (!isLoaded(level, p)) {
                complete = false;
                continue;
            }
            BlockState state = level.getBlockState(p);
            // Low shutters stay open even when closing is wanted.
            boolean want = wantOpen || lowShutter(building, p);
            if (state.getBlock() instanceof TrapDoorBlock
                    && state.getValue(TrapDoorBlock.OPEN) != want) {
                level.setBlock(p, state.setValue(TrapDoorBlock.OPEN, want), 3);
                moved++;
            }
        }
        if (moved > 0) {
            level.playSound(null, building.center(),
                    wantOpen ? SoundEvents.WOODEN_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS, 0.7f, 1.0f);
            if (Debug.ENABLED) {
                LOGGER.info("elnofen[debug] {}: ставен переключено {} у {} ({})",
                        colony, moved, building, wantOpen ? "открыли" : "закрыли");
            }
        }
        return complete;
    }

    /** Shutters are open by day, unless an alarm or a war is on. */
    public static boolean shuttersWantOpen(ServerLevel level, ColonyState colony) {
        // isDarkOutside decides day and night; an alarm or war closes the shutters by day too.
        return !level.isDarkOutside() && !colony.alarmActive(level.getGameTime()) && !colony.warActive();
    }

    /** Shutters at most two blocks above the building's origin count as low. */
    private static boolean lowShutter(Building building, BlockPos pos) {
        // Example: origin y 64 makes shutters up to y 66 low.
        return pos.getY() - building.origin.getY() <= 2;
    }

    /**
     * The state a planned block should be placed with: shutter trapdoors follow the current
     * shutter state, low ones are always open. Other blocks are returned unchanged.
     */
    public static BlockState shutterAware(ServerLevel level, ColonyState colony, Building building,
                                          StructurePlan plan, PlannedBlock block) {
        BlockState state = block.state();
        // Without a plan, or for a block that is not a planned shutter trapdoor, the planned state
        // is kept.
        if (plan == null || !(state.getBlock() instanceof TrapDoorBlock)
                || !plan.points("shutter").contains(block.pos())) {
            return state;
        }
        boolean open = lowShutter(building, block.pos()) || shuttersWantOpen(level, colony);
        return state.setValue(TrapDoorBlock.OPEN, open);
    }

    private boolean migratePlan(ServerLevel level, ColonyState colony, Building building,
                                StructurePlan plan, long tick) {
        int rev = Plans.revision(building.type);
        // Migration applies only to buildings that exist (level > 0) and have a plan revision
        // older than the current one.
        if (building.planRev >= rev || building.level <= 0) {
            return false;
        }
        // Do not migrate while liquid stands where the plan wants air two or more blocks below
        // the origin; re-materializing would open it up.
        int walkway = building.origin.getY();
        for (PlannedBlock block : plan.blocks()) {
            if (block.pos().getY() <= walkway - 2 && block.state().isAir()
                    && !level.getBlockState(block.pos()).getFluidState().isEmpty()) {
                if (Debug.ENABLED) {
                    LOGGER.info("elnofen[debug]: {} не переводим на ревизию {} — в объёме "
                            + "плана жидкость {}", building, rev, block.pos().toShortString());
                }
                return false;
            }
        }
        building.planRev = rev;
        building.materializePending = true;
        building.lastCheckTick = tick;
        ColonyRuntime rt = runtime(colony);
        // The building is queued unless it is the one being materialized or is already queued;
        // materializeRevision records it either way.
        if (building.id != rt.materializeBuildingId
                && !rt.materializeQueue.contains(building.id)) {
            rt.materializeQueue.add(building.id);
        }
        rt.materializeRevision.add(building.id);
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: {} переводится на ревизию чертежа {}", building, rev);
        return true;
    }

    /**
     * Lowers the iron bars of the gate in the outermost wall while the alarm is active and
     * raises them again afterwards.
     */
    private void tickPortcullis(ServerLevel level,
                                ColonyState colony, ColonyRuntime rt) {
        long tick = level.getGameTime();
        boolean down = colony.alarmActive(tick);
        boolean wantDown = down;
        // Nothing happens while the recorded state already matches the alarm, or when the colony
        // is destroyed.
        if (colony.destroyed || rt.portcullisShut == (wantDown ? 1 : 0)) {
            return;
        }
        // No portcullis available: only record the state.
        if (!Economy.portcullis(colony)) {
            rt.portcullisShut = wantDown ? 1 : 0;
            return;
        }
        // The gate sits in the outermost functional wall.
        Building gateWall = null;
        // The gate wall is the functional wall with the largest ring radius; on equal radii the
        // first in the list is kept.
        for (Building b : colony.buildings) {
            if (b.type == BuildingType.WALL && b.isFunctional()
                    && (gateWall == null
                    || TownPlanner.ringRadius(colony, b)
                            > TownPlanner.ringRadius(colony, gateWall))) {
                gateWall = b;
            }
        }
        if (gateWall == null) {
            // No wall, no gate.
            rt.portcullisShut = wantDown ? 1 : 0;
            return;
        }
        if (!TickBudget.take(20)) {
            return;
        }
        StructurePlan plan = cachedPlan(colony, gateWall);
        if (plan == null) {
            return;
        }
        List<BlockPos> shaft = plan.points("portcullis");
        if (shaft.isEmpty()) {
            rt.portcullisShut = wantDown ? 1 : 0;
            return;
        }
        BlockState iron = Blocks.IRON_BARS.defaultBlockState();
        int moved = 0;
        for (BlockPos p : shaft) {
            // Each portcullis point has a shaft of three blocks, from the point upwards.
            for (int h = 0; h < 3; h++) {
                BlockPos slat = p.above(h);
                // Wait until the whole shaft is loaded.
                if (!isLoaded(level, slat)) {
                    // An unloaded slat stops the whole call without recording the state, so bars
                    // already moved are finished on a later call.
                    return;
                }
                BlockState state = level.getBlockState(slat);
                // Only our own bars are touched, and only into air.
                boolean ours = state.is(Blocks.IRON_BARS);
                // Never drop bars onto a living entity.
                if (wantDown && (!state.isAir()
                        || !level.getEntitiesOfClass(LivingEntity.class, new AABB(slat)).isEmpty())) {
                    continue;
                }
                if (!wantDown && !ours) {
                    continue;
                }
                level.setBlock(slat, wantDown ? iron : Blocks.AIR.defaultBlockState(), 3);
                moved++;
            }
        }
        // portcullisPoints keep the shaft only while it is down, and Portcullis is told about it.
        rt.portcullisShut = wantDown ? 1 : 0;
        rt.portcullisRaised = false;
        rt.portcullisPoints.clear();
        if (wantDown) {
            rt.portcullisPoints.addAll(shaft);
            Portcullis.register(colony, shaft);
        }
        if (moved > 0) {
            level.playSound(null, shaft.get(0),
                    wantDown ? SoundEvents.IRON_DOOR_CLOSE : SoundEvents.IRON_DOOR_OPEN,
                    SoundSource.BLOCKS, 1.4f, wantDown ? 0.7f : 1.0f);
            if (wantDown) {
                ColonyManager.announce(level, colony.altarPos,
                        Component.translatable("elnofen.defence.portcullis_down", colony.displayName()), 1);
            }
            if (Debug.ENABLED) {
                LOGGER.info("elnofen[debug] {}: решётку ворот переключено {} ({})",
                        colony, moved, wantDown ? "опустили" : "подняли");
            }
        }
    }

    /**
     * Lights or puts out the campfires on functional watchtowers: with beacon fires they burn
     * during an alarm or a war, otherwise at night.
     */
    private void tickBeacons(ServerLevel level, ColonyState colony, ColonyRuntime rt) {
        long tick = level.getGameTime();
        // With beacon fires, the fires burn during an alarm or war; without them, they burn
        // whenever it is dark.
        boolean want = Economy.beaconFires(colony)
                ? (colony.alarmActive(tick) || colony.warActive())
                : level.isDarkOutside();
        int wantLit = want ? 1 : 0;
        if (colony.destroyed || rt.beaconsLit == wantLit) {
            return;
        }
        if (!TickBudget.take(20)) {
            return;
        }
        int moved = 0;
        boolean complete = true;
        // Only functional watchtowers are lit; a missing cached plan or an unloaded beacon leaves
        // the pass incomplete.
        for (Building b : colony.buildings) {
            if (b.type != BuildingType.WATCHTOWER || !b.isFunctional()) {
                continue;
            }
            StructurePlan plan = cachedPlan(colony, b);
            if (plan == null) {
                complete = false;
                continue;
            }
            for (BlockPos p : plan.points("beacon")) {
                if (!isLoaded(level, p)) {
                    complete = false;
                    continue;
                }
                BlockState state = level.getBlockState(p);
                if (state.is(Blocks.CAMPFIRE) && state.getValue(CampfireBlock.LIT) != want) {
                    level.setBlock(p, state.setValue(CampfireBlock.LIT, want), 3);
                    moved++;
                }
            }
        }
        // An unloaded beacon must be caught up by the next pass, not silently written off as done.
        if (complete) {
            rt.beaconsLit = wantLit;
        }
        if (moved > 0) {
            level.playSound(null, colony.altarPos,
                    want ? SoundEvents.FLINTANDSTEEL_USE : SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.BLOCKS, 1.4f, 0.9f);
            if (Debug.ENABLED) {
                LOGGER.info("elnofen[debug] {}: сигнальных огней переключено {} ({})",
                        colony, moved, want ? "зажгли" : "погасили");
            }
        }
    }

    /** Lazy building integrity checks: survey at most one building per pass. */
    private void tickIntegrity(ServerLevel level, ColonyState colony,
                               long tick) {
        if (colony.buildings.isEmpty()) {
            return;
        }
        // Buildings never checked go first; otherwise the next one in rotation whose last
        // check is at least 600 ticks old.
        Building target = null;
        // Never-checked intact or damaged buildings go first, in list order, unless they are
        // pending materialization.
        for (Building b : colony.buildings) {
            if ((b.state == Building.State.INTACT || b.state == Building.State.DAMAGED)
                    && b.lastCheckTick < 0 && !b.materializePending) {
                target = b;
                break;
            }
        }
        if (target == null) {
            // Example: 5 buildings with cursor 3 check 3, 4, 0, 1, 2. Taking building 4 at i = 1
            // moves the cursor to (3 + 1 + 1) % 5 = 0.
            for (int i = 0; i < colony.buildings.size(); i++) {
                Building b = colony.buildings.get((colony.integrityCursor + i) % colony.buildings.size());
                if ((b.state != Building.State.INTACT && b.state != Building.State.DAMAGED)
                        || tick - b.lastCheckTick < 600L || b.materializePending) {
                    continue;
                }
                target = b;
                colony.integrityCursor = (colony.integrityCursor + i + 1) % colony.buildings.size();
                break;
            }
        }
        if (target == null) {
            return;
        }
        // Unloaded blocks would read as missing, so a building whose plan is not loaded is
        // not surveyed.
        if (!ColonyManager.planLoaded(level, colony, target)) {
            // An unloaded building counts as checked now, so the rotation moves on and comes back
            // in 600 ticks.
            target.lastCheckTick = tick;
            return;
        }
        // A survey costs 300 budget units; a refused take leaves the target for the next slot.
        if (!TickBudget.take(300)) {
            return;
        }
        StructurePlan plan = plan(level, colony, target);
        // A building moved to a new plan revision is queued for materialization and is not
        // measured this time.
        if (migratePlan(level, colony, target, plan, tick)) {
            return;
        }
        float ratio = IntegrityChecker.measure(level, plan);
        // A negative ratio means no measurement, and the building just counts as checked.
        if (ratio < 0) {
            target.lastCheckTick = tick;
            return;
        }
        // IntegrityChecker.apply updates the building and reports whether it became damaged,
        // repaired, destroyed or stayed the same.
        IntegrityChecker.Change change = IntegrityChecker.apply(target, ratio, tick);
        MutableComponent name = Component.translatable(target.type.translationKey());
        switch (change) {
            case DAMAGED -> {
                colony.threat = Math.min(100, colony.threat + 8);
                actionbarNear(level, target.center(),
                        Component.translatable("elnofen.colony.damaged", name));
                LOGGER.info("elnofen: повреждено {} ({}%)", target, (int) (ratio * 100));
                JobAssigner.assign(colony, aliveMembers(level, colony), tick);
                for (WarVillager villager : aliveMembers(level, colony)) {
                    villager.applyGear(colony);
                }
                tauntAt(level, colony, "vandal", target.center(), 200);
                // villagers within 24 blocks get angry and look at the damaged building
                for (WarVillager v : aliveMembers(level, colony)) {
                    // 576 is 24 squared.
                    if (v.distanceToSqr(Vec3.atCenterOf(target.center())) <= 576) {
                        v.setMood(Mood.ANGRY, 50);
                        v.getLookControl().setLookAt(Vec3.atCenterOf(target.center()));
                    }
                }
                GuardPosts.markDirty(colony);
                ColonyManager.markDirty(level);
                ColonyEvents.post(new ColonyEvents.BuildingDamaged(colony, target));
            }
            case REPAIRED -> {
                actionbarNear(level, target.center(),
                        Component.translatable("elnofen.colony.repaired", name));
                JobAssigner.assign(colony, aliveMembers(level, colony), tick);
                GuardPosts.markDirty(colony);
                ColonyManager.markDirty(level);
                ColonyEvents.post(new ColonyEvents.BuildingFinished(colony, target, true, false));
            }
            case DESTROYED -> {
                colony.threat = Math.min(100, colony.threat + 15);
                colony.buildingsLost++;
                if (colony.active(Research.VENGEANCE)) {
                    colony.pendingVengeance++;
                }
                ColonyManager.announceAll(level.getServer(),
                        Component.translatable("elnofen.story.building_lost", name), 1);
                level.playSound(null, colony.altarPos, SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 3f, 0.6f);
                taunt(level, colony, "destroyed");
                LOGGER.info("elnofen: разрушено {} ({}%)", target, (int) (ratio * 100));
                target.rebuilds++;
                JobAssigner.assign(colony, aliveMembers(level, colony), tick);
                for (WarVillager villager : aliveMembers(level, colony)) {
                    villager.applyGear(colony);
                    villager.setMood(Mood.ANGRY, 60);
                }
                // the detected intruder is blamed — fall back to a player standing nearby
                ServerPlayer intruder = WarMachine.intruder(colony, level.players(), target.center(), 48, 1.0);
                if (intruder == null) {
                    intruder = ColonyManager.nearestPlayer(level, target.center(), 16);
                }
                if (intruder != null) {
                    // The blamed player loses 8 reputation and gains the razed stat and renown.
                    changeReputation(level, colony, intruder.getUUID(), -8);
                    PlayerProgress.get(intruder).stat("razed", 1);
                    PlayerProgress.markDirty(level.getServer());
                    PlayerProgress.award(intruder, RenownSource.RAZED, 15, colony);
                }
                GuardPosts.markDirty(colony);
                ColonyManager.markDirty(level);
                ColonyEvents.post(new ColonyEvents.BuildingDestroyed(colony, target));
            }
            default -> {
                // no change
            }
        }
    }

    private static String chestLine(ServerLevel level, ColonyState colony) {
        // Each resource except science shows the amount in chests over the colony's recorded
        // count.
        Map<Resource, Integer> stored = Storage.contents(level, colony);
        StringBuilder sb = new StringBuilder();
        for (Resource resource : Resource.values()) {
            if (resource == Resource.SCIENCE) {
                continue;
            }
            sb.append(sb.isEmpty() ? "" : " ").append(resource.key).append(' ')
                    .append(stored.getOrDefault(resource, 0)).append('/')
                    .append(colony.get(resource));
        }
        return sb.toString();
    }

    public void onAltarDestroyed(ServerLevel level, ColonyState colony, long gameTime) {
        AltarDefense.dismiss(level, colony);
        // A village altar falls differently: its members scatter and the colony is removed.
        if (colony.isVillage()) {
            onVillageAltarDestroyed(level, colony, gameTime);
            return;
        }
        colony.destroyed = true;
        colony.destroyedTick = gameTime;
        Realm.onDestroyed(level, colony);
        GuardPosts.markDirty(colony);
        // A fallen capital or realm stays in the list as destroyed, in fury.
        colony.warState = ColonyState.WarState.FURY;
        colony.warSince = gameTime;
        dropSiegeState(colony);
        markDirty(level);
        MinecraftServer server = level.getServer();
        announceAll(server, Component.translatable("elnofen.colony.destroyed"), 2);
        if (colony.alive() > 0) {
            announceAll(server, Component.translatable("elnofen.colony.fury"), 2);
        }
        List<WarVillager> fighters = aliveMembers(level, colony);
        JobAssigner.assign(colony, fighters, gameTime);
        for (WarVillager v : fighters) {
            v.applyGear(colony);
            v.setMood(Mood.ANGRY, 100);
        }
        // Неспящие дочерние деревни впадают в ярость вместе со столицей.
        for (ColonyState other : colonies(level)) {
            if (other.parentId == colony.id && !other.asleep) {
                ColonyState.WarState before = other.warState;
                other.warState = ColonyState.WarState.FURY;
                other.warSince = gameTime;
                other.warTarget = colony.lastPlayerPos;
                dropSiegeState(other);
                if (before != other.warState) {
                    ColonyEvents.post(new ColonyEvents.WarStateChanged(other, before, other.warState));
                }
            }
        }
        // The slayer is an intruder within 64 blocks, else the nearest player within 24.
        ServerPlayer slayer = WarMachine.intruder(colony, level.players(), colony.altarPos, 64.0, 1.0);
        if (slayer == null) {
            slayer = nearestPlayer(level, colony.altarPos, 24.0);
        }
        // fame is the slayer's spoils modifier, at least 1. Example: 4 survivors and fame 1.5
        // award 120 + round(60) = 180 renown.
        float fame = slayer == null ? 1.0f
            : Math.max(1.0f, PlayerProgress.modifier(slayer, Effect.SPOILS));
        if (slayer != null) {
            changeReputation(level, colony, slayer.getUUID(), -60);
            PlayerProgress.award(slayer, RenownSource.COLONY_FELL, 120 + Math.round(10 * colony.alive() * fame), colony);
        }
        float trophyCap = slayer == null ? 1.0f
            : Math.max(1.0f, PlayerProgress.modifier(slayer, Effect.TROPHY_CAP));
        spillTreasury(level, colony, fame, trophyCap);
        LOGGER.info("elnofen: алтарь разрушен, выживших {}", colony.alive());
        ColonyEvents.post(new ColonyEvents.ColonyFell(colony));
    }

    /**
     * Часть запасов павшей колонии (с поправкой на добычу и предел трофеев убийцы)
     * высыпается предметами у алтаря.
     */
    private void spillTreasury(ServerLevel level, ColonyState colony, float fame, float trophyCap) {
        // Nothing drops when the altar's chunk is unloaded.
        if (colony.altarPos == null || !isLoaded(level, colony.altarPos)) {
            return;
        }
        int paid = 0;
        for (Resource r : new Resource[]{Resource.WOOD, Resource.STONE, Resource.IRON, Resource.FOOD}) {
            // Example: 300 wood with fame and trophy cap 1 gives half = 150 and money = min(150,
            // 96) = 96. That takes 96 wood and drops 64 of the first item and 32 of the second,
            // assuming stacks of 64.
            int half = Math.round(colony.get(r) * 0.5f * fame);
            int money = Math.min(half, Math.round(96 * fame * trophyCap));
            if (money <= 0) {
                continue;
            }
            colony.set(r, colony.get(r) - money);
            int left = money;
            // Each loop index asks Storage for the next item of the resource; a null item ends the
            // drop.
            for (int i = 0; left > 0; i++) {
                Item item = Storage.itemFor(colony, r, i);
                if (item == null) {
                    break;
                }
                int n = Math.min(left, item.getDefaultMaxStackSize());
                left -= n;
                paid += n;
                ItemEntity loot = new ItemEntity(level, colony.altarPos.getX() + 0.5,
                    colony.altarPos.getY() + 1.0, colony.altarPos.getZ() + 0.5, new ItemStack(item, n));
                loot.setDefaultPickUpDelay();
                level.addFreshEntity(loot);
            }
        }
        if (paid > 0) {
            LOGGER.info("elnofen: {} пала, у алтаря выпало трофеев: {}", colony, paid);
        }
    }

    /** Пал алтарь деревни: часть жителей бежит в родное селение или столицу, остальные исчезают. */
    private void onVillageAltarDestroyed(ServerLevel level, ColonyState village, long gameTime) {
        ColonySavedData data = data(level.getServer());
        ColonyState home = data.byId(village.parentId);
        // A missing parent, or a village that is its own parent, falls back to the capital.
        if (home == null || home == village) {
            home = data.capital();
        }
        int fled = 0;
        for (WarVillager v : aliveMembers(level, village)) {
            // Each living villager flees to home on a coin flip; the rest, or all of them when
            // there is no home, are discarded.
            if (home == null || home == village || !level.getRandom().nextBoolean()) {
                v.discard();
                continue;
            }
            v.setColonyId(home.id);
            home.addMember(v.getUUID());
            v.setMood(Mood.RUN, 80);
            fled++;
        }
        if (home != null && home != village) {
            // Each dormant member also moves to home on a coin flip, relabelled with home's id.
            for (MemberSnapshot snap : village.dormant) {
                if (level.getRandom().nextBoolean()) {
                    home.dormant.add(snap.withColony(home.id));
                    fled++;
                }
            }
            runtime(home).invalidateAlive();
            // Home gains 20 threat, capped at 100, and a pending vengeance if it has that
            // research.
            home.threat = Math.min(100, home.threat + 20);
            if (home.active(Research.VENGEANCE)) {
                home.pendingVengeance++;
            }
        }
        ServerPlayer slayer = WarMachine.intruder(village, level.players(), village.altarPos, 64.0, 1.0);
        if (slayer == null) {
            slayer = nearestPlayer(level, village.altarPos, 24.0);
        }
        if (slayer != null) {
            // The slayer loses 30 reputation with the village and 15 with its home.
            changeReputation(level, village, slayer.getUUID(), -30);
            if (home != null && home != village) {
                changeReputation(level, home, slayer.getUUID(), -15);
            }
        }
        announceAll(level.getServer(), Component.translatable("elnofen.colony.village_fell",
            village.displayName(), home != null ? home.displayName() : "?"), 1);
        level.playSound(null, village.altarPos, SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 3.0f, 0.5f);
        LOGGER.info("elnofen: деревня {} пала, в столицу ушли {}", village, fled);
        ColonyEvents.post(new ColonyEvents.ColonyFell(village));
        // The village is removed after its fall is posted, so listeners still see it in the list.
        removeColony(level, village);
    }

    // --- Лимит государств ---

    /** Число живых государств (неразрушенных столиц) мира. */
    public static int stateCount(ServerLevel level) {
        int n = 0;
        for (ColonyState c : colonies(level)) {
            if (c.isCapital() && !c.destroyed) {
                n++;
            }
        }
        return n;
    }

    /**
     * Размер державы: само селение вместе с дочерними деревнями; при
     * {@code null} — все колонии мира.
     */
    public static int realmSize(ServerLevel level, ColonyState parent) {
        return realmSize(data(level.getServer()), parent);
    }

    static int realmSize(ColonySavedData data, ColonyState parent) {
        if (parent == null) {
            // With no parent, every colony in the world counts.
            return data.colonies.size();
        }
        // The parent counts as 1, plus each colony whose parentId points at it. Example: a capital
        // with two villages gives 3.
        int n = 1;
        for (ColonyState c : data.colonies) {
            if (c != parent && c.parentId == parent.id) {
                n++;
            }
        }
        return n;
    }

    /**
     * Старейшие государства сверх лимита распускаются так, чтобы осталось место
     * ещё для одного.
     */
    private void enforceStateCap(ServerLevel level, ColonySavedData data, long gameTime) {
        List<ColonyState> alive = new ArrayList<>();
        for (ColonyState c : data.colonies) {
            if (c.isCapital() && !c.destroyed) {
                alive.add(c);
            }
        }
        // Capitals are sorted by founding tick, oldest first.
        alive.sort(Comparator.comparingLong(c -> c.foundedTick));
        // Example: a limit of 3 with 4 living capitals gives excess 4 - 2 = 2; the two oldest are
        // dissolved, leaving room for a new one.
        int excess = alive.size() - (Balance.maxStates() - 1);
        for (int i = 0; i < excess && i < alive.size(); i++) {
            dissolveState(level, alive.get(i), gameTime);
        }
    }

    /**
     * Государство распускается: сначала дочерние деревни, затем жители разбегаются
     * и алтарь убирается.
     */
    private void dissolveState(ServerLevel level, ColonyState state, long gameTime) {
        ColonySavedData data = data(level.getServer());
        // Children are dissolved first, over a copy, because removeColony changes the list.
        for (ColonyState sub : new java.util.ArrayList<>(data.colonies)) {
            if (sub != state && sub.parentId == state.id) {
                dissolveState(level, sub, gameTime);
            }
        }
        for (WarVillager v : aliveMembers(level, state)) {
            v.setMood(Mood.RUN, 80);
            v.discard();
        }
        state.members.clear();
        state.dormant.clear();
        // The altar block is removed only when its chunk is loaded and it still holds an altar.
        if (state.altarPos != null && isLoaded(level, state.altarPos)
                && level.getBlockState(state.altarPos).is(WarPlatform.ALTAR_BLOCK.get())) {
            level.setBlock(state.altarPos, Blocks.AIR.defaultBlockState(), 3);
        }
        ColonyEvents.post(new ColonyEvents.ColonyFell(state));
        removeColony(level, state);
        // The state is marked destroyed after removal, for any code that still holds the object.
        state.destroyed = true;
        state.destroyedTick = gameTime;
        if (state.isCapital()) {
            announceAll(level.getServer(),
                Component.translatable("elnofen.colony.dissolved", state.displayName()), 2);
        }
        LOGGER.info("elnofen: государство {} распалось (лимит {} государств), людей было {}",
            state, Balance.maxStates(), state.alive());
    }

    /** Убирает колонию из мира: из списка, из отношений прочих колоний и из рантайма. */
    public void removeColony(ServerLevel level, ColonyState state) {
        ColonySavedData data = data(level.getServer());
        // Other colonies forget their relations with the removed one before its runtime is
        // dropped.
        data.colonies.remove(state);
        Portcullis.forget(state.id);
        for (ColonyState other : data.colonies) {
            other.relations.remove(Integer.valueOf(state.id));
        }
        dropRuntime(state.id);
        data.setDirty();
    }

    /** Сбрасывает погоню, осадные задачи и точки угрозы колонии. */
    private void dropSiegeState(ColonyState colony) {
        ColonyRuntime rt = runtime(colony);
        rt.pursuit.clear();
        rt.siegeTask = null;
        rt.siegeTaskTick = -1L;
        rt.siegeRoles.clear();
        rt.threatPoints.clear();
        rt.threatTick = -1L;
    }

    // --- Ярость ---

    private void tickFury(ServerLevel level, ColonyState colony, long gameTime) {
        // Uses the raw game time rather than the colony's offset, so every colony in fury pursues
        // on the same tick.
        if (gameTime % 20L == 10L) {
            // Раз в секунду — погоня.
            Pursuit.tick(level, colony, aliveMembers(level, colony), gameTime);
        }
        if (gameTime % 100L == 0) {
            // Раз в пять секунд цель ищется по всему миру.
            ServerPlayer target = WarMachine.intruder(colony, level.players(), colony.altarPos, 1.0E7, 1.0);
            if (target != null) {
                colony.warTarget = target.blockPosition();
                colony.reportPlayer(target.blockPosition(), gameTime);
            }
            List<WarVillager> brawlers = aliveMembers(level, colony);
            JobAssigner.assign(colony, brawlers, gameTime);
        }
        boolean wiped = colony.alive() == 0;
        // Fury ends when no member is left alive, or 24000 ticks (one day) after the fall.
        if (wiped || gameTime - colony.destroyedTick >= 24_000L) {
            reseed(level, colony, wiped);
        }
    }

    /**
     * Пересев после ярости: колония и её дочерние деревни снимаются; на месте
     * столицы основывается новое государство следующего поколения.
     */
    void reseed(ServerLevel level, ColonyState colony, boolean wiped) {
        MinecraftServer server = level.getServer();
        ServerPlayer nearest = nearestPlayer(level, colony.altarPos, Double.MAX_VALUE);
        ColonySavedData data = data(server);
        // Over a copy: the fallen colony and its villages are discarded and removed from the list.
        for (ColonyState sub : new java.util.ArrayList<>(data.colonies)) {
            if (sub != colony && sub.parentId != colony.id) {
                continue;
            }
            for (WarVillager v : aliveMembers(level, sub)) {
                v.discard();
            }
            if (sub != colony) {
                ColonyEvents.post(new ColonyEvents.ColonyFell(sub));
            }
            dropRuntime(sub.id);
            data.colonies.remove(sub);
        }
        // Прочие колонии забывают отношения с павшей.
        for (ColonyState other : data.colonies) {
            other.relations.remove(Integer.valueOf(colony.id));
        }
        // A colony that is not a capital simply vanishes; the world keeps its capital state.
        if (!colony.isCapital()) {
            Portcullis.forget(colony.id);
            data.setDirty();
            LOGGER.info("elnofen: {} исчезла после ярости, столица мира не затронута", colony);
            return;
        }
        // Clearing founded lets startFounding below pass its one-capital check.
        data.founded = false;
        data.setDirty();
        if (wiped) {
            announceAll(server, Component.translatable("elnofen.story.wiped"), 2);
        }
        BlockPos spot = nearest != null ? nearest.blockPosition() : colony.altarPos;
        UUID sponsor = nearest != null ? nearest.getUUID() : null;
        enforceStateCap(level, data, level.getGameTime());
        // The new search uses at least 180 to 260 blocks around the nearest player, else around
        // the old altar, with the next generation.
        startFounding(level, spot, sponsor,
            Math.max(180, Balance.siteMinDistance()), Math.max(260, Balance.siteMaxDistance()),
            colony.generation + 1);
        LOGGER.info("elnofen: пересев, поколение {}", colony.generation + 1);
    }

    // --- Репутация ---

    public void reportPlayer(ServerLevel level, BlockPos pos, boolean aggressive) {
        ColonyState colony = nearestColony(level, pos);
        if (colony != null) {
            reportPlayer(level, colony, pos, aggressive);
        }
    }

    public void reportPlayer(ServerLevel level, ColonyState colony, BlockPos pos, boolean aggressive) {
        // The overload marks the sighting as hostile by default.
        reportPlayer(level, colony, pos, aggressive, true);
    }

    /** Доклад о замеченном игроке; {@code witness} — отмечать ли враждебное появление. */
    public void reportPlayer(ServerLevel level, ColonyState colony, BlockPos pos, boolean aggressive, boolean witness) {
        if (colony == null) {
            return;
        }
        if (witness) {
            // witness adds a hostile report before the war machine is told.
            colony.reportHostile(level.getGameTime());
        }
        WarMachine.reportPlayer(level, colony, pos, aggressive,
            aggressive ? "elnofen.colony.spotted" : null);
    }

    /**
     * Враждебно ли появление игрока: настороженные отношения, числящееся за ним
     * деяние или подозрение текущей тревоги.
     */
    public static boolean hostileSighting(ColonyState colony, Player player, long gameTime) {
        // Any one of the three makes the sighting hostile: a relation at WARY or worse, a recorded
        // deed, or being the current alarm suspect.
        return colony != null && player != null
            && (Relations.stage(colony, player).atLeast(Relations.Stage.WARY)
            || Justice.hasDeed(colony, player.getUUID())
            || colony.alarmSuspectIs(player.getUUID(), gameTime));
    }

    /** Житель заметил игрока: нежеланный гость докладывается, событие рассылается всегда. */
    public void playerSpotted(ServerLevel level, ColonyState colony, Player player,
                              WarVillager observer, boolean hostile) {
        if (colony == null || player == null) {
            return;
        }
        // Friends are never reported; the PlayerSpotted event is posted for every sighting.
        if (!Relations.isFriend(colony, player)) {
            reportPlayer(level, colony, player.blockPosition(), hostile, hostileSighting(colony, player, level.getGameTime()));
            if (player instanceof ServerPlayer sp) {
                WarMachine.noteSeen(level, colony, sp, level.getGameTime(), true);
            }
        }
        ColonyEvents.post(new ColonyEvents.PlayerSpotted(colony, player, observer, player.blockPosition()));
    }

    /**
     * Точка возрождения колонии — кровать главного недруга; заодно кровати
     * настороженных к колонии игроков отмечаются как их базы.
     */
    private void updateRespawnPos(MinecraftServer server, ColonyState colony) {
        // Only colonies that Balance.freeColony accepts track respawn beds.
        if (!Balance.freeColony(colony)) {
            return;
        }
        ServerLevel overworld = server.overworld();
        long now = overworld.getGameTime();
        BlockPos fallback = null;
        int fallbackRank = -1;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Spectators, players loyal to the colony, players below WARY, and beds outside the
            // overworld are skipped.
            if (player.isSpectator() || Realm.loyal(colony, player.getUUID())) {
                continue;
            }
            Relations.Stage stage = Relations.stage(colony, player.getUUID());
            if (!stage.atLeast(Relations.Stage.WARY)) {
                continue;
            }
            ServerPlayer.RespawnConfig config = player.getRespawnConfig();
            if (config == null || config.respawnData().dimension() != Level.OVERWORLD) {
                continue;
            }
            BlockPos bed = config.respawnData().pos();
            UUID pid = player.getUUID();
            LastSeen seen = colony.lastSeen(pid);
            // База из источника 2 рядом с кроватью важнее самой кровати (источник 1).
            boolean towerAt = seen != null && seen.hasBase() && seen.baseSource() == 2
                && WarMachine.flatCloser(seen.basePos(), bed, 96.0);
            // The bed is recorded as a base of source 1, unless a source-2 base lies within 96
            // flat blocks of it or the same bed is already recorded.
            if (!towerAt && (seen == null || !seen.hasBase() || seen.baseSource() != 1
                    || !seen.basePos().equals(bed))) {
                WarMachine.baseFound(overworld, colony, pid, bed, 1, now);
            }
            // The worst relation stage wins the respawn point, and the campaign enemy outranks
            // everyone. Example: two WARY players and the campaign enemy give the enemy's bed.
            int rank = stage.ordinal();
            // Враг текущей кампании всегда в приоритете.
            if (pid.equals(colony.campaignEnemy)) {
                rank = Integer.MAX_VALUE;
            }
            if (rank > fallbackRank) {
                fallbackRank = rank;
                fallback = bed;
            }
        }
        // Nothing is written when no bed qualifies or the point is unchanged.
        if (fallback == null || fallback.equals(colony.respawnPos)) {
            return;
        }
        colony.respawnPos = fallback;
        markDirty(overworld);
    }

    public void forgetBuilding(ServerLevel level, ColonyState colony, Building target, String why) {
        ColonyRuntime rt = runtime(colony);
        if (target.sentinel != null) {
            Sentinels.release(colony, target, why);
        }
        // The building is marked destroyed, then every runtime claim keyed by its id is dropped,
        // and the materializer is released if it was working on it.
        target.state = Building.State.DESTROYED;
        colony.buildings.remove(target);
        colony.markBuildingsDirty();
        rt.planCache.remove(target.id);
        rt.finisherJobs.remove(target.id);
        rt.finisherSince.remove(target.id);
        rt.buildingWorkers.remove(target.id);
        rt.buildSections.remove(target.id);
        rt.doorFront.remove(target.id);
        rt.plotBoxes.remove(target.id);
        rt.materializeQueue.remove(Integer.valueOf(target.id));
        if (rt.materializeBuildingId == target.id) {
            rt.materializeBuildingId = -1;
            rt.materializePlan = null;
            rt.materializeFinishing = false;
        }
        rt.guardPostsDirty = true;
        rt.invalidateAlive();
        markDirty(level);
        LOGGER.info("elnofen: {} снято с учёта: {} ({})", colony, target, why);
    }

    /** Алтарь лечит жителей, стоящих рядом с ним. */
    private void healAtAltar(ServerLevel level, ColonyState colony) {
        boolean altarHealing = colony.active(Research.ALTAR_HEALING);
        boolean altarHealingTwo = colony.active(Research.ALTAR_HEALING_II);
        boolean rites = Economy.consecrated(colony);
        int altarLevel = Math.max(1, colony.level(BuildingType.ALTAR));
        double range = 6 + altarLevel + (altarHealing ? 2 : 0) + (altarHealingTwo ? 2 : 0)
            + (rites ? 3 : 0);
        float heal = 1.0f + (altarHealing ? 1.0f : 0f) + (altarHealingTwo ? 1.0f : 0f)
            + 0.5f * (altarLevel - 1) + (rites ? 1.5f : 0f);
        for (WarVillager v : aliveMembers(level, colony)) {
            if (v.getHealth() < v.getMaxHealth() && v.blockPosition().closerThan(colony.altarPos, range)) {
                v.heal(heal);
                // One healed villager in six shows the heal mood.
                if (level.getRandom().nextInt(6) == 0) {
                    v.setMood(Mood.HEAL, 30);
                }
            }
        }
    }

    /**
     * В начале каждого дня столица трубит в рог; игроки в пределах 256 блоков
     * получают направление и расстояние до алтаря.
     */
    private void tickHorn(ServerLevel level, ColonyState colony) {
        // Only capitals sound the horn.
        if (!colony.isCapital()) {
            return;
        }
        long day = level.getOverworldClockTime();
        long dayTime = day % 24000L;
        // The horn sounds in the first 20 ticks of a day, once per day; lastHornDay blocks
        // repeats.
        if (dayTime < 20L && colony.lastHornDay != (day / 24000L)) {
            colony.lastHornDay = day / 24000L;
            level.playSound(null, colony.altarPos, net.minecraft.sounds.SoundEvents.RAID_HORN.value(),
                net.minecraft.sounds.SoundSource.NEUTRAL, 16.0f, 0.9f);
            // Players in this level within 256 blocks get direction and whole-block distance.
            double soundRange = 256.0 * 256.0;
            for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
                if (p.level() != level) continue;
                double d2 = p.blockPosition().distSqr(colony.altarPos);
                if (d2 > soundRange) continue;
                p.sendSystemMessage(Component.translatable("elnofen.colony.horn",
                    directionName(p.blockPosition(), colony.altarPos), (int) Math.sqrt(d2)));
            }
        }
    }

    /**
     * The last hasSoldiers check tick and its answer; both are reset on server stop.
     */
    private long soldiersCheckTick = -1L;
    private boolean soldiersCached;

    /**
     * Kinds spoken with the speaker's own cooldown, outside chat mode.
     */
    private static final Set<String> LIFE_KINDS = Set.of("chatter", "gossip", "greet",
            "hello", "trade", "drill", "laugh", "party", "flower", "born", "night", "hungry",
            "weather", "quest", "quest_done", "gift", "polite", "promoted", "lifeperk", "legend",
            "farm", "poop", "punch", "research", "fireside", "fish");

    /**
     * Line variants per taunt kind ({@code elnofen.taunt.<kind>.<n>}, n from 1), for kinds that
     * do not have the usual three; the life and wave-9 tables can only raise a kind's count. No
     * lang file is in this tree, so no kind is known to differ yet.
     */
    private static final Map<String, Integer> TAUNT_VARIANTS = Map.of();
    private static final Map<String, Integer> TAUNT_VARIANTS_LIFE = Map.of();
    private static final Map<String, Integer> TAUNT_VARIANTS_WAVE9 = Map.of();

    // ---------------- публичный API ----------------

    /** Ближайший игрок в радиусе. */
    public static ServerPlayer nearestPlayer(ServerLevel level, BlockPos center, double radius) {
        // true restricts the search to players who can be targeted; the result is null unless it
        // is a ServerPlayer.
        var p = level.getNearestPlayer(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5, radius, true);
        return p instanceof ServerPlayer sp ? sp : null;
    }

    public int anticsActive(ColonyState colony, long gameTime) {
        return runtime(colony).anticsActive(gameTime);
    }

    public void anticsStarted(ColonyState colony, WarVillager villager, long endTime) {
        anticsStarted(colony, villager, endTime, 400L);
    }

    /** Отмечает, что житель занят анимацией на заданное число тиков. */
    public void anticsStarted(ColonyState colony, WarVillager villager, long endTime, long ticks) {
        ColonyRuntime rt = runtime(colony);
        // The stored deadline is endTime plus ticks, so the short overload adds 400 to the given
        // end time.
        rt.anticsUntil.put(villager.getId(), endTime + ticks);
    }

    /** Снимает отметку анимации жителя. */
    public void anticsEnded(ColonyState colony, WarVillager villager) {
        ColonyRuntime rt = runtime(colony);
        // Keyed by the entity's numeric id, not its UUID.
        rt.anticsUntil.remove(villager.getId());
    }

    /** Есть ли военные хоть в одной бодрствующей колонии (кэш на 100 тиков). */
    public boolean hasSoldiers(ServerLevel level) {
        long gameTime = level.getGameTime();
        // The answer is cached for 100 ticks.
        if (gameTime - soldiersCheckTick < 100L) return soldiersCached;
        soldiersCheckTick = gameTime;
        boolean soldiers = false;
        for (ColonyState colony : colonies(level)) {
            if (colony.destroyed || colony.asleep) continue;
            for (WarVillager villager : aliveMembers(level, colony)) {
                if (villager.getJob().isWarParty()) { soldiers = true; break; }
            }
            if (soldiers) break;
        }
        soldiersCached = soldiers;
        return soldiers;
    }

    /** Кто именно сейчас работает в этом здании. */
    public void touchBuilding(ColonyState colony, int buildingId, int villagerId, long gt) {
        Map<Integer, long[]> m = runtime(colony).buildingWorkers;
        long[] slot = m.get(buildingId);
        // The slot holds the villager id and the last tick; a different villager replaces the
        // claim.
        if (slot != null && slot[0] == villagerId) slot[1] = gt;
        else m.put(buildingId, new long[]{villagerId, gt});
    }

    /** Работал ли в здании другой житель за последние 60 тиков. */
    public boolean workedByOther(ColonyState colony, int buildingId, int villagerId, long gt) {
        long[] slot = runtime(colony).buildingWorkers.get(buildingId);
        // A claim by another villager counts for 60 ticks after its last touch.
        return slot != null && slot[0] != villagerId && gt - slot[1] < 60L;
    }

    public void touchSection(ColonyState colony, int buildingId, int sectionIdx, int villagerId, long gt) {
        Map<Integer, long[]> m = runtime(colony).buildSections
                .computeIfAbsent(buildingId, k -> new HashMap<>());
        long[] slot = m.get(sectionIdx);
        if (slot != null && slot[0] == villagerId) slot[1] = gt;
        else m.put(sectionIdx, new long[]{villagerId, gt});
    }

    /** Занята ли секция другим строителем (отметка моложе 60 тиков). */
    public boolean sectionTaken(ColonyState colony, int buildingId, int sectionIdx, int villagerId, long gt) {
        Map<Integer, long[]> m = runtime(colony).buildSections.get(buildingId);
        if (m == null) return false;
        long[] slot = m.get(sectionIdx);
        return slot != null && slot[0] != villagerId && gt - slot[1] < 60L;
    }

    /** Сколько других жителей сейчас строят секции здания. */
    public int sectionBuilders(ColonyState colony, int buildingId, int villagerId, long gt) {
        Map<Integer, long[]> m = runtime(colony).buildSections.get(buildingId);
        if (m == null) return 0;
        int count = 0;
        for (long[] slot : m.values()) {
            // Counts other villagers whose claims are younger than 60 ticks.
            if (slot[0] != villagerId && gt - slot[1] < 60L) count++;
        }
        return count;
    }

    /** Снимает все отметки жителя с секций здания. */
    public void releaseSections(ColonyState colony, int buildingId, int villagerId) {
        Map<Integer, long[]> m = runtime(colony).buildSections.get(buildingId);
        if (m == null) return;
        m.entrySet().removeIf(e -> e.getValue()[0] == villagerId);
        // An emptied map is removed, so sectionTaken finds no entry for the building.
        if (m.isEmpty()) runtime(colony).buildSections.remove(buildingId);
    }

    /** Есть ли место ещё одному строителю: большой план из нескольких секций и меньше трёх строителей. */
    public boolean sectionRoom(ColonyState colony, Building building, int villagerId, long gt) {
        StructurePlan plan = cachedPlan(colony, building);
        // Example: a 4000-block plan with 3 sections and 2 other builders has room; a third other
        // builder fills it.
        return plan != null && plan.size() > 3000 && plan.sectionCount() > 1
                && sectionBuilders(colony, building.id, villagerId, gt) < 3;
    }

    /** Реплика колонии с кулдауном по умолчанию; говорит житель ближе всех к алтарю. */
    public void taunt(ServerLevel level, ColonyState colony, String kind) {
        taunt(level, colony, kind, null, 300L);
    }

    /** Реплика от жителя, ближайшего к указанной точке. */
    public void tauntAt(ServerLevel level, ColonyState colony, String kind, BlockPos around, long cooldown) {
        // With no position, the speaker falls back to the one nearest the altar.
        WarVillager speaker = around == null ? null : Intruders.nearest(level, colony, around);
        taunt(level, colony, kind, speaker, cooldown);
    }

    /** Бытовая реплика с личным кулдауном жителя (вне режима чата). */
    private static boolean lifeTaunt(String kind) {
        // In chat mode, life kinds use the shared colony cooldown.
        return LIFE_KINDS.contains(kind) && Config.tauntsMode != Config.TauntsMode.CHAT;
    }

    /** Тревожная реплика: у них отдельный общий кулдаун. */
    private static boolean alarmTaunt(String kind) {
        return switch (kind) {
            case "spotted", "altar", "destroyed", "killed", "theft_player", "warning", "base",
                    "shout", "panic", "intruder",
                    "fire", "accuse", "arson_blame", "fire_out", "fire_call", "fire_bell",
                    "tocsin", "wake", "mobs_seen", "shove", "nogo", "trespass",
                    "keepout", "punch_warning", "vandal" -> true;
            default -> false;
        };
    }

    public void taunt(ServerLevel level, ColonyState colony, String kind,
                      WarVillager speaker, long cooldown) {
        long gameTime = level.getGameTime();
        ColonyRuntime rt = runtime(colony);
        boolean alarm = alarmTaunt(kind);
        boolean life = speaker != null && lifeTaunt(kind);
        // Life taunts check the speaker's own cooldown, alarm kinds the runtime's alarm stamp, and
        // others the colony's lastTauntTick. Example: cooldown 300 with the last colony taunt at
        // 1000 allows the next at 1300.
        boolean allowed = life
                ? speaker.lifeTauntReady(gameTime, cooldown)
                : gameTime - (alarm ? rt.alarmTauntTick : colony.lastTauntTick) >= cooldown;
        if (!allowed) {
            // кулдаун не прошёл: только мимика
            if (speaker != null) sayTaunt(speaker, kind);
            return;
        }
        if (speaker == null) {
            List<WarVillager> members = aliveMembers(level, colony);
            if (members.isEmpty()) return;
            // ближайший к алтарю неспящий житель
            Vec3 square = Vec3.atCenterOf(colony.altarPos);
            // Sleeping villagers are left out; with none awake, nothing is said.
            speaker = members.stream().filter(v -> !v.isSleeping())
                    .min(Comparator.comparingDouble(v -> v.distanceToSqr(square)))
                    .orElse(null);
            if (speaker == null) return;
        }
        // A life taunt does not use up the colony cooldown; an alarm taunt stamps both stamps.
        if (!life) colony.lastTauntTick = gameTime;
        if (alarm) rt.alarmTauntTick = gameTime;
        // не повторять подряд тот же вариант реплики
        int variants = Math.max(TAUNT_VARIANTS.getOrDefault(kind, 3),
                Math.max(TAUNT_VARIANTS_LIFE.getOrDefault(kind, 0),
                        TAUNT_VARIANTS_WAVE9.getOrDefault(kind, 0)));
        // With all variant tables empty, every kind has 3 variants. A roll equal to the last one
        // moves to the next, wrapping: last 3 with roll 3 gives 1; last 1 with roll 1 gives 2.
        int roll = 1 + level.getRandom().nextInt(variants);
        Integer last = rt.lastTauntVariant.get(kind);
        if (last != null && variants > 1 && roll == last) roll = 1 + (roll % variants);
        rt.lastTauntVariant.put(kind, roll);
        String key = "elnofen.taunt." + kind + "." + roll;
        Config.TauntsMode mode = Config.tauntsMode;
        if (mode != Config.TauntsMode.OFF) {
            // The phrase runs 110 for life lines and 70 otherwise; OFF mode shows no phrase but
            // still plays the gesture.
            speaker.setPhrase(key, life ? 110 : 70);
        }
        if (mode == Config.TauntsMode.CHAT) {
            // Chat mode sends "<Name, Job> line" to players within 160 blocks of the speaker;
            // without a name only the job shows.
            MutableComponent who = Component.translatable(speaker.getJob().translationKey())
                    .withStyle(ChatFormatting.GOLD);
            String nm = speaker.getVillagerName();
            if (nm != null && !nm.isEmpty()) {
                who = Component.literal(nm).withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(", ").withStyle(ChatFormatting.GOLD))
                        .append(who);
            }
            MutableComponent line = Component.translatable(key).withStyle(ChatFormatting.YELLOW);
            BlockPos at = speaker.blockPosition();
            broadcastNear(level, at, Component.literal("<").append(who)
                    .append(Component.literal("> ")).append(line));
        }
        sayTaunt(speaker, kind);
    }

    /** Мимика реплики: фраза из значков или одно настроение. */
    private static void sayTaunt(WarVillager speaker, String kind) {
        Mood[] phrase = tauntPhrase(kind);
        // A multi-icon phrase when there is one, else the single mood for the kind.
        speaker.say(phrase != null ? Speech.phrase(100, phrase) : Speech.of(tauntMood(kind), 100));
    }

    /** Фраза из нескольких значков для реплики; null — если её нет. */
    private static Mood[] tauntPhrase(String kind) {
        // Kinds not listed return null and fall back to tauntMood.
        return switch (kind) {
            case "fire", "fire_call" -> new Mood[]{Mood.FIRE, Mood.HOUSE};
            case "fire_bell" -> new Mood[]{Mood.BELL, Mood.FIRE};
            case "tocsin" -> new Mood[]{Mood.BELL, Mood.SKULL, Mood.SWORD};
            case "mobs_seen" -> new Mood[]{Mood.SKULL, Mood.SKULL, Mood.RUN};
            case "wake" -> new Mood[]{Mood.BELL, Mood.SLEEP, Mood.NO};
            case "gatekeeper" -> new Mood[]{Mood.DOOR, Mood.YES};
            case "suspect" -> new Mood[]{Mood.EYE, Mood.QUESTION, Mood.ANGRY};
            case "pothole" -> new Mood[]{Mood.BUILD, Mood.NO};
            case "found_damage" -> new Mood[]{Mood.QUESTION, Mood.SHOCK, Mood.BUILD};
            case "book_errand" -> new Mood[]{Mood.BOOK, Mood.THINK};
            case "advisor" -> new Mood[]{Mood.THINK, Mood.BOOK, Mood.YES};
            case "archivist" -> new Mood[]{Mood.BOOK, Mood.COIN};
            case "smith_errand" -> new Mood[]{Mood.GEAR, Mood.SWORD, Mood.YES};
            case "fire_out" -> new Mood[]{Mood.YES, Mood.BUCKET};
            case "accuse" -> new Mood[]{Mood.PLAYER, Mood.FLINT, Mood.HOUSE};
            case "arson_blame" -> new Mood[]{Mood.PLAYER, Mood.FLINT, Mood.FIRE};
            case "shove", "leave" -> new Mood[]{Mood.STOP};
            case "punch_warning" -> new Mood[]{Mood.PUNCH, Mood.STOP};
            case "keepout" -> new Mood[]{Mood.STOP, Mood.ALTAR};
            case "nogo", "trespass" -> new Mood[]{Mood.NO, Mood.DOOR};
            case "hungry" -> new Mood[]{Mood.NO, Mood.FOOD};
            case "night" -> new Mood[]{Mood.MOON};
            default -> null;
        };
    }

    /** Значок настроения для реплики без отдельной фразы. */
    private static Mood tauntMood(String kind) {
        // Kinds not listed laugh.
        return switch (kind) {
            case "quest" -> Mood.WAVE;
            case "quest_done" -> Mood.PARTY;
            case "panic", "retreat", "funeral" -> Mood.CRY;
            case "killed", "destroyed", "vandal", "punch", "theft", "theft_player", "feud" -> Mood.ANGRY;
            case "spotted", "base", "shout", "messenger", "warning" -> Mood.ALERT;
            case "altar", "bell" -> Mood.SHOCK;
            case "hungry" -> Mood.HUNGRY;
            case "night", "weather" -> Mood.SLEEP;
            case "born", "victory", "party", "parade" -> Mood.PARTY;
            case "flower" -> Mood.FLOWER;
            case "poop" -> Mood.POOP;
            case "mob", "horde" -> Mood.SKULL;
            case "fire" -> Mood.FIRE;
            case "drill", "strike", "battlecry" -> Mood.SWORD;
            case "regrouped" -> Mood.HEAL;
            case "built", "repaired" -> Mood.BUILD;
            case "research" -> Mood.BOOK;
            case "loot", "trade", "tribute", "gift" -> Mood.COIN;
            case "farm" -> Mood.WHEAT;
            case "gem" -> Mood.PICK;
            case "greet", "makeway", "bodyguard", "help" -> Mood.WAVE;
            case "leave", "blockway", "trade_not_yet" -> Mood.EYE;
            case "caravan" -> Mood.HOUSE;
            case "epoch" -> Mood.PARTY;
            case "search" -> Mood.QUESTION;
            case "army" -> Mood.SWORD;
            case "chatter", "gossip" -> Mood.HAPPY;
            case "intruder" -> Mood.EYE;
            case "tension_up" -> Mood.NERVOUS;
            case "tension_down" -> Mood.CALM;
            case "door", "taunted" -> Mood.ANGRY;
            case "hold_line" -> Mood.SWORD;
            case "blessed" -> Mood.HEAL;
            default -> Mood.LAUGH;
        };
    }

    // ---------------- тики ----------------

    private void updateBossBars(MinecraftServer server, ColonySavedData data) {
        ServerLevel level = server.overworld();
        long gameTime = level.getGameTime();
        for (ColonyState colony : data.colonies) {
            // Sleeping colonies are skipped here; their text is refreshed below only when a player
            // has them as nearest.
            if (colony.asleep) continue;
            ColonyRuntime rt = runtime(colony);
            updateBossBarText(level, colony, rt, gameTime);
        }
        // Убираем рантаймы удалённых колоний и отключившихся игроков с боссбаров.
        Iterator<Map.Entry<Integer, ColonyRuntime>> it = runtimes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ColonyRuntime> entry = it.next();
            ColonyRuntime rt = entry.getValue();
            // A runtime whose colony id no longer resolves is cleared and removed, together with
            // its shutter timer.
            if (data.byId(entry.getKey()) == null) {
                rt.clear();
                rt.dropPlans();
                shutterFlipSince.remove(entry.getKey());
                it.remove();
                continue;
            }
            if (rt.bossBar == null || rt.bossBar.getPlayers().isEmpty()) continue;
            // A copy, because removePlayer changes the bar's player list during the loop.
            List<ServerPlayer> copy = new ArrayList<>(rt.bossBar.getPlayers());
            for (ServerPlayer player : copy) {
                if (!player.hasDisconnected() && !player.isRemoved()) continue;
                rt.bossBar.removePlayer(player);
            }
        }
        // Каждый игрок в Верхнем мире видит боссбар ближайшей колонии в радиусе 160 блоков.
        double bx = 25600.0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ColonyState nearest = null;
            double best = bx;
            if (player.level().dimension() == Level.OVERWORLD) {
                for (ColonyState colony : data.colonies) {
                    // по вертикали — не дальше высоты мира
                    BlockPos p = player.blockPosition();
                    // Colonies whose altar is further off vertically than the level's height are
                    // skipped.
                    if (Math.abs(p.getY() - colony.altarPos.getY()) > player.level().getHeight()) continue;
                    double dk = Balance.flatDistSqr(p, colony.altarPos);
                    if (dk <= best) { best = dk; nearest = colony; }
                }
            }
            // текст спящей колонии обновляется, только когда рядом игрок
            if (nearest != null && nearest.asleep) updateBossBarText(level, nearest, runtime(nearest), gameTime);
            for (ColonyState colony : data.colonies) {
                // runtimes.get is used instead of runtime(), so colonies without a runtime or bar
                // are skipped rather than created. Each bar keeps only the players whose nearest
                // colony it is.
                ColonyRuntime rt = runtimes.get(colony.id);
                if (rt == null || rt.bossBar == null) continue;
                if (colony == nearest) rt.bossBar.addPlayer(player);
                else rt.bossBar.removePlayer(player);
            }
        }
    }

    private void updateBossBarText(ServerLevel level, ColonyState colony, ColonyRuntime rt, long gameTime) {
        if (rt.bossBar == null) {
            // A bar is made the first time text is needed, purple, with a random UUID.
            rt.bossBar = new ServerBossEvent(UUID.randomUUID(), Component.empty(),
                    BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        }
        ServerBossEvent bar = rt.bossBar;
        if (colony.destroyed) {
            bar.setName(Component.translatable("elnofen.bossbar.destroyed", colony.alive()));
            bar.setColor(BossEvent.BossBarColor.WHITE);
            bar.setProgress(0f);
            return;
        }
        if (colony.asleep) {
            // Days count from founding, starting at 1. Example: 30000 ticks after founding is day
            // 2.
            int sleepDay = (int) ((gameTime - colony.foundedTick) / 24000L) + 1;
            bar.setName(Component.translatable("elnofen.bossbar.asleep",
                    Chronicle.bossName(colony), sleepDay, colony.population()));
            bar.setColor(BossEvent.BossBarColor.WHITE);
            bar.setProgress(0.02f);
            return;
        }
        int day = (int) ((gameTime - colony.foundedTick) / 24000L) + 1;
        MutableComponent name = Component.translatable("elnofen.bossbar.town",
                        Chronicle.bossName(colony), day, colony.population(), colony.popCap(),
                        colony.buildings.size(),
                        Component.translatable("elnofen.war." + colony.warState.name().toLowerCase(Locale.ROOT)))
                .copy()
                .append(Component.literal(" · "))
                .append(Component.translatable(epoch(level, colony).translationKey()))
                .append(Chronicle.bossExtra(colony));
        // стадия отношений, если она общая у всех зрителей
        Relations.Stage common = commonStage(colony, rt);
        // The stage is appended only when every non-spectator viewer shares it.
        if (common != null) {
            name = name.append(Component.translatable("elnofen.story.bossbar_stage",
                    Component.translatable(common.key())));
        }
        bar.setName(name);
        // Red during war, alarm or a fresh player report; yellow from threat 40; purple otherwise.
        boolean rage = colony.warActive() || colony.alarmActive(gameTime) || colony.playerReportFresh(gameTime);
        bar.setColor(rage ? BossEvent.BossBarColor.RED
                : colony.threat >= 40 ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.PURPLE);
        // Example: threat 0 shows 0.02, threat 50 shows 0.5, and threats above 100 fill the bar.
        bar.setProgress(Mth.clamp(colony.threat / 100f, 0.02f, 1f));
    }

    /** Общая стадия отношений всех зрителей боссбара (кроме наблюдателей); null — если стадии разные или зрителей нет. */
    private static Relations.Stage commonStage(ColonyState colony, ColonyRuntime rt) {
        if (rt.bossBar == null) return null;
        Relations.Stage common = null;
        for (ServerPlayer player : rt.bossBar.getPlayers()) {
            if (player.isSpectator()) continue;
            Relations.Stage stage = Relations.stage(colony, player);
            // The first non-spectator sets the stage; any viewer who differs gives null.
            if (common == null) common = stage;
            else if (common != stage) return null;
        }
        return common;
    }

    /** Число уцелевших деревень-вассалов столицы. */
    public static int satellites(ServerLevel level, ColonyState capital) {
        // Counts standing villages of this capital; other colonies give 0.
        if (capital == null || !capital.isCapital()) return 0;
        int n = 0;
        for (ColonyState c : colonies(level)) {
            if (c != capital && c.isVillage() && c.parentId == capital.id && !c.destroyed) n++;
        }
        return n;
    }

    /** Эпоха колонии (пересчёт раз в 100 тиков); не ниже уже достигнутой. */
    public Epoch epoch(ServerLevel level, ColonyState colony) {
        if (colony == null) return Epoch.CAMP;
        ColonyRuntime rt = runtime(colony);
        long gameTime = level.getGameTime();
        // The epoch is recomputed after 100 ticks, or when game time ran backwards below the
        // stored tick.
        if (rt.epochTick < 0 || gameTime - rt.epochTick >= 100L || gameTime < rt.epochTick) {
            rt.epoch = Epoch.compute(colony, satellites(level, colony));
            rt.epochTick = gameTime;
        }
        // An epoch that dropped below the one already reached gives the reached epoch instead.
        return rt.epoch.ordinal() >= colony.epochReached ? rt.epoch : Epoch.reached(colony);
    }

    public void tickEpoch(ServerLevel level, ColonyState col, long tick) {
        if (col == null || col.destroyed || col.altarPos == null) {
            return;
        }
        Epoch reached = epoch(level, col);
        // Only a rise above the recorded epoch is announced; the record never goes down here.
        if (reached.ordinal() > col.epochReached) {
            col.epochReached = reached.ordinal();
            markDirty(level);
            LOGGER.info("elnofen: {} перешла в эпоху {} (жителей {}, зданий {})",
                    col, reached, col.alive(), col.buildings.size());
            MutableComponent msg = Component.translatable("elnofen.epoch.announce",
                    col.displayName(), Component.translatable(reached.translationKey()));
            announceAll(level.getServer(), msg, 3);
            level.playSound(null, col.altarPos, SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL, 16.0f, 1.0f);
            level.playSound(null, col.altarPos, SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 4.0f, 1.2f);
            // A cooldown of 0 keeps earlier taunts from holding back the epoch line.
            taunt(level, col, "epoch", null, 0L);
            col.stat("epoch_" + reached.name().toLowerCase(), 1);
            ColonyEvents.post(new ColonyEvents.EpochReached(col, reached));
        }
    }
    public String status(ServerLevel level) {
        ColonyState col = capital(level);
        return status(level, col);
    }

    /**
     * Диагностический снимок одной колонии одной строкой; та же строка пишется
     * в серверный лог.
     */
    public String status(ServerLevel level, ColonyState col) {
        if (col == null) {
            // Without a colony, a pending search is still mentioned.
            return "elnofen: поселения нет" + (foundings.isEmpty() ? "" : " (идёт поиск площадки)");
        }
        long tick = level.getGameTime();
        float tension = Tension.of(col);
        StringBuilder sb = new StringBuilder();
        sb.append("elnofen: ").append(col.isCapital() ? "столица " : "деревня ")
                .append(col.displayName()).append(" #").append(col.id)
                .append(col.parentId > 0 ? " (столица #" + col.parentId + ")" : "")
                .append(col.asleep ? " [СПИТ]" : "")
                .append(" алтарь ").append(col.altarPos.toShortString())
                .append(" пок.").append(col.generation)
                .append(" тип ").append(col.villagerType)
                .append(col.destroyed ? " [РАЗРУШЕН]" : "")
                .append(" | дерево ").append(col.get(Resource.WOOD))
                .append(" камень ").append(col.get(Resource.STONE))
                .append(" еда ").append(col.get(Resource.FOOD))
                .append(" железо ").append(col.get(Resource.IRON))
                .append(" самоцветы ").append(col.get(Resource.GEMS))
                .append(" наука ").append(col.get(Resource.SCIENCE))
                .append(" | жители ").append(col.population()).append('/').append(col.popCap())
                .append(" [потолок: ").append(Economy.popCapHint(col)).append(']')
                .append(" (спят ").append(col.dormant.size()).append(')')
                .append(" погибших ").append(col.stat("deaths"))
                .append(" ждут возрождения ").append(col.deadCount)
                .append(" | угроза ").append(col.threat)
                .append(" убийств ").append(col.playerKills)
                .append(" набегов мобов ").append(col.stat("mob_raids"))
                .append(" пожаров ").append(col.stat("fires"))
                .append(" | Моры: было ").append(col.stat("hordes"))
                .append(" отбито ").append(col.hordeCount)
                .append(" прорывов ").append(col.stat("hordes_lost"))
                .append(Horde.active(col.id) ? " ИДЁТ волна " + Horde.wave(col.id) : "")
                .append(" потеряно зданий ").append(col.buildingsLost)
                .append(" находок в шахте ").append(col.stat("gems"))
                .append(" | здания ").append(col.buildings).append(bigBuilds(col))
                .append(" | исследовано ").append(col.researched)
                .append(" цель ").append(col.researching)
                .append(" | доктрина ").append(col.doctrine)
                .append(" | война ").append(col.warState)
                .append(col.warTarget != null ? " -> " + col.warTarget.toShortString() : "")
                .append(col.alarmActive(tick) ? " ТРЕВОГА" : "")
                .append(" | угроза ").append((int) Balance.threatPower(col))
                .append(String.format(Locale.ROOT,
                        " (скилл %.2f, условных бойцов %d, стража +%d, гарнизон +%d)",
                        Balance.threatSkill(col), Balance.threatHeads(col),
                        col.stat("enemy_players") > 0 ? Balance.enemyGuards(col) : 0,
                        Balance.garrisonExtra(col)))
                .append(" | тревожность ").append(tensionName(Tension.level(tension)))
                .append(String.format(Locale.ROOT, " (%.2f)", tension))
                .append(" | база игрока ").append(col.playerBase != null ? col.playerBase.toShortString() : "?")
                .append(" | респавн ").append(col.respawnPos != null ? col.respawnPos.toShortString() : "?")
                .append(" | деревьев ").append(Forest.known(col)).append(" (доступно ")
                .append(Forest.available(col, tick)).append(')')
                .append(Frontier.frontier(col) ? " ФРОНТИР" : "")
                .append(" | в сундуках ").append(chestLine(level, col))
                .append(" | дорога в очереди ").append(runtime(col).roadQueue.size())
                .append(" | эпоха ").append(epoch(level, col).name().toLowerCase())
                .append(" (до следующей: ").append(Epoch.missing(col, satellites(level, col))).append(')')
                .append(" | оборона ").append(Fortification.summary(col))
                .append(" | эпитафий ").append(col.epitaphs.size())
                .append(" | игрок ").append(col.playerReportFresh(tick)
                        ? "замечен у " + col.lastPlayerPos.toShortString() : "не замечен")
                .append(" | охота: ").append(WarMachine.huntLine(level, col, tick))
                .append(Economy.statusExtra(level, col))
                .append(Territory.statusLine(level, col))
                .append(" | роли:");
        // Each living villager shows name, job, level, loot count and any retreat, panic or
        // disarmed flags.
        for (WarVillager v : aliveMembers(level, col)) {
            sb.append(' ').append(v.getVillagerName()).append('/')
                    .append(v.getJob().name().toLowerCase())
                    .append("(ур").append(v.getLevel()).append(',').append(v.lootCount())
                    .append(v.isRetreating() ? ",отступает" : "")
                    .append(v.isPanicking() ? ",паника" : "")
                    .append(v.isDisarmed() ? ",без оружия" : "")
                    .append(')');
        }
        for (MemberSnapshot ms : col.dormant) {
            sb.append(" [").append(ms.name()).append('/').append(ms.job().name().toLowerCase()).append(" спит]");
        }
        // The line is logged and also returned to the caller.
        LOGGER.info(sb.toString());
        return sb.toString();
    }
    private static String tensionName(int level) {
        // Unknown levels read as peace.
        return switch (level) {
            case 1 -> "настороженность";
            case 2 -> "война";
            case 3 -> "осада";
            default -> "мир";
        };
    }

    /**
     * Ход многосекционных строек: для каждого строящегося здания из нескольких
     * секций — текущая секция и процент готовности. Малые здания пропускаются.
     */
    private String bigBuilds(ColonyState col) {
        StringBuilder sb = new StringBuilder();
        for (Building b : col.buildings) {
            if (b.state != Building.State.BUILDING) continue;
            StructurePlan plan = cachedPlan(col, b);
            // Buildings with one section are left out.
            if (plan == null || plan.sectionCount() <= 1) continue; // малое здание
            // Example: progress 1500 of 6000 gives 25%; max(1) guards an empty plan.
            int cur = plan.sectionOf(b.progress);
            sb.append(" [").append(b.type.name().toLowerCase()).append(": секция ")
                    .append(cur + 1).append('/').append(plan.sectionCount()).append(' ')
                    .append(plan.section(cur).name()).append(' ')
                    .append(b.progress * 100 / Math.max(1, plan.size())).append("%]");
        }
        return sb.toString();
    }

    /** перечень всех поселений мира. одна строка на колонию. */
    public String list(ServerLevel level) {
        List<ColonyState> cols = colonies(level);
        ColonySavedData sd = data(level.getServer());
        // предупреждение о проблемах с сейвом идёт сразу после заголовка
        String warn = sd.loadFailed
                ? "\n !!! сейв цивилизации не прочитан или новее формата: автооснование отключено, см. лог сервера (восстановите .bak)"
                : (sd.droppedRecords > 0
                    ? "\n !!! при загрузке пропущено битых записей колоний: " + sd.droppedRecords
                      + " (см. лог сервера)" : "");
        // The save warning follows the header whether or not colonies exist.
        if (cols.isEmpty()) {
            return "elnofen: колоний нет" + (foundings.isEmpty() ? "" : " (идёт поиск площадки)") + warn;
        }
        StringBuilder sb = new StringBuilder("elnofen: колонии:" + warn);
        for (ColonyState c : cols) {
            sb.append("\n #").append(c.id).append(' ').append(c.kind.name().toLowerCase()).append(' ')
                    .append(c.displayName()).append(" @").append(c.altarPos.toShortString())
                    .append(" жителей ").append(c.population()).append('/').append(c.popCap())
                    .append(" (в мире ").append(c.awakeCount()).append(") ")
                    .append(c.warState).append(c.destroyed ? " РАЗРУШЕНА" : "")
                    .append(c.asleep ? " спит" : " бодрствует");
        }
        return sb.toString();
    }

    /**
     * Полный сброс цивилизаций: убирает живых жителей всех колоний, алтари в
     * прогруженных чанках, рабочие данные колоний и идущие поиски площадок,
     * чистит статики. Возвращает число убранных сущностей.
     */
    public int purge(ServerLevel level) {
        ColonySavedData sd = data(level.getServer());
        int killed = 0;
        // Over a copy, since dropRuntime changes per-colony state during the loop.
        for (ColonyState c : new ArrayList<>(sd.colonies)) {
            // живые жители этого поселения
            for (WarVillager v : aliveMembers(level, c)) {
                v.discard();
                killed++;
            }
            // алтарь убираем только в прогруженном чанке
            if (isLoaded(level, c.altarPos)
                    && level.getBlockState(c.altarPos).is(WarPlatform.ALTAR_BLOCK.get())) {
                level.setBlock(c.altarPos, Blocks.AIR.defaultBlockState(), 3);
            }
            dropRuntime(c.id);
        }
        sd.colonies.clear();
        // Ruins are cleared too, and founded is reset so the automatic founding can start again.
        sd.ruins.clear();
        sd.founded = false;
        sd.setDirty();
        foundings.clear();
        resetStatics();
        return killed;
    }

    private static void broadcastNear(ServerLevel level, BlockPos pos, Component msg) {
        // 160 squared, for distSqr.
        double near = 160.0 * 160.0;
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (p.level() == level && p.blockPosition().distSqr(pos) <= near) {
                p.sendSystemMessage(msg);
            }
        }
    }
    /**
     * Строка над хотбаром игрокам этого измерения в радиусе 160 блоков от
     * позиции.
     */
    public static void actionbarNear(ServerLevel level, BlockPos pos, Component msg) {
        double near = 160.0 * 160.0;
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (p.level() == level && p.blockPosition().distSqr(pos) <= near) {
                // true sends the message to the action bar rather than the chat.
                p.sendSystemMessage(msg, true);
            }
        }
    }

    /** Заголовок всплывающего уведомления по типу события. */
    private static Component announceTitle(int type) {
        // Type 3 is friend, 2 danger, 1 warning; anything else is info.
        return switch (type) {
            case 3 -> Component.translatable("elnofen.toast.colony.friend");
            case 2 -> Component.translatable("elnofen.toast.colony.danger");
            case 1 -> Component.translatable("elnofen.toast.colony.warn");
            default -> Component.translatable("elnofen.toast.colony.info");
        };
    }

    /** Событие для игроков в радиусе 160 блоков, с чатом и стандартным заголовком. */
    public static void announce(ServerLevel level, BlockPos pos, Component msg, int type) {
        // The default radius is 160 blocks, with chat on.
        announce(level, pos, announceTitle(type), msg, type, 160.0, true);
    }

    /**
     * Рассылка события игрокам этого измерения в радиусе: в чат при
     * {@code chat=true} и включённой настройке, всплывающее уведомление с
     * {@code title} всегда.
     */
    public static void announce(ServerLevel level, BlockPos pos, Component title, Component msg,
                                int type, double radius, boolean chat) {
        double r2 = radius * radius;
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (p.level() == level && p.blockPosition().distSqr(pos) <= r2) {
                // Chat needs both the flag and the config setting; the toast goes out either way.
                if (chat && Config.announcementsInChat) p.sendSystemMessage(msg);
                Network.toast(p, type, title, msg);
            }
        }
    }

    /** Уведомление об опасности игрокам около события, не всему миру. */
    public static void announceNear(ServerLevel level, BlockPos pos, Component msg) {
        announce(level, pos, msg, 2);
    }

    /** То же, что {@link #announce(ServerLevel, BlockPos, Component, int)}. */
    public static void announceNear(ServerLevel level, BlockPos pos, Component msg, int type) {
        announce(level, pos, msg, type);
    }

    /** Уведомление об опасности каждому игроку сервера. */
    public static void announceAllWar(MinecraftServer server, Component msg) {
        announceAll(server, msg, 2);
    }

    /** Рассылка события всем игрокам сервера. */
    public static void announceAll(MinecraftServer server, Component msg, int type) {
        Component title = announceTitle(type);
        // Every player on the server, in any dimension, gets the toast, and gets the chat line too
        // when the setting is on.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (Config.announcementsInChat) p.sendSystemMessage(msg);
            Network.toast(p, type, title, msg);
        }
    }

    /** Состояние одного идущего поиска площадки для новой колонии. */
    private static final class Founding {
        /**
         * Candidate points, scanned in order through index; replaced by a new list each round.
         */
        final List<SiteFinder.Candidate> candidates;
        /**
         * The player a search follows between rounds; null for villages.
         */
        final UUID player;
        final BlockPos around; // центр поиска
        final int minDist;
        final int maxDist;
        final int generation;
        final ColonyState.Kind kind;
        final int parentId;
        /**
         * Next candidate to check; once it reaches the size, the round ends.
         */
        int index;
        long startTick;
        /**
         * Best forested site so far; it is chosen at once when it scores 40 or more.
         */
        SiteFinder.Site best;
        /**
         * Best site without forest; it is used only when good or forced.
         */
        SiteFinder.Site fallback;
        int rounds;
        /**
         * Tick of the load request for the current candidate or flat spot; -1 means none yet.
         */
        long pendingSince = -1L;
        /**
         * -1 means the kind's default: 5 for a capital, 3 otherwise.
         */
        int startMembers = -1;
        boolean poorForest;
        /**
         * Lets an exhausted search take the fallback or a flat spot instead of starting another
         * round.
         */
        boolean forceFallback;
        BlockPos flatAt;
        SiteFinder.Site chosen;
        /**
         * Tick of the load request for the chosen site; -1 means not yet requested.
         */
        long chosenSince = -1L;
        PlayerSpec rulerSpec;

        CityStyle style;

        Founding(List<SiteFinder.Candidate> candidates, UUID player, BlockPos around, int minDist, int maxDist, int generation,
                 long startTick, ColonyState.Kind kind, int parentId) {
            this.candidates = candidates; this.player = player; this.around = around;
            this.minDist = minDist; this.maxDist = maxDist; this.generation = generation; this.startTick = startTick;
            this.kind = kind; this.parentId = parentId;
        }
    }
}
