/*
 * Chooses the colony's next construction project and finds ground for it. plan builds a list of
 * wishes (new buildings or upgrades, each with a score and a critical flag), sorts it by score and
 * walks it. Each wish can be skipped by the parallel limits, by permission or by cost. The first
 * upgrade that passes starts at once; the first new building that passes gets a site through
 * placeIncremental. Site searches and failure cool-downs are kept per building type in the colony
 * runtime, so a search started in one plan call resumes in later calls. Walls and moats go through
 * placeRing instead of a site search. A citadel goes through placeCitadel, which razes the
 * buildings in its yard, refunds them and queues them for rebuilding through counters in colony
 * stats.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

import ru.elnofen.core.player.Council;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.core.realm.RealmDecisions;
import ru.elnofen.core.structure.Palette;

/**
 * Архитектор колонии: взвешивает «желания» построек и апгрейдов, берёт первое,
 * на которое хватает ресурсов, и ищет ему площадку шагами
 * (см. {@link #placeIncremental}).
 */
public final class BuildPlanner {

    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private BuildPlanner() {}

    /** Доля кольца, лежащая на воде, при которой кольцо не строим. */
    private static final double WATER_RING_SHARE = 0.9;

    /** Сколько живых нужно для таверны. */
    public static final int TAVERN_MIN_ALIVE = 6;
    /** Сколько живых нужно для рынка. */
    public static final int MARKET_MIN_ALIVE = 6;
    /** Сколько живых нужно для гильдии искателей приключений. */
    public static final int GUILD_MIN_ALIVE = 8;
    /** Сколько живых нужно для зала гильдии. */
    public static final int GUILD_HALL_MIN_ALIVE = 16;
    /** Уровень гильдии, с которого можно ставить зал гильдии. */
    public static final int GUILD_HALL_GUILD_LEVEL = 2;
    /** Префикс счётчика в ColonyState.stats: сколько снесённых зданий этого типа надо отстроить. */
    static final String REBUILD_STAT_PREFIX = "rebuild_";
    /** Очки нужды отстройки. */
    private static final int REBUILD_SCORE = 120;
    /** Сколько зданий можно снести под двор крепости без проверки свободных участков. */
    private static final int RAZE_FREE_LIMIT = 3;
    /** На сколько блоков за пол-двора крепости соседям перекладывают дороги. */
    private static final int CITADEL_NEIGHBOUR_REACH = 12;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Сколько строек может идти одновременно — ступенями по числу живых. */
    public static int maxParallel(ColonyState colony, int alive) {
        // The result steps up at 6, 10, 16 and 24 living: for example, 15 living give 4 parallel
        // builds, 16 give 5, and fewer than 6 give 2. The colony argument is not read here.
        return alive >= 24 ? 7 : alive >= 16 ? 5 : alive >= 10 ? 4 : alive >= 6 ? 3 : 2;
    }

    /** Тянет следующий проект; true — что-то запланировано. */
    public static boolean plan(ServerLevel level, ColonyState colony, int alive, long now) {
        // Counts projects still PLANNED or BUILDING, split by giant and small type. The counts are
        // not updated later in this call, because every branch that starts a project returns at
        // once.
        int small = 0;
        int giant = 0;
        for (Building b : colony.buildings) {
            if (b.state == Building.State.PLANNED || b.state == Building.State.BUILDING) {
                if (b.type.isGiant()) giant++; else small++;
            }
        }
        int parallel = maxParallel(colony, alive);
        List<Wish> wishes = wishes(colony, alive, now);
        // Highest score first. List.sort is stable, so wishes with equal scores keep the order in
        // which wishes added them.
        wishes.sort((a, b) -> Integer.compare(b.score, a.score));
        // ресурсы, отложенные под критическую стройку, на которую пока не хватает
        Map<Resource, Integer> reserved = null;
        // A realm colony first lets rulerDecides move the ruler's pick to the front, or drop
        // non-critical wishes while a decision is pending.
        if (Realm.isRealm(colony) && !rulerDecides(level, colony, wishes, now)) return false;
        for (Wish wish : wishes) {
            // гиганты идут по своему лимиту — не больше одного разом
            boolean giantWish = wish.upgrade == null && wish.type.isGiant();
            // A new giant is skipped while any giant is underway. Everything else, upgrades of
            // giant types included (giantWish needs upgrade == null), counts against the small
            // limit, and a critical wish gets one extra slot. With parallel 3 and three small
            // projects underway, a normal wish is skipped but a critical one still passes (3 < 4).
            if (giantWish ? giant >= 1 : small >= (wish.critical ? parallel + 1 : parallel)) continue;
            // Only new buildings are checked here; upgrade wishes were already filtered by
            // Economy.levelAllowed in wishes.
            if (wish.upgrade == null && !Economy.buildingAllowed(colony, wish.type)) continue;
            if (wish.upgrade != null) {
                // Upgrades are priced at the next level and are skipped outright when
                // unaffordable; they never start a reservation.
                Map<Resource, Integer> cost = Economy.cost(colony, wish.type, wish.upgrade.level + 1);
                if (!colony.canAfford(cost)) continue; // под апгрейд не копим
                // обычный апгрейд не тратит то, что отложено под критическую стройку
                if (!wish.critical && reserved != null && !colony.canAfford(plus(cost, reserved))) continue;
                // Payment, target level, hook, state and progress reset all happen together, and
                // the method returns, so at most one project starts per plan call.
                Economy.debit(colony, cost, "build");
                wish.upgrade.targetLevel = wish.upgrade.level + 1;
                wish.upgrade.onUpgrade();
                wish.upgrade.state = Building.State.BUILDING;
                wish.upgrade.progress = 0;
                colony.markBuildingsDirty();
                LOGGER.info("elnofen: апгрейд {} до уровня {}", wish.upgrade, wish.upgrade.targetLevel);
                return true;
            }
            Map<Resource, Integer> cost = Economy.cost(colony, wish.type, 1);
            ColonyRuntime rt = ColonyManager.get().runtime(colony);
            if (!colony.canAfford(cost)) {
                // критической стройке (кроме жилья) откладываем ресурсы наперёд
                if (wish.critical && !wish.type.isHousing() && reserveFor(colony, rt, wish, now)) {
                    reserved = cost;
                }
                continue;
            }
            // обычная стройка не тратит то, что отложено под критическую
            if (!wish.critical && reserved != null && !colony.canAfford(plus(cost, reserved))) continue;
            Long failUntil = rt.siteFailUntil.get(wish.type);
            // siteFailUntil is written by placeIncremental when a search ends without a site.
            // Until then this type is passed over and lower wishes get a chance.
            if (failUntil != null && now < failUntil) continue; // площадку недавно не нашли — ждём
            // If the tick budget cannot give 600, the whole call stops with false rather than
            // trying later wishes.
            if (!TickBudget.take(600)) return false;
            // A null result usually means the search is still running. The loop then goes on, so
            // one call can advance searches for several types, each taking its own budget share.
            Building placed = placeIncremental(level, colony, rt, wish.type, now);
            if (placed != null) {
                // Payment happens only once a building has been placed, so a search in progress
                // holds no resources.
                Economy.debit(colony, cost, "build");
                RealmDecisions.builtPick(colony, wish.type);
                // Clears the reservation stamp that reserveFor kept for this type.
                colony.stats.remove("reserve_" + wish.type.name().toLowerCase());
                String rebuildKey = REBUILD_STAT_PREFIX + wish.type.name().toLowerCase();
                // Takes one off the rebuild counter raised by razeInside for each razed building
                // of this type.
                if (colony.stat(rebuildKey) > 0) colony.stat(rebuildKey, -1);
                LOGGER.info("elnofen: запланировано {} (очки {})", placed, wish.score);
                return true;
            }
            // After a null result the type leaves siteSearches only when the search has ended;
            // this branch only logs which case happened.
            if (!rt.siteSearches.containsKey(wish.type)) {
                // поиск площадки исчерпан
                if (wish.critical) {
                    LOGGER.info("elnofen: нет площадки для критической стройки {} — ищем снова через 2 минуты", wish.type);
                } else {
                    LOGGER.debug("elnofen: нет площадки для {} (очки {})", wish.type, wish.score);
                }
            }
        }
        return false;
    }

