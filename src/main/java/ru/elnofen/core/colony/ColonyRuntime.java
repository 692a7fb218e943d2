/*
 * Keeps all of one colony's mutable state: tick stamps, work queues, and maps keyed by villager
 * UUID, entity id, building id or block position. It also owns several caches with their own
 * refresh rules. The living-member list is rebuilt from the colony's member UUIDs at most every
 * ALIVE_INTERVAL ticks, and each rebuild also refreshes the roster map, which is shared with the
 * ColonyState. Nearby players are gathered at most once per tick, and both nearestPlayer overloads
 * search only that cached set. Workplace assignments carry a per-building count that setWorkplace
 * and clearWorkplace keep in step, and pruneWorkplaces recounts it. clear() resets only a chosen
 * subset of these caches.
 */
package ru.elnofen.core.colony;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.StructurePlan;

/**
 * All the mutable per-colony state kept in one place. Dropping the runtime
 * discards every piece of it.
 */
public final class ColonyRuntime {

    /** Refresh cadence of the alive cache, in ticks. */
    public static final long ALIVE_INTERVAL = 20L;
    /** Roster snapshot refresh cadence, in ticks. */
    public static final long ROSTER_INTERVAL = 100L;
    /** Horizontal radius around the altar within which players are cached. */
    public static final double PLAYER_CACHE_RADIUS = 192.0;
    /**
     * Copied from colony.id in the constructor.
     */
    public final int colonyId;

    public final Forest forest = new Forest();

    // ---------- assault pursuit ----------
    public final Pursuit pursuit = new Pursuit();
    public final Map<Integer, Long> climbUntil = new java.util.HashMap<>();
    public final java.util.List<Forest.Tree> fellRemnants = new java.util.ArrayList<>();
    public final java.util.Deque<ru.elnofen.core.ai.Felling.LeafFall> leafFall = new java.util.ArrayDeque<>();

    // ---------- building ----------
    public final Map<Integer, long[]> buildingWorkers = new java.util.HashMap<>();
    /** building id -> section id -> section data */
    public final Map<Integer, Map<Integer, long[]>> buildSections = new java.util.HashMap<>();
    public final Map<Integer, Long> finisherSince = new java.util.HashMap<>();
    public final Map<Integer, FinisherJob> finisherJobs = new java.util.HashMap<>();
    public int finisherRuns;
    /**
     * Working state for one building's finisher pass. scanTick and share start at -1 to mean not
     * yet set. missing starts as the immutable List.of(), so it has to be replaced rather than
     * added to.
     */
    public static final class FinisherJob {
        public List<PlannedBlock> missing = List.of();
        public int cursor;
        public long scanTick = -1L;
        public float share = -1f;
        public int stall;
        public int quietCursor;
        public boolean quietDone;
        public int quietPlaced;
        public int quietSweep;
        public boolean forced;
        public boolean announced;
    }
    /**
     * Cached structure plans keyed by building id, each stamped with the level and origin it was
     * built for. dropPlans empties the whole map.
     */
    public final Map<Integer, CachedPlan> planCache = new java.util.HashMap<>();
    /** Separate lane for road blocks, deduplicated by position. */
    public final RoadQueue roadQueue = new RoadQueue();
    public long lastRoadShiftTick = -1L;

    /**
     * A FIFO of planned road blocks paired with a set of their packed positions (BlockPos.asLong),
     * so each position is queued at most once. The queue and the set must change together: add and
     * addFirst insert into both, poll removes from both, and clear empties both. peek, size and
     * isEmpty read only the queue.
     */
    public static final class RoadQueue {
        private final java.util.Deque<ru.elnofen.core.structure.PlannedBlock>
                queue = new java.util.ArrayDeque<>();
        private final java.util.Set<Long> busy = new java.util.HashSet<>();
        /**
         * Counts only rejections made by add. Rejected addFirst calls are not counted.
         */
        public int dropped;

        /**
         * The position is claimed in busy before the block is queued. If two blocks share a
         * position, the first call returns true and the second returns false, leaving dropped at
         * 1.
         */
        public boolean add(ru.elnofen.core.structure.PlannedBlock b) {
            if (!busy.add(b.pos().asLong())) { dropped++; return false; }
            queue.add(b);
            return true;
        }

