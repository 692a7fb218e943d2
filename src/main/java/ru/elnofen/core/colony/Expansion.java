/*
 * Runs settler expansion: a colony searches a ring around itself for a village site, then sends a
 * party of its villagers, with cargo debited from its stock, to found a daughter village there.
 * Everything is driven from tick, which first restores saved caravans once, then cancels caravans
 * whose parent is gone, starts searches for eligible colonies and moves each caravan through the
 * SEARCH, MARCH and VIRTUAL phases. The static registries CARAVANS (one entry per parent id) and
 * SETTLERS (settler UUIDs of all caravans) are shared state that depart, onSettlerDied, clear and
 * restore keep in step. While a player is within watch range the party walks from waypoint to
 * waypoint; otherwise goVirtual turns members into snapshots and tickVirtual founds the village
 * once an estimated arrival tick passes. Each caravan ends in finishFounding or abort, and every
 * change to a departed caravan is written back through save, which leaves searches out.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.ai.behavior.CaravanBehavior;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Config;

/**
 * Расселение: колония ищет площадку в кольце вокруг себя, снаряжает караван поселенцев
 * с грузом и основывает там дочернюю деревню — пешком при игроке рядом, заочно без него.
 */
public final class Expansion {
    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private Expansion() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * работников в караване помимо вожака
     */
    public static final int SETTLER_WORKERS = 3;
    /**
     * пауза перед новой попыткой после неудачи
     */
    public static final long RETRY_TICKS = 6_000L;
    /**
     * шаг точек-ориентиров по пути (96 блоков)
     */
    public static final int WAYPOINT_STEP = 96;
    /**
     * кандидатов в первом круге поиска
     */
    public static final int MAX_CANDIDATES = 12;
    /**
     * кандидатов во втором, полном круге поиска
     */
    public static final int FULL_RING_CANDIDATES = 24;
    /**
     * сколько самых сухих кандидатов брать из выборки
     */
    private static final int OVERSAMPLE = 6;
    /**
     * Radius handed to SiteFinder.landScore when landFirst rates candidates.
     */
    private static final int LAND_PROBE_RADIUS = 40;
    /**
     * Lowest land score a candidate may have in landFirst; because candidates are scanned
     * best-first, the first one under this value ends the scan.
     */
    private static final int MIN_LAND_POINTS = 8;
    /**
     * игрок в этом радиусе от каравана или площадки — караван идёт пешком
     */
    public static final double WATCH_RADIUS = 192.0;
    /**
     * игрок ближе — телепортировать поселенцев нельзя
     */
    public static final double HOP_HIDE_RADIUS = 128.0;
    /**
     * At most one caravan per parent colony id; insertion order makes caravan() return the oldest
     * entry and makes tick visit caravans in a stable order.
     */
    private static final Map<Integer, Caravan> CARAVANS = new LinkedHashMap<>();
    /**
     * одновременно ищут площадку не больше стольких колоний
     */
    private static final int MAX_SEARCHES = 2;
    /**
     * ключ в stats: тик, раньше которого родитель не пробует снова
     */
    public static final String NEXT_TRY = "caravan_next";

    /**
     * ширина сектора, в котором чужая колония штрафует кандидата (60°)
     */
    private static final double SECTOR_ANGLE = Math.PI / 3.0;
    /**
     * разброс кандидатов внутри сектора
     */
    private static final double SECTOR_JITTER = Math.toRadians(20.0);
    /**
     * Multiplied by max² so the penalty is in the same units as the squared shell distance in
     * searchOrder; a candidate exactly in line with another colony gets 4·max², more than any
     * shell term, which stays below max².
     */
    private static final double SECTOR_PENALTY = 4.0;
    /**
     * лидер у ориентира = достиг
     */
    private static final double WAYPOINT_REACH = 16.0;
    /**
     * лидер у площадки = пришли
     */
    private static final double ARRIVE_LEADER = 8.0;
    /**
     * Every present settler within 12 blocks of the site means the whole party has arrived (see
     * allNear).
     */
    private static final double ARRIVE_ALL = 12.0;
    /**
     * отставших дальше этого подтягиваем прыжком
     */
    private static final double STRAGGLER_FAR = 64.0;
    /**
     * нет приближения к цели столько тиков — конвой застрял
     */
    private static final long NO_PROGRESS_TICKS = 600L;
    /**
     * The leader must get at least 8 blocks closer than its best recorded distance before the
     * stuck timer resets, so small back-and-forth moves do not count as progress.
     */
    private static final double PROGRESS_STEP = 8.0;
    /**
     * смещение ориентира при обходе и число обходов до прыжка
     */
    private static final int DETOUR_OFFSET = 48;
    /**
     * After three sideways detours without progress, stuck tries a hidden hop to the waypoint
     * instead.
     */
    private static final int MAX_DETOURS = 3;
    /**
     * после загрузки из сейва не уводим караван в заочный режим столько тиков
     */
    private static final long RESTORE_GRACE = 600L;
    /**
     * ждём загрузки площадки не дольше
     */
    private static final long LOAD_WAIT_TICKS = 300L;

    /**
     * Поселенцы всех караванов — чтобы {@link #isSettler} работал без перебора.
     */
    private static final Set<UUID> SETTLERS = new HashSet<>();
    /**
     * Set once by register so repeated calls do not subscribe the same listeners twice;
     * resetStatics leaves it as it is.
     */
    private static boolean registered;
    /**
     * Makes tick call restore exactly once after each resetStatics; isSettler also reads it to
     * decide whether saved data still needs checking.
     */
    private static boolean restored;
    private static final double NEWS_RADIUS = 256.0;

    /**
     * клетки 64×64, где площадка уже отвергнута сегодня
     */
    private static final Set<Long> REJECTED = new HashSet<>();
    /**
     * Day index that REJECTED belongs to; -1 makes the first addFiltered call clear the set.
     */
    private static int rejectedDay = -1;

    /**
     * Cargo targets per resource; spare caps each amount by what stays above the matching KEEP_
     * reserve.
     */
    private static final int CARGO_WOOD = 40;
    private static final int CARGO_FOOD = 30;
    private static final int CARGO_STONE = 10;
    // минимальная отправка, ниже — караван не снаряжают
    private static final int CARGO_MIN_WOOD = 10;
    /**
     * Together with KEEP_FOOD this means a parent needs at least 25 food, and at least 30 wood,
     * before a caravan can be loaded.
     */
    private static final int CARGO_MIN_FOOD = 10;
    /**
     * Stock left behind in the parent; only the amount above these reserves can go into cargo.
     */
    private static final int KEEP_WOOD = 20, KEEP_FOOD = 15, KEEP_STONE = 10;

    /**
     * Сброс статического состояния.
     */
    public static void resetStatics() {
        // Clearing restored makes the next tick reload caravans from saved data, and rejectedDay =
        // -1 makes the next addFiltered clear the rejection set again.
        CARAVANS.clear();
        SETTLERS.clear();
        REJECTED.clear();
        rejectedDay = -1;
        restored = false;
    }

    /**
     * первый из реестра
     */
    public static Caravan caravan() {
        // Returns the oldest caravan by insertion order, or null when none exists.
        return CARAVANS.isEmpty() ? null : CARAVANS.values().iterator().next();
    }

    /**
     * текущий караван конкретной колонии
     */
    public static Caravan caravan(ColonyState parent) {
        // A null parent gives null instead of a lookup failure.
        return parent == null ? null : CARAVANS.get(parent.id);
    }

    /**
     * Live view of the registry values: later additions and removals show through it, so callers
     * should not keep it across ticks.
     */
    public static Collection<Caravan> caravans() {
        return CARAVANS.values();
    }

    /**
     * Караван, в котором идёт этот поселенец, — или null, если он ничей.
     */
    private static Caravan caravanOf(UUID settler) {
        // Linear scan over all caravans; returns the first whose settler list holds the UUID.
        for (Caravan cv : CARAVANS.values()) {
            if (cv.settlers.contains(settler)) return cv;
        }
        return null;
    }

    /**
     * Поселенец ли житель. До восстановления караванов из сейва проверяет сохранённые данные.
     */
    public static boolean isSettler(WarVillager v) {
        // The in-memory set answers most calls; the saved-data fallback below is used only while
        // no caravan is in memory and restore has not yet run, which covers villagers whose
        // entities load before the first tick.
        if (!SETTLERS.isEmpty() && SETTLERS.contains(v.getUUID())) return true; // горячий путь
        if (!CARAVANS.isEmpty() || restored || !(v.level() instanceof ServerLevel sl)) return false;
        // караваны ещё не восстановлены — проверить сейв
        ColonySavedData d = ColonyManager.data(sl.getServer());
        // Checks both the single saved caravan field and the saved list, because restore reads
        // both.
        if (d.caravan != null && d.caravan.settlers().contains(v.getUUID())) return true;
        for (Saved s : d.caravans) {
            if (s.settlers().contains(v.getUUID())) return true;
        }
        return false;
    }

    /**
     * Вожак своего каравана.
     */
    public static boolean isLeader(WarVillager v) {
        // Relies only on in-memory caravans, so before restore has run it reports false even for a
        // saved leader.
        Caravan cv = caravanOf(v.getUUID());
        return cv != null && v.getUUID().equals(cv.leader);
    }

    /**
     * Точка, куда идёт партия (по поверхности), или null, если караван не в фазе MARCH.
     */
    private static BlockPos marchTarget(ServerLevel level, Caravan cv) {
        // The target is the detour if one is set, otherwise the current waypoint, then lifted to
        // the terrain surface when its chunk is loaded.
        if (cv == null || cv.phase != Phase.MARCH || cv.site == null) return null;
        return surface(level, cv.target());
    }

    /**
     * Есть ли не-наблюдатель в радиусе от точки.
     */
    public static boolean playerWithin(ServerLevel level, BlockPos pos, double radius) {
        // Compares squared distances to avoid a square root; distSqr also counts the height
        // difference, so the test is a sphere, not a column; spectators are ignored.
        double radiusSqr = radius * radius;
        for (ServerPlayer p : level.players()) {
            if (!p.isSpectator() && p.blockPosition().distSqr(pos) <= radiusSqr) return true;
        }
        return false;
    }

