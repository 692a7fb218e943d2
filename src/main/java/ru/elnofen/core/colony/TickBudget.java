package ru.elnofen.core.colony;

/**
 * Общий бюджет мировой работы за серверный тик.
 *
 * <p>Пул единый на весь мир и сбрасывается в начале каждого тика; источники работы берут из него
 * единицы перед тем, как начать.
 */
public final class TickBudget {
    /** Единиц на тик. */
    public static final int DEFAULT_UNITS = 12_000;

    // Единицы — только относительно друг друга.
    public static final int COST_INTEGRITY = 300;
    public static final int COST_SITE_EVAL = 600;
    public static final int COST_MATERIALIZE_BATCH = 60;
    public static final int COST_GUARD_POSTS = 60;
    public static final int COST_DETAIL = 20;
    public static final int COST_CLEARING = 100;
    public static final int COST_FOREST_SCAN = 250;
    public static final int COST_FOREST_FIRST = 500;
    public static final int COST_FIRE_SCAN = 20;
    public static final int COST_INTRUDERS = 20;

    private static int remaining = DEFAULT_UNITS;
    private static long tick = -1L;

    private TickBudget() {
    }

    /** Новый тик — новый пул. */
    public static void reset(long now) {
        tick = now;
        remaining = DEFAULT_UNITS;
    }

    /** Тик последнего сброса пула ({@code -1} — сброса ещё не было). */
    public static long tick() {
        return tick;
    }

    public static int remaining() {
        return remaining;
    }

    /** Взять единицы для работы, что ещё НЕ началась. Начатое берётся через {@link #spend}. */
    public static boolean take(int units) {
        // A refused take leaves the pool unchanged. For example, take(60) with 50 left returns
        // false and keeps 50.
        if (remaining < units) return false;
        remaining -= units;
        return true;
    }

    /**
     * Учёт работы, отказаться от которой уже нельзя. Пул может уйти в минус, и тогда
     * {@link #take} отказывает до следующего сброса.
     */
    public static void spend(int units) {
        // This is not checked, so the pool can go below zero until the next reset().
        remaining -= units;
    }

    /** Пул исчерпан. */
    public static boolean exhausted() {
        // Zero counts as exhausted as well as negative values.
        return remaining <= 0;
    }
}