        /**
         * Returns how many blocks were actually queued. Repeated positions, whether inside the
         * list or already queued, go through add and raise dropped.
         */
        public int addAll(java.util.List<ru.elnofen.core.structure.PlannedBlock> all) {
            int added = 0;
            for (ru.elnofen.core.structure.PlannedBlock b : all) if (add(b)) added++;
            return added;
        }

        /**
         * Puts the block at the head so it is polled next. A position that is already queued is
         * ignored silently, and dropped stays the same.
         */
        public void addFirst(ru.elnofen.core.structure.PlannedBlock b) {
            if (busy.add(b.pos().asLong())) queue.addFirst(b);
        }

        /**
         * Frees the position so the same spot can be queued again later. On an empty queue this
         * returns null and leaves busy unchanged.
         */
        public ru.elnofen.core.structure.PlannedBlock poll() {
            ru.elnofen.core.structure.PlannedBlock b = queue.poll();
            if (b != null) busy.remove(b.pos().asLong());
            return b;
        }

        public ru.elnofen.core.structure.PlannedBlock peek() {
            return queue.peek();
        }

        /**
         * Answered from the packed-position set, so it does not scan the queue.
         */
        public boolean contains(BlockPos pos) {
            return busy.contains(pos.asLong());
        }

        public int size() { return queue.size(); }
        public boolean isEmpty() { return queue.isEmpty(); }

        public void clear() {
            queue.clear();
            busy.clear();
        }
    }

    // ---------- protection ----------
    /** blocks placed by players near the colony */
    public final java.util.LinkedHashSet<BlockPos> playerBlocks = new java.util.LinkedHashSet<>();
    /**
     * Insertion-ordered map from block position to the UUID of the player who placed it.
     */
    public final LinkedHashMap<BlockPos, UUID> playerBlockOwner = new LinkedHashMap<>();

    // ---------- grief-rings ----------
    public final Map<UUID, Long> playerAbove = new java.util.HashMap<>();
    public final Map<UUID, Long> playerBelow = new java.util.HashMap<>();
    public final Map<UUID, Long> playerUnderwater = new java.util.HashMap<>();
    public final Map<UUID, Integer> playerVertical = new java.util.HashMap<>();
    public String warOverWhy;

    // ---------- deadlock escape ----------
    public UUID unreachableTarget;
    public long unreachableUntil = -1;

    // ---------- proactive defence ----------
    public BlockPos pendingBasePos;
    public long pendingBaseTick = -1;
    public UUID pendingBaseOwner;

    // ---------- siege memory ----------
    public final java.util.LinkedHashSet<BlockPos> siegeBlocks = new java.util.LinkedHashSet<>();
    public int siegeAlarmMark;
    public final java.util.List<int[]> razedForCitadel = new java.util.ArrayList<>();
    public BlockPos leaderPos;
    public long leaderTick = -1;
    public long altarHitTick = -1;
    /**
     * These start at Long.MIN_VALUE, below any game time, so a check of the form now >= next
     * passes until a real tick is stored.
     */
    public long reliefNextTick = Long.MIN_VALUE;
    public long wardenNextTick = Long.MIN_VALUE;
    public long grimNextTick = Long.MIN_VALUE;

    // ---------- guild expedition ----------
    public Guild.@Nullable Expedition expedition;
    public long expeditionNextTick = Long.MIN_VALUE;

    // ---------- demolition ----------
    public final Map<Integer, Long> demolishUntil = new java.util.HashMap<>();
    public final Map<Integer, Long> anticsUntil = new java.util.HashMap<>();

    // ---------- causes of absence ----------
    public final Map<UUID, Long> missingSince = new java.util.HashMap<>();

    // ---------- verbal population ----------
    public final Map<String, Integer> lastTauntVariant = new java.util.HashMap<>();

    // ---------- beds ----------
    public final Map<BlockPos, UUID> bedClaims = new java.util.HashMap<>();

