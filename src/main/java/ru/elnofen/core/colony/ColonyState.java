/*
 * Holds the full mutable state of one colony and converts it to and from saved data through one
 * layered codec. On load, CODEC reads the armory list, WITH_CHRONICLE the chronicle and
 * WITH_HERALDRY the heraldry, and BASE_CODEC decodes the grouped records into the private
 * constructor, which spreads them over flat public fields. Saving reverses this: core(),
 * economy(), warfare(), intel(), multi(), hunt() and realmData() pack copies of those fields. The
 * remaining methods query and update the shared fields: the per-player sighting memory in
 * lastSeen, resources and their caps, a per-type building index cached by tick and dirty flag, a
 * bounding box cached by revision, research gating, and alarm timing. In-place edits to buildings
 * reach the bounding box only after markBuildingsDirty, and reach the index after that call or on
 * a later tick.
 */
package ru.elnofen.core.colony;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.realm.Realm;

/**
 * Mutable state of one colony. Plain fields, read and written directly by the simulation.
 * The records below only group them for saving.
 */
public final class ColonyState {

    /**
     * Grouped for storage only. A {@code RecordCodecBuilder} holds at most 16 fields at
     * once, so the saved state is split into these records and the codec below composes them.
     */
    private record Core(
            BlockPos altar,
            long founded,
            int generation,
            String villagerType,
            boolean destroyed,
            long destroyedTick) {
        /**
         * Every field uses fieldOf and is required. A save whose "core" entry lacks any of these
         * keys fails to decode, and because BASE_CODEC also reads "core" with fieldOf, the whole
         * colony fails with it.
         */
        static final Codec<Core> CODEC = RecordCodecBuilder.create(p -> p.group(
                BlockPos.CODEC.fieldOf("altar").forGetter(Core::altar),
                Codec.LONG.fieldOf("founded").forGetter(Core::founded),
                Codec.INT.fieldOf("generation").forGetter(Core::generation),
                Codec.STRING.fieldOf("villager_type").forGetter(Core::villagerType),
                Codec.BOOL.fieldOf("destroyed").forGetter(Core::destroyed),
                Codec.LONG.fieldOf("destroyed_tick").forGetter(Core::destroyedTick))
                .apply(p, Core::new));
    }

    /**
     * Resources are keyed by each Resource's key string. The constructor drops keys that
     * Resource.byKey does not recognise.
     */
    private record Economy(
            Map<String, Integer> resources,
            List<UUID> members,
            int dead,
            long lastRecruit,
            int nextBuildingId,
            Map<String, Integer> stats) {
        /**
         * All six fields are required. Stats are saved as one flat string-to-int map, which also
         * carries flag-like entries such as the reputation-default marker and the gar_ keys.
         */
        static final Codec<Economy> CODEC = RecordCodecBuilder.create(p -> p.group(
                Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("resources")
                        .forGetter(Economy::resources),
                UUIDUtil.CODEC.listOf().fieldOf("members").forGetter(Economy::members),
                Codec.INT.fieldOf("dead").forGetter(Economy::dead),
                Codec.LONG.fieldOf("last_recruit").forGetter(Economy::lastRecruit),
                Codec.INT.fieldOf("next_building_id").forGetter(Economy::nextBuildingId),
                Codec.unboundedMap(Codec.STRING, Codec.INT).fieldOf("stats")
                        .forGetter(Economy::stats))
                .apply(p, Economy::new));
    }

    /**
     * Holds sixteen components, which is exactly the RecordCodecBuilder limit, so another warfare
     * field would need its own group.
     */
    private record Warfare(
            String state,
            long since,
            Optional<BlockPos> target,
            Optional<BlockPos> rally,
            long lastRaid,
            int strikeNumber,
            int losses,
            int partyStart,
            int pendingVengeance,
            long lastRetreat,
            int hordeCount,
            long lastHorde,
            int hordeTier,
            int hordeActiveTier,
            int hordeActiveWave,
            long hordeActiveStarted) {
        /**
         * The first ten keys are required. The six horde keys are optional, and their defaults
         * match the field initializers (-100000 for last_horde, -1 for horde_active_started, 0 for
         * the rest), so saves written before those keys existed still load.
         */
        static final Codec<Warfare> CODEC = RecordCodecBuilder.create(p -> p.group(
                Codec.STRING.fieldOf("state").forGetter(Warfare::state),
                Codec.LONG.fieldOf("since").forGetter(Warfare::since),
                BlockPos.CODEC.optionalFieldOf("target").forGetter(Warfare::target),
                BlockPos.CODEC.optionalFieldOf("rally").forGetter(Warfare::rally),
                Codec.LONG.fieldOf("last_raid").forGetter(Warfare::lastRaid),
                Codec.INT.fieldOf("strike_number").forGetter(Warfare::strikeNumber),
                Codec.INT.fieldOf("losses").forGetter(Warfare::losses),
                Codec.INT.fieldOf("party_start").forGetter(Warfare::partyStart),
                Codec.INT.fieldOf("pending_vengeance").forGetter(Warfare::pendingVengeance),
                Codec.LONG.fieldOf("last_retreat").forGetter(Warfare::lastRetreat),
                Codec.INT.optionalFieldOf("horde_count", 0).forGetter(Warfare::hordeCount),
                Codec.LONG.optionalFieldOf("last_horde", -100000L).forGetter(Warfare::lastHorde),
                Codec.INT.optionalFieldOf("horde_tier", 0).forGetter(Warfare::hordeTier),
                Codec.INT.optionalFieldOf("horde_active_tier", 0)
                        .forGetter(Warfare::hordeActiveTier),
                Codec.INT.optionalFieldOf("horde_active_wave", 0)
                        .forGetter(Warfare::hordeActiveWave),
                Codec.LONG.optionalFieldOf("horde_active_started", -1L)
                        .forGetter(Warfare::hordeActiveStarted))
                .apply(p, Warfare::new));
    }

    /**
     * lastSeen here is the colony-wide player sighting tick. It is unrelated to the per-player
     * lastSeen map in Hunt.
     */
    private record Intel(
            Optional<BlockPos> lastPlayerPos,
            long lastSeen,
            Optional<BlockPos> respawn,
            Optional<BlockPos> base,
            long baseSeen,
            int threat,
            int playerKills,
            long lastKill,
            int buildingsLost) {
        /**
         * The saved key names differ from the component names: "player_pos" and "player_seen" hold
         * lastPlayerPos and lastSeen.
         */
        static final Codec<Intel> CODEC = RecordCodecBuilder.create(p -> p.group(
                BlockPos.CODEC.optionalFieldOf("player_pos").forGetter(Intel::lastPlayerPos),
                Codec.LONG.fieldOf("player_seen").forGetter(Intel::lastSeen),
                BlockPos.CODEC.optionalFieldOf("respawn").forGetter(Intel::respawn),
                BlockPos.CODEC.optionalFieldOf("base").forGetter(Intel::base),
                Codec.LONG.fieldOf("base_seen").forGetter(Intel::baseSeen),
                Codec.INT.fieldOf("threat").forGetter(Intel::threat),
                Codec.INT.fieldOf("player_kills").forGetter(Intel::playerKills),
                Codec.LONG.fieldOf("last_kill").forGetter(Intel::lastKill),
                Codec.INT.fieldOf("buildings_lost").forGetter(Intel::buildingsLost))
                .apply(p, Intel::new));
    }

    /**
     * Kind of settlement. Unknown names load as {@link #CAPITAL}.
     */
    public enum Kind {
        /**
         * byName matches by name, so renaming a constant makes saves holding the old name load as
         * CAPITAL.
         */
        CAPITAL,
        VILLAGE,
        REALM;

        /**
         * Matching ignores case. A null name matches no constant, because equalsIgnoreCase(null)
         * is false, and so falls through to CAPITAL.
         */
        public static Kind byName(String name) {
            for (Kind k : values()) {
                if (k.name().equalsIgnoreCase(name)) {
                    return k;
                }
            }
            return CAPITAL;
        }
    }

    /**
     * Only the names are saved, through warfare(). Renaming a constant changes how older saves
     * load.
     */
    public enum WarState {
        PEACE, MUSTER, STRIKE, RETREAT, REGROUP, RAID, SIEGE, FURY;

        /**
         * Unknown or null names load as PEACE, so an unreadable war state leaves the colony at
         * peace.
         */
        public static WarState byName(String s) {
            for (WarState w : values()) {
                if (w.name().equalsIgnoreCase(s)) {
                    return w;
                }
            }
            return PEACE;
        }

        /** Whether the war party is on the attack in this state. */
        public boolean isOffensive() {
            // MUSTER, RETREAT and REGROUP are excluded, so a colony can have warActive() true
            // while this returns false.
            return this == STRIKE || this == RAID || this == SIEGE || this == FURY;
        }
    }

