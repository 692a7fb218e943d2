/*
 * Builds a per-player snapshot of one colony for a client screen and moves it across the network.
 * build works out an intel level from 0 to 4 and fills each section only when that level reaches
 * the section's threshold. Lower tiers get empty lists, zeros or -1 sentinels instead. Private
 * helpers derive the building, job, people, guest and known-place lists. encode and decode must
 * write and read every field in the same order, with the same string limits and list caps, or
 * every later field is misread.
 */
package ru.elnofen.core.colony;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.Mth;

import ru.elnofen.core.dungeon.DungeonState;
import ru.elnofen.core.player.Council;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Fields hold enum ordinals rather than enums, so the client depends only on ordinal order. -1
 * marks "none" for researching and waitingFor. relationStage and reputation are always filled for
 * the viewer, whatever the intel level.
 */
public record ColonyView(int intel, int colonyId, int kind, String name,
                         int epoch, int epochReached, int day,
                         BlockPos altar, int wallRadius, int townRadius,
                         int relationStage, int reputation, int warState,
                         boolean alarm, boolean asleep, boolean destroyed,
                         int alive, int awake, int popCap, int deaths, int threat,
                         List<Res> resources,
                         int researching, int researchPercent, int waitingFor, int doctrine,
                         List<Integer> researched,
                         List<Bld> buildings,
                         List<JobSlot> jobs, List<Person> people,
                         BlockPos warTarget, BlockPos rally,
                         List<Need> missing, List<String> chronicle,
                         List<Place> places,
                         List<Lot> lots, List<Guest> guests,
                         boolean hero, List<Dung> dungeons, int adviceWait, int adviceBranch,
                         List<ChronicleLine> annals,
                         String heraldry, String motto, int style, int temper, boolean open) {

    /**
     * A hero viewer is raised to at least this level, which opens the tier-3 sections (resources,
     * research, jobs, people, guests) but not the tier-4 ones.
     */
    private static final int HERO_INTEL = 3;

    /**
     * One entry per Resource, in enum order, with the stored amount and its cap.
     */
    public record Res(int resource, int have, int cap) {
    }

    /**
     * filled counts roster and dormant members together, so it can exceed slots, and a job with
     * zero slots can still appear.
     */
    public record JobSlot(int job, int slots, int filled) {
    }

    /**
     * health is a 0–100 percent. building is the assigned workplace id, or -1 when no slot was
     * left for this member.
     */
    public record Person(String name, int job, int level, int health, boolean leader, boolean dormant, int building) {
    }

    /**
     * When the shape is hidden, origin is the altar and both footprints are 0. level and
     * targetLevel are 0 below intel 2. integrity is -1 at intel 0. progress is -1 unless the
     * building is being built and the viewer has intel 2; otherwise it is 0–99.
     */
    public record Bld(int id, int type, BlockPos origin,
                      int footprintX, int footprintZ,
                      int level, int targetLevel, int state,
                      int integrity, int progress) {
    }

    /**
     * stage is the Relations stage ordinal of this colony toward the viewing player.
     */
    public record Place(int id, String name, int kind, BlockPos altar, int stage) {
    }

    /**
     * One unmet epoch requirement: its key, the amount the colony has and the amount it needs.
     */
    public record Need(String key, int have, int need) {
    }

    /**
     * type is cut to 32 characters so it fits the encoded string limit.
     */
    public record Lot(int id, int x, int z, int w, int d, String type, int buildingId) {
    }

    /**
     * standing is a Relations.standing ordinal, except that 5 marks banished players and 4 marks
     * citizens whose standing was 0.
     */
    public record Guest(String name, int standing, int reputation, int dislike, boolean inTown, boolean online) {
    }

    /**
     * distance is the straight-line block distance from the dungeon entrance to the altar,
     * truncated.
     */
    public record Dung(int id, String name, int tier, int distance) {
    }

    /**
     * Carries a chronicle entry as key plus arguments, so text() can rebuild the localized line
     * through Chronicle on the receiving side.
     */
    public record ChronicleLine(int day, String key, List<String> args) {
        public MutableComponent text() {
            return Chronicle.text(new Chronicle.Entry(day, key, args));
        }
    }

    /**
     * A null player gets 0, and a gamemaster gets 4. Otherwise the INTEL_LEVEL modifier is
     * truncated to an int, raised to 3 when the player's reputation is 40 or more, and clamped to
     * 0..4. For example, a modifier of 1.7 with reputation 45 gives 3, and a modifier of 6 gives
     * 4. A null colony counts as reputation 0.
     */
    public static int intelLevel(ServerPlayer player, ColonyState colony) {
        if (player == null) {
            return 0;
        }
        if (Commands.LEVEL_GAMEMASTERS.check(player.permissions())) {
            return 4;
        }
        PlayerProgress progress = PlayerProgress.get(player);
        int level = (int) progress.modifier(Effect.INTEL_LEVEL);
        int rep = colony != null ? colony.reputation(player.getUUID()) : 0;
        if (rep >= 40) {
            level = Math.max(level, 3);
        }
        return Mth.clamp(level, 0, 4);
    }

    /**
     * player and colony must be non-null here, because build dereferences both after intelLevel
     * (getUUID, foundedTick). The open flag is passed through unchanged as the last field.
     */
    public static ColonyView build(ServerLevel overworld, ServerPlayer player, ColonyState colony, boolean open) {
        int intel = intelLevel(player, colony);
        long tick = overworld.getGameTime();
        boolean hero = Council.hero(overworld, colony, player);
        if (hero) {
            intel = Math.max(intel, HERO_INTEL);
        }
        ColonyManager manager = ColonyManager.get();
        Epoch epoch = manager.epoch(overworld, colony);
        // A day is 24000 ticks and the count starts at 1. For example, 50000 ticks after founding
        // gives 50000/24000 = 2, plus 1, so day 3. A founding tick in the future clamps to 0 and
        // gives day 1.
        int day = (int) Math.max(0L, (tick - colony.foundedTick) / 24000L) + 1;
        PlayerProgress progress = PlayerProgress.get(player);
        int alive = colony.alive();
        // The awake count is hidden below intel 1, while alive and popCap are always sent.
        int awake = intel >= 1 ? colony.awakeCount() : 0;
        int popCap = colony.popCap();
        List<Res> resources = new ArrayList<>();
        if (intel >= 3) {
            for (Resource resource : Resource.values()) {
                resources.add(new Res(resource.ordinal(), colony.get(resource), colony.cap(resource)));
            }
        }
        List<Integer> researched = new ArrayList<>();
        int researching = -1;
        int researchPercent = 0;
        int waitingFor = -1;
        // Research data needs intel 3. With no active research, researching and waitingFor stay -1
        // and the percent stays 0.
        if (intel >= 3) {
            for (Research research : colony.researched) {
                researched.add(research.ordinal());
            }
            if (colony.researching != null) {
                researching = colony.researching.ordinal();
                researchPercent = Economy.researchProgressPercent(colony, overworld.getGameTime());
                Resource waiting = Economy.researchWaitingFor(colony);
                waitingFor = waiting == null ? -1 : waiting.ordinal();
            }
        }
        // buildings applies its own intel filters, so even an intel-0 viewer gets center buildings
        // and building types already seen.
        List<Bld> building = buildings(overworld, colony, progress, intel);
        List<JobSlot> job = intel >= 3 ? jobs(overworld, colony) : List.of();
        List<Person> people = intel >= 3 ? people(overworld, colony) : List.of();
        List<Need> missing = new ArrayList<>();
        List<String> chronicle = new ArrayList<>();
        BlockPos warTarget = null;
        BlockPos rally = null;
        // Tier 4 adds unmet epoch requirements, which are checked with the colony's satellites
        // counted in, plus the recent epitaphs, the war target and the rally point.
        if (intel >= 4) {
            for (Epoch.Requirement need : Epoch.missingEntries(colony, ColonyManager.satellites(overworld, colony))) {
                missing.add(new Need(need.key(), need.have(), need.need()));
            }
            // Takes only the last 8 epitaphs. With 20 stored, from is 12 and indices 12..19 are
            // sent; with 5 stored, from is 0 and all are sent.
            int from = Math.max(0, colony.epitaphs.size() - 8);
            for (int i = from; i < colony.epitaphs.size(); i++) {
                chronicle.add(colony.epitaphs.get(i));
            }
            warTarget = colony.warTarget;
            rally = colony.rallyPoint;
        }
        List<Lot> lots = List.of();
        // Lots need intel 2 and an existing town plan. The list stops at 96 plots, the same cap
        // that encode and decode apply.
        if (intel >= 2 && colony.townPlan != null) {
            List<Lot> list = new ArrayList<>();
            for (TownPlan.Plot plot : colony.townPlan.plots) {
                if (list.size() >= 96) {
                    break;
                }
                list.add(new Lot(plot.id, plot.x, plot.z, plot.w, plot.d, cap(plot.type, 32), plot.buildingId));
            }
            lots = list;
        }
        List<Guest> guests = intel >= 3 ? guests(overworld, colony, tick) : List.of();
        List<Dung> dungeons = new ArrayList<>();
        // Dungeons are listed only for a hero. A squared distance of 10000 becomes 100 blocks;
        // encode later sends at most 6 of them.
        if (hero) {
            for (DungeonState d : Council.dungeonsFor(overworld, colony)) {
                dungeons.add(new Dung(d.id, cap(d.displayName().getString(), 64), d.tier, (int) Math.sqrt(d.entrance.distSqr(colony.altarPos))));
            }
        }
        // Constructor argument order must follow the record header. adviceWait turns ticks into
        // seconds by dividing by 20. temper is the ordinal plus 1, so a built view never carries
        // 0, while empty() sends 0. The annals length is bounded by Chronicle.viewMax(intel).
        return new ColonyView(intel, colony.id, colony.kind.ordinal(), colony.displayName(),
                epoch.ordinal(), colony.epochReached, day,
                colony.altarPos, TownPlanner.wallRadius(colony), TownPlanner.townRadius(colony),
                Relations.stage(colony, player).ordinal(), colony.reputation(player.getUUID()),
                colony.warState.ordinal(), colony.alarmActive(tick), colony.asleep,
                colony.destroyed, alive, awake, popCap, intel >= 1 ? colony.deadCount : 0, colony.threat,
                resources, researching, researchPercent, waitingFor,
                intel >= 3 ? colony.doctrine.ordinal() : 0, researched,
                building, job, people, warTarget, rally, missing, chronicle,
                places(overworld, progress, player.getUUID()), lots, guests,
                hero, dungeons, hero ? (int) (Council.waitTicks(colony, tick) / 20L) : 0,
                hero ? colony.stat("advice_branch") : 0,
                Chronicle.view(colony, Chronicle.viewMax(intel)),
                Chronicle.heraldryOf(colony).encode(), Chronicle.motto(colony),
                colony.stat("style"), Temper.of(colony).ordinal() + 1, open);
    }

    /**
     * Below intel 2, planned buildings are skipped. A non-center building then appears only if the
     * player's "seen_type:" stat for its type is nonzero, and its shape and levels are masked.
     */
    private static List<Bld> buildings(ServerLevel level, ColonyState colony, PlayerProgress progress, int intel) {
        List<Bld> list = new ArrayList<>();
        ColonyManager manager = ColonyManager.get();
        boolean detailed = intel >= 2;
        for (Building building : colony.buildings) {
            if (building.state == Building.State.PLANNED && !detailed) {
                continue;
            }
            boolean center = building.type.isCenter();
            if (!detailed && !center && progress.stat("seen_type:" + building.type.name()) == 0) {
                continue;
            }
            // Integrity in 0..1 becomes a rounded percent; for example, 0.456 gives 45.6, which
            // rounds to 46. It is -1 at intel 0.
            int integrity = intel >= 1 ? Math.round(Mth.clamp(building.integrity, 0f, 1f) * 100f) : -1;
            int progressPercent = -1;
            if (detailed && building.state == Building.State.BUILDING) {
                StructurePlan plan = manager.cachedPlan(colony, building);
                // The size comes from the cached plan's structural block count, at least 1 so the
                // division below cannot be by zero. Without a cached plan it falls back to
                // estimateSize.
                int size = plan != null ? Math.max(1, plan.structuralCount()) : estimateSize(colony, building);
                // Clamped to 99, so a building still in the BUILDING state never reads as
                // finished. For example, progress 150 against a size of 120 gives 125, which is
                // shown as 99.
                progressPercent = Mth.clamp(building.progress * 100 / size, 0, 99);
            }
            // A hidden shape sends the altar as origin and a zero footprint, so the client learns
            // only that the building exists.
            boolean showShape = detailed || center;
            list.add(new Bld(building.id, building.type.ordinal(),
                    showShape ? building.origin : colony.altarPos,
                    showShape ? building.footprintX() : 0, showShape ? building.footprintZ() : 0,
                    detailed ? building.level : 0, detailed ? building.targetLevel : 0,
                    building.state.ordinal(), integrity, progressPercent));
        }
        return list;
    }

    /**
     * The result is always at least 1 for rings and at least 20 otherwise. A ring of radius 10
     * gives 2·π·10·5 ≈ 314. A 5×5 building at plan level 2 gives 5·5·(3+2) = 125. A plan level
     * below 1 is treated as 1.
     */
    private static int estimateSize(ColonyState colony, Building building) {
        if (building.type.isRing()) {
            return Math.max(1, (int) (2 * Math.PI * TownPlanner.ringRadius(colony, building) * 5));
        }
        int level = Math.max(1, building.planLevel());
        return Math.max(20, building.type.width * building.type.depth * (3 + level));
    }

    private static List<JobSlot> jobs(ServerLevel level, ColonyState colony) {
        // Configured slots per job come from the colony. The two loops below count filled
        // positions from awake and dormant members alike, skipping Job.NONE.
        Map<Job, Integer> slots = colony.jobSlots();
        Map<Job, Integer> filled = new EnumMap<>(Job.class);
        for (MemberSnapshot member : colony.roster.values()) {
            if (member.job() != Job.NONE) {
                filled.merge(member.job(), 1, Integer::sum);
            }
        }
        for (MemberSnapshot member : colony.dormant) {
            if (member.job() != Job.NONE) {
                filled.merge(member.job(), 1, Integer::sum);
            }
        }
        List<JobSlot> list = new ArrayList<>();
        // Jobs are walked in enum order and kept only if they have a slot or a member, so the
        // client sees a stable order.
        for (Job job : Job.values()) {
            int slot = slots.getOrDefault(job, 0);
            int fill = filled.getOrDefault(job, 0);
            if (slot > 0 || fill > 0) {
                list.add(new JobSlot(job.ordinal(), slot, fill));
            }
        }
        return list;
    }

    /**
     * Each entry is a triple of UUID, snapshot and dormant flag. Members without a roster snapshot
     * are left out. Workplaces are assigned over the full list before it is sorted and truncated,
     * so a member cut from the display still took up a slot.
     */
    private static List<Person> people(ServerLevel level, ColonyState colony) {
        List<Object[]> all = new ArrayList<>();
        for (UUID id : colony.members) {
            MemberSnapshot snapshot = colony.roster.get(id);
            if (snapshot != null) {
                all.add(new Object[]{id, snapshot, false});
            }
        }
        for (MemberSnapshot snapshot : colony.dormant) {
            all.add(new Object[]{snapshot.uuid(), snapshot, true});
        }
        Map<UUID, Integer> workplaces = assignWorkplaces(colony, all);
        List<Person> list = new ArrayList<>();
        for (Object[] entry : all) {
            MemberSnapshot snapshot = (MemberSnapshot) entry[1];
            // A null or empty snapshot name is shown as "?".
            String display = snapshot.name() == null || snapshot.name().isEmpty() ? "?" : snapshot.name();
            list.add(new Person(display, snapshot.job().ordinal(), snapshot.level(),
                    Math.round(Mth.clamp(snapshot.health(), 0f, 1f) * 100f),
                    snapshot.leader(), (Boolean) entry[2], workplaces.getOrDefault((UUID) entry[0], -1)));
        }
        // Leaders come first, then higher level before lower. List.sort is stable, so ties keep
        // the order of awake members first, then dormant.
        list.sort((a, b) -> {
            if (a.leader() != b.leader()) {
                return a.leader() ? -1 : 1;
            }
            return b.level() - a.level();
        });
        // At most 24 people are sent. The sublist is copied so the result does not depend on the
        // larger list.
        return list.size() > 24 ? new ArrayList<>(list.subList(0, 24)) : list;
    }

    // Members of each job fill the job slots of functional buildings, nearest to the altar first.
    private static Map<UUID, Integer> assignWorkplaces(ColonyState colony, List<Object[]> all) {
        // Only functional buildings take workers. Each is filed under every job its type offers at
        // its current level.
        Map<Job, List<Building>> byJob = new EnumMap<>(Job.class);
        for (Building building : colony.buildings) {
            if (!building.isFunctional()) {
                continue;
            }
            for (Job job : building.type.jobSlots(building.level).keySet()) {
                byJob.computeIfAbsent(job, k -> new ArrayList<>()).add(building);
            }
        }
        BlockPos altar = colony.altarPos;
        for (List<Building> list : byJob.values()) {
            // Buildings nearer the altar come first by squared distance of their center, with id
            // breaking ties. With no altar every distance is 0, so the order is by id alone.
            list.sort(Comparator.comparingDouble((Building b) -> altar == null ? 0 : b.center().distSqr(altar))
                    .thenComparingInt(b -> b.id));
        }
        Map<Job, List<UUID>> byJobMembers = new EnumMap<>(Job.class);
        for (Object[] entry : all) {
            MemberSnapshot snapshot = (MemberSnapshot) entry[1];
            if (snapshot.job() != Job.NONE) {
                byJobMembers.computeIfAbsent(snapshot.job(), k -> new ArrayList<>()).add((UUID) entry[0]);
            }
        }
        Map<UUID, Integer> result = new HashMap<>();
        for (Map.Entry<Job, List<UUID>> entry : byJobMembers.entrySet()) {
            List<UUID> members = entry.getValue();
            // Sorting members by UUID keeps the assignment the same from one call to the next,
            // whatever order the roster returns.
            members.sort(Comparator.naturalOrder());
            int index = 0;
            // Slots are filled building by building in distance order. For example, 3 farmers with
            // a nearer building of 2 slots and a farther one of 2 slots put the first two UUIDs in
            // the nearer building and the third in the farther one. Members beyond the total slot
            // count get no entry.
            for (Building building : byJob.getOrDefault(entry.getKey(), List.of())) {
                int slots = building.type.jobSlots(building.level).getOrDefault(entry.getKey(), 0);
                for (int i = 0; i < slots && index < members.size(); i++) {
                    result.put(members.get(index++), building.id);
                }
            }
        }
        return result;
    }

    /**
     * Candidates are every player with a reputation entry plus every online player currently in
     * town, with insertion order kept. Offline names come from the server's name cache, or "" when
     * it has none.
     */
    private static List<Guest> guests(ServerLevel level, ColonyState colony, long tick) {
        MinecraftServer server = level.getServer();
        int radius = TownPlanner.townRadius(colony);
        Set<UUID> ids = new LinkedHashSet<>(colony.reputation.keySet());
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (inTown(level, colony, player, radius)) {
                ids.add(player.getUUID());
            }
        }
        List<Guest> list = new ArrayList<>();
        for (UUID id : ids) {
            ServerPlayer online = server.getPlayerList().getPlayer(id);
            String name = online != null ? online.getName().getString()
                    : server.services().nameToIdCache().get(id).map(NameAndId::name).orElse("");
            int standing = Relations.standing(colony, id, tick).ordinal();
            // Banishment overrides any standing with 5. Citizenship replaces only a standing of 0,
            // with 4.
            if (Justice.isBanished(colony, id)) {
                standing = 5;
            } else if (standing == 0 && Justice.isCitizen(colony, id)) {
                standing = 4;
            }
            // inTown is checked with the online player, so offline guests are never in town.
            list.add(new Guest(cap(name, 32), standing, colony.reputation(id),
                    Relations.dislike(colony, id), inTown(level, colony, online, radius), online != null));
        }
        // Players in town come first, because false sorts before true on !inTown. Then higher
        // dislike comes before lower, then names in order. The list is cut to 16, matching the
        // encode and decode caps.
        list.sort(Comparator.comparing((Guest g) -> !g.inTown())
                .thenComparingInt(g -> -g.dislike())
                .thenComparing(Guest::name));
        return list.size() > 16 ? new ArrayList<>(list.subList(0, 16)) : list;
    }

    /**
     * The player must be in the same level object, not hidden by Observers, and within the town
     * radius. Both sides of the comparison are squared and the product is taken in double; for
     * example, a radius of 48 allows a squared distance of up to 2304.
     */
    private static boolean inTown(ServerLevel level, ColonyState colony, ServerPlayer player, int townR) {
        return player != null && colony.altarPos != null && player.level() == level
                && !Observers.unseen(player)
                && player.blockPosition().distSqr(colony.altarPos) <= (double) townR * townR;
    }

    /**
     * Lists every colony in the level that has an altar, is not destroyed, and whose altar
     * position the player has a positive "altar_seen:" stat for. The viewed colony itself is
     * included when it qualifies.
     */
    private static List<Place> places(ServerLevel level, PlayerProgress progress, UUID player) {
        List<Place> list = new ArrayList<>();
        for (ColonyState colony : ColonyManager.colonies(level)) {
            if (colony.altarPos == null || colony.destroyed) {
                continue;
            }
            if (progress.stat("altar_seen:" + colony.altarPos.asLong()) <= 0) {
                continue;
            }
            list.add(new Place(colony.id, colony.displayName(), colony.kind.ordinal(),
                    colony.altarPos, Relations.stage(colony, player).ordinal()));
        }
        return list;
    }

    /**
     * A placeholder view with a null altar and colony id 0, so valid() is false. Research uses the
     * -1 sentinels, reputation is -10 and the stage is NEUTRAL; only open is carried through.
     */
    public static ColonyView empty(boolean open) {
        return new ColonyView(0, 0, 0, "", 0, 0, 0, null, 0, 0,
                Relations.Stage.NEUTRAL.ordinal(), -10, 0, false, false, false,
                0, 0, 0, 0, 0, List.of(), -1, 0, -1, 0,
                List.of(), List.of(), List.of(), List.of(), null, null, List.of(), List.of(), List.of(), List.of(), List.of(), false, List.of(), 0, 0, List.of(), "", "", 0, 0, open);
    }

    /**
     * Fails for empty(), and for any view whose colony has no altar.
     */
    public boolean valid() {
        return colonyId > 0 && altar != null;
    }

    /**
     * A colony with no altar cannot be viewed. Realm loyalty grants access first, then being
     * within 256 blocks of the altar (squared distance up to 65536), then a recorded sighting of
     * the altar.
     */
    public static boolean mayView(ServerPlayer player, ColonyState colony) {
        if (colony == null || colony.altarPos == null) {
            return false;
        }
        if (Realm.loyal(colony, player.getUUID())) {
            return true;
        }
        if (player.blockPosition().distSqr(colony.altarPos) <= 256 * 256) {
            return true;
        }
        return PlayerProgress.get(player).stat("altar_seen:" + colony.altarPos.asLong()) > 0;
    }

    /**
     * Bounds a decoded count to 0..256 for use only as the initial list capacity; the read loops
     * still run the full count.
     */
    private static int cap(int value) {
        return Math.max(0, Math.min(value, 256));
    }

    /**
     * Null becomes "". Longer strings are cut to limit characters so writeUtf's maximum length is
     * not exceeded.
     */
    private static String cap(String value, int limit) {
        if (value == null) {
            return "";
        }
        return value.length() <= limit ? value : value.substring(0, limit);
    }

    /**
     * A presence flag comes first, so a null position costs one boolean; readPos mirrors this.
     */
    private static void writePos(RegistryFriendlyByteBuf buf, BlockPos pos) {
        buf.writeBoolean(pos != null);
        if (pos != null) {
            buf.writeBlockPos(pos);
        }
    }

    private static BlockPos readPos(RegistryFriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readBlockPos() : null;
    }

    /**
     * Fields that can be -1 or negative (reputation, research sentinels, integrity, progress,
     * workplace, lot coordinates and building id) use writeInt. Counts and ordinals use
     * writeVarInt. Every cap and string limit here has a matching read limit in decode.
     */
    public static void encode(ColonyView view, RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(view.intel);
        buf.writeVarInt(view.colonyId);
        buf.writeVarInt(view.kind);
        buf.writeUtf(cap(view.name, 64), 64);
        buf.writeVarInt(view.epoch);
        buf.writeVarInt(view.epochReached);
        buf.writeVarInt(view.day);
        writePos(buf, view.altar);
        buf.writeVarInt(view.wallRadius);
        buf.writeVarInt(view.townRadius);
        buf.writeVarInt(view.relationStage);
        buf.writeInt(view.reputation);
        buf.writeVarInt(view.warState);
        buf.writeBoolean(view.alarm);
        buf.writeBoolean(view.asleep);
        buf.writeBoolean(view.destroyed);
        buf.writeVarInt(view.alive);
        buf.writeVarInt(view.awake);
        buf.writeVarInt(view.popCap);
        buf.writeVarInt(view.deaths);
        buf.writeVarInt(view.threat);
        buf.writeVarInt(view.resources.size());
        for (Res res : view.resources) {
            buf.writeVarInt(res.resource);
            buf.writeVarInt(res.have);
            buf.writeVarInt(res.cap);
        }
        // researching and waitingFor use fixed ints because their "none" value is -1.
        buf.writeInt(view.researching);
        buf.writeVarInt(view.researchPercent);
        buf.writeInt(view.waitingFor);
        buf.writeVarInt(view.doctrine);
        buf.writeVarInt(view.researched.size());
        for (int research : view.researched) {
            buf.writeVarInt(research);
        }
        buf.writeVarInt(view.buildings.size());
        for (Bld bld : view.buildings) {
            buf.writeVarInt(bld.id);
            buf.writeVarInt(bld.type);
            // Building origins are written without a presence flag, unlike the altar, so each one
            // must be non-null.
            buf.writeBlockPos(bld.origin);
            buf.writeVarInt(bld.footprintX);
            buf.writeVarInt(bld.footprintZ);
            buf.writeVarInt(bld.level);
            buf.writeVarInt(bld.targetLevel);
            buf.writeVarInt(bld.state);
            // integrity and progress are fixed ints because both use -1 to mean hidden.
            buf.writeInt(bld.integrity);
            buf.writeInt(bld.progress);
        }
        buf.writeVarInt(view.jobs.size());
        for (JobSlot slot : view.jobs) {
            buf.writeVarInt(slot.job);
            buf.writeVarInt(slot.slots);
            buf.writeVarInt(slot.filled);
        }
        buf.writeVarInt(view.people.size());
        for (Person person : view.people) {
            buf.writeUtf(cap(person.name, 48), 48);
            buf.writeVarInt(person.job);
            buf.writeVarInt(person.level);
            buf.writeVarInt(person.health);
            buf.writeBoolean(person.leader);
            buf.writeBoolean(person.dormant);
            // The workplace id is a fixed int because unassigned members carry -1.
            buf.writeInt(person.building);
        }
        writePos(buf, view.warTarget);
        writePos(buf, view.rally);
        buf.writeVarInt(view.missing.size());
        for (Need need : view.missing) {
            buf.writeUtf(cap(need.key, 96), 96);
            buf.writeVarInt(need.have);
            buf.writeVarInt(need.need);
        }
        buf.writeVarInt(view.chronicle.size());
        for (String line : view.chronicle) {
            buf.writeUtf(cap(line, 128), 128);
        }
        buf.writeVarInt(view.places.size());
        for (Place place : view.places) {
            buf.writeVarInt(place.id);
            buf.writeUtf(cap(place.name, 64), 64);
            buf.writeVarInt(place.kind);
            // Place altars are written directly; places() only admits colonies with an altar.
            buf.writeBlockPos(place.altar);
            buf.writeVarInt(place.stage);
        }
        // Lots are capped again here at 96, the count decode accepts.
        int lots = Math.min(view.lots.size(), 96);
        buf.writeVarInt(lots);
        for (int i = 0; i < lots; i++) {
            Lot lot = view.lots.get(i);
            buf.writeVarInt(lot.id);
            buf.writeInt(lot.x);
            buf.writeInt(lot.z);
            buf.writeVarInt(lot.w);
            buf.writeVarInt(lot.d);
            buf.writeUtf(cap(lot.type, 32), 32);
            buf.writeInt(lot.buildingId);
        }
        // Guests are limited to 16, the same bound guests() and decode use.
        int guests = Math.min(view.guests.size(), 16);
        buf.writeVarInt(guests);
        for (int i = 0; i < guests; i++) {
            Guest guest = view.guests.get(i);
            buf.writeUtf(cap(guest.name, 32), 32);
            buf.writeVarInt(guest.standing);
            buf.writeInt(guest.reputation);
            buf.writeVarInt(guest.dislike);
            buf.writeBoolean(guest.inTown);
            buf.writeBoolean(guest.online);
        }
        buf.writeBoolean(view.hero);
        // Only the first 6 dungeons are sent; build does not trim this list itself.
        int dungeons = Math.min(view.dungeons.size(), 6);
        buf.writeVarInt(dungeons);
        for (int i = 0; i < dungeons; i++) {
            Dung dung = view.dungeons.get(i);
            buf.writeVarInt(dung.id);
            buf.writeUtf(cap(dung.name, 64), 64);
            buf.writeVarInt(dung.tier);
            buf.writeVarInt(dung.distance);
        }
        buf.writeVarInt(view.adviceWait);
        buf.writeVarInt(view.adviceBranch);
        // At most 48 annal lines are sent, each with at most 8 arguments of up to 128 characters.
        int annals = Math.min(view.annals.size(), 48);
        buf.writeVarInt(annals);
        for (int i = 0; i < annals; i++) {
            ChronicleLine line = view.annals.get(i);
            buf.writeVarInt(line.day);
            buf.writeUtf(cap(line.key, 64), 64);
            int argc = Math.min(line.args.size(), 8);
            buf.writeVarInt(argc);
            for (int a = 0; a < argc; a++) {
                buf.writeUtf(cap(line.args.get(a), 128), 128);
            }
        }
        // A null heraldry or motto is sent as an empty string.
        buf.writeUtf(cap(view.heraldry == null ? "" : view.heraldry, 96), 96);
        buf.writeUtf(cap(view.motto == null ? "" : view.motto, 64), 64);
        buf.writeVarInt(view.style);
        buf.writeVarInt(view.temper);
        // open is the final field; decode reads it last, inside the constructor call.
        buf.writeBoolean(view.open);
    }

    /**
     * Reads in exactly the order encode writes. The counts for lots, guests, dungeons, annals and
     * annal arguments are clamped to the same bounds the writer used, and each string is read with
     * its writer's limit.
     */
    public static ColonyView decode(RegistryFriendlyByteBuf buf) {
        int intel = buf.readVarInt();
        int colonyId = buf.readVarInt();
        int kind = buf.readVarInt();
        String name = buf.readUtf(64);
        int epoch = buf.readVarInt();
        int epochReached = buf.readVarInt();
        int day = buf.readVarInt();
        BlockPos altar = readPos(buf);
        int wallRadius = buf.readVarInt();
        int townRadius = buf.readVarInt();
        int relationStage = buf.readVarInt();
        int reputation = buf.readInt();
        int warState = buf.readVarInt();
        boolean alarm = buf.readBoolean();
        boolean asleep = buf.readBoolean();
        boolean destroyed = buf.readBoolean();
        int alive = buf.readVarInt();
        int awake = buf.readVarInt();
        int popCap = buf.readVarInt();
        int deaths = buf.readVarInt();
        int threat = buf.readVarInt();
        int count = buf.readVarInt();
        // The capacity is bounded by cap(int); the loop below still reads count resources.
        List<Res> resources = new ArrayList<>(cap(count));
        for (int i = 0; i < count; i++) {
            resources.add(new Res(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        }
        int researching = buf.readInt();
        int researchPercent = buf.readVarInt();
        int waitingFor = buf.readInt();
        int doctrine = buf.readVarInt();
        count = buf.readVarInt();
        List<Integer> researched = new ArrayList<>(cap(count));
        for (int i = 0; i < count; i++) {
            researched.add(buf.readVarInt());
        }
        count = buf.readVarInt();
        List<Bld> buildings = new ArrayList<>(cap(count));
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, so the reads follow the Bld field order: id,
            // type, origin, footprints, levels, state, integrity, progress.
            buildings.add(new Bld(buf.readVarInt(), buf.readVarInt(), buf.readBlockPos(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readInt(), buf.readInt()));
        }
        count = buf.readVarInt();
        List<JobSlot> jobs = new ArrayList<>(cap(count));
        for (int i = 0; i < count; i++) {
            jobs.add(new JobSlot(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        }
        count = buf.readVarInt();
        List<Person> people = new ArrayList<>(cap(count));
        for (int i = 0; i < count; i++) {
            people.add(new Person(buf.readUtf(48), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readInt()));
        }
        BlockPos warTarget = readPos(buf);
        BlockPos rally = readPos(buf);
        count = buf.readVarInt();
        List<Need> missing = new ArrayList<>(cap(count));
        for (int i = 0; i < count; i++) {
            missing.add(new Need(buf.readUtf(96), buf.readVarInt(), buf.readVarInt()));
        }
        count = buf.readVarInt();
        List<String> chronicle = new ArrayList<>(cap(count));
        for (int i = 0; i < count; i++) {
            chronicle.add(buf.readUtf(128));
        }
        count = buf.readVarInt();
        List<Place> places = new ArrayList<>(cap(count));
        for (int i = 0; i < count; i++) {
            places.add(new Place(buf.readVarInt(), buf.readUtf(64), buf.readVarInt(), buf.readBlockPos(), buf.readVarInt()));
        }
        // Negative or oversized lot counts are clamped to 0..96 before allocating.
        count = Math.min(Math.max(0, buf.readVarInt()), 96);
        List<Lot> lots = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            lots.add(new Lot(buf.readVarInt(), buf.readInt(), buf.readInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readUtf(32), buf.readInt()));
        }
        count = Math.min(Math.max(0, buf.readVarInt()), 16);
        List<Guest> guests = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            guests.add(new Guest(buf.readUtf(32), buf.readVarInt(), buf.readInt(),
                    buf.readVarInt(), buf.readBoolean(), buf.readBoolean()));
        }
        boolean hero = buf.readBoolean();
        count = Math.min(Math.max(0, buf.readVarInt()), 6);
        List<Dung> dungeons = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            dungeons.add(new Dung(buf.readVarInt(), buf.readUtf(64), buf.readVarInt(), buf.readVarInt()));
        }
        int adviceWait = buf.readVarInt();
        int adviceBranch = buf.readVarInt();
        count = Math.min(Math.max(0, buf.readVarInt()), 48);
        List<ChronicleLine> annals = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // stamp is the entry's day, written first by encode.
            int stamp = buf.readVarInt();
            String key = buf.readUtf(64);
            int argc = Math.min(Math.max(0, buf.readVarInt()), 8);
            List<String> args = new ArrayList<>(argc);
            for (int a = 0; a < argc; a++) {
                args.add(buf.readUtf(128));
            }
            annals.add(new ChronicleLine(stamp, key, args));
        }
        String heraldry = buf.readUtf(96);
        String motto = buf.readUtf(64);
        int style = buf.readVarInt();
        int temper = buf.readVarInt();
        // The trailing readBoolean is evaluated after all earlier reads and fills the open field.
        return new ColonyView(intel, colonyId, kind, name, epoch, epochReached, day,
                altar, wallRadius, townRadius, relationStage, reputation,
                warState, alarm, asleep, destroyed, alive, awake, popCap, deaths, threat,
                resources, researching, researchPercent, waitingFor, doctrine, researched, buildings, jobs, people,
                warTarget, rally, missing, chronicle, places, lots, guests,
                hero, dungeons, adviceWait, adviceBranch, annals, heraldry, motto, style, temper, buf.readBoolean());
    }
}
