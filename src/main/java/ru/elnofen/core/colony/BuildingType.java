/*
 * Defines each building kind as a fixed row of data: footprint width and depth, a count limit, a
 * level cap, per-level resource costs, a base housing value and an optional required research. The
 * instance methods turn a type plus a level into derived values: cost, housing, height, depth
 * below ground, edge margin, job slots and detection radius. The static lookups map saved or typed
 * names back to constants. cost, height, depthBelow and hallMargin raise levels below 1 to 1,
 * while jobSlots and detectRadius use the level exactly as passed.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Типы зданий. Стоимость по уровням — список (индекс 0 = уровень 1).
 */
public enum BuildingType {
    /**
     * ALTAR is the one constant built from an explicit cost list, with five entries to match its
     * level cap of 5; its first entry is empty, so cost(1) returns an empty map because the
     * fallback loop stops at index 0.
     */
    ALTAR(9, 9, 1, 5, List.of(
            Map.of(),                                  // ур.1 — бесплатно
            Map.of(Resource.STONE, 40),
            Map.of(Resource.STONE, 80, Resource.IRON, 4),
            Map.of(Resource.STONE, 120, Resource.IRON, 12),
            Map.of(Resource.STONE, 160, Resource.IRON, 24)), 0, null),
    /**
     * Arguments after the three cost maps are the base housing and the research; HUT (2) and
     * LONGHOUSE (4) are the only constants with nonzero housing, so only they make isHousing()
     * true.
     */
    HUT(5, 5, 10, 3, Map.of(Resource.WOOD, 24),
            Map.of(Resource.WOOD, 20, Resource.STONE, 16),
            Map.of(Resource.WOOD, 20, Resource.STONE, 30), 2, null),
    LONGHOUSE(9, 7, 5, 3, Map.of(Resource.WOOD, 60, Resource.STONE, 10),
            Map.of(Resource.WOOD, 30, Resource.STONE, 30),
            Map.of(Resource.WOOD, 30, Resource.STONE, 50, Resource.IRON, 2), 4, Research.LONGHOUSES),
    WATCHTOWER(3, 3, 4, 3, Map.of(Resource.WOOD, 32),
            Map.of(Resource.WOOD, 16, Resource.STONE, 24),
            Map.of(Resource.STONE, 48, Resource.IRON, 2), 0, null),
    BARRACKS(9, 7, 2, 3, Map.of(Resource.WOOD, 48, Resource.STONE, 12),
            Map.of(Resource.WOOD, 20, Resource.STONE, 40),
            Map.of(Resource.STONE, 60, Resource.IRON, 6), 0, null),
    ARCHERY_RANGE(7, 11, 2, 3, Map.of(Resource.WOOD, 40),
            Map.of(Resource.WOOD, 30, Resource.STONE, 10),
            Map.of(Resource.WOOD, 20, Resource.STONE, 40), 0, Research.ARCHERY),
    LUMBER_CAMP(7, 5, 2, 3, Map.of(Resource.WOOD, 30),
            Map.of(Resource.WOOD, 20, Resource.STONE, 10),
            Map.of(Resource.WOOD, 20, Resource.STONE, 30), 0, null),
    QUARRY(9, 9, 2, 3, Map.of(Resource.WOOD, 24),
            Map.of(Resource.WOOD, 16, Resource.STONE, 20),
            Map.of(Resource.WOOD, 16, Resource.STONE, 40), 0, Research.MASONRY),
    FARM(11, 9, 3, 3, Map.of(Resource.WOOD, 36),
            Map.of(Resource.WOOD, 24, Resource.STONE, 10),
            Map.of(Resource.WOOD, 24, Resource.STONE, 30), 0, null),
    LIBRARY(7, 7, 1, 3, Map.of(Resource.WOOD, 40),
            Map.of(Resource.WOOD, 30, Resource.STONE, 20),
            Map.of(Resource.WOOD, 30, Resource.STONE, 50, Resource.IRON, 2), 0, null),
    FORGE(7, 5, 1, 3, Map.of(Resource.WOOD, 24, Resource.STONE, 40),
            Map.of(Resource.STONE, 40, Resource.IRON, 4),
            Map.of(Resource.STONE, 60, Resource.IRON, 10), 0, Research.IRONWORKING),
    INFIRMARY(7, 5, 1, 3, Map.of(Resource.WOOD, 30, Resource.STONE, 10),
            Map.of(Resource.WOOD, 20, Resource.STONE, 30),
            Map.of(Resource.STONE, 50, Resource.IRON, 2), 0, Research.MEDICINE),
    STOREHOUSE(7, 5, 2, 3, Map.of(Resource.WOOD, 40),
            Map.of(Resource.WOOD, 30, Resource.STONE, 20),
            Map.of(Resource.WOOD, 30, Resource.STONE, 40), 0, null),
    WAREHOUSE(11, 9, 1, 3, Map.of(Resource.WOOD, 60, Resource.STONE, 80),
            Map.of(Resource.WOOD, 40, Resource.STONE, 80, Resource.IRON, 4),
            Map.of(Resource.STONE, 120, Resource.IRON, 12), 0, Research.GRANARIES),
    TAVERN(9, 7, 1, 3, Map.of(Resource.WOOD, 50, Resource.STONE, 10),
            Map.of(Resource.WOOD, 30, Resource.STONE, 30),
            Map.of(Resource.WOOD, 30, Resource.STONE, 50, Resource.IRON, 2), 0, null),
    /**
     * WALL and MOAT have a 0 by 0 footprint, so footprint() is 0 for them; they are the two types
     * isRing() picks out.
     */
    WALL(0, 0, 2, 3, Map.of(Resource.WOOD, 96),
            Map.of(Resource.STONE, 160),
            Map.of(Resource.STONE, 240, Resource.IRON, 6), 0, null),
    MOAT(0, 0, 1, 3, Map.of(Resource.STONE, 60, Resource.WOOD, 20),
            Map.of(Resource.WOOD, 60, Resource.STONE, 40),
            Map.of(Resource.STONE, 80, Resource.IRON, 4), 0, Research.EARTHWORKS),
    /**
     * CAMP caps at level 2 and leaves its third cost empty, so cost(3) falls back to the level-2
     * map; GRAVEYARD, WELL, TREE_FARM, MARKET, KEEP and ADVENTURERS_GUILD follow the same pattern.
     */
    CAMP(11, 11, 3, 2, Map.of(Resource.WOOD, 40, Resource.FOOD, 10),
            Map.of(Resource.WOOD, 30, Resource.STONE, 20),
            Map.of(), 0, Research.EXPANSION),
    GRAVEYARD(7, 7, 1, 2, Map.of(Resource.WOOD, 20, Resource.STONE, 10),
            Map.of(Resource.WOOD, 10, Resource.STONE, 30),
            Map.of(), 0, null),
    TOTEM(5, 5, 1, 3, Map.of(Resource.WOOD, 30, Resource.STONE, 10),
            Map.of(Resource.WOOD, 20, Resource.STONE, 30),
            Map.of(Resource.STONE, 50, Resource.IRON, 2), 0, null),
    WELL(3, 3, 1, 2, Map.of(Resource.WOOD, 8, Resource.STONE, 12),
            Map.of(Resource.STONE, 20),
            Map.of(), 0, null),
    MINE(7, 7, 2, 3, Map.of(Resource.WOOD, 30, Resource.STONE, 20),
            Map.of(Resource.WOOD, 20, Resource.STONE, 40),
            Map.of(Resource.STONE, 60, Resource.IRON, 4), 0, Research.MASONRY),
    TREE_FARM(9, 9, 2, 2, Map.of(Resource.WOOD, 16),
            Map.of(Resource.WOOD, 20, Resource.STONE, 10),
            Map.of(), 0, null),
    MARKET(7, 7, 1, 2, Map.of(Resource.WOOD, 40, Resource.STONE, 10),
            Map.of(Resource.WOOD, 30, Resource.STONE, 30),
            Map.of(), 0, null),
    KEEP(13, 13, 1, 2, Map.of(Resource.STONE, 150, Resource.WOOD, 40, Resource.IRON, 4),
            Map.of(Resource.STONE, 200, Resource.IRON, 8),
            Map.of(), 0, Research.FORTIFICATION),
    ANIMAL_PEN(9, 7, 2, 3, Map.of(Resource.WOOD, 30),
            Map.of(Resource.WOOD, 20, Resource.STONE, 10),
            Map.of(Resource.WOOD, 30, Resource.STONE, 30), 0, Research.ANIMAL_HUSBANDRY),
    ADVENTURERS_GUILD(9, 9, 1, 2, Map.of(Resource.WOOD, 60, Resource.STONE, 30),
            Map.of(Resource.WOOD, 40, Resource.STONE, 60),
            Map.of(), 0, Research.DIPLOMACY),
    /**
     * The castle and pyramid rows have sides of 31 and 25, which makes them the only types
     * isGiant() accepts; the GREAT_ variants repeat these numbers and differ through
     * isCitadelRing(), height cases and jobSlots.
     */
    CASTLE(31, 31, 1, 3, Map.of(Resource.STONE, 300, Resource.WOOD, 120, Resource.IRON, 12),
            Map.of(Resource.STONE, 260, Resource.WOOD, 60, Resource.IRON, 16),
            Map.of(Resource.STONE, 220, Resource.IRON, 24), 0, Research.CITADEL),
    PYRAMID(25, 25, 1, 3, Map.of(Resource.STONE, 250, Resource.WOOD, 40, Resource.IRON, 4),
            Map.of(Resource.STONE, 200, Resource.IRON, 8),
            Map.of(Resource.STONE, 180, Resource.IRON, 12), 0, Research.CITADEL),
    GREAT_CASTLE(31, 31, 1, 3, Map.of(Resource.STONE, 300, Resource.WOOD, 120, Resource.IRON, 12),
            Map.of(Resource.STONE, 260, Resource.WOOD, 60, Resource.IRON, 16),
            Map.of(Resource.STONE, 220, Resource.IRON, 24), 0, Research.CITADEL),
    GREAT_PYRAMID(25, 25, 1, 3, Map.of(Resource.STONE, 250, Resource.WOOD, 40, Resource.IRON, 4),
            Map.of(Resource.STONE, 200, Resource.IRON, 8),
            Map.of(Resource.STONE, 180, Resource.IRON, 12), 0, Research.CITADEL),
    /**
     * DOCK caps at level 1 and both later costs are empty, so cost(2) and cost(3) both return its
     * level-1 map.
     */
    DOCK(5, 5, 1, 1, Map.of(Resource.WOOD, 40), Map.of(), Map.of(), 0, Research.SEAFARING),
    GUILD_HALL(15, 15, 1, 3, Map.of(Resource.WOOD, 120, Resource.STONE, 90),
            Map.of(Resource.WOOD, 60, Resource.STONE, 120, Resource.IRON, 4),
            Map.of(Resource.STONE, 160, Resource.IRON, 12), 0, Research.ADVENTURERS_GUILD);