    // ---------- materialization ----------
    public final java.util.Deque<Integer> materializeQueue = new java.util.ArrayDeque<>();
    public StructurePlan materializePlan;
    /**
     * -1 means no building is being materialized. hasMaterializeWork relies on this.
     */
    public int materializeBuildingId = -1;
    public int materializeIndex;
    public boolean materializeFinishing;
    public final java.util.Set<Integer> materializeAtFounding = new java.util.HashSet<>();
    public final java.util.Set<Integer> materializeRevision = new java.util.HashSet<>();
    public long soldiersCheckTick = -1;
    public boolean soldiersCached;
    /**
     * clear() removes every player from this bar and then drops the reference.
     */
    public ServerBossEvent bossBar;
    /** per-site failure cooldown */
    public final java.util.Map<BuildingType, Long> siteFailUntil =
            new java.util.EnumMap<>(BuildingType.class);
    public final java.util.Map<BuildingType, TownPlanner.SiteSearch>
            siteSearches = new java.util.EnumMap<>(BuildingType.class);

    // ---------- cached polls ----------
    public final java.util.Map<UUID, MemberSnapshot> roster;
    public boolean pendingScanned;
    public boolean overlapsChecked;
    public double reachRadius2 = -1;
    public double reachRadiusFor = -1;
    public int reachBuildings = -1;
    public long researchStuckSince = -1;
    public long lastPlayerNearTick = -1;
    public boolean playerNear;
    public long sleepBlockedSince = -1L;
    public String sleepBlockReason;
    public long lastWakeSpawnTick = -1L;
    public long materializeRetryTick = -1L;
    public long spawnRetryTick = -1L;
    public boolean ruinMarksCheck = true;

    /**
     * Immutable snapshot produced by List.copyOf, returned as-is to every caller until the next
     * rebuild.
     */
    private List<WarVillager> aliveCache = List.of();

    /**
     * -1 forces a rebuild on the next alive call. invalidateAlive sets this.
     */
    private long aliveTick=-1;

    /**
     * Tick of the last full roster refresh. rebuildAlive checks it against ROSTER_INTERVAL
     * separately from the alive cadence.
     */
    private long rosterTick = -1;

    /**
     * Villager UUID to building type. hasWorkplace clears it when the time window expires.
     */
    private final Map<UUID,BuildingType> workplaceCache = new java.util.HashMap<>();

    private long workplaceTick=-1;

    /**
     * One sorted UUID array per job. All of them are valid only for reserveTick and the list
     * object held in reserveSource.
     */
    private final Map<Job,UUID[]> reserveRanks =
            new java.util.EnumMap<>(Job.class);

    private long reserveTick = -1;

    /**
     * Compared by identity, not by contents. Each rebuild of the alive list produces a new object,
     * which therefore invalidates the ranks.
     */
    private List<WarVillager> reserveSource;
    // ---------- vandal surveillance ----------
    public long vandalWindowStart = -1;
    public int vandalCount;
    public long vandalMsgTick = -1;

    // ---------- plot fans ----------
    public final Map<Integer, CachedBox> plotBoxes = new java.util.HashMap<>();
    public final Map<Integer, long[]> penTimers = new java.util.HashMap<>();
    public final Map<Integer, Long> tunnelUntil = new java.util.HashMap<>();
    public final Map<Integer, Long> pillarUntil = new java.util.HashMap<>();
    public long tempBlocksTick = -1;
    public final java.util.Map<Long, long[]> rescueCells = new java.util.HashMap<>();
    public final LinkedHashSet<BlockPos> tunnelDug = new LinkedHashSet<>();
    public long moveDebugTick = -1;
    public final Map<Integer, Long> patrolUntil = new java.util.HashMap<>();
    /** villager -> building id it works at */
    public final Map<UUID, Integer> workplaceOf = new java.util.HashMap<>();
    /**
     * Number of villagers assigned to each building, derived from workplaceOf. A fastutil map
     * returns its default value 0 for buildings with no entry.
     */
    private final it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap workplaceLoad =
            new it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap();
    private long workplacePruneTick = -1;
    public List<BlockPos> bedSpots = List.of();
    public long bedSpotsTick = -1;
    public int bedSpotsBuildings = -1;
    public long bedsFullUntil = -1;
    /** tilled plot each farmer keeps */
    public final Map<UUID, net.minecraft.core.BlockPos> farmPlotOf = new java.util.HashMap<>();
    public final Set<Integer> patrolLeaders = new java.util.HashSet<>();
    public final java.util.List<GuardPosts.Post> guardPosts = new java.util.ArrayList<>();
    public boolean guardPostsDirty = true;
    public boolean guardPostsComplete;
    public long guardPostsTick = -1;
    /** guard id -> last chosen post */
    public final Map<Integer, String> guardLastPost = new java.util.HashMap<>();
    public int squadCandidateId = -1;
    public int squadLeaderId = -1;
    public final Set<Integer> squadMembers = new java.util.HashSet<>();
    public long squadSince = -1;

