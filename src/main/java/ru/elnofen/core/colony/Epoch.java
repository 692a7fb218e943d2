/*
 * Ranks colonies into five ordered epochs and reports what blocks the next step. compute checks
 * the epochs from highest to lowest against living population, buildings and research, and returns
 * the first one whose conditions all hold. missingEntries and missing both take the epoch after
 * compute's result and list that step's conditions: the first returns Requirement records with
 * have/need counts, the second a Russian summary of unmet items only. For KINGDOM, a second
 * settlement (moreSettlements ≥ 1) replaces the population condition. reached reads the stored
 * epoch ordinal instead and ignores current buildings.
 */
package ru.elnofen.core.colony;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Исторические эпохи колонии. Эпоха считается по росту и по СТРОЕНИЯМ + исследованиям:
 * без жилья, пищи и знаний народ не перейдёт в следующую эпоху.
 */
public enum Epoch {
    /**
     * Declaration order is significant: ordinal indexes POP and drives next, atLeast and
     * byOrdinal.
     */
    CAMP, VILLAGE, TOWN, CITADEL, KINGDOM;

    public String translationKey() {
        // TOWN yields "elnofen.epoch.town".
        return "elnofen.epoch." + name().toLowerCase(Locale.ROOT);
    }

    /** Минимальное население для каждой эпохи, по порядку. */
    public static final int[] POP = {0, 10, 20, 30, 40};

    /** Одно условие перехода: сколько есть и сколько нужно. */
    public record Requirement(String key, int have, int need) {
        /**
         * have 7, need 10 is not done; have 1, need 1 is.
         */
        public boolean done() { return have >= need; }
    }

    public String descriptionKey() {
        return translationKey() + ".desc";
    }

    /** Следующая эпоха; для последней — она сама. */
    public Epoch next() {
        // KINGDOM returns itself, which callers use to detect that no further epoch exists.
        return ordinal() + 1 < values().length ? values()[ordinal() + 1] : this;
    }

    public boolean atLeast(Epoch other) {
        return ordinal() >= other.ordinal();
    }

    public static Epoch byOrdinal(int ordinal) {
        var all = values();
        // Clamps out-of-range values: -3 gives CAMP, 9 gives KINGDOM.
        return ordinal <= 0 ? CAMP : ordinal >= all.length ? all[all.length - 1] : all[ordinal];
    }

    /**
     * Эпоха с учётом ПАМЯТИ: по постройкам она может упасть, но
     * {@link ColonyState#epochReached} держит достигнутую планку.
     */
    public static Epoch reached(ColonyState c) {
        return c == null ? CAMP : byOrdinal(c.epochReached);
    }

    /** Ключевые исследования, по которым опознаётся эпоха. */
    public static Set<Research> pillars(Epoch e) {
        // The switch covers all five constants without a default; ARCHITECTURE is listed under
        // both VILLAGE and TOWN.
        EnumSet<Research> s = switch (e) {
            case CAMP -> EnumSet.of(Research.FARMING, Research.MASONRY, Research.SHARP_TOOLS,
                Research.ANIMAL_HUSBANDRY, Research.GRANARIES);
            case VILLAGE -> EnumSet.of(Research.STONECUTTING, Research.ROADS, Research.ARCHITECTURE,
                Research.IRONWORKING, Research.KILNS, Research.SCAFFOLDING);
            case TOWN -> EnumSet.of(Research.FORTIFICATION, Research.ARCHITECTURE,
                Research.CITADEL, Research.MASONS_GUILD, Research.GARRISON, Research.EXPANSION,
                Research.EARTHWORKS);
            case CITADEL -> EnumSet.of(Research.MONUMENTS, Research.HERALDRY,
                Research.CONSECRATION, Research.CROWN);
            case KINGDOM -> EnumSet.of(Research.SETTLERS, Research.ELITE_GUARD,
                Research.REBIRTH, Research.TRADE);
        };
        return s;
    }

    /** Что именно ещё нужно до следующей эпохи — пошагово, с живыми числами. */
    public static List<Requirement> missingEntries(ColonyState c, int moreSettlements) {
        var out = new ArrayList<Requirement>();
        if (c == null) return out;
        // Built from compute, not from reached, so the list always describes the step after the
        // computed epoch.
        Epoch cur = compute(c, moreSettlements);
        Epoch want = cur.next();
        if (want == cur) return out;
        int pop = c.alive();
        if (want != KINGDOM) {
            // Added even when already met, so the UI can show progress: 7 residents toward VILLAGE
            // gives have 7, need 10.
            out.add(new Requirement("elnofen.epoch.pop", pop, POP[want.ordinal()]));
        }
        switch (want) {
            case VILLAGE -> {
                out.add(building(c, BuildingType.FARM));
                out.add(building(c, BuildingType.STOREHOUSE));
            }
            case TOWN -> {
                // Стена или донжон засчитываются одинаково.
                out.add(either(c.has(BuildingType.WALL) || c.hasKeep(),
                    BuildingType.WALL.translationKey()));
                out.add(either(c.has(BuildingType.MARKET) || c.has(BuildingType.FORGE),
                    BuildingType.MARKET.translationKey()));
                out.add(research(c, Research.ARCHITECTURE));
            }
            case CITADEL -> {
                out.add(either(c.hasKeep(), BuildingType.KEEP.translationKey()));
                out.add(research(c, Research.CITADEL));
            }
            case KINGDOM -> {
                out.add(either(c.has(BuildingType.CASTLE) || c.has(BuildingType.PYRAMID)
                    || c.has(BuildingType.GREAT_CASTLE) || c.has(BuildingType.GREAT_PYRAMID),
                    BuildingType.CASTLE.translationKey()));
                // With another settlement, have is set equal to need, so the condition counts as
                // done regardless of population.
                out.add(new Requirement("elnofen.epoch.pop",
                    moreSettlements >= 1 ? POP[KINGDOM.ordinal()] : pop, POP[KINGDOM.ordinal()]));
                out.add(research(c, Research.CROWN));
            }
            default -> { }
        }
        return out;
    }