    /**
     * Only byName writes to this logger, when it meets a name it cannot resolve.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * width and depth feed footprint(), and through it isGiant().
     */
    public final int width, depth, maxCount;
    /** потолок прокачки */
    public final int maxLevel;
    /**
     * Index i holds the cost of level i+1; the three-map constructor always gives three entries,
     * ALTAR five, and only cost() reads the list.
     */
    private final List<Map<Resource, Integer>> costs;
    /** сколько жилья даёт на 1-м уровне, см. {@link #housing(int)} */
    public final int housing;
    /** требуемое исследование (null — не нужно) */
    public final Research requires;

    /**
     * Wraps the three maps with List.of, which throws on a null element, so every cost argument
     * must be a map, using Map.of() for a level with no cost of its own.
     */
    BuildingType(int width, int depth, int maxCount, int maxLevel, Map<Resource, Integer> l1, Map<Resource, Integer> l2, Map<Resource, Integer> l3, int housing, Research requires) {
        this(width, depth, maxCount, maxLevel, List.of(l1, l2, l3), housing, requires);
    }

    BuildingType(int width, int depth, int maxCount, int maxLevel, List<Map<Resource, Integer>> costs, int housing, Research requires) {
        this.width = width;
        this.depth = depth;
        this.maxCount = maxCount;
        this.maxLevel = maxLevel;
        this.costs = costs;
        this.housing = housing;
        this.requires = requires;
    }