    // ---------- fire ----------
    public final java.util.LinkedHashSet<BlockPos> knownFires = new java.util.LinkedHashSet<>();
    public final Map<Integer, Firefighting.Fire> fires = new java.util.LinkedHashMap<>();
    public final Map<Integer, Integer> fireCrew = new java.util.HashMap<>();
    public final Map<BlockPos, Long> fireUnreachable = new java.util.HashMap<>();
    public final Set<Integer> fireTouched = new java.util.HashSet<>();
    public int fireHotCursor;
    public int fireHotIndex;
    public int fireHotBuilding = -1;
    public int fireDeathsAtStart;
    public long fireDebugTick = -1;
    public int nextFireId = 1;
    public long fireDispatchTick = -1;
    public long fireSince = -1;
    public long fireSeenTick = -1;
    public long fireBellTick = -1;
    public int fireBellRinger = -1;
    public final Map<UUID, Arson.Mark> evidenceMarks = new java.util.HashMap<>();
    public final Map<UUID, Arson.Mark> igniteMarks = new java.util.HashMap<>();
    public final Map<UUID, Long> bribePass = new java.util.HashMap<>();
    public final Map<UUID, long[]> trespassSince = new java.util.HashMap<>();
    public final Map<Integer, MobAlert.Threat> mobThreats = new java.util.LinkedHashMap<>();
    public final Map<Integer, Integer> mobHunt = new java.util.HashMap<>();
    public int mobRunner = -1;
    public final Map<Integer, UUID> enemyHunt = new java.util.HashMap<>();
    public long enemyHuntTick = -1;
    public float tension;
    public long tensionTick = -1;
    public int tensionLevel;
    public final Map<Integer, Long> lavaChecked = new java.util.HashMap<>();
    public final java.util.LinkedHashSet<BlockPos> lavaSpots = new java.util.LinkedHashSet<>();
    public final Map<BlockPos, Long> doorIdleSince = new java.util.HashMap<>();
    public final Map<BlockPos, Vein> veins = new java.util.HashMap<>();
    public final Map<Integer, Long> doorCheckTick = new java.util.HashMap<>();
    public long fireScanTick = -1;
    public int fireScanCursor;
    /** resume position inside the building currently being fire-scanned */
    public int fireScanIndex;
    public long lavaScanTick = -1;
    public int lavaScanIndex, lavaScanBuilding = -1;
    public long lavaNearTick = -1;
    public final java.util.Deque<BlockPos> clearingQueue = new java.util.ArrayDeque<>();
    public BlockPos clearingCenter;
    public int clearingPlazaId = -1;
    public int groundCursor;
    public long[] groundColumns;
    public int lightCursor;
    public int lightBuilding, lightCheck;
    public Terrain terrain;

