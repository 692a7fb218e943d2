package ru.elnofen.core.player;

/**
 * Кривая «Славы» и очки древа. Потолок — {@value #MAX_LEVEL}.
 */
public final class Progression {
    public static final int MAX_LEVEL = 160;
    /** Кривая по треугольным числам и её границы. */
    public static final int EARLY_BREAK = 10, EARLY_COST = 15, MID_COST = 25, CURVE_BREAK = 30;
    /** Плоская стоимость каждого уровня после {@link #CURVE_BREAK}. */
    public static final int FLAT_STEP = 450;

    private Progression() {}

    /** Суммарная «Слава» для уровня: до {@link #EARLY_BREAK} — по {@link #EARLY_COST} за ступень
     * треугольного числа, до {@link #CURVE_BREAK} — по {@link #MID_COST}, дальше плоско
     * {@link #FLAT_STEP} за уровень. */
    public static int xpForLevel(int level) {
        if (level <= 0) return 0;
        // Level 10 costs 15 * 55 = 825.
        if (level <= EARLY_BREAK) return EARLY_COST * level * (level + 1) / 2;
        if (level <= CURVE_BREAK) {
            int sumTo = level * (level + 1) / 2;
            int afterStartingXp = sumTo - (EARLY_BREAK * (EARLY_BREAK + 1) / 2);
            // The first ten levels keep their early price and later steps cost 25 each. Level 30:
            // 825 + 25 * (465 - 55) = 11075.
            return EARLY_COST * EARLY_BREAK * (EARLY_BREAK + 1) / 2 + MID_COST * afterStartingXp;
        }
        int up = xpForLevel(CURVE_BREAK);
        // Level 160: 11075 + 450 * 130 = 69575; levels above MAX_LEVEL are not capped here.
        return up + FLAT_STEP * (level - CURVE_BREAK);
    }

    /** Уровень по «Славе» — двоичный поиск до {@link #MAX_LEVEL}. */
    public static int levelFor(int renown) {
        int lo = 0, hi = MAX_LEVEL;
        while (lo < hi) {
            // Rounding mid up stops the loop stalling at hi = lo + 1. Negative renown gives 0, and
            // anything above 69575 stays at MAX_LEVEL.
            int mid = (lo + hi + 1) >>> 1;
            if (renown >= xpForLevel(mid)) lo = mid;
            else hi = mid - 1;
        }
        return lo;
    }

    /** Очки древа на уровне: по два до 10, по одному до 40, по одному за два уровня до 100,
     * по одному за три уровня дальше, плюс по очку за каждую достигнутую веху {@link #MILESTONES}. */
    public static int pointsForLevel(int level) {
        int lvl = Math.max(0, level);
        // Level 160: 20 + 30 + 30 + 20 = 100, plus five milestones gives 105.
        int points = Math.min(lvl, 10) * 2;
        if (lvl > 10) points += Math.min(lvl, 40) - 10;
        if (lvl > 40) points += (Math.min(lvl, 100) - 40) / 2;
        if (lvl > 100) points += (lvl - 100) / 3;
        for (int milestone : MILESTONES) if (level >= milestone) points += 1;
        return points;
    }

    public static final int[] MILESTONES = {5, 10, 20, 30, 50};

    public static int mobBase() {
        return Math.max(1, ClassConfig.mobRenownBase);
    }

    public static int dungeonMobBase(int tier) {
        // Tier 2 and above pays six times the base; any lower tier pays three times.
        return mobBase() * (tier >= 2 ? 6 : 3);
    }
}