    /** стоимость уровня; уровни за концом списка берут последнюю запись, пустые записи — ближайшую предыдущую непустую */
    public Map<Resource, Integer> cost(int targetLevel) {
        // Clamps the target level into 1..size and turns it into an index: a target of 0 or less
        // gives index 0, and for ALTAR a target of 7 gives min(5, 7) = 5, so index 4.
        int idx = Math.max(1, Math.min(costs.size(), targetLevel)) - 1;
        Map<Resource, Integer> cost = costs.get(idx);
        while (cost.isEmpty() && idx > 0) cost = costs.get(--idx);
        return cost;
    }

    /** сколько жилья даёт постройка на {@code level}: +1 за каждый уровень выше первого */
    public int housing(int level) {
        // A base of 0 gives 0 at every level; otherwise each level above the first adds one, so
        // HUT at level 3 gives 2 + 2 = 4, and level 0 or 1 gives 2.
        return housing == 0 ? 0 : housing + Math.max(0, level - 1);
    }

    public boolean isHousing() {
        return housing > 0;
    }

    /** кольцевое укрепление: стена или ров */
    public boolean isRing() {
        return this == WALL || this == MOAT;
    }

    /** большая постройка: сторона площадки от 25 блоков */
    public boolean isGiant() {
        // Only the sides of 31 and 25 reach this threshold; GUILD_HALL's 15 and KEEP's 13 do not.
        return footprint() >= 25;
    }

