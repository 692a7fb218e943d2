package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.Felling;
import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.Tricks;
import ru.elnofen.core.ai.Vertical;
import ru.elnofen.core.ai.behavior.BowAttackBehavior;
import ru.elnofen.core.ai.behavior.CampfireBehavior;
import ru.elnofen.core.ai.behavior.EscortBehavior;
import ru.elnofen.core.ai.behavior.HerdBehavior;
import ru.elnofen.core.ai.behavior.LavaGuardBehavior;
import ru.elnofen.core.ai.behavior.MineShaftBehavior;
import ru.elnofen.core.ai.behavior.PrankBehavior;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.cult.Cult;
import ru.elnofen.core.entity.JobCombat;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.AwarenessTracker;
import ru.elnofen.core.player.BearTraps;
import ru.elnofen.core.player.Dialog;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.forge.AltarBlock;

/**
 * The colony mind — one manager ticking every colony.
 */
public final class ColonyManager {

  private static final Logger LOGGER = LogUtils.getLogger();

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
    // Long.MIN_VALUE never equals a real game tick, so the first lookup after a reset rebuilds the
    // evict cache.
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
    gameTick = Long.MIN_VALUE;
    LogGuard.resetStatics();
    Balance.resetStatics();
    Sentinels.resetStatics();
    Vertical.resetStatics();
    Tricks.resetStatics();
    BowAttackBehavior.resetStatics();
    // Tell listeners the server stopped.
    ColonyEvents.post(new ColonyEvents.ServerStopped());
  }

  /**
   * The game tick last seen by {@link #tick}, for code that has no level to ask the counter from.
   */
  public static long gameTick() {
    // Returns Long.MIN_VALUE before the first tick and after resetStatics.
    return gameTick;
  }

  // ---- Tick ----------------------------------------------------------------

  /**
   * The server tick: foundings, every colony in turn, then relations, the horde and expansion.
   */
  public void tick(MinecraftServer server) {
    ServerLevel overworld = server.overworld();
    long gameTime = overworld.getGameTime();
    // This is set first, so every helper called later in this tick reads the current tick. It
    // stays Long.MIN_VALUE until the first tick after a reset.
    gameTick = gameTime;
    TickBudget.reset(gameTime);

    // Every five seconds: let the balance follow how many non-spectators are online.
    if (gameTime % 100L == 0L) {
      int humans = 0;
      for (ServerPlayer p : server.getPlayerList().getPlayers()) {
        if (!p.isSpectator()) {
          humans++;
        }
      }
      Balance.updateOnlinePlayers(humans);
    }
    // Drive pending altar block restorations.
    ru.elnofen.forge.AltarBlock.tickRestores(overworld, gameTime);
    // Site searches tick before the colonies.
    if (!foundings.isEmpty()) {
      tickFoundings(overworld, gameTime);
    }
    Ruins.tick(overworld, gameTime);
    ColonySavedData data = data(server);
    // A save that failed to load founds nothing.
    if (!data.founded && !data.loadFailed && gameTime % 200L == 0L && !capitalFoundingPending()) {
      // The world's first colony is founded around a player.
      ServerPlayer holder = foundingAnchor(overworld);
      if (holder != null) {
        startFounding(overworld, holder.blockPosition(), holder.getUUID(),
            Balance.siteMinDistance(), Balance.siteMaxDistance(), 0);
      }
    }
    // The early return comes after foundings and ruins, so both still advance in a world with no
    // colony yet.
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
    order.clear();
    // The pass walks this copy instead of data.colonies, so colonies founded or removed inside
    // tickColony don't change the list being iterated.
    order.addAll(data.colonies);
    // floorMod keeps the start index non-negative even after tickStart wraps past
    // Integer.MAX_VALUE. With three colonies the pass starts at 0, 1, 2, 0, ..., so no colony
    // always goes first and none is always last when the tick budget runs out.
    int startAt = order.isEmpty() ? 0 : Math.floorMod(tickStart++, order.size());
    long colonyPhase = TickProfile.start();
    for (int i = 0; i < order.size(); i++) {
      ColonyState stub = order.get((startAt + i) % order.size());
      ColonyState colony = data.byId(stub.id);
      // This is a reference comparison on purpose. A new colony that reused the same id is a
      // different object and is skipped until the next pass.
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
    // Remainder 7 of 100 and remainder 2 of 20 (below) keep these passes off the ticks that are
    // multiples of 20, 100 and 200, where boss bars, the balance and the founding check run.
    if (gameTime % 100L == 7L) {
      colonyPhase = TickProfile.start();
      Relations.tickAll(overworld, order, gameTime);
      TickProfile.end("отношения", colonyPhase);
    }
    colonyPhase = TickProfile.start();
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
    // Clearing the reused list stops it holding ColonyState references between ticks.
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
    // A player counts as open when no colony lies within twice the maximum site distance.
    double buried = Balance.siteMaxDistance() * 2.0;
    for (ServerPlayer p : level.players()) {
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
    // nextInt needs a positive bound, hence the empty check. The result is null when only
    // spectators or removed players are present.
    return pool.isEmpty() ? null : pool.get(level.getRandom().nextInt(pool.size()));
  }

  /** Whether a capital founding is already in progress. */
  private boolean capitalFoundingPending() {
    for (Founding f : foundings) {
      // Only a capital search blocks; searches of other kinds don't.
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
    // The id offset staggers colonies across the cadence slots below. With id 3 at game tick 999,
    // seq is 999 + 21 = 1020, so its once-a-second work runs on ticks where gameTime % 20 == 19.
    // Ids 0 and 20 share a phase, because 140 % 20 == 0.
    long seq = gameTime + colony.id * 7L;

    if (seq % 20L == 0L) {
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
        colony.lastActiveTick = gameTime;
        // A player nearby, or a colony not held awake by a block reason, resets the idle clock.
        if (playerNear || runtime.sleepBlockedSince < 0) {
          runtime.lastPlayerNearTick = gameTime;
        }
        if (colony.asleep && gameTime >= runtime.forcedSleepUntil) {
          Simulation.wake(level, colony, gameTime);
        }
      }

      // An unloaded colony with no live members falls asleep sooner.
      boolean isEmptyColony =
          !playerNear && !wantLoaded && !colony.asleep && aliveMembers(level, colony).isEmpty();
      // An empty unloaded colony sleeps after at most 400 ticks. Math.min means it never waits
      // longer than the normal delay.
      long effectiveSleepDelay =
          isEmptyColony ? Math.min(Balance.sleepDelay(), 400L) : Balance.sleepDelay();
      if (!colony.asleep && Balance.dormantSimulation()
          && gameTime - runtime.lastPlayerNearTick >= effectiveSleepDelay) {
        // A reason from sleepBlockReason keeps the colony awake, but only for a limited time.
        String blockedReason = sleepBlockReason(level, colony, gameTime);
        // An assault expedition may hold sleep off ten times longer.
        Guild.Expedition expedition = runtime.expedition;
        // 36000 ticks is 30 minutes and 3600 ticks is 3 minutes at 20 ticks per second.
        long sleepGrace = expedition != null && expedition.assault()
            ? 36000L : 3600L;
        // The first sighting of a reason always blocks sleep. After that the block holds only
        // until sleepGrace ticks have passed since sleepBlockedSince.
        if (blockedReason != null
            && (runtime.sleepBlockedSince < 0
                || gameTime - runtime.sleepBlockedSince < sleepGrace)) {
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
          runtime.lastPlayerNearTick = gameTime;
        } else {
          // A block reason still present here has outlasted its limit.
          if (blockedReason != null) {
            LOGGER.info("elnofen: {} засыпает по таймауту блокировки ({})",
                colony, blockedReason);
          }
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
      ShadowMarch.tick(level, colony, gameTime);
    }
    // Sentinels every 40 ticks, asleep or awake.
    if (TickSlots.every(gameTime, colony.id * 7, 40)) {
      ru.elnofen.core.colony.Sentinels.tick(level, colony, gameTime);
    }

    if (colony.asleep) {
      if (seq % 100L == 0L) {
        Simulation.tickDormant(level, colony, gameTime);
      }
      return; // no villager work while asleep
    }

    // Requeue pending buildings once after waking.
    if (!runtime.pendingScanned) {
      // The flag is set before requeuing, so the scan runs once per runtime even if requeuePending
      // queues nothing.
      runtime.pendingScanned = true;
      requeuePending(colony, runtime);
    }

    // The heaviest work bucket: clearing queue and live simulation.
    long simPhase = TickProfile.start();
    if (!runtime.clearingQueue.isEmpty()) {
      tickClearing(level, colony, runtime, gameTime);
    }
    Simulation.tickAwake(level, colony, gameTime);
    TickProfile.end("симуляция", simPhase);
    // A destroyed colony only runs its fury; altar, war, planning and services are skipped.
    if (colony.destroyed) {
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
      healAtAltar(level, colony);
    }

    // Every 100 ticks: the altar check and the colony's central decisions.
    if (TickSlots.every(gameTime, colony.id * 7, 100)) {
      simPhase = TickProfile.start();
      // The altar block is gone and could not be restored: the colony falls.
      if (isLoaded(level, colony.altarPos)
          && !level.getBlockState(colony.altarPos).is((Block) WarPlatform.ALTAR_BLOCK.get())
          && !AltarBlock.tryRestore(level, colony, gameTime)) {
        onAltarDestroyed(level, colony, gameTime);
        return;
      }
      if (isLoaded(level, colony.altarPos)) {
        AltarBlock.syncState(level, colony);
      }
      // Drop expired blacklist entries.
      if (!colony.blacklist.isEmpty()) {
        // Entries whose time equals gameTime survive this pass; only strictly earlier ones are
        // dropped.
        colony.blacklist.values().removeIf(until -> until < gameTime);
      }
      // Pending buildings are requeued only when there is neither materialize work nor clearing
      // left.
      if (!runtime.hasMaterializeWork() && runtime.clearingQueue.isEmpty()) {
        requeuePending(colony, runtime);
      }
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
      // This takes colony.alive() rather than the members list loaded above.
      tryRecruit(level, colony, colony.alive(), gameTime);
      tickResearch(level, colony, members, gameTime);
      TickProfile.end("сотый тик", simPhase);
    }

    // Every 100 ticks, offset by 50: town plan and construction.
    if (TickSlots.every(gameTime, colony.id * 7 + 50, 100)) {
      simPhase = TickProfile.start();
      List<WarVillager> members = aliveMembers(level, colony);
      colony.townPlan.ensure(level, colony, runtime, gameTime);
      // The window is 100 ticks wide, the same as this block's cadence, so BuildPlanner runs in
      // only part of these passes and not in every one.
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
      tickFinisher(level, colony, runtime, gameTime);
      TickProfile.end("стройка", simPhase);
    }

    // Slot 11: fortification integrity.
    if (seq % 50L == 11L) {
      // The % 50 slots used here and below (11, 17, 21, 23, 33, 39, 43) are all distinct, so at
      // most one of these services runs on a given tick for a colony.
      simPhase = TickProfile.start();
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
    // This runs every tick, unlike tickPortcullis in slot 39.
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
    // At most one capital per world: once founded, a further call only returns the message.
    if (data.founded) {
      return "elnofen: поселение в этом мире уже основано";
    }
    // A second capital search is refused while one is queued. Searches of other kinds don't count.
    for (Founding f : foundings) {
      if (f.kind == ColonyState.Kind.CAPITAL) {
        return "elnofen: поиск площадки уже идёт";
      }
    }
    foundings.add(new Founding(SiteFinder.candidates(origin, level.getRandom(), minDistance, maxDistance),
        owner, origin, minDistance, maxDistance, attempt, level.getGameTime() + 100L,
        ColonyState.Kind.CAPITAL, 0));
    return "elnofen: ищу площадку для поселения...";
  }
}