    /**
     * Выбор постройки правителем королевства. Если правитель уже выбрал —
     * его вид поднимается в начало списка; иначе ему предлагаются до трёх
     * лучших некритических видов, и пока решение ждётся, некритические
     * желания убираются.
     */
    private static boolean rulerDecides(ServerLevel level, ColonyState colony, List<Wish> wishes, long now) {
        // With a pick, a stable sort puts new-building wishes of that type first and leaves the
        // rest in score order. Parallel limits and cost still apply in plan.
        BuildingType pick = RealmDecisions.buildPick(colony, now);
        if (pick != null) {
            wishes.sort((a, b) -> Boolean.compare(b.upgrade == null && b.type == pick,
                    a.upgrade == null && a.type == pick));
            return true;
        }
        // Offers up to three distinct types, in score order, taken from non-critical new-building
        // wishes that Economy.buildingAllowed permits.
        List<BuildingType> candidates = new ArrayList<>();
        for (Wish w : wishes) {
            if (w.upgrade != null || w.critical || candidates.contains(w.type)
                    || !Economy.buildingAllowed(colony, w.type)) continue;
            candidates.add(w.type);
            if (candidates.size() >= 3) break;
        }
        // While RealmDecisions.build reports true, every non-critical wish is dropped, upgrades
        // included, so only critical work can start this call.
        if (RealmDecisions.build(level, colony, candidates, now)) {
            wishes.removeIf(w -> !w.critical);
        }
        return true;
    }

    /**
     * Adds two costs resource by resource; a resource present in only one map keeps its amount.
     * Example: {WOOD 10} plus {WOOD 5, STONE 3} gives {WOOD 15, STONE 3}. Neither input is
     * changed.
     */
    private static Map<Resource, Integer> plus(Map<Resource, Integer> a, Map<Resource, Integer> b) {
        EnumMap<Resource, Integer> sum = new EnumMap<>(Resource.class);
        sum.putAll(a);
        b.forEach((r, n) -> sum.merge(r, n, Integer::sum));
        return sum;
    }

    /**
     * Держать ли резерв под кандидата. В stats хранится минута начала резерва
     * (положительная) или минута начала паузы (отрицательная): резерв держится
     * до пяти минут, затем столько же не возобновляется.
     */
    private static boolean reserveFor(ColonyState colony, ColonyRuntime rt, Wish wish, long now) {
        Long failUntil = rt.siteFailUntil.get(wish.type);
        // No reservation for a type whose site search recently failed; the money would sit idle
        // until the cool-down ends.
        if (failUntil != null && now < failUntil) return false;
        String key = "reserve_" + wish.type.name().toLowerCase();
        // 1200 ticks make one minute at the game's 20 ticks per second. The floor of 1 keeps a
        // start stamp positive and a pause stamp negative, so neither can be zero.
        int minute = Math.max(1, (int) (now / 1200L));
        int stamp = colony.stat(key);
        if (stamp > 0) {
            // Example: a reservation stamped at minute 100 is still held at minute 105 (5 ≤ 5). At
            // minute 106 it is replaced by the pause stamp -106 and false is returned.
            if (minute - stamp <= 5) return true;
            colony.stats.put(key, -minute); // резерв держится слишком долго — пауза
            return false;
        }
        if (stamp < 0) {
            // minute + stamp equals the minutes since the pause began. A pause from minute 106
            // lasts through minute 111; at minute 112 the key is removed and false is returned
            // once more, so a new reservation begins only on the following call.
            if (minute + stamp <= 5) return false; // пауза ещё идёт
            colony.stats.remove(key);
            return false;
        }
        // No stamp: a reservation starts at the current minute.
        colony.stats.put(key, minute);
        return true;
    }

    /** Сколько жилья сейчас запланировано или строится. */
    private static int housingUnderway(ColonyState colony) {
        // Only PLANNED and BUILDING housing counts; finished houses do not.
        int n = 0;
        for (Building b : colony.buildings) {
            if (b.type.isHousing() && (b.state == Building.State.PLANNED || b.state == Building.State.BUILDING)) n++;
        }
        return n;
    }