    public boolean isCitadelRing() {
        return this == GREAT_CASTLE || this == GREAT_PYRAMID;
    }

    /** высота в блоках */
    public int height(int level) {
        // Levels below 1 count as 1 here and in the giant formula below.
        int lvl = Math.max(1, level);
        return switch (this) {
            case WATCHTOWER -> 16;
            case KEEP -> lvl >= 2 ? 22 : 16;
            case GUILD_HALL -> 20;
            // For giant types height grows 8 per level up to level 3: 20 at level 1, 28 at level
            // 2, 36 at level 3 and above.
            default -> isGiant()
                    ? 12 + 8 * Math.min(3, lvl)
                    : 14;
        };
    }

    /** глубина под уровнем земли в блоках */
    public int depthBelow(int level) {
        // Every type without its own case digs 1 block; the level-dependent cases switch to their
        // deeper value from level 2, for example MINE goes from 8 to 16.
        return switch (this) {
            case QUARRY -> 6;
            case WAREHOUSE -> Math.max(1, level) >= 2 ? 6 : 1;
            case MINE -> Math.max(1, level) >= 2 ? 16 : 8;
            case PYRAMID, GREAT_PYRAMID -> 6;
            case GREAT_CASTLE -> Math.max(1, level) >= 2 ? 4 : 1;
            default -> 1;
        };
    }

    public boolean isOutpost() {
        return this == CAMP;
    }

    /** центр колонии */
    public boolean isCenter() {
        return this == ALTAR || this == TOTEM;
    }

    /** большая сторона площадки */
    public int footprint() {
        return Math.max(width, depth);
    }

    /** запас по краям площадки: у алтаря со 2-го уровня — 2 блока */
    public int hallMargin(int level) {
        // Every other type, and ALTAR at level 1 or below, gets no margin.
        return this == ALTAR && Math.max(1, level) >= 2 ? 2 : 0;
    }

    /** ключ имени типа для lang (elnofen.building.<имя>) */
    public String translationKey() {
        // For example, LUMBER_CAMP gives "elnofen.building.lumber_camp".
        return "elnofen.building." + name().toLowerCase(Locale.ROOT);
    }

    /** тип по имени без учёта регистра или null; PALISADE читается как WALL */
    public static BuildingType byNameOrNull(String name) {
        // Exact constant names are checked first and case is ignored; a null name matches nothing
        // here and fails the alias check too, so the method returns null.
        for (BuildingType t : values()) {
            if (t.name().equalsIgnoreCase(name)) return t;
        }
        // Accepts the name PALISADE, in any case, as an alias for WALL.
        return "PALISADE".equalsIgnoreCase(name) ? WALL : null;
    }

    /**
     * Never returns null: anything byNameOrNull cannot resolve becomes HUT.
     */
    public static BuildingType byName(String name) {
        BuildingType t = byNameOrNull(name);
        if (t == null) {
            // неизвестный тип читается как хижина, но с предупреждением в логе
            LOGGER.warn("elnofen: неизвестный тип здания {} — читаем как хижину (откат версии мода?)", name);
        }
        return t == null ? HUT : t;
    }

