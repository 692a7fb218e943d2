/*
 * Gives each colony one of five temperaments and turns it into weights that steer building wishes,
 * job counts, research and doctrine choice. The temperament lives in colony stats under STAT as
 * ordinal plus one. of reads it, or picks one from the biome alone and flags it lazy; the
 * ColonyFounded listener installed by register re-picks any missing or lazy value, adding the
 * parent's doctrine. pick is a seeded weighted roll, so the same id, altar position and weights
 * always give the same temperament.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

public enum Temper {

    /**
     * Order matters: ordinals index the arrays built in weights, and stats store ordinal plus one,
     * so reordering constants changes every saved temperament.
     */
    BUILDER, WARRIOR, TRADER, SCHOLAR, PIOUS;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** int-стат характера в ColonyState.stats. 0 = не задан. */
    public static final String STAT = "temper";
    /** int > 0, если характер выбран лениво в of() — при основании колонии он перевыбирается */
    private static final String STAT_LAZY = "temper_lazy";

    /** множитель охоты на постройку, если она ОТВЕЧАЕТ характеру */
    private static final float WISH_UP = 1.3f;
    /** множитель охоты на постройку, если она ИДЁТ против характера */
    private static final float WISH_DOWN = 0.85f;

    // ------------------------------------------------------------------ lang
    public String translationKey() { return "elnofen.temper." + name().toLowerCase(Locale.ROOT); }
    public String descriptionKey() { return translationKey() + ".desc"; }
    public String title() {
        return switch (this) {
            case BUILDER -> "строители";
            case WARRIOR -> "воины";
            case TRADER -> "торговцы";
            case SCHOLAR -> "учёные";
            case PIOUS -> "набожные";
        };
    }
    /**
     * Out-of-range input, including -1 from an unset stat, falls back to BUILDER.
     */
    public static Temper byOrdinal(int i) {
        Temper[] vals = values();
        return (i < 0 || i >= vals.length) ? BUILDER : vals[i];
    }
    /**
     * Matches ignoring case; unknown or null input returns null.
     */
    public static Temper byName(String s) {
        for (Temper t : values()) if (t.name().equalsIgnoreCase(s)) return t;
        return null;
    }

    // ------------------------------------------------------------------ rolling
    private static boolean registered = false;

    /** однократно: при основании колонии выбирается характер с учётом доктрины родителя */
    public static void register() {
        // Guards against subscribing the founding listener twice, which would roll the temperament
        // twice per founding.
        if (registered) return;
        registered = true;
        ColonyEvents.subscribe(ColonyEvents.ColonyFounded.class, e -> {
            ColonyState colony = e.colony();
            if (colony == null) return;
            // характер уже задан и выбран не лениво — не перевыбираем
            if (colony.stat(STAT) != 0 && colony.stat(STAT_LAZY) <= 0) return;
            // Clearing the flag makes the pick final, so a later founding event for this colony
            // returns at the check above.
            colony.stats.remove(STAT_LAZY);
            ColonyState parent = null;
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            // A parentId of zero or less means no parent, and the lookup needs a running server;
            // otherwise only biome weights count.
            if (colony.parentId > 0 && srv != null) {
                parent = ColonyManager.data(srv).byId(colony.parentId);
            }
            Temper picked = pick(colony, parent);
            colony.stats.put(STAT, picked.ordinal() + 1);
            LOGGER.info("elnofen: {} — характер: {} (биом {}{})",
                    colony, picked, colony.villagerType,
                    parent != null ? ", родитель " + parent.doctrine : "");
        });
    }

    /** характер колонии: из stats или ленивый выбор по биому, если ещё не задан */
    public static Temper of(ColonyState colony) {
        if (colony == null) return BUILDER;
        int id = colony.stat(STAT);
        // Stat 1 maps to BUILDER, 5 to PIOUS.
        if (id > 0) return byOrdinal(id - 1);
        // Reading an unset colony writes stats, so callers such as describe and wishMultiplier can
        // change stored data.
        Temper picked = pick(colony, null);
        colony.stats.put(STAT, picked.ordinal() + 1);
        colony.stats.put(STAT_LAZY, 1);          // при основании будет перевыбран
        return picked;
    }

    public static void set(ColonyState colony, Temper temper) {
        if (colony == null || temper == null) return;
        // Leaves any lazy flag in place, so a value set before founding is still re-picked when
        // the colony is founded.
        colony.stats.put(STAT, temper.ordinal() + 1);
    }

    public static String describe(ColonyState colony) {
        return of(colony).title();
    }

    /**
     * Взвешенный выбор характера: веса зависят от биома, доктрина родителя добавляет веса.
     * Детерминирован по id колонии и позиции алтаря.
     */
    static Temper pick(ColonyState colony, ColonyState parent) {
        // A fresh array on each call keeps parent bonuses from leaking into later picks.
        int[] weights = weights(colony.villagerType);
        if (parent != null) {
            // A null doctrine matches case null and adds nothing.
            switch (parent.doctrine) {
                case SHIELD_WALL -> weights[BUILDER.ordinal()] += 2;
                case ARROW_STORM -> { weights[SCHOLAR.ordinal()]++; weights[WARRIOR.ordinal()]++; }
                case RAIDERS     -> weights[WARRIOR.ordinal()] += 2;
                case LEVY        -> { weights[TRADER.ordinal()]++; weights[PIOUS.ordinal()]++; }
                case null, default -> { }
            }
        }
        // With id 2 and no altar the seed is 2*7919 + 0 + 17 = 15855.
        long seed = colony.id * 7919L
                + 31L * (colony.altarPos == null ? 0 : colony.altarPos.asLong()) + 0x11L;
        Random rng = new Random(seed);
        int total = 0;
        for (int w : weights) total += w;
        // Random.nextInt needs a positive bound.
        if (total <= 0) total = 1;
        // For plains weights {3,2,3,2,2} the total is 12: rolls 0..2 give BUILDER, 3..4 WARRIOR,
        // 5..7 TRADER, 8..9 SCHOLAR, 10..11 PIOUS; roll 4 gives 4-3=1, then 1-2=-1, so WARRIOR.
        int roll = rng.nextInt(total);
        for (Temper t : values()) {
            roll -= weights[t.ordinal()];
            if (roll < 0) return t;
        }
        return BUILDER;
    }

    /**
     * Rows follow constant order BUILDER, WARRIOR, TRADER, SCHOLAR, PIOUS; null becomes plains and
     * any unlisted biome uses the default row.
     */
    private static int[] weights(String biome) {
        String b = biome == null ? "plains" : biome;
        return switch (b) {
            case "desert"   -> new int[] { 2, 2, 3, 1, 3 };   // торговцы и набожные
            case "savanna"  -> new int[] { 2, 3, 2, 1, 2 };   // воины
            case "taiga"    -> new int[] { 3, 3, 1, 2, 1 };   // строители и воины
            case "snow"     -> new int[] { 2, 3, 1, 2, 2 };   // воины
            case "swamp"    -> new int[] { 1, 1, 2, 3, 3 };   // учёные и набожные
            case "jungle"   -> new int[] { 2, 1, 2, 3, 2 };   // учёные
            default         -> new int[] { 3, 2, 3, 2, 2 };   // строители и торговцы
        };
    }

    // ------------------------------------------------------------------ effects

    /**
     * Множитель желания постройки по характеру. 1.0 = нейтрально.
     */
    public static float wishMultiplier(ColonyState colony, BuildingType type) {
        if (colony == null || type == null) return 1f;
        // Each temperament raises some building types, lowers others and leaves the rest at 1.0.
        float w = switch (of(colony)) {
            case BUILDER -> switch (type) {
                case HUT, LONGHOUSE, STOREHOUSE, WAREHOUSE, WELL, ALTAR, QUARRY -> WISH_UP;
                case BARRACKS, ARCHERY_RANGE -> 0.9f;
                default -> 1f;
            };
            case WARRIOR -> switch (type) {
                case BARRACKS, WATCHTOWER, ARCHERY_RANGE,
                     WALL, MOAT, KEEP, CASTLE, GREAT_CASTLE,
                     FORGE -> WISH_UP;
                case MARKET, TAVERN -> WISH_DOWN;
                default -> 1f;
            };
            case TRADER -> switch (type) {
                case MARKET, STOREHOUSE, WAREHOUSE,
                     TAVERN, DOCK, LUMBER_CAMP -> WISH_UP;
                case BARRACKS -> 0.9f;
                default -> 1f;
            };
            case SCHOLAR -> switch (type) {
                case LIBRARY, INFIRMARY, FORGE, ADVENTURERS_GUILD -> WISH_UP;
                case WALL, MOAT -> 0.9f;
                default -> 1f;
            };
            case PIOUS -> switch (type) {
                case ALTAR, GRAVEYARD, INFIRMARY,
                     WELL, FARM -> WISH_UP;
                case MARKET -> 0.9f;
                default -> 1f;
            };
        };
        // исследования дополнительно поднимают охоту на укрепления и торговые постройки
        if (colony.active(Research.HIGH_WALLS)
                && (type == BuildingType.WALL || type == BuildingType.WATCHTOWER || type == BuildingType.MOAT)) {
            // A WARRIOR colony with HIGH_WALLS wanting a WALL reaches 1.3*1.15 = 1.495 here, later
            // capped to 1.4.
            w *= 1.15f;
        }
        if (colony.active(Research.FAR_ROADS)
                && (type == BuildingType.MARKET || type == BuildingType.STOREHOUSE)) {
            // A TRADER colony with FAR_ROADS wanting a MARKET gives 1.3*1.10 = 1.43, also capped.
            w *= 1.10f;
        }
        // Only the upper end is capped; values such as 0.85 pass unchanged.
        return Math.min(w, 1.4f);
    }

    /** подстройка нужного числа ролей по характеру колонии */
    public static void shapeJobs(Map<Job, Integer> needed, ColonyState colony, int aliveCount, long dayTime) {
        // Destroyed colonies and those under five living members skip temperament shaping, but the
        // crop-failure bump below still applies.
        if (colony != null && !colony.destroyed && aliveCount >= 5) {
            switch (of(colony)) {
                case BUILDER -> {
                    up(needed, Job.BUILDER, aliveCount);
                    up(needed, Job.MINER, aliveCount);
                    down(needed, Job.GUARD);
                }
                case WARRIOR -> {
                    up(needed, Job.GUARD, aliveCount);
                    if (colony.has(BuildingType.ARCHERY_RANGE) && colony.active(Research.ARCHERY)) {
                        up(needed, Job.ARCHER, aliveCount);
                    }
                    down(needed, Job.SCHOLAR);
                }
                case TRADER -> {
                    up(needed, Job.LUMBERJACK, aliveCount);
                    up(needed, Job.FARMER, aliveCount);
                    if (colony.has(BuildingType.MARKET) && colony.active(Research.TRADE)
                            && !colony.active(Research.GUILD_SECRETS)) {
                        // Merging with max ensures at least one trader without lowering a larger
                        // count; skipped once GUILD_SECRETS is active.
                        needed.merge(Job.TRADER, 1, Integer::max);
                    }
                    down(needed, Job.GUARD);
                }
                case SCHOLAR -> {
                    up(needed, Job.SCHOLAR, aliveCount);
                    if (aliveCount >= 8 && colony.active(Research.ARCHIVES)) {
                        needed.merge(Job.ARCHIVIST, 1, Integer::max);
                    }
                    down(needed, Job.BUILDER);
                }
                case PIOUS -> {
                    up(needed, Job.FARMER, aliveCount);
                    if (colony.has(BuildingType.INFIRMARY) && colony.active(Research.MEDICINE)) {
                        needed.merge(Job.HEALER, 1, Integer::max);
                    }
                    down(needed, Job.GUARD);
                }
            }
        }
        // при неурожае и наличии фермы или загона — на одного фермера больше
        if (colony != null && Economy.cropFailing(colony, dayTime)
                && (colony.has(BuildingType.FARM) || colony.has(BuildingType.ANIMAL_PEN))) {
            // Merging n+1 with max always raises by one: 2 farmers become 3, and an absent entry
            // becomes 1.
            needed.merge(Job.FARMER, needed.getOrDefault(Job.FARMER, 0) + 1, Integer::max);
        }
    }

    /** поднять профильную роль: +1 в крупной колонии или ×1.2 — что больше */
    private static void up(Map<Job, Integer> needed, Job job, int aliveCount) {
        // Only roles already needed are raised; zero stays zero.
        int n = needed.getOrDefault(job, 0);
        if (n <= 0) return;
        // With n=3 and 8 alive, max(4, round(3.6)=4) = 4; with n=10 and 6 alive, max(10, 12) = 12.
        int bumped = Math.max(n + (aliveCount >= 8 ? 1 : 0), Math.round(n * 1.2f));
        needed.put(job, bumped);
    }

    /**
     * Never lowers below one and leaves 0 or 1 alone; n=2 stays 2 since round(1.6)=2, while n=5
     * becomes 4.
     */
    private static void down(Map<Job, Integer> needed, Job job) {
        int n = needed.getOrDefault(job, 0);
        if (n > 1) needed.put(job, Math.max(1, Math.round(n * 0.8f)));
    }

    /** надбавка веса исследования, отвечающего характеру колонии */
    public static double researchBias(ColonyState colony, Research r) {
        // A flat 20.0 bonus for research in the temperament's branch or on its extra list,
        // otherwise 0.
        Focus.Branch theme = Focus.branch(r);
        return switch (of(colony)) {
            case BUILDER -> theme == Focus.Branch.BUILDING ? 20.0 : 0.0;
            case WARRIOR -> theme == Focus.Branch.MILITARY ? 20.0 : 0.0;
            case TRADER  -> (theme == Focus.Branch.EXPANSION
                    || r == Research.LOGISTICS || r == Research.ROADS) ? 20.0 : 0.0;
            case SCHOLAR -> (theme == Focus.Branch.PEOPLE || r == Research.GUILD_SECRETS) ? 20.0 : 0.0;
            case PIOUS   -> theme == Focus.Branch.FAITH ? 20.0 : 0.0;
        };
    }

    /** вес доктрины по характеру колонии */
    public static double doctrineWeight(ColonyState c, Doctrine d) {
        // PIOUS weighs two doctrines, SHIELD_WALL at 1.5 and LEVY at 0.5; a null doctrine gives 0.
        Temper t = of(c);
        return switch (d) {
            case SHIELD_WALL -> t == BUILDER ? 2.0 : (t == PIOUS ? 1.5 : 0.0);
            case ARROW_STORM -> t == SCHOLAR ? 1.5 : 0.0;
            case RAIDERS     -> t == WARRIOR ? 2.0 : 0.0;
            case LEVY        -> t == TRADER  ? 1.5 : (t == PIOUS ? 0.5 : 0.0);
            case null, default -> 0.0;
        };
    }
}