    /**
     * Что хочет заложить или улучшить колония. Очки — приоритет; critical
     * позволяет встать сверх лимита параллельных строек и копить ресурсы.
     */
    static List<Wish> wishes(ColonyState colony, int alive, long now) {
        List<Wish> w = new ArrayList<>();
        // Each array holds {all buildings of the type, functional ones, highest level among
        // functional ones}.
        EnumMap<BuildingType, int[]> have = tally(colony); // count / functional / maxLevel
        int popCap = colony.popCap();
        // Any one of four signals counts as threat: a threat value of at least 35, a fresh hostile
        // report, an active war, or known enemy players.
        boolean threat = colony.threat >= 35 || colony.hostileReportFresh(now)
                || colony.warActive() || colony.stat("enemy_players") > 0;
        int tech = colony.techLevel();
        // A day is 24000 ticks, so ageDays is whole days since founding.
        int ageDays = (int) ((now - colony.foundedTick) / 24000L);
        // Example with popCap 10: 9 or more living give 60, 8 give 30, and fewer give 5.
        int growth = alive >= popCap - 1 ? 60 : alive >= popCap - 2 ? 30 : 5;
        // Housing is critical when the colony is within two of its cap and fewer than two housing
        // projects are in progress.
        boolean underway = alive >= popCap - 2 && housingUnderway(colony) < 2;

        // жильё
        if (count(have, BuildingType.LONGHOUSE) < BuildingType.LONGHOUSE.maxCount
                && colony.active(Research.LONGHOUSES) && count(have, BuildingType.HUT) >= 2) {
            // Longhouses wait for the research and at least two huts, and score 8 above a hut.
            w.add(new Wish(BuildingType.LONGHOUSE, null, growth + 8, underway));
        }
        if (count(have, BuildingType.HUT) < BuildingType.HUT.maxCount) {
            // The first hut gets an extra 40 on top of the growth score.
            w.add(new Wish(BuildingType.HUT,
                    null, growth + (count(have, BuildingType.HUT) == 0 ? 40 : 0),
                    underway));
        }
        if (count(have, BuildingType.LIBRARY) == 0) {
            // The library rises from 20 to 55 once at least one hut exists.
            w.add(new Wish(BuildingType.LIBRARY, null, count(have, BuildingType.HUT) >= 1 ? 55 : 20));
        }

        boolean forestPoor = Economy.forestPoorSteady(colony, now);

        // добыча
        if (count(have, BuildingType.LUMBER_CAMP) < BuildingType.LUMBER_CAMP.maxCount && !forestPoor) {
            // Example: 30 wood and one camp give 45 - 10 = 35. When steady forest is poor, no
            // lumber camp is wished at all.
            int lvl = colony.get(Resource.WOOD) < 40 ? 45 : 20;
            w.add(new Wish(BuildingType.LUMBER_CAMP, null, lvl - 10 * count(have, BuildingType.LUMBER_CAMP)));
        }
        if (colony.active(Research.SEAFARING) && count(have, BuildingType.DOCK) < BuildingType.DOCK.maxCount) {
            w.add(new Wish(BuildingType.DOCK, null, 45));
        }
        if (colony.active(Research.MASONRY) && count(have, BuildingType.QUARRY) < BuildingType.QUARRY.maxCount) {
            w.add(new Wish(BuildingType.QUARRY, null, (count(have, BuildingType.QUARRY) == 0 ? 50 : 15)
                    // без леса камень нужнее
                    + (forestPoor ? 25 : 0)));
        }
        if (count(have, BuildingType.FARM) < BuildingType.FARM.maxCount) {
            // еды мало и ни фермы, ни загона — ферма критична
            if (colony.get(Resource.FOOD) < colony.cap(Resource.FOOD) * 3 / 10
                    && count(have, BuildingType.FARM) + count(have, BuildingType.ANIMAL_PEN) == 0) {
                // Critical only when food is below 30% of capacity (integer maths: cap 200 means
                // below 60) and there is neither a farm nor an animal pen.
                w.add(new Wish(BuildingType.FARM, null, 110, true));
            } else {
                // Example: 20 food, one farm and 25 living give 65 - 8 + 20 * 2 = 97. The
                // population term rises by 20 for every full ten living.
                w.add(new Wish(BuildingType.FARM, null,
                        (colony.get(Resource.FOOD) < 30 ? 65 : 25) - 8 * count(have, BuildingType.FARM) + 20 * (alive / 10)));
            }
        }
        // склады
        long blockedAt = ColonyManager.get().runtime(colony).depositBlockedTick;
        // A negative tick means no failed deposit is on record.
        boolean blocked = blockedAt >= 0 && now - blockedAt < 2400; // за последние 2 мин сдать на склад не удалось
        float fullness = 0;
        // fullness is the highest fill ratio among wood, stone, food and iron; resources with zero
        // capacity are skipped to avoid dividing by zero.
        for (Resource res : new Resource[] {Resource.WOOD, Resource.STONE, Resource.FOOD, Resource.IRON}) {
            int c = colony.cap(res);
            if (c > 0) fullness = Math.max(fullness, (float) colony.get(res) / c);
        }
        boolean preDefence = fullness >= 0.5f;
        int storehouses = count(have, BuildingType.STOREHOUSE);
        // The first storehouse comes at 4 living or 40% fullness. Further ones come only when
        // deposits are blocked or some store is at least half full.
        if (storehouses < BuildingType.STOREHOUSE.maxCount
                && (storehouses == 0 && (alive >= 4 || fullness >= 0.4f) || blocked || preDefence)) {
            w.add(new Wish(BuildingType.STOREHOUSE, null,
                    blocked || fullness >= 0.8f ? 70 : storehouses == 0 ? 50 : 40));
        }
        // склады переполняются — улучшаем наименее развитый
        if (blocked || preDefence) {
            // Picks the lowest-level intact storehouse that may still rise a level and is past its
            // upgrade cool-down; on a tie the first one in the list wins.
            Building leastGrown = null;
            long cooldown = Balance.upgradeCooldownTicks();
            for (Building b : colony.buildings(BuildingType.STOREHOUSE)) {
                if (b.state == Building.State.INTACT && b.level < b.type.maxLevel
                        && Economy.levelAllowed(colony, b.type, b.level + 1)
                        && (b.upgradedTick < 0 || now - b.upgradedTick >= cooldown)
                        && (leastGrown == null || b.level < leastGrown.level)) leastGrown = b;
            }
            if (leastGrown != null) {
                w.add(new Wish(BuildingType.STOREHOUSE, leastGrown,
                        blocked || fullness >= 0.8f ? 70 : 50));
            }
        }
        // Warehouses need the granaries research and an existing storehouse. The first is wished
        // at 40% fullness; later only one upgrade is offered per call.
        if (colony.active(Research.GRANARIES) && storehouses >= 1) {
            int warehouses = count(have, BuildingType.WAREHOUSE);
            if (warehouses == 0) {
                if (blocked || fullness >= 0.4f)
                    w.add(new Wish(BuildingType.WAREHOUSE, null, blocked || fullness >= 0.8f ? 80 : 50));
            } else if ((blocked || fullness >= 0.5f)) {
                for (Building b : colony.buildings(BuildingType.WAREHOUSE)) {
                    if (b.state != Building.State.INTACT || b.level >= b.type.maxLevel
                            || !Economy.levelAllowed(colony, b.type, b.level + 1)) continue;
                    if (b.upgradedTick >= 0 && now - b.upgradedTick < Balance.upgradeCooldownTicks()) continue;
                    w.add(new Wish(BuildingType.WAREHOUSE, b, blocked || fullness >= 0.8f ? 75 : 55));
                    // Only the first eligible warehouse is offered for upgrade.
                    break;
                }
            }
        }
        if (colony.active(Research.IRONWORKING) && count(have, BuildingType.FORGE) == 0) {
            w.add(new Wish(BuildingType.FORGE, null, 48));
        }
        if (colony.active(Research.MEDICINE) && count(have, BuildingType.INFIRMARY) == 0) {
            w.add(new Wish(BuildingType.INFIRMARY, null, threat ? 40 : 28));
        }
        // частые паники поднимают таверну
        if (count(have, BuildingType.TAVERN) == 0 && alive >= TAVERN_MIN_ALIVE) {
            // More than two recorded panics add 15.
            w.add(new Wish(BuildingType.TAVERN, null, 18 + (colony.stat("panics") > 2 ? 15 : 0)));
        }

        // оборона: растёт с технологией, возрастом колонии, угрозой и войной
        Focus.Situation sit = Focus.situation(colony, now);
        // Example: tech 2, 3 days old, defence 0.5 and an active war give 15 + 10 + 12 + 18 (35 *
        // 0.5 = 17.5 rounds to 18) + 15 = 70. The age term stops at 20 after five days.
        int armor = 15 + tech * 5 + Math.min(20, ageDays * 4)
                + (int) Math.round(35 * sit.defence())
                + (colony.warActive() ? 15 : 0);
        if (count(have, BuildingType.WATCHTOWER) < BuildingType.WATCHTOWER.maxCount) {
            // Each existing tower lowers the score by 8; the first tower gets a bonus of 15.
            w.add(new Wish(BuildingType.WATCHTOWER, null,
                    armor - 8 * count(have, BuildingType.WATCHTOWER)
                            + (count(have, BuildingType.WATCHTOWER) == 0 ? 15 : 0)));
        }
        if (count(have, BuildingType.BARRACKS) < BuildingType.BARRACKS.maxCount && alive >= 6) {
            w.add(new Wish(BuildingType.BARRACKS, null, armor + 5 - 15 * count(have, BuildingType.BARRACKS)));
        }
        if (colony.active(Research.ARCHERY) && count(have, BuildingType.ARCHERY_RANGE) < BuildingType.ARCHERY_RANGE.maxCount
                && alive >= 6) {
            w.add(new Wish(BuildingType.ARCHERY_RANGE, null,
                    armor - 12 * count(have, BuildingType.ARCHERY_RANGE)));
        }
        // The first wall waits until the colony lists six buildings in any state. A further ring
        // needs the planned radius to exceed the current one by more than 6 and
        // TownPlanner.wallOutgrown to agree.
        if (count(have, BuildingType.WALL) == 0 && colony.buildings.size() >= 6) {
            w.add(new Wish(BuildingType.WALL, null, armor - 5));
        } else if (count(have, BuildingType.WALL) < BuildingType.WALL.maxCount
                && TownPlanner.newWallRadius(colony) > TownPlanner.wallRadius(colony) + 6) {
            // новое кольцо стены — только когда город перерос старое
            if (TownPlanner.wallOutgrown(colony)) w.add(new Wish(BuildingType.WALL, null, armor));
        }
        // ров — за стеной второго уровня
        if (Economy.earthworks(colony) && count(have, BuildingType.MOAT) == 0
                && has(have, BuildingType.WALL) && level(have, BuildingType.WALL) >= 2) {
            // The wall level here comes from functional walls only, so a wall still being built
            // does not unlock the moat.
            w.add(new Wish(BuildingType.MOAT, null, armor + 5));
        }
        if (count(have, BuildingType.WELL) == 0 && ageDays >= 1) {
            w.add(new Wish(BuildingType.WELL, null, 30));
        }
        if (count(have, BuildingType.GRAVEYARD) == 0 && colony.deadCount >= 1) {
            w.add(new Wish(BuildingType.GRAVEYARD, null, 40));
        }
        // шахты — пока камня меньше 60% ёмкости
        if (colony.active(Research.MINING) && count(have, BuildingType.MINE) < BuildingType.MINE.maxCount
                && colony.get(Resource.STONE) < colony.cap(Resource.STONE) * 6 / 10) {
            int mines = count(have, BuildingType.MINE);
            if (mines == 0 || ageDays >= 6 && count(have, BuildingType.QUARRY) >= 1) {
                w.add(new Wish(BuildingType.MINE, null, mines == 0 ? 45 : 20));
            }
        }
        if (count(have, BuildingType.TREE_FARM) < BuildingType.TREE_FARM.maxCount) {
            // With poor forest, the first tree farm is critical at 90. Otherwise tree farms follow
            // a lumber camp, losing 15 per existing one.
            if (forestPoor && count(have, BuildingType.TREE_FARM) == 0) {
                // леса вокруг нет — первая лесопосадка критична
                w.add(new Wish(BuildingType.TREE_FARM, null, 90, true));
            } else if (count(have, BuildingType.LUMBER_CAMP) >= 1) {
                w.add(new Wish(BuildingType.TREE_FARM, null,
                        35 - 15 * count(have, BuildingType.TREE_FARM)));
            }
        }
        // has() needs a functional tavern, not just a planned one; a guild charter doubles the
        // base score.
        if (count(have, BuildingType.ADVENTURERS_GUILD) == 0 && has(have, BuildingType.TAVERN) && alive >= GUILD_MIN_ALIVE) {
            w.add(new Wish(BuildingType.ADVENTURERS_GUILD, null, 30
                    + (Economy.guildCharter(colony) ? 30 : 0)));
        }
        if (count(have, BuildingType.GUILD_HALL) == 0 && colony.active(Research.ADVENTURERS_GUILD)
                && level(have, BuildingType.ADVENTURERS_GUILD) >= GUILD_HALL_GUILD_LEVEL
                && alive >= GUILD_HALL_MIN_ALIVE) {
            w.add(new Wish(BuildingType.GUILD_HALL, null, 45
                    + (colony.active(Research.GUILD_RENOWN) ? 20 : 0)));
        }
        if (count(have, BuildingType.MARKET) == 0 && alive >= MARKET_MIN_ALIVE) {
            w.add(new Wish(BuildingType.MARKET, null, 25));
        }
        // Only one pen is allowed below 16 living, and pens are wished only while food is under
        // half of capacity.
        if (colony.active(Research.ANIMAL_HUSBANDRY) && count(have, BuildingType.ANIMAL_PEN) < (colony.alive() >= 16 ? BuildingType.ANIMAL_PEN.maxCount : 1)
                && colony.get(Resource.FOOD) < colony.cap(Resource.FOOD) / 2) {
            w.add(new Wish(BuildingType.ANIMAL_PEN, null, 40));
        }

        // цитадель
        if (colony.active(Research.CITADEL) && count(have, BuildingType.KEEP) == 0
                && !BuildPlanner.hasCitadelRing(colony) && level(have, BuildingType.ALTAR) >= 2
                && colony.get(Resource.STONE) >= 120) {
            w.add(new Wish(BuildingType.KEEP, null, 50));
        }
        BuildingType citadel = citadelType(colony);
        boolean greatPyramid = citadel == BuildingType.GREAT_PYRAMID;
        // A great pyramid needs 250 stone and a great castle 300. citadelYardClear also makes sure
        // buildings razed for the yard can be rehoused.
        if (colony.active(Research.CITADEL)
                && !BuildPlanner.hasCitadelRing(colony) && count(have, BuildingType.CASTLE) == 0
                && count(have, BuildingType.PYRAMID) == 0
                && level(have, BuildingType.ALTAR) >= 2 && alive >= 14
                && colony.get(Resource.STONE) >= (greatPyramid ? 250 : 300)
                && citadelYardClear(colony, citadel, now)) {
            w.add(new Wish(citadel, null, 60 + (Economy.monuments(colony) ? 20 : 0)));
        }

        // снесённое отстраивается в первую очередь и критично
        for (BuildingType rebuild : BuildingType.values()) {
            if (colony.stat(REBUILD_STAT_PREFIX + rebuild.name().toLowerCase()) <= 0
                    || count(have, rebuild) >= rebuild.maxCount) continue;
            boolean upgrading = false;
            for (int i = 0; i < w.size(); i++) {
                Wish wish = w.get(i);
                if (wish.upgrade == null && wish.type == rebuild) {
                    w.set(i, new Wish(rebuild, null, REBUILD_SCORE, true));
                    upgrading = true;
                }
            }
            if (!upgrading) w.add(new Wish(rebuild, null, REBUILD_SCORE, true));
        }
        // Without MASONRY research, stone does not count towards having spare resources.
        boolean spare = colony.get(Resource.WOOD) > 160
                && (colony.get(Resource.STONE) > 120 || !colony.active(Research.MASONRY));
        long upgradeCooldown = Balance.upgradeCooldownTicks();
        // исследование ждёт железа — каменоломням и шахтам апгрейд важнее
        boolean ironShort = Economy.researchWaitingFor(colony) == Resource.IRON;
        // апгрейды готовых зданий
        for (Building b : colony.buildings) {
            // Upgrades need an intact building below its maximum level, past its cool-down, and
            // with the next level permitted.
            if (b.state != Building.State.INTACT || b.level >= b.type.maxLevel) continue;
            if (b.upgradedTick >= 0 && now - b.upgradedTick < upgradeCooldown) continue;
            if (!Economy.levelAllowed(colony, b.type, b.level + 1)) continue;
            // стена выше первого уровня — только с фортификацией
            if (b.type == BuildingType.WALL && b.level + 1 >= 2 && !colony.active(Research.FORTIFICATION)) continue;
            // Example with popCap 10: 10 or more living add 35 to a housing upgrade, 8 or 9 add
            // 20, and fewer add nothing.
            int housing = b.type.isHousing()
                    ? (alive >= popCap ? 35 : alive >= popCap - 2 ? 20 : 0) : 0;
            // без запаса ресурсов улучшаем только тесное жильё
            if (!spare && housing == 0) continue;
            // Example: a level-3 altar scores 12 + 40 + 25 = 77. A level-1 quarry while research
            // waits for iron scores 12 + 25 = 37.
            int score = 12 + (b.type == BuildingType.ALTAR ? 40 : 0)
                    + (b.type == BuildingType.ALTAR && b.level >= 3 ? 25 : 0)
                    + (b.type == BuildingType.LIBRARY ? 8 : 0)
                    + (threat && (b.type == BuildingType.BARRACKS || b.type.isRing()
                    || b.type == BuildingType.WATCHTOWER) ? 20 : 0)
                    + housing
                    + (ironShort && (b.type == BuildingType.QUARRY || b.type == BuildingType.MINE)
                    && b.level < 2 ? 25 : 0);
            // && binds tighter than ||, so altar upgrades are always critical. A housing upgrade
            // is critical only at full population, with all huts built, and with fewer than two
            // housing projects underway.
            boolean urgentLevel = b.type == BuildingType.ALTAR
                    || b.type.isHousing() && alive >= popCap
                    && count(have, BuildingType.HUT) >= BuildingType.HUT.maxCount && housingUnderway(colony) < 2;
            w.add(new Wish(b.type, b, score, urgentLevel));
        }

        // бонус видам, подходящим под расширение колонии
        w.replaceAll(x -> x.upgrade == null && Expansion.matches(colony, x.type)
                ? new Wish(x.type, null, x.score + 15, x.critical) : x);
        // множитель нрава колонии
        w.replaceAll(x -> new Wish(x.type, x.upgrade,
                Math.round(x.score * Temper.wishMultiplier(colony, x.type)), x.critical));
        // совет советует постройку на текущий день
        BuildingType advised = Council.advisedBuilding(colony, (int) (now / 24000L) + 1);
        if (advised != null) {
            w.replaceAll(x -> x.upgrade == null && x.type == advised
                    ? new Wish(x.type, null, x.score + 40, x.critical) : x);
        }
        return w;
    }