    /** Per-colony terrain, created lazily around the altar. */
    public Terrain terrain(ColonyState colony) {
        if (terrain == null) terrain = new Terrain(colony.altarPos);
        return terrain;
    }
    public int doorCursor;
    public final Map<Integer, BlockPos> doorFront = new java.util.HashMap<>();
    public int doorBlocked;
    public BlockPos doorBlockedAt;
    public int doorQueued;
    public long doorWarnTick = -1;
    public int weedCursor, weedReads, weedCuts, weedIndex;
    public int decorCursor, decorIndex;
    /** intruder-placed block -> tick */
    public final java.util.LinkedHashMap<BlockPos, Long> intruderBlocks = new java.util.LinkedHashMap<>();
    public final java.util.LinkedHashMap<BlockPos, Damage> freshDamage = new java.util.LinkedHashMap<>();
    public final Map<Long, net.minecraft.world.level.block.state.BlockState> roadColumns = new java.util.HashMap<>();
    /**
     * advisorTick starts far in the past and advisorNow starts at -1, so advisorFresh is false
     * until both are set.
     */
    public long advisorTick = -100_000, advisorNow = -1;
    /** true while the advisor read is no older than 1200 ticks */
    public boolean advisorFresh() {
        return advisorNow >= 0 && advisorNow - advisorTick <= 1200;
    }
    public long intruderWarnTick = -100_000;
    public long alarmTauntTick = -100_000;
    public long alarmPulseTick = -1;
    public int hurtHits;
    public long hurtWindowTick = -100_000;
    public long nightTauntDay = -1;
    public long hungryTauntDay = -1;
    public Epoch epoch = Epoch.CAMP;
    public long epochTick = -1;
    public long forcedSleepUntil = -1;
    public long noonBellDay = -1;
    public int plazaFiresLit = -1, shuttersOpen = -1, shutterCursor, shutterWant = -1;
    public int portcullisShut = -1;
    public final List<BlockPos> portcullisPoints = new ArrayList<>();
    public long drillStartTick = -1;
    /** per-villager last ranged shot tick */
    public final Map<Integer, Long> rangeShotTick = new java.util.HashMap<>();
    public final Map<BlockPos, Long> tunnelDugTick = new java.util.LinkedHashMap<>();
    public int siegeStone;
    public long siegeStoneTick = -1;
    public final Map<BlockPos, Boolean> protectedCache = new java.util.HashMap<>();
    public final Map<BlockPos, Boolean> protectedCacheAltar = new java.util.HashMap<>();
    public long protectedCacheTick = -1;
    public long feintUntil = -1;
    public long feintTick = -100_000;
    public BlockPos feintPoint;
    public boolean portcullisRaised;
    public long portcullisHoldUntil = -1;
    public long portcullisTauntTick = -100_000;
    public int beaconsLit = -1;
    public boolean shutterSkipped;
    public int shutterRetries;
    /** finisher failed attempts keyed by building id */
    public final Map<Integer, Integer> finishFails = new java.util.HashMap<>();
    public BlockPos playerUnderground;
    public boolean edgeRingLogged, waterRingLogged;
    public int territoryLimit = 1048576;
    public long territoryTick = -1;
    public int territoryGen = -1;
    public String territoryNeighbour;
    public boolean territoryLogged, territoryRingLogged;
    public final java.util.LinkedHashSet<BlockPos> ironVeins = new java.util.LinkedHashSet<>();
    public long ironScanTick = -1;
    public final Map<Integer, Long> ironHunters = new java.util.HashMap<>();
    public long playerUndergroundTick = -1;
    public SiegePlan.Task siegeTask;
    public long siegeTaskTick = -1;
    public final Map<Integer, SiegePlan.Role>
            siegeRoles = new java.util.HashMap<>();
    public final java.util.List<BlockPos> threatPoints = new java.util.ArrayList<>();
    public long threatTick = -1;
    public long arsonTick = -1;
    public final Deque<BlockPos> siegeFill = new ArrayDeque<>();
    public long siegeCleanupTick = -1;
    public final Map<Integer, Long> breachUntil = new java.util.HashMap<>();
    public final Set<Integer> siegeRepair = new java.util.HashSet<>();
    public int siegeBroken;
    public int siegePlaced;
    public int siegeCleaned;
    public int siegeBurned;
    public java.util.List<Storage.Bin> bins = java.util.List.of();
    public boolean binsDirty = true;
    public long binsTick = -1;
    public boolean binsComplete;
    public final Map<net.minecraft.core.BlockPos, int[]> binKnown = new java.util.HashMap<>();
    public long depositBlockedTick = -1;
    public final java.util.Map<Integer, Long> sleepyheads = new java.util.HashMap<>();
    public final java.util.Map<Integer, Integer> wakers = new java.util.HashMap<>();
    public long mobAlarmUntil = -1;
    public net.minecraft.core.BlockPos tocsinBell;
    public int tocsinRings;
    public long tocsinNext = -1;
    public int tocsinRinger = -1;
    public long tocsinTick = -100_000;
    public long fireLastSeenTick = -1;
    /**
     * Players close enough to this colony to matter, looked up once per tick
     * instead of once per caller.
     */
    private List<ServerPlayer> nearPlayers = List.of();