    /**
     * Saved hunt state: per-player sightings, marches, raids and the current campaign.
     */
    private record Hunt(
            Map<UUID, LastSeen> lastSeen,
            List<ShadowMarch.Trip> trips,
            int refusals,
            long refusalTick,
            boolean raze,
            long declared,
            Optional<UUID> enemy,
            long scoutRequest,
            long lastReport,
            List<Feud.Raid> raids) {
        /**
         * Every key is optional with an empty or -1 default, so saves without a "hunt" entry, or
         * with a partial one, still decode. Player UUID map keys use the string UUID codec,
         * because map keys are written as strings.
         */
        static final Codec<Hunt> CODEC = RecordCodecBuilder.create(p -> p.group(
                Codec.unboundedMap(net.minecraft.core.UUIDUtil.STRING_CODEC, LastSeen.CODEC)
                        .optionalFieldOf("last_seen", Map.of()).forGetter(Hunt::lastSeen),
                LenientListCodec.of(ShadowMarch.Trip.CODEC, "trips")
                        .optionalFieldOf("trips", List.of())
                        .forGetter(Hunt::trips),
                Codec.INT.optionalFieldOf("refusals", 0).forGetter(Hunt::refusals),
                Codec.LONG.optionalFieldOf("refusal_tick", -1L).forGetter(Hunt::refusalTick),
                Codec.BOOL.optionalFieldOf("raze", false).forGetter(Hunt::raze),
                Codec.LONG.optionalFieldOf("declared", -1L).forGetter(Hunt::declared),
                net.minecraft.core.UUIDUtil.STRING_CODEC.optionalFieldOf("enemy")
                        .forGetter(Hunt::enemy),
                Codec.LONG.optionalFieldOf("scout_request", -1L)
                        .forGetter(Hunt::scoutRequest),
                Codec.LONG.optionalFieldOf("last_report", -1L).forGetter(Hunt::lastReport),
                LenientListCodec.of(Feud.Raid.CODEC, "raids")
                        .optionalFieldOf("raids", List.of())
                        .forGetter(Hunt::raids))
                .apply(p, Hunt::new));
    }

    /**
     * Saved multi-colony data: identity, reputation, relations, sleeping members, roster
     * and temporary blocks.
     */
    private record Multi(
            int id,
            int parentId,
            String kind,
            String name,
            Map<UUID, Integer> reputation,
            Map<String, Integer> relations,
            List<MemberSnapshot> dormant,
            List<MemberSnapshot> roster,
            boolean asleep,
            long dormantSince,
            long lastActiveTick,
            List<TempBlock> tempBlocks,
            List<BlockPos> siegeHoles) {

        /**
         * Every key is optional. An absent "kind" defaults to the CAPITAL name and an absent
         * "name" to an empty string. Relations are keyed by strings here; multi() converts the
         * integer colony ids to strings, and the constructor parses them back.
         */
        static final Codec<Multi> CODEC = RecordCodecBuilder.create(p -> p.group(
                Codec.INT.optionalFieldOf("id", 0).forGetter(Multi::id),
                Codec.INT.optionalFieldOf("parent", 0).forGetter(Multi::parentId),
                Codec.STRING.optionalFieldOf("kind", Kind.CAPITAL.name())
                        .forGetter(Multi::kind),
                Codec.STRING.optionalFieldOf("name", "").forGetter(Multi::name),
                Codec.unboundedMap(net.minecraft.core.UUIDUtil.STRING_CODEC, Codec.INT)
                        .optionalFieldOf("reputation", Map.of())
                        .forGetter(Multi::reputation),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("relations", Map.of())
                        .forGetter(Multi::relations),
                MemberSnapshot.CODEC.listOf().optionalFieldOf("dormant", List.of())
                        .forGetter(Multi::dormant),
                LenientListCodec.of(MemberSnapshot.CODEC, "roster")
                        .optionalFieldOf("roster", List.of())
                        .forGetter(Multi::roster),
                Codec.BOOL.optionalFieldOf("asleep", false).forGetter(Multi::asleep),
                Codec.LONG.optionalFieldOf("dormant_since", -1L)
                        .forGetter(Multi::dormantSince),
                Codec.LONG.optionalFieldOf("last_active", -1L)
                        .forGetter(Multi::lastActiveTick),
                LenientListCodec.of(TempBlock.CODEC, "temp_blocks")
                        .optionalFieldOf("temp_blocks", List.of())
                        .forGetter(Multi::tempBlocks),
                BlockPos.CODEC.listOf().optionalFieldOf("siege_holes", List.of())
                        .forGetter(Multi::siegeHoles))
                .apply(p, Multi::new));
    }