    /**
     * Buildings in every state count in slot 0; only functional ones feed slots 1 and 2.
     */
    private static EnumMap<BuildingType, int[]> tally(ColonyState colony) {
        EnumMap<BuildingType, int[]> have = new EnumMap<>(BuildingType.class);
        for (Building b : colony.buildings) {
            int[] e = have.computeIfAbsent(b.type, t -> new int[3]);
            e[0]++;
            if (b.isFunctional()) { e[1]++; e[2] = Math.max(e[2], b.level); }
        }
        return have;
    }

    private static int count(EnumMap<BuildingType, int[]> have, BuildingType t) {
        int[] e = have.get(t);
        return e == null ? 0 : e[0];
    }

    /**
     * Unlike count, has looks only at functional buildings.
     */
    private static boolean has(EnumMap<BuildingType, int[]> have, BuildingType t) {
        int[] e = have.get(t);
        return e != null && e[1] > 0;
    }

    private static int level(EnumMap<BuildingType, int[]> have, BuildingType t) {
        int[] e = have.get(t);
        return e == null ? 0 : e[2];
    }

    /** Ставит здание сразу, полным поиском площадки за один вызов. */
    public static Building place(ServerLevel level, ColonyState colony, BuildingType type, long now) {
        // Rings and citadels are placed the same way as in placeIncremental; the difference is
        // that every other type gets a full site search in this one call.
        if (type.isRing()) return placeRing(level, colony, type);
        if (type.isCitadelRing()) return placeCitadel(level, colony, type);
        if (type == BuildingType.DOCK) {
            TownPlanner.Site site = Docks.findSite(level, colony);
            if (site == null) return null;
            Building b = placeAt(colony, type, site);
            colony.townPlan.occupy(colony, b);
            return b;
        }
        TownPlanner.Site site = TownPlanner.findSite(level, colony, type, level.getRandom());
        if (site == null) return null;
        Building b = placeAt(colony, type, site);
        colony.townPlan.occupy(colony, b);
        return b;
    }

