/*
 * Holds everything the mod keeps about one dungeon: its placement and geometry, its lifecycle
 * phase and counters, the running trial, the collapse progress and the positions of blocks placed
 * by players. The top-level CODEC writes a few scalar keys plus four nested sections built by the
 * snapshot methods geometry(), progress(), trial() and closure(). Decoding goes through the
 * private constructor, which copies those sections back into the public mutable fields, so a
 * missing section leaves the field initialisers in place. The remaining methods derive flags from
 * the phase, test positions against the bounds, and map chest, floor and room indexes to kinds.
 */
package ru.elnofen.core.dungeon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class DungeonState {

    /**
     * Lifecycle stages. isBuilt, occupiesSlot and isOpen group these constants by hand, so a new
     * constant must be added to those checks as well.
     */
    public enum Phase {
        DORMANT,   // создано, но ещё не построено
        BUILDING,  // идёт пошаговое строительство
        ACTIVE,
        CLEARED,
        /**
         * Still counts as built in isBuilt, but isOpen is false and it frees its slot.
         */
        COLLAPSING,
        /**
         * Neither built nor open, and it holds no slot.
         */
        SEALED;

        /**
         * Matching ignores case, so "active" and "ACTIVE" both give ACTIVE. An unknown or null
         * name never throws; it falls back to DORMANT, which makes a damaged phase string load as
         * an unbuilt dungeon.
         */
        public static Phase byName(String name) {
            for (Phase p : values()) {
                if (p.name().equalsIgnoreCase(name)) return p;
            }
            return DORMANT;
        }
    }

    /**
     * Writes the constant's exact name and reads it back through byName, so unknown strings decode
     * as DORMANT instead of failing the whole record.
     */
    private static final Codec<Phase> PHASE_CODEC = Codec.STRING.xmap(Phase::byName, Enum::name);

    /** Тип подземелья (см. {@link DungeonKind}); сохраняется ключом. */
    private static final Codec<DungeonKind> KIND_CODEC = Codec.STRING.xmap(
            s -> { DungeonKind k = DungeonKind.byKey(s); return k == null ? DungeonKind.SMALL_CRYPT : k; },
            k -> k.key);

    // --- постоянное: привязка и устройство ----------------------------------

    public int id;
    /**
     * Must be non-null for displayName, kindName, floors and toString, which all dereference it.
     */
    public DungeonKind kind;
    /**
     * Only the public constructor clamps this to 1..MAX_TIER. Direct writes to the field are not
     * clamped.
     */
    public int tier;
    public long seed;
    /**
     * Required by the codec (fieldOf, not optional), so saved data without an origin fails to
     * decode. playerInside, center and toString rely on it.
     */
    public BlockPos origin;
    /**
     * A null value means the dungeon has no built geometry. contains then returns false, and
     * loading resets the phase to DORMANT.
     */
    public BoundingBox bounds;
    public BlockPos entrance;
    public BlockPos shaftBottom;     // дно шахты
    /**
     * Stored as a direction name. facingDir parses it and falls back to SOUTH for unknown or
     * vertical values.
     */
    public String facing = "south";

    /** Боксы комнат. */
    public final List<BoundingBox> rooms = new ArrayList<>();
    /** Точки спавна мобов. */
    public final List<BlockPos> spawnPoints = new ArrayList<>();
    /** Точки сундуков. */
    public final List<BlockPos> chestSpots = new ArrayList<>();
    /** Зал босса. */
    public BoundingBox bossRoom;
    /** Камень испытания; может быть {@code null}. */
    public BlockPos trialStone;
    /** Точки обвала. */
    public final List<BlockPos> crumble = new ArrayList<>();

    /** Вид каждого этажа (ordinal {@link DungeonLayout.FloorKind}). */
    public final List<Integer> floorKinds = new ArrayList<>();
    /** Тип комнаты по индексу {@code rooms} (ordinal {@link DungeonLayout.RoomKind}). */
    public final List<Integer> roomKinds = new ArrayList<>();
    /** Верхние точки лестниц. */
    public final List<BlockPos> ladderTops = new ArrayList<>();

    // --- жизнь и прогресс ---------------------------------------------------

    public Phase phase = Phase.DORMANT;
    /**
     * Paired with the -1 sentinels below, which mean "has not happened yet".
     */
    public long placedTick;
    public long builtTick = -1;
    public long clearedTick = -1;
    public int kills;
    /**
     * Counted against kills, which is saved separately in the progress section.
     */
    public int mobsTotal;
    public final List<Integer> chestsOpened = new ArrayList<>();
    /**
     * Passed to DungeonNames.name together with the kind's theme to produce displayName.
     */
    public int nameIndex;

    /** Игроки, обнаружившие подземелье. */
    public final List<UUID> discoveredBy = new ArrayList<>();

    // --- текущие сущности ---------------------------------------------------

    public final List<UUID> mobs = new ArrayList<>();
    /**
     * Null when no boss is tracked; it is saved as an absent optional.
     */
    public UUID boss;
    /** Заспавнены ли мобы. */
    public boolean populated;
    /** Курсор шагового строительства. */
    public int buildCursor;
    /** Сколько раз восстанавливали. */
    public int respawns;
    /** Сколько раз зачищали. */
    public int clears;
    /** Сколько рейдов отправлено. */
    public int raidsSent;
    /**
     * -1 means no raid has been sent yet. The same default is used when decoding.
     */
    public long lastRaidTick = -1L;
    /** Создано вручную; слот не занимает. */
    public boolean manual;

    // --- испытание ----------------------------------------------------------
    /** 0 — испытания нет. */
    public int challengeType;
    /** 1 — испытание идёт. */
    public int challengeState;
    /**
     * The -1 defaults here match both the trial codec defaults and the values clearChallenge
     * writes, so an idle trial looks the same after a save and load.
     */
    public long challengeSince = -1L;
    public long challengeDeadline = -1L;
    public int challengeWave;
    public UUID challengePlayer;
    /**
     * Cleared by clearChallenge, unlike challengesDone.
     */
    public final List<UUID> challengeMobs = new ArrayList<>();
    /**
     * Survives clearChallenge, so completed trials accumulate across runs.
     */
    public final List<Integer> challengesDone = new ArrayList<>();
    /**
     * Saved in the trial section, but clearChallenge does not reset it.
     */
    public int raidsRepelled;

    // --- обвал --------------------------------------------------------------
    public long collapseStart = -1L;
    /**
     * Saved as "stage" and "cursor" in the closure section.
     */
    public int collapseStage;
    public int collapseCursor;
    public long sealedTick = -1L;
    /**
     * 0 is both the field default and the codec default.
     */
    public int successorId;

    // --- блоки, поставленные игроками ---------------------------------------

    /** Блоки, поставленные игроками, в порядке добавления. */
    public final LinkedHashSet<Long> playerBlocks = new LinkedHashSet<>();

    /**
     * Upper bound for the tier clamp in the public constructor.
     */
    public static final int MAX_TIER = 10;
    /** Лимит блоков игроков на одно подземелье. */
    public static final int PLAYER_BLOCKS_CAP = 512;

    /**
     * Only id and origin are required; every other key has a default. Each nested section is
     * always written, as Optional.of(snapshot). On read, an absent section arrives as an empty
     * Optional and the private constructor skips it. Player blocks are saved as packed longs in
     * insertion order, so the oldest-first eviction order survives a save and reload.
     */
    public static final Codec<DungeonState> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.INT.fieldOf("id").forGetter(d -> d.id),
            KIND_CODEC.optionalFieldOf("kind", DungeonKind.SMALL_CRYPT).forGetter(d -> d.kind),
            Codec.INT.optionalFieldOf("tier", 1).forGetter(d -> d.tier),
            Codec.LONG.optionalFieldOf("seed", 0L).forGetter(d -> d.seed),
            BlockPos.CODEC.fieldOf("origin").forGetter(d -> d.origin),
            Codec.INT.optionalFieldOf("name_index", 0).forGetter(d -> d.nameIndex),
            Codec.LONG.optionalFieldOf("placed_tick", 0L).forGetter(d -> d.placedTick),

            Geometry.CODEC.optionalFieldOf("geometry").forGetter(d -> Optional.of(d.geometry())),
            Progress.CODEC.optionalFieldOf("progress").forGetter(d -> Optional.of(d.progress())),
            Trial.CODEC.optionalFieldOf("trial").forGetter(d -> Optional.of(d.trial())),
            Closure.CODEC.optionalFieldOf("closure").forGetter(d -> Optional.of(d.closure())),
            Codec.LONG.listOf().optionalFieldOf("player_blocks", List.of()).forGetter(d -> List.copyOf(d.playerBlocks))
    ).apply(inst, (id, kind, tier, seed, origin, nameIndex, placedTick,
            geometry, progress, trial, closure, playerBlocks) -> new DungeonState(
            id, kind, tier, seed, origin, nameIndex, placedTick,
            geometry, progress, trial, closure, playerBlocks)));

    /**
     * Creates a fresh dungeon with empty geometry lists and phase DORMANT; the geometry is filled
     * in later by whatever builds it.
     */
    public DungeonState(int id, DungeonKind kind, int tier, long seed, BlockPos origin,
                        int nameIndex, long placedTick) {
        this.id = id;
        this.kind = kind;
        // Clamps the tier, for example 0 becomes 1 and 15 becomes 10.
        this.tier = Math.max(1, Math.min(MAX_TIER, tier));
        this.seed = seed;
        this.origin = origin;
        this.nameIndex = nameIndex;
        this.placedTick = placedTick;
    }

    /**
     * Used only by CODEC. Each present section overwrites the defaults set by the delegated
     * constructor.
     */
    private DungeonState(int id, DungeonKind kind, int tier, long seed, BlockPos origin,
                         int nameIndex, long placedTick,
                         Optional<Geometry> geometry, Optional<Progress> progress, Optional<Trial> trial,
                         Optional<Closure> closure, List<Long> playerBlocks) {
        // Delegates first, so the tier clamp also applies to loaded data.
        this(id, kind, tier, seed, origin, nameIndex, placedTick);

        if (geometry.isPresent()) {
            Geometry g = geometry.get();
            // Maps absent optionals back to null fields, which is how the rest of the class tests
            // for "not set".
            this.bounds = g.bounds.orElse(null);
            this.entrance = g.entrance.orElse(null);
            this.shaftBottom = g.shaftBottom.orElse(null);
            this.facing = g.facing;
            // addAll copies the decoded elements into the class's own mutable lists, which keeps
            // the final fields usable after loading.
            this.rooms.addAll(g.rooms);
            this.spawnPoints.addAll(g.spawnPoints);
            this.chestSpots.addAll(g.chestSpots);
            this.bossRoom = g.bossRoom.orElse(null);
            this.trialStone = g.trialStone.orElse(null);
            this.crumble.addAll(g.crumble);
            this.floorKinds.addAll(g.floorKinds);
            this.roomKinds.addAll(g.roomKinds);
            this.ladderTops.addAll(g.ladderTops);
        }
        if (progress.isPresent()) {
            Progress p = progress.get();
            this.phase = p.phase;
            this.builtTick = p.builtTick;
            this.clearedTick = p.clearedTick;
            this.kills = p.kills;
            this.mobsTotal = p.mobsTotal;
            this.chestsOpened.addAll(p.chestsOpened);
            this.discoveredBy.addAll(p.discoveredBy);
            this.mobs.addAll(p.mobs);
            this.boss = p.boss.orElse(null);
            this.populated = p.populated;
            this.buildCursor = p.buildCursor;
            this.respawns = p.respawns;
            this.clears = p.clears;
            this.raidsSent = p.raidsSent;
            this.lastRaidTick = p.lastRaidTick;
            this.manual = p.manual;
        }
        if (trial.isPresent()) {
            Trial t = trial.get();
            this.challengeType = t.type;
            this.challengeState = t.state;
            this.challengeSince = t.since;
            this.challengeDeadline = t.deadline;
            this.challengeWave = t.wave;
            this.challengePlayer = t.player.orElse(null);
            this.challengeMobs.addAll(t.mobs);
            this.challengesDone.addAll(t.done);
            this.raidsRepelled = t.raidsRepelled;
        }
        if (closure.isPresent()) {
            Closure c = closure.get();
            this.collapseStart = c.collapseStart;
            this.collapseStage = c.stage;
            this.collapseCursor = c.cursor;
            this.sealedTick = c.sealedTick;
            this.successorId = c.successorId;
        }
        // Restores the saved order. The PLAYER_BLOCKS_CAP eviction runs only in addPlayerBlock,
        // not here.
        this.playerBlocks.addAll(playerBlocks);

        // без границ подземелье не построено — строить заново
        if (this.bounds == null) {
            // Without bounds there is nothing to stand in, so even a saved ACTIVE phase drops back
            // to DORMANT. The build cursor and the populated flag are reset so that building and
            // spawning start over. Counters such as kills are kept.
            this.phase = Phase.DORMANT;
            this.buildCursor = 0;
            this.populated = false;
        }
    }

    // --- проекции для сериализации ------------------------------------------

    /** Проекция геометрии. */
    public Geometry geometry() {
        // Turns null fields into empty optionals and snapshots each list with List.copyOf. Because
        // List.copyOf rejects null elements, the lists must never hold nulls or saving fails.
        return new Geometry(Optional.ofNullable(bounds), Optional.ofNullable(entrance),
                Optional.ofNullable(shaftBottom), facing,
                List.copyOf(rooms), List.copyOf(spawnPoints), List.copyOf(chestSpots),
                Optional.ofNullable(bossRoom), Optional.ofNullable(trialStone),
                List.copyOf(crumble), List.copyOf(floorKinds), List.copyOf(roomKinds),
                List.copyOf(ladderTops));
    }

    /** Проекция прогресса. */
    public Progress progress() {
        // A snapshot of the current counters, for the "progress" section. The lists are copied, so
        // later changes to the fields do not alter it.
        return new Progress(phase, builtTick, clearedTick, kills, mobsTotal, List.copyOf(chestsOpened),
                List.copyOf(discoveredBy), List.copyOf(mobs), Optional.ofNullable(boss), populated,
                buildCursor, respawns, clears, raidsSent, lastRaidTick, manual);
    }

    /** Проекция испытания. */
    public Trial trial() {
        // A snapshot for the "trial" section. The player is null when no one runs the trial and
        // becomes an empty optional.
        return new Trial(challengeType, challengeState, challengeSince, challengeDeadline, challengeWave,
                Optional.ofNullable(challengePlayer), List.copyOf(challengeMobs),
                List.copyOf(challengesDone), raidsRepelled);
    }

    /** Проекция обвала. */
    public Closure closure() {
        // Holds only scalars, so no copying is needed.
        return new Closure(collapseStart, collapseStage, collapseCursor, sealedTick, successorId);
    }

    /** Геометрия: границы, комнаты, точки. */
    public record Geometry(Optional<BoundingBox> bounds, Optional<BlockPos> entrance,
                           Optional<BlockPos> shaftBottom, String facing,
                           List<BoundingBox> rooms, List<BlockPos> spawnPoints, List<BlockPos> chestSpots,
                           Optional<BoundingBox> bossRoom, Optional<BlockPos> trialStone,
                           List<BlockPos> crumble, List<Integer> floorKinds, List<Integer> roomKinds,
                           List<BlockPos> ladderTops) {
        /**
         * Every key is optional: lists default to empty, single positions to absent, and facing to
         * "south", matching the field initialiser.
         */
        public static final Codec<Geometry> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                BoundingBox.CODEC.optionalFieldOf("bounds").forGetter(Geometry::bounds),
                BlockPos.CODEC.optionalFieldOf("entrance").forGetter(Geometry::entrance),
                BlockPos.CODEC.optionalFieldOf("shaft_bottom").forGetter(Geometry::shaftBottom),
                Codec.STRING.optionalFieldOf("facing", "south").forGetter(Geometry::facing),
                BoundingBox.CODEC.listOf().optionalFieldOf("rooms", List.of()).forGetter(Geometry::rooms),
                BlockPos.CODEC.listOf().optionalFieldOf("spawn_points", List.of()).forGetter(Geometry::spawnPoints),
                BlockPos.CODEC.listOf().optionalFieldOf("chest_spots", List.of()).forGetter(Geometry::chestSpots),
                BoundingBox.CODEC.optionalFieldOf("boss_room").forGetter(Geometry::bossRoom),
                BlockPos.CODEC.optionalFieldOf("trial_stone").forGetter(Geometry::trialStone),
                BlockPos.CODEC.listOf().optionalFieldOf("crumble", List.of()).forGetter(Geometry::crumble),
                Codec.INT.listOf().optionalFieldOf("floor_kinds", List.of()).forGetter(Geometry::floorKinds),
                Codec.INT.listOf().optionalFieldOf("room_kinds", List.of()).forGetter(Geometry::roomKinds),
                BlockPos.CODEC.listOf().optionalFieldOf("ladder_tops", List.of()).forGetter(Geometry::ladderTops)
        ).apply(inst, Geometry::new));
    }

    /** Прогресс: фаза, счётчики. */
    public record Progress(Phase phase, long builtTick, long clearedTick, int kills, int mobsTotal,
                           List<Integer> chestsOpened, List<UUID> discoveredBy, List<UUID> mobs,
                           Optional<UUID> boss, boolean populated, int buildCursor,
                           int respawns, int clears, int raidsSent, long lastRaidTick, boolean manual) {
        /**
         * The defaults mirror the field initialisers (DORMANT, -1 ticks, zero counters), so an
         * empty or partial progress section decodes like a new dungeon. UUIDs are read with the
         * game's lenient UUID codec.
         */
        public static final Codec<Progress> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                PHASE_CODEC.optionalFieldOf("phase", Phase.DORMANT).forGetter(Progress::phase),
                Codec.LONG.optionalFieldOf("built_tick", -1L).forGetter(Progress::builtTick),
                Codec.LONG.optionalFieldOf("cleared_tick", -1L).forGetter(Progress::clearedTick),
                Codec.INT.optionalFieldOf("kills", 0).forGetter(Progress::kills),
                Codec.INT.optionalFieldOf("mobs_total", 0).forGetter(Progress::mobsTotal),
                Codec.INT.listOf().optionalFieldOf("chests_opened", List.of()).forGetter(Progress::chestsOpened),
                UUIDUtil.LENIENT_CODEC.listOf().optionalFieldOf("discovered_by", List.of()).forGetter(Progress::discoveredBy),
                UUIDUtil.LENIENT_CODEC.listOf().optionalFieldOf("mobs", List.of()).forGetter(Progress::mobs),
                UUIDUtil.LENIENT_CODEC.optionalFieldOf("boss").forGetter(Progress::boss),
                Codec.BOOL.optionalFieldOf("populated", false).forGetter(Progress::populated),
                Codec.INT.optionalFieldOf("build_cursor", 0).forGetter(Progress::buildCursor),
                Codec.INT.optionalFieldOf("respawns", 0).forGetter(Progress::respawns),
                Codec.INT.optionalFieldOf("clears", 0).forGetter(Progress::clears),
                Codec.INT.optionalFieldOf("raids_sent", 0).forGetter(Progress::raidsSent),
                Codec.LONG.optionalFieldOf("last_raid_tick", -1L).forGetter(Progress::lastRaidTick),
                Codec.BOOL.optionalFieldOf("manual", false).forGetter(Progress::manual)
        ).apply(inst, Progress::new));
    }

    /** Испытание подземелья. */
    public record Trial(int type, int state, long since, long deadline, int wave,
                        Optional<UUID> player, List<UUID> mobs, List<Integer> done, int raidsRepelled) {
        /**
         * The defaults equal the values that clearChallenge sets, so an idle trial decodes back to
         * the idle state.
         */
        public static final Codec<Trial> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.INT.optionalFieldOf("type", 0).forGetter(Trial::type),
                Codec.INT.optionalFieldOf("state", 0).forGetter(Trial::state),
                Codec.LONG.optionalFieldOf("since", -1L).forGetter(Trial::since),
                Codec.LONG.optionalFieldOf("deadline", -1L).forGetter(Trial::deadline),
                Codec.INT.optionalFieldOf("wave", 0).forGetter(Trial::wave),
                UUIDUtil.LENIENT_CODEC.optionalFieldOf("player").forGetter(Trial::player),
                UUIDUtil.LENIENT_CODEC.listOf().optionalFieldOf("mobs", List.of()).forGetter(Trial::mobs),
                Codec.INT.listOf().optionalFieldOf("done", List.of()).forGetter(Trial::done),
                Codec.INT.optionalFieldOf("raids_repelled", 0).forGetter(Trial::raidsRepelled)
        ).apply(inst, Trial::new));
    }

    /** Обвал и погребение подземелья. */
    public record Closure(long collapseStart, int stage, int cursor, long sealedTick, int successorId) {
        /**
         * The defaults -1, 0, 0, -1 and 0 match the closure fields' initialisers.
         */
        public static final Codec<Closure> CODEC = RecordCodecBuilder.create(inst -> inst.group(
                Codec.LONG.optionalFieldOf("collapse_start", -1L).forGetter(Closure::collapseStart),
                Codec.INT.optionalFieldOf("stage", 0).forGetter(Closure::stage),
                Codec.INT.optionalFieldOf("cursor", 0).forGetter(Closure::cursor),
                Codec.LONG.optionalFieldOf("sealed_tick", -1L).forGetter(Closure::sealedTick),
                Codec.INT.optionalFieldOf("successor_id", 0).forGetter(Closure::successorId)
        ).apply(inst, Closure::new));
    }

    // --- вычисляемое --------------------------------------------------------

    public boolean isBuilt() {
        // BUILDING is not yet built and SEALED no longer is; only these three phases count.
        return phase == Phase.ACTIVE || phase == Phase.CLEARED || phase == Phase.COLLAPSING;
    }

    /** Занимает ли это подземелье слот? */
    public boolean occupiesSlot() {
        // Manual dungeons never take a slot, and a dungeon frees its slot once it starts
        // collapsing. For example, manual ACTIVE gives false, normal BUILDING gives true, and
        // normal COLLAPSING gives false.
        return !manual && phase != Phase.COLLAPSING && phase != Phase.SEALED;
    }

    public boolean isOpen() {
        // Unlike isBuilt, this is true for DORMANT and BUILDING too.
        return phase != Phase.COLLAPSING && phase != Phase.SEALED;
    }

    /** Поставлен ли блок игроком? */
    public boolean isPlayerPlaced(BlockPos pos) {
        // Keys are BlockPos.asLong values, the same packing used by add and remove. The isEmpty
        // check skips the hash lookup in the common case.
        return !playerBlocks.isEmpty() && playerBlocks.contains(pos.asLong());
    }

    /** Запомнить блок, поставленный игроком; сверх {@link #PLAYER_BLOCKS_CAP} вытесняется старейший. */
    public void addPlayerBlock(BlockPos pos) {
        // add returns false for a position already stored, so re-placing a known block neither
        // moves it to the end nor evicts anything. When the 513th distinct block arrives, the
        // first element in iteration order, which is the oldest insertion, is removed, bringing
        // the size back to 512.
        if (playerBlocks.add(pos.asLong()) && playerBlocks.size() > PLAYER_BLOCKS_CAP) {
            var it = playerBlocks.iterator();
            it.next();
            it.remove();
        }
    }

    /** Забыть блок, поставленный игроком. */
    public boolean removePlayerBlock(BlockPos pos) {
        // Returns true only if the position was recorded.
        return playerBlocks.remove(pos.asLong());
    }

    /** Лежит ли позиция внутри границ (с допуском {@code margin})? */
    public boolean contains(BlockPos pos, int margin) {
        // Returns false whenever bounds is null. A margin of 0 tests the box directly. Otherwise
        // the box grows by margin on every side, so with margin 1 an x-range of 0..10 accepts
        // -1..11.
        return bounds != null && (margin == 0 ? bounds.isInside(pos) : bounds.inflatedBy(margin).isInside(pos));
    }

    /** Внутри ли игрок: ниже уровня {@code origin} или на поверхности не дальше 5 блоков от него. */
    public boolean playerInside(BlockPos pos) {
        // Uses a one-block tolerance so that standing on the outer wall still counts.
        if (!contains(pos, 1)) return false;
        // With origin y = 64, any y of 62 or below is inside. At y = 63 and above, the horizontal
        // check below decides.
        if (pos.getY() < origin.getY() - 1) return true;
        // Chebyshev distance from the origin column. For example dx 5, dz 3 gives 5, which is
        // inside; dx 6 is outside.
        int dx = Math.abs(pos.getX() - origin.getX());
        int dz = Math.abs(pos.getZ() - origin.getZ());
        return Math.max(dx, dz) <= 5;
    }

    public BlockPos center() {
        // Falls back to the origin while no bounds exist.
        return bounds != null ? bounds.getCenter() : origin;
    }

    public Direction facingDir() {
        // Direction.byName gives null for unknown names. "up" and "down" are rejected too, so the
        // result is always horizontal.
        Direction d = Direction.byName(facing);
        return d != null && !d.getAxis().isVertical() ? d : Direction.SOUTH;
    }

    public MutableComponent displayName() {
        // The name comes from the kind's theme and the stored nameIndex, not from the id.
        return DungeonNames.name(kind.theme, nameIndex);
    }

    /** Локализованное имя типа. */
    public Component kindName() {
        // Uses the kind's translation key, so the text follows the client's language.
        return Component.translatable(kind.translationKey());
    }

    // --- испытание ----------------------------------------------------------

    public boolean challengeRunning() {
        // Both conditions are needed: state 1 with type 0 does not count as running.
        return challengeType != 0 && challengeState == 1;
    }

    /** Сбросить текущее испытание (список пройденных сохраняется). */
    public void clearChallenge() {
        // Resets to the same sentinels the trial codec uses as defaults. challengesDone and
        // raidsRepelled are left untouched.
        challengeType = 0;
        challengeState = 0;
        challengeSince = -1L;
        challengeDeadline = -1L;
        challengeWave = 0;
        challengePlayer = null;
        challengeMobs.clear();
    }

    // --- сундуки ------------------------------------------------------------

    /** Стоит ли сундук в зале босса? */
    public boolean isBossChest(int index) {
        // An out-of-range index, negative or at least chestSpots.size(), gives false instead of
        // throwing. With no boss room every chest gives false.
        return bossRoom != null && index >= 0 && index < chestSpots.size()
                && bossRoom.isInside(chestSpots.get(index));
    }

    /** Индекс первого сундука в зале босса или -1. */
    public int firstBossChest() {
        // Scans chestSpots in stored order and returns the first chest inside the boss room.
        for (int i = 0; i < chestSpots.size(); i++) {
            if (isBossChest(i)) return i;
        }
        return -1;
    }

    // --- этажи и комнаты ----------------------------------------------------

    /** Число этажей. */
    public int floors() {
        // Computed from kind and tier, not from floorKinds.size().
        return DungeonLayout.floors(kind, tier);
    }

    /** Вид этажа по номеру; вне списка — COMBAT. */
    public DungeonLayout.FloorKind floorKind(int floor) {
        // Negative or out-of-range floors give COMBAT. For example, with three stored kinds, floor
        // 3 gives COMBAT.
        return floor >= 0 && floor < floorKinds.size()
                ? DungeonLayout.FloorKind.byOrdinal(floorKinds.get(floor))
                : DungeonLayout.FloorKind.COMBAT;
    }

    /** Вид этажа в позиции. */
    public DungeonLayout.FloorKind floorKindAt(BlockPos pos) {
        // An empty list means every floor is COMBAT, so the position lookup is skipped.
        if (floorKinds.isEmpty()) return DungeonLayout.FloorKind.COMBAT;
        return floorKind(DungeonMobs.floorOf(this, pos));
    }

    /** Тип комнаты по индексу. */
    public DungeonLayout.RoomKind roomKind(int room) {
        // Stored kinds take priority over any geometric guess.
        if (room >= 0 && room < roomKinds.size()) {
            return DungeonLayout.RoomKind.byOrdinal(roomKinds.get(room));
        }
        // без сохранённого типа зал босса узнаём по границам
        return room >= 0 && room < rooms.size() && rooms.get(room).equals(bossRoom)
                ? DungeonLayout.RoomKind.BOSS
                : DungeonLayout.RoomKind.PLAIN;
    }

    /** Тип комнаты в позиции. */
    public DungeonLayout.RoomKind roomKindAt(BlockPos pos) {
        // With no stored kinds this returns PLAIN directly, so from here the bossRoom fallback in
        // roomKind runs only for indexes beyond roomKinds.
        if (roomKinds.isEmpty()) return DungeonLayout.RoomKind.PLAIN;
        return roomKind(DungeonMobs.roomIndex(this, pos));
    }

    /** Индекс первой комнаты данного типа или -1. */
    public int roomOfKind(DungeonLayout.RoomKind roomKind) {
        // Compares stored ordinals after unboxing. With roomKinds empty the result is -1 even when
        // a boss room exists.
        for (int i = 0; i < roomKinds.size(); i++) {
            if (roomKinds.get(i) == roomKind.ordinal()) return i;
        }
        return -1;
    }

    @Override
    public String toString() {
        // A log-friendly label with id, kind key, tier, origin and phase; it needs kind and origin
        // to be non-null.
        return "подземелье #" + id + " " + kind.key + " ст." + tier + " @" + origin.toShortString() + " [" + phase + "]";
    }
}