    /**
     * Groups exactly sixteen entries. The getters write copies of the lists and maps, plus enum
     * names for research and doctrine. multi, town_plan and hunt are always written through
     * Optional.of. realm is written only when realmData() returns non-null. The component order
     * must match the private constructor's parameter order.
     */
    private static final MapCodec<ColonyState> BASE_CODEC = RecordCodecBuilder.mapCodec(p -> p.group(
            Core.CODEC.fieldOf("core").forGetter(ColonyState::core),
            Economy.CODEC.fieldOf("economy").forGetter(ColonyState::economy),
            Warfare.CODEC.fieldOf("war").forGetter(ColonyState::warfare),
            Intel.CODEC.fieldOf("intel").forGetter(ColonyState::intel),
            Building.CODEC.listOf().fieldOf("buildings").forGetter(s -> new ArrayList<>(s.buildings)),
            Codec.STRING.listOf().fieldOf("researched")
                    .forGetter(s -> s.researched.stream().map(Enum::name).toList()),
            Codec.STRING.optionalFieldOf("researching")
                    .forGetter(s -> Optional.ofNullable(s.researching).map(Enum::name)),
            Multi.CODEC.optionalFieldOf("multi").forGetter(s -> Optional.of(s.multi())),
            Codec.STRING.listOf().optionalFieldOf("epitaphs", List.of())
                    .forGetter(s -> new ArrayList<>(s.epitaphs)),
            Codec.INT.optionalFieldOf("epoch", 0).forGetter(s -> s.epochReached),
            TownPlan.CODEC.optionalFieldOf("town_plan").forGetter(s -> Optional.of(s.townPlan)),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Standing.CODEC).optionalFieldOf("standing", Map.of())
                    .forGetter(s -> new HashMap<>(s.standing)),
            Codec.STRING.optionalFieldOf("doctrine", "NONE").forGetter(s -> s.doctrine.name()),
            Codec.LONG.optionalFieldOf("doctrine_tick", -1L).forGetter(s -> s.doctrineTick),
            RealmData.CODEC.optionalFieldOf("realm").forGetter(s -> Optional.ofNullable(s.realmData())),
            Hunt.CODEC.optionalFieldOf("hunt").forGetter(s -> Optional.of(s.hunt())))
            .apply(p, ColonyState::new));

    /**
     * Reads the optional heraldry key next to the base fields and attaches it with withHeraldry.
     * Saving reads heraldryRaw directly rather than heraldry(), so a colony that never produced a
     * heraldry saves none.
     */
    private static final MapCodec<ColonyState> WITH_HERALDRY = Codec.mapPair(BASE_CODEC,
            Heraldry.CODEC.optionalFieldOf("heraldry"))
            .xmap(pair -> pair.getFirst().withHeraldry(pair.getSecond().orElse(null)),
                    state -> Pair.of(state, Optional.ofNullable(state.heraldryRaw)));

    /**
     * The constructor takes no chronicle, so entries are appended to the final chronicle list
     * after BASE_CODEC has built the state.
     */
    private static final MapCodec<ColonyState> WITH_CHRONICLE = Codec.mapPair(WITH_HERALDRY,
            Chronicle.LIST_CODEC.optionalFieldOf("chronicle", List.of()))
            .xmap(pair -> {
                ColonyState state = pair.getFirst();
                state.chronicle.addAll(pair.getSecond());
                return state;
            }, state -> Pair.of(state, new ArrayList<>(state.chronicle)));

    /**
     * The outermost layer. The decoded armory list is copied into armoryLoaded, and on save the
     * list comes from Armory.snapshot(state) rather than from armoryLoaded. The final .codec()
     * turns the map codec into a plain Codec.
     */
    public static final Codec<ColonyState> CODEC = Codec.mapPair(WITH_CHRONICLE,
            LenientListCodec.of(Armory.Saved.CODEC, "armory").optionalFieldOf("armory", List.of()))
            .xmap(pair -> {
                ColonyState state = pair.getFirst();
                state.armoryLoaded = new ArrayList<>(pair.getSecond());
                return state;
            }, state -> Pair.of(state, Armory.snapshot(state)))
            .codec();

    /**
     * Set only when a state is decoded through CODEC. A colony made by the public constructor
     * leaves it null.
     */
    public List<Armory.Saved> armoryLoaded;
    /**
     * Filled by the WITH_CHRONICLE layer on load and copied out by it on save.
     */
    public final List<Chronicle.Entry> chronicle = new ArrayList<>();

    /**
     * The ruler, spec, throne, advisor and vault fields are saved only through RealmData. While
     * both ruler and vault are empty, spec, throne and advisor go unsaved.
     */
    public UUID ruler;
    public String rulerSpec = "";
    public BlockPos thronePos;
    public UUID advisor;
    public final List<ItemStack> vault = new ArrayList<>();

    /**
     * id and parentId feed color(), relation() and displayName(). Without a "multi" entry both
     * stay 0.
     */
    public int id;
    public int parentId;
    /**
     * May be null. heraldry() fills it on demand, while hasHeraldry() and the codec read it
     * without creating one.
     */
    private Heraldry heraldryRaw;
    public Kind kind = Kind.CAPITAL;
    public String name = "";

    /**
     * Returned by reputation() for any player without a stored entry, and for a null player.
     */
    public static final int DEFAULT_REPUTATION = 50;
    /**
     * A stats key set to 1 once reputations are stored under the current default. The loading
     * constructor checks it to migrate older saves.
     */
    private static final String REP_DEFAULT_STAT = "rep_default";

    /**
     * setReputation clamps to -100..100. Players without an entry read as DEFAULT_REPUTATION.
     */
    public final Map<UUID, Integer> reputation = new HashMap<>();

    /**
     * Standing toward each player: status, defiance and evidence, kept apart from the
     * single-number {@link #reputation}.
     */
    public final Map<UUID, Standing> standing = new HashMap<>();

    /**
     * Keyed by other colony ids. Missing ids fall back to the defaults in relation().
     */
    public final Map<Integer, Integer> relations = new HashMap<>();

    /**
     * Snapshots of members that are not present as entities. They count toward alive() and, when
     * their job belongs to the war party, toward soldiers().
     */
    public final List<MemberSnapshot> dormant = new ArrayList<>();
    /**
     * soldiers() looks up each awake member's job here. A member with no snapshot is not counted
     * as a soldier.
     */
    public final Map<UUID, MemberSnapshot> roster = new java.util.HashMap<>();
    /** The whole colony is asleep. */
    public boolean asleep;
    public final List<String> epitaphs = new ArrayList<>();
    /** The highest epoch this colony has reached. */
    public int epochReached;
    /**
     * dormantSince and lastActiveTick default to -1 when absent from the save. A decoded state
     * without "multi" takes lastActiveTick from foundedTick.
     */
    public long dormantSince = -1L;
    public long lastActiveTick = -1L;

    /**
     * rally() falls back to the altar position, and markWarDeclared creates no entry while it is
     * null.
     */
    public BlockPos altarPos;
    public long foundedTick;
    public int generation;
    public String villagerType = "plains";
    public boolean destroyed;
    public long destroyedTick;

    /**
     * Both constructors put every Resource into this map, starting at 0, so each key is present
     * after construction.
     */
    public final EnumMap<Resource, Integer> resources = new EnumMap<>(Resource.class);
    public final List<UUID> members = new ArrayList<>();
    public int deadCount;
    public long lastRecruitTick;
    /**
     * Stored with the economy group.
     */
    public int nextBuildingId = 1;
    /**
     * General counters. It also holds "rep_default", "realm_thirst_now", "realm_thirst_carry",
     * "total_<resource key>" entries written by add(), and "gar_<uuid>" keys read by garrison().
     */
    public final Map<String, Integer> stats = new HashMap<>();

    /**
     * Anyone who changes this list or a building's type, level, footprint or state should call
     * markBuildingsDirty so that the cached index and bounds follow.
     */
    public final List<Building> buildings = new ArrayList<>();
    /** Planned layout of the town. */
    public TownPlan townPlan = new TownPlan();
    /**
     * Stored as enum names. Names that Research.byName does not recognise are skipped on load.
     */
    public final Set<Research> researched = EnumSet.noneOf(Research.class);
    public Research researching;
    /**
     * The governing doctrine; research bound to another doctrine stays inactive.
     */
    public Doctrine doctrine = Doctrine.NONE;
    /**
     * Stored beside the doctrine name under "doctrine_tick", with -1 as the default when absent.
     */
    public long doctrineTick = -1L;

    /**
     * Saved as the constant name and restored through WarState.byName.
     */
    public WarState warState = WarState.PEACE;
    public long warSince;
    public BlockPos warTarget;
    public BlockPos rallyPoint;
    /**
     * Starts at -100000 rather than -1. lastRetreatTick, lastHordeTick, lastPlayerKillTick and
     * lastTauntTick use the same initial value.
     */
    public long lastRaidTick = -100000L;
    public int strikeNumber;
    public int warLosses;
    public int warPartyStart;
    public int pendingVengeance;
    public long lastRetreatTick = -100000L;

    /** Horde history: how many hordes came and when the last one did. */
    public int hordeCount;
    public long lastHordeTick = -100000L;
    /**
     * Saved under "horde_tier" with a default of 0.
     */
    public int hordeTier;
    /**
     * The horde currently under way: its tier, wave and start tick.
     */
    public int hordeActiveTier;
    public int hordeActiveWave;
    public long hordeActiveStarted = -1L;

    /**
     * Shared intel of the whole colony: where the player was last seen and where they respawn.
     */
    public BlockPos lastPlayerPos;
    /**
     * -1 means no report. playerReportFresh requires a non-negative tick.
     */
    public long lastPlayerSeenTick = -1L;
    public long lastHostileSeenTick = -1L; // last tick any hostile was reported
    public BlockPos respawnPos;
    /**
     * A mirror of the best base in lastSeen, kept current by syncBaseMirror. A value loaded from
     * an older save is moved into the campaign enemy's entry at the end of the loading
     * constructor.
     */
    public BlockPos playerBase;
    public long playerBaseSeenTick = -1L;
    public int threat;

    public int playerKills;
    public long lastPlayerKillTick = -100000L;
    public int buildingsLost;

    /**
     * Temporary blocks placed by the colony, keyed by position. {@code siegeHoles} keeps recent
     * breach spots; past 256 the oldest is dropped.
     */
    public final Map<BlockPos, TempBlock> tempBlocks = new LinkedHashMap<>();
    /**
     * Spots that have been given up on: {@code pos → tick until which they are skipped}.
     */
    public final Map<BlockPos, Long> blacklist = new HashMap<>();
    /**
     * Insertion order lets noteSiegeHole evict the oldest spot first once 256 are held.
     */
    public final LinkedHashSet<BlockPos> siegeHoles = new LinkedHashSet<>();

    /**
     * Tick the alarm ends at; extended while the threat goes on.
     */
    public long alarmUntil = -1L;
    /**
     * Start of the current alarm; an alarm lasts at most 6000 ticks from it.
     */
    public long alarmSince = -1L;
    /**
     * Player suspected of causing the current alarm.
     */
    public UUID alarmSuspect;
    /**
     * Reset together with alarmSuspect by clearAlarmSuspect.
     */
    public long alarmSuspectTick = -1L;
    public boolean alarmWasActive;
    public long alarmEndedTick = -1L;

    /** Last day the horn was sounded. */
    public long lastHornDay = -1L;

    /**
     * Round-robin cursor of the integrity walk over the buildings.
     */
    public int integrityCursor;

    /** Tick of the last taunt. */
    public long lastTauntTick = -100000L;

    /** The last known position of each player — see {@link LastSeen}. */
    public final Map<UUID, LastSeen> lastSeen = new HashMap<>();
    /** Marches under way. */
    public final List<ShadowMarch.Trip> trips = new ArrayList<>();

    /**
     * Saved under the "hunt" entry together with trips.
     */
    public final List<Feud.Raid> raids = new ArrayList<>();
    /** Campaign refusals in a row. */
    public int campaignRefusals;
    /**
     * -1 means no refusal has been recorded. It is saved as "refusal_tick".
     */
    public long campaignRefusalTick = -1L;
    /** Whether the campaign should raze the enemy base. */
    public boolean razeBase;
    /** When the colony declared war. */
    public long warDeclaredTick = -1L;
    /** Enemy player of the current campaign. */
    public UUID campaignEnemy;
    /** Last scouting order. */
    public long scoutRequestTick = -1L;
    /**
     * Saved as "last_report" with a default of -1.
     */
    public long lastReportTick = -1L;

    /**
     * Upper bound enforced by capLastSeen after each insertion made by noteEnemy, markWarDeclared
     * and setEnemyBase.
     */
    public static final int LAST_SEEN_MAX = 16;

    /** Map colours, picked by the root colony id. */
    private static final int[] COLONY_COLORS = {
            0xB02E26, 0x3C44AA, 0x5E7C16, 0xF9801D, 0x8932B8,
            0x169C9C, 0xF38BAA, 0xFED83D, 0x835432, 0x474F52
    };

    /**
     * These three arrays are indexed by BuildingType ordinal and rebuilt together by ensureIndex:
     * all buildings of a type, the functional ones, and the highest level among the functional
     * ones.
     */
    private final int[] idxCount = new int[BuildingType.values().length];
    private final int[] idxFunctional = new int[BuildingType.values().length];
    private final int[] idxLevel = new int[BuildingType.values().length];
    /**
     * idxSize -1 and buildingsDirty true force ensureIndex to build the index on its first call.
     */
    private int idxSize = -1;
    /**
     * The game tick of the last rebuild. A different tick triggers a rebuild even without a dirty
     * mark.
     */
    private long idxTick = Long.MIN_VALUE;
    private boolean buildingsDirty = true;
    /**
     * Incremented by markBuildingsDirty. boundsRev starts at -1 so that the first
     * withinBuildingBounds call computes the box.
     */
    private int buildingsRev;
    private int boundsRev = -1;
    private int boundsSize = -1;
    private boolean boundsEmpty = true;
    private int boundsMinX;
    private int boundsMaxX;
    private int boundsMinZ;
    private int boundsMaxZ;
    /**
     * Built lazily by garrison() from the gar_ stats present at its first call on this instance.
     */
    private Set<UUID> garrisonSet;

    @Override
    public String toString() {
        // A VILLAGE with id 3, name "North" and altar at 10, 64, -5 prints as village#3(North)@10,
        // 64, -5. Without an altar the position prints as "?".
        return kind.name().toLowerCase() + "#" + id + "(" + displayName() + ")@"
                + (altarPos != null ? altarPos.toShortString() : "?");
    }

    // Realm data is saved only when there is a ruler or something in the vault.
    public record RealmData(
            Optional<UUID> ruler,
            String spec,
            Optional<BlockPos> throne,
            Optional<UUID> advisor,
            List<ItemStack> vault) {
        /**
         * Every key is optional. The vault uses ItemStack.OPTIONAL_CODEC, so empty stacks in the
         * list can be written and read.
         */
        public static final Codec<RealmData> CODEC = RecordCodecBuilder.create(i -> i.group(
                net.minecraft.core.UUIDUtil.STRING_CODEC.optionalFieldOf("ruler")
                        .forGetter(RealmData::ruler),
                Codec.STRING.optionalFieldOf("spec", "").forGetter(RealmData::spec),
                BlockPos.CODEC.optionalFieldOf("throne").forGetter(RealmData::throne),
                net.minecraft.core.UUIDUtil.STRING_CODEC.optionalFieldOf("advisor")
                        .forGetter(RealmData::advisor),
                net.minecraft.world.item.ItemStack.OPTIONAL_CODEC
                        .listOf().optionalFieldOf("vault", List.of()).forGetter(RealmData::vault))
                .apply(i, RealmData::new));
    }

    /**
     * Returning null makes BASE_CODEC write no "realm" key. The vault is copied, so later changes
     * to the live list do not affect the snapshot being encoded.
     */
    private RealmData realmData() {
        if (ruler == null && vault.isEmpty()) {
            return null;
        }
        return new RealmData(Optional.ofNullable(ruler), rulerSpec == null ? "" : rulerSpec,
                Optional.ofNullable(thronePos), Optional.ofNullable(advisor), new ArrayList<>(vault));
    }

    /**
     * A REALM colony is neither a capital nor a village for isCapital and isVillage, so
     * displayName treats it like a village.
     */
    public boolean isRealm() {
        return kind == Kind.REALM;
    }

    /**
     * A block the colony placed for a limited time ({@code ttl} ticks from {@code tick}).
     */
    public record TempBlock(
            BlockPos pos,
            net.minecraft.world.level.block.Block block,
            long tick,
            long ttl) {
        /**
         * An absent ttl loads as 1200. The block is stored by its registry name through
         * BuiltInRegistries.BLOCK.
         */
        public static final Codec<TempBlock> CODEC = RecordCodecBuilder.create(
                p -> p.group(
                        BlockPos.CODEC.fieldOf("pos").forGetter(TempBlock::pos),
                        BuiltInRegistries.BLOCK.byNameCodec()
                                .fieldOf("block")
                                .forGetter(TempBlock::block),
                        Codec.LONG.fieldOf("tick").forGetter(TempBlock::tick),
                        Codec.LONG.optionalFieldOf("ttl", 1200L).forGetter(TempBlock::ttl))
                        .apply(p, TempBlock::new));

        /** A siege block: one that lives longer than the default TTL. */
        public boolean siege() {
            // Strictly greater: a block with ttl exactly 1200 is not a siege block.
            return ttl > 1200L;
        }
    }

    /**
     * Tick fields use -1 for "never". The codec saves lastWarnTick and lastDeedTick under the
     * short keys "warn" and "deed".
     */
    public record Standing(int status, int defiance, int evidence, long since, long lastWarnTick,
            long lastDeedTick) {
        /**
         * Returned by standing() for unknown or null players, so callers get a record instead of
         * null.
         */
        public static final Standing NONE = new Standing(0, 0, 0, -1L, -1L, -1L);
        public static final Codec<Standing> CODEC = RecordCodecBuilder.create(p -> p.group(
                Codec.INT.optionalFieldOf("status", 0).forGetter(Standing::status),
                Codec.INT.optionalFieldOf("defiance", 0).forGetter(Standing::defiance),
                Codec.INT.optionalFieldOf("evidence", 0).forGetter(Standing::evidence),
                Codec.LONG.optionalFieldOf("since", -1L).forGetter(Standing::since),
                Codec.LONG.optionalFieldOf("warn", -1L).forGetter(Standing::lastWarnTick),
                Codec.LONG.optionalFieldOf("deed", -1L).forGetter(Standing::lastDeedTick))
                .apply(p, Standing::new));

        /**
         * Ignores the tick fields. putStanding removes a value with zero status, defiance and
         * evidence even if its ticks are set.
         */
        public boolean empty() {
            return status == 0 && defiance == 0 && evidence == 0;
        }
    }

    /**
     * Returns null for a null player or a player with no entry.
     */
    public LastSeen lastSeen(UUID player) {
        return player == null ? null : lastSeen.get(player);
    }

    /**
     * Updates the memory, provided that it is not older than what it knows. Returns the entry being stored.
     */
    public LastSeen noteEnemy(UUID player, BlockPos pos, long tick, String dimension, int stage, boolean storyVerified) {
        // A null player or position stores nothing and returns null.
        if (player == null || pos == null) {
            return null;
        }
        LastSeen old = lastSeen.get(player);
        // Reports older than the stored sighting are ignored and the stored entry is returned. A
        // report with the same tick is accepted.
        if (old != null && old.tick() > tick) {
            return old;
        }
        // Delivery is kept only for a repeat of the same tick. If the old entry was delivered at
        // tick 100, an unverified report at tick 100 stays delivered, while one at tick 120
        // becomes undelivered unless storyVerified is set.
        boolean delivered = storyVerified || (old != null && old.delivered() && old.tick() == tick);
        // An existing entry keeps its other data through withSighting. A new entry starts with -1
        // in the last slot, the slot that markWarDeclared fills with the declaration tick.
        LastSeen seen = old != null
                ? old.withSighting(pos.immutable(), tick, dimension, stage, delivered)
                : new LastSeen(pos.immutable(), tick, dimension, stage, delivered, -1);
        lastSeen.put(player, seen);
        // The updated player is passed as keep, so capping cannot evict the entry just written.
        capLastSeen(player);
        return seen;
    }

    /**
     * Trims the memory to {@link #LAST_SEEN_MAX}: entries with a base, a declared war or the campaign
     * enemy go last, and among equals the oldest sighting goes first.
     */
    private void capLastSeen(@Nullable UUID keep) {
        // Removes one entry per pass until the map is back at LAST_SEEN_MAX. The drop == null
        // guard ends the loop if only the kept player remains.
        while (lastSeen.size() > LAST_SEEN_MAX) {
            UUID drop = null;
            boolean protect = true;
            long born = Long.MAX_VALUE;
            for (Map.Entry<UUID, LastSeen> e : lastSeen.entrySet()) {
                if (e.getKey().equals(keep)) {
                    continue;
                }
                LastSeen v = e.getValue();
                boolean known = v.hasBase() || v.declared() || e.getKey().equals(campaignEnemy);
                // A candidate replaces the current choice when none is chosen yet, when the
                // current choice is protected and this one is not, or when both share protection
                // and this one was seen earlier. With A(known, tick 5), B(unknown, tick 50) and
                // C(unknown, tick 20), B replaces A, then C replaces B, so C is removed. Because
                // the comparison is strict, ties keep the entry met first in map iteration.
                if (drop == null
                        || (protect && !known)
                        || (known == protect && v.tick() < born)) {
                    drop = e.getKey();
                    protect = known;
                    born = v.tick();
                }
            }
            if (drop == null) {
                return;
            }
            lastSeen.remove(drop);
        }
    }

    /**
     * Does nothing for an unknown player or an entry that is already delivered. The entry is
     * replaced through withDelivered rather than changed in place.
     */
    public void markSeenDelivered(UUID player) {
        LastSeen seen = lastSeen(player);
        if (seen != null && !seen.delivered()) {
            lastSeen.put(player, seen.withDelivered(true));
        }
    }

    /** Records the war declaration against the player, creating an entry if none exists yet. */
    public void markWarDeclared(UUID player, long tick) {
        // An existing entry keeps its sighting and only gains the declaration tick.
        LastSeen seen = lastSeen(player);
        if (seen != null) {
            lastSeen.put(player, seen.withDeclared(tick));
        } else {
            // With no sighting yet, the entry points at the known enemy base, or at the altar.
            if (altarPos == null) {
                // Without an altar there is no fallback position, so no entry is created and the
                // declaration is not recorded.
                return;
            }
            // enemyBase goes through baseRecord's fallbacks, so this can be the campaign enemy's
            // base, another player's base or the playerBase mirror, not only this player's own.
            BlockPos at = enemyBase(player);
            // The sighting tick -1 marks a placeholder, which freshestEnemy skips. The entry is
            // stored as delivered, at WAR stage, with the given declaration tick.
            lastSeen.put(player, new LastSeen(at != null ? at : altarPos,
                    -1, "minecraft:overworld", Relations.Stage.WAR.ordinal(), true, tick));
            capLastSeen(player);
        }
    }

    /**
     * The base record to act on: the player's own, then the campaign enemy's, then the known base
     * with the highest stage (freshest among equals). {@code null} if no base is known.
     */
    public Map.@Nullable Entry<UUID, LastSeen> baseRecord(@Nullable UUID player) {
        // Checked in order: the given player's entry, then the campaign enemy's, then a scan of
        // all entries. The first two return at once when they hold a base.
        Map.Entry<UUID, LastSeen> best = null;
        if (player != null) {
            LastSeen seen = lastSeen.get(player);
            if (seen != null && seen.hasBase()) {
                return Map.entry(player, seen);
            }
        }
        // Skipped when the campaign enemy is the player already checked above.
        if (campaignEnemy != null && !campaignEnemy.equals(player)) {
            LastSeen seen = lastSeen.get(campaignEnemy);
            if (seen != null && seen.hasBase()) {
                return Map.entry(campaignEnemy, seen);
            }
        }
        // Higher stage wins, and a fresher sighting tick breaks stage ties. With A(stage 2, tick
        // 100), B(stage 3, tick 50) and C(stage 3, tick 80), the result is C. Full ties keep the
        // entry met first.
        for (Map.Entry<UUID, LastSeen> entry : lastSeen.entrySet()) {
            LastSeen seen = entry.getValue();
            if (seen.hasBase() && (best == null || seen.stage() > best.getValue().stage()
                    || seen.stage() == best.getValue().stage() && seen.tick() > best.getValue().tick())) {
                best = entry;
            }
        }
        return best;
    }

    public @Nullable BlockPos enemyBase(@Nullable UUID player) {
        Map.Entry<UUID, LastSeen> record = baseRecord(player);
        // Falls back to the playerBase field when no entry has a base. Since syncBaseMirror sets
        // playerBase from the same lookup, the fallback mostly matters for a value set directly or
        // loaded from a save.
        return record != null ? record.getValue().basePos() : playerBase;
    }

    public @Nullable UUID enemyBaseOwner(@Nullable UUID player) {
        Map.Entry<UUID, LastSeen> record = baseRecord(player);
        // Returns null when no entry holds a base, even if playerBase is set.
        return record != null ? record.getKey() : null;
    }

    /** Stores the player's base and returns the previous one. */
    public @Nullable BlockPos setEnemyBase(UUID player, BlockPos pos, long tick, int source) {
        // The previous base is read before the update so that it can be returned. It is null when
        // the player had no entry or no base.
        LastSeen old = lastSeen.get(player);
        BlockPos before = old != null ? old.basePos() : null;
        // A new entry gets a placeholder sighting: base position, tick -1, overworld, WARY stage
        // and delivered. The -1 tick keeps it out of freshestEnemy.
        LastSeen seen = old != null
                ? old.withBase(pos.immutable(), tick, source)
                : new LastSeen(pos.immutable(), -1L, "minecraft:overworld", Relations.Stage.WARY.ordinal(), true, -1L)
                        .withBase(pos.immutable(), tick, source);
        lastSeen.put(player, seen);
        capLastSeen(player);
        // Changing one player's base can change which base is best overall, so the mirror is
        // recomputed here.
        syncBaseMirror();
        return before;
    }

    /**
     * Entries without a base are left as they are. The mirror is still resynced, so a stale
     * playerBase is cleared even when nothing changed.
     */
    public void clearEnemyBase(UUID player) {
        LastSeen old = lastSeen.get(player);
        if (old != null && old.hasBase()) {
            lastSeen.put(player, old.withBase(null, -1L, 0));
        }
        syncBaseMirror();
    }

    /** Counts a visit that found no base; returns the misses so far. */
    public int noteBaseMiss(UUID player, long tick) {
        // Returns 0 when no base is known for the player. Otherwise the count goes up by one: a
        // base with 2 misses moves to 3 and 3 is returned.
        LastSeen old = lastSeen.get(player);
        if (old != null && old.hasBase()) {
            LastSeen seen = old.withBaseMisses(old.baseMisses() + 1, tick);
            lastSeen.put(player, seen);
            return seen.baseMisses();
        }
        return 0;
    }

    public void noteBaseHit(UUID player, long tick) {
        LastSeen old = lastSeen.get(player);
        // Rewrites the entry only when there are misses to clear or the tick is newer than the
        // recorded base tick, so repeat hits at the same tick change nothing.
        if (old != null && old.hasBase() && (old.baseMisses() > 0 || tick > old.baseTick())) {
            lastSeen.put(player, old.withBaseMisses(0, tick));
        }
    }

    /** Copies the best known base into {@link #playerBase} and {@link #playerBaseSeenTick}. */
    public void syncBaseMirror() {
        // Passing null skips the per-player step, but the campaign enemy's base still comes before
        // the global best.
        Map.Entry<UUID, LastSeen> record = baseRecord(null);
        playerBase = record != null ? record.getValue().basePos() : null;
        playerBaseSeenTick = record != null ? record.getValue().baseTick() : -1L;
    }

    /** The freshest delivered sighting in the dimension at or above the given stage. */
    public Map.Entry<UUID, LastSeen> freshestEnemy(String dimension, Relations.Stage minStage) {
        // Returns null when no entry qualifies.
        Map.Entry<UUID, LastSeen> best = null;
        for (Map.Entry<UUID, LastSeen> entry : lastSeen.entrySet()) {
            LastSeen seen = entry.getValue();
            // Placeholder entries with tick -1, undelivered sightings, lower stages and other
            // dimensions are excluded. Dimension ids are compared as strings such as
            // "minecraft:overworld". Among the rest, a strictly newer tick wins, so ties keep the
            // first entry met.
            if (seen.delivered() && seen.tick() >= 0L && seen.atLeast(minStage) && seen.dimension().equals(dimension)
                    && (best == null || seen.tick() > best.getValue().tick())) {
                best = entry;
            }
        }
        return best;
    }

    /**
     * Counts buildings whose sentinel field is set, whatever their state.
     */
    public int sentinels() {
        int n = 0;
        for (Building b : buildings) {
            if (b.sentinel != null) {
                n++;
            }
        }
        return n;
    }

    public boolean isCapital() {
        return kind == Kind.CAPITAL;
    }

    public boolean isVillage() {
        return kind == Kind.VILLAGE;
    }

    /**
     * A non-empty name wins. Otherwise a CAPITAL gets a fixed capital label, and a VILLAGE or
     * REALM gets a village label followed by the id.
     */
    public String displayName() {
        if (name != null && !name.isEmpty()) {
            return name;
        }
        return isCapital() ? "Столица" : "Деревня " + id;
    }

    public int color() {
        // Child colonies use their parent's id, so a whole family shares one colour. With parentId
        // 0 and id 13, the key is 13 and floorMod(13, 10) picks index 3. floorMod keeps negative
        // ids in range: -3 maps to 7.
        int key = parentId > 0 ? parentId : id;
        return COLONY_COLORS[Math.floorMod(key, COLONY_COLORS.length)];
    }

    /**
     * Used by the heraldry codec layer. It returns this so the xmap can hand the same state on,
     * and may store null.
     */
    private ColonyState withHeraldry(Heraldry heraldry) {
        heraldryRaw = heraldry;
        return this;
    }

    /** The heraldry; created on first request if none was saved. */
    public Heraldry heraldry() {
        // HeraldryKeeper.initial runs only while heraldryRaw is null. Once it has run, the result
        // is held and saved with the colony.
        if (heraldryRaw == null) {
            heraldryRaw = HeraldryKeeper.initial(this);
        }
        return heraldryRaw;
    }

    /**
     * Does not create a heraldry, unlike heraldry().
     */
    public boolean hasHeraldry() {
        return heraldryRaw != null;
    }

    public void setHeraldry(Heraldry heraldry) {
        heraldryRaw = heraldry;
    }

    public int reputation(UUID player) {
        // Missing entries read as DEFAULT_REPUTATION, not 0.
        Integer value = player == null ? null : reputation.get(player);
        return value != null ? value : DEFAULT_REPUTATION;
    }

    /** Sets the reputation (clamped to -100..100) and returns the previous value. */
    public int setReputation(UUID player, int value) {
        // The previous value comes from reputation(), so an unknown player reports 50. Setting 130
        // stores 100, and setting -250 stores -100.
        int before = reputation(player);
        reputation.put(player, Mth.clamp(value, -100, 100));
        return before;
    }

    public Standing standing(UUID player) {
        // Never returns null. Unknown and null players get Standing.NONE.
        Standing value = player == null ? null : standing.get(player);
        return value != null ? value : Standing.NONE;
    }

    public void putStanding(UUID player, Standing value) {
        if (player == null) {
            return;
        }
        // Null or empty values are removed rather than stored, which keeps the map sparse. A later
        // standing() call then returns NONE.
        if (value != null && !value.empty()) {
            standing.put(player, value);
        } else {
            standing.remove(player);
        }
    }

    /** Relation to another colony; the parent and the colony itself default to 50, others to 0. */
    public int relation(int colony) {
        // With parentId 4 and id 9: relation(4) and relation(9) return 50 and relation(7) returns
        // 0 when nothing is stored. A stored value takes precedence, including an explicit 0.
        Integer value = relations.get(colony);
        if (value != null) {
            return value;
        }
        return colony != parentId && colony != id ? 0 : 50;
    }

    public void setRelation(int colony, int value) {
        // Clamped to -100..100.
        relations.put(colony, Mth.clamp(value, -100, 100));
    }

    public int get(Resource resource) {
        // Treats an absent key as 0.
        return resources.getOrDefault(resource, 0);
    }

    public int cap(Resource resource) {
        // Science has a fixed cap that ignores storage: 3000 while ARCHIVES is active, otherwise
        // 2000.
        if (resource == Resource.SCIENCE) {
            return active(Research.ARCHIVES) ? 3000 : 2000;
        }
        // Gems start from 96 and all other resources from 400, before storage and bonuses.
        int base = resource == Resource.GEMS ? 96 : 400;
        int storage = Storage.physicalCapacity(this, resource);
        // The fully qualified name refers to the package's Economy class, because the private
        // nested Economy record shadows the simple name inside this class. popCap does the same.
        return base + storage + ru.elnofen.core.colony.Economy.capBonus(this, resource);
    }

    /** Adds up to the cap and returns how much was actually added. */
    public int add(Resource resource, int amount) {
        // Zero or negative amounts change nothing, not even the total_ stat.
        if (amount <= 0) {
            return 0;
        }
        int have = get(resource);
        int cap = cap(resource);
        // With 390 held, a cap of 400 and 25 offered, 10 is added. At or above the cap, nothing is
        // added.
        int added = Math.max(0, Math.min(amount, cap - have));
        if (added > 0 && stats.getOrDefault("realm_thirst_now", 0) > 0) {
            // every 10 units gathered under realm thirst yield one extra
            int carry = stat("realm_thirst_carry") + added;
            stats.put("realm_thirst_carry", carry % 10);
            added = Math.max(0, Math.min(added + carry / 10, cap - have));
        }
        resources.put(resource, have + added);
        // The total_<key> stat counts the amount actually added, bonus included.
        stat("total_" + resource.key, added);
        return added;
    }

    public void set(Resource resource, int amount) {
        // Negative amounts are stored as 0. The cap is not applied here.
        resources.put(resource, Math.max(0, amount));
    }

    /**
     * An empty cost map is affordable.
     */
    public boolean canAfford(Map<Resource, Integer> cost) {
        for (Map.Entry<Resource, Integer> entry : cost.entrySet()) {
            if (get(entry.getKey()) < entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does not check affordability: each resource is floored at 0. Callers that must block a
     * shortfall should call canAfford first.
     */
    public void spend(Map<Resource, Integer> cost) {
        for (Map.Entry<Resource, Integer> entry : cost.entrySet()) {
            resources.put(entry.getKey(), Math.max(0, get(entry.getKey()) - entry.getValue()));
        }
    }

    public void stat(String key, int delta) {
        // Absent keys start from the delta. A sum of 0 stays in the map as an explicit 0.
        stats.merge(key, delta, Integer::sum);
    }

    public int stat(String key) {
        return stats.getOrDefault(key, 0);
    }

    public void markBuildingsDirty() {
        // The flag makes ensureIndex rebuild, and the revision makes withinBuildingBounds
        // recompute its box.
        buildingsDirty = true;
        buildingsRev++;
    }

    /**
     * Whether the position lies in the padded bounding box of all non-ring buildings. The box is
     * recomputed only after the building list changes.
     */
    public boolean withinBuildingBounds(BlockPos pos, int pad) {
        // The size check also catches buildings that were added or removed without
        // markBuildingsDirty.
        if (boundsRev != buildingsRev || boundsSize != buildings.size()) {
            // The extreme starting values let the first non-ring building set all four bounds.
            boundsEmpty = true;
            boundsMinX = Integer.MAX_VALUE;
            boundsMaxX = Integer.MIN_VALUE;
            boundsMinZ = Integer.MAX_VALUE;
            boundsMaxZ = Integer.MIN_VALUE;
            for (Building b : buildings) {
                // Ring buildings are left out of the box.
                if (b.type.isRing()) {
                    continue;
                }
                boundsEmpty = false;
                boundsMinX = Math.min(boundsMinX, b.origin.getX());
                // The far edge is origin plus footprint. A building at x 10 with footprint 5 gives
                // maxX 15, and with pad 2 any x up to 17 is inside.
                boundsMaxX = Math.max(boundsMaxX, b.origin.getX() + b.footprintX());
                boundsMinZ = Math.min(boundsMinZ, b.origin.getZ());
                boundsMaxZ = Math.max(boundsMaxZ, b.origin.getZ() + b.footprintZ());
            }
            boundsRev = buildingsRev;
            boundsSize = buildings.size();
        }
        // If no non-ring building exists, the box is empty and every position is outside, whatever
        // the pad.
        return !boundsEmpty && pos.getX() >= boundsMinX - pad && pos.getX() <= boundsMaxX + pad
                && pos.getZ() >= boundsMinZ - pad && pos.getZ() <= boundsMaxZ + pad;
    }

    /** Rebuilds the per-type counts at most once per tick, or when the buildings changed. */
    private void ensureIndex() {
        // Rebuilds when the dirty flag is set, the list size changed, or the game tick moved on.
        // Within one tick and without those triggers, the cached arrays are reused, so a change to
        // a building's state or level shows up on the next tick or after markBuildingsDirty.
        long tick = ColonyManager.gameTick();
        if (!buildingsDirty && idxSize == buildings.size() && idxTick == tick) {
            return;
        }
        Arrays.fill(idxCount, 0);
        Arrays.fill(idxFunctional, 0);
        Arrays.fill(idxLevel, 0);
        for (Building b : buildings) {
            int k = b.type.ordinal();
            idxCount[k]++;
            // count includes buildings in every state. functional and level consider only
            // functional buildings, so a planned level-3 building adds to count but not to level.
            if (b.isFunctional()) {
                idxFunctional[k]++;
                idxLevel[k] = Math.max(idxLevel[k], b.level);
            }
        }
        idxSize = buildings.size();
        idxTick = tick;
        buildingsDirty = false;
    }

    public int count(BuildingType type) {
        ensureIndex();
        return idxCount[type.ordinal()];
    }

    public int functional(BuildingType type) {
        ensureIndex();
        return idxFunctional[type.ordinal()];
    }

    public boolean has(BuildingType type) {
        // Only functional buildings count.
        return functional(type) > 0;
    }

    public boolean hasKeep() {
        // Any of the three keep-class types counts as a keep.
        return has(BuildingType.KEEP) || has(BuildingType.GREAT_CASTLE) || has(BuildingType.GREAT_PYRAMID);
    }

    private boolean buildingReady(BuildingType type) {
        // A null requirement counts as met. A KEEP requirement is met by any building that hasKeep
        // accepts.
        return type == null || (type == BuildingType.KEEP ? hasKeep() : has(type));
    }

    public int level(BuildingType type) {
        ensureIndex();
        return idxLevel[type.ordinal()];
    }

    /**
     * A linear scan by id that returns null when no building has that id.
     */
    public Building building(int buildingId) {
        for (Building b : buildings) {
            if (b.id == buildingId) {
                return b;
            }
        }
        return null;
    }

    public List<Building> buildings(BuildingType type) {
        // Uses the cached count to skip the scan. The list returned is a new one, so callers may
        // change it freely.
        if (count(type) == 0) {
            return new ArrayList<>(0);
        }
        List<Building> list = new ArrayList<>();
        for (Building b : buildings) {
            if (b.type == type) {
                list.add(b);
            }
        }
        return list;
    }

    public int buildWorkCount() {
        int n = 0;
        for (Building b : buildings) {
            // Counts buildings that need a builder, except those under repair while still INTACT.
            if (b.needsBuilder() && (!b.repairing || b.state != Building.State.INTACT)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Unlike buildWorkCount, this does not exclude intact repairs, so it can return true while
     * buildWorkCount returns 0.
     */
    public boolean hasBuildWork() {
        for (Building b : buildings) {
            if (b.needsBuilder()) {
                return true;
            }
        }
        return false;
    }

    public List<Building> buildQueue() {
        List<Building> queue = new ArrayList<>();
        for (Building b : buildings) {
            if (b.needsBuilder()) {
                queue.add(b);
            }
        }
        // List.sort is stable, so buildings with equal priority keep their list order.
        queue.sort((a, b) -> Integer.compare(priority(a), priority(b)));
        return queue;
    }

    /** Lower builds first: destroyed, damaged, under way, planned; the altar jumps one rank. */
    private static int priority(Building building) {
        // A DAMAGED altar with id 3 gets rank 0 and priority 3. A DESTROYED building with id 105
        // gets 5. A PLANNED building with id 7 gets 307. A DESTROYED altar reaches rank -1 and
        // sorts ahead of everything. id % 100 orders buildings within one rank, and ids 100 apart
        // tie.
        int rank = switch (building.state) {
            case DESTROYED -> 0;
            case DAMAGED -> 1;
            case BUILDING -> 2;
            case PLANNED -> 3;
            default -> 9;
        };
        if (building.type == BuildingType.ALTAR) {
            rank--;
        }
        return rank * 100 + building.id % 100;
    }

    /**
     * Returns the first ALTAR in list order, or null.
     */
    public Building altarBuilding() {
        for (Building b : buildings) {
            if (b.type == BuildingType.ALTAR) {
                return b;
            }
        }
        return null;
    }

    /**
     * Compares squared distances from each building's center. Ties keep the earlier building, and
     * the result is null when none match.
     */
    public Building nearestBuilding(BuildingType type, BlockPos pos, boolean functionalOnly) {
        Building best = null;
        double bestDist = Double.MAX_VALUE;
        for (Building b : buildings) {
            if (b.type == type && (!functionalOnly || b.isFunctional())) {
                double dist = b.center().distSqr(pos);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = b;
                }
            }
        }
        return best;
    }

    /**
     * Same search as nearestBuilding, but filters on isUsable instead of isFunctional.
     */
    public Building nearestUsable(BuildingType type, BlockPos pos) {
        Building best = null;
        double bestDist = Double.MAX_VALUE;
        for (Building b : buildings) {
            if (b.type == type && b.isUsable()) {
                double dist = b.center().distSqr(pos);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = b;
                }
            }
        }
        return best;
    }

    /**
     * A non-negative override from Overseer replaces the whole calculation but is still capped by
     * Balance.maxPop().
     */
    public int popCap() {
        int override = Overseer.popOverride(this);
        if (override >= 0) {
            return Math.min(override, Balance.maxPop());
        }
        // A base of 5 plus the scaled housing of every building. Two buildings housing 4 each give
        // 13 before the economy and player bonuses, and the total is capped by maxPop.
        int cap = 5;
        for (Building b : buildings) {
            cap += b.scaled(b.type.housing(b.level));
        }
        return Math.min(cap + ru.elnofen.core.colony.Economy.popCapBonus(this) + Balance.playersPopBonus(this),
                Balance.maxPop());
    }

    /**
     * Rejects null and duplicates, and returns whether the member was added. contains is a linear
     * scan of the list.
     */
    public boolean addMember(UUID uuid) {
        if (uuid != null && !members.contains(uuid)) {
            members.add(uuid);
            return true;
        }
        return false;
    }

    /**
     * Returns the first snapshot with a matching uuid, or null.
     */
    public MemberSnapshot dormantSnapshot(UUID uuid) {
        for (MemberSnapshot snapshot : dormant) {
            if (snapshot.uuid().equals(uuid)) {
                return snapshot;
            }
        }
        return null;
    }

    /**
     * Sums each building's scaled slots per job. Jobs that scale to 0 or less are left out
     * entirely rather than stored as 0.
     */
    public Map<Job, Integer> jobSlots() {
        EnumMap<Job, Integer> slots = new EnumMap<>(Job.class);
        for (Building b : buildings) {
            b.type.jobSlots(b.level).forEach((job, n) -> {
                int scaled = b.scaled(n);
                if (scaled > 0) {
                    slots.merge(job, scaled, Integer::sum);
                }
            });
        }
        return slots;
    }

    /**
     * Only checks that the research is done. active() also requires a matching doctrine and the
     * required building.
     */
    public boolean has(Research research) {
        return researched.contains(research);
    }

    /** Researched, fitting the doctrine, and with its required building standing. */
    public boolean active(Research research) {
        // Research stays in researched when the doctrine changes or its building falls, and
        // becomes active again when those return.
        return researched.contains(research) && doctrineFits(research) && buildingReady(research.requiresBuilding);
    }

    public boolean doctrineFits(Research research) {
        return research.requiresDoctrine() == Doctrine.NONE || doctrine == research.requiresDoctrine();
    }

    public boolean canResearch(Research research) {
        // VILLAGER_VISION is also limited to colonies whose realm spec is TSAR.
        if (research == Research.VILLAGER_VISION && Realm.spec(this) != PlayerSpec.TSAR) {
            return false;
        }
        // A research already done, or bound to another doctrine, cannot be started.
        if (researched.contains(research) || !doctrineFits(research)) {
            return false;
        }
        for (Research required : research.requires) {
            if (!researched.contains(required)) {
                return false;
            }
        }
        // After every prerequisite is researched, a researched exclusion or a missing required
        // building still blocks it.
        return excludedResearch(research) == null && buildingReady(research.requiresBuilding);
    }

    /** An already researched entry that rules this one out, or {@code null}. */
    public Research excludedResearch(Research research) {
        // Returns the first researched entry in the order excludes() lists them.
        for (Research other : research.excludes()) {
            if (researched.contains(other)) {
                return other;
            }
        }
        return null;
    }

    /**
     * The highest tier among researched entries, or 0 when nothing is researched.
     */
    public int techLevel() {
        int level = 0;
        for (Research r : researched) {
            level = Math.max(level, r.tier);
        }
        return level;
    }

    public boolean playerReportFresh(long now) {
        // A report stays fresh for 2400 ticks inclusive: seen at 1000, it is fresh at 3400 and
        // stale at 3401.
        return lastPlayerPos != null && lastPlayerSeenTick >= 0L && now - lastPlayerSeenTick <= 2400L;
    }

    public void reportPlayer(BlockPos pos, long now) {
        lastPlayerPos = pos.immutable();
        lastPlayerSeenTick = now;
    }

    public boolean hostileReportFresh(long now) {
        // Uses the same 2400-tick window as player reports. -1 means no hostile has been reported.
        return lastHostileSeenTick >= 0L && now - lastHostileSeenTick <= 2400L;
    }

    public void reportHostile(long now) {
        lastHostileSeenTick = now;
    }

    public boolean alarmActive(long now) {
        // Strict comparison: the alarm is over at the tick equal to alarmUntil.
        return alarmUntil > now;
    }

    public boolean alarmSuspectIs(UUID player, long now) {
        // Requires a running alarm, a matching suspect, and that Realm.loyal does not accept the
        // player.
        return player != null && alarmSuspect != null && alarmActive(now) && player.equals(alarmSuspect)
                && !Realm.loyal(this, player);
    }

    public void clearAlarmSuspect() {
        alarmSuspect = null;
        alarmSuspectTick = -1L;
    }

    public boolean warActive() {
        // MUSTER and RETREAT count as active war even though isOffensive is false for them.
        return warState != WarState.PEACE && warState != WarState.REGROUP;
    }

    /** Extends the alarm by {@code duration}, but never past 6000 ticks from its start. */
    public void extendAlarm(long now, long duration) {
        // A new alarm starts its 6000-tick window now. While an alarm runs, alarmSince is kept.
        if (!alarmActive(now)) {
            alarmSince = now;
        }
        long ceiling = alarmSince >= 0L ? alarmSince + 6000L : now + duration;
        // Inactive at 1000 with duration 2000: since becomes 1000, the ceiling 7000, and until
        // 3000. At 6500 with duration 2000, until is min(7000, 8500), which is 7000. The else
        // branch of the ceiling applies only when alarmSince is still negative.
        alarmUntil = Math.min(ceiling, Math.max(alarmUntil, now + duration));
    }

    public void noteSiegeHole(BlockPos pos) {
        if (pos == null) {
            return;
        }
        // Evicts the oldest spot before adding whenever 256 are held, so the set stays at 256.
        // Re-noting a stored spot keeps its original place in the order.
        if (siegeHoles.size() >= 256) {
            Iterator<BlockPos> it = siegeHoles.iterator();
            it.next();
            it.remove();
        }
        siegeHoles.add(pos.immutable());
    }

    /** Whether the spot is still blacklisted; expired entries are dropped. */
    public boolean isBlacklisted(BlockPos pos, long now) {
        Long until = blacklist.get(pos);
        if (until == null) {
            return false;
        }
        // An entry is still blacklisted at the exact tick it expires and is removed on the first
        // check after that.
        if (until < now) {
            blacklist.remove(pos);
            return false;
        }
        return true;
    }

    public void blacklist(BlockPos pos, long now, long duration) {
        // Blacklisting at 500 for 200 ticks skips the spot through tick 700. A repeat call
        // replaces the earlier expiry, even with an earlier one.
        blacklist.put(pos.immutable(), now + duration);
    }

    /** Garrisoned members, read once from the {@code gar_<uuid>} stats. */
    public Set<UUID> garrison() {
        // Reads the gar_ stats once and caches the set. Stats added or removed later do not change
        // the result for this instance.
        if (garrisonSet == null) {
            Set<UUID> set = new HashSet<>();
            for (String key : stats.keySet()) {
                if (!key.startsWith("gar_")) {
                    continue;
                }
                try {
                    // Strips the four-character "gar_" prefix. Keys that do not parse as a UUID
                    // are skipped.
                    set.add(UUID.fromString(key.substring(4)));
                } catch (IllegalArgumentException ignored) {
                    /* not a uuid: skip the key */ }
            }
            garrisonSet = set;
        }
        return garrisonSet;
    }

    public int alive() {
        // Awake plus dormant members minus the garrison, floored at 0: 8 members, 3 dormant and 2
        // garrisoned give 9.
        return Math.max(0, members.size() + dormant.size() - garrison().size());
    }

    public int population() {
        return alive();
    }

    public int awakeCount() {
        // Counts awake members only, including garrisoned ones.
        return members.size();
    }

    public int soldiers() {
        int n = 0;
        for (UUID uuid : members) {
            MemberSnapshot snapshot = roster.get(uuid);
            // Awake members count when their roster job belongs to the war party and Garrison.is
            // does not claim them. Members with no roster snapshot are skipped.
            if (snapshot != null && snapshot.job().isWarParty() && !Garrison.is(this, uuid)) {
                n++;
            }
        }
        for (MemberSnapshot snapshot : dormant) {
            // Dormant snapshots count on their job alone, without a garrison check.
            if (snapshot.job().isWarParty()) {
                n++;
            }
        }
        return n;
    }

    /** The rally point while a working camp stands near it; otherwise the altar. */
    public BlockPos rally() {
        // Keeps the rally point only while a functional CAMP's center lies within 20 blocks of it
        // (strictly closer). Otherwise it clears rallyPoint, so the call changes state, and
        // returns the altar.
        if (rallyPoint != null) {
            for (Building b : buildings) {
                if (b.type == BuildingType.CAMP && b.isFunctional()
                        && b.center().closerThan(rallyPoint, 20.0)) {
                    return rallyPoint;
                }
            }
            rallyPoint = null;
        }
        return altarPos;
    }

    /** Founds a new colony at the altar with starter resources. */
    public ColonyState(BlockPos altar, long tick, int generation, String villagerType) {
        // lastRecruitTick and lastActiveTick start at the founding tick, so the colony counts as
        // just active and just recruited.
        this.altarPos = altar;
        this.foundedTick = tick;
        this.lastRecruitTick = tick;
        this.lastActiveTick = tick;
        this.generation = generation;
        this.villagerType = villagerType;
        stats.put(REP_DEFAULT_STAT, 1); // new colonies start on the current reputation default
        // Every resource is zeroed before the starter amounts of 64 wood, 32 food and 32 stone are
        // set.
        for (Resource r : Resource.values()) {
            resources.put(r, 0);
        }
        resources.put(Resource.WOOD, 64);
        resources.put(Resource.FOOD, 32);
        resources.put(Resource.STONE, 32);
    }

    /**
     * Called only by BASE_CODEC. Its parameters follow that codec's group order, and changing one
     * requires changing the other.
     */
    private ColonyState(
            Core core,
            Economy economy,
            Warfare warfare,
            Intel intel,
            List<Building> buildings,
            List<String> researched,
            Optional<String> researching,
            Optional<Multi> multi,
            List<String> epitaphs,
            int epochReached,
            Optional<TownPlan> townPlan,
            Map<UUID, Standing> standing,
            String doctrine,
            long doctrineTick,
            Optional<RealmData> realm,
            Optional<Hunt> hunt) {
        // Restored first, because the base migration at the end needs campaignEnemy and the
        // lastSeen map in place.
        hunt.ifPresent(h -> {
            this.lastSeen.putAll(h.lastSeen());
            this.trips.addAll(h.trips());
            this.raids.addAll(h.raids());
            this.campaignRefusals = h.refusals();
            this.campaignRefusalTick = h.refusalTick();
            this.razeBase = h.raze();
            this.warDeclaredTick = h.declared();
            this.campaignEnemy = h.enemy().orElse(null);
            this.scoutRequestTick = h.scoutRequest();
            this.lastReportTick = h.lastReport();
        });

        // Absent realm data leaves ruler, throne and advisor null, the spec empty, and the vault
        // empty.
        realm.ifPresent(r -> {
            this.ruler = r.ruler().orElse(null);
            this.rulerSpec = r.spec();
            this.thronePos = r.throne().orElse(null);
            this.advisor = r.advisor().orElse(null);
            this.vault.addAll(r.vault());
        });
        townPlan.ifPresent(tp -> this.townPlan = tp);
        // The doctrine name is resolved through Doctrine.byName.
        this.doctrine = Doctrine.byName(doctrine);
        this.doctrineTick = doctrineTick;
        this.epitaphs.addAll(epitaphs);
        // Standing must be loaded before the reputation migration below, which keeps zero
        // reputations for players who have a standing.
        this.standing.putAll(standing);
        this.epochReached = epochReached;

        this.altarPos = core.altar();
        this.foundedTick = core.founded();
        this.generation = core.generation();
        this.villagerType = core.villagerType();
        this.destroyed = core.destroyed();
        this.destroyedTick = core.destroyedTick();

        // Zeroing first keeps every resource key present even when the save lacks some of them.
        // Saved keys that Resource.byKey does not recognise are then ignored.
        for (Resource r : Resource.values()) {
            this.resources.put(r, 0);
        }
        economy.resources().forEach((k, v) -> {
            Resource r = Resource.byKey(k);
            if (r != null) {
                this.resources.put(r, v);
            }
        });
        // A LinkedHashSet removes duplicate members while keeping the first occurrence of each in
        // saved order.
        this.members.addAll(new LinkedHashSet<>(economy.members())); // dedup
        this.deadCount = economy.dead();
        this.lastRecruitTick = economy.lastRecruit();
        this.nextBuildingId = economy.nextBuildingId();
        this.stats.putAll(economy.stats());

        // An unknown state name loads as PEACE.
        this.warState = WarState.byName(warfare.state());
        this.warSince = warfare.since();
        this.warTarget = warfare.target().orElse(null);
        this.rallyPoint = warfare.rally().orElse(null);
        this.lastRaidTick = warfare.lastRaid();
        this.strikeNumber = warfare.strikeNumber();
        this.warLosses = warfare.losses();
        this.warPartyStart = warfare.partyStart();
        this.pendingVengeance = warfare.pendingVengeance();
        this.lastRetreatTick = warfare.lastRetreat();
        this.hordeCount = warfare.hordeCount();
        this.lastHordeTick = warfare.lastHorde();
        this.hordeTier = warfare.hordeTier();
        this.hordeActiveTier = warfare.hordeActiveTier();
        this.hordeActiveWave = warfare.hordeActiveWave();
        this.hordeActiveStarted = warfare.hordeActiveStarted();

        this.lastPlayerPos = intel.lastPlayerPos().orElse(null);
        this.lastPlayerSeenTick = intel.lastSeen();
        this.respawnPos = intel.respawn().orElse(null);
        // A legacy single base may come in here. The block at the end moves it into lastSeen.
        this.playerBase = intel.base().orElse(null);
        this.playerBaseSeenTick = intel.baseSeen();
        this.threat = intel.threat();
        this.playerKills = intel.playerKills();
        this.lastPlayerKillTick = intel.lastKill();
        this.buildingsLost = intel.buildingsLost();

        // No markBuildingsDirty is needed here: buildingsDirty and boundsRev start in states that
        // force the first index and bounds build.
        this.buildings.addAll(buildings);
        for (String r : researched) {
            Research v = Research.byName(r);
            if (v != null) {
                this.researched.add(v);
            }
        }
        // Null when the key is absent or the name is unknown, since a null from Research.byName
        // leaves the Optional empty.
        this.researching = researching.map(Research::byName).orElse(null);

        if (multi.isPresent()) {
            Multi m = multi.get();
            this.id = m.id();
            this.parentId = m.parentId();
            this.kind = Kind.byName(m.kind());
            this.name = m.name();
            // Saves without the reputation-default flag: keep only non-zero values (or players with a
            // standing) so the rest fall back to the default, then set the flag.
            if (stat(REP_DEFAULT_STAT) == 0) {
                m.reputation().forEach((u, v) -> {
                    if (v != 0 || standing.containsKey(u)) {
                        this.reputation.put(u, v);
                    }
                });
                stats.put(REP_DEFAULT_STAT, 1);
            } else {
                this.reputation.putAll(m.reputation());
            }
            // Keys that do not parse as integers are dropped and the rest are kept.
            m.relations().forEach((k, v) -> {
                try {
                    this.relations.put(Integer.parseInt(k), v);
                } catch (NumberFormatException ignored) {
                    /* saved state: we skip a broken key rather than fall over */ }
            });
            this.dormant.addAll(m.dormant());
            // If two snapshots share a uuid, the later one replaces the earlier.
            for (MemberSnapshot s : m.roster()) {
                this.roster.put(s.uuid(), s);
            }
            this.asleep = m.asleep();
            this.dormantSince = m.dormantSince();
            this.lastActiveTick = m.lastActiveTick();
            // With a repeated position, the later block replaces the value, but the LinkedHashMap
            // keeps that position's first place in iteration order.
            for (TempBlock b : m.tempBlocks()) {
                this.tempBlocks.put(b.pos(), b);
            }
            this.siegeHoles.addAll(m.siegeHoles());
        } else {
            // Without "multi", id, parentId, name and the lists keep their defaults and kind stays
            // CAPITAL. Activity is then dated from the founding tick.
            this.lastActiveTick = this.foundedTick;
        }
        // A single saved player base moves into the campaign enemy's memory entry.
        if (this.playerBase != null && this.campaignEnemy != null) {
            LastSeen seen = lastSeen.get(campaignEnemy);
            if (seen == null || !seen.hasBase()) {
                boolean respawn = this.playerBase.equals(this.respawnPos);
                int source = respawn ? 1 : 2;
                setEnemyBase(campaignEnemy, playerBase, playerBaseSeenTick, source);
            }
        }
    }

    /**
     * Pack the persistable segments. The simulation fields stay 1:1; only the storage split lives here.
     */
    private Core core() {
        // Writes the fields one to one. Nothing here is optional, matching the required Core
        // codec.
        return new Core(altarPos, foundedTick, generation, villagerType, destroyed, destroyedTick);
    }

    private Economy economy() {
        // Resources are stored by each Resource's key string, and stats and members are copied.
        Map<String, Integer> res = new HashMap<>();
        resources.forEach((r, v) -> res.put(r.key, v));
        return new Economy(res, new ArrayList<>(members), deadCount, lastRecruitTick,
                nextBuildingId, new HashMap<>(stats));
    }

    private Warfare warfare() {
        // The war state is stored by constant name, and nullable positions become Optionals.
        return new Warfare(warState.name(), warSince,
                Optional.ofNullable(warTarget), Optional.ofNullable(rallyPoint),
                lastRaidTick, strikeNumber, warLosses, warPartyStart, pendingVengeance,
                lastRetreatTick, hordeCount, lastHordeTick, hordeTier,
                hordeActiveTier, hordeActiveWave, hordeActiveStarted);
    }

    /**
     * The playerBase mirror is still saved here alongside the per-player bases in hunt.
     */
    private Intel intel() {
        return new Intel(Optional.ofNullable(lastPlayerPos), lastPlayerSeenTick,
                Optional.ofNullable(respawnPos), Optional.ofNullable(playerBase),
                playerBaseSeenTick, threat, playerKills, lastPlayerKillTick,
                buildingsLost);
    }

    /**
     * A null name is written as an empty string, and colony ids become string keys for the
     * relations map. All collections are copied.
     */
    private Multi multi() {
        Map<String, Integer> rel = new HashMap<>();
        relations.forEach((colony, v) -> rel.put(String.valueOf(colony), v));
        return new Multi(id, parentId, kind.name(), name == null ? "" : name,
                new HashMap<>(reputation), rel, new ArrayList<>(dormant),
                new ArrayList<>(roster.values()), asleep, dormantSince, lastActiveTick,
                new ArrayList<>(tempBlocks.values()),
                new ArrayList<>(siegeHoles));
    }

    /**
     * Copies the live collections, so encoding works on a fixed snapshot even if the simulation
     * changes them afterwards.
     */
    private Hunt hunt() {
        return new Hunt(new HashMap<>(lastSeen), new ArrayList<>(trips),
                campaignRefusals, campaignRefusalTick, razeBase, warDeclaredTick,
                Optional.ofNullable(campaignEnemy), scoutRequestTick, lastReportTick,
                new ArrayList<>(raids));
    }

}