    /**
     * Ищет площадку по шагам: сперва на участках плана города, затем, когда
     * они кончились, свободным поиском. Пока поиск идёт — возвращает null.
     */
    static Building placeIncremental(ServerLevel level, ColonyState colony, ColonyRuntime rt, BuildingType type,
            long now) {
        // Rings and citadels are placed at once with no stored search, and a failure sets no
        // cool-down.
        if (type.isRing()) return placeRing(level, colony, type);
        if (type.isCitadelRing()) return placeCitadel(level, colony, type);
        if (type == BuildingType.DOCK) {
            TownPlanner.Site site = Docks.findSite(level, colony);
            if (site == null) {
                // A dock with no site waits 2400 ticks (two minutes) before plan tries again.
                rt.siteFailUntil.put(type, now + 2400L);
                return null;
            }
            Building b = placeAt(colony, type, site);
            colony.townPlan.occupy(colony, b);
            return b;
        }
        // The search object lives in the runtime between calls, and each call advances it by one
        // step.
        TownPlanner.SiteSearch search = rt.siteSearches.get(type);
        if (search == null) {
            search = new TownPlanner.SiteSearch(type, level.getRandom());
            rt.siteSearches.put(type, search);
            // гигантам участков плана не дают — сразу свободный поиск
            search.plot = type.isGiant() ? null : colony.townPlan.reserve(colony, type, now);
            search.planDone = search.plot == null;
            if (search.planDone) colony.townPlan.fallbacks++;
        }
        if (!search.planDone) {
            Building b = placeOnPlot(level, colony, rt, search, type, now);
            if (b != null) {
                rt.siteSearches.remove(type);
                rt.siteFailUntil.remove(type);
                return b;
            }
            // planDone still false means plots remain and the search continues next call. If
            // placeOnPlot has just run out of plots, the free search starts in this same call.
            if (!search.planDone) return null;
        }
        // Giant types pass 2 and other types 6 as the final argument.
        TownPlanner.Site site = TownPlanner.findSiteStep(level, colony, search,
                level.getRandom(), type.isGiant() ? 2 : 6);
        if (site != null) {
            // пока искали, место могли занять
            if (!TownPlanner.stillFree(level, colony, type, site, null)) {
                search.reopen();
                return null;
            }
            rt.siteSearches.remove(type);
            rt.siteFailUntil.remove(type);
            Building b = placeAt(colony, type, site);
            colony.townPlan.occupy(colony, b);
            return b;
        }
        // A search that ended empty is dropped, and the type waits 2400 ticks; this is the
        // two-minute pause logged in plan.
        if (search.done) {
            rt.siteSearches.remove(type);
            rt.siteFailUntil.put(type, now + 2400L);
        }
        return null;
    }

