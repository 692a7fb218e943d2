/*
 * Defines six horde strength tiers, each with fixed numbers read by the horde code, plus the order
 * in which walls break. byNumber clamps any int onto T1..T6, and forColony chooses a tier from the
 * colony's horde count and its epoch. cap limits the tier's maxAlive by the configured limit, but
 * never goes below 4.
 */
package ru.elnofen.core.colony;

import java.util.Locale;

import ru.elnofen.forge.Config;

public enum HordeTier {

    /**
     * Constructor arguments, in order: waves, size, health, damage, jump, maxAlive, butchers,
     * leader, breaking, armored, leap.
     */
    T1(2, 4, 20f, 3f, 0.55, 10, 0, false, Break.DOORS, 0, 3),

    T2(2, 6, 20f, 3f, 0.55, 12, 0, false, Break.WOOD, 0, 3),

    T3(3, 6, 24f, 4f, 0.65, 14, 0, false, Break.SOFT, 4, 4),

    T4(3, 7, 26f, 4f, 0.65, 18, 1, false, Break.STONE, 6, 4),

    T5(4, 7, 28f, 5f, 0.75, 22, 2, false, Break.ALL, 8, 6),

    T6(4, 8, 30f, 5f, 0.75, 24, 3, true, Break.ALL, 12, 8);

    public enum Break {
        DOORS, WOOD, SOFT, STONE, ALL;

        /**
         * Compares by declaration order DOORS < WOOD < SOFT < STONE < ALL, so reordering the
         * constants changes every comparison.
         */
        public boolean atLeast(Break other) {
            return ordinal() >= other.ordinal();
        }
    }

    public final int waves;

    public final int size;

    public final float health;

    public final float damage;

    public final double jump;

    public final int maxAlive;

    public final int butchers;

    public final boolean leader;

    public final Break breaking;

    public final int armored;

    public final int leap;

    HordeTier(int waves, int size, float health, float damage, double jump, int maxAlive,
              int butchers, boolean leader, Break breaking, int armored, int leap) {
        this.waves = waves;
        this.size = size;
        this.health = health;
        this.damage = damage;
        this.jump = jump;
        this.maxAlive = maxAlive;
        this.butchers = butchers;
        this.leader = leader;
        this.breaking = breaking;
        this.armored = armored;
        this.leap = leap;
    }

    public int number() {
        return ordinal() + 1;
    }

    public boolean raidsPlayerBase() {
        // True for T3 through T6.
        return ordinal() >= T3.ordinal();
    }

    public int baseSquad() {
        // T1 to T3 give 3, and T4 to T6 give their tier number.
        return Math.max(3, number());
    }

    public int cap() {
        // The config value is raised to at least 4, and the result never exceeds the tier's
        // maxAlive. For example, T1 with a config of 2 gives min(10, 4) = 4.
        return Math.min(maxAlive, Math.max(4, Config.hordeMaxAlive));
    }

    public String translationKey() {
        return "elnofen.horde.tier." + name().toLowerCase(Locale.ROOT);
    }

    public static HordeTier byNumber(int n) {
        HordeTier[] all = values();
        // Values of 1 or less give T1, and 6 or more give T6.
        return n <= 1 ? T1 : n >= all.length ? all[all.length - 1] : all[n - 1];
    }

    public static HordeTier forColony(ColonyState colony, Epoch epoch) {
        // A negative hordeCount counts as 0. The TOWN and KINGDOM checks each add one step. For
        // example, 2 hordes in an epoch that passes only the TOWN check give n=4, which is T4.
        int n = 1 + Math.max(0, colony.hordeCount);
        if (epoch.atLeast(Epoch.TOWN)) n++;
        if (epoch == Epoch.KINGDOM) n++;
        return byNumber(n);
    }
}