    /**
     * Рабочие места на постройке по её уровню.
     */
    public Map<Job, Integer> jobSlots(int level) {
        // The level is not clamped, so level 0 can yield entries with a count of 0, such as
        // LIBRARY with 0 scholars or CAMP with 0 guards; types without a case get an empty map.
        return switch (this) {
            case WATCHTOWER -> Map.of(Job.LOOKOUT, 1);
            // From level 3 the barracks offers 3 + 2 + 1 + 1 = 7 slots, at level 2 five, and below
            // that just two guards.
            case BARRACKS -> level >= 3 ? Map.of(Job.GUARD, 3, Job.KNIGHT, 2, Job.CAPTAIN, 1, Job.SAPPER, 1)
                    : (level == 2 ? Map.of(Job.GUARD, 3, Job.KNIGHT, 1, Job.SAPPER, 1) : Map.of(Job.GUARD, 2)); // на 1-м нет рыцарей, сапёр — со 2-го
            case ARCHERY_RANGE -> Map.of(Job.ARCHER, 1 + level); // каждый уровень — +1 лучник
            case LUMBER_CAMP -> Map.of(Job.LUMBERJACK, 1 + level); // каждый уровень — +1 лесоруб
            case QUARRY -> Map.of(Job.MINER, 1 + level); // каждый уровень — +1 забойщик
            case FARM -> Map.of(Job.FARMER, level >= 2 ? 2 : 1);
            case LIBRARY -> level >= 2
                    ? Map.of(Job.SCHOLAR, level, Job.ADVISOR, 1)
                    : Map.of(Job.SCHOLAR, level);
            case FORGE -> level >= 2
                    ? Map.of(Job.SMITH, 1, Job.GOLEM_SMITH, 1)
                    : Map.of(Job.SMITH, 1);
            case INFIRMARY -> level >= 2 ? Map.of(Job.HEALER, 2, Job.BREWER, 1) : Map.of(Job.HEALER, 1);
            case WAREHOUSE -> Map.of(Job.ARCHIVIST, 1, Job.GUARD, level >= 2 ? 2 : 1);
            case TAVERN -> level >= 2 ? Map.of(Job.HUNTER, 1, Job.BREWER, 1) : Map.of(Job.HUNTER, 1);
            case CAMP -> Map.of(Job.SCOUT, 1, Job.GUARD, level);
            // A mine gives 2 miners up to level 2 and 3 from level 3 on.
            case MINE -> Map.of(Job.MINER, level >= 3 ? 3 : 2);
            case TREE_FARM -> Map.of(Job.LUMBERJACK, level >= 2 ? 2 : 1);
            case KEEP -> Map.of(Job.GUARD, 2, Job.KNIGHT, 1, Job.CAPTAIN, 1);
            case ANIMAL_PEN -> Map.of(Job.FARMER, 1);
            case ADVENTURERS_GUILD -> level >= 2 // со 2-го уровня — ещё и охранник
                    ? Map.of(Job.QUESTMASTER, 1, Job.GUARD, 1)
                    : Map.of(Job.QUESTMASTER, 1);
            case CASTLE -> Map.of(Job.GUARD, 3, Job.KNIGHT, 1, Job.CAPTAIN, 1);
            // Guard count rises with level: a level-3 pyramid gives 2 + 3 = 5 guards, and
            // GREAT_PYRAMID adds one more guard plus a knight.
            case PYRAMID -> Map.of(Job.GUARD, 2 + level);
            case GREAT_CASTLE -> Map.of(Job.GUARD, 4, Job.KNIGHT, 2, Job.CAPTAIN, 1);
            case GREAT_PYRAMID -> Map.of(Job.GUARD, 3 + level, Job.KNIGHT, 1);
            case GUILD_HALL -> Map.of(Job.QUESTMASTER, 1, Job.GUARD, level >= 2 ? 2 : 1); // со 2-го уровня — два охранника
            default -> Map.of();
        };
    }

    /**
     * Радиус обнаружения постройки в блоках; 0 — не обнаруживает.
     */
    public double detectRadius(int level) {
        // Computed in int and widened to double; the level is used unclamped, so a level-3
        // watchtower gives 40 + 48 = 88 blocks and any type without a case returns 0.
        return switch (this) {
            case ALTAR -> 20 + 4 * level;
            case WATCHTOWER -> 40 + 16 * level;
            case CAMP -> 32 + 8 * level;
            case TOTEM -> 16 + 4 * level;
            case KEEP -> 24 + 8 * level;
            case CASTLE -> 32 + 8 * level;
            case GREAT_CASTLE -> 36 + 8 * level;
            case GREAT_PYRAMID -> 32 + 8 * level;
            default -> 0;
        };
    }
}