    private long nearPlayersTick = -1;

    private List<ServerPlayer> anyPlayers = List.of();

    private long anyPlayersTick = -1;
    /**
     * Takes the id and shares the roster map. Everything else starts at the defaults above.
     */
    public ColonyRuntime(ColonyState colony) {
        colonyId = colony.id;
        roster = colony.roster;
    }

    /**
     * Does nothing until terrain(colony) has created the terrain.
     */
    public void touchTerrain(int x, int z) {
        if (terrain != null) terrain.touch(x, z);
    }

    /** Whether a workplace is cached for the villager; the cache is reset every {@link #ROSTER_INTERVAL} ticks. */
    public boolean hasWorkplace(UUID villager, long now) {
        if (workplaceTick < 0 || now - workplaceTick >= ROSTER_INTERVAL || now < workplaceTick) {
            workplaceCache.clear();
            workplaceTick = now;
        }
        return workplaceCache.containsKey(villager);
    }
    /**
     * Returns null for a villager with no cached type.
     */
    public BuildingType workplace(UUID villager) { return workplaceCache.get(villager); }
    public void putWorkplace(UUID villager, BuildingType type) { workplaceCache.put(villager, type); }

    /** Sorted UUIDs of the villagers with the given job, cached per tick and per {@code alive} list. */
    public UUID[] reserveRanks(List<WarVillager> alive, Job job, long now) {
        if (now != reserveTick || alive != reserveSource) {
            reserveRanks.clear();
            reserveTick = now;
            reserveSource = alive;
        }
        UUID[] ranks = reserveRanks.get(job);
        if (ranks == null) {
            java.util.List<UUID> ids = new java.util.ArrayList<>();
            for (WarVillager v : alive) if (v.getJob() == job) ids.add(v.getUUID());
            ranks = ids.toArray(new UUID[0]);
            java.util.Arrays.sort(ranks);
            reserveRanks.put(job, ranks);
        }
        return ranks;
    }

    /**
     * Setting workplaceTick to -1 makes the next hasWorkplace call start a new window. Setting
     * reserveTick to -1 makes the next reserveRanks call clear and rebuild its arrays.
     */
    public void invalidateWorkplaces() {
        workplaceCache.clear();
        workplaceTick = -1;
        reserveTick = -1;
    }

    /**
     * The load changes only when the assignment actually changes. Moving a villager from building
     * 3 to 5 takes one from 3 and adds one to 5. Assigning building 5 again leaves both counts
     * alone.
     */
    public void setWorkplace(UUID villager, int building) {
        Integer old = workplaceOf.put(villager, building);
        if (old == null || old != building) {
            if (old != null) workplaceLoad.addTo(old, -1);
            workplaceLoad.addTo(building, 1);
        }
    }

    /**
     * A villager with no assignment leaves the counts untouched.
     */
    public void clearWorkplace(UUID villager) {
        Integer old = workplaceOf.remove(villager);
        if (old != null) workplaceLoad.addTo(old, -1);
    }

    public int workplaceLoad(int building) {
        return workplaceLoad.get(building);
    }

    /** Drops assignments of villagers no longer alive and recounts the load per building. */
    public void pruneWorkplaces(ServerLevel level, ColonyState colony) {
        long now = level.getGameTime();
        if (workplacePruneTick < 0 || now - workplacePruneTick >= 200 || now < workplacePruneTick) {
            workplacePruneTick = now;
            if (!workplaceOf.isEmpty()) {
                List<WarVillager> alive = alive(level, colony);
                Set<UUID> live = new HashSet<>(alive.size() * 2);
                for (WarVillager v : alive) live.add(v.getUUID());
                workplaceOf.keySet().retainAll(live);
            }
            workplaceLoad.clear();
            for (Integer id : workplaceOf.values()) workplaceLoad.addTo(id, 1);
        }
    }