    /** До трёх попыток поставить здание на зарезервированный участок плана города. */
    private static Building placeOnPlot(ServerLevel level, ColonyState colony, ColonyRuntime rt,
            TownPlanner.SiteSearch s, BuildingType type, long now) {
        TownPlan plan = colony.townPlan;
        // Tries up to three reserved plots per call. A plot that fails is released before the next
        // attempt reserves another.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (s.plot == null) {
                s.plot = plan.reserve(colony, type, now);
                if (s.plot == null) {
                    s.planDone = true;
                    plan.fallbacks++;
                    return null;
                }
            }
            // The plot's reservation is refreshed before it is evaluated.
            plan.renew(s.plot, now);
            // Rejection reasons are counted per call and added to both the plan totals and this
            // search's totals.
            int[] rejects = new int[TownPlanner.Reject.values().length];
            TownPlanner.Site site = TownPlanner.evaluatePlot(level, colony, rt, s.plot, type, rejects);
            for (int r = 0; r < rejects.length; r++) {
                plan.rejects[r] += rejects[r];
                s.rejects[r] += rejects[r];
            }
            if (site != null) {
                Building b = placeAt(colony, type, site);
                // The plot is handed to the new building and the search forgets it, so the same
                // plot is not released afterwards.
                plan.assign(s.plot, b);
                s.plot = null;
                return b;
            }
            // отказ из-за устаревших или незагруженных данных — участок отпускаем ненадолго
            boolean retrySoon = rejects[TownPlanner.Reject.STALE.ordinal()] > 0
                    || rejects[TownPlanner.Reject.UNLOADED.ordinal()] > 0;
            // A rejection caused by stale or unloaded data frees the plot for 600 ticks; any other
            // rejection frees it for 12000.
            plan.release(s.plot, now + (retrySoon ? 600L : 12000L));
            s.plot = null;
        }
        // After three failed plots, planDone stays false and the next call goes on with further
        // plots.
        return null;
    }

    /** Пустыня и саванна строят великую пирамиду, остальные — великий замок. */
    public static BuildingType citadelType(ColonyState colony) {
        // The biome comes from the normalised villager type; any biome other than desert or
        // savanna gets a great castle.
        String biome = Palette.normalize(colony.villagerType);
        return "desert".equals(biome) || "savanna".equals(biome) ? BuildingType.GREAT_PYRAMID : BuildingType.GREAT_CASTLE;
    }

    /** Можно ли закладывать цитадель: сносимым под двор зданиям должно хватить свободных участков. */
    private static boolean citadelYardClear(ColonyState colony, BuildingType type, long now) {
        if (colony.altarPos == null) return false;
        int side = type.footprint();
        // The yard is centred on the altar using integer halves; with a footprint of 31 it starts
        // 15 blocks west and north of the altar.
        int x0 = colony.altarPos.getX() - side / 2;
        int z0 = colony.altarPos.getZ() - side / 2;
        int razed = insideYard(colony, x0, z0, type).size();
        // Up to three razed buildings are always allowed. Beyond that, each needs a free plot:
        // with 5 razed and 4 free plots the citadel is refused.
        if (razed > RAZE_FREE_LIMIT && colony.townPlan.freePlots(now) < razed) {
            return false;
        }
        return true;
    }

    /** Здания, стоящие на месте двора цитадели. */
    private static List<Building> insideYard(ColonyState colony, int x0, int z0, BuildingType type) {
        // Bounds are inclusive on both sides, and the overlap test treats touching edges as
        // overlap. A building spanning x 10 to 14 is inside a yard that starts at x 14.
        int x1 = x0 + type.width - 1;
        int z1 = z0 + type.depth - 1;
        List<Building> inside = new ArrayList<>();
        for (Building b : colony.buildings) {
            // центр, кольца, аванпосты и сама цитадель не сносятся
            if (b.type.isCenter() || b.type.isRing() || b.type.isOutpost()
                    || b.type.isCitadelRing()) continue;
            int bx1 = b.origin.getX() + b.footprintX() - 1;
            int bz1 = b.origin.getZ() + b.footprintZ() - 1;
            if (bx1 >= x0 && b.origin.getX() <= x1 && bz1 >= z0 && b.origin.getZ() <= z1) inside.add(b);
        }
        return inside;
    }

    public static boolean hasCitadelRing(ColonyState colony) {
        for (Building b : colony.buildings) {
            if (b.type.isCitadelRing()) return true;
        }
        return false;
    }

    /**
     * Закладывает цитадель вокруг алтаря: сносит здания во дворе с полным
     * возвратом ресурсов и перекладывает дороги соседям.
     */
    static Building placeCitadel(ServerLevel level, ColonyState colony, BuildingType type) {
        Building altar = colony.altarBuilding();
        if (altar == null || colony.altarPos == null) return null;
        int side = type.footprint();
        int originX = colony.altarPos.getX() - side / 2;
        int originZ = colony.altarPos.getZ() - side / 2;
        // The Y level comes from the altar building's origin, not from altarPos.
        BlockPos origin = new BlockPos(originX, altar.origin.getY(), originZ);
        // The yard is razed before the citadel is added. reshapeNeighbours then works on the
        // buildings that remain.
        int torn = razeInside(level, colony, originX, originZ, type);
        // The id is read and then increased, so each new building gets a fresh id.
        Building b = new Building(colony.nextBuildingId++, type, origin, altar.facing, altar.groundY, 1);
        colony.buildings.add(b);
        colony.markBuildingsDirty();
        GuardPosts.markDirty(colony);
        int rerouted = reshapeNeighbours(colony, type);
        LOGGER.info("elnofen: {} закладывается вокруг алтаря {} (снесено под двор: {}, соседям перекладываются дороги: {})",
                type, colony.altarPos.toShortString(), torn, rerouted);
        return b;
    }

    /** Зданиям рядом с цитаделью сбрасывает план и заново прокладывает дорогу. */
    private static int reshapeNeighbours(ColonyState colony, BuildingType type) {
        ColonyManager m = ColonyManager.get();
        ColonyRuntime rt = m.runtime(colony);
        // A square range measured on building centres: with a footprint of 40, every building
        // whose centre is within 20 + 12 = 32 blocks of the altar on both axes is reshaped.
        int near = type.footprint() / 2 + CITADEL_NEIGHBOUR_REACH;
        int count = 0;
        for (Building b : colony.buildings) {
            if (b.type.isRing() || b.type.isCenter() || b.type.isCitadelRing()) continue;
            BlockPos c = b.center();
            if (Math.abs(c.getX() - colony.altarPos.getX()) > near
                    || Math.abs(c.getZ() - colony.altarPos.getZ()) > near) continue;
            // Drops the building's cached plan and door front and flags its road for re-laying.
            m.invalidatePlan(colony, b.id);
            rt.doorFront.remove(b.id);
            b.roadPending = true;
            count++;
        }
        return count;
    }

    /**
     * Сносит здания во дворе цитадели: ресурсы всех уровней возвращаются
     * полностью, а тип встаёт в очередь отстройки.
     */
    private static int razeInside(ServerLevel level, ColonyState colony, int x0, int z0, BuildingType type) {
        List<Building> razed = insideYard(colony, x0, z0, type);
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // Only the outlines from the latest raze are kept.
        rt.razedForCitadel.clear();
        for (Building b : razed) {
            // контур снесённого: x0, z0, x1, z1, верх
            rt.razedForCitadel.add(new int[] {b.origin.getX(), b.origin.getZ(),
                    b.origin.getX() + b.footprintX() - 1,
                    b.origin.getZ() + b.footprintZ() - 1,
                    b.origin.getY() + b.type.height(b.level)});
            // Refunds the cost of every level from 1 up to the current level, and at least level
            // 1. A level-3 building returns cost(1) + cost(2) + cost(3), priced by
            // BuildingType.cost rather than Economy.cost.
            for (int lvl = 1; lvl <= Math.max(1, b.level); lvl++) {
                for (Map.Entry<Resource, Integer> e : b.type.cost(lvl).entrySet()) {
                    colony.add(e.getKey(), e.getValue());
                }
            }
            // One rebuild count per razed building; plan takes one off each time a building of
            // that type is placed.
            colony.stat(REBUILD_STAT_PREFIX + b.type.name().toLowerCase(), 1);
            // The loop walks the separate list from insideYard, so removing from colony.buildings
            // does not disturb it. The runtime entries keyed by the building's id are dropped
            // together with it.
            colony.buildings.remove(b);
            colony.markBuildingsDirty();
            rt.planCache.remove(b.id);
            rt.finisherJobs.remove(b.id);
            rt.finisherSince.remove(b.id);
            rt.buildingWorkers.remove(b.id);
            rt.buildSections.remove(b.id);
            rt.doorFront.remove(b.id);
            LOGGER.info("elnofen: {} снесено под двор крепости, ресурсы возвращены полностью, здание встанет в очередь перестройки",
                    b);
        }
        // A message near the altar reports the razed count only when something was torn down.
        if (!razed.isEmpty()) {
            ColonyManager.actionbarNear(level, colony.altarPos,
                    Component.translatable("elnofen.colony.citadel_raze", razed.size()));
        }
        return razed.size();
    }

    /**
     * Ставит кольцо (стену или ров) вокруг алтаря. Радиус ограничен краем мира
     * и территорией соседей; кольцо, почти целиком лежащее на воде, не строится.
     */
    private static Building placeRing(ServerLevel level, ColonyState colony, BuildingType type) {
        int radius;
        // The moat lies three blocks outside the built wall and cannot be placed without one.
        if (type == BuildingType.MOAT) {
            int wall = TownPlanner.builtWallRadius(colony);
            if (wall <= 0) return null;
            radius = wall + 3;
        } else {
            radius = TownPlanner.newWallRadius(colony);
        }
        int cap = WorldEdge.ringCap(level, colony.altarPos, 8);
        int territoryCap = Territory.ringCap(level, colony, type);
        // The territory limit replaces the world-edge limit only when it is the tighter one and
        // the radius exceeds it; the log is written once per runtime.
        if (radius > territoryCap && territoryCap < cap) {
            cap = territoryCap;
            ColonyRuntime rt = ColonyManager.get().runtime(colony);
            if (!rt.territoryRingLogged) {
                rt.territoryRingLogged = true;
                LOGGER.info("elnofen: {} — кольцо {} радиусом {} заходит к соседу {}, предел {}",
                        colony, type, radius, rt.territoryNeighbour, territoryCap);
            }
        }
        if (radius > cap) {
            // стену ужимаем до самого широкого планового кольца, что ещё влезает
            int fitted = -1;
            // A wall shrinks to the largest planned ring above the currently ordered wall that
            // still fits. With current 20, rings 18, 26, 34 and 42, and a cap of 36, it becomes
            // 34. A moat never shrinks.
            if (type != BuildingType.MOAT) {
                int cur = TownPlanner.orderedWallRadius(colony);
                for (int ring : colony.townPlan.ringRadii()) {
                    if (ring > cur && ring <= cap) fitted = Math.max(fitted, ring);
                }
            }
            if (fitted < 0) {
                ColonyRuntime rt = ColonyManager.get().runtime(colony);
                if (!rt.edgeRingLogged) {
                    rt.edgeRingLogged = true;
                    LOGGER.info("elnofen: {} — кольцо {} радиусом {} не влезает в край мира (предел {}), не строим",
                            colony, type, radius, cap);
                }
                return null;
            }
            radius = fitted;
        }
        // A ring with 90% or more of its length on water is not built; the log is written once per
        // runtime.
        double hazard = TownPlan.ringHazard(colony, ColonyManager.get().runtime(colony).terrain(colony), radius);
        if (hazard >= WATER_RING_SHARE) {
            ColonyRuntime rt = ColonyManager.get().runtime(colony);
            if (!rt.waterRingLogged) {
                rt.waterRingLogged = true;
                LOGGER.info("elnofen: {} — кольцо {} радиусом {} на {}% по воде, не строим",
                        colony, type, radius, (int) (hazard * 100.0));
            }
            return null;
        }
        // The ring's origin is the corner at minus radius on both axes from the altar. It faces
        // north and stands one block below the altar.
        Building b = new Building(colony.nextBuildingId++, type, colony.altarPos.offset(-radius, 0, -radius),
                Direction.NORTH, colony.altarPos.getY() - 1, 1);
        colony.buildings.add(b);
        colony.markBuildingsDirty();
        return b;
    }

    /**
     * Only creates and registers the building; callers reserve the ground in the town plan
     * themselves when needed.
     */
    private static Building placeAt(ColonyState colony, BuildingType type, TownPlanner.Site site) {
        Building b = new Building(colony.nextBuildingId++, type, site.origin(), site.facing(), site.groundY(), 1);
        colony.buildings.add(b);
        colony.markBuildingsDirty();
        return b;
    }

    /** Ставит лагерь рядом с базой игрока. */
    public static Building placeCamp(ServerLevel level, ColonyState colony, BlockPos playerBase) {
        // Camps do not occupy space in the town plan.
        TownPlanner.Site site = TownPlanner.findCampSite(level, colony, playerBase, level.getRandom());
        if (site == null) return null;
        Building b = new Building(colony.nextBuildingId++, BuildingType.CAMP, site.origin(),
                site.facing(), site.groundY(), 1);
        colony.buildings.add(b);
        colony.markBuildingsDirty();
        return b;
    }

    /** Желание колонии: новая постройка (upgrade == null) или апгрейд здания. */
    private record Wish(BuildingType type, Building upgrade, int score, boolean critical) {
        /**
         * Most wishes use this form, which makes them non-critical.
         */
        Wish(BuildingType type, Building upgrade, int score) {
            this(type, upgrade, score, false);
        }
    }
}