    private static Requirement building(ColonyState c, BuildingType t) {
        return new Requirement(t.translationKey(), c.has(t) ? 1 : 0, 1);
    }

    private static Requirement research(ColonyState c, Research r) {
        return new Requirement(r.translationKey(), c.has(r) ? 1 : 0, 1);
    }

    /** «Любое из» — для условий на выбор (донжон или стена), done зависит от факта. */
    private static Requirement either(boolean done, String key) {
        return new Requirement(key, done ? 1 : 0, 1);
    }

    /** Сводка недостающего одной строкой. */
    public static String missing(ColonyState c, int moreSettlements) {
        if (c == null) return "—";
        Epoch cur = compute(c, moreSettlements);
        Epoch want = cur.next();
        if (want == cur) return "—";
        var left = new java.util.ArrayList<String>();
        int pop = c.alive();
        // Unlike missingEntries, only unmet conditions are added to the text.
        if (want != KINGDOM && pop < POP[want.ordinal()]) {
            left.add("жителей " + pop + "/" + POP[want.ordinal()]);
        }
        switch (want) {
            case VILLAGE -> {
                if (!c.has(BuildingType.FARM)) left.add("ферма");
                if (!c.has(BuildingType.STOREHOUSE)) left.add("склад");
            }
            case TOWN -> {
                if (!c.has(BuildingType.WALL) && !c.hasKeep()) left.add("стена или донжон");
                if (!c.has(BuildingType.MARKET) && !c.has(BuildingType.FORGE)) left.add("рынок или кузница");
                if (!c.has(Research.ARCHITECTURE)) left.add("архитектура");
            }
            case CITADEL -> {
                if (!c.hasKeep()) left.add("донжон");
                if (!c.has(Research.CITADEL)) left.add("исследование цитадели");
            }
            case KINGDOM -> {
                if (!c.has(BuildingType.CASTLE) && !c.has(BuildingType.PYRAMID) && !c.has(BuildingType.GREAT_CASTLE) && !c.has(BuildingType.GREAT_PYRAMID)) left.add("замок или пирамида");
                if (moreSettlements < 1 && pop < POP[KINGDOM.ordinal()]) {
                    left.add("деревня-сателлит или жителей " + pop + "/" + POP[KINGDOM.ordinal()]);
                }
                if (!c.has(Research.CROWN)) left.add("корона");
            }
            default -> { }
        }
        // The items are joined with commas; a dash means no item was added.
        return left.isEmpty() ? "—" : String.join(", ", left);
    }

    /** Текущая эпоха колонии с учётом построек и исследований. */
    public static Epoch compute(ColonyState c, int moreSettlements) {
        if (c == null) return CAMP;
        int pop = c.alive();
        boolean keep = c.hasKeep();
        // The highest epoch is tested first, and its checks do not repeat lower ones: crown
        // research, a castle and one other settlement give KINGDOM even without a keep or 40
        // residents.
        if (c.has(Research.CROWN)
                && (c.has(BuildingType.CASTLE) || c.has(BuildingType.PYRAMID) || c.has(BuildingType.GREAT_CASTLE) || c.has(BuildingType.GREAT_PYRAMID))
                && (moreSettlements >= 1 || pop >= POP[KINGDOM.ordinal()])) return KINGDOM;
        // Needs the CITADEL research, a keep and at least 30 residents.
        if (c.has(Research.CITADEL) && keep && pop >= POP[CITADEL.ordinal()]) return CITADEL;
        // A keep can stand in for a wall, and a forge for a market.
        if ((c.has(BuildingType.WALL) || keep) && (c.has(BuildingType.MARKET) || c.has(BuildingType.FORGE))
                && pop >= POP[TOWN.ordinal()] && c.has(Research.ARCHITECTURE)) return TOWN;
        if (c.has(BuildingType.FARM) && c.has(BuildingType.STOREHOUSE)
                && pop >= POP[VILLAGE.ordinal()]) return VILLAGE;
        // CAMP is the fallback when no higher set of conditions holds.
        return CAMP;
    }
}