    public List<WarVillager> alive(ServerLevel level, ColonyState colony) {
        long now = level.getGameTime();
        // The list is rebuilt on the first call, after ALIVE_INTERVAL ticks, or when the clock
        // went backwards. Otherwise the same snapshot is returned.
        if (aliveTick < 0 || now - aliveTick >= ALIVE_INTERVAL || now < aliveTick) {
            rebuildAlive(level, colony, now);
        }
        return aliveCache;
    }

    /**
     * Walks the colony's member UUIDs in order and keeps entities that resolve to a living
     * WarVillager. It adds a roster snapshot for any member that lacks one and, on a roster
     * refresh, re-snapshots every living member.
     */
    private void rebuildAlive(ServerLevel level, ColonyState colony, long now) {
        List<UUID> members = colony.members;
        ArrayList<WarVillager> alive = new ArrayList<>(members.size());
        boolean refreshRoster = rosterTick < 0 || now - rosterTick >= ROSTER_INTERVAL || now < rosterTick;
        // No set is needed for zero or one members, because no duplicate can occur.
        Set<UUID> seen = members.size() > 1 ? new HashSet<>(members.size() * 2) : null;
        for (UUID uuid : members) {
            // && binds tighter than ||. The member is skipped if it is a repeated UUID, if it does
            // not resolve to a WarVillager, or if that villager is dead.
            if (seen != null && !seen.add(uuid) || !(level.getEntity(uuid) instanceof WarVillager villager)
                    || !villager.isAlive()) continue;
            alive.add(villager);
            // Between refreshes, existing snapshots are kept and only new members get one.
            if (!refreshRoster && roster.containsKey(uuid)) continue;
            roster.put(uuid, MemberSnapshot.of(villager));
        }
        if (refreshRoster) {
            rosterTick = now;
            // Stale roster entries are trimmed only on a refresh, and only when the roster exceeds
            // the member count by more than 16. With 10 members, a roster of 27 is trimmed and a
            // roster of 26 is kept.
            if (roster.size() > members.size() + 16) roster.keySet().retainAll(members);
        }
        // A new list object on every rebuild. This is also what makes reserveRanks recompute.
        aliveCache = List.copyOf(alive);
        aliveTick = now;
    }

    /** Observed players within {@link #PLAYER_CACHE_RADIUS} of the altar, refreshed once per tick. */
    public List<ServerPlayer> nearPlayers(ServerLevel level, ColonyState colony) {
        long now = level.getGameTime();
        if (now != nearPlayersTick) {
            nearPlayersTick = now;
            List<ServerPlayer> found = null;
            if (colony.altarPos != null) {
                // Squared so it can be compared with a squared distance: 192 × 192 = 36864.
                double reach = PLAYER_CACHE_RADIUS * PLAYER_CACHE_RADIUS;
                for (ServerPlayer player : level.players()) {
                    if (Observers.seen(player)
                            && Math.abs(player.blockPosition().getY() - colony.altarPos.getY()) <= level.getHeight()
                            && Balance.flatDistSqr(player.blockPosition(), colony.altarPos) <= reach) {
                        if (found == null) found = new ArrayList<>(2);
                        found.add(player);
                    }
                }
            }
            nearPlayers = found == null ? List.of() : found;
        }
        return nearPlayers;
    }

    /**
     * Measures from the centre of the block.
     */
    public @Nullable ServerPlayer nearestPlayer(ServerLevel level, ColonyState colony, BlockPos pos, double radius) {
        return nearestPlayer(level, colony, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, radius);
    }

    public @Nullable ServerPlayer nearestPlayer(ServerLevel level, ColonyState colony, Entity from, double radius) {
        return nearestPlayer(level, colony, from.getX(), from.getY(), from.getZ(), radius);
    }