    /**
     * Верх рельефа под {@code pos}, если чанк загружен; иначе сама точка.
     */
    private static BlockPos surface(ServerLevel level, BlockPos pos) {
        // MOTION_BLOCKING_NO_LEAVES ignores leaves, so the returned height is on the ground under
        // trees rather than on the canopy; an unloaded point is returned unchanged.
        return ColonyManager.isLoaded(level, pos)
                ? new BlockPos(pos.getX(),
                level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        pos.getX(), pos.getZ()),
                pos.getZ())
                : pos;
    }

    /**
     * Караванная группа, в которой состоит житель (или null).
     */
    public static CaravanBehavior.Group groupOf(WarVillager v) {
        // isSettler is the cheap filter; a Group is built only while the caravan is in MARCH, so
        // searching, virtual or unknown caravans give null.
        if (!isSettler(v) || !(v.level() instanceof ServerLevel sl)) return null;
        Caravan cv = caravanOf(v.getUUID());
        BlockPos target = marchTarget(sl, cv); // null — караван не в марше
        return target == null ? null : new CaravanBehavior.Group(cv.leader, cv.settlers, target);
    }

    /**
     * Минимум живых жителей для расселения.
     */
    public static int minPopulation() {
        // The configured minimum cannot go below 4 living villagers.
        return Math.max(4, Config.settlerMinPopulation);
    }

    /**
     * Может ли колония отправить караван: населённая и с открытым исследованием.
     */
    public static boolean canFound(ServerLevel level, ColonyState parent) {
        // Requires both enough living members and the research returned by gate() to be active; a
        // null parent is never able to found.
        return parent != null
                && parent.alive() >= minPopulation()
                && parent.active(gate());
    }

    /**
     * Исследование, открывающее расселение.
     */
    public static Research gate() {
        // Looks the research up by name and falls back to EXPANSION when no research has that
        // name.
        Research r = Research.byName("SETTLERS");
        return r != null ? r : Research.EXPANSION;
    }

    /**
     * Записанная специализация колонии или, если её нет, — по биому.
     */
    public static Resource preferredResource(ColonyState colony) {
        // The "spec" stat stores ordinal + 1, so 0 means not set; any value outside
        // 1..values().length also falls back to the biome, e.g. a stored 2 selects values()[1].
        int recorded = colony.stat("spec");
        if (recorded > 0 && recorded <= Resource.values().length) return Resource.values()[recorded - 1];
        return byBiome(colony.villagerType);
    }

    /**
     * Специализация по типу жителей.
     */
    public static Resource byBiome(String villagerType) {
        // A null villager type is handled as plains, which lands in the FOOD default.
        return switch (villagerType == null ? "plains" : villagerType) {
            case "taiga", "jungle", "swamp" -> Resource.WOOD;
            case "desert", "snow" -> Resource.STONE;
            default -> Resource.FOOD; // остальные — еда
        };
    }

    /**
     * True when a village's specialization, recorded or from its biome, covers this building type;
     * non-villages and any resource beyond WOOD, STONE and FOOD match nothing.
     */
    public static boolean matches(ColonyState colony, BuildingType type) {
        if (colony == null || !colony.isVillage()) return false;
        return switch (preferredResource(colony)) {
            case WOOD -> type == BuildingType.LUMBER_CAMP || type == BuildingType.TREE_FARM;
            case STONE -> type == BuildingType.QUARRY || type == BuildingType.MINE;
            case FOOD -> type == BuildingType.FARM || type == BuildingType.ANIMAL_PEN;
            default -> false;
        };
    }

    /**
     * Registers the related subsystems first, then subscribes to colony events; the flag makes
     * later calls do nothing.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        Armory.register();
        Temper.register();
        Territory.register();
        // новая деревня без специализации получает её по биому
        ColonyEvents.subscribe(
                ColonyEvents.ColonyFounded.class,
                e -> {
                    ColonyState c = e.colony();
                    // Stores ordinal + 1, the same encoding preferredResource decodes; an existing
                    // non-zero spec is kept.
                    if (c.isVillage() && c.stat("spec") == 0)
                        c.stats.put("spec", byBiome(c.villagerType).ordinal() + 1);
                });
        // A sleeping or fallen colony loses only a search in progress; caravans already on the
        // road are dealt with in tick.
        ColonyEvents.subscribe(
                ColonyEvents.ColonySlept.class,
                e -> dropSearch(e.colony(), "колония уснула"));
        ColonyEvents.subscribe(
                ColonyEvents.ColonyFell.class,
                e -> dropSearch(e.colony(), "колония пала"));
        ColonyEvents.subscribe(
                ColonyEvents.MemberDied.class,
                e -> {
                    // без караванов не звать isSettler
                    if (CARAVANS.isEmpty() || !isSettler(e.villager())) return;
                    Level lv = e.villager().level();
                    if (lv instanceof ServerLevel sl) onSettlerDied(sl, e.villager().getUUID());
                });
    }

    /**
     * Погиб поселенец: убрать его из каравана и снимков, сбросить вожака, если это он.
     */
    private static void onSettlerDied(ServerLevel level, UUID uuid) {
        // Removes the dead settler from the settler list, the snapshots and SETTLERS; clearing the
        // leader makes the next tickMarch pick the first present member as leader. The change is
        // saved because the caravan is in the saved list.
        Caravan cv = caravanOf(uuid);
        if (cv == null) return;
        cv.settlers.remove(uuid);
        cv.snapshots.removeIf(s -> s.uuid().equals(uuid));
        SETTLERS.remove(uuid);
        if (uuid.equals(cv.leader)) cv.leader = null;
        save(level);
    }

    /**
     * Order per tick: restore once, count searches, cancel orphaned caravans, then give each
     * colony a turn starting at a random index.
     */
    public static void tick(ServerLevel level, List<ColonyState> colonies, long now) {
        // Restoring before counting makes restored caravans count toward the search and realm
        // limits in the same tick.
        if (!restored) {
            restored = true;
            restore(level, now);
        }
        // Only SEARCH caravans that have not yet found a site count toward MAX_SEARCHES; one
        // holding a found site does not block new searches.
        int searching = 0, moving = 0;
        for (Caravan cv : CARAVANS.values()) {
            if (cv.phase == Phase.SEARCH) {
                if (cv.best == null) searching++;
            } else moving++;
        }
        // колонии-родителя больше нет — караван отменяется
        for (Caravan cv : new ArrayList<>(CARAVANS.values())) {
            ColonyState p = ColonyManager.colony(level, cv.parentId);
            if (p != null && !p.destroyed) continue;
            LOGGER.info("elnofen: караван из колонии #{} отменён: столица недоступна", cv.parentId);
            if (cv.phase != Phase.SEARCH && p != null) {
                ColonyEvents.post(new ColonyEvents.CaravanLost(p, ColonyEvents.CaravanKind.SETTLERS,
                        null, cv.site != null ? cv.site.center() : p.altarPos, "aborted", cv.cargo()));
            }
            clear(level, cv);
        }
        int n = colonies.size();
        // Random start rotates which colonies get the limited search slots; e.g. with 5 colonies
        // and start 3 the order is 3, 4, 0, 1, 2.
        int start = n == 0 ? 0 : level.getRandom().nextInt(n);
        for (int i = 0; i < n; i++) {
            ColonyState parent = colonies.get((i + start) % n);
            Caravan cv = CARAVANS.get(parent.id);
            if (cv == null) {
                // Cheap checks run before canExpand and startSearch; each successful start raises
                // searching, so no more than MAX_SEARCHES searches without a site exist at once.
                if (searching < MAX_SEARCHES
                        && ColonyManager.realmSize(level, parent) < Balance.maxColonies()
                        && now >= nextTryTick(parent)
                        && canExpand(level, parent, colonies, now)
                        && startSearch(level, parent, now)) searching++;
                continue;
            }
            // Reaching the realm limit aborts a caravan in any phase, returning its settlers and
            // cargo to the parent.
            if (ColonyManager.realmSize(level, parent) >= Balance.maxColonies()) {
                abort(level, parent, cv, "лимит колоний");
                continue;
            }
            switch (cv.phase) {
                case SEARCH -> {
                    // A colony that fell asleep mid-search loses the search instead of being
                    // evaluated.
                    if (parent.asleep) {
                        dropSearch(parent, "колония уснула");
                        break;
                    }
                    tickSearch(level, parent, cv, now);
                }
                case MARCH -> tickMarch(level, parent, cv, now);
                case VIRTUAL -> tickVirtual(level, parent, cv, now);
            }
        }
    }

    /**
     * Быстрый прогон поиска и марша.
     */
    public static void tickSearchFast(ServerLevel level, long now) {
        // Extra pass that only advances searches and marching caravans; it skips virtual caravans
        // and the realm limit, which tick handles.
        if (CARAVANS.isEmpty()) return;
        // Iterates a copy because dropSearch may remove the current entry.
        for (Caravan cv : new ArrayList<>(CARAVANS.values())) {
            if (cv.phase == Phase.SEARCH) {
                ColonyState p = ColonyManager.colony(level, cv.parentId);
                if (p == null || p.asleep || p.destroyed) {
                    dropSearch(p, "столица недоступна");
                    continue;
                }
                tickSearch(level, p, cv, now);
            } else if (cv.phase == Phase.MARCH) {
                tickMarchFast(level, cv, now);
            }
        }
    }

    /**
     * Стоит ли этой колонии сейчас искать площадку.
     */
    private static boolean canExpand(
            ServerLevel level, ColonyState c, List<ColonyState> colonies, long now) {
        // Conditions run from cheapest to costliest; a colony at war, on alarm, asleep or
        // destroyed never starts a search.
        if (c.asleep || c.destroyed || c.warActive() || c.alarmActive(now)) return false;
        if (ColonyManager.realmSize(level, c) >= Balance.maxColonies() || !canFound(level, c)) return false;
        if (!level.isBrightOutside() || !ColonyManager.isLoaded(level, c.altarPos)) return false;
        // caravan_half is the half-day index (now / 12000) of the last departure; e.g. last 10
        // with an interval of 4 half-days allows a new search from half-day 14.
        int last = c.stat("caravan_half"), half = (int) (now / 12_000L);
        if (last != 0 && half < last + intervalHalfDays(c)) return false;
        // Missing hands or cargo is reported and postpones the next try by 2400 ticks instead of
        // starting a search that could not depart.
        String lack = lack(level, c);
        if (lack != null) {
            noteLack(level, c, lack, now);
            retryLater(c, now + 2_400L);
            return false;
        }
        return true;
    }

    /**
     * Outer radius of the search ring: the configured village maximum passed through
     * WorldEdge.townReach.
     */
    public static int maxDistance(ServerLevel level) {
        return WorldEdge.townReach(level, Balance.villageMaxDistance());
    }

    public static int minDistance(ServerLevel level, int maxDist) {
        // Inner radius is 70% of the outer one, capped by the configured minimum and never below
        // 96; e.g. max 1000 with a configured minimum of 800 gives min(800, 700) = 700.
        return Math.max(96, Math.min(Balance.villageMinDistance(), maxDist * 7 / 10));
    }

    /**
     * Builds the ring description used in search log lines, noting when the world edge shrank the
     * ring.
     */
    public static String describeReach(ServerLevel level) {
        int maxDist = maxDistance(level);
        int minDist = minDistance(level, maxDist);
        String edge = maxDist < Balance.villageMaxDistance()
                ? " (край мира ужал кольцо с "
                + Balance.villageMinDistance() + ".." + Balance.villageMaxDistance() + ")"
                : "";
        return "кольцо " + minDist + ".." + maxDist + " блоков от родителя"
                + edge
                + ", промежуток между колониями " + (int) spacing(level);
    }

    // интервал между караванами в полуднях; с исследованием вдвое чаще
    private static int intervalHalfDays(ColonyState colony) {
        // Configured days turn into half-days, at least 2; with the gate research active the value
        // is halved, e.g. 3 days gives 6 half-days, then 3.
        int halfDays = Math.max(1, Config.settlerIntervalDays) * 2;
        if (colony.active(gate())) halfDays = Math.max(1, halfDays / 2);
        return halfDays;
    }

    public static long nextAllowedTick(ColonyState colony) {
        // Converts the recorded half-day plus the interval back to ticks; a colony that never sent
        // a caravan may go at tick 0.
        int last = colony.stat("caravan_half");
        return last <= 0 ? 0L : (last + intervalHalfDays(colony)) * 12_000L;
    }

    public static long nextTryTick(ColonyState colony) {
        // Never negative, and 0 for a null colony or an unset stat.
        return colony == null ? 0L : Math.max(0L, colony.stat(NEXT_TRY));
    }

    private static void retryLater(ColonyState colony, long tick) {
        // Stats hold ints, so ticks beyond Integer.MAX_VALUE saturate at that value.
        colony.stats.put(NEXT_TRY, (int) Math.min(Integer.MAX_VALUE, tick));
    }

    /**
     * Чего не хватает для каравана: "hands", "cargo" или null.
     */
    @Nullable
    private static String lack(ServerLevel level, ColonyState parent) {
        // Asks for the full, non-forced crew; a missing crew is reported before missing cargo.
        Crew crew = crew(level, parent, false);
        if (crew == null) return "hands";
        return !hasCargo(parent) ? "cargo" : null;
    }

    /**
     * Сообщить о нехватке не чаще раза в игровой день.
     */
    private static void noteLack(ServerLevel level, ColonyState parent, String lack, long now) {
        // Adding 1 keeps day 0 distinct from the stat's unset value 0, so the first report on day
        // 0 is not suppressed.
        int day = (int) (now / 24_000L) + 1;
        if (parent.stat("caravan_lack_day") == day) return;
        parent.stats.put("caravan_lack_day", day);
        LOGGER.info("elnofen: {} готова к каравану поселенцев, но {} (дерева {}, еды {})",
                parent,
                "hands".equals(lack) ? "некого послать" : "нечем снарядить",
                parent.get(Resource.WOOD),
                parent.get(Resource.FOOD));
        // The cargo message quotes the totals needed, reserve plus minimum cargo: 30 wood and 25
        // food.
        var text = "hands".equals(lack)
                ? Component.translatable("elnofen.news.caravan.lack.hands", parent.displayName())
                : Component.translatable("elnofen.news.caravan.lack.cargo",
                parent.displayName(), KEEP_WOOD + CARGO_MIN_WOOD, KEEP_FOOD + CARGO_MIN_FOOD);
        News.announceInterested(level, parent, "caravan_lack", text, 0, null);
    }

    /**
     * Запустить поиск немедленно, без кулдауна; null — успех, иначе причина отказа.
     */
    @Nullable
    public static String forceSearch(ServerLevel level, ColonyState parent, long now) {
        // Skips the cooldown and every canExpand check such as population, research, daylight and
        // limits; marking the caravan forced lets depart accept a smaller crew, no cargo and a
        // failed canFound.
        if (parent == null || parent.destroyed || parent.altarPos == null) return "колонии нет";
        if (CARAVANS.containsKey(parent.id)) return "караван уже собирается или в пути";
        tryNow(parent);
        if (!startSearch(level, parent, now)) return "площадок в кольце нет";
        CARAVANS.get(parent.id).forced = true;
        return null;
    }

    public static void tryNow(ColonyState colony) {
        if (colony == null) return;
        colony.stats.remove("caravan_half");
        colony.stats.remove(NEXT_TRY);
    }

    private static float angleDiffUnused() {
        return 0f;
    }

    /**
     * Angle at from between the directions to (ax, az) and (bx, bz), in 0..π.
     */
    private static double angleBetween(BlockPos from, int ax, int az, int bx, int bz) {
        return angleDiff(Math.atan2(az - from.getZ(), ax - from.getX()),
                Math.atan2(bz - from.getZ(), bx - from.getX()));
    }

    /**
     * Наименьшая разница углов, 0..π.
     */
    private static double angleDiff(double a, double b) {
        // Example: a = 3.0 and b = -3.0 give d = 6.0, which is more than π, so the result is 2π -
        // 6 ≈ 0.283.
        double d = Math.abs(a - b) % (Math.PI * 2.0);
        return d > Math.PI ? Math.PI * 2.0 - d : d;
    }

    /**
     * Ключ клетки 64×64 для кандидата.
     */
    private static long cell(SiteFinder.Candidate c) {
        // The arithmetic shift floors each coordinate to its 64-block cell, negatives included; z
        // is masked to 32 bits so its sign does not spill into the x half, e.g. x 130, z -1 gives
        // cells 2 and -1, key 0x00000002FFFFFFFF.
        return ((long) (c.x() >> 6) << 32) | ((long) (c.z() >> 6) & 0xFFFFFFFFL);
    }

    /**
     * Минимальный промежуток между площадками караванов.
     */
    public static double spacing(ServerLevel level) {
        // Configured village minimum clamped to 96..1200; when the world edge is active it is
        // further limited to 3/4 of the reach, but not below 96.
        double floor = Math.max(96.0, Math.min(Balance.villageMinDistance(), 1200));
        return WorldEdge.active(level)
                ? Math.max(96.0, Math.min(floor, maxDistance(level) * 0.75))
                : floor;
    }

    /**
     * Кандидат слишком близко к существующей колонии или к площадке другого каравана.
     */
    private static boolean tooClose(ServerLevel level, SiteFinder.Candidate c, int minDist) {
        // Two tests: each existing colony's altar against the per-kind Territory spacing, raised
        // to the ring minimum for the capital, and each other caravan's chosen site against
        // spacing(level).
        double min = spacing(level);
        for (ColonyState other : ColonyManager.colonies(level)) {
            double spacing = Territory.spacing(level, ColonyState.Kind.VILLAGE, other.kind);
            if (other.isCapital()) spacing = Math.max(spacing, minDist);
            double dx = other.altarPos.getX() - c.x(), dz = other.altarPos.getZ() - c.z();
            if (dx * dx + dz * dz < spacing * spacing) return true;
        }
        for (Caravan cv : CARAVANS.values()) {
            if (cv.site == null) continue;
            double dx = cv.site.center().getX() - c.x(), dz = cv.site.center().getZ() - c.z();
            if (dx * dx + dz * dz < min * min) return true;
        }
        return false;
    }

    /**
     * Кандидаты в двух самых свободных от чужих колоний секторах кольца.
     */
    private static List<SiteFinder.Candidate> sectorCandidates(
            ServerLevel level, ColonyState parent, int min, int max) {
        // Bearings are measured from the capital, or from the parent when there is no capital, so
        // other colonies spread around the whole realm rather than around this parent.
        RandomSource rnd = level.getRandom();
        ColonyState capital = ColonyManager.capital(level);
        BlockPos territoryOrigin = capital != null && capital.altarPos != null ? capital.altarPos : parent.altarPos;
        List<Double> blocked = new ArrayList<>();
        // азимуты чужих колоний и площадок других караванов от столицы
        for (ColonyState other : ColonyManager.colonies(level))
            if (other.altarPos != null && !other.destroyed && other.id != parent.id && !other.altarPos.equals(territoryOrigin))
                blocked.add(Math.atan2(other.altarPos.getZ() - territoryOrigin.getZ(), other.altarPos.getX() - territoryOrigin.getX()));
        for (Caravan cv : CARAVANS.values())
            if (cv.parentId != parent.id && cv.site != null)
                blocked.add(Math.atan2(cv.site.center().getZ() - territoryOrigin.getZ(), cv.site.center().getX() - territoryOrigin.getX()));
        // The ring is split into 12 sectors of 30° starting at a random basis; each sector is
        // rated by how far, in angle, its mid-ring point lies from the nearest blocked bearing.
        int secs = 12;
        double seg = (Math.PI * 2.0) / secs;
        double basis = rnd.nextDouble() * Math.PI * 2.0;
        double meanDist = (min + max) / 2.0;
        double[] distances = new double[secs];
        for (int i = 0; i < secs; i++) {
            double a = basis + seg * i;
            double dx = parent.altarPos.getX() + Math.cos(a) * meanDist - territoryOrigin.getX();
            double dz = parent.altarPos.getZ() + Math.sin(a) * meanDist - territoryOrigin.getZ();
            double bearing = Math.atan2(dz, dx);
            // Starts just above π, the largest angleDiff, so any blocked bearing lowers it; the
            // random part ranks sectors randomly when nothing is blocked.
            double clearance = Math.PI + rnd.nextDouble();
            for (double other : blocked)
                clearance = Math.min(clearance, angleDiff(bearing, other));
            distances[i] = clearance;
        }
        int best = 0;
        for (int i = 1; i < secs; i++) {
            if (distances[i] > distances[best]) best = i;
        }
        // Starts second at an index other than best so the two chosen sectors always differ.
        int second = best == 0 ? 1 : 0;
        for (int i = 0; i < secs; i++) {
            if (i != best && distances[i] > distances[second]) second = i;
        }
        List<SiteFinder.Candidate> result = new ArrayList<>();
        // 36 random points are drawn in each of the two chosen sectors within ±20° of the sector
        // angle, and landFirst keeps up to OVERSAMPLE of each.
        for (int ring : new int[] {best, second}) {
            List<SiteFinder.Candidate> ringResult = new ArrayList<>();
            for (int i = 0; i < 36; i++) {
                double a = basis + seg * ring + (rnd.nextDouble() * 2.0 - 1.0) * SECTOR_JITTER;
                // Distance is uniform over min..max inclusive; e.g. min 700 and max 1000 give 700
                // to 1000.
                int d = min + rnd.nextInt(Math.max(1, max - min + 1));
                ringResult.add(new SiteFinder.Candidate(
                        parent.altarPos.getX() + Mth.floor(Math.cos(a) * d),
                        parent.altarPos.getZ() + Mth.floor(Math.sin(a) * d)));
            }
            result.addAll(landFirst(level, ringResult, OVERSAMPLE));
        }
        return result;
    }

    /**
     * Самые сухие кандидаты по быстрой оценке суши, не ниже порога.
     */
    private static List<SiteFinder.Candidate> landFirst(
            ServerLevel level, List<SiteFinder.Candidate> pool, int want) {
        List<SiteFinder.Candidate> shuffled = new ArrayList<>(pool);
        // Each land score is computed once and cached, because the comparator would otherwise
        // probe the world on every comparison.
        Map<SiteFinder.Candidate, Integer> score = new HashMap<>();
        for (SiteFinder.Candidate c : pool)
            score.put(c, SiteFinder.landScore(level, c.x(), c.z(), LAND_PROBE_RADIUS));
        // Sorted by negated score, so the highest land score comes first.
        shuffled.sort(Comparator.comparingInt(c -> -score.get(c)));
        List<SiteFinder.Candidate> probes = new ArrayList<>();
        for (SiteFinder.Candidate c : shuffled) {
            if (probes.size() >= want) break;
            if (score.get(c) < MIN_LAND_POINTS) break; // по убыванию — дальше только хуже
            probes.add(c);
        }
        return probes;
    }

    /**
     * Начать поиск площадки: собрать кандидатов и завести караван в фазе SEARCH.
     */
    private static boolean startSearch(
            ServerLevel level, ColonyState parent, long now) {
        // Sector candidates come first; only when none survive filtering does the search fall back
        // to SiteFinder.candidates over the whole ring.
        int max = maxDistance(level), min = minDistance(level, max);
        Caravan cv = new Caravan(parent.id, now);
        cv.min = min;
        cv.max = max;
        addFiltered(level, cv, sectorCandidates(level, parent, min, max), min);
        if (cv.candidates.isEmpty())
            addFiltered(level, cv, SiteFinder.candidates(parent.altarPos, level.getRandom(), min, max), min);
        if (cv.candidates.isEmpty()) {
            // A failed start postpones the next try by 6000 to 11999 ticks, so colonies do not
            // retry together.
            retryLater(parent, now + RETRY_TICKS + level.getRandom().nextInt(6_000));
            LOGGER.info("elnofen: {} — площадок для деревни нет ({})", parent, describeReach(level));
            return false;
        }
        // Candidates are sorted once so tickSearch can walk them by index; the caravan is
        // registered only when at least one candidate exists.
        cv.candidates.sort(Comparator.comparingDouble(c -> searchOrder(level, parent, c, min, max)));
        CARAVANS.put(parent.id, cv);
        LOGGER.info("elnofen: {} ищет площадку для деревни ({} кандидатов, {})",
                parent, cv.candidates.size(), describeReach(level));
        return true;
    }

    private static void addFiltered(
            ServerLevel level, Caravan cv, List<SiteFinder.Candidate> candidates, int min) {
        // The first round keeps at most MAX_CANDIDATES.
        addFiltered(level, cv, candidates, min, MAX_CANDIDATES);
    }

    /**
     * Добавить кандидатов внутри мира, не слишком близких и не отвергнутых сегодня.
     */
    private static void addFiltered(
            ServerLevel level, Caravan cv, List<SiteFinder.Candidate> candidates, int min, int want) {
        // Rejections last one overworld day; a new day clears the set before filtering.
        int day = (int) (level.getOverworldClockTime() / 24_000L);
        if (day != rejectedDay) {
            rejectedDay = day;
            REJECTED.clear();
        }
        for (SiteFinder.Candidate c : candidates) {
            if (cv.candidates.size() >= want) break;
            // Points closer than 160 blocks to the world edge, too close to colonies or sites, or
            // in a cell rejected today are skipped; earlier list entries win once want is reached.
            if (WorldEdge.inside(level, c.x(), c.z(), 160) && !tooClose(level, c, min) && !REJECTED.contains(cell(c)))
                cv.candidates.add(c);
        }
    }

    /**
     * Порядок проверки: загруженные сначала, ближе к 3/4 кольца лучше, штраф за чужой сектор.
     */
    private static double searchOrder(
            ServerLevel level, ColonyState parent, SiteFinder.Candidate c, int min, int max) {
        // The y of 64 does not matter because only horizontal distance is used.
        BlockPos p = new BlockPos(c.x(), 64, c.z());
        double dist = Math.sqrt(horizontal(p, parent.altarPos));
        // Prefers candidates near 3/4 of the ring; e.g. min 700 and max 1000 give a target of 925,
        // and a candidate at 800 scores 125² = 15625.
        double target = min + (max - min) * 0.75;
        double shell = Math.abs(dist - target);
        // The 1e12 offset puts unloaded candidates after loaded ones as long as the shell and
        // penalty terms stay below it.
        return (SiteFinder.isLoaded(level, c) ? 0.0 : 1e12) + shell * shell + sectorPenalty(level, c, max);
    }

    /**
     * Штраф кандидату, лежащему от столицы в одном секторе с другой колонией.
     */
    private static double sectorPenalty(ServerLevel level, SiteFinder.Candidate candidate, int max) {
        // Penalty is the largest over other colonies within 60° of the candidate as seen from the
        // capital; e.g. 15° gives width 0.75 and a penalty of 3·max².
        ColonyState capital = ColonyManager.capital(level);
        if (capital == null || capital.altarPos == null) return 0.0;
        double penalty = 0.0;
        for (ColonyState other : ColonyManager.colonies(level)) {
            if (other.altarPos == null || other.destroyed || other.id == capital.id) continue;
            double angle = angleBetween(capital.altarPos, candidate.x(), candidate.z(), other.altarPos.getX(), other.altarPos.getZ());
            if (angle >= SECTOR_ANGLE) continue;
            double width = 1.0 - angle / SECTOR_ANGLE;
            penalty = Math.max(penalty, width * SECTOR_PENALTY * max * max);
        }
        return penalty;
    }

    /**
     * Ранг площадки: очки плюс бонус за удалённость в пределах кольца.
     */
    private static double rank(SiteFinder.Site site, ColonyState parent, Caravan cv) {
        // Adds up to 30 points by position in the ring; e.g. min 700, max 1000 and distance 850
        // give 0.5, so +15; Math.max guards a zero-width ring.
        double dist = Math.sqrt(horizontal(site.center(), parent.altarPos));
        return site.score() + 30.0 * Mth.clamp((dist - cv.min) / Math.max(1.0, cv.max - cv.min), 0.0, 1.0);
    }

    /**
     * Шаг поиска: оценить следующего кандидата, по окончании списка — выйти, второй круг или сдаться.
     */
    private static void tickSearch(ServerLevel level, ColonyState parent, Caravan cv, long now) {
        // holdUntil is set by hold while a found site waits for crew or cargo.
        if (cv.holdUntil > now) return;
        // The one-day limit applies only while no site has been found; a caravan holding a site is
        // limited by hold's count instead.
        if (cv.best == null && now - cv.startTick > 24_000L) {
            LOGGER.info("elnofen: {} искала площадку для деревни больше суток (оценено {}) — поиск сброшен",
                    parent, cv.evaluated);
            CARAVANS.remove(parent.id);
            retryLater(parent, now + RETRY_TICKS);
            return;
        }
        if (cv.index < cv.candidates.size()) {
            SiteFinder.Candidate candidate = cv.candidates.get(cv.index);
            // For an unloaded candidate, the first tick requests the load and stamps pendingSince;
            // after LOAD_WAIT_TICKS without loading the candidate is skipped unevaluated.
            if (!SiteFinder.isLoaded(level, candidate)) {
                // чанки не загружены — запросить и ждать, потом пропустить
                if (cv.pendingSince < 0L) {
                    SiteFinder.requestLoad(level, candidate);
                    cv.pendingSince = now;
                } else if (now - cv.pendingSince > LOAD_WAIT_TICKS) {
                    cv.index++;
                    cv.pendingSince = -1L;
                }
                return;
            }
            // Evaluates only when the tick budget allows, or when 200 ticks have passed since the
            // last evaluation, so a busy server cannot stall the search.
            if (!TickBudget.take(600) && now - cv.lastEval < 200L) return;
            cv.lastEval = now;
            cv.index++;
            cv.pendingSince = -1L;
            cv.evaluated++;
            SiteFinder.Site site = SiteFinder.evaluate(level, candidate);
            if (site == null) {
                // SiteFinder.lastReject holds the reason of the failed evaluate; counts are kept
                // for the final log, and the cell is skipped by every search for the rest of the
                // day.
                cv.rejects.merge(SiteFinder.lastReject, 1, Integer::sum);
                REJECTED.add(cell(candidate));
            } else {
                double rank = rank(site, parent, cv);
                // Forested sites compete for best, others only for fallback.
                if (site.forested()) {
                    if (cv.best == null || rank > cv.bestRank) {
                        cv.best = site;
                        cv.bestRank = rank;
                    }
                } else if (cv.fallback == null || rank > cv.fallbackRank) {
                    cv.fallback = site;
                    cv.fallbackRank = rank;
                }
            }
        }
        // Once the list is exhausted: depart with the best forested site; else take the fallback
        // if it has at least 6 logs or this is the second pass; else try a second pass once; else
        // give up.
        if (cv.index >= cv.candidates.size()) {
            if (cv.best != null) {
                depart(level, parent, cv, now);
            } else if (cv.fallback != null && (cv.fallback.logs() >= 6 || cv.pass >= 1)) {
                LOGGER.info("elnofen: {} не нашла лесной площадки для деревни, берёт безлесную (брёвен {})",
                        parent, cv.fallback.logs());
                cv.best = cv.fallback;
                depart(level, parent, cv, now);
            } else if (cv.pass == 0 && secondPass(level, parent, cv)) {
                LOGGER.info("elnofen: {} не нашла площадку в свободных секторах (оценено {}), второй круг по всем направлениям ({} кандидатов)",
                        parent, cv.evaluated, cv.candidates.size());
            } else {
                LOGGER.info("elnofen: {} не нашла площадку для деревни (оценено {} площадок за {} круга, отказы: {})",
                        parent, cv.evaluated, cv.pass + 1, cv.rejects);
                CARAVANS.remove(parent.id);
                retryLater(parent, now + RETRY_TICKS + level.getRandom().nextInt(6_000));
            }
        }
    }

    /**
     * Второй круг: кандидаты по всему кольцу.
     */
    private static boolean secondPass(ServerLevel level, ColonyState parent, Caravan cv) {
        // best and fallback from the first pass are kept, so a fallback found then can still be
        // taken at the end of the second pass.
        cv.pass = 1;
        cv.candidates.clear();
        cv.index = 0;
        cv.pendingSince = -1L;
        List<SiteFinder.Candidate> ring = new ArrayList<>();
        for (int i = 0; i < OVERSAMPLE; i++)
            ring.addAll(SiteFinder.candidates(parent.altarPos, level.getRandom(), cv.min, cv.max));
        addFiltered(level, cv, landFirst(level, ring, FULL_RING_CANDIDATES), cv.min, FULL_RING_CANDIDATES);
        return !cv.candidates.isEmpty();
    }

    /**
     * Leader and workers chosen for one departure.
     */
    private record Crew(WarVillager leader, List<WarVillager> workers) {
    }

    /**
     * Один караван: поиск площадки, затем марш или заочный путь.
     */
    public static final class Caravan {
        /**
         * Created in SEARCH by startSearch or rebuilt by restore; owned by CARAVANS and read by
         * the behaviour code through the public fields.
         */
        Caravan(int parentId, long startTick) {
            this.parentId = parentId;
            this.startTick = startTick;
        }

        public final int parentId;
        public Phase phase = Phase.SEARCH;
        public final List<UUID> settlers = new ArrayList<>();
        public UUID leader;

        // ── подбор ──────────────────────────────────────────────
        public final List<SiteFinder.Candidate> candidates = new ArrayList<>();
        /**
         * index points at the next candidate to evaluate; pass is 0 for the sector round and 1 for
         * the full ring.
         */
        public int index;
        int pass,
                evaluated;
        /**
         * best is the site chosen to depart for, fallback the best treeless site, and site the
         * destination fixed at departure.
         */
        public SiteFinder.Site best, fallback, site;
        /**
         * -1 means no chunk load is outstanding for the current candidate.
         */
        public long pendingSince = -1L;
        public final long startTick;
        public long marchStart;
        /**
         * Ring bounds fixed at search start; rank and secondPass use them.
         */
        int min,
                max;
        double bestRank,
                fallbackRank;

        // ── путь ────────────────────────────────────────────────
        public final List<BlockPos> waypoints = new ArrayList<>();
        /**
         * Index into waypoints; the last entry is the site center.
         */
        public int waypoint;
        /**
         * Temporary sideways target set by stuck; target() prefers it over the waypoint until
         * advance clears it.
         */
        BlockPos detour;
        int detours;
        long progressTick;
        /**
         * Best leader distance to the target since the last reset; MAX_VALUE makes the first
         * measurement count as progress.
         */
        double progressDist = Double.MAX_VALUE;
        public final List<MemberSnapshot> snapshots = new ArrayList<>();
        /**
         * Walking ticks allowed: past half of it at the site the party may arrive without
         * everyone, past all of it the party hops or is aborted.
         */
        public long budget;
        /**
         * -1 until goVirtual sets the arrival tick.
         */
        public long virtualArriveTick = -1L;
        /**
         * siteLoadSince times the wait for the site chunk in VIRTUAL; restoredTick opens the grace
         * period after loading from the save.
         */
        long siteLoadSince = -1L, restoredTick = -1L;

        // груз каравана — вычтен из запасов родителя при выходе
        final Map<Resource, Integer> cargo = new EnumMap<>(Resource.class);
        /**
         * holdUntil pauses the search after hold; lastEval lets an evaluation through when the
         * tick budget is short; holds counts waits.
         */
        long holdUntil = -1L,
                lastEval = -1L;
        int holds;
        /**
         * запущен принудительно
         */
        boolean forced;
        /**
         * причины отказа площадкам (диагностика)
         */
        final Map<String, Integer> rejects = new HashMap<>();

        /**
         * Needs waypoints to be filled, which happens only at departure or restore.
         */
        BlockPos target() {
            return detour != null ? detour : waypoints.get(waypoint);
        }

        /**
         * True only without a detour and on the final waypoint, so tickMarchFast stops advancing
         * there.
         */
        boolean atLastWaypoint() {
            return detour == null && waypoint >= waypoints.size() - 1;
        }

        /**
         * Immutable copy for events, so listeners cannot change the caravan's cargo.
         */
        public Map<Resource, Integer> cargo() {
            return Map.copyOf(cargo);
        }

        public BlockPos destination() {
            return site != null ? site.center() : null;
        }

        /**
         * One-line status for diagnostics; travel time and cargo are shown only after departure.
         */
        public String describe(long now) {
            return "#" + parentId + ": " + phase + ", поселенцев " + settlers.size()
                    + (site != null ? ", к " + site.center().toShortString() : "")
                    + (phase != Phase.SEARCH
                    ? ", в пути " + (now - marchStart) + " тиков, груз: " + cargoText(cargo)
                    : "");
        }
    }

    /**
     * SEARCH is never saved; MARCH has live entities walking; VIRTUAL has only snapshots until the
     * arrival tick.
     */
    public enum Phase {
        SEARCH, MARCH, VIRTUAL
    }

    /**
     * Хватает ли запасов на минимальный груз.
     */
    private static boolean hasCargo(ColonyState parent) {
        // Stone is not required; only wood and food must each yield at least 10 above the reserve.
        return spare(parent, Resource.WOOD, CARGO_WOOD, KEEP_WOOD) >= CARGO_MIN_WOOD
                && spare(parent, Resource.FOOD, CARGO_FOOD, KEEP_FOOD) >= CARGO_MIN_FOOD;
    }

    /**
     * Собрать груз и вычесть его из запасов. Нечем ехать — возвращает null.
     */
    @Nullable
    private static Map<Resource, Integer> loadCargo(ColonyState parent) {
        // Stone is taken only with MASONRY active; the returned map holds what was actually
        // debited.
        if (!hasCargo(parent)) return null;
        Map<Resource, Integer> cargo = new EnumMap<>(Resource.class);
        take(parent, cargo, Resource.WOOD, CARGO_WOOD, KEEP_WOOD);
        take(parent, cargo, Resource.FOOD, CARGO_FOOD, KEEP_FOOD);
        if (parent.active(Research.MASONRY))
            take(parent, cargo, Resource.STONE, CARGO_STONE, KEEP_STONE);
        return cargo;
    }

    private static int spare(ColonyState parent, Resource res, int want, int keep) {
        // Example: 45 wood, want 40, keep 20 gives min(40, 25) = 25; 15 wood gives 0.
        return Math.min(want, Math.max(0, parent.get(res) - keep));
    }

    private static void take(ColonyState parent, Map<Resource, Integer> cargo, Resource res,
                             int want, int keep) {
        // Only the amount Economy.debit reports is put into cargo, and nothing when it reports 0.
        int n = spare(parent, res, want, keep);
        if (n <= 0) return;
        // в груз идёт ровно списанное
        int taken = Economy.debit(parent, res, n, "caravan");
        if (taken > 0) cargo.put(res, taken);
    }

    private static String cargoText(Map<Resource, Integer> cargo) {
        // Joins entries as "n key"; EnumMap iterates in declaration order; an empty map gives the
        // "empty" text.
        StringBuilder sb = new StringBuilder();
        cargo.forEach(
                (res, n) ->
                        sb.append(sb.isEmpty() ? "" : ", ").append(n).append(' ').append(res.key));
        return sb.isEmpty() ? "пусто" : sb.toString();
    }

    /**
     * Отряд: строитель-вожак и {@link #SETTLER_WORKERS} здоровых свободных работников
     * (при принудительном запуске хватает одного).
     */
    @Nullable
    private static Crew crew(ServerLevel level, ColonyState parent, boolean forced) {
        // Skips panicking, retreating, leading, wounded below half health, raiding or
        // mission-bound members; the first builder found becomes leader; war party, scout,
        // lookout, trader and healer jobs stay home.
        List<WarVillager> soldiers = new ArrayList<>();
        WarVillager builder = null;
        for (WarVillager v : ColonyManager.get().aliveMembers(level, parent)) {
            Job job = v.getJob();
            if (v.isPanicking()
                    || v.isRetreating()
                    || v.isLeader()
                    || v.getHealth() < v.getMaxHealth() * 0.5F
                    || Feud.isRaider(v)
                    || Relations.onMission(v)) continue;
            if (job == Job.BUILDER) {
                if (builder == null) builder = v;
                continue;
            }
            if (job.isWarParty()
                    || job == Job.SCOUT
                    || job == Job.LOOKOUT
                    || job == Job.TRADER
                    || job == Job.HEALER) continue;
            soldiers.add(v);
        }
        // нет строителя — вожаком становится лишний работник
        if (builder == null && soldiers.size() > (forced ? 1 : SETTLER_WORKERS)) builder = soldiers.remove(soldiers.size() - 1);
        if (builder == null || soldiers.size() < (forced ? 1 : SETTLER_WORKERS)) return null;
        // Normal runs take the first 3 workers; forced runs take up to 3, at least 1.
        return new Crew(builder, soldiers.subList(0, forced ? Math.min(SETTLER_WORKERS, soldiers.size()) : SETTLER_WORKERS));
    }

    /**
     * Площадка найдена, но снарядить нечем — ждать; после нескольких попыток отпустить площадку.
     */
    private static void hold(
            ServerLevel level, ColonyState parent, Caravan cv, long now, String lack) {
        // Waits 2400 ticks at a time; the seventh call releases the site, removes the caravan and
        // postpones the next try.
        cv.holds++;
        if (cv.holds > 6) {
            LOGGER.info(
                    "elnofen: {} так и не снарядила караван к {} — площадка отпущена",
                    parent,
                    cv.best.center().toShortString());
            CARAVANS.remove(parent.id);
            retryLater(parent, now + 2_400L);
        } else cv.holdUntil = now + 2_400L;
        noteLack(level, parent, lack, now);
    }

    /**
     * Выход в путь: собрать отряд и груз, перевести караван в фазу MARCH.
     */
    private static void depart(ServerLevel level, ColonyState parent, Caravan cv, long now) {
        // Checks run in order: crew, then canFound unless forced, then cargo; a forced caravan
        // with no spare stock leaves with empty cargo.
        Crew crew = crew(level, parent, cv.forced);
        if (crew == null) {
            LOGGER.info("elnofen: {} нашла площадку у {}, но некого послать (нужно 3 свободных работника и вожак) — площадка ждёт, повтор через 2 минуты",
                    parent, cv.best.center().toShortString());
            hold(level, parent, cv, now, "hands");
            return;
        }
        if (!cv.forced && !canFound(level, parent)) {
            LOGGER.info("elnofen: {} не может снарядить караван поселенцев (исследование/эпоха/население)", parent);
            CARAVANS.remove(parent.id);
            retryLater(parent, now + 2_400L);
            return;
        }
        Map<Resource, Integer> cargo = loadCargo(parent);
        if (cargo == null && cv.forced) cargo = new EnumMap<>(Resource.class);
        if (cargo == null) {
            LOGGER.info("elnofen: {} нашла площадку у {}, но нечем снарядить караван (дерева {}, еды {}; нужно {} и {}) — площадка ждёт, повтор через 2 минуты",
                    parent,
                    cv.best.center().toShortString(),
                    parent.get(Resource.WOOD),
                    parent.get(Resource.FOOD),
                    KEEP_WOOD + CARGO_MIN_WOOD,
                    KEEP_FOOD + CARGO_MIN_FOOD);
            hold(level, parent, cv, now, "cargo");
            return;
        }

        WarVillager leader = crew.leader();
        cv.cargo.putAll(cargo);
        cv.site = cv.best;
        cv.leader = leader.getUUID();
        // The leader goes first in members, which puts it first in settlers and snapshots.
        List<WarVillager> members = new ArrayList<>(crew.workers());
        members.add(0, leader);
        for (WarVillager v : members) {
            cv.settlers.add(v.getUUID());
            // Each snapshot merges the parent's roster progress so the settler keeps it if the
            // party later goes virtual or is aborted.
            cv.snapshots.add(MemberSnapshot.of(v).mergeProgress(parent.roster.get(v.getUUID())));
            // Removing members from the parent means the parent no longer counts them as its own
            // while they travel.
            parent.members.remove(v.getUUID());
            v.setMood(v == leader ? Mood.STAR : Mood.HOUSE, 80);
        }
        // Drops the parent's cached list of living members so the departed villagers leave it at
        // once.
        ColonyManager.get().runtime(parent).invalidateAlive();
        SETTLERS.addAll(cv.settlers);
        cv.phase = Phase.MARCH;
        cv.marchStart = now;
        cv.progressTick = now;
        // Waypoints are rebuilt the same way by restore, so a saved waypoint index keeps its
        // meaning.
        cv.waypoints.addAll(polyline(parent.altarPos, cv.site.center()));
        int dist = (int) Math.sqrt(horizontal(parent.altarPos, cv.site.center()));
        cv.budget = marchBudget(parent, dist);
        // Recording the departure half-day starts the interval canExpand checks.
        parent.stats.put("caravan_half", (int) (now / 12_000L));
        parent.stat("caravans", 1);
        // Saved at once so a restart during the march restores the caravan.
        save(level);
        ColonyManager.get().taunt(level, parent, "caravan", leader, 0L);
        LOGGER.info("elnofen: караван из {} вышел к {} (очки {}, {} блоков, {} точек, бюджет {} тиков, груз: {})",
                parent, cv.site.center().toShortString(), cv.site.score(), dist, cv.waypoints.size(), cv.budget,
                cargoText(cv.cargo));
        ColonyEvents.post(new ColonyEvents.CaravanDeparted(parent,
                ColonyEvents.CaravanKind.SETTLERS, null, cv.site.center(), dist,
                travelEstimate(parent, dist), cv.cargo(), members.size()));
    }

    // бюджет марша в тиках; «Дальние дороги» дают 4/3
    private static long marchBudget(ColonyState parent, double dist) {
        // Example: 900 blocks give 12000 + 18000 = 30000 ticks, or 40000 with FAR_ROADS.
        long base = 12_000L + 20L * (long) dist;
        return parent != null && parent.active(Research.FAR_ROADS) ? base * 4 / 3 : base;
    }

    // оценка времени заочного пути; «Дальние дороги» сокращают до 4/5
    private static long travelEstimate(ColonyState parent, double dist) {
        // About 5 ticks per block with a 600-tick floor; e.g. 900 blocks give 4500 ticks, or 3600
        // with FAR_ROADS.
        long base = Math.max(600L, (long) (dist / 4.0 * 20.0));
        return parent != null && parent.active(Research.FAR_ROADS) ? base * 4 / 5 : base;
    }

    private static List<BlockPos> polyline(BlockPos from, BlockPos to) {
        List<BlockPos> out = new ArrayList<>();
        // One leg per 96 blocks, rounded up, at least 1; e.g. 250 blocks give 3 legs with points
        // at 1/3 and 2/3 plus the site.
        int legs = Math.max(1, Mth.ceil(Math.sqrt(horizontal(from, to)) / WAYPOINT_STEP));
        // Intermediate points use integer division and y 64; their height is corrected by surface
        // when used as a target.
        for (int i = 1; i < legs; i++)
            out.add(new BlockPos(from.getX() + (to.getX() - from.getX()) * i / legs,
                    64,
                    from.getZ() + (to.getZ() - from.getZ()) * i / legs));
        out.add(to); // последняя точка — сама площадка
        return out;
    }

    /**
     * Быстрое обслуживание марша: держать чанки под поселенцами и у цели, двигать ориентир.
     */
    private static void tickMarchFast(ServerLevel level, Caravan cv, long now) {
        // Adds a radius-3 ticket around each living settler so the party stays loaded, and a probe
        // ticket at the target so its terrain is ready.
        WarVillager leader = null;
        for (UUID id : cv.settlers) {
            if (!(level.getEntity(id) instanceof WarVillager v) || !v.isAlive()) continue;
            level.getChunkSource()
                    .addTicketWithRadius(
                            TicketType.PORTAL, ChunkPos.containing(v.blockPosition()), 3);
            if (id.equals(cv.leader)) leader = v;
        }
        BlockPos target = cv.target();
        level.getChunkSource()
                .addTicketWithRadius(
                        WarPlatform.probeTicket(), ChunkPos.containing(target), 2);
        // The leader within 16 blocks advances the waypoint, except on the final one, where
        // tickMarch handles arrival.
        if (leader != null
                && !cv.atLastWaypoint()
                && horizontal(leader.blockPosition(), target) <= WAYPOINT_REACH * WAYPOINT_REACH)
            advance(level, cv, now);
    }

    // ── марш ───────────────────────────────────────────────────

    private static List<WarVillager> present(ServerLevel level, Caravan cv) {
        // Settlers whose entities are loaded and alive; dead or unloaded UUIDs are left out.
        List<WarVillager> out = new ArrayList<>();
        for (UUID id : cv.settlers)
            if (level.getEntity(id) instanceof WarVillager v && v.isAlive()) out.add(v);
        return out;
    }

    /**
     * Null when the leader is absent or unset, so tickMarch then appoints the first present
     * member.
     */
    @Nullable
    private static WarVillager leaderOf(List<WarVillager> present, Caravan cv) {
        for (WarVillager v : present)
            if (v.getUUID().equals(cv.leader)) return v;
        return null;
    }

    /**
     * Игрок рядом с площадкой или с кем-то из каравана.
     */
    private static boolean watched(ServerLevel level, List<WarVillager> present, BlockPos site) {
        // Either the site or any present member within 192 blocks of a player keeps the caravan
        // walking.
        if (playerWithin(level, site, WATCH_RADIUS)) return true;
        for (WarVillager v : present) {
            if (playerWithin(level, v.blockPosition(), WATCH_RADIUS)) return true;
        }
        return false;
    }

    /**
     * Никто из игроков не видит поселенцев вблизи.
     */
    private static boolean hidden(ServerLevel level, List<WarVillager> present) {
        // The hop radius of 128 is smaller than the watch radius, so a caravan can be watched yet
        // still hop unseen.
        for (WarVillager v : present) {
            if (playerWithin(level, v.blockPosition(), HOP_HIDE_RADIUS)) return false;
        }
        return true;
    }

    private static void tickMarch(
            ServerLevel level, ColonyState parent, Caravan cv, long now) {
        // With every settler dead the caravan is aborted and the next try postponed by
        // RETRY_TICKS.
        if (cv.settlers.isEmpty()) {
            abort(level, parent, cv, "поселенцы погибли");
            retryLater(parent, now + RETRY_TICKS);
            return;
        }
        List<WarVillager> present = present(level, cv);
        if (present.isEmpty()) {
            // сразу после восстановления сущности могут ещё не загрузиться
            if (cv.restoredTick >= 0L && now - cv.restoredTick < RESTORE_GRACE) return;
            goVirtual(level, parent, cv, present, now, "поселенцы вне загруженных чанков");
            return;
        }
        WarVillager leader = leaderOf(present, cv);
        // A replacement leader is saved so the choice survives a restart.
        if (leader == null) {
            leader = present.get(0);
            cv.leader = leader.getUUID();
            save(level);
        }
        BlockPos site = cv.site.center();
        if (!watched(level, present, site)) {
            goVirtual(level, parent, cv, present, now, "игрок далеко от каравана и площадки");
            return;
        }

        long elapsed = now - cv.marchStart;
        BlockPos leaderPos = leader.blockPosition(),
                target = cv.target();
        double toTarget = Math.sqrt(horizontal(leaderPos, target));
        // нет продвижения — обход или прыжок
        if (toTarget + PROGRESS_STEP < cv.progressDist) {
            cv.progressDist = toTarget;
            cv.progressTick = now;
        } else if (now - cv.progressTick > NO_PROGRESS_TICKS) stuck(level, cv, present, leaderPos, now);
        // Squared distance; 4096 is 64², so within 64 blocks a ticket keeps the site chunks loaded
        // for arrival.
        double toSite = horizontal(leaderPos, site);
        if (toSite <= 4096.0)
            level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, ChunkPos.containing(site), 3);
        // Within 8 blocks of the site, unseen stragglers are pulled in; arrival waits for everyone
        // unless half the budget is gone.
        if (toSite <= ARRIVE_LEADER * ARRIVE_LEADER) {
            if (!allNear(present, site) && hidden(level, present)) gather(level, present, site);
            if (allNear(present, site) || elapsed > cv.budget / 2) arrive(level, parent, cv, present, now);
            return;
        }
        // бюджет вышел: на глазах игрока — отмена, иначе прыжок к площадке
        if (elapsed > cv.budget) {
            if (hidden(level, present)) {
                if (hop(level, present, site))
                    LOGGER.info(
                            "elnofen: караван из {} выбился из бюджета ({} тиков) — прыжок к площадке",
                            parent, elapsed);
            } else {
                abort(level, parent, cv, "караван не дошёл");
                retryLater(parent, now + RETRY_TICKS);
            }
        }
    }

    private static boolean allNear(List<WarVillager> present, BlockPos site) {
        for (WarVillager v : present)
            if (horizontal(v.blockPosition(), site) > ARRIVE_ALL * ARRIVE_ALL) return false;
        return true;
    }

    private static void advance(ServerLevel level, Caravan cv, long now) {
        // Clamped so the index never passes the site; clearing the detour and the progress record
        // gives the new target a fresh stuck timer.
        cv.waypoint = Math.min(cv.waypoint + 1, cv.waypoints.size() - 1);
        cv.detour = null;
        cv.detours = 0;
        cv.progressDist = Double.MAX_VALUE;
        cv.progressTick = now;
        save(level);
    }

    /**
     * Застряли: сначала обходы вбок от ориентира, потом — незаметный прыжок к нему.
     */
    private static void stuck(
            ServerLevel level, Caravan cv, List<WarVillager> present, BlockPos leaderPos, long now) {
        // Each call resets the progress timer, so a new detour or hop is tried at most once per
        // NO_PROGRESS_TICKS.
        cv.progressTick = now;
        cv.progressDist = Double.MAX_VALUE;
        BlockPos base = cv.waypoints.get(cv.waypoint);
        if (cv.detours < MAX_DETOURS) {
            // Detours sit 48 blocks to the side of the waypoint, perpendicular to
            // leader-to-waypoint; e.g. leader (0,0) and waypoint (100,0) give (100,48), then
            // (100,-48).
            double dx = base.getX() - leaderPos.getX(), dz = base.getZ() - leaderPos.getZ();
            double length = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
            int side = cv.detours % 2 == 0 ? DETOUR_OFFSET : -DETOUR_OFFSET;
            cv.detour = new BlockPos(
                    base.getX() + Mth.floor(-dz / length * side),
                    64,
                    base.getZ() + Mth.floor(dx / length * side));
            cv.detours++;
            LOGGER.info(
                    "elnofen: караван застрял у {} — обход #{} через {}",
                    leaderPos.toShortString(),
                    cv.detours,
                    cv.detour.toShortString());
            return;
        }
        // With all detours used, a hop to the waypoint happens only when no player is near; if it
        // fails, detours stay at the limit and the hop is retried on the next stall.
        if (!hidden(level, present) || !hop(level, present, base)) return;
        cv.detour = null;
        cv.detours = 0;
        LOGGER.info(
                "elnofen: караван застрял у {} — прыжок к точке {} ({} поселенцев)",
                leaderPos.toShortString(),
                base.toShortString(),
                present.size());
    }

    /**
     * Подтянуть далеко отставших к площадке прыжком.
     */
    private static void gather(
            ServerLevel level, List<WarVillager> present, BlockPos site) {
        // Only settlers more than 64 blocks from the site are moved; those closer keep walking.
        List<WarVillager> stragglers = new ArrayList<>();
        for (WarVillager v : present)
            if (horizontal(v.blockPosition(), site) > STRAGGLER_FAR * STRAGGLER_FAR)
                stragglers.add(v);
        if (stragglers.isEmpty()) return;
        hop(level, stragglers, site);
    }

    /**
     * Телепортировать группу на поверхность у точки, если рядом нет игрока и чанк загружен.
     */
    private static boolean hop(
            ServerLevel level, List<WarVillager> group, BlockPos dest) {
        // A player near the destination blocks the hop; an unloaded destination gets a probe
        // ticket and reports failure so the caller retries later.
        if (playerWithin(level, dest, HOP_HIDE_RADIUS)) return false;
        if (!ColonyManager.isLoaded(level, dest)) {
            // запросить загрузку и попробовать позже
            level.getChunkSource()
                    .addTicketWithRadius(
                            WarPlatform.probeTicket(), ChunkPos.containing(dest), 2);
            return false;
        }
        // A radius-3 ticket at the destination keeps the arriving villagers loaded.
        level.getChunkSource().addTicketWithRadius(TicketType.PORTAL, ChunkPos.containing(dest), 3);
        BlockPos top = surface(level, dest);
        for (int i = 0; i < group.size(); i++) {
            WarVillager v = group.get(i);
            // Clearing the walk target and navigation stops them heading back to their old target
            // after teleporting.
            v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            v.getNavigation().stop();
            // расставить сеткой по два в ряд
            v.teleportTo(
                    top.getX() + 0.5 + (i % 2) * 1.5,
                    top.getY(),
                    top.getZ() + 0.5 + (i / 2) * 1.5);
        }
        return true;
    }

    /**
     * Квадрат горизонтального расстояния.
     */
    private static double horizontal(BlockPos a, BlockPos b) {
        // Squared result; callers take the square root when they need blocks.
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Перевести караван в заочный путь: поселенцев — в снимки, сущности убрать.
     */
    private static void goVirtual(
            ServerLevel level,
            ColonyState parent,
            Caravan cv,
            List<WarVillager> present,
            long now,
            String reason) {
        // Remaining distance is measured from the leader's position when the leader is present,
        // otherwise from the current waypoint.
        BlockPos from = cv.waypoints.get(cv.waypoint);
        for (WarVillager v : present) {
            if (v.getUUID().equals(cv.leader)) from = v.blockPosition();
            // Any older snapshot of the same villager is replaced so the list holds one per
            // member.
            cv.snapshots.removeIf(s -> s.uuid().equals(v.getUUID()));
            cv.snapshots.add(
                    MemberSnapshot.of(v).mergeProgress(parent.roster.get(v.getUUID())));
            // добычу в снимок не взять — сдать родителю
            if (v.lootCount() > 0) v.stashLoot(parent);
            v.releaseWorldEffects(level);
            // The entity is removed; from here the settler exists only as a snapshot until the
            // village is founded or the caravan is aborted.
            v.discard();
        }
        double remaining = Math.sqrt(horizontal(from, cv.site.center()));
        long travel = travelEstimate(parent, remaining);
        // бюджет уже вышел — прибытие сразу
        cv.virtualArriveTick = (now - cv.marchStart) > cv.budget ? now : now + travel;
        cv.phase = Phase.VIRTUAL;
        save(level);
        LOGGER.info(
                "elnofen: караван из {} идёт заочно ({}): {} снимков, осталось {} блоков, прибытие через {} тиков",
                parent,
                reason,
                cv.snapshots.size(),
                (int) remaining,
                cv.virtualArriveTick - now);
    }

    private static void tickVirtual(
            ServerLevel level, ColonyState parent, Caravan cv, long now) {
        // Waits for the arrival tick, then for the site chunk, requesting it once and waiting up
        // to LOAD_WAIT_TICKS before founding anyway.
        if (now < cv.virtualArriveTick) return;
        BlockPos site = cv.site.center();
        if (!ColonyManager.isLoaded(level, site)) {
            // площадка не загружена — запросить и немного подождать
            if (cv.siteLoadSince < 0L) {
                SiteFinder.requestLoad(
                        level, new SiteFinder.Candidate(site.getX(), site.getZ()));
                cv.siteLoadSince = now;
                return;
            }
            if (now - cv.siteLoadSince < LOAD_WAIT_TICKS) return;
        }
        // Snapshot count is the number of arrivals, so topUp adds villagers when fewer than two
        // remain.
        ColonyState child = ColonyManager.get()
                .foundVillageAt(
                        level,
                        parent,
                        cv.site,
                        topUp(cv.snapshots.size()));
        if (child == null) {
            abort(level, parent, cv, "не удалось основать деревню");
            retryLater(parent, now + RETRY_TICKS);
            return;
        }
        // Every snapshot joins the new village's dormant list with its colony id rewritten.
        for (MemberSnapshot snapshot : cv.snapshots) child.dormant.add(snapshot.withColony(child.id));
        finishFounding(level, parent, cv, child, cv.snapshots.size(), now, "заочно", true);
    }

    /**
     * Сколько жителей добавить новой деревне, если дошло меньше двух.
     */
    private static int topUp(int arrived) {
        // Example: 0 arrived gives 4, 1 gives 3, 2 or more give 0.
        return arrived < 2 ? 4 - arrived : 0;
    }

    private static void arrive(
            ServerLevel level,
            ColonyState parent,
            Caravan cv,
            List<WarVillager> present,
            long now) {
        // An unloaded site makes arrive return; tickMarch calls it again on a later tick.
        if (!ColonyManager.isLoaded(level, cv.site.center()))
            return;
        ColonyState child = ColonyManager.get()
                .foundVillageAt(
                        level,
                        parent,
                        cv.site,
                        topUp(present.size()));
        if (child == null) {
            abort(level, parent, cv, "не удалось основать деревню");
            retryLater(parent, now + RETRY_TICKS);
            return;
        }
        ColonyManager manager = ColonyManager.get();
        // Present walkers join the new village; jobs and gear are then applied to all its living
        // members, topped-up villagers included.
        for (WarVillager v : present) {
            v.setColonyId(child.id);
            child.addMember(v.getUUID());
            v.setMood(Mood.PARTY, 80);
        }
        manager.runtime(child).invalidateAlive();
        JobAssigner.assign(child, manager.aliveMembers(level, child), now);
        for (WarVillager v : manager.aliveMembers(level, child)) v.applyGear(child);
        finishFounding(level, parent, cv, child, present.size(), now, "ногами", false);
    }

    /**
     * Общее завершение: специализация, груз новой деревне, лог, событие.
     */
    private static void finishFounding(
            ServerLevel level,
            ColonyState parent,
            Caravan cv,
            ColonyState child,
            int settlers,
            long now,
            String how,
            boolean virtual) {
        // специализация — по своему биому, не по родительскому
        child.stats.put("spec", byBiome(child.villagerType).ordinal() + 1);
        // delivered records only what Economy.credit actually added, for the log and the event.
        Map<Resource, Integer> delivered = new EnumMap<>(Resource.class);
        if (!cv.cargo.isEmpty()) {
            // привезённый груз заменяет стартовый запас деревни
            child.set(Resource.WOOD, Math.max(0, child.get(Resource.WOOD) - CARGO_WOOD));
            child.set(Resource.FOOD, Math.max(0, child.get(Resource.FOOD) - CARGO_FOOD));
            cv.cargo.forEach((res, n) -> {
                int added = Economy.credit(child, res, n, "convoy");
                if (added > 0) delivered.put(res, added);
            });
        }
        LOGGER.info(
                "elnofen: караван из {} основал деревню {} ({} поселенцев, {}, {} тиков в пути, груз: {})",
                parent,
                child,
                settlers,
                how,
                now - cv.marchStart,
                cargoText(delivered));
        // Clearing removes the caravan and its settler UUIDs and saves; the parent then waits 2400
        // ticks before trying again.
        clear(level, cv);
        retryLater(parent, now + 2_400L);
        ColonyEvents.post(new ColonyEvents.CaravanArrived(parent,
                ColonyEvents.CaravanKind.SETTLERS, child, child.altarPos, delivered,
                settlers, virtual));
    }

    /**
     * Отмена каравана: поселенцы и груз возвращаются родителю.
     */
    private static void abort(
            ServerLevel level, ColonyState parent, Caravan cv, String reason) {
        int dormant = 0;
        // A search has no settlers yet, so only departed caravans look up present entities.
        List<WarVillager> present = cv.phase == Phase.SEARCH ? List.of() : present(level, cv);

        Set<UUID> seen = new HashSet<>();
        for (WarVillager v : present) {
            seen.add(v.getUUID());
            // без игрока рядом — в спящий список родителя
            if (!playerWithin(level, v.blockPosition(), HOP_HIDE_RADIUS)) {
                Simulation.absorb(level, parent, v);
                dormant++;
                continue;
            }
            parent.addMember(v.getUUID());
        }
        int returned = present.size();
        // поселенцы, оставшиеся только снимками, тоже возвращаются спящими
        for (MemberSnapshot s : cv.snapshots) {
            // Snapshot-only settlers return dormant, each replacing any dormant entry with the
            // same UUID; dead settlers were removed from settlers and are skipped.
            if (seen.contains(s.uuid()) || !cv.settlers.contains(s.uuid())) continue;
            parent.dormant.removeIf(x -> x.uuid().equals(s.uuid()));
            parent.dormant.add(s.withColony(parent.id));
            dormant++;
            returned++;
        }
        ColonyManager.get().runtime(parent).invalidateAlive();
        Map<Resource, Integer> lost = Map.of();
        // Cargo goes back to the parent only if at least one settler returned; otherwise it is
        // reported as lost.
        if (!cv.cargo.isEmpty()) {
            // груз возвращается, только если кто-то вернулся
            if (returned > 0) cv.cargo.forEach((res, n) -> Economy.credit(parent, res, n, "convoy"));
            else lost = cv.cargo();
        }
        LOGGER.info("elnofen: караван из {} отменён ({}): {} поселенцев вернулись, из них {} в спящий список, груз {}",
                parent, reason, cv.settlers.size(), dormant,
                lost.isEmpty() ? "возвращён" : "потерян: " + cargoText(lost));
        // Phase and site are read before clear so the event can be built afterwards.
        boolean marched = cv.phase != Phase.SEARCH;
        BlockPos here = cv.site != null ? cv.site.center() : parent.altarPos;
        clear(level, cv);
        // отмена поиска до выхода событием не считается
        if (marched)
            ColonyEvents.post(new ColonyEvents.CaravanLost(parent,
                    ColonyEvents.CaravanKind.SETTLERS, null, here,
                    switch (reason) {
                        case "поселенцы погибли" -> "perished";
                        case "караван не дошёл" -> "timeout";
                        default -> "aborted";
                    },
                    lost));
    }

    /**
     * Прервать поиск площадки (только фаза SEARCH).
     */
    private static void dropSearch(ColonyState parent, String reason) {
        // Affects only searches; they are never saved and have no settlers, so no save or SETTLERS
        // change is needed.
        if (parent == null) return;
        Caravan cv = CARAVANS.get(parent.id);
        if (cv == null || cv.phase != Phase.SEARCH) return;
        LOGGER.info("elnofen: поиск площадки колонии #{} прерван: {}", cv.parentId, reason);
        CARAVANS.remove(parent.id);
    }

    private static void clear(ServerLevel level, Caravan cv) {
        // Removes the caravan and its settler UUIDs, then saves, so the caravan is gone from both
        // memory and saved data.
        CARAVANS.remove(cv.parentId);
        SETTLERS.removeAll(cv.settlers);
        save(level);
    }

    /**
     * Сохранить караваны в пути; поиск не сохраняется.
     */
    private static void save(ServerLevel level) {
        // The saved list is rebuilt from scratch on every call; only departed caravans with a site
        // are written.
        ColonySavedData data = ColonyManager.data(level.getServer());
        data.caravans.clear();
        data.caravan = null; // старое поле одиночного каравана
        for (Caravan cv : CARAVANS.values()) {
            if (cv.phase == Phase.SEARCH || cv.site == null) continue;
            data.caravans.add(
                    new Saved(
                            cv.parentId,
                            List.copyOf(cv.settlers),
                            Optional.ofNullable(cv.leader),
                            cv.site.center(),
                            cv.site.groundY(),
                            cv.site.score(),
                            cv.site.logs(),
                            cv.marchStart,
                            cv.waypoint,
                            cv.phase == Phase.VIRTUAL,
                            cv.virtualArriveTick,
                            List.copyOf(cv.snapshots),
                            cargoKeys(cv.cargo)));
        }
        data.setDirty();
        ColonyManager.markDirty(level);
    }

    private static Map<String, Integer> cargoKeys(Map<Resource, Integer> cargo) {
        // Resources are stored by their string key; restore turns them back with Resource.byKey.
        Map<String, Integer> out = new HashMap<>();
        cargo.forEach((res, n) -> out.put(res.key, n));
        return out;
    }

    /**
     * Восстановить караваны из сейва; негодные записи сбросить.
     */
    private static void restore(ServerLevel level, long now) {
        // The single saved field goes first, so for a parent present in both, the list entry is
        // dropped as a duplicate.
        ColonySavedData data = ColonyManager.data(level.getServer());
        List<Saved> from = new ArrayList<>(data.caravans);
        if (data.caravan != null) from.add(0, data.caravan);
        if (from.isEmpty()) return;
        boolean reserialize = false;
        for (Saved saved : from) {
            ColonyState parent = ColonyManager.colony(level, saved.parentId());
            // Entries with a missing or destroyed parent, no settlers, or a parent that already
            // has a caravan are dropped and the save is rewritten.
            if (parent == null || parent.destroyed || saved.settlers().isEmpty() || CARAVANS.containsKey(parent.id)) {
                LOGGER.info("elnofen: сохранённый караван из колонии #{} сброшен (колонии нет, поселенцев нет или караван уже есть)", saved.parentId());
                reserialize = true;
                continue;
            }
            Caravan cv = new Caravan(saved.parentId(), saved.marchStart());
            cv.site = new SiteFinder.Site(saved.center(), saved.groundY(), saved.score(), saved.logs());
            cv.best = cv.site;
            cv.settlers.addAll(saved.settlers());
            cv.leader = saved.leader().orElse(null);
            cv.snapshots.addAll(saved.snapshots());
            cv.marchStart = saved.marchStart();
            // Waypoints are rebuilt from the current altar, and the saved index is clamped into
            // the new list.
            cv.waypoints.addAll(polyline(parent.altarPos, saved.center()));
            cv.waypoint = Mth.clamp(saved.waypoint(), 0, cv.waypoints.size() - 1);
            cv.budget = marchBudget(parent, Math.sqrt(horizontal(parent.altarPos, saved.center())));
            cv.phase = saved.virtual() ? Phase.VIRTUAL : Phase.MARCH;
            cv.virtualArriveTick = saved.virtualArriveTick();
            // Progress and grace timers start at now so a restored caravan is neither treated as
            // stuck nor sent virtual at once.
            cv.progressTick = now;
            cv.restoredTick = now;
            // Ring bounds are recomputed from the current world, not saved.
            cv.max = maxDistance(level);
            cv.min = minDistance(level, cv.max);
            saved.cargo()
                    .forEach(
                            (key, n) -> {
                                Resource res = Resource.byKey(key);
                                // Unknown resource keys and non-positive amounts are dropped.
                                if (res != null && n > 0) cv.cargo.put(res, n);
                            });
            SETTLERS.addAll(cv.settlers);
            CARAVANS.put(parent.id, cv);
            LOGGER.info("elnofen: караван из {} восстановлен из сейва: {}, поселенцев {}, точка {}/{}, груз: {}",
                    parent, cv.phase, cv.settlers.size(), cv.waypoint + 1, cv.waypoints.size(), cargoText(cv.cargo));
        }
        // Rewrites the save when entries were dropped or the single field was read, so that field
        // is emptied.
        if (reserialize || data.caravan != null) save(level); // переписать без сброшенных и старого поля
    }

    /**
     * Сохранённый караван в пути.
     */
    public record Saved(int parentId, List<UUID> settlers, Optional<UUID> leader, BlockPos center, int groundY,
                        int score, int logs, long marchStart, int waypoint, boolean virtual, long virtualArriveTick,
                        List<MemberSnapshot> snapshots, Map<String, Integer> cargo) {
        /**
         * Every field is optional with a default, so partial records still decode; a record
         * without settlers then decodes to an empty list and restore drops it.
         */
        public static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("parent", 0).forGetter(Saved::parentId),
                UUIDUtil.CODEC.listOf().optionalFieldOf("settlers", List.of()).forGetter(Saved::settlers),
                UUIDUtil.CODEC.optionalFieldOf("leader").forGetter(Saved::leader),
                BlockPos.CODEC.optionalFieldOf("center", BlockPos.ZERO).forGetter(Saved::center),
                Codec.INT.optionalFieldOf("ground_y", 64).forGetter(Saved::groundY),
                Codec.INT.optionalFieldOf("score", 0).forGetter(Saved::score),
                Codec.INT.optionalFieldOf("logs", 0).forGetter(Saved::logs),
                Codec.LONG.optionalFieldOf("march_start", 0L).forGetter(Saved::marchStart),
                Codec.INT.optionalFieldOf("waypoint", 0).forGetter(Saved::waypoint),
                Codec.BOOL.optionalFieldOf("virtual", false).forGetter(Saved::virtual),
                Codec.LONG.optionalFieldOf("virtual_arrive", -1L).forGetter(Saved::virtualArriveTick),
                MemberSnapshot.CODEC.listOf().optionalFieldOf("snapshots", List.of()).forGetter(Saved::snapshots),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("cargo", Map.of()).forGetter(Saved::cargo)
        ).apply(i, Saved::new));
    }
}