    /**
     * The search starts at radius squared, so only players within radius can win. Because of <=, a
     * later player at an equal distance replaces the earlier one. For example, with radius 16 the
     * limit is 256: a player at 100 becomes best, then one at 81 replaces it. Only players in
     * nearPlayers are considered, so someone close to the point but outside the altar radius is
     * never returned.
     */
    private @Nullable ServerPlayer nearestPlayer(ServerLevel level, ColonyState colony, double x, double y, double z,
            double radius) {
        ServerPlayer best = null;
        double bestDist = radius * radius;
        for (ServerPlayer player : nearPlayers(level, colony)) {
            double dist = player.distanceToSqr(x, y, z);
            if (dist <= bestDist) {
                bestDist = dist;
                best = player;
            }
        }
        return best;
    }

    /** Whether any living player near the altar is within {@code radius} horizontally of {@code from}. */
    public boolean anyPlayerNear(ServerLevel level, ColonyState colony, Entity from, double radius) {
        long now = level.getGameTime();
        if (now != anyPlayersTick) {
            anyPlayersTick = now;
            List<ServerPlayer> found = null;
            if (colony.altarPos != null) {
                BlockPos altar = colony.altarPos;
                for (ServerPlayer player : level.players()) {
                    if (player.isAlive() && Math.abs(player.blockPosition().getY() - altar.getY()) <= level.getHeight()
                            && Balance.flatDistSqr(player.blockPosition(), altar)
                                    <= PLAYER_CACHE_RADIUS * PLAYER_CACHE_RADIUS) {
                        if (found == null) found = new ArrayList<>(2);
                        found.add(player);
                    }
                }
            }
            anyPlayers = found == null ? List.of() : found;
        }
        if (anyPlayers.isEmpty()) return false;
        double r2 = radius * radius;
        for (ServerPlayer player : anyPlayers) {
            double dx = player.getX() - from.getX();
            double dz = player.getZ() - from.getZ();
            // The vertical bound is the height of the player's own level.
            if (dx * dx + dz * dz <= r2 && Math.abs(player.getY() - from.getY()) <= player.level().getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forces the next alive call to rebuild, and resets the workplace and rank caches as well.
     */
    public void invalidateAlive() {
        aliveTick = -1;
        invalidateWorkplaces();
    }

    public record CachedBox(int level, BlockPos origin, AABB box) {}
    public record CachedPlan(int level, BlockPos origin, StructurePlan plan, boolean dry) {}

    /** Drops expired entries and returns how many remain. */
    public int anticsActive(long now) {
        anticsUntil.values().removeIf(t -> t <= now);
        return anticsUntil.size();
    }

    /**
     * Uses the same expiry rule as anticsActive, here and in the three methods below, each on its
     * own map.
     */
    public int tunnelActive(long now) {
        tunnelUntil.values().removeIf(t -> t <= now);
        return tunnelUntil.size();
    }
    public int pillarActive(long now) {
        pillarUntil.values().removeIf(t -> t <= now);
        return pillarUntil.size();
    }
    public int breachActive(long now) {
        breachUntil.values().removeIf(t -> t <= now);
        return breachUntil.size();
    }
    public int patrolActive(long now) {
        patrolUntil.values().removeIf(t -> t <= now);
        return patrolUntil.size();
    }

    /**
     * True while a building is in progress or more building ids are waiting.
     */
    public boolean hasMaterializeWork() {
        return materializeBuildingId >= 0 || !materializeQueue.isEmpty();
    }

    public void dropPlans() {
        planCache.clear();
    }

    /**
     * Resets only the caches listed here. Queues, timers and most other state keep their values.
     * Because the roster is shared, the colony's roster is emptied as well. Players are removed
     * from the boss bar before the reference is dropped, so none of them is left attached to it.
     */
    public void clear() {
        roster.clear();
        missingSince.clear();
        rescueCells.clear();
        protectedCache.clear();
        protectedCacheAltar.clear();
        tunnelDugTick.clear();
        siegeStone = 0;
        siegeStoneTick = -1;
        feintUntil = -1;
        feintPoint = null;
        invalidateWorkplaces();
        reserveRanks.clear();
        reserveSource = null;
        if (bossBar != null) {
            bossBar.removeAllPlayers();
            bossBar = null;
        }
    }

    public record Damage(long tick, UUID culprit, boolean terrain) {}
    public record Vein(BlockState state, long until, boolean removed) {}
}
